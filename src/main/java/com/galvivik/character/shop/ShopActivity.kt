/*
 * Runs an in-app shop screen: it builds a fixed catalogue of coin packs and a free rewarded-video
 * row, connects to the Play Billing client, fills in store prices for the catalogue's SKUs and
 * then shows the rows in a RecyclerView. Taps travel from the adapter's view holders through one
 * listener lambda back to the activity, which launches a billing flow, opens the store listing or
 * shows a rewarded ad. Purchases reported with an OK result are consumed, and each successful
 * consume credits that pack's stars and shows a congratulation dialog. The rewarded-ad
 * congratulation waits for two flags: one set by the ad callback and one set by post-resume.
 */
package com.galvivik.character.shop

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.galvivik.character.dialog.CongratsDialog
import com.galvivik.character.utils.Utils
import com.galvivik.lib.AdsSelector
import com.galvivik.lib.ShopData
import com.galvivik.lib.views.StrokedTextView
import com.galvivik.scratch.character.quiz.R
import kotlinx.android.synthetic.main.activity_shop_2018.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The activity is both the billing purchases listener and the rewarded-ad listener, so billing and
 * ad callbacks arrive in the overrides below.
 */
class ShopActivity : FragmentActivity(), PurchasesUpdatedListener, AdsSelector.RewardedListener {


    /**
     * Null until setupBilling runs in onCreate; every use goes through ?., so calls made before
     * then do nothing.
     */
    internal var billingClient: BillingClient? = null

    /**
     * Keyed by SKU so that querySkuDetails and finishConsume can find an entry from a store SKU.
     * Insertion order is the order the rows appear in the list.
     */
    internal lateinit var shopMap: LinkedHashMap<String, ShopData>

    /**
     * Set by onRewardUser. The reward dialog runs only when this flag and showRewardedResumeDone
     * are both true.
     */
    private var showRewardedAdFinishedDone = false
    /**
     * Set in onPostResume and cleared in onPause, so the reward dialog only appears while the
     * activity is resumed.
     */
    private var showRewardedResumeDone = false

    private val TAG = "ShopActivity"
    /**
     * Request code that lets onActivityResult recognise the return from the store listing.
     */
    private val AR_PLAY_STORE = 1245

