/*
 * Shows the device's GPS position, speed and a street address, and lets the user share them as
 * text. A GPS listener formats each fix with the unit choices stored in the "APP_PREF"
 * preferences, updates the views, and on the first fix with a Wi-Fi or mobile network starts one
 * background geocoding request whose result is posted back to the UI thread. A separate
 * reverse-geocoding helper, seeded from the last known location at start-up, delivers an address
 * through a Handler, and that address is shown only if the online lookup has not started. A
 * background loop sets the speed display to zero when fixes stop arriving. The share button builds
 * a plain-text message with the coordinates, a map link and the shown address.
 */
package com.selritro.herve.gpslocationsharing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity {
    TextView latTV;
    TextView longTV;
    TextView speedTV;
    TextView addressTV;
    Button shareBTN;
    Button parametersBTN;
    LocationManager locManager=null;
    String latStr=null;
    String lonStr = null;
    String speedStr = null;
    Location lastLocation = null;
    /**
     * Nothing sets it back to 0, so only one online lookup runs per activity instance. Once it is
     * set, GeocoderHandler stops writing the address view, whether or not the request succeeds.
     */
    int addressFounded = 0;//flag set to 1 once an online address lookup has been started
    /**
     * Uptime in milliseconds of the last GPS fix. 0 means no fix has arrived yet, which keeps the
     * speed-reset loop idle.
     */
    long lastSpeedUpdateTime=0;
    /**
     * Filled by the geocoding thread with the raw HTTP response, one byte per char, and cleared at
     * the start of each request.
     */
    StringBuffer retrievedAddressStringBuffer = new StringBuffer();
    /**
     * Assigned in onCreate before any formatting call. The format methods read it on every call,
     * so a unit change made in the parameters screen applies from the next fix.
     */
    SharedPreferences sharedpreferences;
    /*  Analytics */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Application context set in onCreate and handed out by getAppContext for the connectivity
     * check.
     */
    private static Context context;
    /**
     * Returns decimal degrees with six decimals when gpsCoordType is 0, otherwise degrees, whole
     * minutes and seconds followed by a hemisphere string. For 48.8584: degree 48, minutes
     * (int)(60 × 0.8584 = 51.504) = 51, seconds 3600 × (0.8584 − 0.85) = 30.24, giving "48° 51'
     * 30.240''" plus the north string. Exactly 0.0 is not greater than zero, so it gets the south
     * string. String.format uses the default locale, so the decimal separator may be a comma.
     */
    String getFormatedLatitude(double latitude)
    {
        int gpsCoordType = sharedpreferences.getInt("gpsCoordType", 0);
        String strTmp = null;
        if (gpsCoordType==0) {
            strTmp=String.format("%.6f", latitude);
        }
        else {
            String cardinalStr;
            if (latitude>0.0)
                cardinalStr = getString(R.string.card_north);
            else
                cardinalStr = getString(R.string.card_south);
            double absLatitude = Math.abs(latitude);
            int degree = (int)(absLatitude);
            int minutes = (int)(60.0 * (absLatitude - degree));
            double seconds = 3600.0 * (absLatitude - degree - minutes / 60.0);
            strTmp = String.format("%d° ",degree) + String.format("%d\' ",minutes) + String.format("%.3f\'\' ", seconds) +" "+ cardinalStr;
        }
        return strTmp;
    }
    /**
     * Same conversion as getFormatedLatitude, applied to longitude: positive values get the east
     * string, zero and negative values the west string.
     */
    String getFormatedLongitude(double longitude)
    {
        int gpsCoordType = sharedpreferences.getInt("gpsCoordType", 0);
        String strTmp = null;
        if (gpsCoordType==0) {
            strTmp=String.format("%.6f", longitude);
        }
        else {
            String cardinalStr;
            if (longitude>0.0)
                cardinalStr = getString(R.string.card_east);
            else
                cardinalStr = getString(R.string.card_west);
            double absLongitude = Math.abs(longitude);
            int degree = (int)(absLongitude);
            int minutes = (int)(60.0 * (absLongitude - degree));
            double seconds = 3600.0 * (absLongitude - degree - minutes / 60.0);
            strTmp = String.format("%d° ",degree) + String.format("%d\' ",minutes) + String.format("%.3f\'\' ", seconds) +" "+ cardinalStr;
        }
        return strTmp;
    }
    /**
     * Location speed is in metres per second: multiplying by 3.6 gives km/h, and a further
     * 0.621371 gives mph for any non-zero speedType. For 10 m/s the result is "36.00 km/h" or
     * "22.37 mph".
     */
    String getFormatedSpeed(double speed)
    {
        String strTmp = null;
        int speedType = sharedpreferences.getInt("speedType", 0);
        if (speedType==0) {
            strTmp=(String.format("%.2f", speed*3.6) );
            strTmp+=" km/h";
        }
        else
        {
            strTmp=(String.format("%.2f", speed*3.6*0.621371) );
            strTmp+=" mph";
        }
        return strTmp;
    }


    /**
     * Shows a toast with the active network's type name on every call, and that happens on each
     * GPS fix until a lookup starts. Returns true only for a Wi-Fi or mobile network. With no
     * active network it returns false without a toast.
     */
    public static boolean checkConnection(Context mContext) {
        ConnectivityManager connMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
        if (activeNetwork!= null) {
            Toast.makeText(mContext, activeNetwork.getTypeName(), Toast.LENGTH_SHORT).show();
            return (activeNetwork.getType()== ConnectivityManager.TYPE_WIFI ||activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE);
        } else {
            return false;
        }
    }
    /**
     * Sends a GET that follows redirects and returns the body stream only on HTTP 200. Any other
     * status, a non-HTTP or malformed URL, or an I/O error yields null, with the stack trace
     * printed for exceptions. The caller must close the returned stream.
     */
    private InputStream openHttpConnection(String urlString) {
        InputStream in = null;
        try {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();

            if (!(conn instanceof HttpURLConnection))
                throw new IOException("URL is not an Http URL");

            HttpURLConnection httpConn = (HttpURLConnection) conn;
            httpConn.setAllowUserInteraction(false);
            httpConn.setInstanceFollowRedirects(true);
            httpConn.setRequestMethod("GET");
            httpConn.connect();

            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
                in = httpConn.getInputStream();
        }catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return in;
    }
    /**
     * Rebuilds text that was read one byte per char. ISO-8859-1 maps each char from 0 to 255 back
     * to the same byte, and decoding those bytes as UTF-8 restores multi-byte characters such as
     * accented letters. Returns null if a charset is unsupported.
     */
    public static String convertFromUTF8(String s) {
        String out = null;
        try {
            out = new String(s.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
        return out;
    }
    /**
     * Builds a Geocoding API URL from the two coordinates and fetches it on a new thread. The flag
     * is set before the thread starts, so a fix arriving while the request runs does not start
     * another one.
     */
    private void getAddressFromGpsLocation(String latitude, String longitude)
    {


        String addressUrl = "https://maps.googleapis.com/maps/api/geocode/json?latlng=__LAT__,__LNG__&key=YOUR_API_KEY";
        // Turns any comma decimal separator into a dot, because the URL needs dot decimals.
        String latitudeText = latitude.replaceAll(",", ".");
        String longitudeText = longitude.replaceAll(",", ".");
        addressUrl = addressUrl.replaceAll("__LAT__", latitudeText);
        addressUrl = addressUrl.replaceAll("__LNG__", longitudeText);
        final String finalUrl=addressUrl;
        addressFounded = 1;
        new Thread() {
            public void run() {
                // try-with-resources accepts the null returned on failure and closes the stream in
                // every other case.
                try (InputStream in = openHttpConnection(finalUrl)) {
                    // The buffer is a shared field, so it is emptied before each response is
                    // appended.
                    retrievedAddressStringBuffer.setLength(0);
                    if (in != null) {
                        int ch;
                        while ((ch = in.read()) != -1) {
                            retrievedAddressStringBuffer.append((char) ch);
                        }
                        // Skips parsing when the API reports no match or the body has no
                        // formatted_address key. The address view then keeps whatever it already
                        // showed.
                        if (retrievedAddressStringBuffer.toString().contains("ZERO_RESULTS") || !retrievedAddressStringBuffer.toString().contains("formatted_address")) {
                            return;
                        }
                        JSONArray jArray;
                        try {
                            JSONObject jsonObject = new JSONObject(retrievedAddressStringBuffer.toString());
                            jArray = jsonObject.getJSONArray("results");
                            if (null != jArray) {
                                if (jArray.length() > 0) {
                                    String roadName;
                                    // Extracting the formatted address from the first JSON result
                                    try {
                                        // Only the first result's formatted_address is used. It is
                                        // re-decoded because the loop above stored raw bytes as
                                        // chars.
                                        roadName = convertFromUTF8(jArray.getJSONObject(0).getString("formatted_address"));
                                        Log.v("Road Name", roadName);
                                        // Rejects null, strings of two characters or fewer, and
                                        // any text containing "unable to" in any letter case.
                                        if ((null != roadName) && roadName.length() > 2 && !(roadName.toLowerCase().contains("unable to".toLowerCase()))) {
                                            // Views may only be changed on the UI thread, so the
                                            // text update is posted there.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    addressTV.setText(roadName);
                                                }
                                            });
                                        }
                                    } catch (JSONException exception) {
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        }
                    } else {
                        Log.v("Response", "NO DATA");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();


    }

    /**
     * Returns the context stored by onCreate, or null before the first onCreate.
     */
    public static Context getAppContext() {
        return MainActivity.context;
    }
    /**
     * Order matters here: preferences load before the first formatting call, then the permission
     * request, ad, last known fix, GPS settings check, update registration, button handlers and
     * the speed-reset loop follow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        latTV = findViewById(R.id.latitudeTV);
        longTV = findViewById(R.id.longitudeTV);
        speedTV = findViewById(R.id.speedTV);
        addressTV = findViewById(R.id.addressTV);
        shareBTN = findViewById(R.id.partagerBTN);
        parametersBTN= findViewById(R.id.paramsBTN);

        /* To prevent Keyboard to pop automatically at start */
        latTV.setInputType(InputType.TYPE_NULL);
        // Together with the null input type, clearing the key listener makes the latitude view
        // non-editable.
        latTV.setKeyListener(null);

        /* Analytics */
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle analyticsBundle = new Bundle();
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "0");
        analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "MainActityStart");
        analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "OnCreate");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, analyticsBundle);


        // Must come before the formatting calls below, which read this field.
        sharedpreferences = getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
        MainActivity.context = getApplicationContext();

        /************* Asking for privilege , then Ads init, Location Services*********/
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        /* admobs */
        MobileAds.initialize(this, getString(R.string.id_application_admobs));
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        /* Get location once if a previous one can be retrieved */
        AppLocationService appLocationService = new AppLocationService(MainActivity.this);
        // Shows a previous GPS fix, if any, before live updates arrive. Only speedStr is set here,
        // not the speed view, and lastSpeedUpdateTime stays 0.
        Location gpsLocation = appLocationService.getLocation(LocationManager.GPS_PROVIDER);
        if(gpsLocation != null) {
            lastLocation = gpsLocation;
            latStr = getFormatedLatitude(gpsLocation.getLatitude());
            lonStr = getFormatedLongitude(gpsLocation.getLongitude());
            speedStr = getFormatedSpeed(gpsLocation.getSpeed());
            latTV.setText(latStr);
            longTV.setText(lonStr);
            // The offline address arrives later through GeocoderHandler on this thread. It is
            // shown only while no online lookup has started.
            LocationAddress locationAddress = new LocationAddress();
            locationAddress.getAddressFromLocation(gpsLocation.getLatitude(), gpsLocation.getLongitude(),
                    getApplicationContext(), new GeocoderHandler());
        }

        /* Location Manager */
        locManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);

        //if GPS is not enabled, open the location settings page
        if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
            // Opens the system location settings without waiting for the user. Updates are still
            // requested below.
            Intent in = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(in);
        }
        //register to GPS Provider Location manager, here if already granted, else once granted
        requestGpsUpdates();

        //Share Button onClick Handling
        shareBTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                /* Analytics */
                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ShareBtn");
                analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Share");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, analyticsBundle);

                // lastLocation is assigned together with latStr and lonStr wherever they are set,
                // so it is non-null here.
                if ((null!=latStr)&&(null!=lonStr)) {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.my_position));
                    // The map link uses Locale.US so its coordinates always have dot decimals. The
                    // displayed lines follow the user's chosen format, and the address is whatever
                    // the view currently shows.
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            getString(R.string.my_location_is)+": \n" +
                            latStr+ " / " +lonStr+" \n\n" +
                            getString(R.string.google_maps_link)+": \n https://www.google.fr/maps/place/" +String.format(Locale.US, "%.6f,%.6f", lastLocation.getLatitude(), lastLocation.getLongitude())+ " \n\n" +
                            getString(R.string.address)+": \n" + addressTV.getText()
                    );
                    startActivity(Intent.createChooser(sendIntent, getString(R.string.select_app)));
                }
                else
                {
                    Toast.makeText(getApplicationContext(),
                            R.string.no_valid_location, Toast.LENGTH_LONG).show();
                }
            }
        });
        /* Parameters button handling*/
        final Intent parametersActivityDisplay = new Intent(this, parameters_activity.class);
        parametersBTN.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                /* Analytics */
                Bundle analyticsBundle = new Bundle();
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "2");
                analyticsBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ParamsBtn");
                analyticsBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Params");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SHARE, analyticsBundle);

                startActivity(parametersActivityDisplay);
            }
        });

        /* Reset the displayed speed to 0 when no location update was received for 3 seconds */
        new Thread(new Runnable() {
            public void run() {
                // Checks once a second until the activity is destroyed.
                while (!isDestroyed()) {
                    // Runs only after a first fix. Resetting the timestamp to now makes the zero
                    // repeat about every 3 seconds rather than on every check. Example: last fix
                    // at 10000 ms and a check at 13500 ms gives 3500 > 3000, so the speed shows 0
                    // and the timestamp becomes 13500.
                    if((0!=lastSpeedUpdateTime)&&(SystemClock.uptimeMillis()-lastSpeedUpdateTime > 3000) )
                    {
                        lastSpeedUpdateTime =SystemClock.uptimeMillis();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                speedTV.setText(
                                        getFormatedSpeed(0)
                                );
                            }});
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Registers the GPS listener with a 2000 ms minimum interval and a 1 m minimum distance, but
     * only when the permission is already granted. Otherwise it does nothing, and
     * onRequestPermissionsResult calls it again.
     */
    private void requestGpsUpdates() {
        if (checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,2000,1,myGpsLocationListener);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores the request code and results and re-checks the permission itself, so a denial
        // leaves updates unregistered.
        requestGpsUpdates();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the listener so fixes no longer reach this activity's views after it is
        // destroyed.
        locManager.removeUpdates(myGpsLocationListener);
        super.onDestroy();
    }

    /**
     * Created on the main thread in onCreate, so messages are handled on that thread. A message
     * with what == 1 carries the address under "address", and any other value is ignored.
     */
    private class GeocoderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            String locationAddressStr;
            switch (message.what) {
                case 1:
                    Bundle bundle = message.getData();
                    locationAddressStr = bundle.getString("address");
                    break;
                default:
                    locationAddressStr = null;
            }
            if(null!=locationAddressStr) {
                // Keeps the text after the "Address:" marker: index + 9 skips the marker's 8
                // characters and the one that follows.
                int index = locationAddressStr.indexOf("Address:");
                if(index!=0) {
                    locationAddressStr = locationAddressStr.substring(index + 9, locationAddressStr.length());
                    // The online lookup takes precedence: once it has started, this result is
                    // dropped.
                    if (0 == addressFounded) {
                        addressTV.setText(locationAddressStr);
                    }
                }
            }
        }
    }
    private AdView mAdView;
    /**
     * Registered from the main thread, so callbacks run on its looper and the views are updated
     * directly.
     */
    LocationListener myGpsLocationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            lastLocation = location;
            latStr=getFormatedLatitude(location.getLatitude());
            lonStr = getFormatedLongitude(location.getLongitude());
            speedStr = getFormatedSpeed(location.getSpeed());
            latTV.setText(latStr);
            longTV.setText(lonStr);
            speedTV.setText(speedStr);
            // Timestamp read by the speed-reset loop.
            lastSpeedUpdateTime=SystemClock.uptimeMillis();
            // Starts the single online lookup on the first fix that arrives with a Wi-Fi or mobile
            // connection. While offline, each fix repeats the check. Double.toString always gives
            // dot decimals.
            if((0==addressFounded)&&checkConnection(getAppContext())) {
                getAddressFromGpsLocation(Double.toString(location.getLatitude()), Double.toString(location.getLongitude()));
            }
        }
        // Status and provider changes are not acted on.
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        public void onProviderEnabled(String provider) {}
        public void onProviderDisabled(String provider) {}
    };

}
