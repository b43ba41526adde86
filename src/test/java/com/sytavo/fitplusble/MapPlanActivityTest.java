/*
 * Drives the map screen from Lua. showMap starts MapPlanActivity, which loads the gmap.html asset;
 * once the page finishes, the buttons send JavaScript calls into it. The zoom button sets zoom 16
 * at once and centres on the GPS fix a second later. The route button passes units that follow
 * isMetric. Route JSON handed to the page's cpjs interface reaches the Lua callback and
 * readMapData, and closes the screen.
 */
package com.sytavo.fitplusble;

import static com.sytavo.fitplusble.CoronaApplicationTest.idle;
import static com.sytavo.fitplusble.CoronaApplicationTest.lua;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapPlanActivityTest {
    @Test
    public void mapCentresOnGpsAndHandsTheRouteToLua() {
        Robolectric.buildActivity(CoronaActivity.class).setup();
        CoronaApplication app = CoronaApplication.app;
        lua("app.setReadMapDataRef(function(json) route = json end)\napp.showMap()");
        MapPlanActivity map = Robolectric.buildActivity(MapPlanActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        WebView page = map.findViewById(R.id.mapview);
        ShadowWebView shadowPage = shadowOf(page);
        assertEquals("file:///android_asset/gmap.html", shadowPage.getLastLoadedUrl());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.5);
        here.setLongitude(13.25);
        // This GPS fix, 52.5 and 13.25, is the one the centring call must carry.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowPage.getWebViewClient().onPageFinished(page, shadowPage.getLastLoadedUrl());
        // The buttons are the second child of the web view's parent: child 0 zooms and child 3
        // asks for a route.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) page.getParent()).getChildAt(1);
        buttons.getChildAt(0).performClick();
        assertEquals("javascript:setZoom(16)", shadowPage.getLastLoadedUrl());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Centring comes one second of looper time after the zoom, not at once.
        assertEquals("javascript:centerAt(52.5,13.25)", shadowPage.getLastLoadedUrl());

        // With isMetric false the route is asked for in 'imperial' units.
        app.isMetric = false;
        buttons.getChildAt(3).performClick();
        assertEquals("javascript:calcRoute('imperial')", shadowPage.getLastLoadedUrl());

        String json = "{\"units\":\"imperial\",\"distance\":1.5,\"home\":[52.5,13.25],\"target\":[52.51,13.28]}";
        ((MapPlanActivity.IJavascriptHandler) shadowPage.getJavascriptInterface("cpjs")).getRouteData(json);
        // The JSON reaches Lua only after the posted task runs.
        idle();
        assertEquals(json, lua("return route"));
        assertEquals(json, lua("return app.readMapData()"));
        // Delivering the route also finishes the map screen.
        assertTrue(map.isFinishing());
    }
}
