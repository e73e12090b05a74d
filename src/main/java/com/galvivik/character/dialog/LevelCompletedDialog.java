/*
 * Shows the result of one finished sublevel and records it in the selected level. onCreateView
 * reads the scratch and time scores from the arguments and then fetches the game entity.
 * continueCreate adds a completed or failed logo, updates the score and stars, and saves the level
 * with UtilsDB.updateLevel; at sublevel index 26 or higher it also unblocks the following level.
 * setImage must be called before creation for the logo image and name to appear. The next-level
 * and rewarded-video buttons both cast the host to GameActivity.
 */
package com.galvivik.character.dialog;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.character.GameActivity;
import com.galvivik.character.db.UtilsDB;
import com.galvivik.character.interfaces.GameEntityListener;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.model.LevelEntity;
import com.galvivik.character.utils.Game;
import com.galvivik.character.utils.Utils;
import com.galvivik.lib.AdsSelector;
import com.galvivik.lib.GalvivikLib;
import com.galvivik.scratch.character.quiz.R;

public class LevelCompletedDialog extends DialogFragment {
    private Button btnNextLevel;
    /**
     * Both are set through setImage before the dialog is shown; a null drawable leaves the
     * layout's own image in place.
     */
    private Drawable drawable;
    private String logoName;
    private int currentScratchScore;
    private int currentTimeScore;
    /**
     * Level score captured before this result is added, so the world score text on a correct
     * answer shows the total as it was before this sublevel.
     */
    private int currentLevelScore;
    private TextView txtScoreWorld;
    private TextView txtScoreTotal;
    private ImageView imgCompletedOrFailed;
    private AsyncTask<Integer, Integer, Boolean> scratchScoreTask;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this view
        final View v = inflater.inflate(R.layout.dialog_level_completed, container, false);

        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        btnNextLevel = v.findViewById(R.id.btnNextLevel);
        txtScoreWorld = v.findViewById(R.id.txtPointsLevelMain);
        txtScoreTotal = v.findViewById(R.id.txtScoreTtl);
        imgCompletedOrFailed = v.findViewById(R.id.imgCompletedOrFailed);
        // Stays invisible until counterFinished fades it in; both result branches call it.
        btnNextLevel.setVisibility(View.INVISIBLE);

        //Get logo score
        currentScratchScore = getArguments().getInt("currentScrtachScore");
        //Get time score
        currentTimeScore = getArguments().getInt("currentTimeScore");

        Game.getInstance().getGameEntity(getActivity(), new GameEntityListener() {
            @Override
            public void onGameEntityGot(GameEntity gameEntity) {
                LevelEntity levelEntity = gameEntity.worldEntityList[Game.WORLD_SELECTED].levelEntityList[Game.LEVEL_SELECTED];
                continueCreate(v, levelEntity);
            }
        });

        if (drawable != null) {
            ((ImageView)v.findViewById(R.id.img_logo_lvl_completed)).setImageDrawable(drawable);
        }

        setVideoRewardedView(v);

