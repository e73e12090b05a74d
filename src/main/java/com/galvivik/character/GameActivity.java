/*
 * Runs one timed round of a picture quiz: the player scratches off part of an overlay to reveal an
 * image, then picks its name from six buttons before a countdown ends. onCreate waits for the
 * first layout, and showAdOrNewLevel then either shows an interstitial, whose close handler
 * continues, or calls setNewLevel; that squares the play area, looks up the selected sub-level and
 * lets continueSettingNewLevel fill the buttons, image, scratch allowance and timer. A button
 * click or the end of the timer reaches levelCompleted, which shows the result dialog and calls
 * finishGame to stop everything; loadNewLevel moves Game.SUBLEVEL_SELECTED on. Coins stored under
 * "pref_coins" pay for three helpers and are earned from rewarded videos. secondsLeft and
 * isGameFinish are shared by the timer, the freeze, the dialogs and the pause handling.
 */
package com.galvivik.character;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.galvivik.character.dialog.GameMenuDialog;
import com.galvivik.character.dialog.InfoLevelDialogCompleted;
import com.galvivik.character.dialog.LevelCompletedDialog;
import com.galvivik.character.interfaces.GameEntityListener;
import com.galvivik.character.interfaces.GenericDialogListener;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.model.SubLevelEntity;
import com.galvivik.character.shop.ShopActivity;
import com.galvivik.character.utils.Arrays;
import com.galvivik.character.utils.Game;
import com.galvivik.character.utils.Utils;
import com.galvivik.lib.AdsSelector;
import com.galvivik.lib.Common;
import com.galvivik.lib.GalvivikLib;
import com.galvivik.lib.scratch.ScratchoffController;
import com.galvivik.scratch.character.quiz.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class GameActivity extends FragmentActivity implements GenericDialogListener, View.OnClickListener, AdsSelector.RewardedListener {

    /**
     * Image for the current level. If loading fails it keeps its last value, and finishGame sets
     * it on the image view once.
     */
    private Drawable logoDrawable;

    /**
     * Side in pixels of the square play area, taken as the smaller of the measured width and
     * height; 0 until setScreenSize first runs.
     */
    private int sizeSquare;
    /**
     * Values stored in dialogShowing, so the shared dialog callbacks know which dialog they
     * answer.
     */
    private static final int DIALOG_NULL = 0;
    private static final int DIALOG_LEAVE = 101;
    private static final int DIALOG_COINS = 102;

    /**
     * Last scratched fraction reported by the scratch controller, for example 0.12.
     */
    private double currentPercentage;
    /**
     * Fraction the player may scratch before scratching is disabled; it starts at the Game
     * percentage and each brush purchase adds that amount again. The progress bar shows it times
     * 100, so 0.30 becomes 30.
     */
    private double percentageScratchable;

    /**
     * Red overlay that flashes in the last seconds; shakeAnimator drives its alpha.
     */
    private View mImageRedTimeOut;
    private ValueAnimator shakeAnimator;
    private ImageView imgFrosty;
    /**
     * Five-second pause of the main timer, started by the freeze helper.
     */
    private CountDownTimer freezeCountDown;

    private String currentLogoName;
    private ImageView imgLogo;
    private View btnBrush;
    private ProgressBar prgBarScratch;
    private ScratchoffController scratchoffController;

    /**
     * Seconds still left in the round, lowered on each tick; it feeds the score and sets the
     * length of a restarted timer.
     */
    private int secondsLeft;
    private TextView txtSecondsLeft;

    /**
     * Set by the first finishGame of this instance, so the image is put back at most once.
     */
    private boolean showImageActivityLoadProtection;
    /**
     * True whenever the countdown is stopped: at round end, during a freeze or dialog, and after
     * onStop. Ticks stop lowering secondsLeft and onFinish skips levelCompleted while it is set.
     */
    private boolean isGameFinish;
    private boolean isSoundOn;
    /**
     * Lets the remove-three-answers helper be bought only once per level.
     */
    private boolean isLessAnswersUseThisLevel;
    private boolean isShakeAnimOn;
    /**
     * Set in onStop when a round was still counting, so onResume knows to restart the timer.
     */
    private boolean isStoppedMidLevel;
    /**
     * Once set, the ad close path and the no-ad path quit the activity instead of starting a
     * level.
     */
    private boolean isClosing = false;
    /**
     * Both flags must be true before the game continues after a rewarded video: one is set by
     * onPostResume, the other by the video's close callback, in either order.
     */
    private boolean showRewardedResumeDone = false;
    private boolean showRewardedAdCloseDone = false;

    /**
     * One of the DIALOG_ values, set before a dialog opens and reset to DIALOG_NULL after it is
     * answered.
     */
    private int dialogShowing;

    private Button btnResolve1;
    private Button btnResolve2;
    private Button btnResolve3;
    private Button btnResolve4;
    private Button btnResolve5;
    private Button btnResolve6;

    private TextView txtCoins;
    private CountDownTimer timerCountDown;
    private MediaPlayer mediaPlayer;
    private SharedPreferences prefs;
    private SubLevelEntity subLevelSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before setViews, which uses it to set the progress bar maximum.
        percentageScratchable = Game.getInstance().getPercentage();

        setViews();
        setSounds();

        showImageActivityLoadProtection = false;

        // The interstitial listener is registered before showAdOrNewLevel can show an ad.
        setInterstitial();
        AdsSelector.getInstance().showBanner(this);
        AdsSelector.getInstance().setRewardedVideo(this, this, getString(R.string.admob_rewarded_id));

        final RelativeLayout layoutSquare = findViewById(R.id.ly_resizable);
        // Measured sizes are still 0 before the first layout, so the level starts only after it.
        // The listener removes itself first, because resizing the square causes another layout
        // pass that would otherwise start the level again.
        layoutSquare.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutSquare.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                showAdOrNewLevel();
            }
        });
    }

    public void setViews() {
        txtSecondsLeft = findViewById(R.id.txtSecondsLeft);
        txtCoins = findViewById(R.id.txtCoins);

        imgLogo = findViewById(R.id.imgImage);
        imgFrosty = findViewById(R.id.imgFrosty);

        btnBrush = findViewById(R.id.btnBrush);

        // Sets up the scratch controller that later reports scratched fractions to the progress
        // bar.
        setScratchView();

        prgBarScratch = findViewById(R.id.progressBarScratch);
        mImageRedTimeOut = findViewById(R.id.imgRedTimeOut);

        // The answer buttons stay hidden until a level gives them names.
        btnResolve1 = findViewById(R.id.btnResolve1);
        btnResolve1.setVisibility(View.INVISIBLE);

        btnResolve2 = findViewById(R.id.btnResolve2);
        btnResolve2.setVisibility(View.INVISIBLE);

        btnResolve3 = findViewById(R.id.btnResolve3);
        btnResolve3.setVisibility(View.INVISIBLE);

        btnResolve4 = findViewById(R.id.btnResolve4);
        btnResolve4.setVisibility(View.INVISIBLE);

        btnResolve5 = findViewById(R.id.btnResolve5);
        btnResolve5.setVisibility(View.INVISIBLE);

        btnResolve6 = findViewById(R.id.btnResolve6);
        btnResolve6.setVisibility(View.INVISIBLE);

        btnResolve1.setOnClickListener(this);
        btnResolve2.setOnClickListener(this);
        btnResolve3.setOnClickListener(this);
        btnResolve4.setOnClickListener(this);
        btnResolve5.setOnClickListener(this);
        btnResolve6.setOnClickListener(this);

        findViewById(R.id.btnBrush).setOnClickListener(this);
        findViewById(R.id.btnClock).setOnClickListener(this);
        findViewById(R.id.btn3answers).setOnClickListener(this);

        // Shows the stored coin count, defaulting to 0.
        String txt = Integer.toString(prefs.getInt("pref_coins", 0));
        txtCoins.setText(txt);
        // Maximum is the starting allowance times 100; an allowance of 0.4 gives 40.
        prgBarScratch.setMax((int) (percentageScratchable * 100));
    }

    private void quitActivity() {
        // Returns RESULT_OK to the caller with one extra that has an empty key.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("", 0);
        this.setResult(RESULT_OK, returnIntent);

        finish();
    }

    private void setSounds() {
        // An empty player is created so activateSound has something to reset and release before
        // the first sound.
        mediaPlayer = new MediaPlayer();

        // Sound setting is read here and again when the leave menu is closed with quit.
        isSoundOn = prefs.getBoolean("pref_sound_on", true);
    }

    private void setNewLevel() {
        // Runs after the first layout, so measured sizes are real.
        setScreenSize();
        Game.getInstance().getGameEntity(getApplicationContext(), new GameEntityListener() {
            @Override
            public void onGameEntityGot(GameEntity entity) {

                // Past the last sub-level the activity finishes instead of reading the sub-level
                // array.
                if (Game.SUBLEVEL_SELECTED < Game.SIZE_LEVEL_SUBLEVELS) {
                    subLevelSelected = entity.worldEntityList[Game.WORLD_SELECTED].levelEntityList[Game.LEVEL_SELECTED].subLevelEntityList[Game.SUBLEVEL_SELECTED];
                    continueSettingNewLevel();
                } else {
                    GameActivity.this.finish();
                }
            }
        });
    }

    private void setScreenSize() {
        RelativeLayout layoutSquare = findViewById(R.id.ly_resizable);

        int width = layoutSquare.getMeasuredWidth();
        int height = layoutSquare.getMeasuredHeight();

        // Example: a 1080 by 1500 area gives a 1080 square. Layout params change only when the
        // size changed, to avoid a needless relayout.
        int measureSquare = Math.min(width, height);
        if (measureSquare != sizeSquare) {
            sizeSquare = measureSquare;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) layoutSquare.getLayoutParams();
            lp.width = sizeSquare;
            lp.height = sizeSquare;

            layoutSquare.setLayoutParams(lp);
        }
    }

    private void continueSettingNewLevel() {
        // The timer text shows the full seconds before counting starts.
        txtSecondsLeft.setVisibility(View.INVISIBLE);
        setTimer(Game.getInstance().getSeconds());
        txtSecondsLeft.setVisibility(View.VISIBLE);
        // Must be set before startCounter, whose duration is secondsLeft times 1000.
        secondsLeft = Game.getInstance().getSeconds();

        percentageScratchable = Game.getInstance().getPercentage();
        // Starts the bar full: the allowance times 100, which matches the maximum set in setViews.
        prgBarScratch.setProgress((int) (percentageScratchable * 100));
        findViewById(R.id.btn3answers).setEnabled(true);

        isGameFinish = false;
        isShakeAnimOn = false;
        // Input is blocked while names and animations are set, and opened again further down.
        setButtonsClickable(false);
        setButtonsText();
        cleanButtons();

        // The asset index is position plus one, the same index setButtonsText uses for the right
        // name, so image and answer match.
        int indexLogo = subLevelSelected.position + 1;

        try {
            logoDrawable = Utils.getAssetImage(this, "logo_" + Integer.toString(indexLogo));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If loading fails, `logoDrawable` keeps its previous value, which is null on the first
        // level.
        imgLogo.setImageDrawable(logoDrawable);

        // The remove-three-answers helper can be bought again on each new level.
        isLessAnswersUseThisLevel = false;

        animButtons();

        // Also enables the three helper buttons that an earlier level may have disabled.
        setButtonsClickable(true);

        startCounter();
        setTxtCoins();

    }

    public void setTxtCoins() {
        int coins = prefs.getInt("pref_coins", 0);
        String txt = Integer.toString(coins);
        txtCoins.setText(txt);
    }

    private void setScratchView() {
        scratchoffController = new ScratchoffController(this)
                .setTouchRadiusDip(this, (int) (getResources().getDimension(com.galvivik.lib.R.dimen.size_scratch_lib) / 7))
                .setIPercentageScrached(new ScratchoffController.IPercentageScrached() {

                    @Override
                    public void OnPercentageUpdated(double p) {
                        // p is the scratched fraction so far; onClickBrush and the score read it
                        // from currentPercentage.
                        currentPercentage = p;

                        // Once the allowance is used up, scratching stops and the brush animates
                        // to point at a purchase.
                        if (p > percentageScratchable) {
                            scratchoffController.setEnable(false);
                            btnBrush.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.brush));
                        }

                        // Bar shows the remaining allowance: with an allowance of 0.30 and p of
                        // 0.12 it moves to 18 over 750 ms.
                        int percentageCurrent = (int) ((percentageScratchable - p) * 100);

                        ObjectAnimator animator = ObjectAnimator.ofInt(prgBarScratch, "progress", percentageCurrent);
                        animator.setDuration(750);
                        animator.setInterpolator(new LinearInterpolator());
                        animator.start();
                    }

                })
                .attach(findViewById(R.id.scratch_view), findViewById(R.id.scratch_view_behind));
    }

    private void startCounter() {
        // Ticks once a second for secondsLeft seconds. secondsLeft is counted down separately, so
        // a paused timer can restart from it. A timer still running is replaced, not left running.
        if (timerCountDown != null) timerCountDown.cancel();
        // One tick per second for secondsLeft seconds.
        timerCountDown = new CountDownTimer(secondsLeft * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                // After a stop, a tick that still arrives cancels the timer and leaves secondsLeft
                // unchanged.
                if (secondsLeft > 0 && !isGameFinish) {
                    secondsLeft--;
                } else timerCountDown.cancel();

                // In the last four seconds each tick beeps; the flashing starts only once because
                // startShakeAnimation checks its flag.
                if (millisUntilFinished <= 4000) {
                    startShakeAnimation();
                    activateSound(R.raw.bip, true);
                }

                // The cast applies before the division, so 3999 ms shows as 3.
                setTimer((int) millisUntilFinished / 1000);
            }

            public void onFinish() {
                // A round already ended by a click, a freeze or a pause does not end again here.
                // An IllegalStateException from levelCompleted is swallowed so a late timer does
                // not crash the screen.
                if (!isGameFinish) {

                    try {
                        levelCompleted(false, true);
                    } catch (IllegalStateException ignored) {
                    }
                }
            }
        };
        timerCountDown.start();
    }

    private void animButtons() {
        Common.scaleButton(btnResolve1);
        Common.scaleButton(btnResolve2);
        Common.scaleButton(btnResolve3);
        Common.scaleButton(btnResolve4);
        Common.scaleButton(btnResolve5);
        Common.scaleButton(btnResolve6);
    }

    public void setTimer(int timer) {
        txtSecondsLeft.setText(Integer.toString(timer));
    }

    public void btnClicked(Button btn) {
        // The answer is right only when the label equals currentLogoName exactly.
        if (btn.getText().equals(currentLogoName)) levelCompleted(true, false);
        else levelCompleted(false, false);
    }

    public void onClick3less() {
        int coins = prefs.getInt("pref_coins", 0);

        // More than 2 coins means at least the 3 this helper costs. A second tap in the same level
        // does nothing and costs nothing.
        if (coins > 2) {
            if (!isLessAnswersUseThisLevel) {
                // Disabled until continueSettingNewLevel enables it for the next level.
                findViewById(R.id.btn3answers).setEnabled(false);
                isLessAnswersUseThisLevel = true;

                coins = coins - 3;
                prefs.edit().putInt("pref_coins", coins).apply();
                txtCoins.setText(Integer.toString(coins));

                lessAnswers(3);
            }
        } else {
            showCoinsDialog(getString(R.string.remove_three_anwsers) + ". 3 " + getString(R.string.coins) + ". " + getString(R.string.coins_enough_new));
        }
    }

    public void onClickFreeze() {
        int coins = prefs.getInt("pref_coins", 0);

        // Costs 2 coins. There is no per-level flag; the disabled button is what stops a second
        // freeze until the next level enables it.
        if (coins > 1) {
            findViewById(R.id.btnClock).setEnabled(false);
            coins = coins - 2;
            prefs.edit().putInt("pref_coins", coins).apply();
            txtCoins.setText(Integer.toString(coins));
            setFreezeCountDown();
        } else {
            showCoinsDialog(getString(R.string.freezer_time) + ". 2 " + getString(R.string.coins) + ". " + getString(R.string.coins_enough_new));
        }
    }

    private void setFreezeCountDown() {
        // Stopping sets isGameFinish, so the round cannot time out during the freeze.
        stopTimerCountDown();
        activateSound(R.raw.frost, true);

        imgFrosty.setVisibility(View.VISIBLE);
        imgFrosty.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
        // A single five-second interval; onFinish restarts the countdown from the unchanged
        // secondsLeft and hides the frost overlay.
        freezeCountDown = new CountDownTimer(5 * 1000, 5 * 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                restartTimerCountDown();
                imgFrosty.setVisibility(View.GONE);
            }
        };

        freezeCountDown.start();
    }

    public void onClickBrush() {
        int coins = prefs.getInt("pref_coins", 0);

        // Costs 1 coin and lets the player scratch one more base allowance.
        if (coins > 0) {
            findViewById(R.id.btnBrush).setEnabled(false);
            // Stops the prompt animation started when the allowance ran out.
            btnBrush.clearAnimation();
            coins = coins - 1;
            prefs.edit().putInt("pref_coins", coins).apply();
            txtCoins.setText(Integer.toString(coins));

            // New remaining share times 100: allowance 0.30, base 0.30 and 0.32 scratched give 28.
            prgBarScratch.setProgress((int) ((percentageScratchable + Game.getInstance().getPercentage() - currentPercentage) * 100));
            percentageScratchable = percentageScratchable + Game.getInstance().getPercentage();
            // Turns scratching back on after OnPercentageUpdated turned it off.
            scratchoffController.setEnable(true);

        } else {
            showCoinsDialog(getString(R.string.scratch_again) + ". 1 " + getString(R.string.coins) + ". " + getString(R.string.coins_enough_new));
        }
    }

    private void showCoinsDialog(String txt) {
        // When the library flag is on, no dialog is shown and the timer keeps running.
        if (!GalvivikLib.isAmazonOn()) {
            // The timer is paused while the dialog is open; OK opens the shop and Cancel resumes
            // the countdown.
            stopTimerCountDown();

            dialogShowing = DIALOG_COINS;
            Utils.setGenericDialog(txt, getString(com.galvivik.lib.R.string.ok), getString(com.galvivik.lib.R.string.cancel), this, getSupportFragmentManager());
        }
    }

    private void lessAnswers(int number) {
        int rand;

        activateSound(R.raw.less_answers, true);

        // keep picking random buttons until enough wrong answers are hidden
        int i = 0;
        // Draws a button index from 0 to 5 each pass and counts only buttons that are visible and
        // not the right answer, so repeated draws of a hidden button are skipped.
        while (i < number) {
            rand = new Random().nextInt(6);

            switch (rand) {

                case 0:
                    if (!btnResolve1.getText().equals(currentLogoName) && btnResolve1.getVisibility() != View.INVISIBLE) {
                        i++;

                        btnResolve1.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_out));
                        btnResolve1.setVisibility(View.INVISIBLE);
                    }
                    break;

                case 1:
                    if (!btnResolve2.getText().equals(currentLogoName) && btnResolve2.getVisibility() != View.INVISIBLE) {
                        i++;
                        btnResolve2.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_out));
                        btnResolve2.setVisibility(View.INVISIBLE);
                    }
                    break;

                case 2:
                    if (!btnResolve3.getText().equals(currentLogoName) && btnResolve3.getVisibility() != View.INVISIBLE) {
                        i++;
                        btnResolve3.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_out));
                        btnResolve3.setVisibility(View.INVISIBLE);
                    }
                    break;

                case 3:
                    if (!btnResolve4.getText().equals(currentLogoName) && btnResolve4.getVisibility() != View.INVISIBLE) {
                        i++;
                        btnResolve4.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_out));
                        btnResolve4.setVisibility(View.INVISIBLE);
                    }
                    break;

                case 4:
                    if (!btnResolve5.getText().equals(currentLogoName) && btnResolve5.getVisibility() != View.INVISIBLE) {
                        i++;
                        btnResolve5.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_out));
                        btnResolve5.setVisibility(View.INVISIBLE);
                    }
                    break;

                case 5:
                    if (!btnResolve6.getText().equals(currentLogoName) && btnResolve6.getVisibility() != View.INVISIBLE) {
                        i++;
                        btnResolve6.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_out));
                        btnResolve6.setVisibility(View.INVISIBLE);
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Routes the six answer buttons to btnClicked and the three helpers to their purchase
        // handlers.
        switch (v.getId()) {

            case R.id.btnResolve1:
                btnClicked(btnResolve1);
                break;

            case R.id.btnResolve2:
                btnClicked(btnResolve2);
                break;

            case R.id.btnResolve3:
                btnClicked(btnResolve3);
                break;

            case R.id.btnResolve4:
                btnClicked(btnResolve4);
                break;

            case R.id.btnResolve5:
                btnClicked(btnResolve5);
                break;

            case R.id.btnResolve6:
                btnClicked(btnResolve6);
                break;

            case R.id.btnBrush:
                onClickBrush();
                break;

            case R.id.btn3answers:
                onClick3less();
                break;

            case R.id.btnClock:
                onClickFreeze();
                break;
        }
    }

    public void levelCompleted(boolean right, boolean timeUp) {

        // Input is closed first so a second click cannot start another result.
        setButtonsClickable(false);
        findViewById(R.id.scratch_view).setBackgroundColor(getResources().getColor(com.galvivik.lib.R.color.scratch_view));
        scratchoffController.reset();

        // A negative count is clamped to 0 and then 2 is added: 7 seconds left gives 9 times
        // Game.SCORE_FOR_SECOND.
        int timeScore = secondsLeft >= 0 ? secondsLeft : 0;
        timeScore = timeScore + 2;

        int timeScoreMultiplied = timeScore * Game.SCORE_FOR_SECOND;

        Bundle args = new Bundle();

        if (right) {
            activateSound(R.raw.completed, true);
            args.putInt("currentTimeScore", timeScoreMultiplied);

            // Scratch bonus is the unused share of the base allowance times 100: base 0.30 with
            // 0.12 scratched gives 18; scratching past the base gives a negative value, clamped to
            // 0.
            int currentScratchScore = (int) ((Game.getInstance().getPercentage() - currentPercentage) * 100); //scratch bonus score
            currentScratchScore = currentScratchScore < 0 ? 0 : currentScratchScore;
            args.putInt("currentScrtachScore", currentScratchScore);
        } else {
            activateSound(R.raw.failed, true);
            args.putInt("currentTimeScore", 0);
            args.putInt("currentScrtachScore", 0);
        }

        // Time-up overrides both scores with 0 after the right or wrong branch, and plays the
        // failed sound.
        if (timeUp) {
            activateSound(R.raw.failed, true);
            args.putInt("currentTimeScore", 0);
            args.putInt("currentScrtachScore", 0);
        }

        args.putBoolean("time_over", timeUp);
        args.putBoolean("level_completed_right", right);

        LevelCompletedDialog levelCompletedDialog = new LevelCompletedDialog();
        levelCompletedDialog.setArguments(args);
        levelCompletedDialog.setImage(imgLogo.getDrawable(), currentLogoName);

        // The result dialog can only be closed through its own buttons.
        levelCompletedDialog.setCancelable(false);

        // An IllegalStateException from show, such as after the state was saved, is swallowed and
        // finishGame still runs.
        try {
            levelCompletedDialog.show(getSupportFragmentManager(), "levelCompletedDialog");
        } catch (IllegalStateException ignored) {
        }
        finishGame();
    }

    public void finishGame() {
        // Also sets isGameFinish, so any tick still queued does nothing.
        stopTimerCountDown();
        stopShakeAnimation();
        cleanButtons();

        btnBrush.clearAnimation();
        prgBarScratch.setProgress(0);
        txtSecondsLeft.setText("0");

        // The freeze is cancelled so its onFinish cannot restart the countdown after the round
        // ended.
        if(freezeCountDown!=null) {
            freezeCountDown.cancel();
            imgFrosty.setVisibility(View.GONE);
        }

        // Only the first finish in this instance puts the image back on the view.
        if (!showImageActivityLoadProtection) {
            showImageActivityLoadProtection = true;
            imgLogo.setImageDrawable(logoDrawable);
        }
    }

    public void cleanButtons() {
        // Running animations are cleared before hiding, so an animation does not keep a button
        // showing.
        btnResolve1.clearAnimation();
        btnResolve2.clearAnimation();
        btnResolve3.clearAnimation();
        btnResolve4.clearAnimation();
        btnResolve5.clearAnimation();
        btnResolve6.clearAnimation();

        btnResolve1.setVisibility(View.INVISIBLE);
        btnResolve2.setVisibility(View.INVISIBLE);
        btnResolve3.setVisibility(View.INVISIBLE);
        btnResolve4.setVisibility(View.INVISIBLE);
        btnResolve5.setVisibility(View.INVISIBLE);
        btnResolve6.setVisibility(View.INVISIBLE);

        // Also hides the red overlay started near time-out.
        mImageRedTimeOut.setVisibility(View.GONE);
    }

    private void stopTimerCountDown() {
        if (timerCountDown != null) {
            timerCountDown.cancel();
        }

        // Set even when no timer exists, so callers can rely on the round counting as stopped.
        isGameFinish = true;
    }

    public void restartTimerCountDown() {
        // Clears the flag before startCounter so its ticks count down again from secondsLeft.
        isGameFinish = false;
        startCounter();
    }

    private void setButtonsClickable(boolean isClickable) {
        btnResolve1.setClickable(isClickable);
        btnResolve2.setClickable(isClickable);
        btnResolve3.setClickable(isClickable);
        btnResolve4.setClickable(isClickable);
        btnResolve5.setClickable(isClickable);
        btnResolve6.setClickable(isClickable);

        // The helpers are made both clickable and enabled, while the answer buttons are only made
        // clickable.
        findViewById(R.id.btnBrush).setClickable(isClickable);
        findViewById(R.id.btnClock).setClickable(isClickable);
        findViewById(R.id.btn3answers).setClickable(isClickable);

        findViewById(R.id.btnBrush).setEnabled(isClickable);
        findViewById(R.id.btnClock).setEnabled(isClickable);
        findViewById(R.id.btn3answers).setEnabled(isClickable);
    }

    private void setButtonsText() {
        btnResolve1.setBackgroundResource(R.drawable.btn_game);
        btnResolve2.setBackgroundResource(R.drawable.btn_game);
        btnResolve3.setBackgroundResource(R.drawable.btn_game);
        btnResolve4.setBackgroundResource(R.drawable.btn_game);
        btnResolve5.setBackgroundResource(R.drawable.btn_game);
        btnResolve6.setBackgroundResource(R.drawable.btn_game);

        // The right name sits at position plus one, matching the asset number of the image.
        currentLogoName = Arrays.LOGO_NAME_ICONS[subLevelSelected.position + 1];

        Random randomGenerator = new Random();
        String[] namesToUse = new String[6];

        // Picks six different names at random, checked with isNameAlreadyAdded; the name array
        // needs at least six different entries for this loop to end.
        for (int i = 0; i < namesToUse.length; i++) {
            boolean isNameAdded = false;
            while (!isNameAdded) {

                int indexName = randomGenerator.nextInt(Arrays.LOGO_NAME_ICONS.length);
                if (!isNameAlreadyAdded(namesToUse, Arrays.LOGO_NAME_ICONS[indexName])) {
                    namesToUse[i] = Arrays.LOGO_NAME_ICONS[indexName];
                    isNameAdded = true;
                }
            }
        }

        // Builds a random order of 0 to 5 and gives the nth button the name at the nth drawn
        // index.
        ArrayList<Integer> al = new ArrayList<Integer>();
        int i = 0;
        while (al.size() < 6) {
            int rand = (int) (Math.random() * 6);

            if (!al.contains(rand)) {
                al.add(rand);

                switch (i) {
                    case 0:
                        btnResolve1.setText(namesToUse[rand]);
                        break;

                    case 1:
                        btnResolve2.setText(namesToUse[rand]);
                        break;

                    case 2:
                        btnResolve3.setText(namesToUse[rand]);
                        break;

                    case 3:
                        btnResolve4.setText(namesToUse[rand]);
                        break;

                    case 4:
                        btnResolve5.setText(namesToUse[rand]);
                        break;

                    case 5:
                        btnResolve6.setText(namesToUse[rand]);
                        break;
                }
                i++;
            }
        }

        // Finally one random button is overwritten with the right name, so the right answer is
        // always on a button.
        int rand = (int) (Math.random() * 6);
        switch (rand) {

            case 0:
                btnResolve1.setText(currentLogoName);
                break;

            case 1:
                btnResolve2.setText(currentLogoName);
                break;

            case 2:
                btnResolve3.setText(currentLogoName);
                break;

            case 3:
                btnResolve4.setText(currentLogoName);
                break;

            case 4:
                btnResolve5.setText(currentLogoName);
                break;

            case 5:
                btnResolve6.setText(currentLogoName);
                break;
        }
    }

    private boolean isNameAlreadyAdded(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            String itName = names[i];
            // Unfilled slots are null and are skipped.
            if (itName != null)
                if (itName.equals(name)) return true;
        }

        return false;
    }

    private void activateSound(int rawFile, boolean newSong) {
        try {
            if (isSoundOn) {
                // With newSong the old player is reset, stopped and released and a new one is
                // created per sound; otherwise a new sound starts only when nothing is playing.
                if (newSong) {

                    mediaPlayer.reset();
                    mediaPlayer.stop();
                    mediaPlayer.release();

                    mediaPlayer = MediaPlayer.create(GameActivity.this, rawFile);
                    mediaPlayer.start();
                } else {
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer = MediaPlayer.create(GameActivity.this, rawFile);
                        mediaPlayer.start();
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The red overlay's alpha cycles between 0 and 1 every 200 ms until stopShakeAnimation cancels
     * it. isShakeAnimOn is reset in continueSettingNewLevel, so it starts once per level.
     */
    private void startShakeAnimation() {
        if (!isShakeAnimOn) {
            isShakeAnimOn = true;
            mImageRedTimeOut.setVisibility(View.VISIBLE);
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mImageRedTimeOut.setAlpha((Float) animation.getAnimatedValue());
                }
            });
            va.setDuration(200);
            va.setRepeatMode(ValueAnimator.REVERSE);
            va.setRepeatCount(ValueAnimator.INFINITE);
            va.start();
            // Kept so stopShakeAnimation can cancel the endless animation.
            shakeAnimator = va;
        }
    }

    public void stopShakeAnimation() {
        // The animator may not exist yet if the round ended before the last four seconds.
        if (shakeAnimator != null) shakeAnimator.cancel();
        mImageRedTimeOut.clearAnimation();
        mImageRedTimeOut.setVisibility(View.GONE);
    }

    private void setInterstitial() {
        AdsSelector.getInstance().setInterstitial(this, getString(R.string.admob_id_interstitial_close), new AdsSelector.InterstitialListener() {
            @Override
            public void onAdClose() {
                // When leaving, the ad's close quits the activity; otherwise a new instance of
                // this activity starts and sets up the level in its own onCreate.
                if (isClosing) {
                    quitActivity();
                } else {
                    startActivity(new Intent(GameActivity.this, GameActivity.class));
                    finish();
                }
            }

            @Override
            public void onAdLeftApplication() {
                // Only the leaving case is handled when the ad leaves the app.
                if (isClosing) {
                    quitActivity();
                }
            }
        });
    }

    private void showAdOrNewLevel() {
        int clicks = 1;
        // When no interstitial is shown, the game goes on here; when one is shown, the listener
        // from setInterstitial continues.
        if (!AdsSelector.getInstance().showInterstitial(GameActivity.this, clicks)) {
            if (isClosing) {
                quitActivity();
            } else {
                setNewLevel();
            }
        }
    }

    public void loadNewLevel() {
        // The static index is raised before the check, so the next instance reads the new
        // sub-level.
        Game.SUBLEVEL_SELECTED = Game.SUBLEVEL_SELECTED + 1;

        try {
            if (Game.SUBLEVEL_SELECTED < Game.SIZE_LEVEL_SUBLEVELS) {
                showAdOrNewLevel();
            } else {
                // After the last sub-level a completion dialog is shown, and closing it leaves
                // through closeGameActivity.
                InfoLevelDialogCompleted infoLevelDialogCompleted = new InfoLevelDialogCompleted();
                infoLevelDialogCompleted.setCancelable(false);

                infoLevelDialogCompleted.setListener(new InfoLevelDialogCompleted.CloseGameListener() {
                    @Override
                    public void onCloseGame() {
                        closeGameActivity();
                    }
                });

                infoLevelDialogCompleted.show(getSupportFragmentManager(), "InfoLevelDialogCompleted");
            }
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // Pauses the round while the menu is open; OK leaves, and Cancel or Quit resume the
        // countdown.
        stopTimerCountDown();

        dialogShowing = DIALOG_LEAVE;
        GameMenuDialog menuDialog = new GameMenuDialog();
        menuDialog.setGenericDialogListener(this);
        menuDialog.setCancelable(false);

        menuDialog.show(getSupportFragmentManager(), "gameMenuDialog");
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mediaPlayer != null) {
            // The player is released and set to null; onResume creates a new one.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // A rewarded continuation must wait for the next onPostResume.
        showRewardedResumeDone = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdsSelector.getInstance().resumeBanner(this);
        // The player released in onPause is replaced, so sounds play again.
        if (mediaPlayer == null) mediaPlayer = new MediaPlayer();

        // Restarts only when onStop broke off a round that was still counting.
        if (isStoppedMidLevel) {
            isStoppedMidLevel = false;
            restartTimerCountDown();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Marks the activity as resumed and runs the continuation if the video has already closed.
        showRewardedResumeDone = true;
        tryToShowRewarded();
    }

    private void tryToShowRewarded() {
        if (showRewardedResumeDone && showRewardedAdCloseDone) {
            // Both flags are cleared so the continuation runs once per video.
            showRewardedResumeDone = false;
            showRewardedAdCloseDone = false;

            continueAfterRewarded();

            // Loads the next rewarded video.
            AdsSelector.getInstance().setRewardedVideo(GameActivity.this, this, getString(R.string.admob_rewarded_id));
        }
    }

    private void continueAfterRewarded() {
        // Records the ad time with the ad library before moving to the next level.
        AdsSelector.getInstance().setLastAdShownTime(this);
        loadNewLevel();
    }

    public void showRewardedVideo() {
        // Results arrive through onRewardUser, onCloseVideoRewarded or onRewardedNotReady.
        AdsSelector.getInstance().showRewarded(GameActivity.this, this);
    }

    @Override
    public void onCloseVideoRewarded() {
        // Loads a new video right away, then waits for the resume flag.
        AdsSelector.getInstance().setRewardedVideo(GameActivity.this, this, getString(R.string.admob_rewarded_id));

        showRewardedAdCloseDone = true;
        tryToShowRewarded();
    }

    @Override
    public void onRewardedNotReady() {
        Toast.makeText(this, "Video not ready", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRewardUser() {
        int coins = prefs.getInt("pref_coins", 0);
        // Each watched video adds 10 coins: 4 becomes 14.
        coins = coins + 10;
        prefs.edit().putInt("pref_coins", coins).apply();

        setTxtCoins();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees the banner set up in onCreate.
        AdsSelector.getInstance().destroyBanner(this);
    }

    /**
     * The timer is cancelled on stop. If the level was still counting down, onResume restarts the
     * timer from secondsLeft; a finished level or an open dialog keeps it stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (timerCountDown != null) timerCountDown.cancel();

        isStoppedMidLevel = !isGameFinish;
        // Also makes a late onFinish skip levelCompleted while the activity is away.
        isGameFinish = true;
    }

    @Override
    public void onClickGenDialogBtnOk() {
        // DIALOG_LEAVE quits through the ad path, DIALOG_COINS opens the shop and ends this
        // screen, and any other dialog resumes the timer.
        switch (dialogShowing) {
            case DIALOG_LEAVE:
                isClosing = true;
                showAdOrNewLevel();
                break;

            case DIALOG_COINS:
                startActivity(new Intent(getApplicationContext(), ShopActivity.class));
                quitActivity();
                break;

            default:
                restartTimerCountDown();
        }
        // Reset so a later dialog starts from no known kind.
        dialogShowing = DIALOG_NULL;
    }

    @Override
    public void onClickGenDialogBtnCancel() {
        // Cancel always resumes the countdown from secondsLeft.
        restartTimerCountDown();
        dialogShowing = DIALOG_NULL;
    }

    @Override
    public void onClickGenDialogBtnQuit() {
        restartTimerCountDown();

        if (dialogShowing == DIALOG_LEAVE) {
            // After the leave menu, the stored sound setting is read again so it takes effect.
            isSoundOn = prefs.getBoolean("pref_sound_on", true);
        }

        dialogShowing = DIALOG_NULL;
    }

    public void closeGameActivity() {
        // Uses the same path as leaving from the menu: an ad if one shows, then quitActivity.
        isClosing = true;
        showAdOrNewLevel();
    }
}
