package com.renrarel.screenlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstLaunchOpensTheGuide() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(OnboardingActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void afterSkipShowsTheMainScreenWhoseButtonOpensTheGuide() {
        Robolectric.setupActivity(OnboardingActivity.class).findViewById(R.id.btn_skip).performClick();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertFalse(main.isFinishing());
        main.findViewById(R.id.btn_guide).performClick();
        assertEquals(OnboardingActivity.class.getName(), nextStarted(main));
    }
}
