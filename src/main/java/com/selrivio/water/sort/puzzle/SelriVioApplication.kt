/*
 * Wires app-wide services at startup and shows app-open ads in response to process foreground
 * events and ad callbacks. Activities register through setActivity. The ad listener and
 * onMoveToForeground read that stored activity whenever they run, so nothing is shown while it is
 * null. onCreate publishes the singleton, registers the listener, starts remote config, the
 * purchase SDK and sound loading, and then subscribes to process lifecycle events.
 */
package com.selrivio.water.sort.puzzle

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import app.ads.banner.AdManager
import initializer.AppInitializer
import app.monetization.InAppMarketManager
import app.storage.SoundPlayer
import appopen.AppOpenAdListener
import puzzle.sync.PuzzleManager
import com.selrivio.inappmarket.SelriVioIAMSDK
import com.selrivio.inappmarket.data.entity.IAMClient
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.selrivio.water.sort.puzzle.view.activity.BaseActivity

class SelriVioApplication: Application(), LifecycleObserver {

    companion object {
        /**
         * Assigned in onCreate; reading it before then throws, because it is lateinit.
         */
        lateinit  var instance: SelriVioApplication
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Runs initialization before onCreate; onCreate calls the same initializer again after
        // registering the ad listener.
        AppInitializer.init(this)
    }

    /**
     * Current activity as supplied by setActivity, or null when none is set; every ad callback
     * reads it at the moment it fires.
     */
    private var activity: BaseActivity? = null
    /**
     * Sets the activity that is currently shown.
     *
     * @param activity current activity
     * */
    fun setActivity(activity: BaseActivity?) {
        this.activity = activity
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        AdManager.setAdListener(object : AppOpenAdListener {
            override fun onAdClosed() {
                activity?.let {
                    // Waits 5000 ms after a close, then checks the activity that is current at
                    // that time, not the one seen here, before showing another app-open ad.
                    it.appOpenAdView?.postDelayed({ showAdIfVisible(this@SelriVioApplication) }, 5000)
                }
            }

            private fun showAdIfVisible(application: SelriVioApplication) {
                if (application.activity?.isAdVisible() == true) {
                    AdManager.showAppOpenAd(application.activity!!)
                }
            }

            override fun onAdHidden() {
                activity?.hideAdView()
            }

            override fun onAdLoaded() {
                if (activity?.isAdVisible() == true) {
                    AdManager.showAppOpenAd(activity!!)
                }
            }
        })
        AppInitializer.init(this)
        RemoteConfigHelper.fetchConfig()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        SelriVioIAMSDK.initSDK(
            this,
            IAMClient.WATER_SORT,
            InAppMarketManager.createClientCallback(), null,
            getString(R.string.default_web_client_id)
        )

        PuzzleManager.recordFirstAppLaunch(applicationContext)
        PuzzleManager.trackPlayDays(applicationContext)
        SoundPlayer.loadSounds()
        // Process-wide ON_START events from this registration drive onMoveToForeground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onMoveToForeground() {
        // Needs both a stored activity and its adsEnabled flag; otherwise returning to the
        // foreground shows no ad.
        if (activity != null && activity!!.adsEnabled) {
            activity?.showAdView()
            AdManager.showAppOpenAd(activity!!)
        }
    }
}
