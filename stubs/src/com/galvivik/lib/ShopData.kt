// Stand-in for the maker's library class ShopData: one shop row's plain data.
package com.galvivik.lib

import com.android.billingclient.api.SkuDetails

class ShopData(
    val sku: String,
    val inApp: Boolean,
    val stars: Int,
    var price: String,
    val removeAds: Boolean,
    val rate: Boolean,
    val imgRsc: Int,
    val viewType: Int,
    val txtRscSeparator: Int?
) {
    var skuDetails: SkuDetails? = null
}
