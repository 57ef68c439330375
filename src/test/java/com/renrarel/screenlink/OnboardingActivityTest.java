package com.renrarel.screenlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest {

    private final ActivityController<OnboardingActivity> controller =
            Robolectric.buildActivity(OnboardingActivity.class).setup();
    private OnboardingActivity guide = controller.get();

    private void click(int id) {
        guide.findViewById(id).performClick();
    }

    private String label() {
        return ((TextView) guide.findViewById(R.id.step_label)).getText().toString();
    }

    /** The action button on the card now shown, once the pager has settled. */
    private View action() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewPager2 pager = guide.findViewById(R.id.pager);
        RecyclerView cards = (RecyclerView) pager.getChildAt(0);
        return cards.findViewHolderForAdapterPosition(pager.getCurrentItem())
                .itemView.findViewById(R.id.btn_action);
    }

    private Intent clickAction() {
        action().performClick();
        return shadowOf(guide).getNextStartedActivity();
    }

    private void assertDot(int highlighted) {
        LinearLayout dots = guide.findViewById(R.id.dots);
        assertEquals(7, dots.getChildCount());
        for (int i = 0; i < 7; i++) {
            int want = guide.getColor(i == highlighted ? R.color.primary : R.color.line);
            assertEquals(want, dots.getChildAt(i).getBackgroundTintList().getDefaultColor());
        }
    }

    private void assertFinishedIntoTheMainScreen() {
        assertTrue(OnboardingActivity.isDone(guide));
        assertEquals(MainActivity.class.getName(), MainActivityTest.nextStarted(guide));
        assertTrue(guide.isFinishing());
    }

    @Test
    public void nextAndBackWalkTheStepsAndDoneFinishesTheGuide() {
        assertEquals("Step 1 of 7", label());
        assertEquals(View.GONE, guide.findViewById(R.id.btn_back).getVisibility());
        assertDot(0);
        click(R.id.btn_next);
        assertEquals("Step 2 of 7", label());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.btn_back).getVisibility());
        assertDot(1);
        for (int i = 0; i < 5; i++) click(R.id.btn_next);
        assertEquals("Step 7 of 7", label());
        assertEquals("Done", ((TextView) guide.findViewById(R.id.btn_next)).getText().toString());
        click(R.id.btn_back);
        assertEquals("Step 6 of 7", label());
        assertEquals("Next", ((TextView) guide.findViewById(R.id.btn_next)).getText().toString());
        click(R.id.btn_next);
        assertFalse(OnboardingActivity.isDone(guide));
        click(R.id.btn_next);
        assertFinishedIntoTheMainScreen();
    }

    @Test
    public void skipFinishesTheGuideAndOpensTheMainScreen() {
        click(R.id.btn_skip);
        assertFinishedIntoTheMainScreen();
    }

    @Test
    public void cardButtonsOpenTheirPages() {
        Intent video = clickAction();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(OnboardingActivity.VIDEO_URL, video.getDataString());
        click(R.id.btn_next);
        assertEquals(OnboardingActivity.DOWNLOAD_URL, clickAction().getDataString());
        click(R.id.btn_next);
        assertEquals("android.settings.DEVICE_INFO_SETTINGS", clickAction().getAction());
        click(R.id.btn_next);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, clickAction().getAction());
        click(R.id.btn_next);
        assertEquals(View.GONE, action().getVisibility());
    }

    @Test
    public void failedButtonsFallBackToSettingsThenToasts() {
        shadowOf(guide.getApplication()).checkActivities(true);
        assertNull(clickAction());
        assertEquals("Couldn't open the link", ShadowToast.getTextOfLatestToast());
        click(R.id.btn_next);
        click(R.id.btn_next);
        Intent settings = new Intent(Settings.ACTION_SETTINGS);
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.android.settings";
        app.activityInfo.name = "Settings";
        shadowOf(guide.getPackageManager()).addResolveInfoForIntent(settings, app);
        assertEquals(Settings.ACTION_SETTINGS, clickAction().getAction());
        shadowOf(guide.getPackageManager()).removeResolveInfosForIntent(settings, "com.android.settings");
        assertNull(clickAction());
        assertEquals("Couldn't open Settings", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void systemBackGoesOneCardBackThenLeavesWithoutFinishingTheGuide() {
        click(R.id.btn_next);
        click(R.id.btn_next);
        guide.onBackPressed();
        assertEquals("Step 2 of 7", label());
        guide.onBackPressed();
        assertEquals("Step 1 of 7", label());
        assertFalse(guide.isFinishing());
        guide.onBackPressed();
        assertTrue(guide.isFinishing());
        assertFalse(OnboardingActivity.isDone(guide));
    }

    @Test
    public void keepsTheCardAcrossRecreation() {
        click(R.id.btn_next);
        click(R.id.btn_next);
        guide = controller.recreate().get();
        assertEquals("Step 3 of 7", label());
        assertEquals(2, ((ViewPager2) guide.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.btn_back).getVisibility());
    }
}
