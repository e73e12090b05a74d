/*
 * Runs the main menu: a coin counter, links to the shop, the rate/share screen, the settings
 * screen and the remove-ads dialog, a new-game entry and three difficulty buttons. Every
 * registered click goes through the single onClick switch. A new game goes through onClickNewGame,
 * which may first open the instructions activity. Its result comes back in onActivityResult, and
 * startGame then gives the home ad a chance before startGamePostHomeAd swaps in the game screen.
 * The difficulty is stored through the Game singleton, and setDifficulty redraws the button
 * colours from the stored value on each resume and on each difficulty click.
 */
package com.galvivik.character.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.galvivik.character.HowToPlayActivity;
import com.galvivik.character.MenuActivity;
import com.galvivik.character.dialog.RemoveAdsDialog;
import com.galvivik.character.interfaces.GenericDialogListener;
import com.galvivik.character.shop.ShopActivity;
import com.galvivik.character.utils.Game;
import com.galvivik.character.utils.Utils;
import com.galvivik.lib.GalvivikLib;
import com.galvivik.scratch.character.quiz.R;

public class MenuFragment extends Fragment implements GenericDialogListener, View.OnClickListener{
	
	public static final String TAG = "MenuFragment";
	
	/**
	 * Root view kept so that setAmazon can find its rows again on each resume.
	 */
	private View v;
	/**
	 * Assigned only in onCreateView, so setDifficulty must not run before the view exists.
	 */
	private Button btn_easy;
	private Button btn_normal;
	private Button btn_hard;

	private TextView txtCoins;

	public MenuFragment() {

	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.fragment_menu, container, false);
		
		v.findViewById(R.id.lyMenuRateShare).setOnClickListener(this);
		v.findViewById(R.id.lyMenuSettings).setOnClickListener(this);
		v.findViewById(R.id.lyMenuLeaderboard).setOnClickListener(this);
		v.findViewById(R.id.lyMenuRemoveAds_).setOnClickListener(this);
		v.findViewById(R.id.onClickNewGame).setOnClickListener(this);
		v.findViewById(R.id.onClickCoins).setOnClickListener(this);


		
		// Keeps this fragment instance across configuration changes. onCreateView still inflates a
		// fresh view each time, so the view fields are reassigned.
		setRetainInstance(true);
		

		((TextView) v.findViewById(R.id.txtTitleUp)).setText(getString(R.string.app_name));

		txtCoins = v.findViewById(R.id.txtCoins);

		GalvivikLib.setImageMoreApps(v.findViewById(R.id.imgMoreApps), getActivity());

		btn_easy = v.findViewById(R.id.btn_easy);
		btn_normal = v.findViewById(R.id.btn_normal);
		btn_hard = v.findViewById(R.id.btn_hard);

