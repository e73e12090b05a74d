package com.galvivik.character;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.galvivik.character.interfaces.LoadGameListener;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.utils.Game;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** Shared steps of the tests: a fresh process state, waiting on background work, a created game. */
public class TestSupport {

	/** A new process: no cached game, nothing selected. */
	public static void newProcess() throws Exception {
		Field instance = Game.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Game.WORLD_SELECTED = 0;
		Game.LEVEL_SELECTED = 0;
		Game.SUBLEVEL_SELECTED = 0;
	}

	/** Runs the main looper and lets background threads work until the condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** Creates and loads the game as the splash screen does, and returns it. */
	public static GameEntity createGame(Context context) throws Exception {
		final boolean[] loaded = {false};
		Game.getInstance().loadGame(context, new LoadGameListener() {
			@Override
			public void onProgress(int percent) {
			}

			@Override
			public void onGameLoaded(Integer gameStatus) {
				loaded[0] = true;
			}
		});
		waitFor(() -> loaded[0]);
		final GameEntity[] game = {null};
		Game.getInstance().getGameEntity(context, entity -> game[0] = entity);
		return game[0];
	}

	/** One number read from the game's database. */
	public static int queryInt(Context context, String sql, String... args) {
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("game.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		     Cursor cursor = db.rawQuery(sql, args)) {
			cursor.moveToFirst();
			return cursor.getInt(0);
		}
	}

	public static void setCoins(Context context, int coins) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_coins", coins).commit();
	}

	public static int coins(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("pref_coins", 0);
	}
}
