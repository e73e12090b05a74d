/*
 * Helper statics for the game screens: showing the menu fragment and a generic dialog, loading PNG
 * images from assets, showing and adding to the coin total in default SharedPreferences, and
 * totalling stars or score. The star and score totals get the GameEntity through the Game
 * singleton, so they return their result through a listener, which may run only after the game is
 * loaded from the database.
 */
package com.galvivik.character.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galvivik.character.dialog.GenericDialog;
import com.galvivik.character.fragments.MenuFragment;
import com.galvivik.character.interfaces.GameEntityListener;
import com.galvivik.character.interfaces.GameScoreListener;
import com.galvivik.character.interfaces.GenericDialogListener;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.model.LevelEntity;
import com.galvivik.character.model.WorldEntity;
import com.galvivik.scratch.character.quiz.R;

import java.io.BufferedInputStream;
import java.io.IOException;

public class Utils {


	/**
	 * Sets the menu fragment to the FragmenManager
	 *
	 * @param fragmentManager
	 */
	public static void setMenuFragment(FragmentManager fragmentManager) {
		// Runs queued transactions first so findFragmentByTag also sees a MenuFragment whose
		// commit is still pending; without it a second menu could be created.
		fragmentManager.executePendingTransactions();
		Fragment menuFragment = fragmentManager.findFragmentByTag("MenuFragment");

		// Both branches add a "MenuFragment" back stack entry, so each call adds one entry, and
		// the else branch reuses the existing instance instead of creating a new one.
		if (menuFragment == null) { // 1a vez q se muestra el menú
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			MenuFragment fragment = new MenuFragment();
			fragmentTransaction.replace(R.id.content_frame, fragment, "MenuFragment");
			fragmentTransaction.addToBackStack("MenuFragment");

			fragmentTransaction.commit();
		} else {
			fragmentManager.beginTransaction().replace(R.id.content_frame, menuFragment, "MenuFragment").addToBackStack("MenuFragment").commit();
		}
	}

	public static void setGenericDialog(String mainText, String btn1Text, String btn2Text, GenericDialogListener genericDialogListener, FragmentManager fragmentManager) {
		GenericDialog dialog = new GenericDialog();

		// A non-cancelable DialogFragment ignores the back key and outside touches.
		dialog.setCancelable(false); //esto lo puedes poner false para que no se quite nada mas que tomando
		// el boton
		dialog.setTextsAndListener(mainText, btn1Text, btn2Text, genericDialogListener);
		dialog.show(fragmentManager, "dialog_fragment");

	}

	/**
	 * Builds the path as drawable/<filename>.png inside assets, so "logo3" opens
	 * "drawable/logo3.png"; a missing file throws IOException.
	 */
	public static Drawable getAssetImage(Context context, String filename) throws IOException {
		AssetManager assets = context.getResources().getAssets();

		BufferedInputStream buffer = new BufferedInputStream((assets.open("drawable/" + filename + ".png")));
	    Bitmap bitmap = BitmapFactory.decodeStream(buffer);
	    buffer.close();

	    return new BitmapDrawable(context.getResources(), bitmap);
	}

	public static void setCoins(TextView coinsTextView, Activity activity){
		// Reads 0 when no coin total has been stored yet.
		int totalCoins = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getInt(Constants.PREF_COINS, 0);

		coinsTextView.setText(Integer.toString(totalCoins));
	}


	/**
	 * Sums the stars of every level in every world. Any exception inside the sum is caught, and
	 * the listener is then not called.
	 */
	public static void calculateGameStars(Context context, final GameScoreListener  gameScoreListener){
		Game.getInstance().getGameEntity(context, new GameEntityListener() {
			@Override
			public void onGameEntityGot(GameEntity gameEntity) {
				try{
					int totalStars = 0;
					for (WorldEntity worldEntity: gameEntity.worldEntityList) {
						for (LevelEntity levelEntity : worldEntity.levelEntityList) {
							totalStars += levelEntity.stars;
						}
					}

					gameScoreListener.onGameScoreGot(totalStars);

				}catch (Exception e){
				}

			}
		});
	}

	/**
	 * Like calculateGameStars but sums level scores, with no exception handling around the loop.
	 */
	public static void gameScore(Context context, final GameScoreListener  gameScoreListener){
		Game.getInstance().getGameEntity(context, new GameEntityListener() {
			@Override
			public void onGameEntityGot(GameEntity gameEntity) {
				int totalScore = 0;
				for (WorldEntity worldEntity: gameEntity.worldEntityList) {
					for (LevelEntity levelEntity : worldEntity.levelEntityList) {
						totalScore += levelEntity.score;
					}
				}

				gameScoreListener.onGameScoreGot(totalScore);
			}
		});


	}

	/**
	 * Runs synchronously on the given world, with no lookup through the Game singleton.
	 */
	public static int worldScore(WorldEntity worldEntity){
		int score = 0;
		for (LevelEntity levelEntity : worldEntity.levelEntityList) {
			score += levelEntity.score;
		}

		return score;
	}

	public static int worldLogosCompleted(WorldEntity worldEntity){
		int score = 0;
		for (LevelEntity levelEntity : worldEntity.levelEntityList) {
			score += levelEntity.logosCompleted;
		}

		return score;
	}

	public static int worldLogosFailed(WorldEntity worldEntity){
		int score = 0;
		for (LevelEntity levelEntity : worldEntity.levelEntityList) {
			score += levelEntity.logosFailed;
		}

		return score;
	}

	/**
	 * Add @param coins coins to our total coins
	 *
	 * @param coins  int with the number of coins to add
	 * @param context
	 */
	public static void addCoins(int coins, Context context){
		// Read-modify-write on the stored total: 120 stored plus 30 gives 150, and a negative
		// argument subtracts. apply() updates the in-memory value at once and writes to disk in
		// the background.
		SharedPreferences sharePref = PreferenceManager.getDefaultSharedPreferences(context);
		int totalCoins = sharePref.getInt(Constants.PREF_COINS, 0);

		sharePref.edit().putInt(Constants.PREF_COINS, totalCoins + coins).apply();
	}
}
