/*
 * Checks the coin shop reached from the menu under Robolectric, with billing answered by the
 * BillingClient class, whose static test hooks add products and owned purchases. Each test sets
 * the stored coin count, registers what billing should return, opens the shop through the menu's
 * coins button, then pumps the main looper with waitFor until billing's posted answers have bound
 * the list or credited coins. The hooks keep static lists, so setUp and tearDown reset them around
 * every test, and newProcess clears the cached Game and selections.
 */
package com.galvivik.character;

import static com.galvivik.character.TestSupport.newProcess;
import static com.galvivik.character.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.galvivik.character.shop.ShopActivity;
import com.galvivik.scratch.character.quiz.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The 2000dp tall screen lets all nine rows lay out at once; findViewHolderForAdapterPosition
 * returns null for rows not laid out, so a shorter screen would make waitForRows time out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class ShopTest {

	private Context context;

	@Before
	public void setUp() throws Exception {
		newProcess();
		BillingClient.resetForTest();
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// PRODUCTS and PURCHASES are static, so without this a purchase left unconsumed here would
		// still be owned in the next test class.
		BillingClient.resetForTest();
	}

	/** Opens the shop from the menu's coins, as a player does. */
	private ShopActivity openShop() {
		// setup() drives the menu through create, start and resume; the click only records the
		// shop intent, which is then used to build the shop so it gets whatever extras the menu
		// put in.
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		menu.findViewById(R.id.onClickCoins).performClick();
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(ShopActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ShopActivity.class, intent).setup().get();
	}

	/** Waits for billing to answer and the list to bind all its rows. */
	private RecyclerView waitForRows(ShopActivity shop) throws Exception {
		RecyclerView recycler = shop.findViewById(R.id.recycler_shop);
		// Row 8 is the last of nine (seven packs, a separator, the video offer), so its holder
		// existing means the whole list is bound; waitFor fails after 60 seconds.
		waitFor(() -> recycler.getAdapter() != null && recycler.findViewHolderForAdapterPosition(8) != null);
		return recycler;
	}

	private static View row(RecyclerView recycler, int position) {
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static DialogFragment congrats(ShopActivity shop) {
		return (DialogFragment) shop.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
	}

	@Test
	public void shopOpensFromTheMenuAndListsPacksSeparatorAndVideo() throws Exception {
		TestSupport.setCoins(context, 37);
		// Billing lists the later entry for a sku in place of the catalogue's, so pack 2 shows
		// 5,49 € rather than 4.99$, proving prices come from billing.
		BillingClient.addProductForTest(new SkuDetails("coins_2017_150", "5,49 €"));
		ShopActivity shop = openShop();
		assertEquals("37", ((TextView) shop.findViewById(R.id.txt_stars_shop)).getText().toString());

		RecyclerView recycler = waitForRows(shop);
		assertEquals(9, recycler.getAdapter().getItemCount());
		assertEquals(View.GONE, shop.findViewById(R.id.prgBarShopActivity).getVisibility());
		String[] stars = {"20", "50", "150", "450", "1000", "3000", "9000"};
		String[] prices = {"0.99$", "1.99$", "5,49 €", "10.99$", "14.99$", "43.99$", "89.99$"};
		for (int i = 0; i < 7; i++) {
			View pack = row(recycler, i);
			assertEquals(stars[i], text(pack, R.id.txt_starts_to_get_shop));
			assertEquals(prices[i], text(pack, R.id.txt_price_shop));
			assertEquals(View.GONE, pack.findViewById(R.id.img_remove_ads_shop).getVisibility());
		}
		assertEquals(context.getString(com.galvivik.lib.R.string.free), text(row(recycler, 7), R.id.txt_separator));
		assertEquals("10", text(row(recycler, 8), R.id.txt_starts_to_get_video));
	}

	@Test
	public void unpaidStandInSellsNothingAndTheVideoIsNotReady() throws Exception {
		TestSupport.setCoins(context, 37);
		ShopActivity shop = openShop();
		RecyclerView recycler = waitForRows(shop);

		// a listed pack's billing flow ends unpaid: the shop says so and adds nothing
		row(recycler, 3).findViewById(R.id.btn_bg_shop).performClick();
		waitFor(() -> "Something went wrong :(".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(congrats(shop));
		assertEquals(37, TestSupport.coins(context));

		// The video row's button here only toasts; the unchanged coins and the absent dialog show
		// that nothing was granted.
		row(recycler, 8).findViewById(R.id.btn_bg_video).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Video not ready", ShadowToast.getTextOfLatestToast());
		assertNull(congrats(shop));
		assertEquals(37, TestSupport.coins(context));
	}

	@Test
	public void paidPurchaseIsConsumedOnceAddsItsCoinsAndShowsThem() throws Exception {
		TestSupport.setCoins(context, 5);
		// The player owns an unconsumed 50-coin purchase before opening the shop; consuming it
		// should raise 5 coins to 55.
		BillingClient.addPurchaseForTest(new Purchase("{}", "signature", "token-50", "coins_2017_50"));
		ShopActivity shop = openShop();
		waitFor(() -> congrats(shop) != null && TestSupport.coins(context) == 55);
		// queried on create and on resume, the purchase is still consumed only once
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(55, TestSupport.coins(context));
		assertEquals("55", ((TextView) shop.findViewById(R.id.txt_stars_shop)).getText().toString());

		DialogFragment dialog = congrats(shop);
		assertTrue(dialog.getDialog().isShowing());
		// The dialog shows the coins just gained, 50, not the new total.
		assertEquals("50", ((TextView) dialog.getDialog().findViewById(R.id.txtLevelBottom)).getText().toString());
		// Pressing OK dismisses the dialog and removes its fragment.
		dialog.getDialog().findViewById(R.id.btnOkCongrats).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(congrats(shop));
		assertFalse(dialog.isAdded());
	}
}
