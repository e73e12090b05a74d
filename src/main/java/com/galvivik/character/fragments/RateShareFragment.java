/*
 * Shows the rate and share rows, a link to the shop and the coin counter. Rate and share hand off
 * to GalvivikLib, and the shop row starts ShopActivity. onResume refreshes the coins and hides the
 * more-coins block when the Amazon flag is on.
 */
package com.galvivik.character.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.galvivik.character.shop.ShopActivity;
import com.galvivik.character.utils.Utils;
import com.galvivik.lib.GalvivikLib;
import com.galvivik.scratch.character.quiz.R;

public class RateShareFragment extends Fragment {

	/**
	 * Root view kept so that onResume and setAmazon can look up the coin text and the more-coins
	 * block again.
	 */
	private View v;
	
	public RateShareFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_rate_share, container, false);
		
		// The coin count is set when the view is created and again on each resume.
		Utils.setCoins(v.findViewById(R.id.txtCoins), getActivity());

		v.findViewById(R.id.ly_rating).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GalvivikLib.showRate(getActivity(), getString(R.string.app_name), R.drawable.ic_launcher);
			}
		});

		v.findViewById(R.id.ly_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GalvivikLib.share(getActivity(), getString(R.string.app_name), getString(R.string.share_text));
			}
		});

		v.findViewById(R.id.onClickShop).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ShopActivity.class);
				startActivity(intent);
			}
		});

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Repeats the onCreateView update, so a count changed while another screen was in front
		// shows on return.
		Utils.setCoins(v.findViewById(R.id.txtCoins), getActivity());

		setAmazon();
	}

	/**
	 * Only ever hides the block; it is never made visible again for this view.
	 */
	private void setAmazon() {
		if (GalvivikLib.isAmazonOn()){
			v.findViewById(R.id.include_ly_more_coins).setVisibility(View.GONE);
		}
	}
	
}
