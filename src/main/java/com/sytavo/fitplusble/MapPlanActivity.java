/*
 * Shows a full-screen route planner as a local HTML map in a WebView. Java drives the page with
 * javascript: URLs and sends them only after the page has finished loading. The page calls back
 * through the "cpjs" object, and the public View handlers trigger centering, zoom, home, target
 * and route actions. When a route comes back, its JSON goes to CoronaApplication for Lua and this
 * screen closes.
 */
package com.sytavo.fitplusble;

import android.app.Activity;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MapPlanActivity extends Activity implements LocationListener {
    private static final String MAP_URL = "file:///android_asset/gmap.html";
    private WebView webView;
    /**
     * Set once the page has finished loading; until then every javascript: call is skipped with no
     * retry.
     */
    private boolean webviewReady = false;
    CoronaApplication app;
    private Location mostRecentLocation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application holds the unit setting and receives the route JSON.
        app = ((CoronaApplication)getApplicationContext());
        // The window feature has to be requested before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.mapplan);
        setupWebView();
    }

    private void setupWebView(){
        webView = findViewById(R.id.mapview);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url)  {
                webviewReady = true;
            }
        });

        // The page reaches IJavascriptHandler as "cpjs" and can call only its @JavascriptInterface
        // methods.
        webView.addJavascriptInterface(new IJavascriptHandler(), "cpjs");
        webView.loadUrl(MAP_URL);
        Handler handler = new Handler();
        // The 1 s delay gives the page time to load; if it has not finished, centering is skipped.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getLocation();
            }
        }, 1000);
    }

    private LocationManager locationManager;
    private String locationProvider;
    /**
     * Picks an enabled provider for coarse, low-power fixes and uses its last known location. Any
     * exception, such as having no provider or no stored location, is swallowed and the map stays
     * where it was.
     */
    private void getLocation() {
        Location location;
        try {
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            locationManager = (LocationManager)this.getSystemService(LOCATION_SERVICE);
            locationProvider = locationManager.getBestProvider(criteria, true);
            location = locationManager.getLastKnownLocation(locationProvider);
            String centerUrl = "javascript:centerAt(" + location.getLatitude() + "," + location.getLongitude() + ")";

            if (webviewReady) {
                webView.loadUrl(centerUrl);
            }
        }
        catch (Exception e) {

        }
    }

    public void gpsAction(View v) {
        getLocation();
        if (webviewReady) {
            // Zoom is set to 16 even if centering failed.
            webView.loadUrl("javascript:setZoom(16)");
        }
    }

    public void homeAction(View v) {
        if (webviewReady) {
            webView.loadUrl("javascript:homeAction()");
        }
    }

    public void targetAction(View v) {
        if (webviewReady) {
            webView.loadUrl("javascript:targetAction()");
        }
    }

    public void routeAction(View v) {
        if (webviewReady) {
            // The unit word passed to the page follows the application's isMetric flag.
            if(app.isMetric)
                webView.loadUrl("javascript:calcRoute('metric')");
            else
                webView.loadUrl("javascript:calcRoute('imperial')");
        }
    }

    class IJavascriptHandler
    {
        /**
         * Invoked by page script off the UI thread; it hands the JSON to setMapData, which queues
         * the Lua call, and then closes this screen.
         */
        @JavascriptInterface
        public void getRouteData(String jsonStr)
        {
            app.setMapData(jsonStr);
            MapPlanActivity.this.finish();
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
