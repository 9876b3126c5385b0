/*
 * Lists the user's stored tracking devices, checks a chosen device's password and state with the
 * NBIot server, and opens the map screen for it; it also edits a device's settings and shares a
 * device as a QR code image. Device records live in the "QRCodeList" preferences under the keys
 * QRCodeData1, QRCodeData2 and so on. Each record is a comma-separated string whose first field is
 * 0 for an own device or 1 for a friend device, followed by "Key:value" fields such as DeviceName,
 * SID and Pwd. Screens are swapped in place with setContentView, and m_CurrentLayoutIsMain decides
 * whether Back exits or returns to the list. Each server call runs on a new thread that the UI
 * thread joins, so the UI waits for every reply.
 */
package net.jaldanix.gtracker_wizard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatTextView;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.GoogleMap;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import net.jaldanix.gtracker_wizard.API.FileUtil;
import net.jaldanix.gtracker_wizard.API.NBIot;
import net.jaldanix.gtracker_wizard.API.Share2;

public class MainActivity extends AppCompatActivity  {

    /**
     * Server client bound to Common.iotServer; every worker thread started in this activity calls
     * through this one instance.
     */
    NBIot nbIot = new NBIot(Common.iotServer);
    /**
     * Set in onPrepareOptionsMenu; setMenuVisible iterates it, so it stays null until the menu has
     * been prepared once.
     */
    private Menu m_MainMenu;
    /**
     * Menu item of the screen last chosen from the menu; onPrepareOptionsMenu disables whichever
     * item has the same id.
     */
    MenuItem currentItem;
    /**
     * True when Back should finish the activity; false on sub screens such as settings or password
     * re-entry, where Back rebuilds the device list instead.
     */
    private boolean m_CurrentLayoutIsMain = true;
    /**
     * Device name taken from the row the user long-pressed, before the context menu opens;
     * settings lookup and save find the record by it, and a save updates it to the new name.
     */
    private String m_szCurrentSelDeviceName;

    /**
     * Requested with request code 1 when write access is not yet granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Requested with request code 2 only when neither location permission is granted.
     */
    private static String[] PERMISSIONS_LOCATION = {
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
    };

    private LocationManager m_LocationManager;
    /**
     * Set when ChkDeviceIsActive gets no token; onStart then repeats the check with the remembered
     * record.
     */
    private boolean m_bChangePwd = false;
    /**
     * SID, record string and own/friend flag remembered for the password re-entry screen and for
     * the retry in onStart.
     */
    private String m_CurrentSelDevice_SID;
    private String m_szCurrentQRCodeData;
    private int m_nCurrentDevice;

    private GoogleMap m_Map = null;

    private String tag = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Permission requests are asynchronous; the layout is set up without waiting for the
        // user's answer.
        SetExternalSDPermission();
        SetLocationPermission();
        // Cleared here so that only a share started by on_ShareClick makes onStart mark the screen
        // as a sub screen.
        Common.m_bShare = false;

        // The number of keys in QRCodeList picks the first screen: the device list when any record
        // exists, otherwise the wizard layout activity_main.
        if (CheckDeviceCount()>0){
            setTitle(R.string.mnuDeviceList);
            setContentView(R.layout.devicelist);
            m_CurrentLayoutIsMain = true;
            SetDeviceList();
        }else{
            setTitle(R.string.app_name);
            setContentView(R.layout.activity_main);
            m_CurrentLayoutIsMain = true;
        }
        // Loads the message and home-location flags into Common before any settings screen reads
        // them.
        ReadConfig();
        m_LocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Hands the result to ZXing's IntentIntegrator before the default handling runs.
        IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Kept so that setMenuVisible can hide the items later when a sub screen is shown.
        m_MainMenu = menu;
        MenuItem menuItemDeviceList = menu.findItem(R.id.devicelist);
        MenuItem menuItemWizard = menu.findItem(R.id.settingwizard);

        // With no stored device, both menu items are disabled, so neither screen can be chosen
        // from the menu.
        int iDevCount = CheckDeviceCount();

