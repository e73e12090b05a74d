/*
 * Drives a quiz round of GameActivity under Robolectric and checks what the round shows and
 * stores. It covers the picture and its names, the countdown, the scratch allowance, answering,
 * power-ups, pausing and the back menu. Each test starts from newProcess and a game created by
 * TestSupport, then advances the main looper's clock with idle so that timers and posted work run
 * without real waiting. Tests change counts and selections on the shared game entity or in Game's
 * static fields before building the activity. Helpers find the right or wrong button by the
 * current picture's position and read the level table through TestSupport.
 */
package com.galvivik.character;

import static com.galvivik.character.TestSupport.newProcess;
import static com.galvivik.character.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.galvivik.character.dialog.InfoLevelDialog;
import com.galvivik.character.model.GameEntity;
import com.galvivik.character.model.LevelEntity;
import com.galvivik.character.shop.ShopActivity;
import com.galvivik.character.utils.Arrays;
import com.galvivik.character.utils.Game;
import com.galvivik.scratch.character.quiz.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class GamePlayTest {

	/**
	 * The six answer buttons; tests loop over them to collect names or count the visible ones.
	 */
	private static final int[] ANSWERS = {R.id.btnResolve1, R.id.btnResolve2, R.id.btnResolve3,
			R.id.btnResolve4, R.id.btnResolve5, R.id.btnResolve6};

	private Context context;
	/**
	 * The game entity created in setUp; tests set level counts on it directly, and the running
	 * round reflects those values.
	 */
	private GameEntity game;

	@Before
	public void setUp() throws Exception {
		// Called before the game is created, so the game built next is the one this test's
		// activities use.
		newProcess();
		context = RuntimeEnvironment.getApplication();
		game = TestSupport.createGame(context);
	}

	@Test
	public void playFromTheLevelDialogShowsThePictureSixNamesAndACountdown() throws Exception {
		// Selects world index 1, the second world, to match the level read on the next line.
		Game.WORLD_SELECTED = 1;
		LevelEntity level = game.worldEntityList[1].levelEntityList[0];
		// With 2 right and 1 wrong already, the expected picture below is sub-level 3, the one
		// after the 2 + 1 answered.
		level.logosCompleted = 2;
		level.logosFailed = 1;
		FragmentActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		InfoLevelDialog info = new InfoLevelDialog();
		info.show(menu.getSupportFragmentManager(), "info");
		// Runs pending main-looper work so the dialog's view exists before the play button is
		// looked up.
		idle(0);
		info.getDialog().findViewById(R.id.btnPlayLevel).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
		// Built from the recorded intent, so the round starts with whatever extras the dialog put
		// on it.
		GameActivity activity = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
		idle(0);

		int position = level.subLevelEntityList[3].position;
		// Positions count from 0 while asset files count from 1, so position p is drawn from
		// logo_(p + 1).png; LOGO_NAME_ICONS uses the same + 1 offset.
		assertSamePicture(activity, "drawable/logo_" + (position + 1) + ".png");
		Set<CharSequence> names = new HashSet<>();
		for (int id : ANSWERS) {
			assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
			names.add(answer(activity, id).getText());
		}
		// Six distinct texts prove that no name is repeated among the buttons.
		assertEquals(6, names.size());
		assertTrue(names.contains(Arrays.LOGO_NAME_ICONS[position + 1]));
		// normal difficulty in world 2: 13 s * 0.8 = 10 (the first tick shows 9.99 s as 9),
		// allowance 0.18 * 0.8
		assertEquals("9", seconds(activity));
		// In world index 0 the same bar starts at 18; the difficulty factor here brings it down to
		// 14.
		assertEquals(14, bar(activity).getProgress());
		idle(3000);
		// Three seconds of looper time move the display from 9 to 6.
		assertEquals("6", seconds(activity));
	}

	@Test
	public void scratchingRevealsThePictureUntilTheAllowanceIsUsed() throws Exception {
		GameActivity activity = startRound();
		View cover = activity.findViewById(R.id.scratch_view);
		// 18 is the full allowance in the first world at the default difficulty.
		assertEquals(18, bar(activity).getProgress());
		// A press at a single point is still taken by the cover and uses part of the allowance.
		assertTrue(scratch(cover, 30, 30, 30, 30));
		idle(1000);
		int left = bar(activity).getProgress();
		// Some allowance must be used, but not all of it.
		assertTrue(left > 0 && left < 18);

		scratchAll(cover);
		idle(1000);
		assertEquals(0, bar(activity).getProgress());
		// The drag is placed near the bottom edge, below the half that scratchAll covers, so its
		// refusal comes from the spent allowance and not from an area already cleared.
		assertFalse(scratch(cover, 30, cover.getHeight() - 5, 60, cover.getHeight() - 5));
	}

	@Test
	public void theRightNameScoresCountsAndSavesTheLevel() throws Exception {
		GameActivity activity = startRound();
		// Answered at once, so the countdown still shows 12 s from its first tick.
		answer(activity, true).performClick();
		View result = dialog(activity, "levelCompletedDialog").getView();
		// 12 s left after the first tick: (12 + 2) * 5, plus the unused allowance 18
		assertEquals("Score 88", text(result, R.id.txtScoreTtl));
		assertEquals("1", text(result, R.id.txtLogosCompleted));
		assertEquals("0", text(result, R.id.txtLogosFailed));
		// Polls until the stored count reaches 1 before the other columns are read.
		waitFor(() -> level("LEVEL_0_0", "logos_completed_level") == 1);
		assertEquals(88, level("LEVEL_0_0", "score_level"));
		assertEquals(0, level("LEVEL_0_0", "logos_failed_level"));
	}

	@Test
	public void theNextRoundsScratchBonusStartsFromAWholeCover() throws Exception {
		GameActivity activity = startRound();
		// A small scratch in the first round lowers its bonus below 18, so the score falls between
		// 70 and 88, where 70 is (12 + 2) * 5 with no bonus at all.
		scratch(activity.findViewById(R.id.scratch_view), 30, 30, 30, 30);
		answer(activity, true).performClick();
		DialogFragment result = dialog(activity, "levelCompletedDialog");
		// substring(6) drops the six characters of "Score " to leave the number.
		int first = Integer.parseInt(text(result.getView(), R.id.txtScoreTtl).substring(6));
		assertTrue(first > 70 && first < 88);
		// Moves on to the next picture; its score shows whether the earlier scratch still counts
		// against the bonus.
		result.getView().findViewById(R.id.btnNextLevel).performClick();
		idle(0);
		answer(activity, true).performClick();
		// (12 + 2) * 5 and, with nothing scratched this round, the whole allowance 18
		assertEquals("Score 88", text(dialog(activity, "levelCompletedDialog").getView(), R.id.txtScoreTtl));
	}

	@Test
	public void aWrongNameOrTheTimeRunningOutCountsAFailureWithoutScore() throws Exception {
		GameActivity activity = startRound();
		answer(activity, false).performClick();
		DialogFragment result = dialog(activity, "levelCompletedDialog");
		// A failure hides the score line altogether instead of showing zero.
		assertEquals(View.GONE, result.getView().findViewById(R.id.txtScoreTtl).getVisibility());
		assertEquals("1", text(result.getView(), R.id.txtLogosFailed));
		result.getView().findViewById(R.id.btnNextLevel).performClick();
		idle(0);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("levelCompletedDialog"));

		// The next round has about 13 s; after 12.5 s no result has appeared yet, and one more
		// second runs the time out.
		idle(12500);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("levelCompletedDialog"));
		idle(1000);
		result = dialog(activity, "levelCompletedDialog");
		// The second failure is the timeout, added to the wrong answer.
		assertEquals("2", text(result.getView(), R.id.txtLogosFailed));
		assertEquals("0", text(result.getView(), R.id.txtLogosCompleted));
		waitFor(() -> level("LEVEL_0_0", "logos_failed_level") == 2);
		assertEquals(0, level("LEVEL_0_0", "score_level"));
	}

	@Test
	public void nextLoadsTheNextPictureAndTheLastOneShowsTheSummaryAndUnlocksTheNextLevel() throws Exception {
		// With sub-level 25 selected and 25 answered, the next picture is index 26, the last of 27
		// (0 to 26).
		Game.SUBLEVEL_SELECTED = 25;
		LevelEntity level = game.worldEntityList[0].levelEntityList[0];
		level.logosCompleted = 25;
		GameActivity activity = startRound();
		answer(activity, true).performClick();
		dialog(activity, "levelCompletedDialog").getView().findViewById(R.id.btnNextLevel).performClick();
		idle(0);
		assertSamePicture(activity, "drawable/logo_" + (level.subLevelEntityList[26].position + 1) + ".png");
		// The new picture restarts the countdown at its full time.
		assertEquals("12", seconds(activity));

		answer(activity, true).performClick();
		View result = dialog(activity, "levelCompletedDialog").getView();
		assertEquals("Finish", text(result, R.id.btnNextLevel));
		// The last right answer unlocks the next level (is_block_level becomes 0) and stores all
		// 27 as right.
		waitFor(() -> level("LEVEL_0_1", "is_block_level") == 0 && level("LEVEL_0_0", "logos_completed_level") == 27);
		// 27 right is past the highest step in starsFollowTheLevelsRightCount, so 3 stars.
		assertEquals(3, level("LEVEL_0_0", "stars_level"));

		result.findViewById(R.id.btnNextLevel).performClick();
		DialogFragment summary = dialog(activity, "InfoLevelDialogCompleted");
		assertEquals("27/27", text(summary.getView(), R.id.txtSubLevelsCompleted));
		summary.getView().findViewById(R.id.btnPlayLevel).performClick();
		// Play on the summary closes the round.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void starsFollowTheLevelsRightCount() throws Exception {
		LevelEntity level = game.worldEntityList[0].levelEntityList[0];
		GameActivity activity = startRound();
		// Each pair holds the count set before answering and the stars expected once the right
		// answer adds one. Consecutive pairs sit on either side of each step: 9 gives 0 and 10
		// gives 1, 17 gives 1 and 18 gives 2, 24 gives 2 and 25 gives 3.
		int[][] cases = {{8, 0}, {9, 1}, {16, 1}, {17, 2}, {23, 2}, {24, 3}};
		for (int[] c : cases) {
			// Set again before each answer, which overrides the count that the previous pass left
			// on the shared entity.
			level.logosCompleted = c[0];
			answer(activity, true).performClick();
			DialogFragment result = dialog(activity, "levelCompletedDialog");
			assertEquals("right count " + (c[0] + 1), c[1], level.stars);
			result.getView().findViewById(R.id.btnNextLevel).performClick();
			idle(0);
		}
	}

	@Test
	public void powerUpsTakeTheirCoinsAndHelp() throws Exception {
		// Ten coins pay for all three power-ups used below: brush 1, clock 2, three answers 3.
		TestSupport.setCoins(context, 10);
		GameActivity activity = startRound();
		View cover = activity.findViewById(R.id.scratch_view);
		// The allowance is spent first, so only the brush can make the later drag succeed.
		scratchAll(cover);
		int bottom = cover.getHeight() - 5;
		activity.findViewById(R.id.btnBrush).performClick();
		assertEquals(9, TestSupport.coins(context));
		// The bottom row was never touched by scratchAll, so this drag shows the brush restored
		// scratching.
		assertTrue(scratch(cover, 5, bottom, 40, bottom));

		activity.findViewById(R.id.btnClock).performClick();
		assertEquals(7, TestSupport.coins(context));
		// The clock holds the display at 12 for at least 4.9 s; 1.2 s later it has moved on to 10.
		idle(4900);
		assertEquals("12", seconds(activity));
		idle(1200);
		assertEquals("10", seconds(activity));

		activity.findViewById(R.id.btn3answers).performClick();
		// The second tap charges nothing: 7 - 3 = 4.
		activity.findViewById(R.id.btn3answers).performClick();
		assertEquals(4, TestSupport.coins(context));
		int shown = 0;
		for (int id : ANSWERS) {
			shown += activity.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		// Three answers stay visible, and the right one is among them.
		assertEquals(3, shown);
		assertEquals(View.VISIBLE, answer(activity, true).getVisibility());
		assertEquals("4", text(activity.getWindow().getDecorView(), R.id.txtCoins));
		// scratched past the base allowance: no negative scratch bonus, only (10 + 2) * 5
		answer(activity, true).performClick();
		assertEquals("Score 60", text(dialog(activity, "levelCompletedDialog").getView(), R.id.txtScoreTtl));
	}

	@Test
	public void eachPowerUpNeedsItsPriceOrAsksToOpenTheShop() throws Exception {
		// Two coins: enough for the clock, too few for three answers (3), and after the clock too
		// few for the brush (1).
		TestSupport.setCoins(context, 2);
		GameActivity activity = startRound();
		activity.findViewById(R.id.btn3answers).performClick();
		DialogFragment dialog = dialog(activity, "dialog_fragment");
		assertTrue(text(dialog.getView(), R.id.txtMain).contains("Not enough coins"));
		// While the not-enough dialog is up the countdown holds at 12; once the dialog is
		// cancelled it runs again.
		idle(3000);
		assertEquals("12", seconds(activity));
		dialog.getView().findViewById(R.id.btn2Cancel).performClick();
		idle(1000);
		assertEquals("11", seconds(activity));

		activity.findViewById(R.id.btnClock).performClick();
		assertEquals(0, TestSupport.coins(context));
		activity.findViewById(R.id.btnBrush).performClick();
		dialog = dialog(activity, "dialog_fragment");
		assertTrue(text(dialog.getView(), R.id.txtMain).contains("Not enough coins"));
		assertEquals(0, TestSupport.coins(context));
		// OK on the dialog opens the shop and leaves the round.
		dialog.getView().findViewById(R.id.btn2Ok).performClick();
		Intent shop = shadowOf(activity).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), shop.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingMidRoundHoldsTheClockUntilTheReturnAndAFinishedRoundStaysFinished() throws Exception {
		// Built without an intent, so the default selection is played.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity activity = controller.get();
		idle(2000);
		assertEquals("10", seconds(activity));
		// The 5 s spent paused and stopped do not count: one second after the return, the display
		// has moved only from 10 to 9.
		controller.pause().stop();
		idle(5000);
		controller.restart().resume();
		idle(1000);
		assertEquals("9", seconds(activity));

		answer(activity, true).performClick();
		dialog(activity, "levelCompletedDialog");
		// Stopping and restarting after an answered round, then waiting 20 s, must not add a
		// timeout failure, so the counts stay at 1 and 0.
		controller.pause().stop();
		controller.restart().resume();
		idle(20000);
		LevelEntity level = game.worldEntityList[0].levelEntityList[0];
		assertEquals(1, level.logosCompleted);
		assertEquals(0, level.logosFailed);
	}

	@Test
	public void soundsStillPlayAfterAPauseReleasedThePlayer() throws Exception {
		// ShadowMediaPlayer needs media info for each data source it is given; this provider
		// supplies an empty one for every source.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		// Two coins let the clock be bought; its click is what should start a sound.
		TestSupport.setCoins(context, 2);
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		idle(0);
		// The private player field is read by reflection because the test has no other way to
		// reach it.
		Field player = GameActivity.class.getDeclaredField("mediaPlayer");
		player.setAccessible(true);
		// as on a device, a released player refuses every call
		shadowOf((MediaPlayer) player.get(controller.get())).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		// The field is read again after resume, so the assertion checks whatever player the
		// activity holds by then.
		controller.pause().resume();
		controller.get().findViewById(R.id.btnClock).performClick();
		assertTrue(((MediaPlayer) player.get(controller.get())).isPlaying());
	}

	@Test
	public void backOpensTheMenuWhichSwitchesSoundResumesOrLeaves() throws Exception {
		GameActivity activity = startRound();
		idle(2000);
		// Back during a round opens the menu dialog, and the countdown stays at 10 while it is
		// open.
		activity.onBackPressed();
		DialogFragment menu = dialog(activity, "gameMenuDialog");
		idle(3000);
		assertEquals("10", seconds(activity));
		menu.getView().findViewById(R.id.btnSound).performClick();
		// The sound button turns pref_sound_on off.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_sound_on", true));
		// Closing the menu restarts the clock: one second later the display shows 9.
		menu.getView().findViewById(R.id.imgQuit).performClick();
		idle(1000);
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("gameMenuDialog"));
		assertEquals("9", seconds(activity));

		activity.onBackPressed();
		dialog(activity, "gameMenuDialog").getView().findViewById(R.id.btnMenuNoExit).performClick();
		assertTrue(activity.isFinishing());
		// Leaving through the menu finishes the activity with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}

	/**
	 * Running posted work after setup lets the first picture and the first tick settle before a
	 * test reads them.
	 */
	private GameActivity startRound() {
		GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		idle(0);
		return activity;
	}

	private static void idle(long millis) {
		// idleFor moves the paused main looper's clock forward and runs every task that falls due
		// in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static DialogFragment dialog(FragmentActivity activity, String tag) {
		// A dialog shown by a click is committed through posted work, so the looper runs first; a
		// missing dialog fails with its tag as the message.
		idle(0);
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		return dialog;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static String seconds(Activity activity) {
		return text(activity.getWindow().getDecorView(), R.id.txtSecondsLeft);
	}

	private static ProgressBar bar(Activity activity) {
		return activity.findViewById(R.id.progressBarScratch);
	}

	private static Button answer(Activity activity, int id) {
		return activity.findViewById(id);
	}

	/** The button that shows (or does not show) the current picture's name. */
	private static Button answer(Activity activity, boolean right) {
		// The current picture's name, using the same position + 1 offset as the assets.
		String name = Arrays.LOGO_NAME_ICONS[currentPosition() + 1];
		for (int id : ANSWERS) {
			Button button = answer(activity, id);
			// When right is true this returns the first button that shows the name; when it is
			// false, the first that does not.
			if (button.getText().toString().equals(name) == right) {
				return button;
			}
		}
		throw new AssertionError("no such answer");
	}

	private static int currentPosition() {
		// A one-element array lets the callback store into a local that the method then returns.
		final int[] position = {0};
		Game.getInstance().getGameEntity(RuntimeEnvironment.getApplication(), entity -> position[0] =
				entity.worldEntityList[Game.WORLD_SELECTED].levelEntityList[Game.LEVEL_SELECTED].subLevelEntityList[Game.SUBLEVEL_SELECTED].position);
		return position[0];
	}

	private void assertSamePicture(Activity activity, String asset) throws Exception {
		Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgImage)).getDrawable()).getBitmap();
		try (InputStream in = context.getAssets().open(asset)) {
			// sameAs compares the pixels of the shown bitmap with the decoded asset.
			assertTrue(asset, BitmapFactory.decodeStream(in).sameAs(shown));
		}
	}

	/** A drag over the cover; false when the cover no longer takes it. */
	private static boolean scratch(View view, float x0, float y0, float x1, float y1) {
		// All three events share one timestamp; only the view's answer to DOWN is reported,
		// because that answer decides whether the view takes the gesture.
		long t = SystemClock.uptimeMillis();
		boolean taken = view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x1, y1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
		return taken;
	}

	/** Drags over the top half of the cover, far more than any allowance. */
	private static void scratchAll(View cover) {
		// Rows are 20 px apart, from y = 5 to half the height, and each runs across the width less
		// 5 px at each side.
		for (int y = 5; y < cover.getHeight() / 2; y += 20) {
			scratch(cover, 5, y, cover.getWidth() - 5, y);
		}
	}

	/**
	 * The level id is passed as a bound argument; only the column name is put into the SQL text.
	 */
	private int level(String id, String column) {
		return TestSupport.queryInt(context, "SELECT " + column + " FROM table_level WHERE id_level = ?", id);
	}
}