		btn_easy.setOnClickListener(this);
		btn_normal.setOnClickListener(this);
		btn_hard.setOnClickListener(this);

		
		return v;
	}

	/**
	 * Hides the coins, leaderboard and remove-ads rows when the Amazon flag is on. Nothing here
	 * makes them visible again, so once hidden they stay hidden for the life of this view.
	 */
	private void setAmazon() {

		if (GalvivikLib.isAmazonOn()) {
			v.findViewById(R.id.onClickCoins).setVisibility(View.GONE);
			v.findViewById(R.id.lyMenuLeaderboard).setVisibility(View.GONE);
			v.findViewById(R.id.lyMenuRemoveAds_).setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Refreshed on each resume, so a count changed while another screen was in front shows on
		// return.
		Utils.setCoins(txtCoins, getActivity());


		setAmazon();
		// Null stores nothing and only redraws the highlight from the saved difficulty.
		setDifficulty(null);
	}

	@Override
	public void onClickGenDialogBtnOk() {
		
	}

	@Override
	public void onClickGenDialogBtnCancel() {
		
	}

	@Override
	public void onClickGenDialogBtnQuit() {
		
	}
	
	@Override
	public void onClick(View view) {
		Fragment frag;
		switch (view.getId()) {
			case R.id.onClickCoins:
				startActivity(new Intent(getActivity(), ShopActivity.class));
				break;
			// Rate/share and settings replace the content frame without adding a back stack entry,
			// unlike the game screen in startGamePostHomeAd.
			case R.id.lyMenuRateShare:
				frag = new RateShareFragment();
				getFragmentManager().beginTransaction().replace(R.id.content_frame, frag).commit();
				break;
			case R.id.lyMenuSettings:
				frag = new SettingsFragment();
				getFragmentManager().beginTransaction().replace(R.id.content_frame, frag).commit();
				break;


			case R.id.onClickNewGame:
				onClickNewGame();
				break;
			case R.id.btn_easy:
				setDifficulty(Game.DIFFICULTY_EASY);
				break;
			case R.id.btn_normal:
				setDifficulty(Game.DIFFICULTY_NORMAL);
				break;
			case R.id.btn_hard:
				setDifficulty(Game.DIFFICULTY_HARD);
				break;

			case R.id.lyMenuRemoveAds_: {
				// The dialog opens only while pref_remove_ads is false, which is also the value
				// when it is unset. Once it is true, this click does nothing.
				boolean adsRemoved = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_remove_ads", false);
				if (!adsRemoved) {
					FragmentManager fm = getActivity().getSupportFragmentManager();
					RemoveAdsDialog removeAdsDialog = new RemoveAdsDialog();
					removeAdsDialog.setCancelable(true);
					removeAdsDialog.show(fm, "removeAdsDialog_fragment");
				}
				break;
			}
		}
	}

	public void onClickNewGame() {
		// The first new game goes through HowToPlayActivity. Its result, request RC_HOW_TO_PLAY,
		// then starts the game in onActivityResult.
		boolean shown = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pref_how_to_play_shown1", false);
		if (shown) {
			startGame();
		}else {
			Intent intent = new Intent(getActivity(), HowToPlayActivity.class);
			startActivityForResult(intent, MenuActivity.RC_HOW_TO_PLAY);
		}
	}

	public void startGame() {
		// A false return from showHomeAd starts the game screen at once. On a true return, this
		// method does not start the game itself.
		if (!GalvivikLib.showHomeAd(this)){
			startGamePostHomeAd();
		}
	}

	public void startGamePostHomeAd() {
		// The tag does two jobs. It finds an already added game fragment to reuse, and it names
		// the back stack entry. When no fragment has the tag, a new WorldsFragment is added under
		// the same tag. addToBackStack lets a back stack pop return to this menu.
		String tag = "NewGameFragment";
		Fragment frag = getActivity().getSupportFragmentManager().findFragmentByTag(tag);
		if (frag != null){
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag, tag).addToBackStack(tag).commit();
		}else {
			frag = new WorldsFragment();
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, frag, tag).addToBackStack(tag).commit();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored. For RC_HOW_TO_PLAY, leaving the instructions screen in any way
		// still starts the game.
		if (requestCode == MenuActivity.RC_MAIN_ACTIVITY){
			Utils.setMenuFragment(getActivity().getSupportFragmentManager());
		}
		if (requestCode == MenuActivity.RC_HOW_TO_PLAY){
			startGame();
		}
		// Request code 1953 starts the game the same way as RC_HOW_TO_PLAY.
		if (requestCode == 1953){
			startGame();
		}
	}

	/**
	 * Level is boxed so that null can mean "no change". Example: tapping Hard stores
	 * DIFFICULTY_HARD, greys all three buttons, then reads the value back and turns only btn_hard
	 * yellow. A stored value that matches none of the three cases leaves all three grey.
	 */
	private void setDifficulty(Integer level){
		if (level != null){
			Game.getInstance().setDifficulty(getActivity(), level);
		}
		unselectBtn(btn_easy);
		unselectBtn(btn_normal);
		unselectBtn(btn_hard);
		switch (Game.getInstance().getDifficulty(getActivity())) {
			case Game.DIFFICULTY_EASY:
				selectBtn(btn_easy);
				break;
			case Game.DIFFICULTY_NORMAL:
				selectBtn(btn_normal);
				break;
			case Game.DIFFICULTY_HARD:
				selectBtn(btn_hard);
				break;
		}
	}

	private void unselectBtn(Button button) {
		button.setTextColor(getResources().getColor(R.color.no_selected_difficulty));
	}

	private void selectBtn(Button button){
		button.setTextColor(getResources().getColor(R.color.new_yellow));
	}

}
