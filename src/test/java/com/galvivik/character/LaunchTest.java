/*
 * Checks start-up through SplashActivity. The first start builds the stored game and its progress
 * bar, waits out the splash, asks for consent, and then opens the menu with 15 coins. A second
 * start loads the stored game in the same order, and every picture of a new game has an asset and
 * its own name. Because part of the work finishes outside the main looper, the tests poll with
 * waitFor or loop on real sleeps.
 */
package com.galvivik.character;

import static com.galvivik.character.TestSupport.newProcess;
import static com.galvivik.character.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galvivik.character.fragments.MenuFragment;
import com.galvivik.character.model.SubLevelEntity;
import com.galvivik.character.model.WorldEntity;
import com.galvivik.character.model.LevelEntity;
import com.galvivik.character.utils.Arrays;
import com.galvivik.character.utils.Constants;
import com.galvivik.character.utils.Game;
import com.galvivik.lib.consent.ConsentActivity;
import com.galvivik.scratch.character.quiz.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		newProcess();
		context = RuntimeEnvironment.getApplication();
	}

	private SplashActivity startSplash() {
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	@Test
	public void firstStartCreatesTheGameThenConsentThenMenuWithFifteenCoins() throws Exception {
		SplashActivity splash = startSplash();
		ProgressBar bar = splash.findViewById(R.id.progressBarSplash);
		// The bar's 972 steps match the 972 distinct picture positions counted below.
		waitFor(() -> PreferenceManager.getDefaultSharedPreferences(context).getBoolean(Constants.PREF_DB_1_0_LOADED, false)
				&& bar.getProgress() == 972);
		assertEquals(972, bar.getMax());
		// 972 pictures over 36 levels in 6 worlds is 27 pictures per level and 6 levels per world.
		assertEquals(972, count("SELECT COUNT(DISTINCT position_sublevel) FROM table_sublevel"));
		assertEquals(36, count("SELECT COUNT(*) FROM table_level"));
		assertEquals(6, count("SELECT COUNT(*) FROM table_world"));

		// the consent screen waits for the 1.5 s splash
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
		// After 1.4 s of the 1.5 s splash, nothing has been started yet.
		assertNull(shadowOf(splash).peekNextStartedActivityForResult());
		ShadowActivity.IntentForResult consent = null;
		// Each pass moves the looper 100 ms and sleeps 10 ms of real time, so work off the main
		// thread can post back; the loop stops as soon as the consent request appears.
		for (int i = 0; i < 6000 && consent == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(10);
			consent = shadowOf(splash).getNextStartedActivityForResult();
		}
		assertNotNull(consent);
		assertEquals(ConsentActivity.class.getName(), consent.intent.getComponent().getClassName());

		// outside the EU the consent stand-in answers at once
		Activity consentActivity = Robolectric.buildActivity(ConsentActivity.class, consent.intent).setup().get();
		assertTrue(consentActivity.isFinishing());
		// Handing the consent screen's result code back to the splash makes it start the menu and
		// finish.
		shadowOf(splash).receiveResult(consent.intent, shadowOf(consentActivity).getResultCode(), null);
		Intent menu = shadowOf(splash).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MenuActivity menuActivity = Robolectric.buildActivity(MenuActivity.class, menu).setup().get();
		Fragment fragment = menuActivity.getSupportFragmentManager().findFragmentByTag(MenuActivity.MENU_FRAGMENT);
		assertTrue(fragment instanceof MenuFragment && fragment.isVisible());
		assertEquals(15, TestSupport.coins(context));
	}

	@Test
	public void secondStartLoadsTheStoredGame() throws Exception {
		// Positions are recorded before the restart; the loaded game must list the same positions
		// in the same order.
		List<Integer> created = positions(TestSupport.createGame(context).worldEntityList);

		newProcess();
		SplashActivity splash = startSplash();
		ProgressBar bar = splash.findViewById(R.id.progressBarSplash);
		waitFor(() -> bar.getProgress() == 972);
		// A one-element array lets the callback set the result, and waitFor polls until it has
		// been delivered.
		final List<Integer>[] loaded = new List[1];
		Game.getInstance().getGameEntity(context, game -> loaded[0] = positions(game.worldEntityList));
		waitFor(() -> loaded[0] != null);
		assertEquals(created, loaded[0]);
		// Loading the stored game adds no rows to the table.
		assertEquals(972, count("SELECT COUNT(*) FROM table_sublevel"));
	}

	@Test
	public void everyPictureOfANewGameHasItsImageAndItsOwnName() throws Exception {
		List<Integer> positions = positions(TestSupport.createGame(context).worldEntityList);
		// There are 973 names for 972 positions because position p uses name p + 1; the set check
		// proves all of them differ.
		assertEquals(973, Arrays.LOGO_NAME_ICONS.length);
		assertEquals(973, new HashSet<>(java.util.Arrays.asList(Arrays.LOGO_NAME_ICONS)).size());
		Set<Integer> distinct = new HashSet<>(positions);
		assertEquals(972, distinct.size());
		for (int position : positions) {
			// Each position is in range, and its asset opens and yields at least one byte.
			assertTrue(position >= 0 && position < 972);
			try (InputStream in = context.getAssets().open("drawable/logo_" + (position + 1) + ".png")) {
				assertTrue(in.read() >= 0);
			}
		}
	}

	/**
	 * The list is flattened by world, then level, then sub-level, so comparing lists also compares
	 * order.
	 */
	private static List<Integer> positions(WorldEntity[] worlds) {
		List<Integer> positions = new ArrayList<>();
		for (WorldEntity world : worlds) {
			for (LevelEntity level : world.levelEntityList) {
				for (SubLevelEntity subLevel : level.subLevelEntityList) {
					positions.add(subLevel.position);
				}
			}
		}
		return positions;
	}

	private int count(String sql) {
		return TestSupport.queryInt(context, sql);
	}
}
