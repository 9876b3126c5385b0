/*
 * Adds a device shared by a friend by moving one activity through three layouts, swapped with
 * setContentView. A QR code arrives either from the camera scanner (on_SCanQRCodeClick, then
 * onActivityResult) or from an image file (on_LoadDeviceQRCodeClick, DecodeQRCode,
 * scanQRCodeImage). Both paths feed SetDevice, which accepts only "1,<SID>" text that is not
 * already saved and then shows the password layout. on_InputSharePwdClick and CheckPwd verify the
 * share password through NBIot on worker threads and show the naming layout. on_FinishClick stores
 * one record in the "QRCodeList" preferences and returns to MainActivity. The steps share state
 * through the m_sz fields, so each one assumes the earlier ones have run.
 */
package net.jaldanix.gtracker_wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import net.jaldanix.gtracker_wizard.API.FileDialog;
import net.jaldanix.gtracker_wizard.API.NBIot;

public class AddFriendDeviceActivity extends AppCompatActivity {

    /**
     * Client built on Common.iotServer, used for SID decoding, the password check and the device
     * lookups.
     */
    final NBIot nbIot = new NBIot(Common.iotServer);
    /**
     * Raw text of the last decoded QR code. SetDevice validates it, on_InputSharePwdClick splits
     * it again, and on_FinishClick saves it as the start of the stored record.
     */
    String m_szContents="";
    String m_szSID="";
    String m_szDeviceType="";
    String m_szDeviceName="";
    /**
     * Set by SetDevice: true when the scanned text already appears in a saved record.
     */
    boolean m_bDeviceIsExist=false;
    /**
     * Share password typed on the password layout, later checked against Common.m_nMinSharePwdLen
     * and written into the stored record after "Pwd:".
     */
    String m_szPwd="";
    private  String    m_customerId;
    private String   m_sztoken;
    private String tag = "AddFriendDeviceActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState){

        setTitle(R.string.addFriendDevice);
        setContentView(R.layout.activity_frienddev_qrcode);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens MainActivity and finishes this activity; any other key returns false without
        // calling super, reporting it as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {

