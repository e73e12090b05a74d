/*
 * A non-cancelable dialog shows a coins text and offers an OK button and a close image. Both the
 * button and the image call the optional CongratsListener and then dismiss. showDialog is the
 * entry point: it creates the fragment, stores coins and the listener in fields, and shows it.
 * onCreateView reads coins once, when the view is inflated.
 */
package com.galvivik.character.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galvivik.scratch.character.quiz.R;

public class CongratsDialog extends DialogFragment {

    /**
     * Read only in onCreateView, so calling setCoins after the view exists does not change the
     * text on screen.
     */
    private String coins;

    //interface para comunicar datos con la activity
    private CongratsListener congratsListener;

    public void setCoins(String coins) {
        this.coins = coins;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_congrats, container, false);

        // A transparent window lets the layout's own background shape the dialog. The title
        // feature has to be requested before the dialog's content is set, which is why it happens
        // during view creation.
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button btnOkCongrats = view.findViewById(R.id.btnOkCongrats);
        View x_close = view.findViewById(R.id.imgQuit);

        TextView txtLevelBottom = view.findViewById(R.id.txtLevelBottom);

        txtLevelBottom.setText(coins);

        btnOkCongrats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissThis();
            }
        });

        x_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissThis();
            }
        });

        return view;
    }

    private void setParameters(String coins, CongratsListener listener) {
        this.coins = coins;
        this.congratsListener = listener;
    }

    /**
     * setCancelable(false) blocks back presses and outside taps, so only the two views close the
     * dialog. An IllegalStateException from show, for example after the activity has saved its
     * state, is swallowed, and the unshown instance is still returned.
     */
    public static CongratsDialog showDialog(FragmentActivity activity, String coins, CongratsListener listener) {
        CongratsDialog dialog = new CongratsDialog();
        dialog.setParameters(coins,listener);
        dialog.setCancelable(false);

        try {
            dialog.show(activity.getSupportFragmentManager(), "dialog_fragment");
        } catch (IllegalStateException e) {
        }

        return dialog;
    }

    /**
     * The listener is notified before dismissing. Errors from dismiss are ignored, so the listener
     * still fires even if the fragment can no longer be dismissed.
     */
    private void dismissThis() {
        if (congratsListener != null) {
            congratsListener.onClickClose();
        }

        try {
            dismiss();
        } catch (Exception e) {
        }
    }

    public interface CongratsListener {
        void onClickClose();
    }
}
