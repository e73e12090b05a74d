/*
 * Drives the world map under Robolectric: a game is created and loaded as at start-up, its
 * in-memory GameEntity is edited, then the menu's new-game button opens WorldsFragment, whose
 * ViewPager shows one WorldFragment per world. Tests click level and unlock buttons, then read
 * views, stored coins and rows of the game database, and check that progress survives a reloaded
 * game and that a recreated screen keeps its pages. Stored rows are awaited with waitFor, while
 * view checks only need the main looper idled after each click.
 */
package com.galvivik.character;

import static com.galvivik.character.TestSupport.newProcess;
import static com.galvivik.character.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.galvivik.character.db.UtilsDB;
import com.galvivik.character.fragments.WorldsFragment;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.model.LevelEntity;
import com.galvivik.character.shop.ShopActivity;
import com.galvivik.character.utils.Game;
import com.galvivik.scratch.character.quiz.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WorldsTest {

	private Context context;
	/**
	 * Kept so a test can recreate the menu; menu and worlds are reassigned by openWorlds and again
	 * after recreation.
	 */
	private ActivityController<MenuActivity> controller;
	private MenuActivity menu;
	private WorldsFragment worlds;

	@Before
	public void setUp() throws Exception {
		// Clears the cached Game so createGame loads a fresh one; pref_how_to_play_shown1 is then
		// marked shown before any menu opens.
		newProcess();
		context = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pref_how_to_play_shown1", true).commit();
	}

	@Test
	public void worldsShowSixPagesWithLevelsStarsTotalsAndUnlockByStars() throws Exception {
		// Levels and worlds are edited only in memory here; the pages read this same GameEntity,
		// so no database write is needed for them to show the changes.
		GameEntity game = TestSupport.createGame(context);
		// world 1: stars 3,2,1,0,3,3 = 12; world 2: 3,3,3,1 = 10; 22 in all opens worlds 2 and 3
		int[][] stars = {{3, 2, 1, 0, 3, 3}, {3, 3, 3, 1, 0, 0}};
		for (int w = 0; w < 2; w++) {
			for (int l = 0; l < 6; l++) {
				game.worldEntityList[w].levelEntityList[l].stars = stars[w][l];
			}
		}
		set(level(game, 0, 0), 100, 20, 7);
		set(level(game, 0, 1), 50, 10, 2);
		// Level 2 of world 1 is opened and level 3 is not, so lock 2 is hidden and lock 3 shown.
		level(game, 0, 1).isBlock = 0;

		openWorlds();
		ViewPager pager = worlds.getView().findViewById(R.id.pager);
		assertEquals(6, pager.getAdapter().getCount());
		View first = page(0).getView();
		assertEquals("World 1", text(first, R.id.txtWorldBottom));
		assertStars(first, new int[][]{{R.id.imgStar1_1, R.id.imgStar1_2, R.id.imgStar1_3}, {R.id.imgStar2_1, R.id.imgStar2_2, R.id.imgStar2_3},
				{R.id.imgStar3_1, R.id.imgStar3_2, R.id.imgStar3_3}, {R.id.imgStar4_1, R.id.imgStar4_2, R.id.imgStar4_3}}, 3, 2, 1, 0);
		assertEquals(View.GONE, first.findViewById(R.id.imgBlock2).getVisibility());
		assertEquals(View.VISIBLE, first.findViewById(R.id.imgBlock3).getVisibility());
		// Totals sum the world's levels: score 100+50=150, right 20+10=30, wrong 7+2=9; the star
		// line adds both worlds, 12+10=22, over 108, which is 6 worlds × 6 levels × 3 stars, with
		// a trailing space.
		assertEquals("150", text(first, R.id.txtWorldScore));
		assertEquals("30", text(first, R.id.txtLogosCompletedWorld));
		assertEquals("9", text(first, R.id.txtLogosFailedWorld));
		assertEquals("22/108 ", text(first, R.id.txtStars));
		assertEquals(View.GONE, first.findViewById(R.id.ly_world_block).getVisibility());

		int[] dots = {R.id.imgDot0, R.id.imgDot1, R.id.imgDot2, R.id.imgDot3, R.id.imgDot4, R.id.imgDot5};
		// page(p) moves the pager, which sets WORLD_SELECTED and the highlighted dot; pages 0 to 2
		// are open at 22 stars, later ones show the stars needed, read from UNLOCK_WORLD_STARS one
		// index below the page.
		for (int p = 0; p < 6; p++) {
			View page = page(p).getView();
			assertEquals(p, Game.WORLD_SELECTED);
			for (int d = 0; d < 6; d++) {
				assertEquals(d == p ? R.drawable.ic_dot_select : R.drawable.ic_dot_no_select, drawableId(worlds.getView(), dots[d]));
			}
			assertEquals("World " + (p + 1), text(page, R.id.txtWorldBottom));
			assertEquals(p <= 2 ? View.GONE : View.VISIBLE, page.findViewById(R.id.ly_world_block).getVisibility());
			if (p > 2) {
				assertEquals(Integer.toString(Game.UNLOCK_WORLD_STARS[p - 1]), text(page, R.id.txtStarsNeeded));
			}
		}
	}

	@Test
	public void unlockTakesHundredCoinsAndStoresTheWorldOrOffersTheShop() throws Exception {
		TestSupport.createGame(context);
		// 100 coins is exactly what one unlock takes, so the balance falls to 0 and the third
		// world's dialog can no longer offer unlocking.
		TestSupport.setCoins(context, 100);
		openWorlds();
		View world2 = page(1).getView();
		assertEquals(View.VISIBLE, world2.findViewById(R.id.ly_world_block).getVisibility());
		world2.findViewById(R.id.btnUnlock).performClick();
		View dialog = dialog("unlockLevelDialog").getView();
		dialog.findViewById(R.id.btnUnlockDialog).performClick();
		assertEquals(0, TestSupport.coins(context));
		// Page index 1 is stored as WORLD_1; the row only appears after background work, hence
		// waitFor.
		waitFor(() -> intQuery("SELECT is_block_world FROM table_world WHERE id_world = ?", "WORLD_1") == 0);
		// With the world now unlocked, the page's lock overlay is hidden and the menu's coin
		// counter reads 0.
		dialog.findViewById(R.id.btnGetMoreCoinsUnlock).performClick();
		idle();
		assertEquals(View.GONE, world2.findViewById(R.id.ly_world_block).getVisibility());
		assertEquals("0", text(worlds.getView(), R.id.txtCoins));

		// no coins left: no unlock, the dialog sends to the shop
		View world3 = page(2).getView();
		world3.findViewById(R.id.btnUnlock).performClick();
		dialog = dialog("unlockLevelDialog").getView();
		// With 0 coins the unlock button is hidden and the other button starts ShopActivity
		// instead; the world stays locked and no coins move.
		assertEquals(View.GONE, dialog.findViewById(R.id.btnUnlockDialog).getVisibility());
		dialog.findViewById(R.id.btnGetMoreCoinsUnlock).performClick();
		Intent shop = shadowOf(menu).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(0, TestSupport.coins(context));
		assertEquals(View.VISIBLE, world3.findViewById(R.id.ly_world_block).getVisibility());
	}

	@Test
	public void levelDialogShowsProgressLockAndPlaysTheFirstUnansweredPicture() throws Exception {
		GameEntity game = TestSupport.createGame(context);
		set(level(game, 0, 0), 300, 10, 5);
		level(game, 0, 0).stars = 2;
		openWorlds();
		View world1 = page(0).getView();

		// Level 2 is still locked in a fresh game, so its dialog shows the lock and not the play
		// buttons.
		world1.findViewById(R.id.lySubWorld2).performClick();
		View locked = dialog("infoLevelDialog").getView();
		assertEquals(View.VISIBLE, locked.findViewById(R.id.ly_level_block).getVisibility());
		assertTrue(locked.findViewById(R.id.ly_buttons_info_level).getVisibility() != View.VISIBLE);
		locked.findViewById(R.id.imgQuit).performClick();
		idle();

		world1.findViewById(R.id.lySubWorld1).performClick();
		View info = dialog("infoLevelDialog").getView();
		// 10 right plus 5 wrong gives 15 of the 27 pictures answered; two stars light the second
		// star image and not the third.
		assertEquals("15/27", text(info, R.id.txtSubLevelsCompleted));
		assertEquals("300", text(info, R.id.txtScoreInfoLevel));
		assertEquals("10", text(info, R.id.txtLogosCompleted));
		assertEquals("5", text(info, R.id.txtLogosFailed));
		assertEquals(R.drawable.ic_rating, drawableId(info, R.id.imgStarInfoLeve2));
		assertEquals(R.drawable.ic_rating_off, drawableId(info, R.id.imgStarInfoLeve3));
		assertEquals(View.VISIBLE, info.findViewById(R.id.ly_buttons_info_level).getVisibility());

		info.findViewById(R.id.btnPlayLevel).performClick();
		Intent play = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), play.getComponent().getClassName());
		// Play selects the first unanswered picture: with 15 answered (indexes 0 to 14) that is
		// index 15.
		assertEquals(15, Game.SUBLEVEL_SELECTED);
		GameActivity gameActivity = Robolectric.buildActivity(GameActivity.class, play).setup().get();
		// The test waits until one of the six answer buttons shows the LOGO_NAME_ICONS name for
		// sublevel 15's position, showing that picture was opened.
		String name = com.galvivik.character.utils.Arrays.LOGO_NAME_ICONS[level(game, 0, 0).subLevelEntityList[15].position + 1];
		waitFor(() -> {
			for (int id : new int[]{R.id.btnResolve1, R.id.btnResolve2, R.id.btnResolve3, R.id.btnResolve4, R.id.btnResolve5, R.id.btnResolve6}) {
				if (name.equals(text(gameActivity.getWindow().getDecorView(), id))) return true;
			}
			return false;
		});
		assertTrue(!gameActivity.isFinishing());
	}

	@Test
	public void resetAsksThenZeroesTheLevelInMemoryAndDatabaseAndRedraws() throws Exception {
		GameEntity game = TestSupport.createGame(context);
		// World 2 is unblocked in memory only, so its level can be opened; the level itself is
		// written to the database so the reset has a stored row to zero.
		game.worldEntityList[1].isBlock = 0;
		LevelEntity level = level(game, 1, 0);
		set(level, 300, 20, 7);
		level.stars = 3;
		UtilsDB.updateLevel(context, level);
		waitFor(() -> intQuery("SELECT score_level FROM table_level WHERE id_level = ?", level.id) == 300);
		openWorlds();
		View world2 = page(1).getView();
		assertEquals(R.drawable.ic_rating, drawableId(world2, R.id.imgStar1_3));

		world2.findViewById(R.id.lySubWorld1).performClick();
		View info = dialog("infoLevelDialog").getView();
		assertEquals(View.GONE, info.findViewById(R.id.btnPlayLevel).getVisibility()); // all 27 answered

		// Cancel keeps everything
		info.findViewById(R.id.btnReset).performClick();
		View confirm = dialog("dialog_fragment").getView();
		confirm.findViewById(R.id.btn2Cancel).performClick();
		idle();
		assertEquals(300, level.score);
		assertTrue(dialog("infoLevelDialog").isAdded());

		info.findViewById(R.id.btnReset).performClick();
		confirm = dialog("dialog_fragment").getView();
		assertEquals(context.getString(R.string.reset_level), text(confirm, R.id.txtMain));
		// OK zeroes score, stars and answer counts in the shared LevelEntity and in table_level,
		// closes the level dialog and redraws the page, here to 0 score and 0/108 since no other
		// level had stars.
		confirm.findViewById(R.id.btn2Ok).performClick();
		waitFor(() -> menu.getSupportFragmentManager().findFragmentByTag("infoLevelDialog") == null
				&& intQuery("SELECT score_level + stars_level + logos_completed_level + logos_failed_level FROM table_level WHERE id_level = ?", level.id) == 0);
		assertEquals(0, level.score + level.stars + level.logosCompleted + level.logosFailed);
		assertEquals(R.drawable.ic_rating_off, drawableId(world2, R.id.imgStar1_1));
		assertEquals("0", text(world2, R.id.txtWorldScore));
		assertEquals("0/108 ", text(world2, R.id.txtStars));
	}

	@Test
	public void storedUnlockAndLevelProgressComeBackAfterARestart() throws Exception {
		GameEntity game = TestSupport.createGame(context);
		// World 3 and its fifth level are written with updateWorld and updateLevel, then both rows
		// are awaited before the restart.
		game.worldEntityList[2].setBlock(false);
		UtilsDB.updateWorld(context, game.worldEntityList[2]);
		LevelEntity level = level(game, 2, 4);
		set(level, 120, 8, 3);
		level.stars = 1;
		level.isBlock = 0;
		UtilsDB.updateLevel(context, level);
		waitFor(() -> intQuery("SELECT is_block_world FROM table_world WHERE id_world = ?", "WORLD_2") == 0
				&& intQuery("SELECT score_level FROM table_level WHERE id_level = ?", level.id) == 120);

		// newProcess drops the cached Game, so createGame rebuilds it from the stored rows; world
		// 4 was never unlocked and must come back locked.
		newProcess();
		GameEntity loaded = TestSupport.createGame(context);
		assertTrue(!loaded.worldEntityList[2].isBlock() && loaded.worldEntityList[3].isBlock());
		LevelEntity back = level(loaded, 2, 4);
		assertEquals(level.id, back.id);
		assertEquals(java.util.Arrays.asList(120, 8, 3, 1, 0),
				java.util.Arrays.asList(back.score, back.logosCompleted, back.logosFailed, back.stars, back.isBlock));
	}

	@Test
	public void aRecreatedScreenKeepsEachPagesWorldAndClosesTheUnlockDialogItCannotRestore() throws Exception {
		TestSupport.createGame(context);
		TestSupport.setCoins(context, 100);
		openWorlds();
		page(1).getView().findViewById(R.id.btnUnlock).performClick();
		assertTrue(dialog("unlockLevelDialog").isAdded());

		// recreate() destroys and rebuilds the menu, so menu and worlds must be looked up again;
		// the unlock dialog is not restored, no unlock happened, and coins stay at 100.
		controller.recreate();
		menu = controller.get();
		worlds = (WorldsFragment) menu.getSupportFragmentManager().findFragmentByTag(MenuActivity.NEW_GAME_FRAGMENT);
		assertNull(dialog("unlockLevelDialog"));
		for (int p = 0; p < 6; p++) {
			assertEquals("World " + (p + 1), text(page(p).getView(), R.id.txtWorldBottom));
		}
		assertEquals(100, TestSupport.coins(context));
	}

	/**
	 * Idling before the click lets the menu's posted start-up work run; idling after commits the
	 * fragment transaction so WorldsFragment can be found by tag.
	 */
	private void openWorlds() {
		controller = Robolectric.buildActivity(MenuActivity.class).setup();
		menu = controller.get();
		idle();
		menu.findViewById(R.id.onClickNewGame).performClick();
		idle();
		worlds = (WorldsFragment) menu.getSupportFragmentManager().findFragmentByTag(MenuActivity.NEW_GAME_FRAGMENT);
	}

	/** Shows page i of the pager and returns its WorldFragment. */
	private Fragment page(int i) {
		// The pager's adapter tags pages as android:switcher:<pager id>:<position>; setCurrentItem
		// without smooth scroll plus idle makes the page and its view exist before the lookup.
		ViewPager pager = worlds.getView().findViewById(R.id.pager);
		pager.setCurrentItem(i, false);
		idle();
		return worlds.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
	}

	private DialogFragment dialog(String tag) {
		// Idling first commits a pending show transaction; returns null if no dialog has this tag.
		idle();
		return (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static LevelEntity level(GameEntity game, int world, int level) {
		return game.worldEntityList[world].levelEntityList[level];
	}

	private static void set(LevelEntity level, int score, int right, int wrong) {
		level.score = score;
		level.logosCompleted = right;
		level.logosFailed = wrong;
	}

	/**
	 * counts[l] is the number of lit stars for level l: the first counts[l] images must be
	 * ic_rating, the rest ic_rating_off.
	 */
	private static void assertStars(View page, int[][] ids, int... counts) {
		for (int l = 0; l < counts.length; l++) {
			for (int s = 0; s < 3; s++) {
				assertEquals(s < counts[l] ? R.drawable.ic_rating : R.drawable.ic_rating_off, drawableId(page, ids[l][s]));
			}
		}
	}

	private static int drawableId(View root, int id) {
		// Robolectric's shadow keeps the resource id the drawable was created from, which is
		// compared with R.drawable ids.
		return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private int intQuery(String sql, String arg) {
		return TestSupport.queryInt(context, sql, arg);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
