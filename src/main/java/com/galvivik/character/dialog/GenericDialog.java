/*
 * The layout depends on btn2Text. When it is null, one OK button labelled btn1Text is shown.
 * Otherwise that button is hidden and a two-button row appears, with btn1Text on OK and btn2Text
 * on cancel. Every button and the close image call the matching listener method, when a listener
 * is set, and then dismiss.
 */
package com.galvivik.character.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.character.interfaces.GenericDialogListener;
import com.galvivik.scratch.character.quiz.R;

/**
 * Message dialog with one or two buttons. The texts and listener are read once in onCreateView, so
 * setTextsAndListener must run before it is shown.
 */
public class GenericDialog extends DialogFragment {

    private String mainText;
    /**
     * Labels the OK button in both modes; it goes on btn1Ok or btn2Ok depending on which one is
     * visible.
     */
    private String btn1Text;
    private String btn2Text;

    //interface para comunicar datos con la activity
    private GenericDialogListener genericDialogListener;

    public void setTextsAndListener(String mainText, String btn1Text, String btn2Text,
                                    GenericDialogListener genericDialogListener) {
        this.genericDialogListener = genericDialogListener;
        this.btn1Text = btn1Text;
        this.btn2Text = btn2Text;
        this.mainText = mainText;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = inflater.inflate(R.layout.dialog_generic, container, false);

        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        final Button btn1Ok = dialogView.findViewById(R.id.btn1Ok);
        final Button btn2Ok = dialogView.findViewById(R.id.btn2Ok);
        final Button btn2Cancel = dialogView.findViewById(R.id.btn2Cancel);
        final ImageView imgQuit = dialogView.findViewById(R.id.imgQuit);

        TextView txtMain = dialogView.findViewById(R.id.txtMain);
        txtMain.setText(mainText);

        View lyTwoButtons = dialogView.findViewById(R.id.ly_two_buttons);

        // For example, ("Reset?", "OK", "Cancel", l) shows two buttons, while ("Saved", "OK",
        // null, l) shows only btn1Ok; an empty non-null btn2Text still selects the two-button row.
        if (btn2Text != null) {
            btn1Ok.setVisibility(View.GONE);
            lyTwoButtons.setVisibility(View.VISIBLE);

            // btn1Text goes on btn2Ok rather than btn1Ok, because btn1Ok is hidden in this branch.
            btn2Ok.setText(btn1Text);
            btn2Cancel.setText(btn2Text);

            btn2Ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (genericDialogListener != null) {
                        genericDialogListener.onClickGenDialogBtnOk();
                    }

                    dismiss();
                }
            });

            btn2Cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (genericDialogListener != null) {
                        genericDialogListener.onClickGenDialogBtnCancel();
                    }

                    dismiss();
                }
            });

        } else {
            // Both visibilities are set explicitly, so the result does not depend on the layout's
            // defaults.
            btn1Ok.setVisibility(View.VISIBLE);
            lyTwoButtons.setVisibility(View.GONE);

            btn1Ok.setText(btn1Text);
            btn1Ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (genericDialogListener != null) {
                        genericDialogListener.onClickGenDialogBtnOk();
                    }

                    dismiss();
                }
            });
        }

        // The close image is wired in both modes and reports quit rather than cancel, so a
        // listener can tell closing apart from declining.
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
