/*
 * Shows a splash screen with a progress bar while Game loads the data and a 1.5-second timer runs.
 * The load callback and the end of the timer both call startApp, which opens the consent screen
 * only once both flags are set. The consent screen's result then opens the menu and closes the
 * splash.
 */
package com.galvivik.character;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ProgressBar;

import com.galvivik.character.interfaces.LoadGameListener;
import com.galvivik.character.utils.Game;
import com.galvivik.lib.consent.ConsentActivity;
import com.galvivik.scratch.character.quiz.R;

public class SplashActivity extends Activity {

    private ProgressBar progressBar;
    private boolean timeFinish, loadFinish;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_lib);

        timeFinish = false;
        loadFinish = false;
        progressBar = findViewById(R.id.progressBarSplash);
        // Progress values from the load listener are applied as given against this maximum.
        progressBar.setMax(972);
        progressBar.setProgress(0);

        Game.getInstance().loadGame(getApplicationContext(), new LoadGameListener() {

            @Override
            public void onProgress(int value) {
                progressBar.setProgress(value);
            }

            @Override
            public void onGameLoaded(Integer gameStatus) {
                loadFinish = true;
                startApp();
            }
        });

        startCountDown();
    }

    private void startCountDown() {
        new CountDownTimer(1500, 1500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                timeFinish = true;
                startApp();
            }
        }.start();
    }

    private void startApp() {
        // Only whichever of the two events ends last passes this check, so the splash stays up for
        // at least 1.5 seconds and until loading completes.
        if (loadFinish && timeFinish) {
            ConsentActivity.showConsentActivity(this,
                    R.string.app_name,
                    R.drawable.ic_launcher,
                    false,
                    false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request and result code, so the menu opens however the consent screen ends.
        startActivity(new Intent(this, MenuActivity.class));
        finish();
    }
}