        return v;
    }

    private void setVideoRewardedView(View v) {
        View ly_rewarded_video = v.findViewById(R.id.ly_rewarded_video);
        Button btnAdCoins = v.findViewById(R.id.btnAdCoins);

        // The offer shows only when an ad is ready and the sublevel index is below 26; the second
        // check overrides the first.
        if (AdsSelector.getInstance().isRewardedReady()) {
            ly_rewarded_video.setVisibility(View.VISIBLE);
        } else {
            ly_rewarded_video.setVisibility(View.GONE);
        }

        if (Game.SUBLEVEL_SELECTED >= 26) {
            ly_rewarded_video.setVisibility(View.GONE);
        }

        btnAdCoins.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((GameActivity)getActivity()).showRewardedVideo();
                // The rewarded video is requested from the host before this dialog closes.
                dismissThis();
            }
        });
    }

    /**
     * If dismissal throws IllegalStateException, the host activity is finished instead.
     */
    private void dismissThis() {
        try {
            dismiss();
        } catch (IllegalStateException e) {
            getActivity().finish();
        }
    }

    public void setImage(Drawable drawable, String logoName) {
        this.drawable = drawable;
        this.logoName = logoName;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (scratchScoreTask != null) {
            scratchScoreTask.cancel(true);
        }
        super.onDismiss(dialog);
    }

    private void continueCreate(View rootView, LevelEntity levelEntity) throws NullPointerException {

        ((TextView)rootView.findViewById(R.id.txtLevelBottom)).setText(logoName);
        currentLevelScore = levelEntity.score;

        // A missing key reads as false, so the result is then counted as a failure.
        boolean completedRight = getArguments().getBoolean("level_completed_right");

        // The coin badge starts hidden. It is shown only on a correct answer while
        // GalvivikLib.isAmazonOn() is true, and that path also grants one coin.
        rootView.findViewById(R.id.amazon_coins).setVisibility(View.GONE);

        if (completedRight) {
            levelEntity.logosCompleted += 1;

            imgCompletedOrFailed.setImageResource(R.drawable.ic_yes_check);

            txtScoreTotal.setText(getString(R.string.score) + " " + Integer.toString(currentScratchScore + currentTimeScore));
            // Adds both scores to the stored level. For example, a level score of 200 with scratch
            // 30 and time 20 shows 50 in the total, stores 250, and the world text still reads
            // 200.
            levelEntity.score += currentScratchScore + currentTimeScore;

            // logosCompleted is an int compared with decimal thresholds, so the effective cut-offs
            // are 25 for three stars, 18 for two and 10 for one. For example, 17 completed gives
            // one star. Stars are recomputed only on a correct answer.
            if (levelEntity.logosCompleted >= 24.3) {
                levelEntity.stars = 3;
            } else if (levelEntity.logosCompleted >= 17.55) {
                levelEntity.stars = 2;
            } else if (levelEntity.logosCompleted >= 9.45) {
                levelEntity.stars = 1;
            } else {
                levelEntity.stars = 0;
            }

            txtScoreWorld.setText(Integer.toString(currentLevelScore));
            counterFinished();
            if (GalvivikLib.isAmazonOn()) {
                rootView.findViewById(R.id.amazon_coins).setVisibility(View.VISIBLE);
                Utils.addCoins(1, getActivity());
            }

        } else {
            // A failure adds no score and leaves the stars as they were; the world text shows the
            // unchanged level score.
            levelEntity.logosFailed += 1;
            txtScoreTotal.setVisibility(View.GONE);
            imgCompletedOrFailed.setImageResource(R.drawable.ic_no_check);
            txtScoreWorld.setText(Integer.toString(levelEntity.score));
            counterFinished();
        }

        ((TextView)rootView.findViewById(R.id.txtLogosCompleted)).setText(Integer.toString(levelEntity.logosCompleted));
        ((TextView)rootView.findViewById(R.id.txtLogosFailed)).setText(Integer.toString(levelEntity.logosFailed));
        ((TextView)rootView.findViewById(R.id.txtSubLevelsCmpltd)).setText(getString(R.string.completed) + " " + Integer.toString(levelEntity.logosFailed + levelEntity.logosCompleted) + "/" + Game.SIZE_LEVEL_SUBLEVELS);


        // The entity from the callback has been changed in place, and it is written back here
        // after both counters and the score are final.
        UtilsDB.updateLevel(getActivity(), levelEntity);
        // At sublevel index 26 or higher the button reads finish. While LEVEL_SELECTED is below 5,
        // the next level in the same world is unblocked and saved, which keeps LEVEL_SELECTED + 1
        // at 5 or lower.
        if (Game.SUBLEVEL_SELECTED >= 26) {
                btnNextLevel.setText(R.string.finish);

                if (Game.LEVEL_SELECTED < 5) {
                    Game.getInstance().getGameEntity(getActivity().getApplicationContext(), new GameEntityListener() {
                        @Override
                        public void onGameEntityGot(GameEntity gameEntity) {
                            gameEntity.worldEntityList[Game.WORLD_SELECTED].levelEntityList[Game.LEVEL_SELECTED + 1].setBlock(false);
                            UtilsDB.updateLevel(getActivity(), gameEntity.worldEntityList[Game.WORLD_SELECTED].levelEntityList[Game.LEVEL_SELECTED + 1]);
                        }
                    });

                }
        }

        btnNextLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An IllegalStateException from either call is caught and ignored.
                try {
                    ((GameActivity) getActivity()).loadNewLevel();
                    dismiss();
                } catch (IllegalStateException e) {

                }
            }
        });
    }


    /**
     * Reveals the next-level button with a fade-in; it runs once per continueCreate call, from
     * whichever branch applies.
     */
    private void counterFinished() {
        btnNextLevel.setVisibility(View.VISIBLE);
        btnNextLevel.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
    }
}
