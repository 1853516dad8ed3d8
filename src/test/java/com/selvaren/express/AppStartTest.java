/*
 * Starts the app under Robolectric and checks three things: the application is SelvaRenApp,
 * Firebase was set up with the expected project id, and MainActivity shows its loading frame while
 * its WebView holds the URL from R.string.webapp_url.
 */
package com.selvaren.express;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.google.firebase.FirebaseApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsOnTheWebShell() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof SelvaRenApp);
        assertEquals("selvaren-express-local", FirebaseApp.getInstance().getOptions().getProjectId());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.loadingFrame.getVisibility());
        assertEquals(activity.getString(R.string.webapp_url), activity.webView.getUrl());
    }
}
