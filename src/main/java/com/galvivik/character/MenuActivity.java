/*
 * Hosts the main menu fragment, drives the banner ad through AdsSelector, seeds the starting coin
 * balance and routes back presses. onCreate adds the menu fragment, starts ad setup whose callback
 * shows the banner, then seeds coins. onResume records the launch time and asks GalvivikLib for
 * its cookie and rate prompts, and onDestroy releases the banner.
 */
package com.galvivik.character;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.galvivik.character.fragments.MenuFragment;
import com.galvivik.character.utils.Utils;
import com.galvivik.lib.AdsSelector;
import com.galvivik.lib.GalvivikLib;
import com.galvivik.scratch.character.quiz.R;

public class MenuActivity extends FragmentActivity {
    public static final int RC_MAIN_ACTIVITY = 10001;
    public static final int RC_HOW_TO_PLAY =   10002;
    public static final String TAG = "MenuActivity";
    public static final String MENU_FRAGMENT = "MenuFragment";
    public static final String NEW_GAME_FRAGMENT = "NewGameFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        // Only on a fresh start; after recreation the fragment manager restores the menu fragment
        // itself, so adding it again would stack a duplicate.
        if(savedInstanceState==null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.content_frame, new MenuFragment(), MENU_FRAGMENT);
            transaction.addToBackStack(MENU_FRAGMENT);
            transaction.commit();
        }
        AdsSelector.getInstance().initAdmob(this, "pref_remove_ads", getString(R.string.admob_id_banner_game), new AdsSelector.OnInitCompleteListener() {
            @Override
            public void onInitCompleteListener() {
                AdsSelector.getInstance().showBanner(MenuActivity.this);
            }
        });
        ifItsFirstLaunch();
    }

    private void ifItsFirstLaunch() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int coins = preference.getInt("pref_coins", -10);
        // -10 marks an absent key: on the first run the read returns -10 and the balance is set to
        // 15, while any stored value, including 0, is left as it is.
        if (coins == -10) {
            preference.edit().putInt("pref_coins", 15).apply();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(MENU_FRAGMENT);
        // Back on the visible menu opens the quit prompt; on any other screen it returns to the
        // menu through Utils.
        if (currentFragment != null && currentFragment.isVisible()) {
            GalvivikLib.showQuitApps(this);
        } else {
            Utils.setMenuFragment(getSupportFragmentManager());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdsSelector.getInstance().destroyBanner(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Overwritten on every resume, so it holds the latest time the activity came to the
        // foreground, in epoch milliseconds.
        preference.edit().putLong("PREF_TIME_LAST_LAUNCH", System.currentTimeMillis()).apply();
        GalvivikLib.showCookiesView(this);
        GalvivikLib.tryToShowRate(this, getString(R.string.app_name), R.drawable.ic_launcher);
        AdsSelector.getInstance().resumeBanner(this);
    }
}
