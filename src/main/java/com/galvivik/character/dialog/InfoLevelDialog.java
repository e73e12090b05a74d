/*
 * Shows statistics for the level chosen by Game.WORLD_SELECTED and Game.LEVEL_SELECTED and offers
 * play and reset. onCreateView inflates the view and wires its clicks, then asks Game for the game
 * entity. The callback resolves the level and fills the view through continueCreate, or finishes
 * the activity if resolving fails. Play sets Game.SUBLEVEL_SELECTED to the next unplayed sublevel
 * and starts GameActivity. Reset opens a generic confirm dialog with this fragment as its
 * listener; on OK it runs UtilsDB.resetLevel from a new thread, then notifies LevelResetedListener
 * and dismisses on the UI thread.
 */
package com.galvivik.character.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.character.GameActivity;
import com.galvivik.character.db.UtilsDB;
import com.galvivik.character.interfaces.GameEntityListener;
import com.galvivik.character.interfaces.GenericDialogListener;
import com.galvivik.character.interfaces.ResetLevelListener;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.model.LevelEntity;
import com.galvivik.character.utils.Game;
import com.galvivik.character.utils.Utils;
import com.galvivik.scratch.character.quiz.R;

public class InfoLevelDialog extends DialogFragment
        implements View.OnClickListener, GenericDialogListener {

    /**
     * Set in the getGameEntity callback; continueCreate and the play click read it, so both depend
     * on that callback having run first.
     */
    private LevelEntity levelSelected;
    /**
     * The root view is kept so that continueCreate and the reset handler can reach child views
     * after onCreateView has returned.
     */
    private View v;
    private LevelResetedListener levelResetedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.dialog_info_level, container, false);

        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        v.findViewById(R.id.imgQuit).setOnClickListener(this);
        v.findViewById(R.id.btnPlayLevel).setOnClickListener(this);
        v.findViewById(R.id.btnReset).setOnClickListener(this);
        // The reset progress layout starts hidden and is shown only once a reset is confirmed.
        v.findViewById(R.id.lyResetLevel).setVisibility(View.GONE);

        Game.getInstance().getGameEntity(getActivity(), new GameEntityListener() {
            @Override
            public void onGameEntityGot(GameEntity gameEntity) {
                // Any exception here, such as an out-of-range world or level index, closes the
                // whole activity, but only while the fragment is still attached to one.
                try {
                    levelSelected = gameEntity.worldEntityList[Game.WORLD_SELECTED]
                            .levelEntityList[Game.LEVEL_SELECTED];

                    continueCreate();
                } catch (Exception e) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
            }
        });

        return v;
    }

    public void setLevelResetedListener(LevelResetedListener levelResetedListener) {
        this.levelResetedListener = levelResetedListener;
    }

    private void continueCreate() {

        // Completed and failed sublevels both count as played; for example, 7 completed and 3
        // failed shows "10/" followed by Game.SIZE_LEVEL_SUBLEVELS.
        int subLevelsCompleted = levelSelected.logosCompleted + levelSelected.logosFailed;
        ((TextView) v.findViewById(R.id.txtSubLevelsCompleted)).setText(subLevelsCompleted + "/" + Game.SIZE_LEVEL_SUBLEVELS);
        ((TextView) v.findViewById(R.id.txtWorldNumber)).setText(Integer.toString(Game.WORLD_SELECTED + 1));
        ((TextView) v.findViewById(R.id.txtScoreInfoLevel)).setText(Integer.toString(levelSelected.score));
        ((TextView) v.findViewById(R.id.txtLogosCompleted)).setText(Integer.toString(levelSelected.logosCompleted));
        ((TextView) v.findViewById(R.id.txtLogosFailed)).setText(Integer.toString(levelSelected.logosFailed));
        ((TextView) v.findViewById(R.id.txtLevelUp)).setText(getActivity().getString(R.string.level) + " " +
                Integer.toString(Game.LEVEL_SELECTED + 1));

        ImageView imgStar1 = v.findViewById(R.id.imgStarInfoLeve1);
        ImageView imgStar2 = v.findViewById(R.id.imgStarInfoLeve2);
        ImageView imgStar3 = v.findViewById(R.id.imgStarInfoLeve3);

        // Stars 1 to 3 light that many icons from the left; any other value, including 0 or more
        // than 3, shows all three off.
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
        }

        //Si el nivel esta bloqueado
        if (levelSelected.isBlock()) {
            // INVISIBLE keeps the button row's space in the layout, so switching between the
            // blocked and unblocked states does not shift the layout.
            v.findViewById(R.id.ly_level_block).setVisibility(View.VISIBLE);
            v.findViewById(R.id.ly_buttons_info_level).setVisibility(View.INVISIBLE);
        } else {
            v.findViewById(R.id.ly_level_block).setVisibility(View.INVISIBLE);
            v.findViewById(R.id.ly_buttons_info_level).setVisibility(View.VISIBLE);
        }

        // Hiding play once every sublevel has been played means onClick never sets
        // SUBLEVEL_SELECTED to Game.SIZE_LEVEL_SUBLEVELS or higher.
        if (levelSelected.logosCompleted + levelSelected.logosFailed >= Game.SIZE_LEVEL_SUBLEVELS) {
            v.findViewById(R.id.btnPlayLevel).setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnPlayLevel:

                // The played count is the index of the next sublevel; with 4 played, index 4, the
                // fifth sublevel, starts.
                Game.SUBLEVEL_SELECTED = levelSelected.logosCompleted + levelSelected.logosFailed;
                startActivity(new Intent(getActivity(), GameActivity.class));

                dismiss();

                break;
            case R.id.btnReset:
                // Passing this fragment as the listener routes the confirm dialog's OK to
                // onClickGenDialogBtnOk; cancel and quit do nothing here.
                Utils.setGenericDialog(getString(R.string.reset_level), getString(com.galvivik.lib.R.string.ok),
                        getString(com.galvivik.lib.R.string.cancel), InfoLevelDialog.this, getFragmentManager());
                break;
            case R.id.imgQuit:
                dismiss();
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickGenDialogBtnOk() {
        // The progress layout is shown on the UI thread before the background work starts.
        v.findViewById(R.id.lyResetLevel).setVisibility(View.VISIBLE);

        // This thread only starts resetLevel; the database write itself runs on the separate
        // thread that updateLevel starts.
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    UtilsDB.resetLevel(getActivity(), new ResetLevelListener() {
                        @Override
                        public void onGameReseted() {
                            // The UI work is posted to the activity's UI thread, so dismiss and
                            // the listener's view changes do not run on a background thread;
                            // getActivity() must still be non-null at this point.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // A missing or failing listener is ignored, and finally
                                        // still closes the dialog.
                                        levelResetedListener.reseted();
                                    } catch (Exception e) {

                                    } finally {
                                        dismiss();
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Cancelling or quitting the confirm dialog leaves this dialog open and unchanged.
     */
    @Override
    public void onClickGenDialogBtnCancel() {

    }

    @Override
    public void onClickGenDialogBtnQuit() {

    }

    public interface LevelResetedListener {
        void reseted();
    }
}
