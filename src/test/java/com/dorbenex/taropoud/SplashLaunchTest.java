/*
 * Launches Splash against the server that Host connects to, then checks that the app's font static
 * has been set and what the version label shows.
 */
package com.dorbenex.taropoud;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.dorbenex.taropoud.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashLaunchTest {
    @Test
    public void splashStartsWithItsApplicationThemeLayoutAndFonts() {
        Host.connect();
        Splash splash = Host.launch(Splash.class);
        assertNotNull(Taropoud.mutif_font);
        TextView version = splash.findViewById(R.id.version_tv);
        // Only the end of the label is compared, so any text the layout puts before the version
        // can change without breaking this test.
        assertTrue(version.getText().toString().endsWith(" 3.3 (58)"));
    }
}
