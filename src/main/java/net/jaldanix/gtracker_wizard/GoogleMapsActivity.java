/*
 * Shows one tracked device on a Google map: its latest position with a status icon, a live feed of
 * new positions over a WebSocket while the device is active, and a replay of a chosen time range
 * drawn as day-coloured lines. Three layouts (map, message list, replay form) are inflated once
 * and swapped with setContentView, and m_CurrentLayoutIsMap tells the Back key whether to leave or
 * return to the map. Status, history and latest-position fetches run on a worker thread that the
 * calling thread joins, so each call waits for the server before it draws. A timer polls the
 * device status every 15 s and opens or drops the socket when it changes; a replay pauses that
 * poll through m_bPauseChkDevice until live mode is chosen again. Low power, help-button and
 * home-area events are appended as text lines to a live or a replay message file, which
 * ShowMsgHistory lists and maps back to positions.
 */
package net.jaldanix.gtracker_wizard;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.icu.text.DecimalFormat;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.icu.util.TimeZone;
import android.location.Address;
import android.location.Geocoder;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.jaldanix.gtracker_wizard.API.NBIot;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getMapAsync(this) in onCreate makes the map library call onMapReady on the main thread once the
 * map exists; until then mMap stays null and the menu, which drives the first data load, is not
 * built.
 */
public class GoogleMapsActivity extends AppCompatActivity implements OnMapReadyCallback{

    /**
     * Shared by the timer task, the menus and the replay; its token field is checked before some
     * calls so a new token is fetched only when none is held yet.
     */
    NBIot nbIot = new NBIot(Common.iotServer);
    /**
     * The default notification sound, played on each home-area crossing and on every live-mode
     * message written by WriteInstantMsgLog.
     */
    private Ringtone rt;
    private ProgressBar m_ProgressBar = null;
    private TextView m_txtProgressBar = null;
    /**
     * Kept so the anonymous listeners and worker threads can show Toasts with the activity as
     * context.
     */
    Context m_Context = this;

    private Geocoder geocoder = null;

    /**
     * Live views keep a minimum zoom of 15; a replay lowers it to 12 so a longer track can fit on
     * screen.
     */
    private int m_nMinZoom = 15;
    private int m_nHistoryMinZoom = 12; //顯示歷程的zoom
    /**
     * In meters, compared with the result of Distance in SetDeviceCurrentInfo to decide whether
     * the device is inside the home area.
     */
    private double m_nAlarmdistance = 500.0;

    /**
     * Written by the timer's worker thread with the result of the status check and read on the
     * main thread when choosing icons, dialogs and whether to open the socket.
     */
    private boolean m_bDeviceIsActive = false;
    /**
     * The status value the UI last acted on; the timer task compares it with m_bDeviceIsActive and
     * only reacts when the two differ.
     */
    private boolean m_bPreDeviceIsActive = false;
    private int m_nFrienddevice = -1;

    /**
     * True while the map or the replay form is shown and false only on the message list; onKeyDown
     * uses it to choose between leaving the activity and going back to the map.
     */
    private boolean m_CurrentLayoutIsMap = false;
    private View m_googlemapsView = null;
    private View m_messageView = null;
    private View m_ReplayView = null;

    /**
     * Day tracking for the replay: CheckDateChange sets both and ShowDeviceHistory resets the
     * current one to null before each replay.
     */
    private Date m_CurrentProcessDate = null;
    private Date m_oldProcessDate = null;

    /**
     * Raised by one for each marker addLocationIcon_online places, so a newer marker is always
     * drawn above older ones.
     */
    private int nZIndex = 0;

    /**
     * Comma-separated entries of the QR text; onMapReady takes the device name from the entry that
     * contains "DeviceName".
     */
    private String[] m_QRCode = null;
    private String m_QRCodeData = "";

    /**
     * The active mode: 1 is live, 2 is replay. Only menu items 1 and 2 change it; it picks the
     * message file to list, gates socket messages, and decides whether instant messages ring.
     */
    private int m_nCurrentitemID = 0;
    private Menu m_menu;
    private MenuItem m_itemHistory;
    private MenuItem m_itemMsg;
    private MenuItem m_itemInstantpath;
    private MenuItem m_itemHistoryPath;
    private MenuItem m_itemPower;

    /**
     * Token, entity id and device id come from the launching intent; the entity id keys history
     * and the socket subscription, the device id keys the status check and sound playback.
     */
    private String m_Token = "";
    private String m_EntityID = "";
    private String m_DeviceID = "";
    private String m_szDeviceName = "";

    /**
     * Static so the static DrawPath and DrawPoint helpers can reach it; null until onMapReady
     * runs.
     */
    private static GoogleMap mMap;

    /**
     * The chosen item index in the sound dialog plus one, so the first tune is sent as 1.
     */
    private int m_CurrentSoundIndex = 0; //播放聲音的ＩＤ

    /**
     * Both paths are built in onMapReady under the app's files directory; the live file is per
     * device name, the replay file is shared.
     */
    private String m_szInstantMsgFile;
    private String m_szHistoryMsgFile;

    private String tag = "GoogleMapsActivity";
    /**
     * Non-null from creation in SetDeviceCallBackByEntityID until StopDeviceCallBack or the timer
     * task drops it; one client is built per non-null period.
     */
    private WebSocketClient m_iotSocket = null;


