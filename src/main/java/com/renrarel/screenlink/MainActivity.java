package com.renrarel.screenlink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Launcher: opens the setup guide until it is done, then shows the main screen. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!OnboardingActivity.isDone(this)) {
            startActivity(new Intent(this, OnboardingActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        findViewById(R.id.btn_guide).setOnClickListener(v ->
                startActivity(new Intent(this, OnboardingActivity.class)));
    }
}
