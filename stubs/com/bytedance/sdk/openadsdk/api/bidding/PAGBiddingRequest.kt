// Stand-in for Pangle's SDK: the bidding request that its token is made for.
package com.bytedance.sdk.openadsdk.api.bidding

class PAGBiddingRequest {
    var slotId: String? = null
        private set
    var adxId: String? = null
        private set

    fun setSlotId(slotId: String) {
        this.slotId = slotId
    }

    fun setAdxId(adxId: String) {
        this.adxId = adxId
    }
}
