package com.lormeren.smartads.adtype.nativead.presenter

import com.lormeren.smartads.networkAd.NetworkAd
import com.lormeren.smartads.networkAd.NetworkAdPresentationError

/**
 * Receives the events of one native ad presentation, each tagged with its placement.
 * onWillPresentAd is the only callback with no NetworkAd. Opened, closed and will-present also
 * carry trigger and format strings. An error carries the impression count instead, and
 * onAdLeaveApplication carries only the network entity and placement.
 */
interface NativeAdPresenterListener{
    /**
     * The method is invoked when an error occurs
     *
     * @param   networkAd                       Entidade de controle de rede.
     * @param   placement                       Placement referente a sessão nativa.
     * @param   error                           Tipo de erro [NetworkAdPresentationError].
     * @param   impressions                     Numero de impressões.
     */
    fun onAdPresentationError(networkAd: NetworkAd, placement: String, error: NetworkAdPresentationError, impressions: Int)

    /**
     * The method is invoked when the user opens the AD.
     *
     * @param   networkAd               Entidade de controle de rede.
     * @param   placement               Placement em operação.
     * @param   trigger                 Trigger da NativeAd [String].
     * @param   nativeAdFormat          Formato da NativeAd [String].
     */
    fun onAdOpened(networkAd: NetworkAd, placement: String, trigger: String, nativeAdFormat: String)

    /**
     * The method is invoked when the AD leaves the application.
     *
     * @param   networkAd           Entidade de controle de rede.
     * @param   placement           Placement em operação.
     */
    fun onAdLeaveApplication(networkAd: NetworkAd, placement: String)


    /**
     * The method is invoked before the AD is presented.
     *
     * @param   placement               Placement em operação.
     * @param   trigger                 Trigger da NativeAd [String].
     * @param   nativeAdFormat          Formato da NativeAd [String].
     */
    fun onWillPresentAd(placement: String, trigger: String, nativeAdFormat: String)

    /**
     * The method is invoked after the AD is closed.
     *
     * @param   networkAd               Entidade de controle de rede.
     * @param   placement               Placement em operação.
     * @param   trigger                 Trigger da NativeAd [String].
     * @param   nativeAdFormat          Formato da NativeAd [String].
     */
    fun onAdClosed(networkAd: NetworkAd, placement: String, trigger: String, nativeAdFormat: String)
}
