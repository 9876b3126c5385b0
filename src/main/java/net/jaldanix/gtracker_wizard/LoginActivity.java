/*
 * Logs a user into the IoT server, scans a device QR code, and registers that device under the
 * user's account. A successful login on a worker thread fills the shared `Common` arrays and
 * starts a ZXing scan. The scan result goes to `SetDevice`, which checks the code's format,
 * rejects codes already saved locally, and checks ownership against the login's SID list before
 * swapping in the device-naming layout. `on_NextClick` (also reached from `on_ShareClick`) saves
 * the settings through `SaveDeviceDataToServer` and appends a `QRCodeData` entry to local
 * preferences. Static `Common` flags such as `m_bSettingDevice` and `m_bShare` carry progress
 * across resumes.
 */
package net.jaldanix.gtracker_wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Iterator;
import java.util.Set;

import net.jaldanix.gtracker_wizard.API.FileUtil;
import net.jaldanix.gtracker_wizard.API.NBIot;
import net.jaldanix.gtracker_wizard.API.Share2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One activity hosts two layouts in turn: `activity_login` first, then `mydev_devicename` after a
 * valid scan, so the click handlers below each assume the layout that is current when they run.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * Built once with `Common.iotServer`; `onResume` copies the current token and credentials into
     * it before any later call.
     */
    NBIot nbIot = new NBIot(Common.iotServer);

    /**
     * These are filled from the naming screen in `on_NextClick` and read by
     * `SaveDeviceDataToServer` on its worker threads.
     */
    String m_szMySID = "";
    String m_szMyDeviceType = "";
    String m_szMyDeviceName = "";
    String m_szMyMAC = "";
    String m_szPwd = "";
    /**
     * `onResume` reads both flags to leave for `MainActivity`: `m_bDeviceIsExist` after a
     * duplicate scan, `m_bFinish` after a completed setup.
     */
    boolean m_bDeviceIsExist = false;
    boolean m_bFinish = false;
    private String tag = LoginActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Every later `setContentView` call replaces this login layout inside the same activity.
        this.setTitle(R.string.adddevice);
        setContentView(R.layout.activity_login);
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onStart()
    {
        // Prefilling is skipped when the activity is already finishing.
        if (!this.isFinishing())
        {
            //讀取用戶輸入的帳號密碼
            SharedPreferences preferences = getSharedPreferences("loginData", MODE_PRIVATE);
            // A field is filled only while it is empty, so text the user already typed survives
            // when `onStart` runs again after returning from the scanner.
            if (preferences.getAll().size() > 0 )
            {
                EditText txtEmail = findViewById(R.id.txtEmail);
                if (null != txtEmail && txtEmail.getText().toString().equals(""))
                    txtEmail.setText(preferences.getString("Account", ""));

                EditText txtpwd = findViewById(R.id.txtpassword);
                if (null != txtpwd && txtpwd.getText().toString().equals(""))
                    txtpwd.setText(preferences.getString("pwd", ""));
            }
        }
        super.onStart();
    }

    @Override
    protected void onResume() {

        // The token and credentials are copied on every resume, so a login done since the last
        // resume reaches the client.
        nbIot.token = Common.sztoken[0];
        nbIot.user = Common.szEmail;
        nbIot.pwd = Common.szPwd;
        // `onActivityResult` runs before `onResume`, so a duplicate flag set during scan handling
        // sends the user straight back to `MainActivity`.
        if (m_bFinish || m_bDeviceIsExist)
        {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }

        // While a setup is in progress, `SetDevice` runs again with the stored scan text, which
        // rebuilds the naming screen after the activity resumes.
        if (Common.m_bSettingDevice) SetDevice(Common.m_szContents);

        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The result is null for requests that did not come from the scanner; those go to `super`.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result!=null) {
            //QR Code Scan Cancel
            Common.m_szContents = result.getContents();
            // Null contents means the user cancelled the scan.
            if(Common.m_szContents == null) {
                Toast.makeText(this, getString(R.string.QRCodeScanCancle), Toast.LENGTH_SHORT).show();
            }
            else  SetDevice(Common.m_szContents);
        }
        else super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Example: the text `"0,Type:GT02,SID:AB12"` splits into three fields with a leading 0, giving
     * device type `GT02`, SID `AB12` and the default name `GT0201`.
     */
    private void SetDevice(String strCode)
    {
        // The loop body runs once; every failure returns early, and only an ownership match falls
        // through to the reset at the end.
        do {

            if(strCode == "" || strCode == null) {
                //QR Code Scan Error
                Toast.makeText(this, getString(R.string.QRCodeScanError), Toast.LENGTH_SHORT).show();
                Log.e(tag, strCode);
                Common.WriteLog("", tag, strCode);
                return;
            }
            else {
                //QR Code Error
                String szData[] = strCode.split(",");
                //QR Code format: 0,xxx:DeviceType,xxx:SID
                int nType;
                try {
                    // A non-numeric first field becomes -1 so that the format check below rejects
                    // it.
                    nType = Integer.parseInt(szData[0]);
                } catch (NumberFormatException e) {
                    nType = -1;
                }
                // Short-circuit order matters here: the `length != 3` test runs before `szData[1]`
                // and `szData[2]` are indexed.
                if((nType != 0 ) || (szData.length != 3) || (szData[1].split(":").length < 2) || (szData[2].split(":").length < 2)) {
                    Toast.makeText(this, "這不是你的設備或是QRCode不正確.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the text between the first and second colon is kept; `"Type:GT02:x"` yields
                // `GT02`.
                String szMyDeviceType = szData[1].split(":")[1];
                String szMySID = szData[2].split(":")[1];
                //檢查是不是重複掃描
                SharedPreferences preferences = getSharedPreferences("QRCodeList", MODE_PRIVATE);
                // Every saved entry is searched for the whole scanned string, so an identical code
                // scanned again counts as a duplicate.
                Set<String> set = preferences.getAll().keySet();

                Iterator<String> iterator = set.iterator();
                String szCheckList = "";
                while (iterator.hasNext()) {
                    String szKey = iterator.next();
                    szCheckList = preferences.getString(szKey, "");
                    if (szCheckList.contains(strCode)) {
                        Toast.makeText(this, "設備已經存在,無法重複加入!", Toast.LENGTH_SHORT).show();
                        m_bDeviceIsExist = true;
                        return;
                    }
                }
                //設備屬於這個用戶擁有
                String szSIDList[] = null;
                try {
                    // `szadditionalInfo[0]` comes from the login thread; if it fails to parse as
                    // JSON, the list stays null and the ownership check below fails.
                    JSONObject jsonObject = new JSONObject(Common.szadditionalInfo[0]);
                    szSIDList = (jsonObject.getString("SID")).split(",");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                boolean bHaveSID = false;
                for (int i = 0; szSIDList != null && i < szSIDList.length; i++) {
                    // The SID is matched case-insensitively against each comma-separated entry.
                    if (szSIDList[i].equalsIgnoreCase(szMySID)) {
                        bHaveSID = true;
                        break;
                    }
                }
                if (bHaveSID) {
                    // This flag stays true until `on_NextClick` succeeds, and `onResume` relies on
                    // it to rebuild this screen.
                    Common.m_bSettingDevice = true;
                    setContentView(R.layout.mydev_devicename);
                    TextView txtMyDeviceType = findViewById(R.id.txtMyDeviceType);
                    txtMyDeviceType.setText(szMyDeviceType);
                    TextView txtMyDeviceName = findViewById(R.id.txtMyDeviceName);
                    // The default device name is the type with `"01"` appended.
                    txtMyDeviceName.setText(szMyDeviceType + "01");
                    TextView txtMySID = findViewById(R.id.txtMySID);
                    txtMySID.setText(szMySID);

                } else {
                    Toast.makeText(this, "設備擁有者不符!", Toast.LENGTH_LONG).show();
                    m_bDeviceIsExist = false;
                    return;
                }
            }
        }while(false);
        m_bDeviceIsExist = false;
    }

    /**
     * The back key always opens `MainActivity` and finishes, and the key event is still passed on
     * to `super`.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);

    }

    /** Called when the user taps the Login button */
    public void on_btnLoginClick(View view) {

        // The credentials are kept in `Common` because the worker thread and `onResume` both read
        // them there.
        Common.szEmail = ((EditText) findViewById(R.id.txtEmail)).getText().toString();
        Common.szPwd = ((EditText) findViewById(R.id.txtpassword)).getText().toString();

        final JSONObject[] infoJson = new JSONObject[1];
        m_bFinish = false;
        // The user ID is cleared so that one left from an earlier login cannot pass the success
        // check after this attempt.
        Common.UserID[0] = "";

        // 用Thread來登入
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each server call runs only if the one before it returned a non-empty value:
                // login, then access token, then customer ID, then user ID and additional info.
                Common.sztoken[0] = nbIot.login(Common.szEmail, Common.szPwd);
                if(Common.sztoken[0] != "") {
                    Common.sztoken[0] = nbIot.get_access_token();
                    Common.customerId[0] = nbIot.customerExists(Common.szEmail);   //用戶存在會回應ID, 否則回應空字串
                    if(Common.customerId[0] != "")
                    {
                        Common.UserID[0] =  nbIot.userExists(Common.customerId[0], Common.szEmail);
                        Common.szadditionalInfo[0] = nbIot.GetAdditionalInfo(Common.customerId[0]);
                    }
                }

            }
        });

        // 開始執行執行緒
        t.start();

        // The UI thread blocks until the network thread ends, then waits 200 ms more before
        // reading the results from `Common`.
        try
        {
            // 使用join()讓主執行緒等待
            t.join();
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        // Login counts as successful only when a non-empty user ID came back.
        if (Common.UserID[0] != null && !Common.UserID[0].isEmpty())
        {
            //存入帳號密碼

            CheckBox chkSaveAccount = findViewById(R.id.chkSaveAuuount);
            // The account, password and additional info are stored only when the checkbox is
            // ticked.
            if (chkSaveAccount.isChecked()) {
                SaveLoginData(Common.szEmail, Common.szPwd, Common.szadditionalInfo[0]);
            }
            // Camera 0 is used, with no beep and no saved image; the result arrives in
            // `onActivityResult`.
            IntentIntegrator qrCode = new IntentIntegrator(this);
            qrCode.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            qrCode.setPrompt(getString(R.string.QRCodeScaner));
            qrCode.setCameraId(0);
            qrCode.setBeepEnabled(false);
            qrCode.setBarcodeImageEnabled(false);
            qrCode.initiateScan();
        }
        else
        {
            //帳號登入失敗
            AlertDialog.Builder dialogbox = new AlertDialog.Builder(this);
            // The OK button only dismisses the dialog, and the user stays on the login form.
            dialogbox.setTitle("warning");
            dialogbox.setMessage(getString(R.string.loginfail));
            dialogbox.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            dialogbox.show();
        }
    }



    /**
     * `commit` writes synchronously; `onStart` reads `Account` and `pwd` back from this file.
     */
    private void SaveLoginData(String szAccount, String szpwd, String szadditionalInfo) {
        SharedPreferences preferences = getSharedPreferences("loginData", MODE_PRIVATE);
        preferences.edit()
                .putString("Account", szAccount)
                .putString("pwd", szpwd)
                .putString("additionalInfo", szadditionalInfo)
                .commit();
    }

    /**
     * Two server steps run in order: the device type is changed only if the password change
     * returned true, so the result is false if either step fails.
     */
    private boolean SaveDeviceDataToServer()
    {
        boolean[] bRet = new boolean[1]; bRet[0] = false;
        // The password is read on the UI thread before the worker thread starts.
        final String szNewPwd = ((EditText)findViewById(R.id.txtMyPwd)).getText().toString();
        // 用Thread來更新密碼
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                // An empty encoded value skips the password change and leaves the result false.
                String szEncPwd = nbIot.EncodeSID(szNewPwd);
                if (szEncPwd != "")
                {
                    bRet[0] =  nbIot.ChangePwdForSID(m_szMySID, szEncPwd);
                }
            }
        });

        // 開始執行執行緒
        t.start();

        try
        {
            // 使用join()讓主執行緒等待
            t.join();
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        if (bRet[0]) {
            // The result is reset so that the value returned reflects only the device-type update.
            bRet[0] = false;
            // 用Thread來更新設備類型
            t = new Thread(new Runnable() {
                @Override
                public void run() {
                    bRet[0] = nbIot.ChangeDeviceTypeBySID(Common.customerId[0], m_szMySID, m_szMyDeviceType);
                }
            });

            // 開始執行執行緒
            t.start();

            try {
                // 使用join()讓主執行緒等待
                t.join();
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bRet[0];
    }

    /** Called when the user taps the Next button */
    public void on_NextClick(View view)
    {
        // The Ignore button is disabled while saving and re-enabled on every early return and at
        // the end.
        Button btnIgnore = findViewById(R.id.btnIgnore);
        btnIgnore.setEnabled(false);
        m_szMyDeviceType =  ((TextView)findViewById(R.id.txtMyDeviceType)).getText().toString();
        m_szMySID = ((TextView)findViewById(R.id.txtMySID)).getText().toString();
        m_szMyMAC = ((TextView)findViewById(R.id.txtMyMAC)).getText().toString();
        m_szMyDeviceName = ((EditText)findViewById(R.id.txtMyDeviceName)).getText().toString();
        m_szPwd =  ((EditText)findViewById(R.id.txtMyPwd)).getText().toString();

        if (m_szMyDeviceName.isEmpty()) {
            Toast.makeText(this, R.string.inputdevicename, Toast.LENGTH_LONG).show();
            btnIgnore.setEnabled(true);
            return;
        }
        // The minimum share-password length comes from `Common.m_nMinSharePwdLen`.
        if (m_szPwd.length() < Common.m_nMinSharePwdLen)
        {
            Toast.makeText(this, R.string.inputSharePwdError, Toast.LENGTH_LONG).show();
            btnIgnore.setEnabled(true);
            return;
        }
        //先取得資料再寫回去
        SharedPreferences preferences = getSharedPreferences("QRCodeList", MODE_PRIVATE);
        // The loop checks `QRCodeData1` through `QRCodeData(n+1)`; with two entries saved, keys 1
        // to 3 are read, and a missing key yields `""`.
        int nDataCount = preferences.getAll().size();
        String szQRCodeData = "";
        for (int i = 0; i <= nDataCount; i++) {
            szQRCodeData = preferences.getString("QRCodeData" + String.valueOf(i + 1), "");
            //重複性不容許
            if (szQRCodeData.contains("DeviceName:" + m_szMyDeviceName + ",")) {
                Toast.makeText(this, R.string.devicenameduplicate, Toast.LENGTH_LONG).show();
                btnIgnore.setEnabled(true);
                return;
            }
        }
        // The entry is the scanned text plus `DeviceName:` and `Pwd:` fields, which is the shape
        // the duplicate check above searches.
        String szNewScanData = Common.m_szContents + ",DeviceName:" + m_szMyDeviceName + ",Pwd:" + m_szPwd;
        // The local entry is written only after the server save succeeds.
        if (!SaveDeviceDataToServer())
        {
            Toast.makeText(this, "儲存設定失敗!", Toast.LENGTH_LONG).show();
            btnIgnore.setEnabled(true);
            return;
        }
        // 寫入第一個空的欄位
        for (int i = 0; i <= nDataCount; i++) {
            String szQRCodeIndex = "QRCodeData" + String.valueOf(i + 1);
            szQRCodeData = preferences.getString(szQRCodeIndex, "");
            if (szQRCodeData == "") {
                preferences.edit().putString(szQRCodeIndex, szNewScanData).commit();
                break;
            }
        }

        // `m_bFinish` makes the next `onResume` return to `MainActivity`, and clearing
        // `m_bSettingDevice` stops the naming screen from being rebuilt.
        m_bFinish = true;
        Common.m_bSettingDevice = false;
        btnIgnore.setEnabled(true);
        // When sharing, the activity stays open behind the share sheet; on return, `onResume` sees
        // `m_bFinish` and moves on.
        if (!Common.m_bShare) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /** Called when the user taps the Register button */
    public void on_RegisterMember(View view)
    {

    }
    /** Called when the user taps the Share button */
    public void on_ShareClick(View view)
    {
        // A device name is required before anything is shared.
        m_szMyDeviceName = ((EditText)findViewById(R.id.txtMyDeviceName)).getText().toString();
        if (m_szMyDeviceName.isEmpty()) {
            Toast.makeText(this, R.string.inputdevicename, Toast.LENGTH_LONG).show();

            return;
        }
        String szSID = ((TextView)findViewById(R.id.txtMySID)).getText().toString();
        final String [] szEncSID = new String[1];
        // 用Thread來編碼SID
        Thread t2 = new Thread(new Runnable() {
            @Override
            public void run() {
                // The SID is encoded on a worker thread, and the UI thread joins it before using
                // the result.
                szEncSID[0] = nbIot.EncodeSID(szSID);
            }
        });

        // 開始執行執行緒
        t2.start();

        try {
            // 使用join()讓主執行緒等待
            t2.join();
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A file is built from the encoded SID in the external cache directory and wrapped as a
        // URI for the share intent.
        Uri uri = FileUtil.getFileUri(this, "*/*", Common.GenericQRCode(getExternalCacheDir(),szEncSID[0]));
        Share2.Builder builder = new Share2.Builder(LoginActivity.this)
                .setContentType("image/*")
                .setShareFileUri(uri)
                .setTitle(getString(R.string.szinvitefriends));

        builder.build().shareBySystem();

        // Setting this flag before calling `on_NextClick` keeps that method from finishing the
        // activity while the share sheet is open.
        Common.m_bShare = true;

        // The same validation and save run here as for Next; if they stop early, the share sheet
        // has already been launched.
        on_NextClick(view);
    }

}
