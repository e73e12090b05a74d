/*
 * A menu dialog with a sound toggle, the btnMenuNoExit button and a close image. The sound state
 * lives in the default SharedPreferences under "pref_sound_on" and counts as on when the key is
 * absent. The speaker icon is set from that value on creation and flipped together with the stored
 * value on each click. The btnMenuNoExit button reports onClickGenDialogBtnOk and the close image
 * reports onClickGenDialogBtnQuit, and each then dismisses. The listener is optional, so it must
 * be set before a click for that click to be reported.
 */
package com.galvivik.character.dialog;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.character.interfaces.GenericDialogListener;
import com.galvivik.scratch.character.quiz.R;

public class GameMenuDialog extends DialogFragment {

    //interface para comunicar datos con la activity
    private GenericDialogListener genericDialogListener;

    public void setGenericDialogListener(GenericDialogListener genericDialogListener) {
        this.genericDialogListener = genericDialogListener;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_exit_game, container, false);

        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final ImageButton btnSound = dialogView.findViewById(R.id.btnSound);
        final Button btnNoExit = dialogView.findViewById(R.id.btnMenuNoExit);
        final ImageView imgQuit = dialogView.findViewById(R.id.imgQuit);

        // Built from getActivity(), so the fragment must be attached when its view is created.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs.getBoolean("pref_sound_on", true)) {
            btnSound.setImageResource(R.drawable.ic_speaker);
        } else {
            btnSound.setImageResource(R.drawable.ic_speaker_off);
        }

        btnSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The preference is read again on every click rather than kept in a local flag, so
                // the icon and the stored value stay in step even if another screen changes the
                // key. apply() saves asynchronously.
                if (prefs.getBoolean("pref_sound_on", true)) {
                    btnSound.setImageResource(R.drawable.ic_speaker_off);
                    prefs.edit().putBoolean("pref_sound_on", false).apply();
                } else {
                    btnSound.setImageResource(R.drawable.ic_speaker);
                    prefs.edit().putBoolean("pref_sound_on", true).apply();
                }
            }
        });

        btnNoExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listener runs before dismiss, so it sees the dialog still attached.
                if (genericDialogListener != null) {
                    genericDialogListener.onClickGenDialogBtnOk();
                }

                dismiss();
            }
        });

        imgQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (genericDialogListener != null) {
                    genericDialogListener.onClickGenDialogBtnQuit();
                }

                dismiss();
            }
        });

        return dialogView;
    }
}
