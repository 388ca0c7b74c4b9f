/*
 * Drives the three-slide intro. On each page it checks the pager position, that exactly one dot
 * has that page's active colour, and the button label, and that no activity has been started
 * before the last press. The last press starts Main and finishes Intro. Launching Intro again goes
 * straight to Main and finishes, so the finished first run must be remembered across launches.
 */
package com.dorbenex.taropoud;

import static org.junit.Assert.*;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.dorbenex.taropoud.activities.Intro;
import com.dorbenex.taropoud.activities.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    @Test
    public void slidesMoveOnAndStartOpensMainThenLaterLaunchesSkipToMain() {
        Intro intro = Host.launch(Intro.class);
        ViewPager pager = intro.findViewById(R.id.view_pager);
        Button next = intro.findViewById(R.id.btn_next);
        assertEquals(3, pager.getAdapter().getCount());
        assertTrue(Host.texts(intro).contains("خوش آمدید"));
        // Active colours are listed per page, so page n's lit dot is looked for with active[n].
        int[] active = intro.getResources().getIntArray(R.array.array_dot_active);
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(page, activeDot(intro, active[page]));
            assertEquals(page == 2 ? "شروع" : "بعدی", next.getText().toString());
            assertNull(Host.nextStarted());
            next.performClick();
        }
        assertEquals(Main.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(intro.isFinishing());

        Intro again = Host.launch(Intro.class);
        assertEquals(Main.class.getName(), Host.nextStarted().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    /**
     * Returns the index of the one dot whose text colour equals color, or -1 if none. A second
     * match fails at once, so two lit dots never pass.
     */
    private static int activeDot(Intro intro, int color) {
        LinearLayout dots = intro.findViewById(R.id.layoutDots);
        assertEquals(3, dots.getChildCount());
        int found = -1;
        for (int i = 0; i < 3; i++)
            if (((TextView) dots.getChildAt(i)).getCurrentTextColor() == color) {
                assertEquals(-1, found);
                found = i;
            }
        return found;
    }
}
