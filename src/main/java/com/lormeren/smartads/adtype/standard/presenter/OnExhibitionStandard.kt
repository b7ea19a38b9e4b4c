package com.lormeren.smartads.adtype.standard.presenter

import android.graphics.RectF
import android.view.View

import com.lormeren.smartads.entity.NetworkModel
import com.lormeren.smartads.entity.RewardedTypeModel
import com.lormeren.smartads.networkAd.NetworkAdLoaderListener
import com.lormeren.smartads.networkAd.StandardNetworkAd

/**
 * Wraps a StandardNetworkAd with an exhibition state. Every interface call is forwarded unchanged
 * to networkAd.
 */
class OnExhibitionStandard(val networkAd: StandardNetworkAd) : StandardNetworkAd {

    enum class ExhibitionState {
        NOT_STARTED,
        SHOWING,
        SHOWING_EXPIRED
    }

    /**
     * This class never changes state; only outside code moves it between values. Starts as
     * NOT_STARTED.
     */
    var state: ExhibitionState = ExhibitionState.NOT_STARTED

    override fun setLevel(value: Int) {
        networkAd.setLevel(value)
    }

    override fun getLevel() = networkAd.getLevel()

    override fun setDefinedNetwork(value: NetworkModel) {
        networkAd.setDefinedNetwork(value)
    }

    override fun getDefinedNetwork() = networkAd.getDefinedNetwork()

    override fun setRequestedNetwork(value: NetworkModel) {
        networkAd.setRequestedNetwork(value)
    }

    override fun getRequestedNetwork() = networkAd.getRequestedNetwork()

    override fun setDefinedTag(value: String) {
        networkAd.setDefinedTag(value)
    }

    override fun getDefinedTag() = networkAd.getDefinedTag()

    override fun setRequestedTag(value: String) {
        networkAd.setRequestedTag(value)
    }

    override fun getRequestedTag() = networkAd.getRequestedTag()

    override fun setRewardedType(value: RewardedTypeModel) {
        networkAd.setRewardedType(value)
    }

    override fun getRewardedType() = networkAd.getRewardedType()

    override fun setAdLoaderListener(value: NetworkAdLoaderListener?) {
        networkAd.setAdLoaderListener(value)
    }

    override fun getAdLoaderListener() = networkAd.getAdLoaderListener()

    override fun setPlacementName(value: String?) {
        networkAd.setPlacementName(value)
    }

    override fun getPlacementName() = networkAd.getPlacementName()

    override fun getView(): View? = networkAd.getView()

    override fun getSize(): RectF = networkAd.getSize()

    override fun isInitialized(): Boolean = networkAd.isInitialized()

    override fun isLoaded(): Boolean = networkAd.isLoaded()

    override fun loadAd() {
        return networkAd.loadAd()
    }

    override fun presentAd() {
        networkAd.presentAd()
    }

    override fun pause() {
        networkAd.pause()
    }

    override fun resume() {
        networkAd.resume()
    }

    /**
     * Only the wrapped ad is reset. The exhibition state keeps its current value, so code that
     * reuses this wrapper must set state back itself.
     */
    override fun reset() {
        networkAd.reset()
    }

    /**
     * Destroys only the wrapped ad. state is left untouched.
     */
    override fun selfDestroy() {
        networkAd.selfDestroy()
    }

}
