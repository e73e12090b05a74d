/*
 * Exercises MenuActivity and the screens it opens: coins, difficulty, the quit prompt, the
 * first-game tutorial, settings, rate and share, privacy consent in an EU locale, and removing ads
 * for coins. Each test starts from newProcess and checks stored choices by reading the default
 * shared preferences directly. Activities that get started are mostly checked through the shadow's
 * record of the intents. Where the flow continues, the test builds the next activity itself and
 * hands its result back to the menu.
 */
package com.galvivik.character;

import static com.galvivik.character.TestSupport.coins;
import static com.galvivik.character.TestSupport.newProcess;
import static com.galvivik.character.TestSupport.setCoins;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.galvivik.character.dialog.RemoveAdsDialog;
import com.galvivik.character.fragments.MenuFragment;
import com.galvivik.character.fragments.RateShareFragment;
import com.galvivik.character.fragments.SettingsFragment;
import com.galvivik.character.fragments.WorldsFragment;
import com.galvivik.character.shop.ShopActivity;
import com.galvivik.character.utils.Game;
import com.galvivik.lib.consent.ConsentActivity;
import com.galvivik.scratch.character.quiz.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		newProcess();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private MenuActivity startMenu() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Runs posted work after setup so the menu fragment and its views are in place.
		idle();
		return menu;
	}

	/**
	 * Runs only the tasks already due; the clock is never moved forward here.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View click(Activity activity, int id) {
		View view = activity.findViewById(id);
		// The visibility check catches a click on a hidden control, which performClick would still
		// carry out.
		assertTrue(view.getVisibility() == View.VISIBLE);
		view.performClick();
		idle();
		return view;
	}

	/**
	 * Whatever fragment fills content_frame is the current screen.
	 */
	private static Fragment shown(MenuActivity menu) {
		return menu.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static String nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private int highlighted(MenuActivity menu, int id) {
		int color = ((Button) menu.findViewById(id)).getCurrentTextColor();
		// Returns 1 for the selected color, 0 for the unselected one and -1 for anything else, so
		// an unexpected color fails either comparison.
		return color == context.getColor(R.color.new_yellow) ? 1
				: color == context.getColor(R.color.no_selected_difficulty) ? 0 : -1;
	}

	@Test
	public void menuShowsCoinsAndStoresTheChosenDifficulty() throws Exception {
		setCoins(context, 42);
		MenuActivity menu = startMenu();
		assertEquals("42", ((TextView) menu.findViewById(R.id.txtCoins)).getText().toString());
		// Normal is highlighted when nothing has been chosen.
		assertEquals(1, highlighted(menu, R.id.btn_normal));

		click(menu, R.id.btn_hard);
		// Hard is stored as difficulty 2.
		assertEquals(2, Game.getInstance().getDifficulty(context));
		assertEquals(1, highlighted(menu, R.id.btn_hard));
		assertEquals(0, highlighted(menu, R.id.btn_normal));
		assertEquals(0, highlighted(menu, R.id.btn_easy));

		click(menu, R.id.btn_easy);
		// A new menu after newProcess still highlights easy, so the choice was stored and not only
		// kept in memory.
		newProcess();
		MenuActivity again = startMenu();
		assertEquals(1, highlighted(again, R.id.btn_easy));
		assertEquals(0, highlighted(again, R.id.btn_normal));
		assertEquals(0, highlighted(again, R.id.btn_hard));
	}

	@Test
	public void backOnTheMenuAsksToQuitAndQuitsOnYes() {
		MenuActivity menu = startMenu();
		menu.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The prompt alone does not close the menu; only the positive button does.
		assertFalse(menu.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(menu.isFinishing());
	}

	@Test
	public void storedZeroCoinsStayAndARecreatedMenuKeepsOneMenuAndItsChoice() {
		setCoins(context, 0);
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class).setup();
		idle();
		// Zero is a stored value here and must read back as 0, not as a starting amount.
		assertEquals("0", text(controller.get(), R.id.txtCoins));
		assertEquals(0, coins(context));
		click(controller.get(), R.id.btn_hard);

		MenuActivity menu = controller.recreate().get();
		idle();
		// After recreation there is still exactly one fragment, and it keeps the hard choice.
		assertEquals(1, menu.getSupportFragmentManager().getFragments().size());
		assertEquals(1, highlighted(menu, R.id.btn_hard));
		assertEquals(0, highlighted(menu, R.id.btn_normal));

		// No on the quit question keeps the app
		menu.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(menu.isFinishing());
	}

	@Test
	public void leavingTheTutorialEarlyShowsItAgainOnTheNextNewGame() throws Exception {
		TestSupport.createGame(context);
		MenuActivity menu = startMenu();
		click(menu, R.id.onClickNewGame);
		Intent first = shadowOf(menu).getNextStartedActivityForResult().intent;
		// Backing out of the tutorial early reaches the menu as RESULT_CANCELED.
		Robolectric.buildActivity(HowToPlayActivity.class, first).setup().get().onBackPressed();
		shadowOf(menu).receiveResult(first, Activity.RESULT_CANCELED, null);
		idle();
		// The shown flag stays false, so the worlds open anyway and the next new game starts the
		// tutorial again.
		assertFalse(prefs.getBoolean("pref_how_to_play_shown1", false));
		assertWorldsShown(menu);

		menu.onBackPressed();
		idle();
		click(menu, R.id.onClickNewGame);
		assertEquals(HowToPlayActivity.class.getName(),
				shadowOf(menu).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void backOnAnotherScreenReturnsToTheMenu() {
		MenuActivity menu = startMenu();
		click(menu, R.id.lyMenuSettings);
		assertTrue(shown(menu) instanceof SettingsFragment);
		menu.onBackPressed();
		idle();
		assertTrue(shown(menu) instanceof MenuFragment && shown(menu).isVisible());
		// Back on a sub-screen leads to the menu and shows no quit prompt.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(menu.isFinishing());
		// The restored menu's buttons still respond.
		menu.findViewById(R.id.btn_hard).performClick();
		assertEquals(1, highlighted(menu, R.id.btn_hard));
	}

	@Test
	public void firstNewGameShowsTheTutorialThenTheWorlds() throws Exception {
		TestSupport.createGame(context);
		MenuActivity menu = startMenu();
		click(menu, R.id.onClickNewGame);
		ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
		assertEquals(HowToPlayActivity.class.getName(), started.intent.getComponent().getClassName());

		HowToPlayActivity tutorial = Robolectric.buildActivity(HowToPlayActivity.class, started.intent).setup().get();
		// The first tap turns to the second page and renames the button Finish, but the shown flag
		// is not yet set.
		click(tutorial, R.id.btnInstructions);
		assertEquals(View.GONE, tutorial.findViewById(R.id.ly_tutorial_ref).getVisibility());
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.ly_tutorial_ref2).getVisibility());
		assertTrue(text(tutorial, R.id.txtScratchAgain).endsWith("(1 coin)"));
		assertTrue(text(tutorial, R.id.txtFreezerTime).endsWith("(2 coins)"));
		assertTrue(text(tutorial, R.id.txtRemove3).endsWith("(3 coins)"));
		assertEquals("Finish", ((Button) tutorial.findViewById(R.id.btnInstructions)).getText().toString());
		assertFalse(prefs.getBoolean("pref_how_to_play_shown1", false));

		// The second tap sets the flag and finishes with RESULT_OK; handing that result to the
		// menu opens the worlds.
		click(tutorial, R.id.btnInstructions);
		assertTrue(tutorial.isFinishing());
		assertTrue(prefs.getBoolean("pref_how_to_play_shown1", false));
		assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());
		shadowOf(menu).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(tutorial).getResultIntent());
		idle();
		assertWorldsShown(menu);

		menu.onBackPressed();
		idle();
		assertTrue(shown(menu) instanceof MenuFragment);
		// Once the tutorial has been seen, new game opens the worlds and starts no activity.
		click(menu, R.id.onClickNewGame);
		assertNull(shadowOf(menu).getNextStartedActivityForResult());
		assertWorldsShown(menu);
	}

	private static void assertWorldsShown(MenuActivity menu) {
		Fragment worlds = menu.getSupportFragmentManager().findFragmentByTag(MenuActivity.NEW_GAME_FRAGMENT);
		assertTrue(worlds instanceof WorldsFragment && worlds.isVisible());
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void settingsStoreTheSoundAndOpenTheirScreens() {
		// commit writes the value at once, before the menu reads it.
		prefs.edit().putBoolean("pref_sound_on", false).commit();
		MenuActivity menu = startMenu();
		click(menu, R.id.lyMenuSettings);
		CheckBox sound = menu.findViewById(R.id.checkBoxSound);
		assertFalse(sound.isChecked());
		// Each tap flips the stored sound setting.
		sound.performClick();
		assertTrue(prefs.getBoolean("pref_sound_on", false));
		sound.performClick();
		assertFalse(prefs.getBoolean("pref_sound_on", true));

		click(menu, R.id.lySettInstructions);
		assertEquals(HowToPlayActivity.class.getName(), nextStarted(menu));
		click(menu, R.id.lySettMail);
		Intent mail = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		click(menu, R.id.onClickShop);
		assertEquals(ShopActivity.class.getName(), nextStarted(menu));
		// In the default locale the privacy row stays hidden; the next test shows it under a
		// German locale.
		assertEquals(View.GONE, menu.findViewById(R.id.lyPolicy).getVisibility());
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void inTheEuTheSettingsPrivacyRowOpensTheConsentScreen() {
		MenuActivity menu = startMenu();
		click(menu, R.id.lyMenuSettings);
		click(menu, R.id.lyPolicy);
		Intent consent = shadowOf(menu).getNextStartedActivityForResult().intent;
		assertEquals(ConsentActivity.class.getName(), consent.getComponent().getClassName());
	}

	@Test
	public void rateAndShareOpenTheStoreTheShareIntentAndTheShop() {
		setCoins(context, 7);
		MenuActivity menu = startMenu();
		click(menu, R.id.lyMenuRateShare);
		assertTrue(shown(menu) instanceof RateShareFragment);
		assertEquals("7", text(menu, R.id.txtCoins));

		click(menu, R.id.ly_rating);
		Intent rate = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// The store link is built from the app's package name.
		assertEquals("market://details?id=" + context.getPackageName(), rate.getDataString());
		click(menu, R.id.ly_share);
		Intent share = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(context.getString(R.string.share_text), share.getStringExtra(Intent.EXTRA_TEXT));
		click(menu, R.id.onClickShop);
		assertEquals(ShopActivity.class.getName(), nextStarted(menu));
	}

	private RemoveAdsDialog openRemoveAds(MenuActivity menu) {
		click(menu, R.id.lyMenuRemoveAds_);
		// Returns null when the row no longer opens the dialog.
		return (RemoveAdsDialog) menu.getSupportFragmentManager().findFragmentByTag("removeAdsDialog_fragment");
	}

	@Test
	public void removingAdsTakesAHundredCoinsOnce() {
		setCoins(context, 100);
		MenuActivity menu = startMenu();
		RemoveAdsDialog dialog = openRemoveAds(menu);
		// With exactly 100 coins the buy button is offered and get-more-coins is hidden; buying
		// spends all 100 and sets pref_remove_ads.
		assertEquals(View.GONE, dialog.getView().findViewById(R.id.btnGetMoreCoinsBrush).getVisibility());
		dialog.getView().findViewById(R.id.btnGetItBrush).performClick();
		assertEquals(0, coins(context));
		assertTrue(prefs.getBoolean("pref_remove_ads", false));

		// the button now reads OK: a second tap restarts the menu and spends nothing more
		dialog.getView().findViewById(R.id.btnGetItBrush).performClick();
		idle();
		assertEquals(0, coins(context));
		Intent restart = shadowOf(menu).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(menu.isFinishing());

		MenuActivity again = Robolectric.buildActivity(MenuActivity.class, restart).setup().get();
		// Once ads are removed, the row opens no dialog after the restart.
		assertNull(openRemoveAds(again));
		assertEquals("0", text(again, R.id.txtCoins));
	}

	@Test
	public void removingAdsWithTooFewCoinsOffersTheShopAndTakesNothing() {
		// 99 coins is one short, so the dialog offers only the shop, and the purchase takes
		// nothing.
		setCoins(context, 99);
		MenuActivity menu = startMenu();
		// Closing with imgQuit removes the dialog before it is opened again.
		openRemoveAds(menu).getView().findViewById(R.id.imgQuit).performClick();
		idle();
		assertNull(menu.getSupportFragmentManager().findFragmentByTag("removeAdsDialog_fragment"));
		DialogFragment dialog = openRemoveAds(menu);
		assertEquals(View.GONE, dialog.getView().findViewById(R.id.btnGetItBrush).getVisibility());
		dialog.getView().findViewById(R.id.btnGetMoreCoinsBrush).performClick();
		idle();
		assertEquals(ShopActivity.class.getName(), nextStarted(menu));
		assertEquals(99, coins(context));
		assertFalse(prefs.getBoolean("pref_remove_ads", false));
		assertNull(menu.getSupportFragmentManager().findFragmentByTag("removeAdsDialog_fragment"));
	}
}
