/*
 * Base screen for the puzzle game: on creation it inflates the puzzle layout, shows a banner ad,
 * preloads an interstitial, prepares the popup binding, keeps the display awake, and after a short
 * delay hands control to the subclass's loadGameWhenBoardReady. At game end, showGameFinishAd
 * shows an interstitial or a fallback no-network view. When either is closed or dismissed, it
 * calls the subclass's handleAction with the stored pendingAction. The screen-awake flag set in
 * onCreate is cleared again in onDestroy.
 */
package com.selrivio.water.sort.puzzle.view.activity

import android.os.Bundle
import android.view.WindowManager
import ads.interstitial.AdClosedListener
import listener.DismissListener
import app.storage.Logger
import databinding.ActivityPuzzleBinding
import databinding.PopupBinding
import prefs.PreferenceStore
import game.board.GameController
import ui.ViewUtils

abstract class BaseGameActivity : BaseActivity() {

    lateinit var binding: ActivityPuzzleBinding
    /**
     * Null until initPopupBinding runs, which onCreate calls; calling it again replaces the
     * binding with a fresh inflation.
     */
    var popupBinding: PopupBinding? = null
        private set
    var gameController: GameController? = null
    /**
     * Holds -1 until showGameFinishAd first stores an action; only this class can change it, and
     * it keeps its last value after handleAction runs.
     */
    var pendingAction: Int = -1
        private set

    abstract fun handleAction(action: Int)

    abstract fun loadGameWhenBoardReady()

    fun hidePopup(isFadeOutAnimationEnabled: Boolean = true) {
        ViewUtils.hideView(binding.popupContainer, isFadeOutAnimationEnabled)
    }

    private fun keepScreenOn() {
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (ex: Exception) {
            Logger.logException(PuzzleGamePlayActivity::class.java.simpleName, ex)
        }
    }

    fun allowScreenSleep() {
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } catch (ex: Exception) {
            Logger.logException(PuzzleGamePlayActivity::class.java.simpleName, ex)
        }
    }

    private fun loadBannerAd() {
        adManager.showBannerAd(this, binding.bannerAdContainer)
        adManager.loadInterstitialAd(this)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPuzzleBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // binding must be assigned above before this call and initPopupBinding, since both read
        // views from it.
        loadBannerAd()
        initPopupBinding()
        keepScreenOn()
        // Consume taps on the popup overlay
        binding.popupContainer.setOnClickListener { }
        // Deferred 100 ms through the content container's message queue, so the subclass's loading
        // starts after onCreate has returned rather than inside it.
        binding.contentContainer.postDelayed({ loadGameWhenBoardReady() }, 100)
    }

    fun initPopupBinding() {
        // Inflated with attachToRoot false, so the popup layout is not yet inside popupContainer.
        // Callers must add it themselves.
        popupBinding = PopupBinding.inflate(layoutInflater, binding.popupContainer, false)
    }

    override fun onDestroy() {
        // Clears the keep-screen-on flag that onCreate set, before the superclass teardown runs.
        allowScreenSleep()
        super.onDestroy()
    }

    fun showGameFinishAd(actionAfterAd: Int) {
        // Stored in a field because both listeners read it when the ad closes. A later call made
        // before then changes the action they run.
        pendingAction = actionAfterAd
        if (adManager.isInterstitialReady()) {
            adManager.setAdClosedListener(object : AdClosedListener {
                override fun onAdClosed() {
                    // Only the interstitial path writes this flag, under a fixed key and always as
                    // true; the no-network path below leaves it unchanged.
                    PreferenceStore.putBoolean(
                        this@BaseGameActivity,
                        "PREF_CAN_RELOAD_INTERSTITIAL_AD",
                        true
                    )
                    handleAction(pendingAction)
                }
            })
            adManager.showInterstitialAd(this)
        } else {
            // When no interstitial is ready, the no-network view is shown instead. Both paths end
            // in handleAction.
            adManager.showNoNetworkAd(
                this@BaseGameActivity,
                binding.noNetworkAdView,
                object : DismissListener {
                    override fun onDismiss() {
                        handleAction(pendingAction)
                    }
                },
                "GameFinish"
            )
        }
    }

    companion object
}
