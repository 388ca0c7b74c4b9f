package com.dorbenex.taropoud;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.dorbenex.taropoud.activities.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashLaunchTest {
    @Test
    public void splashStartsWithItsApplicationThemeLayoutAndFonts() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertNotNull(Taropoud.isfn_font);
        TextView version = splash.findViewById(R.id.version_tv);
        assertTrue(version.getText().toString().contains("3.3 (58)"));
    }
}
