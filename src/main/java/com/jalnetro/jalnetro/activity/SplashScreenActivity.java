package com.jalnetro.jalnetro.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;

import com.jalnetro.jalnetro.R;
import com.jalnetro.jalnetro.gcm.GCMHelper;

public class SplashScreenActivity extends Activity{
    private final String TAG = SplashScreenActivity.class.getSimpleName();
    private CountDownTimer mTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GCMHelper gcmHelper = new GCMHelper(this);
        gcmHelper.checkGCMRegistration();
        setContentView(R.layout.splash_screen_layout);

        // Waits one second after starting the push registration check, then opens the main screen;
        // finishing first drops the splash from the back stack. Leaving the splash earlier cancels it.
        mTimer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Intent showMainActivity = new Intent(SplashScreenActivity.this, MainActivity.class);
                finish();
                startActivity(showMainActivity);
            }
        }.start();

    }

    @Override
    protected void onDestroy() {
        mTimer.cancel();
        super.onDestroy();
    }
 
}