    /**
     * Runs ChkDeviceIsActive_task on its own background thread; finish and onDestroy cancel it.
     */
    Timer m_timer = new Timer();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);

        // All three layouts are inflated once so switching with setContentView keeps each view and
        // its listeners instead of rebuilding them.
        m_googlemapsView = inflater.inflate( R.layout.activity_googlemaps, null);
        m_messageView = inflater.inflate(R.layout.message, null);
        m_ReplayView = inflater.inflate(R.layout.replay,null);

        // The map layout goes first so the findViewById calls below find the progress views, the
        // message text and the map fragment.
        setContentView(m_googlemapsView);
        m_CurrentLayoutIsMap= true;

        // Runs before the map is ready so onMapReady finds the stored home location and the
        // message and home-area flags already loaded.
        ReadConfig();
        geocoder = new Geocoder(m_Context);
        m_ProgressBar = findViewById(R.id.progressBar);
        m_txtProgressBar = findViewById(R.id.txtprogressBar);
        m_ProgressBar.setIndeterminate(true);
        // The device's default notification sound, used for alarms and live messages.
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        rt = RingtoneManager.getRingtone(getApplicationContext(), uri);


        // The options are handed to the existing map fragment as arguments before the map is
        // requested; getMapAsync then calls onMapReady on this activity.
        GoogleMapOptions options = new GoogleMapOptions().useViewLifecycleInFragment(true);
        Bundle mapFragmentBundle = new Bundle();
        mapFragmentBundle.putParcelable("MAP_OPTIONS", options);
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().
                findFragmentById(R.id.map));
        mapFragment.setArguments(mapFragmentBundle);
        mapFragment.getMapAsync(this);

        Intent intent = getIntent();

        // Intent extras: the QR text for the device name, the starting active flag, and the ids
        // and token used for all server calls.
        m_QRCodeData = intent.getStringExtra("QRCodeData_EXTRA");

        m_bDeviceIsActive = intent.getBooleanExtra("IsActive_EXTRA",false);
        m_nFrienddevice = intent.getIntExtra("FriendDevice_EXTRA",-1);
        m_Token = intent.getStringExtra("Token_EXTRA");
        m_EntityID = intent.getStringExtra("EntityID_EXTRA");
        m_DeviceID = intent.getStringExtra("DeviceID_EXTRA");

        // Seeding the previous state with the launch state means the first timer tick changes
        // nothing unless the status differs from what the launcher passed.
        m_bPreDeviceIsActive = m_bDeviceIsActive;

        //顯示最後訊息
        TextView txtMsg = findViewById(R.id.txtMsg);

        // Tapping the last-message line opens the message list of the current mode.
        txtMsg.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                ShowMsgHistory();
            }
        });

        ImageView MyLocation = findViewById(R.id.MyLocation);

        // Recentres on the last position any marker helper or live message recorded; before the
        // first one it does nothing.
        MyLocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if(m_CurrentnewLatLng != null)
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(m_CurrentnewLatLng));
            }
        });

        // First status check after 15 s, then every 15 s until finish() or onDestroy cancels the
        // timer.
        m_timer.schedule(ChkDeviceIsActive_task,15000,15000);

    }

    /**
     * In a replay only samples whose speed is at least this value add a point to the path and can
     * log a help message.
     */
    private double m_dblSpeedChangeLevel = 1.0;


    /**
     * Reads the home location, stored as text, and the two alarm flags from the MapConfig
     * preferences; any parse failure of the coordinates falls back to the defaults in Common, and
     * other errors are swallowed.
     */
    private void ReadConfig(){
        SharedPreferences settings = getSharedPreferences("MapConfig", MODE_PRIVATE);

        if(settings == null)
            return;

        try {
            String latitude = settings.getString("HomeLocation_latitude", String.valueOf(Common.HomeLocation_latitude));
            String longitude = settings.getString("HomeLocation_longitude", String.valueOf(Common.HomeLocation_longitude));

            try {
                m_HomeLocation = new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
            }catch (Exception ex){
                m_HomeLocation = new LatLng(Common.HomeLocation_latitude, Common.HomeLocation_longitude);
            }

            // Both flags are kept in static fields of Common so the menu and SetDeviceCurrentInfo
            // read the same values.
            Common.m_bMsgIsOn = settings.getBoolean("MsgOn", false);
            Common.m_bHomeLocationOn = settings.getBoolean("HomeLocationActive", false);

        }catch (Exception ex){

        }
    }

    /**
     * Stores the message switch and reports the result; if saving throws, the flag is put back to
     * its previous value so memory and storage agree.
     */
    private void SaveConfig(boolean bValue){
        try {
            Common.m_bMsgIsOn = bValue;
            SharedPreferences settings = getSharedPreferences("MapConfig", MODE_PRIVATE);
            // commit writes synchronously on the calling thread, so the toast below reflects a
            // completed save.
            settings.edit().putBoolean("MsgOn",  Common.m_bMsgIsOn).commit();
        }catch (Exception ex){
            Common.m_bMsgIsOn = !bValue;
        }

        if(Common.m_bMsgIsOn){
            Toast.makeText(this,R.string.MsgOn,Toast.LENGTH_LONG).show();
        }else{
            Toast.makeText(this,R.string.MsgOff,Toast.LENGTH_LONG).show();
        }


    }

    /**
     * The live device marker last placed by addLocationIcon_online; the timer task recolours it
     * and a replay removes it.
     */
    private Marker m_PreMarker = null;

    /**
     * Last position placed on the map by any marker helper or live message; used by the recentre
     * button and the home-distance check.
     */
    private LatLng m_CurrentnewLatLng = null;

    /**
     * Opens the replay form, stops live updates, and fills the four fields with the last saved
     * query or, if any part is missing, a window from three days ago to now.
     */
    private void SetRePlayDate(){
        setContentView(m_ReplayView);
        // The flag stays true on the form, so Back from here goes to MainActivity rather than to
        // the map.
        m_CurrentLayoutIsMap = true;

        // Closing the socket first keeps live messages from drawing onto the map while a replay is
        // set up or shown.
        StopDeviceCallBack();

        EditText edtStartDate = findViewById(R.id.edtStartDate);
        EditText edtStartTime = findViewById(R.id.edtStartTime);
        EditText edtEndDate = findViewById(R.id.edtEndDate);
        EditText edtEndTime = findViewById(R.id.edtEndTime);
        // All four saved parts must be non-empty to be reused; ReadPreQueryDate gives "" for any
        // key never saved.
        String[] szPreQueryDate = ReadPreQueryDate();
        if(!szPreQueryDate[0].equals("") && !szPreQueryDate[1].equals("")
                && !szPreQueryDate[2].equals("") && !szPreQueryDate[3].equals("")){
            edtStartDate.setText(szPreQueryDate[0]);
            edtStartTime.setText(szPreQueryDate[1]);
            edtEndDate.setText(szPreQueryDate[2]);
            edtEndTime.setText(szPreQueryDate[3]);
        }else {
            String szStartDate = "";
            String szStartTime = "";
            String szEndDate = "";
            String szEndTime = "";
            // From Android N on, ICU formatters in GMT+8 give a padded "yyyy/MM/dd" date and
            // "HH:mm" time for now and for the same clock time three days earlier.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd");
                SimpleDateFormat sdformat2 = new SimpleDateFormat("HH:mm");
                sdformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                sdformat2.setTimeZone(TimeZone.getTimeZone("GMT+8"));

                Calendar c = Calendar.getInstance();
                c.setTime(new Date());
                szEndDate = sdformat.format(c.getTime());
                szEndTime = sdformat2.format(c.getTime());
                // Moving back by DAY_OF_MONTH lets the calendar roll into the previous month or
                // year as needed.
                c.add(Calendar.DAY_OF_MONTH, -3);
                szStartDate = sdformat.format(c.getTime());
                szStartTime = sdformat2.format(c.getTime());
            }else{
                // Older versions use the deprecated Date getters in the device time zone without
                // padding, so five past nine is written as 9:5.
                Date oneWayTripDate = new Date();

                int year = oneWayTripDate.getYear() + 1900;
                int month = oneWayTripDate.getMonth() + 1;
                int day = oneWayTripDate.getDate();
                szEndDate = year + "/" + month + "/" + day;

                int hours = oneWayTripDate.getHours();
                int minutes = oneWayTripDate.getMinutes();

                szEndTime = hours + ":" + minutes;

                // setDate normalises out-of-range days: on day 2, day - 3 is -1, which lands on
                // the second-to-last day of the previous month.
                oneWayTripDate.setDate(day - 3);
                year = oneWayTripDate.getYear() + 1900;
                month = oneWayTripDate.getMonth() + 1;
                day = oneWayTripDate.getDate();
                szStartDate = year + "/" + month + "/" + day;
                hours = oneWayTripDate.getHours();
                minutes = oneWayTripDate.getMinutes();

                szStartTime = hours + ":" + minutes;
            }

            edtStartDate.setText(szStartDate);
            edtStartTime.setText(szStartTime);
            edtEndDate.setText(szEndDate);
            edtEndTime.setText(szEndTime);
        }

        // TYPE_NULL keeps the soft keyboard away; the focus listener handles the first tap and the
        // click listener handles later taps on an already focused field.
        edtStartDate.setInputType(InputType.TYPE_NULL);
        edtStartDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePickerDialog(edtStartDate);
                }
            }
        });

        //Add listener to the editTexts.
        edtStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog(edtStartDate);
            }
        });


        edtStartTime.setInputType(InputType.TYPE_NULL);
        edtStartTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showTimePickerDialog(edtStartTime);
                }
            }
        });

        edtStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePickerDialog(edtStartTime);
            }
        });

        edtEndDate.setInputType(InputType.TYPE_NULL);
        edtEndDate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDatePickerDialog(edtEndDate);
                }
            }
        });

        edtEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePickerDialog(edtEndDate);
            }
        });

        edtEndTime.setInputType(InputType.TYPE_NULL);
        edtEndTime.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showTimePickerDialog(edtEndTime);
                }
            }
        });

        edtEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePickerDialog(edtEndTime);
            }
        });
    }


    /**
     * Runs on the timer's thread every 15 s; it fetches the status on a further worker thread,
     * waits for it, then posts any UI change to the main thread.
     */
    TimerTask ChkDeviceIsActive_task = new TimerTask() {
        @Override
        public void run() {
            // Set while a replay is shown so the live marker and socket are left alone.
            if(m_bPauseChkDevice) //當暫停的時候
                return;

            // The worker is joined right away, so the timer thread waits for the network call; the
            // 200 ms sleep adds a short pause after it.
            Thread trd = new Thread(new Runnable() {
                @Override
                public void run() {
                    if(nbIot.token == ""){
                        nbIot.get_access_token();
                    }
                    // This write happens off the main thread; the runnable below reads it after
                    // join.
                    m_bDeviceIsActive = nbIot.ChkDeviceIsActive(m_DeviceID);
                }
            });

            trd.start();

            try {
                trd.join();
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Marker icons and progress views may only be changed on the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only a change of status is acted on, so repeated ticks with the same result
                    // do nothing.
                    if(m_bPreDeviceIsActive != m_bDeviceIsActive){

                        if(m_bDeviceIsActive){
                            // On becoming active the socket is opened, the progress views hidden
                            // and the live marker switched to the connected icon.
                            SetDeviceCallBackByEntityID(m_Token,m_EntityID); //設定連接device live 更新

                            m_txtProgressBar.setVisibility(View.GONE); //隱藏loading物件
                            m_ProgressBar.setVisibility(View.GONE);

                            Bitmap bPosition = BitmapFactory.decodeResource(getResources(),R.mipmap.ic_location_blue);

                            bPosition = Bitmap.createScaledBitmap(bPosition, 70, 75, false);
                            // m_PreMarker holds the live marker once a non-Home call to
                            // addLocationIcon_online has set it; a device with no position has none.
                            if(m_PreMarker != null)
                                m_PreMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bPosition));
                        }else{

                            // On becoming inactive a socket that is no longer open is closed and
                            // dropped, with "connecting" text and the disconnected icon; one still
                            // open only changes the text to "locating". With no socket nothing is
                            // shown.
                            if(m_iotSocket != null) {
                                 if (m_iotSocket.getConnection().getReadyState() != WebSocket.READYSTATE.OPEN) {
                                m_iotSocket.close();
                                m_iotSocket = null;

                                m_txtProgressBar.setText(R.string.szConnecting);

                                Bitmap bPosition = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_location_disconnect_blue);

                                bPosition = Bitmap.createScaledBitmap(bPosition, 70, 75, false);
                                if(m_PreMarker != null)
                                    m_PreMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bPosition));

                            } else {
                                     m_txtProgressBar.setText(R.string.szLocationing);
                                 }

                                m_txtProgressBar.setVisibility(View.VISIBLE);
                                m_ProgressBar.setVisibility(View.VISIBLE);
                            }
                        }
                        // Recording the new state means the next tick reacts only to a further
                        // change.
                        m_bPreDeviceIsActive = m_bDeviceIsActive;
                    }
                }
            });
        }
    };

    /**
     * The reference is dropped even when the client was not open, so the next
     * SetDeviceCallBackByEntityID builds a new client instead of reusing this one.
     */
    private void StopDeviceCallBack(){
        if(m_iotSocket != null){
            if(m_iotSocket.isOpen())
                m_iotSocket.close();
            m_iotSocket = null;
        }
    }

    /**
     * Opens a date picker at the date in the field, parsed with the legacy Date(String) parser,
     * which reads the "yyyy/MM/dd" text these fields hold.
     */
    private void showDatePickerDialog(EditText edtDate) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Calendar mcurrentDate = Calendar.getInstance();

            mcurrentDate.setTime(new Date(edtDate.getText().toString()));

            DatePickerDialog mDatePicker = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                            // The picker's month is zero-based, so month 0 and day 5 are written
                            // as "/01/05" after the year, matching the form on_Replay parses.
                            String szDate = String.format("%d/%02d/%02d", year, month + 1, day);
                            edtDate.setText(szDate);
                        }
                    }, mcurrentDate.get(Calendar.YEAR), mcurrentDate.get(Calendar.MONTH), mcurrentDate.get(Calendar.DAY_OF_MONTH));

            mDatePicker.show();
        } else{
            Date curDate = new Date(edtDate.getText().toString());

            DatePickerDialog mDatePicker = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker datepicker, int year, int month, int day) {
                            // The pre-N path reads the start values from the deprecated getters,
                            // adding 1900 to getYear.
                            String szDate = String.format("%d/%02d/%02d", year, month + 1, day);
                            edtDate.setText(szDate);
                        }
                    }, curDate.getYear() + 1900, curDate.getMonth(), curDate.getDate());

            mDatePicker.show();
        }
    }

    /**
     * The picker opens at the current clock time rather than at the field's value and writes a
     * padded 24-hour "HH:mm", so 9 and 5 become "09:05".
     */
    private void showTimePickerDialog(EditText edtTime) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Calendar mcurrentTime = Calendar.getInstance();
            TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    String szTime = String.format("%02d:%02d", selectedHour, selectedMinute);
                    edtTime.setText(szTime);

                }
            }, mcurrentTime.get(Calendar.HOUR_OF_DAY), mcurrentTime.get(Calendar.MINUTE), true);//Yes 24 hour time
            mTimePicker.show();
        }else{
            Date curTime = new Date();

            TimePickerDialog mTimePicker = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                    String szTime = String.format("%02d:%02d", selectedHour, selectedMinute);
                    edtTime.setText(szTime);
                }
            }, curTime.getHours(), curTime.getMinutes(), true);//Yes 24 hour time
            mTimePicker.show();
        }
    }


    /**
     * Item ids 1 to 4 are the ones onOptionsItemSelected switches on. This also loads the latest
     * position and, when active, opens the socket, so it builds no menu until onMapReady has set
     * mMap and asked for the menu again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(mMap == null)
            return false;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_map, menu);
        // The menu is kept so items can be read later; the four items below are added in code
        // after the XML ones.
        m_menu = menu;

        // Arguments are group, item id, order and title; the ids are the values
        // onOptionsItemSelected switches on.
        m_itemInstantpath = m_menu.add(0,1, 0, R.string.Instantpath);
        m_itemHistoryPath = m_menu.add(0,2,1, R.string.HistoryPath);
        m_itemMsg = m_menu.add(0,3,2, R.string.msg_on);
        m_itemHistory = m_menu.add(0,4,3, R.string.HistoryMsg);
        m_itemMsg.setCheckable(true);
        // The message item is checkable and mirrors the stored switch, with an on or off icon.
        m_itemMsg.setChecked(Common.m_bMsgIsOn);

        if(Common.m_bMsgIsOn)
            m_itemMsg.setIcon(R.mipmap.ic_message_on);
        else
            m_itemMsg.setIcon(R.mipmap.ic_message_off);

        m_itemInstantpath.setEnabled(true);
        m_itemInstantpath.setIcon(R.mipmap.ic_location_enable);
        m_itemHistoryPath.setEnabled(true);
        m_itemHistoryPath.setIcon(R.mipmap.ic_search_enable);
        // Live mode is set before the load so socket messages are processed and live log lines
        // ring.
        m_nCurrentitemID = 1;
        // Blocks the main thread until the latest stored position is fetched and drawn.
        SetDeviceCurrentInfo_offline(m_EntityID);
        if(m_bDeviceIsActive)
            SetDeviceCallBackByEntityID(m_Token,m_EntityID);

        // Used when the device is inactive: shows name, time and address only, with no sound
        // choices.
        final  AlertDialog.Builder m_playsound_offline = new AlertDialog.Builder(this);

        // The sound dialog lists five tunes; the chosen index plus one is sent to the device.
        final AlertDialog m_playsound = new AlertDialog.Builder(this)
                .setItems(new String[]{getString(R.string.smailstar), getString(R.string.happy), getString(R.string.ballad1),getString(R.string.prelude),getString(R.string.ballad2)}, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, final int which) {

                        // Playback runs on a thread that is not joined; it always fetches a new
                        // token and reports a failed call with a toast on the main thread.
                        Thread trd = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                nbIot.get_access_token();
                                m_CurrentSoundIndex = which + 1;
                                if(!nbIot.PlaySound(m_DeviceID,m_CurrentSoundIndex)){
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(m_Context,R.string.szPlaySoundFail,Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        });

                        trd.start();
                    }
                }).create();


        // Marker taps on device markers open one of the two dialogs; the snippet holds the
        // formatted time, or "Home" for the home marker.
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {

                String szDeviceName = marker.getTitle(); //顯示標題
                String szDeviceTime = marker.getSnippet(); //顯示時間
                // Retrieve the data from the marker.

                if(szDeviceTime.equals("Home"))
                    return false;

                // The address lookup below runs on the main thread through the geocoder before the
                // dialog opens.
                marker.hideInfoWindow();

                LatLng latlngaddress = marker.getPosition();

                String szDeviceAddress = TransAddress(latlngaddress);


                // An active device gets the sound dialog with name, time and address in its title;
                // an inactive one gets the plain dialog.
                if(m_bDeviceIsActive){
                    m_playsound.setTitle(szDeviceName+"\r\n"+szDeviceTime+"\r\n"+szDeviceAddress);
                    m_playsound.show();
                }else{
                    m_playsound_offline.setTitle(szDeviceName);
                    m_playsound_offline.setMessage(szDeviceTime+"\r\n"+szDeviceAddress);
                    m_playsound_offline.show();
                }
                // Returning true consumes the tap so the map does not also show the default info
                // window; Home returns false and keeps it.
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items 3 and 4 leave the mode alone, so toggling messages or listing them keeps which log
        // ShowMsgHistory reads.
        int id = item.getItemId();

        if(id != 3 && id != 4)
            m_nCurrentitemID = id;

        switch (item.getItemId()){
            // Live mode: back to the map layout, then clear and reload everything through
            // on_mnuInstantpath.
            case 1: //instant location
                setContentView(m_googlemapsView);
                m_CurrentLayoutIsMap = true;
                on_mnuInstantpath(item);
                break;
            // Replay mode: only opens the form; the replay itself starts from on_Replay.
            case 2: //history location
                SetRePlayDate();
                break;
            // Flips the stored switch; SaveConfig may revert it on failure, so the check mark is
            // set from the resulting value.
            case 3://message subscribe
                SaveConfig(!Common.m_bMsgIsOn);
                item.setChecked(Common.m_bMsgIsOn);
                break;
            case 4: //message log
                ShowMsgHistory();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the message file of the current mode, each line "time text (address)::lat,lon", and
     * lets a tap show that event on the map; in any mode other than 1 or 2 it returns without a
     * change.
     */
    private void ShowMsgHistory(){
        String filename="";

        if(m_nCurrentitemID == 1)
            filename = m_szInstantMsgFile;
        else if(m_nCurrentitemID == 2)
            filename = m_szHistoryMsgFile;
        else
            return;

        // The flag goes false so Back from the list returns to the map instead of leaving.
        setContentView(m_messageView);
        m_CurrentLayoutIsMap = false;
        ListView listView = findViewById(R.id.MsgList);


        final ArrayList<String> MsgListTimeArray = new ArrayList<String>();
        final ArrayList<String> MsgListArray = new ArrayList<String>();//就放時間==>給 ListVie的

        final ArrayList<LatLng> MsgListLatlngArray = new ArrayList<LatLng>();//放 LaLng

        // The File checks the full path while openFileInput opens by name in the app's files
        // directory; both point to the same file since the paths come from getFilesDir.
        File file= new File(filename);
        if(file.exists()){
            FileInputStream instream;
            try {
                instream = openFileInput(file.getName());
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = buffreader.readLine();

                // An empty file ends here after the layout swap, before any adapter is set.
                if (line == null || line.equals("")) {
                    buffreader.close();
                    return;
                }

                // Reading stops at the first empty line or at end of file.
                while (line != null && !line.equals("")){
                    String[] datasplit = line.split("::");

                    // The time key joins the first two space-separated tokens, date and clock,
                    // with no space between them.
                    MsgListTimeArray.add(datasplit[0].split(" ")[0] + datasplit[0].split(" ")[1]);
                    // The list shows the whole text before "::", including the address.
                    MsgListArray.add(datasplit[0]);

                    // Coordinates after "::" are split on the comma into latitude and longitude;
                    // lines without them add no position.
                    if(datasplit.length > 1) {
                        double lat = Double.parseDouble(datasplit[1].split(",")[0].trim());
                        double lon = Double.parseDouble(datasplit[1].split(",")[1].trim());

                        MsgListLatlngArray.add(new LatLng(lat,lon));
                    }

                    line = buffreader.readLine();
                }
                buffreader.close();
            }catch (IOException e){
                e.printStackTrace();
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        final Common.StableArrayAdapter adapter = new Common.StableArrayAdapter(this,android.R.layout.simple_list_item_1,MsgListArray);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The tapped row's index picks the position and time from the parallel lists built
                // above.
                m_EventLocation = MsgListLatlngArray.get(position);
                m_EventTime = MsgListTimeArray.get(position);

                if(m_EventLocation != new LatLng(0,0)) {
                    setContentView(m_googlemapsView);
                    m_CurrentLayoutIsMap = true;

                    // The map layout is swapped back in, recentred and marked with a single event
                    // marker, drawn red since 1 is passed as the button value.
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(m_EventLocation));
                    addEventLocationIcon(m_EventLocation,m_EventTime,1);
                }

            }

        });
    }


    private LatLng m_HomeLocation = null;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored in the static field before the menu is rebuilt, since onCreateOptionsMenu returns
        // false while it is null.
        mMap = googleMap;
        // Asks for the menu again; that rebuild loads the latest position and may open the socket.
        invalidateOptionsMenu();

        // Without fine or coarse location permission the map keeps its default settings and no
        // Home marker is drawn.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

            return;
        }

        mMap.stopAnimation();
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.getUiSettings().setMapToolbarEnabled(true);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Live views keep the minimum zoom at 15.
        mMap.setMinZoomPreference(m_nMinZoom);

        //set home location
        if (m_HomeLocation == null)
            m_HomeLocation = new LatLng(Common.HomeLocation_latitude, Common.HomeLocation_longitude);

        // The name is parsed once from entries of the form "DeviceName:value"; the part after the
        // colon becomes the title.
        if(m_szDeviceName == "") {

            m_QRCode = m_QRCodeData.split(",");

            for (int i = 0; i < m_QRCode.length; i++) {

                if (m_QRCode[i].contains("DeviceName")) {
                    m_szDeviceName = m_QRCode[i].split(":")[1];
                    setTitle(m_szDeviceName);
                }
            }
        }

        // The replay log is shared by all devices and the live log is per device name, both in the
        // app's files directory.
        m_szHistoryMsgFile = getFilesDir()+"//"+"HistoryMsg.dat";
        m_szInstantMsgFile = getFilesDir()+"//"+m_szDeviceName+"_InstantMsg.dat";

        // Camera and state start at home; a Home marker sets m_PreMarkerIconName to "Home" and
        // does not become m_PreMarker.
        m_CurrentLocation = m_HomeLocation;
        addLocationIcon_online(m_HomeLocation,"Home",0,false,0,100);

    }

    @Override
    protected void onStart(){
        super.onStart();
    }

    /**
     * Static path state for DrawPath: the last point drawn and the options that keep collecting
     * points until reset to null.
     */
    private static LatLng m_oldlatLng = null;
    private static PolylineOptions m_PolylineOptions=null;


    @Override
    protected void onResume() {

        // On return the map recentres on the last located position, and the path anchor is cleared
        // so a later single-point DrawPath starts from nothing.
        if(mMap != null) {
            if(m_CurrentLocation != null)
                mMap.moveCamera(CameraUpdateFactory.newLatLng(m_CurrentLocation));

            m_oldlatLng = null;
        }

        super.onResume();
    }



    @Override
    public void finish() {

        // Cancelling stops further status ticks; a cancelled Timer cannot schedule again.
        m_timer.cancel();

        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Also cancelled here for exits that skip finish; a second cancel has no effect. The
        // socket is closed as well.
        m_timer.cancel();
        StopDeviceCallBack();
        super.onDestroy();
    }

    /**
     * True from on_Replay until on_mnuInstantpath, while the timer task skips its check.
     */
    private  boolean m_bPauseChkDevice = false;

    /**
     * Runs on the main thread: fetches the range on a joined worker, rebuilds the replay log and
     * draws each day's moving points as a line of its own colour.
     */
    private void ShowDeviceHistory(final String szEntityID, final Date startDate, final Date endDate) {

        m_txtProgressBar.setText(R.string.szProcessing);
        m_txtProgressBar.setVisibility(View.VISIBLE);
        m_ProgressBar.setVisibility(View.VISIBLE);

        // The minimum zoom drops to 12 so a longer track can be seen.
        mMap.setMinZoomPreference(m_nHistoryMinZoom);


        // The replay log is deleted first so it only holds events of this replay; the pre-O path
        // keeps the File object for later writes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Path filePath = Paths.get(m_szHistoryMsgFile);
                if (Files.exists(filePath)) {
                    Files.deleteIfExists(filePath);
                }
            } catch (IOException e) {
                  e.printStackTrace();
            }
        }else {
            if (m_HistoryMsgFile == null)
                m_HistoryMsgFile = new File(m_szHistoryMsgFile);
            if (m_HistoryMsgFile.exists()) {
                m_HistoryMsgFile.delete();
            }
        }

        // A one-element array lets the worker hand its result back to this thread after join.
        final List[] lstDeviceHistory = new List[1];
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
                if(nbIot.token == ""){
                    nbIot.get_access_token();
                }
                // Both bounds set queries that range; otherwise the default history call is used.
                if(startDate != null && endDate != null)
                    lstDeviceHistory[0] = nbIot.GetDeviceHistory(szEntityID,startDate,endDate);
                else
                    lstDeviceHistory[0] = nbIot.GetDeviceHistory(szEntityID);
            }
        });

        trd.start();

        try {
            trd.join();
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // With no result it returns here with the progress views still shown.
        if(lstDeviceHistory[0] == null) {
            return;
        }

        // Resets the static path, the day's point list and the day tracker so nothing carries over
        // from an earlier replay.
        m_oldlatLng = null;
        m_PolylineOptions=null;
        m_AllLatlng = new ArrayList<>();
        m_CurrentProcessDate = null;
        LatLng currentlatLng = null;
        try {

            JSONObject jsonObject;
            ImageView imgPowerStatus = findViewById(R.id.powerStatus);

            // Each entry is a JSON object whose keys pw, lt, lg, sp and bt hold arrays of objects
            // with "ts" and "value" fields.
            for (Object objModel : lstDeviceHistory[0]) {
                String szModel = (String) objModel;
                if (szModel == "")
                    continue;

                jsonObject = new JSONObject(szModel);
                if(jsonObject.length() == 0)
                    continue;

                JSONArray aPw = null, alt = null, alg = null, aSp = null, aBt = null;
                int nPw = 0, nlt = 0, nlg = 0, nSp = 0, nBt = 0;

                if(jsonObject.has("pw")) {
                    aPw  = jsonObject.getJSONArray("pw");
                    nPw = aPw.length();
                }
                if(jsonObject.has("lt")) {
                    alt  = jsonObject.getJSONArray("lt");
                    nlt = alt.length();
                }
                if(jsonObject.has("lg")) {
                    alg  = jsonObject.getJSONArray("lg");
                    nlg = alg.length();
                }
                if(jsonObject.has("sp")) {
                    aSp  = jsonObject.getJSONArray("sp");
                    nSp = aSp.length();
                }
                if(jsonObject.has("bt")) {
                    aBt  = jsonObject.getJSONArray("bt");
                    nBt = aBt.length();
                }

                long Pw = 0, New_ts = 0, Bt_ts = 0;
                double lt = 0.0, lg = 0.0, pw = 0.0, Sp = 0.0;
                int Bt = 0;
                int nLtHit = 0, nLgHit = 0, nSpHit = 0, nBtHit = 0;
                int nCurrentDay = 1;
                int nColor = 0;
                boolean bDateChange = false;

                // Power samples drive the loop; every other array has a cursor that moves only
                // when its next entry's ts equals this sample's ts, otherwise the last value
                // carries over. With pw at ts 100, 200, 300 and lt at 100 and 300, latitude is
                // read at steps 1 and 3 and reused at step 2.
                for (int index = 0; index < nPw; index++) {

                    if(aPw != null) {
                        pw = Double.parseDouble(aPw.getJSONObject(index).getString("value"));
                        Pw = Long.parseLong(aPw.getJSONObject(index).getString("ts"));
                    }

                    if (alt != null && nlt > nLtHit) {
                            // New_ts holds the ts of the latitude entry last looked at, matched or
                            // not, and is later formatted as the sample time.
                            New_ts = Long.parseLong(alt.getJSONObject(nLtHit).getString("ts"));
                            if(Pw == New_ts) { //新的時間
                                lt = Double.parseDouble(alt.getJSONObject(nLtHit).getString("value"));
                                nLtHit += 1;
                            }
                    }
                    if (alg != null && nlg > nLgHit
                            && Pw == Long.parseLong(alg.getJSONObject(nLgHit).getString("ts"))) {
                        lg = Double.parseDouble(alg.getJSONObject(nLgHit).getString("value"));
                        nLgHit += 1;
                    }
                    if (aSp != null && nSp > nSpHit
                            && Pw == Long.parseLong(aSp.getJSONObject(nSpHit).getString("ts"))) {
                        Sp = Double.parseDouble(aSp.getJSONObject(nSpHit).getString("value"));
                        nSpHit += 1;
                    }
                    // Unlike the other readings, a button value resets to 0 when this sample has
                    // no matching button entry.
                    if (aBt != null) {
                        if (nBt > nBtHit) {
                            Bt_ts = Long.parseLong(aBt.getJSONObject(nBtHit).getString("ts"));
                            if (Pw == Bt_ts) { //新的時間
                                Bt = Integer.parseInt(aBt.getJSONObject(nBtHit).getString("value"));
                                nBtHit += 1;
                            } else {
                                Bt = 0;
                            }
                        } else {
                            Bt = 0;
                        }

                    }

                    // A position is formed only when both coordinates are non-zero; samples before
                    // the first such one are skipped.
                    if(lt != 0.0 && lg != 0.0) {
                        currentlatLng = new LatLng(lt, lg);
                    }

                    if(currentlatLng == null)
                        continue;

                    String szButtonTime = "";
                    String szPowerTime = "";

                    // Times are formatted as "yyyy/MM/dd HH:mm:ss" in GMT+8 from Android N on, and
                    // in the device locale before it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        sdformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        szButtonTime = sdformat.format(New_ts);
                        szPowerTime = sdformat.format(Pw);
                    }else{
                        szButtonTime = new Date(New_ts).toLocaleString();
                        szPowerTime = new Date(Pw).toLocaleString();
                    }

                    if(imgPowerStatus != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            imgPowerStatus.setTooltipText(String.valueOf(pw));
                        }

                        // Below 15 shows the low icon and logs a power warning, below 70 the
                        // middle icon, otherwise the high icon; 12.5 logs a warning, 40 does not.
                        // The icon ends at the last sample's level.
                        if (pw < 15.0) {
                            imgPowerStatus.setImageResource(R.mipmap.ic_bettary_low);
                            WriteHistoryMsgLog(szPowerTime,R.string.szPowerWarning,currentlatLng);
                        }
                        else if (pw < 70.0)
                            imgPowerStatus.setImageResource(R.mipmap.ic_bettary_mid);
                        else
                            imgPowerStatus.setImageResource(R.mipmap.ic_bettary_high);


                    }

                    // Only samples at or above the speed level join the path; a pressed button in
                    // such a sample logs a help message.
                    if(Sp >= m_dblSpeedChangeLevel) {
                        if(Bt > 0)
                            WriteHistoryMsgLog(szButtonTime, R.string.szHelp,currentlatLng);

                        // Day changes are judged from the power sample's timestamp.
                        bDateChange = CheckDateChange(aPw.getJSONObject(index).getString("ts"));

                        // A new day first draws the points of the day before in its colour, then
                        // resets the polyline options, so the next DrawPath starts a separate line
                        // in the new day's colour.
                        if(bDateChange) {
                            DrawPath(m_AllLatlng, nColor);
                            m_AllLatlng.clear();
                            nCurrentDay ++;
                            m_PolylineOptions = null;
                        }
                        // The point joins the current day's list after any flush, so the first
                        // point of a new day starts the new line.
                        m_AllLatlng.add(currentlatLng);

                        // 最多顯示七天,每天一種顏色
                        if(nCurrentDay > 7)
                            break;

                        // Colour by day: 1 green, 2 blue, 3 red, 4 cyan, 5 yellow, 6 magenta, 7
                        // dark gray. It is set after the point is added, so a later flush draws
                        // the day in its own colour.
                        switch (nCurrentDay) {
                            case 1:
                                nColor = Color.GREEN;
                                break;
                            case 2:
                                nColor = Color.BLUE;
                                break;
                            case 3:
                                nColor = Color.RED;
                                break;
                            case 4:
                                nColor = Color.CYAN;
                                break;
                            case 5:
                                nColor = Color.YELLOW;
                                break;
                            case 6:
                                nColor = Color.MAGENTA;
                                break;
                            case 7:
                                nColor = Color.DKGRAY;
                                break;
                        }
                    }


                    // The points collected since the last day change are flushed at the last power
                    // sample. The list is then cleared so each point is handed to DrawPath once.
                    if(index == nPw - 1) {
                        DrawPath(m_AllLatlng, nColor);
                        m_AllLatlng.clear();
                    }
                }
            }

            // No located sample in any entry gives a failure toast; otherwise the camera moves to
            // the last located point.
            if(currentlatLng == null){
                Toast.makeText(this,R.string.GetHistoryFial ,
                        Toast.LENGTH_LONG).show();
            }else {
                mMap.moveCamera(CameraUpdateFactory.newLatLng(currentlatLng));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Already on the main thread, so this hides the progress views once drawing is done, after
        // a JSON error as well.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_txtProgressBar.setVisibility(View.GONE); //隱藏loading物件
                m_ProgressBar.setVisibility(View.GONE);
            }
        });

        mMap.animateCamera(CameraUpdateFactory.zoomTo(m_nHistoryMinZoom));
    }

    /**
     * The first call after m_CurrentProcessDate is reset seeds both stored dates from newts (epoch
     * milliseconds) and reports no change. Later calls store newts as the current date and compare
     * only the day of month of the two stored dates; when they differ, the old date moves up to the
     * current one.
     */
    private boolean CheckDateChange(String newts){
        boolean bDateChange = false;
        int iNew,iOld;
        if(m_CurrentProcessDate == null) {
            m_CurrentProcessDate = new Date();
            m_CurrentProcessDate.setTime(Long.parseLong(newts));
            m_oldProcessDate = m_CurrentProcessDate;
            return false;
        }
        m_CurrentProcessDate = new Date(Long.parseLong(newts));

        // Only the day of month is compared, so day 5 followed by day 5 of the next month counts
        // as no change.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Calendar c = Calendar.getInstance();
            c.setTime(m_CurrentProcessDate);
            iNew = c.get(Calendar.DAY_OF_MONTH);
            c.setTime(m_oldProcessDate);
            iOld = c.get(Calendar.DAY_OF_MONTH);

        }else{
            iNew = m_CurrentProcessDate.getDate();
            iOld = m_oldProcessDate.getDate();

        }

        // On a change the old date moves up, so the next call compares against the start of the
        // new day.
        if(iOld != iNew){
            bDateChange = true;
            m_oldProcessDate = m_CurrentProcessDate;
        }

        return bDateChange;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back from the map or the replay form closes the socket, starts MainActivity and
        // finishes; Back from the message list swaps the map layout back in.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 攔截鍵;
            if(m_CurrentLayoutIsMap) {//back to main view
                StopDeviceCallBack();
                Intent i = new Intent();
                i.setClass(this, MainActivity.class);
                startActivity(i);
                finish();
                return super.onKeyDown(keyCode, event);
            }
            else { //back to map
                setContentView(m_googlemapsView);
                m_CurrentLayoutIsMap = true;
            }
        }

        // Other keys and the list case return false.
        return false;
    }

    /**
     * One options object reused by addLocationIcon, so position and title carry over between its
     * calls.
     */
    private MarkerOptions MO = new MarkerOptions();

    /**
     * Used for the Home marker of a replay: Home gets a marker with the home icon, any other point
     * becomes a small circle, red for a pressed button and blue otherwise at any speed.
     */
    private void addLocationIcon(LatLng currentlatLng,String szTime,double SPEED,boolean bDateChange,int nbutton,double nPower) {

        MO.draggable(false);

        if (currentlatLng != null) {
            MO.position(currentlatLng);
            m_CurrentnewLatLng = currentlatLng;
        }

        // The title adds the power value after the device name, e.g. power 100 for the Home
        // marker.
        if (m_szDeviceName != null)
            MO.title(m_szDeviceName+" "+getString(R.string.szPowerstatus)+Double.toString(nPower));

        MO.snippet(szTime);

        if (szTime.equals("Home")) {
            Bitmap image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_home);
            image = Bitmap.createScaledBitmap(image, 70, 75, false);
            mMap.addMarker(MO.icon(BitmapDescriptorFactory.fromBitmap(image)));
        }else if(nbutton > 0) {
            DrawPoint(currentlatLng, Color.RED);
        }else if(SPEED >= 50){
            DrawPoint(currentlatLng, Color.BLUE);
        }else if(SPEED >= 10){
            DrawPoint(currentlatLng, Color.BLUE);
        }
        else {
            DrawPoint(currentlatLng, Color.BLUE);
        }
    }

    /**
     * Keeps at most one event marker by removing the previous one; the icon is red for a button,
     * blue when active and the disconnected icon otherwise.
     */
    private void addEventLocationIcon(LatLng currentlatLng,String szTime,int nbutton) {

        MarkerOptions markerOption = new MarkerOptions();
        markerOption.draggable(false);

        if (currentlatLng != null) {
            markerOption.position(currentlatLng);
            m_CurrentnewLatLng = currentlatLng;
        }

        if (m_szDeviceName != null)
            markerOption.title(m_szDeviceName);

        markerOption.snippet(szTime);

        if(m_EventMarker != null)
            m_EventMarker.remove();

        Bitmap image;

        if (nbutton > 0) {
            image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_location_red);
        }else if(m_bDeviceIsActive){
            image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_location_blue);
        }
        else {
            image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_location_disconnect_blue);
        }

        // All marker icons are scaled to 70 by 75 pixels.
        image = Bitmap.createScaledBitmap(image, 70, 75, false);


        if (mMap != null) {
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(image));
            m_EventMarker = mMap.addMarker(markerOption);
        }
    }

    /**
     * "Home" after a Home marker and "" after a device marker; it decides whether the next device
     * marker removes the last one and whether the new marker becomes m_PreMarker.
     */
    private String m_PreMarkerIconName = "";

    /**
     * Places the Home marker or the live device marker, removing the previous device marker when
     * the last call placed one.
     */
    private void addLocationIcon_online(LatLng currentlatLng,String szTime,double SPEED,boolean bOtherButtonTs,int nbutton,double nPower) {

        MarkerOptions markerOption = new MarkerOptions();

        markerOption.draggable(false);

        Marker m;
        if (currentlatLng != null) {
            markerOption.position(currentlatLng);
            m_CurrentnewLatLng = currentlatLng;
        }

        if (m_szDeviceName != null)
            markerOption.title(m_szDeviceName);

        markerOption.snippet(szTime);
        Bitmap image;


        if (szTime.equals("Home")) {
            image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_home);
            image = Bitmap.createScaledBitmap(image, 70, 75, false);
            m_PreMarkerIconName = "Home";

        }else {
            // After a Home call the flag is "Home", so an older device marker is not removed here;
            // on_mnuInstantpath clears the map before drawing Home.
            if(m_PreMarker != null){
                if(m_PreMarkerIconName.equals("")) {
                    m_PreMarker.remove();
                }
            }

            // Red only when the button reading shares the latitude timestamp, i.e. bOtherButtonTs
            // is false.
            if (nbutton > 0 && !bOtherButtonTs)
                image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_location_red);
            else if(m_bDeviceIsActive)
                image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_location_blue);
            else
                image = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_location_disconnect_blue);

            image = Bitmap.createScaledBitmap(image, 70, 75, false);
            m_PreMarkerIconName = "";
        }


        // Each marker gets the next z-index so the newest one draws on top; only device markers
        // are kept in m_PreMarker.
        if (mMap != null) {
            markerOption.icon(BitmapDescriptorFactory.fromBitmap(image));
            m = mMap.addMarker(markerOption);
            m.setZIndex(nZIndex++);
            if(m_PreMarkerIconName.equals("")) {
                m_PreMarker = m;
            }
        }
    }




    /**
     * Created on first use on versions before O and reused for existence checks and appends.
     */
    private File m_HistoryMsgFile = null;

    /**
     * Appends "time text (address)::lat,lon", or "time text" when there is no position, as one
     * line.
     */
    private void WriteHistoryMsgLog(String szTime,int sz,LatLng currentlatLng){
        String szmsg =  getString(sz);
        String szAddress = "";

        // From Android O on, an existing file gets the text appended, a new one is created, and
        // the line break is appended as a second write.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Path filePath = Paths.get(m_szHistoryMsgFile);
                byte[] bLog;

                if(currentlatLng == null){
                    bLog = (szTime + " " +szmsg).getBytes();
                }else {
                    // The address lookup blocks the calling thread.
                    szAddress = TransAddress(currentlatLng);
                    bLog = (szTime + " " +szmsg+" ("+szAddress+")" + "::"+String.valueOf(currentlatLng.latitude)+","+String.valueOf(currentlatLng.longitude)).getBytes();
                }

                if (Files.exists(filePath)) {
                    Files.write(filePath, bLog, StandardOpenOption.APPEND);
                } else {
                    Files.write(filePath, bLog, StandardOpenOption.CREATE);
                }

                Files.write(filePath, "\r\n".getBytes(), StandardOpenOption.APPEND);

            } catch (IOException e) {
                e.printStackTrace();
            }
        }else {

            try {

                if (m_HistoryMsgFile == null)
                    m_HistoryMsgFile = new File(m_szHistoryMsgFile);

                    // FileWriter appends when the file exists and creates it otherwise;
                    // PrintWriter ends the line with println.
                    PrintWriter output = new PrintWriter(new BufferedWriter(new FileWriter(m_szHistoryMsgFile, m_HistoryMsgFile.exists())));

                if (currentlatLng == null) {
                    output.println(szTime + " " + szmsg);
                } else {
                    szAddress = TransAddress(currentlatLng);
                    output.println(szTime + " " + szmsg + " (" + szAddress + ")" + "::" + String.valueOf(currentlatLng.latitude) + "," + String.valueOf(currentlatLng.longitude));
                }
                output.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // The status line shows the token after the first space of the time, the clock part, with
        // the text and any address.
        TextView txtMsg = findViewById(R.id.txtMsg);
        if(szAddress.equals(""))
            txtMsg.setText(szTime.split(" ")[1] + " " + szmsg);
        else
            txtMsg.setText(szTime.split(" ")[1]+" "+szmsg+" ("+szAddress+")");
    }

    /**
     * Same line format as the replay log, written to the per-device live file; it also rings when
     * the live mode is active.
     */
    private void WriteInstantMsgLog(String szTime,int sz,LatLng currentlatLng){

        String szmsg =  getString(sz);
        String szAddress = "";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                Path filePath = Paths.get(m_szInstantMsgFile);
                byte[] bLog;

                if(currentlatLng == null){
                    bLog = (szTime + " " +szmsg).getBytes();
                }else {
                     szAddress = TransAddress(currentlatLng);
                    bLog = (szTime + " " +szmsg+" ("+szAddress+")" + "::"+String.valueOf(currentlatLng.latitude)+","+String.valueOf(currentlatLng.longitude)).getBytes();
                }

                if (Files.exists(filePath)) {
                    Files.write(filePath, bLog, StandardOpenOption.APPEND);
                } else {
                    Files.write(filePath, bLog, StandardOpenOption.CREATE);
                }

                Files.write(filePath, "\r\n".getBytes(), StandardOpenOption.APPEND);

            } catch (IOException e) {
                // On a write failure the address is cleared, so the status line shows only time
                // and text.
                szAddress = "";
                e.printStackTrace();
            }
        }else {
            PrintWriter output = null;

            try {
                File newFile = new File(m_szInstantMsgFile);
                output = new PrintWriter(new BufferedWriter(new FileWriter(m_szInstantMsgFile, newFile.exists())));
                if (currentlatLng == null) {
                    output.println(szTime + " " + szmsg);
                } else {
                     szAddress = TransAddress(currentlatLng);
                    output.println(szTime + " " + szmsg + " (" + szAddress + ")" + "::" + String.valueOf(currentlatLng.latitude) + "," + String.valueOf(currentlatLng.longitude));
                }
                output.close();

            } catch (IOException e) {
                szAddress = "";
                e.printStackTrace();
            }
        }

        TextView txtMsg = findViewById(R.id.txtMsg);
        if(szAddress.equals(""))
            txtMsg.setText(szTime.split(" ")[1] + " " + szmsg);
        else
            txtMsg.setText(szTime.split(" ")[1] + " " + szmsg+" ("+szAddress+")");


        // Only live mode rings, so replays and message toggles stay silent.
        if(m_nCurrentitemID == 1)
            rt.play();
    }


    /**
     * Returns the first address line of up to ten geocoder results; null input, no results or an
     * I/O failure give "".
     */
    private String TransAddress(LatLng latlng){
        String szAddress = "";

        try {
            if(latlng != null) {
                // The geocoder call blocks the calling thread.
                List<Address> addresses = geocoder.getFromLocation(latlng.latitude, latlng.longitude, 10);
                if (addresses != null && !addresses.isEmpty())
                    szAddress = addresses.get(0).getAddressLine(0);
            }

        }catch (IOException e){
            szAddress = "";
            e.printStackTrace();
        }

        return szAddress;

    }

    private LatLng m_EventLocation = null;
    private String m_EventTime = "";
    private Marker m_EventMarker = null;
    /**
     * The current day's moving points during a replay; flushed to DrawPath and cleared at each day
     * change and at each entry's last sample.
     */
    private ArrayList<LatLng> m_AllLatlng = null;


    /**
     * Adds the segment from the last drawn point to this one; the options keep every point, so
     * each call adds a new polyline that repeats the whole path so far.
     */
    private static void DrawPath(LatLng latlng,int nColor){
        // Colour and width are fixed when the options are created, so the colour argument only
        // counts after the options are reset to null.
        if(m_PolylineOptions == null) {
            m_PolylineOptions = new PolylineOptions();
            m_PolylineOptions.color(nColor);
            m_PolylineOptions.width(6);
        }

        mMap.addPolyline(m_PolylineOptions
                .add(m_oldlatLng,latlng));

        m_oldlatLng = latlng;
    }

    /**
     * Adds the listed points to the shared options and draws them; colour is taken only when new
     * options are made, which is why ShowDeviceHistory nulls them at each day change.
     */
    private static void DrawPath(ArrayList<LatLng> lstLatlng,int nColor){
        if(m_PolylineOptions == null) {
            m_PolylineOptions = new PolylineOptions();
            m_PolylineOptions.color(nColor);
            m_PolylineOptions.width(6);
        }

        // An empty list still adds a polyline from the points collected so far but leaves the
        // anchor unchanged.
        mMap.addPolyline(m_PolylineOptions.addAll(lstLatlng));

        if(lstLatlng.isEmpty())
            return;

        m_oldlatLng = lstLatlng.get(lstLatlng.size() -1);
    }

    /**
     * A filled circle of 3 m radius with no outline, sized in meters on the map rather than in
     * pixels.
     */
    private static void DrawPoint(LatLng latlng,int nColor){

        CircleOptions circleOptions = new CircleOptions()
                .center(latlng)
                .radius(3)
                .fillColor(nColor)
                .strokeWidth(0);

        mMap.addCircle(circleOptions);
    }

    /**
     * Last position found by the latest-position load; onResume recentres on it.
     */
    private LatLng m_CurrentLocation = null;

    /**
     * Loads the stored latest readings, draws the first sample that has a position, and returns;
     * with none it centres on home. Runs on the main thread and waits for the fetch.
     */
    private void SetDeviceCurrentInfo_offline(final String szEntityID){

        // Live views keep the minimum zoom at 15.
        mMap.setMinZoomPreference(m_nMinZoom);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_txtProgressBar.setText(R.string.szLocationing);
                m_txtProgressBar.setVisibility(View.VISIBLE);
                m_ProgressBar.setVisibility(View.VISIBLE);
            }
        });

        final List[] lstDeviceHistory = new List[1];
        Thread trd = new Thread(new Runnable() {
            @Override
            public void run() {
               // A new token is fetched on every call before the query.
               nbIot.get_access_token();
                lstDeviceHistory[0] = nbIot.GetDeviceHistory2(szEntityID);
            }
        });


        trd.start();

        try {
            trd.join();
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if(lstDeviceHistory[0] == null)
            return;

        // onMapReady starts it at home; only a sample with a position may set it here.
        m_CurrentLocation = null;
        try {
            JSONObject jsonObject;

            for (Object objModel : lstDeviceHistory[0]) {
                String szModel = (String) objModel;

                if (szModel == "")
                    continue;

                jsonObject = new JSONObject(szModel);
                if(jsonObject.length() == 0)
                    continue;

                JSONArray aPw = null, alt = null, alg = null, aSp = null, aBt = null;
                int nPw = 0, nlt = 0, nlg = 0, nSp = 0, nBt = 0;

                if(jsonObject.has("pw")) {
                    aPw  = jsonObject.getJSONArray("pw");
                    nPw = aPw.length();
                }
                if(jsonObject.has("lt")) {
                    alt  = jsonObject.getJSONArray("lt");
                    nlt = alt.length();
                }
                if(jsonObject.has("lg")) {
                    alg  = jsonObject.getJSONArray("lg");
                    nlg = alg.length();
                }
                if(jsonObject.has("sp")) {
                    aSp  = jsonObject.getJSONArray("sp");
                    nSp = aSp.length();
                }
                if(jsonObject.has("bt")) {
                    aBt  = jsonObject.getJSONArray("bt");
                    nBt = aBt.length();
                }

                long Pw = 0, New_ts = 0, Bt_ts = 0;
                double lt = 0.0, lg = 0.0, pw = 0.0, Sp = 0.0;
                int Bt = 0;
                int nLtHit = 0, nLgHit = 0, nSpHit = 0, nBtHit = 0;
                // Readings are matched to each power sample by timestamp with the same cursor
                // rules as ShowDeviceHistory.
                for (int index = 0; index < nPw; index++) {

                    if(aPw != null) {
                        pw = Double.parseDouble(aPw.getJSONObject(index).getString("value"));
                        Pw = Long.parseLong(aPw.getJSONObject(index).getString("ts"));
                    }

                    if (alt != null && nlt > nLtHit) {
                        New_ts = Long.parseLong(alt.getJSONObject(nLtHit).getString("ts"));
                        if(Pw == New_ts) { //新的時間
                            lt = Double.parseDouble(alt.getJSONObject(nLtHit).getString("value"));
                            nLtHit += 1;
                        }
                    }
                    if (alg != null && nlg > nLgHit
                            && Pw == Long.parseLong(alg.getJSONObject(nLgHit).getString("ts"))) {
                        lg = Double.parseDouble(alg.getJSONObject(nLgHit).getString("value"));
                        nLgHit += 1;
                    }
                    if (aSp != null && nSp > nSpHit
                            && Pw == Long.parseLong(aSp.getJSONObject(nSpHit).getString("ts"))) {
                        Sp = Double.parseDouble(aSp.getJSONObject(nSpHit).getString("value"));
                        nSpHit += 1;
                    }
                    if (aBt != null) {
                        if (nBt > nBtHit) {
                            Bt_ts = Long.parseLong(aBt.getJSONObject(nBtHit).getString("ts"));
                            if (Pw == Bt_ts) { //新的時間
                                Bt = Integer.parseInt(aBt.getJSONObject(nBtHit).getString("value"));
                                nBtHit += 1;
                            } else {
                                Bt = 0;
                            }
                        } else {
                            Bt = 0;
                        }

                    }

                    if(lt != 0.0 && lg != 0.0) {
                        m_CurrentLocation = new LatLng(lt, lg);
                    }

                    // Samples before the first one with both coordinates are skipped.
                    if(m_CurrentLocation == null)
                        continue;

                    String szButtonTime = "";
                    String szPowerTime = "";

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                        sdformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                        szButtonTime = sdformat.format(New_ts);
                        szPowerTime = sdformat.format(Pw);
                    }else{
                        szButtonTime = new Date(New_ts).toLocaleString();
                        szPowerTime = new Date(Pw).toLocaleString();
                    }

                    // True when the button reading's timestamp differs from the latitude's;
                    // addLocationIcon_online then never draws the red icon.
                    boolean bOtherButtonTs = Bt_ts != New_ts;

                    // May log a low-power line to the live file, which rings in live mode.
                    SetPowerStatus(pw,szPowerTime,m_CurrentLocation);

                    mMap.moveCamera(CameraUpdateFactory.newLatLng(m_CurrentLocation));
                    addLocationIcon_online(m_CurrentLocation,szButtonTime,Sp,bOtherButtonTs,Bt,pw);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_txtProgressBar.setVisibility(View.GONE); //隱藏loading物件
                            m_ProgressBar.setVisibility(View.GONE);
                        }
                    });

                    mMap.animateCamera(CameraUpdateFactory.zoomTo(m_nMinZoom));
                    // Only the first located sample is drawn; the method ends here.
                    return;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached when no sample has a position or the JSON fails: the camera goes to home at zoom
        // 15.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(m_HomeLocation));
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_txtProgressBar.setVisibility(View.GONE); //隱藏loading物件
                m_ProgressBar.setVisibility(View.GONE);
            }
        });

        mMap.animateCamera(CameraUpdateFactory.zoomTo(m_nMinZoom));
    }

    /**
     * Below 15 shows the low icon and logs a power warning to the live file, below 70 the middle
     * icon, otherwise the high icon; the tooltip shows the raw value from Android O on.
     */
    private void SetPowerStatus(double power,String szPowerTime,LatLng currentlatLng){
        ImageView imgPowerStatus = findViewById(R.id.powerStatus);
        if(imgPowerStatus != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                imgPowerStatus.setTooltipText(String.valueOf(power));
            }

            if (power < 15.0) {
                imgPowerStatus.setImageResource(R.mipmap.ic_bettary_low);
                WriteInstantMsgLog(szPowerTime,R.string.szPowerWarning,currentlatLng);
            }
            else if (power < 70.0)
                imgPowerStatus.setImageResource(R.mipmap.ic_bettary_mid);
            else
                imgPowerStatus.setImageResource(R.mipmap.ic_bettary_high);


        }
    }

    /**
     * Handles one socket message on the main thread; under "data" each key holds an array of [ts,
     * value] pairs of which only the first is read.
     */
    public void SetDeviceCurrentInfo(String message){
        try {

            JSONObject jsonMessage = new JSONObject(message);
            JSONObject jsondata =  jsonMessage.getJSONObject("data");
            long New_ts = 0, pw_ts = 0, Bt_ts = 0;
            double lt = 0.0,lg = 0.0,Sp = 0.0;
            int pw = 0;
            int Bt = 0;
            boolean bOtherButtonTs = false;
            String szButtonTime = "";

            // Keys absent from the message keep their zero defaults.
            if(jsondata.length() > 0) {
                if(jsondata.has("bt")) {
                    JSONArray jBt = jsondata.getJSONArray("bt");
                    JSONArray jOneBt = jBt.getJSONArray(0);
                    Bt_ts = Long.parseLong(jOneBt.get(0).toString());
                    Bt = Integer.parseInt(jOneBt.get(1).toString());
                }

                if(jsondata.has("lt")) {
                    JSONArray jlt = jsondata.getJSONArray("lt");
                    JSONArray jOnlt= jlt.getJSONArray(0);
                    New_ts = Long.parseLong(jOnlt.get(0).toString());
                    lt = Double.parseDouble(jOnlt.get(1).toString());
                }

                if(jsondata.has("lg")) {
                    JSONArray jlg = jsondata.getJSONArray("lg");
                    JSONArray jOnlg = jlg.getJSONArray(0);
                    lg = Double.parseDouble(jOnlg.get(1).toString());
                }

                if(jsondata.has("pw")) {
                    JSONArray jpw = jsondata.getJSONArray("pw");
                    JSONArray jOnpw = jpw.getJSONArray(0);
                    pw_ts = Long.parseLong(jOnpw.get(0).toString());
                    pw = Integer.parseInt(jOnpw.get(1).toString());
                }

                if(jsondata.has("sp")) {
                    JSONArray jSp = jsondata.getJSONArray("sp");
                    JSONArray jOnSp = jSp.getJSONArray(0);
                    Sp = Double.parseDouble(jOnSp.get(1).toString());
                }


                // The stored position moves only when both coordinates are non-zero; a zero
                // reading keeps the last one.
                if(lt != 0.0 && lg != 0.0){
                    m_CurrentnewLatLng = new LatLng(lt, lg);
                }

                // Both zero shows the locating progress, unless it is already visible.
                if(lt == 0.0 && lg == 0.0){
                    if(m_txtProgressBar.getVisibility() == View.GONE) {
                        m_txtProgressBar.setText(R.string.szLocationing);
                        m_txtProgressBar.setVisibility(View.VISIBLE);
                        m_ProgressBar.setVisibility(View.VISIBLE);
                    }
                }

                // With no position yet, nothing is drawn and the home check is skipped.
                if(m_CurrentnewLatLng == null)
                    return;

                m_txtProgressBar.setVisibility(View.GONE); //隱藏loading物件
                m_ProgressBar.setVisibility(View.GONE);

                String szPowerTime = "";

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    sdformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                    szButtonTime = sdformat.format(New_ts);
                    szPowerTime = sdformat.format(pw_ts);
                } else {
                    szButtonTime = new Date(New_ts).toLocaleString();
                    szPowerTime = new Date(pw_ts).toLocaleString();
                }

                // With no "bt" key, Bt_ts stays 0 and differs from any latitude timestamp, so
                // power is not shown and no help line is written.
                bOtherButtonTs = Bt_ts != New_ts;

                if(!bOtherButtonTs)
                    SetPowerStatus(pw, szPowerTime, m_CurrentnewLatLng);


                mMap.moveCamera(CameraUpdateFactory.newLatLng(m_CurrentnewLatLng));
                addLocationIcon_online(m_CurrentnewLatLng, szButtonTime, Sp, bOtherButtonTs, Bt,pw);

                // A help line is logged only when the button reading shares the latitude's
                // timestamp.
                if(Bt > 0 && !bOtherButtonTs)
                     WriteInstantMsgLog(szButtonTime, R.string.szHelp, m_CurrentnewLatLng);
            }

            // Distance from home to the live position; it takes longitude first and returns meters,
            // compared here with m_nAlarmdistance of 500 m.
            double distance = Distance( m_HomeLocation.longitude, m_HomeLocation.latitude,
                    m_CurrentnewLatLng.longitude,m_CurrentnewLatLng.latitude);

            // With the home alarm on, only crossings are logged and rung: the static inside flag
            // changes once per crossing, so 320 m after 600 m logs one entry and the following 300
            // m logs nothing.
            if(Common.m_bHomeLocationOn){
                if(distance <= m_nAlarmdistance){
                    if(!Common.m_binHomeArea){
                        WriteInstantMsgLog(szButtonTime,R.string.szinHomeArea,m_CurrentnewLatLng);
                        Common.m_binHomeArea = true;
                        rt.play();
                    }
                }else{
                    if(Common.m_binHomeArea){
                        WriteInstantMsgLog(szButtonTime,R.string.szoutHomeArea,m_CurrentnewLatLng);
                        Common.m_binHomeArea = false;
                        rt.play();
                    }
                }

            }

        }catch (Exception ex){
            // Any parse error or missing position ends handling of this message with a stack
            // trace.
            ex.printStackTrace();
        }
    }

    /**
     * Builds the socket client once per non-null period, subscribes to the entity's latest
     * readings on open, and connects only a client that never connected.
     */
    public void SetDeviceCallBackByEntityID(String Token,String szEntityID){

        m_txtProgressBar.setText(R.string.szProcessing);
        m_txtProgressBar.setVisibility(View.VISIBLE);
        m_ProgressBar.setVisibility(View.VISIBLE);

        if (szEntityID != null && !szEntityID.isEmpty()) {
            try {

                mMap.setMinZoomPreference(m_nMinZoom);
                // The token goes in the query string of the WebSocket address.
                URI uri = new URI(Common.iotServerWs+"/api/ws/plugins/telemetry?token="+Token);
                if(m_iotSocket == null) {
                    m_iotSocket = new WebSocketClient(uri) {
                        @Override
                        public void onOpen(ServerHandshake serverHandshake) {
                            // Subscribes to the entity's latest telemetry with command id 10 and
                            // no history or attribute requests.
                            send("{\"tsSubCmds\":[{\"entityType\":\"DEVICE\",\"entityId\":\"" + szEntityID + "\",\"scope\": \"LATEST_TELEMETRY\",\"cmdId\":10}],\"historyCmds\":[],\"attrSubCmds\":[]}");
                        }

                        @Override
                        public void onMessage(String s) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Messages are dropped unless the live mode is active, so a
                                    // replay's map is left alone.
                                    if(m_nCurrentitemID == 1) {
                                        SetDeviceCurrentInfo(s);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onClose(int i, String s, boolean b) {

                        }

                        @Override
                        public void onError(Exception e) {
                            if(m_iotSocket != null) {
                                if (isOpen()) {
                                    // A closed client cannot connect again; reconnect resets it,
                                    // and must run off the client's own threads.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            reconnect();
                                        }
                                    }).start();
                                }
                            }
                        }
                    };
                }

                // Only a never-connected client is connected; connect starts the library's own
                // connection thread and returns at once.
                if(m_iotSocket.getConnection().getReadyState() == WebSocket.READYSTATE.NOT_YET_CONNECTED)
                    m_iotSocket.connect();

            }catch (URISyntaxException e){
                e.printStackTrace();
            }
        }

        // The progress views are hidden right away, before any message has arrived.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_txtProgressBar.setVisibility(View.GONE); //隱藏loading物件
                m_ProgressBar.setVisibility(View.GONE);
            }
        });

        mMap.animateCamera(CameraUpdateFactory.zoomTo(m_nMinZoom));
    }


    /**
     * Clears the map, redraws Home, reloads the latest position and resumes the status checks a
     * replay paused. Home goes first, as in onMapReady, so the device marker is the tracked one.
     */
    public  void on_mnuInstantpath(MenuItem item) {
        // Clearing removes every marker, line and circle, including the ones m_PreMarker and
        // m_EventMarker still refer to.
        mMap.clear();

        TextView txtMsg = findViewById(R.id.txtMsg);
        txtMsg.setText("");
        addLocationIcon_online(m_HomeLocation,"Home",0,false,0,100);
        SetDeviceCurrentInfo_offline(m_EntityID);
        if(m_bDeviceIsActive)
            SetDeviceCallBackByEntityID(m_Token,m_EntityID);
        // Resumes the timer's status checks that a replay paused.
        m_bPauseChkDevice = false;
    }


    /**
     * Replay button handler: parses the form's range, saves it, clears the map and draws the
     * track, pausing the live status checks.
     */
    public void on_Replay(View view){

        Date startDate,endDate;

        EditText edtStartDate = findViewById(R.id.edtStartDate);
        EditText edtStartTime = findViewById(R.id.edtStartTime);
        // Each bound becomes "yyyy/MM/dd HH:mm:00", matching the formatter below.
        String szstartDate = edtStartDate.getText() + " " + edtStartTime.getText() + ":00";
        EditText edtEndDate = findViewById(R.id.edtEndDate);
        EditText edtEndTime = findViewById(R.id.edtEndTime);
        String szendDate = edtEndDate.getText() + " " + edtEndTime.getText() + ":00";
        startDate = new Date();
        endDate = new Date();

        // Parsed in GMT+8 from Android N on; a bound that fails to parse stays at the current
        // time. Older versions use Date.parse in the device zone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SimpleDateFormat sdformat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            sdformat.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            try {
                startDate = sdformat.parse(szstartDate);
                endDate = sdformat.parse(szendDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            startDate.setTime( Date.parse(szstartDate) );
            endDate.setTime(Date.parse(szendDate));
        }

        // Saved so the next opening of the form starts with this range.
        SaveQueryDate(edtStartDate.getText().toString(),edtStartTime.getText().toString(),edtEndDate.getText().toString(),edtEndTime.getText().toString());

        setContentView(m_googlemapsView);
        mMap.clear();

        TextView txtMsg = findViewById(R.id.txtMsg);
        txtMsg.setText("");
        m_CurrentLayoutIsMap = true;

        // The live marker is removed and its flag reset so the next live draw starts clean.
        if(m_PreMarker != null)
            m_PreMarker.remove();
        m_PreMarkerIconName = "";
        m_bPauseChkDevice = true;

        // Blocks until the history is fetched and drawn; the Home marker is added after it.
        ShowDeviceHistory(m_EntityID,startDate,endDate);
        addLocationIcon(m_HomeLocation,"Home",0,false,0,100);
    }

    public void on_CancelReplay(View view) {
        setContentView(m_googlemapsView);
        m_CurrentLayoutIsMap= true;
        // The form stopped the live updates; opened from the live map (no replay shown), the live
        // mode comes back, and with it the updates of an active device.
        if(!m_bPauseChkDevice){
            // Back to live mode so socket messages are processed again.
            m_nCurrentitemID = 1;
            if(m_bDeviceIsActive)
                SetDeviceCallBackByEntityID(m_Token,m_EntityID);
        }
    }

    /**
     * Returns the four saved parts, each "" if never saved; the key "BeginDTime" must match the
     * one SaveQueryDate writes.
     */
    private String[] ReadPreQueryDate(){
        SharedPreferences settings = getSharedPreferences("PreQueryDate", MODE_PRIVATE);
        if(settings == null)
            return null;

        String szPreQueryDate[] = {"","","",""};

        szPreQueryDate[0] = settings.getString("BeginDate", "");
        szPreQueryDate[1] = settings.getString("BeginDTime", "");
        szPreQueryDate[2] = settings.getString("EndDate", "");
        szPreQueryDate[3] = settings.getString("EndTime", "");

        return szPreQueryDate;
    }

    /**
     * Saves the four form strings; commit writes synchronously.
     */
    private void SaveQueryDate(String BeginDate,String BeginTime,String EndDate,String EndTime){
        SharedPreferences settings = getSharedPreferences("PreQueryDate", MODE_PRIVATE);
        settings.edit().putString("BeginDate",  BeginDate).putString("BeginDTime",  BeginTime)
                .putString("EndDate",  EndDate).putString("EndTime",  EndTime)
                .commit();
    }


    /**
     * Great-circle distance on a sphere of radius 6378137 m, taking longitude before latitude. The
     * rounded long is divided by the int 10000, so the result is whole meters: 523.4567 m becomes
     * 523.
     */
    public double Distance(double lon1, double lat1, double lon2, double lat2) {
        final double EARTH_RADIUS = 6378137.0; // 地球半徑
        double radLat1 = lat1 * Math.PI / 180.0;
        double radLat2 = lat2 * Math.PI / 180.0;
        double a = radLat1 - radLat2;
        double b = lon1 * Math.PI / 180.0 - lon2 * Math.PI / 180.0;

        return (Math.round(Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2))) * 2 * EARTH_RADIUS * 10000)) / 10000;
    }

    /**
     * Below 1000 gives whole meters, e.g. "523m"; from 1000 up gives kilometres with two decimals,
     * e.g. 1534 gives "1.53km".
     */
    private String DistanceText(double dis){
        String szDistance = "";

        if(dis < 1000) { //如果移動距離小於 1km
            int temp = (int) dis;
            szDistance = String.valueOf(temp) + "m";
        } else
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                DecimalFormat df = new DecimalFormat("#.00");
                szDistance = df.format(dis / 1000) + "km";
            }
            else
                szDistance = String.format(Locale.CHINESE, "%.2fkm", dis / 1000);
        }

        return szDistance;

    }
}