        if (iDevCount>0)
        {
            // On the first preparation, the device list item counts as current, which matches the
            // list layout that onCreate shows when devices exist. After on_mnuGotoWizard, for
            // example, the wizard item is disabled and the list item is enabled.
            if (currentItem == null)
                currentItem = menuItemDeviceList;
            // Compared by id: the action bar inflates new items each time the menu is invalidated.
            menuItemDeviceList.setEnabled(menuItemDeviceList.getItemId() != currentItem.getItemId());
            menuItemWizard.setEnabled(menuItemWizard.getItemId() != currentItem.getItemId());
        }else{
            menuItemDeviceList.setEnabled(false);
            menuItemWizard.setEnabled(false);
        }

        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Returning from the share chooser marks the screen as a sub screen, so Back shows the
        // list instead of exiting.
        if (Common.m_bShare){
            m_CurrentLayoutIsMain = false;
        }
        // Repeats the active check with the remembered record; on_ReInputSharePwdClick has updated
        // that record with the new password.
        if (m_bChangePwd){
            ChkDeviceIsActive(m_nCurrentDevice, m_szCurrentQRCodeData);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back on the main layout finishes the activity and ends the process. Otherwise it
        // rebuilds the device list, marks it as main and shows the menu items again.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (m_CurrentLayoutIsMain){
                finish();
                System.exit(0);
                return super.onKeyDown(keyCode, event);
            }else{
                setTitle(R.string.mnuDeviceList);
                setContentView(R.layout.devicelist);
                m_CurrentLayoutIsMain = true;
                SetDeviceList();
                setMenuVisible(true);
            }
        }
        // Back on a sub screen and every other key return false without calling super.
        return false;
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Both lists were registered in SetDeviceList, so a long press on either one shows this
        // menu.
        getMenuInflater().inflate(R.menu.menu_sub, menu);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // Opens the settings screen for the device named in m_szCurrentSelDeviceName and hides
            // the menu items while it is shown.
            case R.id.devicesetting:
                setTitle(R.string.devicesetting);
                setContentView(R.layout.devicesetting);
                m_CurrentLayoutIsMain = false;
                setMenuVisible(false);
                // 變更Configuration
                SharedPreferences spQRCodeData = getSharedPreferences("QRCodeList", MODE_PRIVATE);
                Map<String, ?> szQRCodeDataList = spQRCodeData.getAll();
                // Reads keys QRCodeData1 up to QRCodeDataN, where N is the number of entries.
                // Records are expected under consecutive keys, so with only QRCodeData1 and
                // QRCodeData3 stored, N is 2 and QRCodeData3 is never read.
                for (int i = 0; i < szQRCodeDataList.size() ; i++){
                    String szTempQRCodeData = spQRCodeData.getString("QRCodeData" + String.valueOf(i + 1), "");
                    // The first record whose name field is the selected name is used.
                    // Only own devices (field 0 equal to 0) may be shared.
                    if (szTempQRCodeData!= "" && szTempQRCodeData.contains("DeviceName:" + m_szCurrentSelDeviceName + ",")){
                        // For example, "1,XYZ,DeviceName:Car,Pwd:a" splits into the flag "1", the
                        // encoded SID "XYZ" and two key fields.
                        String[] QRArray = szTempQRCodeData.split(",");
                        int IsFriend = Integer.parseInt(QRArray[0]);
                        // Only own devices may be shared, so the share button is enabled only when
                        // the flag is 0.
                        findViewById(R.id.btnSetShare).setEnabled(IsFriend ==0);

                        // A friend record holds the encoded SID as its second field, which is
                        // decoded on the server, and its type under "DeviceType:".
                        if (IsFriend == 1) {
                            final String szEncSID = QRArray[1];
                            final String[] szSID = {""};
                            // Runs the decode off the UI thread but joins it at once, so the
                            // settings screen waits for the server reply.
                            Thread _thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    szSID[0] = nbIot.DecodeSID(szEncSID);
                                }
                            });
                            _thread.start();
                            try {
                                _thread.join();
                            }catch (InterruptedException e){
                                e.printStackTrace();
                            }
                            ((TextView) findViewById(R.id.txtDevSetSID)).setText(szSID[0]);
                        }

                        // Starts at field 1 to skip the flag. A "SID:" field, if present,
                        // overwrites the SID decoded above.
                        for (int n = 1; n < QRArray.length; ++n) {
                            if (QRArray[n].contains("Device Type:") || QRArray[n].contains("DeviceType:")) {
                                // split(":")[1] keeps only the text between the first and second
                                // colon, so a value that contains a colon is cut short there.
                                String szDeviceType = QRArray[n].split(":")[1];
                                ((TextView) findViewById(R.id.txtDevSetDeviceType)).setText(szDeviceType);
                            }
                            if (QRArray[n].contains("SID:")) {
                                String szSID = QRArray[n].split(":")[1];
                                ((TextView) findViewById(R.id.txtDevSetSID)).setText(szSID);
                            }
                            if (QRArray[n].contains("DeviceName:")) {
                                String szDeviceName = QRArray[n].split(":")[1];
                                ((TextView) findViewById(R.id.txtDevSetDeviceName)).setText(szDeviceName);
                            }
                            if (QRArray[n].contains("Pwd:")) {
                                String szDevicePwd = QRArray[n].split(":")[1];
                                ((TextView) findViewById(R.id.txtDevSetPwd)).setText(szDevicePwd);
                            }
                        }
                        // Stops at the first matching record, so a duplicate name later in the
                        // list is never shown.
                        break;
                    }
                }

                ((CheckBox)findViewById(R.id.chkShowChar)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        TextView txtPwd = findViewById(R.id.txtDevSetPwd);
                        if (isChecked){
                            txtPwd.setInputType(InputType.TYPE_CLASS_TEXT);
                        }else{
                            txtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_CLASS_TEXT);
                        }
                    }
                });

                // Opens the home-location picker; SetHomeLocation also finishes this activity.
                findViewById(R.id.imgConfig).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SetHomeLocation();
                    }
                });
                // Reloads the saved flags so the two switches below start from the stored values,
                // not from unsaved changes.
                ReadConfig();
                Switch switchMsgOn = findViewById(R.id.Msgswitch);
                switchMsgOn.setChecked(Common.m_bMsgIsOn);

                switchMsgOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Changes only the value in memory; SaveDeviceData writes it to MapConfig
                        // when the settings are saved.
                        Common.m_bMsgIsOn = isChecked;
                    }
                });

                Switch switchHomeOn = findViewById(R.id.Homeswitch);
                switchHomeOn.setChecked(Common.m_bHomeLocationOn);
                switchHomeOn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Common.m_bHomeLocationOn = isChecked;
                    }
                });

                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Starts HomeSelectActivity and finishes this activity, so the unsaved settings screen is
     * dropped.
     */
    private void SetHomeLocation () {
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, HomeSelectActivity.class);
        startActivity(intent);
        finish();
    }
    private void setMenuVisible (boolean bVisible){
        // Requires m_MainMenu, which is only set once onPrepareOptionsMenu has run.
        for (int i = 0; i < m_MainMenu.size(); ++i) {
            m_MainMenu.getItem(i).setVisible(bVisible);
        }
    }

    private void SetExternalSDPermission(){
        // Only the write permission is checked, but both storage permissions are requested
        // together.
        int permission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
        }
    }

    private void SetLocationPermission(){
        int permission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int permission2 = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        // A request is made only when both are missing; either one alone counts as enough.
        if (permission != PackageManager.PERMISSION_GRANTED
            && permission2 != PackageManager.PERMISSION_GRANTED )
            ActivityCompat.requestPermissions(this, PERMISSIONS_LOCATION, 2);
    }
    private int CheckDeviceCount(){
        SharedPreferences spQRCodeList = getSharedPreferences("QRCodeList", MODE_PRIVATE);
        Map<String, ?> szQRCodeDataList = spQRCodeList.getAll();
        // Counts every key in QRCodeList, and callers use this count as the number of device
        // records.
        return  szQRCodeDataList.size();
    }

    @SuppressWarnings("unchecked")
    private void SetDeviceList(){
        ListView lstMyDevice = findViewById(R.id.lstmydevice);
        ListView lstFriendDevice = findViewById(R.id.lstfrienddevice);

        // Registration makes a long press open the context menu built in onCreateContextMenu.
        registerForContextMenu(lstMyDevice);
        registerForContextMenu(lstFriendDevice);

        SharedPreferences spQRCodeList = getSharedPreferences("QRCodeList", MODE_PRIVATE);

        // Every value is treated as a String; the click handlers below search this snapshot, which
        // is taken when the list is built.
        final Map<String, String> szQRCodeDataList = (Map<String, String>) spQRCodeList.getAll();

        final ArrayList<String> listItemsMyDevice  = new ArrayList<String>();
        final ArrayList<String> listItemsFriendDevice  = new ArrayList<String>();

        // Same scan as in onContextItemSelected, from QRCodeData1 up to the entry count.
        for (int i = 0; i < szQRCodeDataList.size() ; i++){
            String szTempQRCodeData = spQRCodeList.getString("QRCodeData" + String.valueOf(i + 1), "");
            if (szTempQRCodeData != ""){
                String[] QRArray = szTempQRCodeData.split(",");
                if (QRArray.length>0){
                    //which: 1: 好友，0：自己
                    int iWhich = Integer.parseInt(QRArray[0]);
                    // Flag 0 adds the name to the own list and flag 1 to the friend list; any
                    // other flag is left out of both lists.
                    if (iWhich == 0){
                        for (int n = 1; n<QRArray.length; ++n){
                            // Matches on "DeviceName" without the colon, and the name is the text
                            // after the first colon.
                            if (QRArray[n].contains("DeviceName")){
                                listItemsMyDevice.add(QRArray[n].split(":")[1]);
                            }
                        }
                    }else if (iWhich == 1){
                        for (int n = 1; n<QRArray.length; ++n){
                            if (QRArray[n].contains("DeviceName")){
                                listItemsFriendDevice.add(QRArray[n].split(":")[1]);
                            }
                        }
                    }
                }
            }
        }
        // The own-device adapter only changes each row's text color to black.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItemsMyDevice)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Get the TextView of the ListView item
                TextView tv1 = (TextView) super.getView(position, convertView, parent);

                // Set the text color of TextView (ListView Item)
                tv1.setTextColor(Color.BLACK);

                return tv1;
            }
        };

        lstMyDevice.setAdapter(adapter);
        // Friend devices use Common.StableArrayAdapter with the same row layout.
        lstFriendDevice.setAdapter(new Common.StableArrayAdapter(this, android.R.layout.simple_list_item_1, listItemsFriendDevice));

        // A tap fades the row out over 2000 ms, and only then does the end action look for the
        // record. Alpha is restored only when a record matches, so a row whose record is not found
        // stays invisible.
        lstMyDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, long id) {
                final String item = (String) parent.getItemAtPosition(position);
                view.animate().setDuration(2000).alpha(0)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                              // Matches the first own record (prefix "0,") that contains
                              // "DeviceName:<name>,". Because of the trailing comma, a name field
                              // that is the last field of the record never matches.
                              for (String szQRCodeData:szQRCodeDataList.values()){
                                    if (szQRCodeData.startsWith("0,") && szQRCodeData.contains("DeviceName:" + item + ",")){
                                        view.setAlpha(1);
                                        ChkDeviceIsActive(0, szQRCodeData);
                                        break;
                                    }
                                }
                            }
                        });
            }
        });

        // Stores the pressed name for the settings screen; returning false lets the list go on to
        // show the context menu.
        lstMyDevice.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AppCompatTextView tv = (AppCompatTextView) view;
                m_szCurrentSelDeviceName = tv.getText().toString();
                return false;
            }
        });

        // Same fade and lookup as the own list, but restricted to friend records with the prefix
        // "1,".
        lstFriendDevice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, long id) {
                final String item = (String) parent.getItemAtPosition(position);
                view.animate().setDuration(2000).alpha(0)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                for (String szQRCodeData:szQRCodeDataList.values()){
                                    if (szQRCodeData.startsWith("1,") && szQRCodeData.contains("DeviceName:" + item + ",")){
                                        view.setAlpha(1);
                                        ChkDeviceIsActive(1, szQRCodeData);
                                        break;
                                    }
                                }
                            }
                        });
            }
        });

        // Stores the pressed friend device name for the settings screen in the same way.
        lstFriendDevice.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                AppCompatTextView tv = (AppCompatTextView) view;
                m_szCurrentSelDeviceName = tv.getText().toString();
                return false;
            }
        });
    }

    /**
     * Gets the SID and password from a record, signs in on the server and opens the map for the
     * device. On a failed sign-in it shows the password re-entry screen instead. It returns the
     * active state, which stays false when the check is never reached.
     */
    private boolean ChkDeviceIsActive(final int nWhich, final String szQRCodeData){
        // One-element arrays let the anonymous Runnables write results that the UI thread reads
        // after join.
        final String[] szEntityID = {""};
        final String[] szSID = {""};
        final String[] szToken = {""};
        final String[] szCustomerId = {""};
        final String[] szDeviceId = {""};
        final boolean[] bIsActive = new boolean[1];

        String szPwd = "";
        String szEmail = "";
        final String[] szEnc_SID = new String[1];

        final String[] QRData = szQRCodeData.split(",");

        // An own record holds the SID in plain form; the login email is the SID followed by a
        // fixed domain suffix.
        if (nWhich == 0){
            for (String temp:QRData){
                if (temp.contains("SID:")){
                    szSID[0] = temp.split(":")[1];
                    szEmail = szSID[0]+ "@tracker.example";
                }
                if (temp.contains("Pwd:")){
                    szPwd = temp.split(":")[1];
                }
            }
        }else if (nWhich == 1){
            for (final String data:QRData){
                // A friend record carries the encoded SID as its second field. Each field equal to
                // that value by content is decoded on the server, and the decoded SID then builds
                // the email.
                if (data.equals(QRData[1])){
                    Runnable runnable_DecodeSID = new Runnable() {
                        @Override
                        public void run() {
                            szSID[0] = nbIot.DecodeSID(data);
                        }
                    };
                    Thread _thread = new Thread(runnable_DecodeSID);
                    _thread.start();
                    try {
                        _thread.join();
                        // After the join the UI thread also sleeps a further 200 ms; the same
                        // pause follows every server thread in this class.
                        Thread.sleep(200);
                    }catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    szEmail = szSID[0]+"@tracker.example";
                }
                if (data.contains("Pwd:")){
                    szPwd = data.split(":")[1];
                }
            }
        }

        final String finalSzPwd = szPwd;
        final String finalSzEmail = szEmail;
        Runnable runnable_token = new Runnable() {
            @Override
            public void run() {
                // If the password cannot be encoded, the Runnable ends early and the token stays
                // empty, which leads to the re-entry screen.
                szEnc_SID[0] = nbIot.EncodeSID(finalSzPwd);
                if (szEnc_SID[0].equals("")){
                    return;
                }
                // Token, customer id, device id and entity id are fetched only after the password
                // is verified. Each lookup uses the result of the one before it: customer by
                // email, device by customer and SID, entity by device.
                if (nbIot.verify_share_password(szSID[0], szEnc_SID[0])){
                    szToken[0] = nbIot.get_access_token();
                    szCustomerId[0] = nbIot.customerExists(finalSzEmail);
                    szDeviceId[0] = nbIot.deviceExists(szCustomerId[0], szSID[0]);
                    szEntityID[0] = nbIot.GetEntityID(szDeviceId[0]);
                }
            }
        };
        Thread _thread = new Thread(runnable_token);
        _thread.start();
        try {
            _thread.join();
            Thread.sleep(200);
        }catch (InterruptedException e){
            e.printStackTrace();
        }

        // An empty token means encoding failed or the password was rejected. The record is
        // remembered and m_bChangePwd is set, so the check runs again from onStart after a new
        // password is entered.
        if (szToken[0].equals("")){
            m_CurrentSelDevice_SID = szSID[0];
            m_szCurrentQRCodeData = szQRCodeData;
            m_nCurrentDevice = nWhich;
            m_bChangePwd = true;
            m_CurrentLayoutIsMain = false;
            setContentView(R.layout.reinputpwd);
        }else if (!szDeviceId[0].equals("")){
            Runnable runnable_IsActive = new Runnable() {
                @Override
                public void run() {
                    bIsActive[0] = nbIot.ChkDeviceIsActive(szEntityID[0]);
                }
            };
            Thread _thread1 = new Thread(runnable_IsActive);
            _thread1.start();
            try {
                _thread1.join();
                Thread.sleep(200);
            }catch (InterruptedException e){
                e.printStackTrace();
            }
            // The record's first field is passed as the own/friend flag, together with the server
            // ids the map screen needs.
            ShowMap(szQRCodeData, bIsActive[0], Integer.parseInt(QRData[0]), szToken[0], szEntityID[0], szDeviceId[0]);
        }
        return bIsActive[0];
    }
    /**
     * Button handler on the reinputpwd layout. The new password must first verify against the
     * remembered SID; otherwise CheckPwd shows a warning and the screen stays.
     */
    public void on_ReInputSharePwdClick(View view){
        String szNewPwd =  ((EditText) findViewById(R.id.txtPwd2)).getText().toString();
        if (!CheckPwd(m_CurrentSelDevice_SID, szNewPwd))
            return;

        String szTempQRCodeData = "";
        SharedPreferences spQRData = getSharedPreferences("QRCodeList", MODE_PRIVATE);
        Map<String, ?> szQRCodeDataList = spQRData.getAll();
        for (int i = 0; i < szQRCodeDataList.size() ; i++) {
            String tempQRData = spQRData.getString("QRCodeData" + String.valueOf(i + 1), "");
            // The stored record is found by exact equality with the remembered record string, not
            // by name.
            if (!tempQRData.equals(m_szCurrentQRCodeData))
                continue;
            String[] QRData = m_szCurrentQRCodeData.split(",");

            // Rebuilds the record in field order with only the Pwd field replaced, and joins the
            // fields with commas and no trailing comma. For example, "0,SID:7,Pwd:a" with the new
            // password "b" becomes "0,SID:7,Pwd:b".
            for (int n = 0; n < QRData.length; ++n) {
                if (QRData[n].contains("Pwd:")){
                    QRData[n] = "Pwd:" + szNewPwd;
                }
                if (n == QRData.length - 1)
                    szTempQRCodeData += QRData[n];
                else
                    szTempQRCodeData += QRData[n] + ",";
            }
            // commit() writes synchronously, so the list rebuilt below already reads the new
            // record.
            spQRData.edit().putString("QRCodeData" + String.valueOf(i + 1), szTempQRCodeData).commit();
            // Keeps the remembered record in step with storage, so the retry in onStart uses the
            // new password.
            m_szCurrentQRCodeData = szTempQRCodeData;
            break;
        }
        setTitle(R.string.mnuDeviceList);
        setContentView(R.layout.devicelist);
        m_CurrentLayoutIsMain = true;
        SetDeviceList();
    }

    /**
     * Returns true only when the server verifies the encoded password for the SID. An interrupted
     * wait returns false with no dialog; a rejected or unencodable password shows a warning
     * dialog.
     */
    private boolean CheckPwd(final String szSID, final String szPwd){
        final boolean bOK[] = {false};
        Thread _t = new Thread( new Runnable(){
            @Override
            public void run() {
                String szEnc_pwd = nbIot.EncodeSID(szPwd);
                if (szEnc_pwd != ""){
                    bOK[0] = nbIot.verify_share_password(szSID, szEnc_pwd);
                }
            }
        });
        _t.start();
        try {
            _t.join();
            Thread.sleep(200);
        }catch (InterruptedException e){
            e.printStackTrace();
            return false;
        }
        if (!bOK[0]){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("warning");
            builder.setMessage(getString(R.string.PwdErr));
            // The OK button only dismisses the dialog; the caller returns and the user stays on
            // the same screen.
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
            return false;
        }

        return true;
    }

    /**
     * Passes the record and the server results to GoogleMapsActivity as extras, then finishes this
     * activity.
     */
    private void ShowMap(String szQRCodeData,
                         boolean bIsActive, int iFriendDevice,
                         String szToken, String szEntityID, String szDeviceID){
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, GoogleMapsActivity.class);
        intent.putExtra("QRCodeData_EXTRA", szQRCodeData);
        intent.putExtra("IsActive_EXTRA", bIsActive);
        intent.putExtra("FriendDevice_EXTRA", iFriendDevice);
        intent.putExtra("Token_EXTRA", szToken);
        intent.putExtra("EntityID_EXTRA", szEntityID);
        intent.putExtra("DeviceID_EXTRA", szDeviceID);
        startActivity(intent);
        finish();
    }
    /**
     * Opens LoginActivity to add an own device and finishes this activity.
     */
    public void on_AddDeviceClick(View view){
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Opens AddFriendDeviceActivity and finishes this activity.
     */
    public void on_AddFriendDevice(View view){
        Intent intent = new Intent();
        intent.setClass(MainActivity.this, AddFriendDeviceActivity.class);
        startActivity(intent);
        finish();
    }


    private void on_StartService(){
        startService(new Intent(this, GtrackerService.class));
    }

    private void on_StopService(){
        stopService(new Intent(this, GtrackerService.class));
    }
    /**
     * currentItem decides which menu item onPrepareOptionsMenu disables; invalidating the menu has
     * the action bar prepare it again.
     */
    public void on_mnuGotoDeviceList(MenuItem item){
        // Unlike Back, this menu path leaves m_CurrentLayoutIsMain unchanged.
        setTitle(R.string.mnuDeviceList);
        setContentView(R.layout.devicelist);
        SetDeviceList();
        currentItem = item;
        invalidateOptionsMenu();
    }

    public void on_mnuGotoWizard (MenuItem item){
        setTitle(R.string.app_name);
        setContentView(R.layout.activity_main);
        currentItem = item;
        invalidateOptionsMenu();
    }

    public void on_mnuAbout(MenuItem item){
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Shows Common.g_szVersion; the button only closes the dialog.
        builder.setMessage(Common.g_szVersion)
                .setPositiveButton(R.string.btnfinish, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                    });
        builder.create();
        builder.show();
    }

    public void on_mnuClear(MenuItem item) {
        // Shows a toast for the result; after a failure the device list is also rebuilt.
        if(this.clearApplicationData()){
            Toast.makeText(this,"清除數據成功", Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this,"清除數據失敗", Toast.LENGTH_LONG).show();
            SetDeviceList();
        }
    }

    private boolean clearApplicationData() {
        File cache = getCacheDir();
        // The app data directory is taken as the parent of the cache directory. Every entry except
        // "lib" and "shared_prefs" is deleted, so device records and MapConfig survive.
        File appDir = new File(cache.getParent());
        if(appDir.exists()){
            String[] children = appDir.list();
            for(String s : children){
                if(!s.equals("lib") && !s.equals("shared_prefs")){
                    // Stops at the first entry that cannot be deleted, so the entries after it
                    // stay in place.
                    if(!deleteDir(new File(appDir, s))){
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private boolean deleteDir(File dir) {
        // Deletes depth-first, because File.delete removes a directory only when it is empty.
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                boolean success = deleteDir(new File(dir, aChildren));
                if (!success) {
                    return false;
                }
            }
        }
        // Removes the file, or the directory once emptied; the result is false if this delete or
        // any delete below it fails.
        return dir.delete();
    }

    private void ReadConfig() {
        SharedPreferences map_config = getSharedPreferences("MapConfig", MODE_PRIVATE);
        if (map_config == null)
            return;
        String szTemp;
        try {
            szTemp = map_config.getString("HomeLocation_latitude", String.valueOf(Common.HomeLocation_latitude));

            szTemp = map_config.getString("HomeLocation_longitude", String.valueOf(Common.HomeLocation_longitude));

            // Both flags default to false when MapConfig does not hold them yet.
            Common.m_bMsgIsOn = map_config.getBoolean("MsgOn", false);
            Common.m_bHomeLocationOn = map_config.getBoolean("HomeLocationActive", false);
        }catch (Exception e){

        }
    }

    /**
     * Saves the settings screen: the server password change comes first, then the local record.
     * The button is disabled during the save to block repeat taps and re-enabled on every exit
     * path.
     */
    public void on_SaveDeviceSetting (View view){
        Button btn = findViewById(R.id.btnSaveDeviceSetting);
        btn.setEnabled(false);
        TextView txtView = findViewById(R.id.txtDevSetDeviceType);
        String szDeviceType = txtView.getText().toString();

        txtView = findViewById(R.id.txtDevSetSID);
        String szSID = txtView.getText().toString();

        EditText editText = findViewById(R.id.txtDevSetDeviceName);
        String szDeviceName = editText.getText().toString();

        editText = findViewById(R.id.txtDevSetPwd);
        String szPwd = editText.getText().toString();
        // The name must be non-empty and the password at least Common.m_nMinSharePwdLen characters
        // long before anything is sent.
        if (szDeviceName.isEmpty()){
            Toast.makeText(this, R.string.inputdevicename, Toast.LENGTH_LONG).show();
            btn.setEnabled(true);
            return;
        }
        if (szPwd.length()<Common.m_nMinSharePwdLen){
            Toast.makeText(this, R.string.inputSharePwdError, Toast.LENGTH_LONG).show();
            btn.setEnabled(true);
            return;
        }

       // The local record is rewritten only after the server accepts the new password.
       if (!SaveDeviceData(szSID)){
            Toast.makeText(this, R.string.savefail, Toast.LENGTH_LONG).show();
            btn.setEnabled(true);
            return;
        }

        SharedPreferences spQRData = getSharedPreferences("QRCodeList", MODE_PRIVATE);

        int i = 0;
        int iDevCount = spQRData.getAll().size();
        // The loop runs one key past the entry count; a missing key yields "" and is skipped. The
        // record is matched by the name field of the device the settings were opened for.
        for (i = 0; i <= iDevCount ; i++) {
            String szTempQRCodeData = spQRData.getString("QRCodeData" + String.valueOf(i + 1), "");
            if (szTempQRCodeData == "" || !szTempQRCodeData.contains("DeviceName:" + m_szCurrentSelDeviceName + ","))
                continue;
            String[] QRData = szTempQRCodeData.split(",");
            szTempQRCodeData = "";
            // Rebuilds the record with the name and password fields replaced and each field
            // followed by a comma. For example, "0,SID:7,DeviceName:Car,Pwd:a" saved as Van with
            // password b becomes "0,SID:7,DeviceName:Van,Pwd:b,".
            for (String QRData1 : QRData) {
                if (QRData1.contains("DeviceName:")){
                    szTempQRCodeData += "DeviceName:" + szDeviceName + ",";
                }else{
                    if (QRData1.contains("Pwd:")){
                        szTempQRCodeData += "Pwd:" + szPwd + ",";
                    } else {
                        szTempQRCodeData += QRData1 + ",";
                    }
                }
            }
            // Drops the comma left after the last field.
            szTempQRCodeData = szTempQRCodeData.substring(0, szTempQRCodeData.length() - 1);
            spQRData.edit().putString("QRCodeData" + String.valueOf(i + 1), szTempQRCodeData).commit();
            // Follows the rename, so a second save or a share finds the record under its new name.
            m_szCurrentSelDeviceName = szDeviceName;
            break;
        }
        btn.setEnabled(true);
        // The success toast is shown even when no record matched the selected name.
        Toast.makeText(this, R.string.saveSucc, Toast.LENGTH_LONG).show();
    }

    /**
     * Writes the two switch flags to MapConfig before contacting the server, so they are kept even
     * if the password change fails.
     */
    private boolean SaveDeviceData(final String szSID){
        SharedPreferences map_config = getSharedPreferences("MapConfig", MODE_PRIVATE);
        map_config.edit().putBoolean("MsgOn", Common.m_bMsgIsOn)
                .putBoolean("HomeLocationActive", Common.m_bHomeLocationOn).commit();
        final boolean[] bSuccess = {false};
        final String szNewPwd = ((EditText)findViewById(R.id.txtDevSetPwd)).getText().toString();
        Thread _thread = new Thread( new Runnable() {
            @Override
            public void run() {
                // Encodes the password from the settings field and asks the server to set it for
                // the SID; the result is the method's return value.
                String szEnc_Pwd = nbIot.EncodeSID(szNewPwd);
                bSuccess[0] = nbIot.ChangePwdForSID(szSID, szEnc_Pwd);
            }
        });
        _thread.start();
        try {
            _thread.join();
            Thread.sleep(200);
        }catch (InterruptedException e){
            e.printStackTrace();
        }

        return bSuccess[0];
    }

    /**
     * Requires a device name, then encodes the SID on the server and turns the encoded SID into a
     * QR image file in the external cache. The image is offered through the system share sheet.
     */
    public void on_ShareClick(View view){
        EditText editText = findViewById(R.id.txtDevSetDeviceName);
        String szDeviceName = editText.getText().toString();
        if (szDeviceName.isEmpty()){
            Toast.makeText(this, R.string.inputdevicename, Toast.LENGTH_LONG).show();
            return;
        }

        TextView txtView = findViewById(R.id.txtDevSetSID);
        final String szSID = txtView.getText().toString();
        final String[] szEncSID = new String[1];
        Thread _thread = new Thread( new Runnable() {
            @Override
            public void run() {
                szEncSID[0] = nbIot.EncodeSID(szSID);
            }
        });
        _thread.start();
        try {
            _thread.join();
            Thread.sleep(200);
        }catch (InterruptedException e){
            e.printStackTrace();
        }

        // The file URI comes from FileUtil for the image that Common.GenericQRCode writes into the
        // external cache directory.
        Uri fileUri = FileUtil.getFileUri(this,"*/*", Common.GenericQRCode(getExternalCacheDir(), szEncSID[0]));
        new Share2.Builder(MainActivity.this)
                .setContentType("image/*")
                .setShareFileUri(fileUri)
                .setTitle(getString(R.string.szinvitefriends))
                .build()
                .shareBySystem();

        // The settings are saved after the share sheet has been started, so the validation and
        // save toasts still apply.
        on_SaveDeviceSetting(view);
        // Lets onStart mark the screen as a sub screen when the user returns from the share sheet.
        Common.m_bShare = true;
    }
}
