/*
 * Runs a first-run setup guide as a ViewPager2 of cards, with one card per entry in the parallel
 * TITLES and BODIES arrays. Every page change, whether from a swipe, a button or a restore,
 * updates `step` and then calls updateChrome, which refreshes the step label, the back button, the
 * Next/Done text, the progress dots and the back callback. Skip, or Done on the last card, calls
 * finishGuide, which writes the flag read by isDone and opens MainActivity. Card buttons come from
 * actionFor and run through runAction, and both must agree on page indices.
 */
package com.renrarel.screenlink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

/** First-run setup guide: a swipe-through flow with one card per step,
 * an optional action button per card, progress dots, and back/next buttons.
 * If a video link is set, the first card offers it.
 * Finishing or skipping marks the guide as done and opens the main screen. */
public class OnboardingActivity extends Activity {

    /**
     * The preferences file name and key are shared by isDone and finishGuide, so renaming either
     * makes isDone return false for users who already finished the guide.
     */
    private static final String PREFS = "screenlink";
    private static final String KEY_DONE = "onboarding_done";

    /** Where the "Open download page" button sends the user. */
    public static final String DOWNLOAD_URL =
            "https://screenlink-site.example/setup-guide.html#pc";

    /** Optional video walkthrough offered on the first card. */
    public static final String VIDEO_URL = "https://video.example/screenlink-guide";

    /**
     * The length of TITLES sets the number of steps: the dots, the adapter's item count, the
     * last-step check and the "of N" label. BODIES must match it in length and order, or
     * onBindViewHolder indexes past its end.
     */
    private static final String[] TITLES = {
            "Welcome to ScreenLink",
            "Get ScreenLink for PC",
            "Turn on Developer options",
            "Turn on USB debugging",
            "Connect the USB cable",
            "Open ScreenLink on your PC",
            "Game controls"
    };

    private static final String[] BODIES = {
            "See your phone screen live on your PC over a USB cable, and "
                    + "control it with your PC mouse and keyboard. Games too."
                    + "\n\nYou only set this up once. The next steps walk you "
                    + "through the phone and the PC.",

            "Download ScreenLink.exe on your Windows PC from our website (tap "
                    + "the button below to open it, or share the link to your PC)."
                    + "\n\nThe first time you open it, Windows may say \"Windows "
                    + "protected your PC\". Click \"More info\", then \"Run anyway\"."
                    + "\n\nNo installation needed: the app runs straight away.",

            "Open Settings > About phone and tap \"Build number\" 7 times."
                    + "\n\nYou will see \"You are now a developer\". (On some "
                    + "phones it is under \"Software information\".)",

            "Open Settings > Developer options and turn on \"USB debugging\"."
                    + "\n\nWithout it, your PC can't see the phone.",

            "Connect your phone to the PC with a USB cable. Use a data cable, "
                    + "not a charge-only one."
                    + "\n\nWhen \"Allow USB debugging?\" appears on the phone, "
                    + "tick \"Always allow from this computer\" and tap Allow.",

            "Open ScreenLink.exe on your PC. Your phone screen appears on the "
                    + "PC by itself."
                    + "\n\nThe first time, the PC downloads a small Android tool "
                    + "(adb), so keep the internet on."
                    + "\n\nRemember to unlock the PC connection in this app by "
                    + "watching 2 short ads.",

            "In the PC window:"
                    + "\n\nF2  =  set up game keys"
                    + "\nF3  =  WASD joystick position"
                    + "\nF4  =  aim / camera position"
                    + "\nF5 / F6  =  fire / scope (mouse buttons)"
                    + "\nCtrl  =  mouse aim on / off"
                    + "\nF11  =  full screen"
                    + "\n\nThat's it. Enjoy!" };

    /**
     * Mirrors the pager's current page; it is set by onPageSelected and restored from the saved
     * state in onCreate.
     */
    private int step;
    /**
     * Records whether backCallback is registered right now, so syncBackCallback never registers or
     * unregisters it twice.
     */
    private boolean backRegistered;
    /**
     * Typed as Object and cast at each use; it is created lazily, only on API 33 and above.
     */
    private Object backCallback;