    /**
     * setupMap must run before the billing connection, because querySkuDetails reads the map's
     * SKUs and its callback builds the adapter from the map.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_2018)
        setupMap()

        recycler_shop.setHasFixedSize(true)
        recycler_shop.layoutManager = LinearLayoutManager(this)

        // Loads a rewarded ad up front; onCloseVideoRewarded loads the next one after each ad
        // closes.
        AdsSelector.getInstance().setRewardedVideo(this, this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX")

        //Billing
        setupBilling(this)
        // Both queries run only after setup succeeds. The adapter is first set from the
        // querySkuDetails callback, so no rows are listed until then.
        startConnection {
            querySkuDetails()
            queryPurchases()
        }
    }

    /**
     * enablePendingPurchases must be called before build. The listener forwards each update to
     * onPurchasesUpdated, which is where purchases get consumed.
     */
    fun setupBilling(context: Context) {
        billingClient = BillingClient.newBuilder(context).enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    onPurchasesUpdated(billingResult, purchases)
                    when {
                        billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                            for (purchase in purchases) {
                                verifyValidSignature(purchase.originalJson, purchase.signature)
                            }
                        }
                        // No extra work here; onPurchasesUpdated has already shown its toast for
                        // cancellation.
                        billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                        }
                    }
                }.build()
    }

    /**
     * Runs the callback only after a successful setup; a null or non-OK result drops it silently.
     * Does nothing while billingClient is still null.
     */
    fun startConnection(run: () -> Unit) {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult?) {
                if (billingResult != null && billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    run()
                }
            }

            // No reconnect happens here. executeRequest reconnects lazily on the next onResume if
            // the client is not ready.
            override fun onBillingServiceDisconnected() {

            }
        })
    }

    /**
     * Asks the store for details of all real SKUs and copies each returned price and SkuDetails
     * into the matching map entry. The list is rebuilt even when the query fails. In that case
     * rows keep the placeholder prices from setupMap and have no SkuDetails, so tapping them
     * launches nothing.
     */
    private fun querySkuDetails() {

        val skuList = ArrayList<String>()

        // Entries with an empty sku, the separator and the video row, are left out so the query
        // only names real products.
        for ((_, value) in shopMap) {
            if (value.sku != "") skuList.add(value.sku)
        }

        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP)
        billingClient?.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener {
            override fun onSkuDetailsResponse(result: BillingResult, skuDetailsList: List<SkuDetails>?) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                    for (skuDetails in skuDetailsList) {
                        // SKUs returned by the store that are not keys in shopMap are skipped by
                        // the ?. lookups.
                        shopMap[skuDetails.sku]?.price = skuDetails.price
                        shopMap[skuDetails.sku]?.skuDetails = skuDetails
                    }
                }
                loadRecyclerView()
            }
        })
    }

    /**
     * Queries owned in-app purchases on a background thread through doAsync. Each one is handed to
     * finishConsume on the UI thread, so purchases left unconsumed earlier are credited when the
     * shop opens or resumes. A null client or a non-OK result shows a toast instead.
     */
    private fun queryPurchases() {
        doAsync {
            val purchaseResult = billingClient?.queryPurchases(BillingClient.SkuType.INAPP)
            if (purchaseResult != null && purchaseResult.responseCode == BillingClient.BillingResponseCode.OK) {
                purchaseResult.purchasesList?.let {
                    for (purchase in it) {
                        if (verifyValidSignature(purchase.originalJson, purchase.signature)) {
                            uiThread {
                                finishConsume(purchase)
                            }
                        }
                    }
                }
            } else {
                uiThread {
                    val toast = Toast.makeText(it, "Something went wrong :(", Toast.LENGTH_SHORT)
                    toast.show()
                }
            }
        }
    }

    /**
     * Builds the flow from the SkuDetails fetched in querySkuDetails. Rows without SkuDetails
     * never get here, because loadRecyclerView's listener checks for null first.
     */
    private fun launchBuy(context: Activity, skuDetails: SkuDetails) {
        doAsync {
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
            billingClient?.launchBillingFlow(context, flowParams)
        }
    }


    /**
     * Only an OK result leads to consumption, and an OK result with null purchases does nothing.
     * Cancellation and every other code show the same short toast.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult?, purchases: List<Purchase>?) {
        when (billingResult?.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                purchases?.forEach { purchase ->
                    handlePurchase(purchase)
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                val toast = Toast.makeText(this, "Something went wrong :(", Toast.LENGTH_SHORT)
                toast.show()
            }
            else -> {
                val toast = Toast.makeText(this, "Something went wrong :(", Toast.LENGTH_SHORT)
                toast.show()

            }
        }
    }

    /**
     * Consumes the purchase when verifyValidSignature accepts it.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (verifyValidSignature(purchase.originalJson, purchase.signature)) {
            finishConsume(purchase)
        }
    }

    /**
     * Consumes the purchase so the same SKU can be bought again, then credits its stars. Example:
     * consuming coins_2017_50 finds the entry with 50 stars, adds 50 coins and shows the dialog
     * with "50". A SKU that is not in shopMap is consumed without any credit.
     */
    internal fun finishConsume(purchase: Purchase) {
        doAsync {
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
            billingClient?.consumeAsync(consumeParams, object : ConsumeResponseListener {
                override fun onConsumeResponse(result: BillingResult, s: String?) {
                    if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                        // Coins are stored on the thread that runs the consume callback. The text
                        // view and the dialog are touched only inside uiThread.
                        shopMap[purchase.sku]?.stars?.let { stars ->
                            Utils.addCoins(stars, this@ShopActivity)
                            uiThread {
                                Utils.setCoins(txt_stars_shop, this@ShopActivity)
                                showCongrats(stars.toString())
                            }
                        }
                    }
                }
            })
        }
    }

    private fun setWaitScreen(set: Boolean) {
        prgBarShopActivity.visibility = if (set) View.VISIBLE else View.GONE
    }


    /**
     * Each resume checks owned purchases again, reconnecting first if the client is not ready, and
     * refreshes the coin counter.
     */
    override fun onResume() {
        super.onResume()
        if (billingClient != null) {
            executeRequest {
                queryPurchases()
            }
        }
        Utils.setCoins(txt_stars_shop, this)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Marks the resume half of the rewarded handshake. If the ad granted its reward while the
        // activity was paused, the dialog is shown now.
        showRewardedResumeDone = true
        tryToShowRewarded()
    }

    /**
     * Both flags are cleared before continuing, so one reward produces one dialog.
     */
    private fun tryToShowRewarded() {
        if (showRewardedResumeDone and showRewardedAdFinishedDone) {
            showRewardedResumeDone = false
            showRewardedAdFinishedDone = false
            continueAfterRewarded()
        }
    }

    /**
     * The 10 here only labels the dialog; onRewardUser already added the same amount of coins.
     */
    private fun continueAfterRewarded() {
        AdsSelector.getInstance().setLastAdShownTime(this)
        val coins = 10
        showCongrats(coins.toString())
    }

    /**
     * Reuses a ready connection. Otherwise it starts a new one and runs the request only after
     * setup succeeds.
     */
    private fun executeRequest(run: () -> Unit) {
        if (billingClient != null && billingClient!!.isReady) {
            run()
        } else {
            startConnection(run)
        }
    }

    /**
     * Hides the wait screen and rebuilds the adapter from the current map values, so entries
     * removed from shopMap disappear. The listener's flags choose the action: rate first, then
     * video, otherwise a purchase when SkuDetails is present.
     */
    private fun loadRecyclerView() {
        setWaitScreen(false)
        recycler_shop.adapter = RecyclerAdapter(this, shopMap.values.toMutableList()) { shopData: ShopData, rate: Boolean, video: Boolean ->
            if (rate) {
                rate(shopData)
            } else if (video) {
                video()
            } else {
                if (!rate && !video) {
                    shopData.skuDetails?.let { skuDetails ->
                        launchBuy(this, skuDetails)
                    }
                }
            }
        }
    }

    /**
     * Credits the entry's stars at once and stores DONT_SHOW_AGAIN. It then opens the store
     * listing with AR_PLAY_STORE so that onActivityResult can react when the user returns.
     */
    private fun rate(shopData: ShopData) {
        Utils.addCoins(shopData.stars, this)
        Utils.setCoins(txt_stars_shop, this)
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("DONT_SHOW_AGAIN", true).apply()
        shopMap.remove("rate_app")
        loadRecyclerView()
        // Tries the market: scheme first. If no activity handles it, startActivityForResult throws
        // and the web listing is opened instead.
        try {
            startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")), AR_PLAY_STORE)
        } catch (anfe: Exception) {
            startActivityForResult(Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=$packageName")), AR_PLAY_STORE)
        }

    }

    /**
     * The outcome comes back through onRewardedNotReady, onRewardUser and onCloseVideoRewarded.
     */
    private fun video() {
        AdsSelector.getInstance().showRewarded(this, this)
    }

    /**
     * On return from the store listing, shows the dialog with the rate entry's stars, removes that
     * entry and rebuilds the list.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AR_PLAY_STORE) {
            showCongrats(shopMap["coins_2017_rate"]?.stars.toString())
            shopMap.remove("coins_2017_rate")
            loadRecyclerView()
        }
    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch. show throws
     * IllegalStateException after the activity has saved its state; that case is swallowed and no
     * dialog appears. The wait screen is hidden either way.
     */
    fun showCongrats(coins: String) {
        val cd = CongratsDialog()
        cd.setCoins(coins)
        cd.isCancelable = false
        try {
            cd.show(supportFragmentManager, "dialog_fragment")
        } catch (e: IllegalStateException) {
        }
        setWaitScreen(false)
    }

    override fun onRewardedNotReady() {
        Toast.makeText(this, "Video not ready", Toast.LENGTH_LONG).show()
    }

    /**
     * Credits 10 coins at once and updates the counter. The dialog still waits until
     * tryToShowRewarded also sees the resume flag.
     */
    override fun onRewardUser() {
        showRewardedAdFinishedDone = true
        Utils.addCoins(10, this)
        Utils.setCoins(txt_stars_shop, this)
        tryToShowRewarded()
    }

    /**
     * Loads the next rewarded ad so the video row works again.
     */
    override fun onCloseVideoRewarded() {
        AdsSelector.getInstance().setRewardedVideo(this, this, getString(R.string.admob_rewarded_id))
    }

    /**
     * Clearing the resume flag means a reward that arrives while paused shows its dialog only
     * after onPostResume.
     */
    override fun onPause() {
        super.onPause()
        showRewardedResumeDone = false
    }


    /**
     * Keys of the paid packs equal their SKU, so store results map straight back to entries. The
     * separator and video entries have an empty SKU, so querySkuDetails skips them and they never
     * get SkuDetails. The price strings show until querySkuDetails replaces them with the store's
     * price.
     */
    private fun setupMap() {
        shopMap = LinkedHashMap()
        shopMap["coins_2017_20"] = ShopData("coins_2017_20", true, 20, "0.99$", false, false, R.drawable.coins_0, 0, null)
        shopMap["coins_2017_50"] = ShopData("coins_2017_50", true, 50, "1.99$", false, false, R.drawable.coins_1, 0, null)
        shopMap["coins_2017_150"] = ShopData("coins_2017_150", true, 150, "4.99$", false, false, R.drawable.coins_2, 0, null)
        shopMap["coins_2017_450"] = ShopData("coins_2017_450", true, 450, "10.99$", false, false, R.drawable.coins_3, 0, null)
        shopMap["coins_2017_1400"] = ShopData("coins_2017_1400", true, 1000, "14.99$", false, false, R.drawable.coins_4, 0, null)
        shopMap["coins_2017_3500"] = ShopData("coins_2017_3500", true, 3000, "43.99$", false, false, R.drawable.coins_5, 0, null)
        shopMap["coins_2017_9000"] = ShopData("coins_2017_9000", true, 9000, "89.99$", false, false, R.drawable.coins_5, 0, null)
        shopMap["separator_1"] = ShopData("", false, 0, "", false, false, R.drawable.coins_0, 2, com.galvivik.lib.R.string.free)
        shopMap["coins_2017_VIDEO"] = ShopData("", true, 10, "", true, false, R.drawable.coins_4, 1, null)

    }

    internal fun verifyValidSignature(signedData: String, signature: String): Boolean {
        // Signatures are not checked; every purchase is accepted.
        return true
    }

    /**
     * Shows rows in list order and maps each ShopData's viewType to a layout and holder. Every tap
     * is reported to listener, with the rate and video flags chosen by the holder type.
     */
    internal class RecyclerAdapter(private val activity: Activity, private val shopDataList: List<ShopData>, private val listener: (shopData: ShopData, rate: Boolean, video: Boolean) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var lastPosition = -1


        override fun getItemCount(): Int {
            return shopDataList.size
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ViewHolderNormal -> {
                    holder.bind(shopDataList[position], activity)
                }
                is ViewHolderSeparator -> {
                    holder.bind(shopDataList[position], activity)
                }
                is ViewHolderRate -> {
                    holder.bind(shopDataList[position])
                }
                is ViewHolderVideo -> {
                    holder.bind(shopDataList[position], activity)
                }
            }
        }

        /**
         * Resets alpha and stops any running animation when a row leaves the window, so a recycled
         * row does not come back half-faded.
         */
        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            super.onViewDetachedFromWindow(holder)
            when (holder) {
                is ViewHolderNormal -> {
                    holder.clearAnimation()
                }
                is ViewHolderSeparator -> {
                    holder.clearAnimation()
                }
                is ViewHolderVideo -> {
                    holder.clearAnimation()
                }
                is ViewHolderRate -> {
                    holder.clearAnimation()
                }
            }
        }

        /**
         * View types: 0 is a paid pack, 1 is the rewarded video and 3 is the rate row. Any other
         * value, such as the 2 the separator uses, inflates a separator with no click listener.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                0 -> {
                    val thisView = layoutInflater.inflate(R.layout.item_shop, parent, false)
                    ViewHolderNormal(thisView) { shopData ->
                        listener(shopData, false, false)
                    }
                }
                1 -> {
                    val thisView = layoutInflater.inflate(R.layout.item_shop_video, parent, false)
                    ViewHolderVideo(thisView) { shopData ->
                        listener(shopData, false, true)
                    }
                }
                3 -> {
                    val thisView = layoutInflater.inflate(R.layout.item_shop_rate, parent, false)
                    ViewHolderRate(thisView) { shopData ->
                        listener(shopData, true, false)
                    }
                }
                else -> {
                    val thisView = layoutInflater.inflate(R.layout.item_shop_separator, parent, false)
                    ViewHolderSeparator(thisView)
                }
            }
        }

        override fun getItemViewType(position: Int): Int {
            return shopDataList[position].viewType
        }

        internal class ViewHolderSeparator(private val thisView: View) : RecyclerView.ViewHolder(thisView) {

            fun clearAnimation() {
                thisView.alpha = 1.0f
                thisView.clearAnimation()
            }

            /**
             * Shows the resource string when one is set and clears the text otherwise, so a
             * recycled row shows no stale label.
             */
            fun bind(shopData: ShopData, activity: Activity) {
                val txtSeparator = thisView.findViewById<StrokedTextView>(R.id.txt_separator)
                shopData.txtRscSeparator?.let {
                    txtSeparator.text = activity.resources.getString(it)
                } ?: let { txtSeparator.text = "" }
            }
        }

        internal class ViewHolderVideo(private val thisView: View, private val listener: (shopData: ShopData) -> Unit) : RecyclerView.ViewHolder(thisView) {

            fun clearAnimation() {
                thisView.alpha = 1.0f
                thisView.clearAnimation()
            }

            fun bind(shopData: ShopData, activity: Activity) {
                val txtStars = thisView.findViewById<StrokedTextView>(R.id.txt_starts_to_get_video)
                txtStars.text = shopData.stars.toString()

                thisView.findViewById<AppCompatImageView>(R.id.img_stars_shop_video).setImageResource(shopData.imgRsc)

                // The click listener is set again on each bind, so it always refers to the row's
                // current data.
                itemView.findViewById<AppCompatImageView>(R.id.btn_bg_video).setOnClickListener {
                    listener(shopData)
                }
            }
        }

        internal class ViewHolderRate(private val thisView: View, private val listener: (shopData: ShopData) -> Unit) : RecyclerView.ViewHolder(thisView) {

            fun clearAnimation() {
                thisView.alpha = 1.0f
                thisView.clearAnimation()
            }

            fun bind(shopData: ShopData) {
                thisView.findViewById<StrokedTextView>(R.id.txt_starts_to_get_rate).text = shopData.stars.toString()
                thisView.findViewById<AppCompatImageView>(R.id.img_stars_shop_rate).setImageResource(shopData.imgRsc)

                itemView.findViewById<AppCompatImageView>(R.id.btn_bg_rate).setOnClickListener {
                    listener(shopData)
                }
            }
        }

        internal class ViewHolderNormal(private val thisView: View, private val listener: (shopData: ShopData) -> Unit) : RecyclerView.ViewHolder(thisView) {

            fun clearAnimation() {
                thisView.alpha = 1.0f
                thisView.clearAnimation()
            }

            fun bind(shopData: ShopData, activity: Activity) {
                thisView.findViewById<StrokedTextView>(R.id.txt_starts_to_get_shop).text = shopData.stars.toString()

                // Both branches set visibility, so a recycled row never keeps the badge state of
                // the row it showed before.
                if (shopData.removeAds == true) {
                    thisView.findViewById<AppCompatImageView>(R.id.img_remove_ads_shop).visibility = View.VISIBLE
                    thisView.findViewById<AppCompatTextView>(R.id.txt_shop_plus_shop).visibility = View.VISIBLE
                } else {
                    thisView.findViewById<AppCompatImageView>(R.id.img_remove_ads_shop).visibility = View.GONE
                    thisView.findViewById<AppCompatTextView>(R.id.txt_shop_plus_shop).visibility = View.GONE
                }

                // Shows the store price once querySkuDetails has filled it in; before that, the
                // placeholder from setupMap.
                thisView.findViewById<StrokedTextView>(R.id.txt_price_shop).text = shopData.price

                thisView.findViewById<AppCompatImageView>(R.id.img_stars_shop_shop).setImageResource(shopData.imgRsc)

                itemView.findViewById<AppCompatImageView>(R.id.btn_bg_shop).setOnClickListener {
                    listener(shopData)
                }
            }
        }


    }

}
