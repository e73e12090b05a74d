/*
 * Runs the settings screen: a sound checkbox stored in default shared preferences under
 * pref_sound_on, rows that open the instructions, email and the shop, a privacy consent row, and
 * the coin counter. All wiring happens in onCreateView. onResume only hides the more-coins block
 * when the Amazon flag is on.
 */
package com.galvivik.character.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.galvivik.character.HowToPlayActivity;
import com.galvivik.character.shop.ShopActivity;
import com.galvivik.character.utils.Utils;
import com.galvivik.lib.GalvivikLib;
import com.galvivik.lib.consent.ConsentActivity;
import com.galvivik.scratch.character.quiz.R;

public class SettingsFragment extends Fragment {
	
	private View v;
	
	public SettingsFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_settings, container, false);
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Sound counts as on when the preference has never been written.
		final boolean soundOn = prefs.getBoolean("pref_sound_on", true);
		final CheckBox checkBox = v.findViewById(R.id.checkBoxSound);
		if(soundOn)
		{
			checkBox.setChecked(true);
		}
		else
		{
			checkBox.setChecked(false);
		}
		// The listener is attached after the initial setChecked, so loading the stored state does
		// not write it straight back. apply saves in the background without blocking the UI
		// thread.
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(
					CompoundButton compoundButton, boolean isChecked) {
				if(isChecked)
				{
					prefs.edit().putBoolean("pref_sound_on", true).apply();
				}
				else
				{
					prefs.edit().putBoolean("pref_sound_on", false).apply();
				}
			}
		});

		// The coin count is set only when the view is created. Unlike RateShareFragment, it is not
		// refreshed in onResume.
		Utils.setCoins(v.findViewById(R.id.txtCoins), getActivity());

		v.findViewById(R.id.lySettInstructions).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Plain startActivity, not for a result, so leaving the instructions from here
				// does not start a game as it does from the menu.
				Intent intent = new Intent(getActivity(), HowToPlayActivity.class);
				startActivity(intent);
			}
		});
		
		v.findViewById(R.id.lySettMail).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GalvivikLib.sendEmail(getActivity(), "");
			}
		});

		v.findViewById(R.id.onClickShop).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ShopActivity.class);
				startActivity(intent);
			}
		});
		
		
		// The policy row is active only when ConsentActivity.isEu reports true. Otherwise it is
		// hidden, so it needs no listener.
		if (ConsentActivity.isEu(getActivity())){
			v.findViewById(R.id.lyPolicy).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConsentActivity.showConsentActivity(getActivity(), R.string.app_name, R.drawable.ic_launcher, true, true);

				}
			});
		}else {
			v.findViewById(R.id.lyPolicy).setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		setAmazon();
	}

	/**
	 * Nothing here makes the block visible again, so once hidden it stays hidden for this view.
	 */
	private void setAmazon() {

		if (GalvivikLib.isAmazonOn()){
			v.findViewById(R.id.include_ly_more_coins).setVisibility(View.GONE);
		}
	}


}
