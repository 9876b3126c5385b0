/*
 * Lets the user pick a home location on a map and save it. onCreate requests the map
 * asynchronously. onMapReady then wires a tap listener that updates the position, the coordinate
 * text and the reverse-geocoded address. It also wires the save button that writes these to the
 * "MapConfig" preferences, and centers the map on the location ReadConfig loaded. The chosen
 * position is kept both in m_HomeLocation and in Common's home coordinate fields.
 */
package net.jaldanix.gtracker_wizard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class HomeSelectActivity extends AppCompatActivity implements  OnMapReadyCallback {
    private View m_HomeSelect=null;
    private GoogleMap m_Map=null;
    /**
     * Null until ReadConfig runs inside onMapReady; after that it is replaced on each map tap and
     * saved by the button.
     */
    private LatLng   m_HomeLocation;
    private String tag = "HomeSelectActivity";
    @Override
    protected  void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home_select);
        setTitle(R.string.map);
        FragmentManager myFM = getSupportFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) myFM.findFragmentById(R.id.mapHome);
        // onMapReady is called once the map is available.
        mapFragment.getMapAsync(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back opens MainActivity and finishes this activity; super still receives every key,
        // including back.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            Intent intent = new Intent();
            intent.setClass(HomeSelectActivity.this,MainActivity.class);
            startActivity(intent);
            HomeSelectActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Empty, so pointer capture changes are ignored.
     */
    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        m_Map = googleMap;
        final Geocoder geocoder = new Geocoder(this);
        final TextView HomeAddress1 = findViewById(R.id.txtAddress1);
        final TextView txtlatlng = findViewById(R.id.txtlatlng);

        final Button btnSave = findViewById(R.id.btnSaveAddress);

        m_Map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Also updates the shared Common values, so ReadConfig's defaults use the tapped
                // point even before it is saved.
                Common.HomeLocation_latitude = latLng.latitude;
                Common.HomeLocation_longitude = latLng.longitude;
                m_HomeLocation = latLng;
                // Shows two decimals; for example, 25.1234 is shown as "25.12".
                txtlatlng.setText(String.format(Locale.CHINESE, "%s: %.2f", getString(R.string.lat),  latLng.latitude) + "\n" + String.format(Locale.CHINESE,  "%s: %.2f", getString(R.string.lng), latLng.longitude));
                // Cleared first so a failed or empty lookup leaves no stale address.
                HomeAddress1.setText("");
                try {
                    // Requests up to ten matches; only the first address line is shown.
                    List<Address> list = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 10);
                    if (list != null && !list.isEmpty())
                        HomeAddress1.setText(list.get(0).getAddressLine(0));
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sData = getSharedPreferences("MapConfig", Context.MODE_PRIVATE);
                // Coordinates are stored as strings, which ReadConfig parses back; commit writes
                // synchronously. Before any tap, this saves the location ReadConfig loaded.
                sData.edit()
                        .putString("HomeLocation_latitude", String.valueOf(m_HomeLocation.latitude))
                        .putString("HomeLocation_longitude", String.valueOf(m_HomeLocation.longitude))
                        .putString("HomeAddress",HomeAddress1.getText().toString())
                        .commit();
                Toast.makeText(getApplicationContext(),R.string.SaveSucc,Toast.LENGTH_LONG).show();
            }
        });

        // Must run before moveCamera, which needs m_HomeLocation to be set.
        ReadConfig();
        m_Map.moveCamera(CameraUpdateFactory.newLatLng(m_HomeLocation));
        // Zooms to level 14 after centering.
        m_Map.animateCamera(CameraUpdateFactory.zoomTo(14.0f));
        //取得對應的行政區
        try {
            txtlatlng.setText(String.format(Locale.CHINESE, "%s: %.2f", getString(R.string.lat),  m_HomeLocation.latitude) + "\n" + String.format(Locale.CHINESE,  "%s: %.2f", getString(R.string.lng), m_HomeLocation.longitude));
            // On the initial view, an IOException from the geocoder leaves the address text
            // unchanged.
            List<Address> list = geocoder.getFromLocation(m_HomeLocation.latitude, m_HomeLocation.longitude, 10);
            if (list != null && !list.isEmpty())
                HomeAddress1.setText(list.get(0).getAddressLine(0));

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads saved coordinates from "MapConfig". Missing keys default to Common's current values,
     * and a value that fails to parse resets both coordinates to Common's values.
     */
    private void ReadConfig()
    {
        SharedPreferences sData = getSharedPreferences("MapConfig", Context.MODE_PRIVATE);
        if(sData== null)
            return;
        String szlat = sData.getString("HomeLocation_latitude",String.valueOf(Common.HomeLocation_latitude));
        String szlon = sData.getString("HomeLocation_longitude",String.valueOf(Common.HomeLocation_longitude));

        try {
            double dlat = Double.parseDouble(szlat);
            double dlon = Double.parseDouble(szlon);
            m_HomeLocation = new LatLng(dlat,dlon);
        }catch(Exception e){
            m_HomeLocation = new LatLng(Common.HomeLocation_latitude,Common.HomeLocation_longitude);
        }
    }
}
