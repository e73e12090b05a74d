/*
 * Shows a read-only summary of the selected level: sublevels played out of
 * Game.SIZE_LEVEL_SUBLEVELS, the score, completed and failed counts, and zero to three stars.
 * onCreateView inflates the layout and asks Game for the game entity. The callback picks the level
 * at Game.WORLD_SELECTED and Game.LEVEL_SELECTED, then continueCreate fills the views held in the
 * v field. The quit image and the play button share onClick, which notifies the optional
 * CloseGameListener and then dismisses.
 */
package com.galvivik.character.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.character.interfaces.GameEntityListener;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.model.LevelEntity;
import com.galvivik.character.utils.Game;
import com.galvivik.scratch.character.quiz.R;

public class InfoLevelDialogCompleted extends DialogFragment implements View.OnClickListener {

    /**
     * Root view is kept as a field so that continueCreate, which runs from the game-entity
     * callback, can look up the child views.
     */
    private View v;
    private LevelEntity levelSelected;
    /**
     * Optional; when it is null, either button only dismisses the dialog.
     */
    private CloseGameListener closeGameListener;

    public interface CloseGameListener {
        void onCloseGame();
    }

    public void setListener(CloseGameListener closeGameListener) {
        this.closeGameListener = closeGameListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.dialog_info_level_completed, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        // requestFeature only takes effect before the dialog gets its content view, so it is
        // called here in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        v.findViewById(R.id.imgQuit).setOnClickListener(this);
        v.findViewById(R.id.btnPlayLevel).setOnClickListener(this);

        Game.getInstance().getGameEntity(getActivity(), new GameEntityListener() {
            @Override
            public void onGameEntityGot(GameEntity gameEntity) {
                // levelSelected is only assigned here, and continueCreate reads it, so
                // continueCreate must run after this line.
                levelSelected = gameEntity.worldEntityList[Game.WORLD_SELECTED].levelEntityList[Game.LEVEL_SELECTED];
                continueCreate();
            }
        });

        return v;
    }

    private void continueCreate() {
        // Played sublevels are completed plus failed; for example, 12 completed and 3 failed show
        // as 15/ followed by Game.SIZE_LEVEL_SUBLEVELS.
        int count = levelSelected.logosCompleted + levelSelected.logosFailed;

        ((TextView)v.findViewById(R.id.txtSubLevelsCompleted)).setText(count + "/" + Game.SIZE_LEVEL_SUBLEVELS);
        ((TextView)v.findViewById(R.id.txtScoreInfoLevel)).setText(Integer.toString(levelSelected.score));
        ((TextView)v.findViewById(R.id.txtLogosCompleted)).setText(Integer.toString(levelSelected.logosCompleted));
        ((TextView)v.findViewById(R.id.txtLogosFailed)).setText(Integer.toString(levelSelected.logosFailed));
        ((TextView)v.findViewById(R.id.txtLevelBottom)).setText(getActivity().getString(R.string.level) + " " + Integer.toString(Game.LEVEL_SELECTED + 1));

        // The level label shows Game.LEVEL_SELECTED plus one, so index 0 displays as 1.
        ImageView imgStar1 = v.findViewById(R.id.imgStarInfoLeve1);
        ImageView imgStar2 = v.findViewById(R.id.imgStarInfoLeve2);
        ImageView imgStar3 = v.findViewById(R.id.imgStarInfoLeve3);

        // Every branch sets all three images, so earlier drawables are always replaced; a star
        // count outside 1 to 3, such as 0, shows all three stars off.
        switch (levelSelected.stars) {
            case 1:
                imgStar1.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                imgStar2.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                imgStar3.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                break;
            case 2:
                imgStar1.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                imgStar2.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                imgStar3.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                break;
            case 3:
                imgStar1.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                imgStar2.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                imgStar3.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating));
                break;
            default:
                imgStar1.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                imgStar2.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                imgStar3.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_off));
                break;
        }

        // Uses the same completed plus failed sum as the counter text; once it reaches the
        // sublevel total the play button is removed, leaving only the quit image.
        if (levelSelected.logosCompleted + levelSelected.logosFailed >= Game.SIZE_LEVEL_SUBLEVELS) {
            v.findViewById(R.id.btnPlayLevel).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The listener is called only while the fragment is attached to an activity; dismiss runs
        // in every case, so both buttons close the dialog.
        if (closeGameListener != null) {
            if (getActivity() != null) {
                closeGameListener.onCloseGame();
            }
        }
        dismiss();
    }
}
