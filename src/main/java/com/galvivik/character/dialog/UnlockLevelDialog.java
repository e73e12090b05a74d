/*
 * Spends 100 coins from the default shared preferences to unblock the world passed to setParams,
 * and saves it with UtilsDB.updateWorld. onCreateView reads the balance once and shows either the
 * unlock button or a button that leads to ShopActivity. After an unlock, that same shop button is
 * relabelled. Through the unlock flag it then calls onReloadWorld and closes. The quit image also
 * calls onReloadWorld before dismissing.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.galvivik.character.db.UtilsDB;
import com.galvivik.character.model.WorldEntity;
import com.galvivik.character.shop.ShopActivity;
import com.galvivik.scratch.character.quiz.R;

/**
 * Unlocks a world for 100 coins. setParams must be called before showing, because the world and
 * listener are used without null checks. A dialog that the framework restores without them, after
 * a rotation, closes at once.
 */
public class UnlockLevelDialog extends DialogFragment {


    private WorldEntity worldEntity;
    private OnCloseDialogUnlockListener onCloseDialogUnlockListener;
    /**
     * Set only after a successful unlock; it switches btnGetMoreCoinsUnlock from opening the shop
     * to reloading the world.
     */
    private boolean unlock = false;

    public interface OnCloseDialogUnlockListener {
        /**
         * Called when the dialog closes through the quit image or after an unlock, but not when it
         * sends the player to the shop.
         */
        void onReloadWorld();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (worldEntity == null) dismiss();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_unlock_level, container, false);

        getDialog().getWindow().setBackgroundDrawableResource(R.color.transparent);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        final Button btnGetMoreCoinsUnlock = v.findViewById(R.id.btnGetMoreCoinsUnlock);

        final TextView txtBasic = v.findViewById(R.id.txtBasic);
        final TextView txtCoins = v.findViewById(R.id.txtCoinsDialog);
        final int coins;


        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The balance is read once, and the unlock click reuses this captured value.
        coins = prefs.getInt("pref_coins",0);

        final View ly_coins_unlock = v.findViewById(R.id.ly_coins_unlock);

        txtCoins.setText(Integer.toString(coins) + " " + getString(R.string.coins));

        final Button btnUnlockDialog = v.findViewById(R.id.btnUnlockDialog);

        // Exactly one of the two buttons is visible at first: the unlock button at 100 coins or
        // more, and the get-more-coins button below that.
        if (coins < 100) {
            btnUnlockDialog.setVisibility(View.GONE);
        } else {
            btnGetMoreCoinsUnlock.setVisibility(View.GONE);
        }

        v.findViewById(R.id.imgQuit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseDialogUnlockListener.onReloadWorld();
                dismiss();
            }
        });

        btnUnlockDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coins >= 100) {
                    // apply stores the new balance asynchronously; for example, 130 coins become
                    // 30. The world is unblocked and saved in the same tap.
                    prefs.edit().putInt("pref_coins", coins - 100).apply();
                    worldEntity.setBlock(false);
                    UtilsDB.updateWorld(getActivity(), worldEntity);
                    // The shop button is reused as the confirmation button and the unlock button
                    // is hidden, so this view cannot charge twice.
                    btnGetMoreCoinsUnlock.setVisibility(View.VISIBLE);
                    btnGetMoreCoinsUnlock.setText(com.galvivik.lib.R.string.ok);
                    ly_coins_unlock.setVisibility(View.GONE);
                    btnUnlockDialog.setVisibility(View.GONE);
                    txtBasic.setText(getString(R.string.unlock_level));
                    unlock = true;
                }
            }
        });

        btnGetMoreCoinsUnlock.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (unlock) {
                    onCloseDialogUnlockListener.onReloadWorld();
                    dismiss();
                } else {
                    Intent intent = new Intent(getActivity(), ShopActivity.class);
                    startActivity(intent);
                    dismiss();
                }
            }
        });

        return v;
    }


    /**
     * Only stores the two references, which the click handlers and onCreate read later.
     */
    public void setParams(WorldEntity worldEntity, OnCloseDialogUnlockListener onCloseDialogUnlockListener) {
        this.worldEntity = worldEntity;
        this.onCloseDialogUnlockListener = onCloseDialogUnlockListener;
    }
}
