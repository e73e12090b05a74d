/*
 * Offers ad removal in exchange for 100 coins kept in the default shared preferences. onCreateView
 * reads the coin balance once, and that balance decides the button shown: the purchase button at
 * 100 coins or more, otherwise a button that opens ShopActivity. The purchase button works in two
 * steps tracked by isBought. The first tap spends the coins and sets pref_remove_ads, and the
 * second tap dismisses the dialog and restarts MenuActivity.
 */
package com.galvivik.character.dialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.character.MenuActivity;
import com.galvivik.character.shop.ShopActivity;
import com.galvivik.scratch.character.quiz.R;

public class RemoveAdsDialog extends DialogFragment {

    /**
     * False until the first purchase tap; it is reset in every onCreateView, so a recreated view
     * starts again at the purchase step.
     */
    private boolean isBought;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.dialog_ads, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Button button = v.findViewById(R.id.btnGetMoreCoinsBrush);
        final ImageView imgQuit = v.findViewById(R.id.imgQuit);
        final Button btnGetItBrush = v.findViewById(R.id.btnGetItBrush);
        final View lyCoinsDoubleBrush = v.findViewById(R.id.lyCoinsDoubleBrush);
        final TextView txtDoubleBrushModifiable = v.findViewById(R.id.txtDoubleBrushModifiable);
        final TextView txtCoins = v.findViewById(R.id.txtCoinsDialog);

        final int coins;

        isBought = false;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The balance is read once, and the click handlers use this captured value rather than
        // reading it again.
        coins = prefs.getInt("pref_coins",0);

        txtCoins.setText(Integer.toString(coins) + " " + getString(R.string.coins));

        if (coins >= 100) {
            button.setVisibility(View.GONE);
            btnGetItBrush.setVisibility(View.VISIBLE);
        } else {
            button.setVisibility(View.VISIBLE);
            btnGetItBrush.setVisibility(View.GONE);
        }

        imgQuit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        btnGetItBrush.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isBought) {
                    isBought = true;
                    // The new balance comes from the captured value, so 150 coins become 50.
                    // commit writes each value synchronously before the view switches to the
                    // confirmation text.
                    int coinAux = coins - 100;
                    prefs.edit().putInt("pref_coins", coinAux).commit();
                    prefs.edit().putBoolean("pref_remove_ads", true).commit();
                    lyCoinsDoubleBrush.setVisibility(View.GONE);
                    btnGetItBrush.setText(com.galvivik.lib.R.string.ok);
                    txtDoubleBrushModifiable.setText(getString(R.string.ads_4));
                }
                else {
                    // Second tap: closes the dialog, starts MenuActivity and finishes the current
                    // activity.
                    dismiss();
                    Intent intent = new Intent(getActivity(), MenuActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShopActivity.class);
                startActivity(intent);
                dismiss();
            }
        });

        return v;
    }
}
