/*
 * Holds process-wide settings and state as static fields, which the activities read and write
 * directly, plus a few helpers. WriteLog appends a tab-separated line to a log file and deletes
 * the file on its first call in each process. GenericQRCode renders "1," plus the given data as a
 * QR code PNG. StableArrayAdapter gives list items IDs that follow their text rather than their
 * position.
 */
package net.jaldanix.gtracker_wizard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Common {

    /**
     * Final array: the reference is fixed, but its element can be reassigned.
     */
    public static final String[] szadditionalInfo = {""};
    public static String iotServer = "http://iotlab.server.example:8080";
    public static String iotServerWs = "ws://iotlab.server.example:8080";
    public static String iotServer1 = "http://iotlab1.server.example:8080";
    public static String MqttServer = "tcp://iotlab.server.example";
    public static String g_szUser = "user@company.example";
    public static String g_szPwd = "YOUR_PASSWORD";
    public static String szEmail = "";
    public static String szPwd = "";
    public static String m_szContents="";
    /**
     * Minimum share password length, enforced by AddFriendDeviceActivity.on_FinishClick.
     */
    public static int m_nMinSharePwdLen = 4;

    public static String g_szVersion = "2019/2/1 13:39";

    public static boolean m_bFirst = true;      //判斷程式是否是第一次啟動
    /**
     * Cleared by the first successful WriteLog pass; while it is true, that call deletes the old
     * log first.
     */
    public static boolean m_bAppFirstStart =true;
    private static String m_szTag = "Common";
    /**
     * The log path is built from the Environment.DIRECTORY_DOCUMENTS name.
     */
    private static String m_szLogFile = Environment.DIRECTORY_DOCUMENTS +"//"+"GtrackerLog.dat";
    public static boolean m_binHomeArea = false;
    public static boolean m_bShare = false;
    public static boolean m_bSettingDevice = false;   //掃描到自己的設備後,等待命名
    public static boolean m_bMsgIsOn = false;
    public static boolean m_bHomeLocationOn = false;
    /**
     * Default home position. HomeSelectActivity overwrites both values on each map tap and uses
     * them as the fallback when reading its saved configuration.
     */
    public static double HomeLocation_latitude = 24.777003;
    public static double HomeLocation_longitude = 121.006219;

    /**
     * Writes one line holding the current date, szID, szTime and szLog separated by tabs. Returns
     * false when an IOException occurs, true otherwise.
     */
    public static  boolean WriteLog(String szID, String szTime, String szLog)
    {
        Date date = new Date();
        String szNow= date.toString();


        // API 26 and later use java.nio.file, whose Paths and Files classes are not available on
        // older Android.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            try {
                Log.d(m_szTag,m_szLogFile);
                Path path = Paths.get(m_szLogFile);
                if(m_bAppFirstStart) {
                    Files.deleteIfExists(path);
                    m_bAppFirstStart = false;
                }
                // The line ends with "\r\n"; the older branch uses println and so gets the
                // platform line separator.
                byte[] strToBytes = ( szNow + "\t" + szID + "\t" + szTime + "\t" + szLog + "\r\n").getBytes();
                // APPEND needs an existing file, so a missing file is written with CREATE instead.
                if(Files.exists(path))
                    Files.write(path,strToBytes, StandardOpenOption.APPEND);
                else
                    Files.write(path, strToBytes, StandardOpenOption.CREATE);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }else {
            try {
                File mFile = new File(m_szLogFile);
                if (m_bAppFirstStart) {
                    mFile.delete();
                    m_bAppFirstStart = false;
                }
                boolean bExist = mFile.exists();
                // A second argument of true appends; false starts a new file.
                PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(m_szLogFile, bExist)));
                output.println( szNow + "\t" + szID + "\t" + szTime + "\t" + szLog);
                output.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Writes into path/QRCodeImage.png, replacing any earlier content. On an encoder or I/O error
     * the stack trace is printed and the File is still returned.
     */
    public static File GenericQRCode(File path,String data) {

        File QrCodeFile = new File(path, "QRCodeImage.png");
        try {
            QrCodeFile.createNewFile();
            BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
            // The "1," prefix is the type marker that AddFriendDeviceActivity.SetDevice requires.
            Bitmap bitmap = barcodeEncoder.encodeBitmap("1," + data, BarcodeFormat.QR_CODE, 250, 250); //建立一個QRCode的Bitmap
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 0 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos); //轉換成PNG的格式
            byte[] bitmapdata = bos.toByteArray();

            //write the bytes in file
            FileOutputStream fos = new FileOutputStream(QrCodeFile);
            fos.write(bitmapdata);
            fos.flush();
            fos.close();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return QrCodeFile;

    }
    /**
     * Each string's ID is its index in the initial list, so IDs stay tied to the text. With
     * duplicate strings the later index wins; for example, ["a","b","a"] maps "a" to 2.
     */
    public static class StableArrayAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

        public StableArrayAdapter(Context context, int textViewResourceId,
                                  List<String> objects) {
            super(context, textViewResourceId, objects);
            for (int i = 0; i < objects.size(); ++i) {
                mIdMap.put(objects.get(i), i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            return mIdMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            // Returns true because getItemId derives IDs from the text through mIdMap.
            return true;
        }

    }
    /**
     * One-element final arrays: callers can replace the element while the reference stays
     * constant.
     */
    final static public String[] sztoken = {""};
    final static public String[] customerId = {""};
    final static public String[] UserID = {""};
}