    private TextView stepLabel;
    private Button back;
    private Button next;
    private LinearLayout dots;
    private ViewPager2 pager;

    /** True once the user has completed or skipped the guide. */
    public static boolean isDone(Context ctx) {
        // Defaults to false, so a fresh install or cleared app data shows the guide.
        return ctx.getSharedPreferences(PREFS, MODE_PRIVATE)
                .getBoolean(KEY_DONE, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        stepLabel = findViewById(R.id.step_label);
        back = findViewById(R.id.btn_back);
        next = findViewById(R.id.btn_next);
        dots = findViewById(R.id.dots);
        pager = findViewById(R.id.pager);

        // Progress dots, one per step.
        float dp = getResources().getDisplayMetrics().density;
        // Adds one dot per title, so child i of `dots` matches page i in updateChrome.
        for (int i = 0; i < TITLES.length; i++) {
            View dot = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    (int) (8 * dp), (int) (8 * dp));
            lp.setMargins((int) (4 * dp), 0, (int) (4 * dp), 0);
            dot.setLayoutParams(lp);
            dot.setBackgroundResource(R.drawable.dot);
            dots.addView(dot);
        }

        pager.setAdapter(new StepAdapter());
        // Swipes and setCurrentItem calls both arrive here, so every way of moving through the
        // guide ends in updateChrome.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                step = position;
                updateChrome();
            }
        });

        findViewById(R.id.btn_skip).setOnClickListener(v -> finishGuide());
        // updateChrome hides Back on step 0, so this handler only runs when step - 1 is a real
        // page.
        back.setOnClickListener(v ->
                pager.setCurrentItem(step - 1, true));
        next.setOnClickListener(v -> {
            // On the last step the button reads "Done" and finishes the guide instead of paging.
            if (step == TITLES.length - 1) finishGuide();
            else pager.setCurrentItem(step + 1, true);
        });

        // Restores the page after the activity is recreated. The jump has no animation, and
        // updateChrome is called directly so the screen is correct even if no page-change callback
        // arrives for the restored item.
        step = savedInstanceState != null
                ? savedInstanceState.getInt("step", 0) : 0;
        pager.setCurrentItem(step, false);
        updateChrome();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "step" key must match the one onCreate reads.
        outState.putInt("step", step);
    }

    /**
     * On API 33+ a back callback is registered only while there is a step to
     * go back to; on the first card none is registered, so back is handled by
     * the system. Older versions go through onBackPressed().
     */
    private void syncBackCallback() {
        // Below API 33 there is no callback, and onBackPressed handles back instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        if (backCallback == null) {
            // Checks step > 0 itself as well, so going back never targets page -1.
            backCallback = (OnBackInvokedCallback) () -> {
                if (step > 0) pager.setCurrentItem(step - 1, true);
            };
        }
        boolean want = step > 0;
        // Returns early when nothing changes. For example, moving from step 2 to step 3 keeps the
        // callback registered, while moving from step 1 to step 0 unregisters it.
        if (want == backRegistered) return;
        if (want) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    (OnBackInvokedCallback) backCallback);
        } else {
            getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback(
                    (OnBackInvokedCallback) backCallback);
        }
        backRegistered = want;
    }

    @Override
    public void onBackPressed() {
        // On the first card this falls through to the default handling, which closes the activity
        // without marking the guide done.
        if (step > 0) pager.setCurrentItem(step - 1, true);
        else super.onBackPressed();
    }

    /** Synchronizes back button, next/done label, and the progress dots. */
    private void updateChrome() {
        // The label is 1-based, so step 0 shows "Step 1 of 7".
        stepLabel.setText("Step " + (step + 1) + " of " + TITLES.length);
        syncBackCallback();
        back.setVisibility(step == 0 ? View.GONE : View.VISIBLE);
        next.setText(step == TITLES.length - 1 ? "Done" : "Next");
        int primary = getColor(R.color.primary);
        int line = getColor(R.color.line);
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            dot.setBackgroundTintList(
                    ColorStateList.valueOf(
                            i == step ? primary : line));
            // The selected dot animates to 1.3× over 150 ms and every other dot animates back to
            // 1.0, so the previous selection shrinks again.
            float s = (i == step) ? 1.3f : 1.0f;
            dot.animate().scaleX(s).scaleY(s).setDuration(150).start();
        }
    }

    /** Which in-app action a card's button performs, or null if none. */
    private String actionFor(int page) {
        // The returned text is also the button label. An empty URL hides the button on its card,
        // and the page numbers must match the branches in runAction.
        if (page == 0 && !VIDEO_URL.isEmpty()) return "Watch video guide";
        if (page == 1 && !DOWNLOAD_URL.isEmpty()) return "Open download page";
        if (page == 2) return "Open About phone";
        if (page == 3) return "Open Developer options";
        return null;
    }

    /** Open a link in the browser; a failed intent shows a toast. */
    static void openUrl(Activity ctx, String url) {
        // Any failure, such as no app able to handle the view intent, shows a toast instead of
        // crashing the guide.
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Toast.makeText(ctx, "Couldn't open the link",
                            Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches a card button by page number, in step with actionFor. Pages 0 and 1 open links,
     * page 2 opens device info settings, and any other page reaching here opens developer
     * settings.
     */
    private void runAction(int page) {
        if (page == 0) { // watch the video guide
            openUrl(this, VIDEO_URL);
            return;
        }
        if (page == 1) { // open the setup guide's download section
            openUrl(this, DOWNLOAD_URL);
            return;
        }
        String action = (page == 2)
                ? Settings.ACTION_DEVICE_INFO_SETTINGS
                : Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS;
        // If the specific settings page can't be opened, this tries the main settings page, and
        // shows a toast only if that fails too.
        try {
            startActivity(new Intent(action));
        } catch (Exception e) {
            // Fall back to the top-level settings page.
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Exception ignored) {
                Toast.makeText(this, "Couldn't open Settings",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void finishGuide() {
        // apply() writes asynchronously. The flag is set before MainActivity starts, and finish()
        // removes the guide so Back from the main screen doesn't return to it.
        getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putBoolean(KEY_DONE, true).apply();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    // ---- pager adapter: one item_step card per step ------------

    private final class StepAdapter
            extends RecyclerView.Adapter<StepHolder> {

        @Override
        public StepHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with attachToRoot false because the pager's RecyclerView adds the view
            // itself.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_step, parent, false);
            return new StepHolder(v);
        }

        @Override
        public void onBindViewHolder(StepHolder h, int page) {
            h.title.setText(TITLES[page]);
            h.body.setText(BODIES[page]);

            // The first card shows the app logo instead of the step number.
            boolean welcome = (page == 0);
            // Cards are recycled, so each branch sets visibility both ways. Otherwise a logo,
            // number or action button from one card could show up on another.
            h.logo.setVisibility(welcome ? View.VISIBLE : View.GONE);
            h.number.setVisibility(welcome ? View.GONE : View.VISIBLE);
            h.number.setText(String.valueOf(page + 1));

            String action = actionFor(page);
            if (action != null) {
                h.action.setText(action);
                h.action.setVisibility(View.VISIBLE);
                // Each bind replaces the listener, and the lambda captures this card's page
                // number.
                h.action.setOnClickListener(v -> runAction(page));
            } else {
                h.action.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // The item count comes from TITLES, the same source as the dots and the step label.
            return TITLES.length;
        }
    }

    /**
     * Looks up the card's child views once per inflated card, so binding doesn't repeat
     * findViewById.
     */
    private static final class StepHolder
            extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView body;
        final TextView number;
        final ImageView logo;
        final Button action;

        StepHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            body = v.findViewById(R.id.body);
            number = v.findViewById(R.id.hero_number);
            logo = v.findViewById(R.id.hero_logo);
            action = v.findViewById(R.id.btn_action);
        }
    }
}