            Intent intent = new Intent();
            intent.setClass(AddFriendDeviceActivity.this, MainActivity.class);
            startActivity(intent);
            AddFriendDeviceActivity.this.finish();
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    public void on_LoadDeviceQRCodeClick(View v) {
        // Browsing starts at the root of external storage.
        File mPath = new File(Environment.getExternalStorageDirectory() + "//");
        FileDialog fileDialog = new FileDialog(AddFriendDeviceActivity.this, mPath,"");
        fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
            public void fileSelected(File file) {
                Log.d(getClass().getName(), "selected file " + file.toString());
                // Only regular files are decoded; selecting a directory does nothing.
                if(file!=null && file.isFile())
                    DecodeQRCode(file.getAbsolutePath());
            }
        });
        fileDialog.showDialog();
    }
    private  void DecodeQRCode(String szFilename){
        // The type is judged from the last four characters only, case-insensitively: "qr.PNG"
        // gives ".PNG" and passes, while "qr.jpeg" gives "jpeg" and is rejected.
        String szType = szFilename.substring(szFilename.length()-4,szFilename.length());
        if(!szType.equalsIgnoreCase(".jpg") && !szType.equalsIgnoreCase(".png") && !szType.equalsIgnoreCase(".bmp")){
            Toast.makeText(AddFriendDeviceActivity.this, "不支援的檔案格式", Toast.LENGTH_SHORT).show();
            return;
        }
        Bitmap bm = BitmapFactory.decodeFile(szFilename);
        // A file that BitmapFactory cannot decode yields null and is reported the same way as an
        // image with no readable code.
        m_szContents = bm == null ? null : scanQRCodeImage(bm);
        if(m_szContents==null)
            Toast.makeText(AddFriendDeviceActivity.this,"不是正確的QRCode", Toast.LENGTH_SHORT).show();
        else
            SetDevice(m_szContents);
    }
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner; those
        // are passed to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            m_szContents = scanResult.getContents();
            // Null contents means the scan was cancelled.
            if(m_szContents==null)
            {
                Toast.makeText(AddFriendDeviceActivity.this, getString(R.string.QRCodeScanCancle), Toast.LENGTH_SHORT).show();
            }
            else
            {
                SetDevice(m_szContents);
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    public void on_InputSharePwdClick(View v) {

        m_szPwd = ((EditText)findViewById(R.id.txtPwd)).getText().toString();
        // A one-element array lets the anonymous Runnable hand a value back, because captured
        // locals must be effectively final.
        final String[] szEmail = {""};

            // The join below makes the UI thread wait, so szEmail[0] and m_szSID are set before
            // CheckPwd uses them.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Decoded from the scanned code each time, so a retry after a wrong password
                    // does not decode the SID twice.
                    m_szSID = nbIot.DecodeSID(m_szContents.split(",")[1]);
                    // The customer e-mail is derived from the decoded SID, and CheckPwd looks the
                    // customer up by it.
                    szEmail[0] = "Customer" + m_szSID + "@server.example";

                }
            });
            thread.start();
            try {
                thread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // On a wrong password CheckPwd has already shown a dialog, and the password layout
            // stays open for another try.
            if(CheckPwd( szEmail[0],m_szPwd) == false)
                return;
            // Naming layout. Its views are filled from the fields CheckPwd set, and on_FinishClick
            // reads them back.
            setContentView(R.layout.frienddev_devicename);

            ((TextView)findViewById(R.id.txtDeviceType)).setText(m_szDeviceType);
            ((TextView)findViewById(R.id.txtSID)).setText(m_szSID);
            ((EditText)findViewById(R.id.txtDeviceName)).setText(m_szDeviceType + "01"); //預設繫結的裝置

    }

    /**
     * Returns true only when the server accepts the password. The device type lookup runs only in
     * that case, and only if the customer lookup returns a non-empty ID.
     */
    private boolean CheckPwd(String szEmail, String szPwd) {
        final boolean[] bVerify = {false};
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // An empty encoded password ends the thread with bVerify[0] still false, so it
                // counts as a wrong password.
                final String szEncPwd = nbIot.EncodeSID(szPwd);
                if(szEncPwd.equals(""))
                    return ;
                bVerify[0] = nbIot.verify_share_password(m_szSID,szEncPwd);
                if (bVerify[0] == true)
                {
                    nbIot.get_access_token();
                    m_customerId = nbIot.customerExists(szEmail);
                    if (!m_customerId.isEmpty()) {
                        m_szDeviceType = nbIot.getDeviceTypeBySID(m_customerId, m_szSID);
                    }
                }
            }
        });
        // Blocks the caller until the network sequence ends, so bVerify[0] is final when it is
        // read.
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
            // An interrupted wait returns false without showing the warning dialog.
            return false;
        }
        if (bVerify[0] == false) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(AddFriendDeviceActivity.this);
            dialog.setTitle("warning");
            dialog.setMessage(getString(R.string.PwdErr));
            // The OK button only closes the dialog.
            dialog.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.show();
            return false;
        }
        return true;
    }

    /**
     * Copies the ARGB pixels, binarizes them and lets MultiFormatReader try its supported formats.
     * Returns the decoded text, or null when nothing is found or decoding throws.
     */
    public static String scanQRCodeImage(Bitmap bitmap){

        int[] intArray = new int[bitmap.getWidth()*bitmap.getHeight()];
        //copy pixel data from the Bitmap into the 'intArray' array
        bitmap.getPixels(intArray, 0,bitmap.getWidth(), 0, 0, bitmap.getWidth(),bitmap.getHeight());

        LuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

        Reader reader = new MultiFormatReader();
        String data="";
        try{
            Result result = reader.decode(binaryBitmap);
            data = result.getText();
        }
        catch (Exception ex){
            Log.e("scanQRCodeImage", "Error decoding barcode", ex);
            data=null;
        }

        return  data;
    }

    private void SetDevice(String szContents)
    {
        // Null or empty input is logged through Common.WriteLog, with the tag passed in its time
        // column.
        if(szContents ==null || szContents.isEmpty() )
        {
            Toast.makeText(AddFriendDeviceActivity.this, getString(R.string.QRCodeScanError), Toast.LENGTH_SHORT).show();
            Log.e(tag,szContents);
            Common.WriteLog("",tag,szContents);
            return;
        }
        // The text must have exactly two fields with "1" first. For example, "1,ABC" passes, but
        // "2,ABC", "x,ABC" (parsed as -1) and "1,A,B" fail. The "1" matches the prefix that
        // Common.GenericQRCode puts in front of its data.
        String[] vszContents = szContents.split(",");
        int nType;
        try {
            nType = Integer.parseInt(vszContents[0]);
        } catch (NumberFormatException e) {
            nType = -1;
        }
        if (nType != 1 || vszContents.length != 2)
        {
            Toast.makeText(AddFriendDeviceActivity.this, "QRCode錯誤,非好友分享的設備", Toast.LENGTH_LONG).show();
            return ;
        }
        // This is still the encoded SID; on_InputSharePwdClick replaces it with the decoded one.
        m_szSID = vszContents[1];
        SharedPreferences sInfo = getSharedPreferences("QRCodeList", MODE_PRIVATE);
        Map<String,?> vInfo = sInfo.getAll();
        Iterator it = vInfo.values().iterator();
        String szInfo = "";
        while (it.hasNext()) {
            szInfo = (String) it.next();
            // Stored records begin with the scanned text, so a record that contains it means this
            // device was already added.
            if (szInfo.contains(szContents)) {
                Toast.makeText(AddFriendDeviceActivity.this, "設備已經存在,無法重複加入!", Toast.LENGTH_SHORT).show();
                m_bDeviceIsExist = true;
                return;
            }
        }
        m_bDeviceIsExist = false;
        // Reached only when the code is valid and not already saved.
        setContentView(R.layout.frienddev_pwd);
    }
    public void on_FinishClick(View v) {
        Button btnFinish = findViewById(R.id.btnFinish);
        // The button is disabled during the checks so a second tap cannot save twice; each early
        // return enables it again.
        btnFinish.setEnabled(false);
        // Type and SID come from the naming layout's views, which on_InputSharePwdClick filled.
        m_szDeviceType = ((TextView)findViewById(R.id.txtDeviceType)).getText().toString();
        m_szSID = ((TextView)findViewById(R.id.txtSID)).getText().toString();
        m_szDeviceName = ((EditText)findViewById(R.id.txtDeviceName)).getText().toString();

        if(m_szDeviceName.isEmpty())
        {
            Toast.makeText(AddFriendDeviceActivity.this, R.string.inputdevicename, Toast.LENGTH_LONG).show();
            btnFinish.setEnabled(true);
            return;
        }
        // The password was already accepted by the server; this also requires at least
        // Common.m_nMinSharePwdLen characters.
        if(m_szPwd.length() < Common.m_nMinSharePwdLen)
        {
            Toast.makeText(AddFriendDeviceActivity.this, R.string.inputSharePwdError, Toast.LENGTH_LONG).show();
            btnFinish.setEnabled(true);
            return;
        }
        SharedPreferences sInfo = this.getSharedPreferences("QRCodeList", MODE_PRIVATE);
        int nCount =  sInfo.getAll().size();
        // Probes keys QRCodeData1 to QRCodeData(nCount+1); a missing key reads as "".
        for(int i=0; i <= nCount; i++) {
            String szKey = "QRCodeData" + String.valueOf(i + 1);
            String szData = sInfo.getString(szKey, "");
            // The trailing comma keeps apart names that share a prefix: "DeviceName:Car," does not
            // match a record holding "DeviceName:Car01,".
            if(szData.contains("DeviceName:" + m_szDeviceName + ","))
            {
                Toast.makeText(AddFriendDeviceActivity.this, R.string.devicenameduplicate, Toast.LENGTH_LONG).show();
                btnFinish.setEnabled(true);
                return;
            }
        }
        // Record layout is "1,<SID>,DeviceType:<type>,DeviceName:<name>,Pwd:<pwd>", which the
        // existence and name checks search.
        String szQRData = m_szContents + ",DeviceType:" + m_szDeviceType + ",DeviceName:" + m_szDeviceName + ",Pwd:" + m_szPwd;
        // With nCount records stored under these key names, at least one of the nCount+1 probed
        // keys is unused. For example, 2 records make it check QRCodeData1 to QRCodeData3 and
        // write to the first free key.
        for(int i=0; i <= nCount; i++) {
            String szKey = "QRCodeData" + String.valueOf(i + 1);
            String szData = sInfo.getString(szKey, "");
            if(szData=="") {
                // commit writes synchronously, before the activity moves on.
                sInfo.edit().putString(szKey, szQRData).commit();
                break;
            }
        }
        btnFinish.setEnabled(true);
        Intent results = new Intent();
        results.setClass(AddFriendDeviceActivity.this, MainActivity.class);
        startActivity(results);
        AddFriendDeviceActivity.this.finish();
        return;

    }
    /**
     * Launches the scanner for QR codes only, on camera 0, with no beep and no saved barcode
     * image; the result comes back through onActivityResult.
     */
    public void on_SCanQRCodeClick(View v) {

        IntentIntegrator integrator = new IntentIntegrator(AddFriendDeviceActivity.this);
        integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
        integrator.setPrompt(getString(R.string.QRCodeScaner));
        integrator.setCameraId(0);
        integrator.setBeepEnabled(false);
        integrator.setBarcodeImageEnabled(false);
        integrator.initiateScan();
    }
}
