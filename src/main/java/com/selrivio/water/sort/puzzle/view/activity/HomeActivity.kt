/*
 * Runs the home screen of the water sort puzzle: it routes taps on the home buttons to gameplay,
 * resume, settings, an external store listing, rewards, remove-ads, share and rate, and it
 * coordinates banner, interstitial and rewarded ads with the in-app market. Every popup is drawn
 * inside the single binding.popupView container, and that container's visibility is the shared
 * flag that the popup chain, the rewarded-ad listener and back handling all read to decide whether
 * something is already open. onResume runs the prioritized popup chain with firstResume before
 * clearing it, then refreshes counters and the resume button, and the interstitial close callback
 * runs the same chain again. hidePopup is the common exit path, because it both dismisses the
 * container and cancels the reward countdown timer. Back presses close popups first and then need
 * two presses in a row to leave the app.
 */
package com.selrivio.water.sort.puzzle.view.activity

import listener.DismissListener
import analytics.AnalyticsLogger
import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import com.selrivio.inappmarket.data.entity.IAMDataRefreshCallback
import com.selrivio.inappmarket.data.entity.IAMRewardAdRequestCallback
import com.selrivio.inappmarket.data.entity.IAMStoreViewCallback
import com.selrivio.inappmarket.ui.store.IAMView
import com.selrivio.water.sort.puzzle.SelriVioApplication
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.selrivio.water.sort.puzzle.model.AppUpdateSection
import com.selrivio.water.sort.puzzle.model.Callback
import com.selrivio.water.sort.puzzle.model.DifficultyLevel
import com.selrivio.water.sort.puzzle.model.SoundType
import com.selrivio.water.sort.puzzle.model.setting.SettingStatus
import com.selrivio.water.sort.puzzle.model.setting.SettingType
import puzzle.sync.PuzzleManager
import databinding.ActivityHomeBinding
import databinding.InlineRewardsBinding
import databinding.RewardsPopupBinding
import databinding.SettingsPopupBinding
import app.monetization.InAppMarketManager
import notification.NotificationPermissionHelper
import app.fenvelia.ClickDebouncer
import app.fenvelia.FenveLiaManager
import prefs.PreferenceStore
import ads.RewardedAdListener
import app.storage.ImageLoader
import app.storage.Logger
import app.storage.SoundPlayer
import java.util.Calendar

/**
 * Home screen activity that is its own click listener for every home button and also serves as the
 * in-app market's data-refresh and store-view callback, so purchases and store closes come back
 * through onDataRefreshed and iamClose.
 */
class HomeActivity : BaseActivity(), View.OnClickListener,
    IAMDataRefreshCallback, IAMStoreViewCallback {

    private lateinit var binding: ActivityHomeBinding
    /**
     * Stays true until the first onResume finishes and gates the first-launch-only popups and the
     * in-app update check; onInterstitialClosed also reads it, so it sees true only if the
     * interstitial callback runs before onResume clears it.
     */
    private var firstResume = true
    /**
     * Set by a back press while no popup is open; almost every button handler resets it, so
     * exiting needs two back presses with no other handled tap between them, with no time limit
     * involved.
     */
    private var exitPressed: Boolean = false
    /**
     * Countdown shown in the rewards popup; hidePopup cancels and clears it, and onPause only
     * cancels it.
     */
    private var rewardTimer: CountDownTimer? = null

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires; the grant result is only logged.
     */
    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            logNotificationPermissionResult(isGranted)
        }

    /**
     * Reads through the lateinit binding, so it must not be accessed before onCreate assigns
     * binding, or Kotlin throws UninitializedPropertyAccessException.
     */
    override val appOpenAdView: View get() {
        return binding.appOpenAdLoader.appopenAdLoaderView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Registered under this class's simple name, so later market data changes call
        // onDataRefreshed to re-hide purchased-ad views and refresh the counters.
        InAppMarketManager.registerDataRefreshCallback(HomeActivity::class.java.simpleName, this)
        // Hides the shop icon right away for users who bought remove-ads; onDataRefreshed repeats
        // this and also hides the banner container and the coins area.
        if (InAppMarketManager.isRemoveAdsPurchased()) {
            binding.ivShop.setVisibility(View.GONE)
        }
        PuzzleManager.addRewardPointsIfDue(this)
        adManager.showBannerAd(this, binding.bannerAdContainer)
        AnalyticsLogger.logScreen("HomeScreen")
        // The helper is initialized before the permission request because
        // requestNotificationPermission asks it whether permission is already granted.
        NotificationPermissionHelper.initialize()
        requestNotificationPermission()
        loadBannerAd()
        // Log first time app open event
        if (!AnalyticsLogger.hasFlag(this, "FIRSTTIME_APP_OPEN")) {
            AnalyticsLogger.logEvent(
                "FirstAppOpen",
                "HomeScreen",
                "FirstAppOpen",
                "FirstAppOpen"
            )
            AnalyticsLogger.setFlag(this, "FIRSTTIME_APP_OPEN", true)
        }

        // Check network availability and log
        if (ImageLoader.isNetworkConnected(this)) {
            AnalyticsLogger.logEvent(
                "NetworkAvailable",
                "HomeScreen",
                "NetworkAvailable",
                "NetworkAvailable"
            )
        } else {
            AnalyticsLogger.logEvent(
                "NetworkNotAvailable",
                "HomeScreen",
                "NetworkNotAvailable",
                "NetworkNotAvailable"
            )
        }
        // All of these views send their clicks to onClick, which picks the action by comparing the
        // clicked view against each binding view.
        binding.tvTab1.setOnClickListener(this)
        binding.tvTab2.setOnClickListener(this)
        binding.tvTab3.setOnClickListener(this)
        binding.tvTab4.setOnClickListener(this)
        binding.clDiamondAndCoins.setOnClickListener(this)
        binding.ivShop.setOnClickListener(this)
        binding.ivShare.setOnClickListener(this) // App Share button
        binding.ivRateUs.setOnClickListener(this) // Rate button
        binding.popupView.setOnClickListener(this)
    }

    /**
     * When notification permission is missing, logs the request and launches the system dialog,
     * and the answer arrives later in logNotificationPermissionResult through the launcher;
     * returns true only when a request was launched.
     */
    private fun requestNotificationPermission(): Boolean {
        if(!NotificationPermissionHelper.isPermissionGranted()) {
            AnalyticsLogger.logEvent(
                "NotificationPermission",
                "NotificationPermission_Requesting",
                "NotificationPermission_Requesting",
                "NotificationPermission_Requesting"
            )
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return true
        }
        return false
    }


    /**
     * Each branch passes its own view to ClickDebouncer.debounce and does the real work inside the
     * Callback, so repeated fast taps on one button run its action at most as the debouncer
     * allows.
     */
    override fun onClick(v: View) {
        if (v == binding.tvTab1) {
            ClickDebouncer.debounce(binding.tvTab1, this, object : Callback {
                override fun call(vararg params: Any?) {
                    exitPressed = false
                    // If the update popup is shown the method returns before navigating; the
                    // resume and settings buttons use the same guard with the same section.
                    if (FenveLiaManager.showAppUpdatePopup(
                            AppUpdateSection.SINGLE_PLAYER, this@HomeActivity, binding.popupView
                        )
                    ) return
                    AnalyticsLogger.logEvent(
                        "HomePlayButtonClick",
                        "HomeScreen",
                        "HomePlayButtonClick",
                        "HomePlayButtonClick"
                    )
                    // Until the first-game hint preference is true, Play skips difficulty
                    // selection and opens gameplay at EASY; once it is true, the player picks a
                    // difficulty first.
                    if (!PreferenceStore.getBoolean(this@HomeActivity, "PREF_IS_FIRST_GAME_HINT_SHOWN")) {
                        DifficultyLevel.setSelectedLevel(DifficultyLevel.EASY)
                        AnalyticsLogger.logEvent(
                            "FirstTimePlayButtonClicked",
                            "HomeScreen",
                            "FirstTimePlayButtonClicked",
                            "FirstTimePlayButtonClicked"
                        )
                        startActivity(
                            Intent(
                                this@HomeActivity,
                                PuzzleGamePlayActivity::class.java
                            )
                        )
                    } else {
                        startActivity(
                            Intent(
                                this@HomeActivity,
                                DifficultySelectionActivity::class.java
                            )
                        )
                    }
                }
            })
        } else if (v == binding.tvTab2) {
            ClickDebouncer.debounce(binding.tvTab2, this, object : Callback {
                override fun call(vararg params: Any?) {
                    exitPressed = false
                    if (FenveLiaManager.showAppUpdatePopup(
                            AppUpdateSection.SINGLE_PLAYER, this@HomeActivity, binding.popupView
                        )
                    ) return
                    AnalyticsLogger.logEvent(
                        "HomeResumeButtonClick",
                        "HomeScreen",
                        "HomeResumeButtonClick",
                        "HomeResumeButtonClick"
                    )
                    // Opens gameplay in resume mode only when a saved game exists; onResume also
                    // hides this button when there is none, so this check covers a tap on a stale
                    // button.
                    if (PreferenceStore.hasSavedGame(this@HomeActivity)) {
                        val intent = Intent(this@HomeActivity, PuzzleGamePlayActivity::class.java).apply {
                            putExtra(PuzzleGamePlayActivity.extraResumeGameKey, true)
                        }
                        startActivity(intent)
                    }
                }
            })
        } else if (v == binding.tvTab3) {
            ClickDebouncer.debounce(binding.tvTab3, this, object : Callback {
                override fun call(vararg params: Any?) {
                    exitPressed = false
                    // Show floating settings popup
                    if (FenveLiaManager.showAppUpdatePopup(
                            AppUpdateSection.SINGLE_PLAYER, this@HomeActivity, binding.popupView
                        )
                    ) return
                    showSettingsPopup()
                }
            })
        }else if(v==binding.tvTab4){
            ClickDebouncer.debounce(binding.tvTab4, this, object : Callback {
                override fun call(vararg params: Any?) {
                    exitPressed = false
                    // The try wraps the external ACTION_VIEW launch, so a failure to start it,
                    // such as no app able to handle the link, is logged instead of crashing, and
                    // the click event is logged only after a successful start.
                    try {
                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://apps.example/store/apps/dev?id=0000000000000000000&referrer=utm_source%3Dwatersort%26utm_medium%3Dmgc%26utm_campaign%3Dhp")
                            )
                        )
                        AnalyticsLogger.logEvent("HomeMoreGameButtonClick","HomeMoreGameButtonClick","HomeMoreGameButtonClick","HomeMoreGameButtonClick")
                    }catch (ex:Exception){
                        Logger.logException(HomeActivity::class.java.simpleName,ex)
                    }
                }
            })
        } else if (v == binding.clDiamondAndCoins) {
            ClickDebouncer.debounce(binding.clDiamondAndCoins, this, object : Callback {
                override fun call(vararg params: Any?) {
                    exitPressed = false
                    // The coins and diamonds area opens the rewards popup, where the user can
                    // watch an ad or buy remove-ads.
                    AnalyticsLogger.logEvent("HomeAddRewardClick","HomeScreen","HomeAddRewardClick","HomeAddRewardClick")
                    // Show rewards popup modal
                    showRewardPopup()
                }
            })
        } else if (v == binding.ivShop) {
            ClickDebouncer.debounce(binding.ivShop, this, object : Callback {
                override fun call(vararg params: Any?) {
                    exitPressed = false
                    AnalyticsLogger.logEvent("HomeRemoveAdsIconClick","HomeScreen","HomeRemoveAdsIconClick","HomeRemoveAdsIconClick")
                    showRemoveAdsFromPopup(this@HomeActivity)
                }
            })

        } else if (v == binding.ivShare) {
            ClickDebouncer.debounce( binding.ivShare, this, object : Callback {
                override fun call(vararg params: Any?) {
                    exitPressed = false
                    // App Share button
                    val sendIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(
                            Intent.EXTRA_TEXT,
                            getString(R.string.app_share_text)
                        )
                        type = "text/plain"
                    }
                    startActivity(sendIntent)
                    AnalyticsLogger.logEvent(
                        "HomeAppShareIconClick",
                        "HomeScreen",
                        "HomeAppShareIconClick",
                        "HomeAppShareIconClick"
                    )
                }
            })
        } else if (v == binding.ivRateUs) {
            ClickDebouncer.debounce(binding.ivRateUs, this, object : Callback {
                override fun call(vararg params: Any?) {
                    exitPressed = false
                    // Rate button
                    hidePopup()
                    FenveLiaManager.showRatePopupView(
                        this@HomeActivity,
                        binding.popupView,
                        "btnRate",
                        object : Callback {
                            override fun call(vararg params: Any?) {
                                hidePopup()
                            }
                        }
                    )
                    AnalyticsLogger.logEvent(
                        "HomeRatingIconClick",
                        "HomeScreen",
                        "HomeRatingIconClick",
                        "HomeRatingIconClick"
                    )
                }
            })
        }
    }

    /**
     * Installs a rewarded-ad listener and then takes one of three paths: an already loaded ad is
     * shown at once, an ad that is still loading gets the loader popup, and otherwise the loader
     * popup is shown and a load is started; in both loader cases onRewardedAdLoaded shows the ad
     * later.
     */
    private fun setupRewardedAd() {
        adManager.setAdListener(object : RewardedAdListener {
            override fun onRewardedAdLoaded() {
                // The ad is shown on load only while the container is visible, which here means
                // the loader popup is still up; if the user already dismissed it, the loaded ad is
                // kept for later instead of appearing unasked.
                if (isPopupShowing()) {
                    hidePopup(false)

                    AnalyticsLogger.logEvent("RewardVideoLoaderWatch","RewardVideoLoaderWatch","RewardVideoLoaderWatch","RewardVideoLoaderWatch")
                    adManager.showRewardedAd(this@HomeActivity)
                }
            }

            override fun onRewardedAdLoadFailed(errorMessage: String) {
                if (isPopupShowing()) {
                    hidePopup(false)
                }
            }

            override fun onRewardedAdShowFailed(errorMessage: String) {
                if (isPopupShowing()) {
                    hidePopup(false)
                }
            }

            // The reward is granted whether or not a popup is still visible; hiding comes first
            // only to clear the loader.
            override fun onUserEarnedReward() {
                if (isPopupShowing()) {
                    hidePopup(false)
                }
                AnalyticsLogger.logEvent("RewardPointsAdded","RewardPointsAdded","RewardPointsAdded","RewardPointsAdded")
                addRewardPoints()
            }

            // A new rewarded ad is preloaded as soon as one closes, so the next watch request can
            // usually take the immediate-show path.
            override fun onRewardedAdClosed() {
                adManager.loadRewardedAd(this@HomeActivity)
            }
        })
        if (adManager.isRewardedAdLoaded) {
            adManager.showRewardedAd(this)
            AnalyticsLogger.logEvent("RewardVideoStart","RewardVideoStart","RewardVideoStart")
        } else if (adManager.isRewardedAdLoading) {
            AnalyticsLogger.logEvent("RewardVideoLoader","RewardVideoLoader","RewardVideoLoader")
            showRewardLoadingPopup()
        } else {
            AnalyticsLogger.logEvent("RewardVideoLoader","RewardVideoLoader","RewardVideoLoader")
            showRewardLoadingPopup()
            adManager.loadRewardedAd(this)
        }
    }


    /**
     * Adds the remote-config reward amounts, converted with toInt, then reads both counters back
     * from PuzzleManager for the labels; for example, with undo reward 3 and hint reward 2 the
     * undo count rises by 3, the tube count by 2, and the toast reads "+3 <undo>, +2 <tube>".
     */
    private fun addRewardPoints() {
        AnalyticsLogger.logEvent(
            "RewardPointsAdded",
            "HomeScreen",
            "RewardPointsAdded",
            "RewardPointsAdded"
        )
        PuzzleManager.addUndoPoints(this, RemoteConfigHelper.homeVideoUndoRewardPoints.toInt())
        PuzzleManager.addHintPoints(this, RemoteConfigHelper.homeVideoHintRewardPoints.toInt())
        binding.tvUndoCount.text = PuzzleManager.getUndoPointCount(this).toString()
        binding.tvTubeCount.text = PuzzleManager.getHintPoints(this).toString()
        Toast.makeText(
            this,
            "+${RemoteConfigHelper.homeVideoUndoRewardPoints} ${resources.getString(R.string.undo)}"
                    + ", +${RemoteConfigHelper.homeVideoHintRewardPoints} ${
                resources.getString(
                    R.string.tube
                )
            }",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * The banner is destroyed before super.onDestroy while the ad manager can still reach it.
     */
    override fun onDestroy() {
        adManager.destroyBanner(true)
        super.onDestroy()
    }

    /**
     * Stops the countdown so it does not keep ticking while the screen is paused; the field keeps
     * the stopped timer until hidePopup clears it or the rewards popup makes a new one.
     */
    override fun onPause() {
        rewardTimer?.cancel()
        super.onPause()
    }

    /**
     * Called by the in-app market and by onResume; a remove-ads purchase hides the banner, the
     * shop icon and the coins area, and the undo and tube counters are refreshed either way.
     */
    override fun onDataRefreshed() {
        if (InAppMarketManager.isRemoveAdsPurchased()) {
            binding.bannerAdContainer.visibility = View.GONE
            binding.ivShop.visibility = View.GONE
            binding.clDiamondAndCoins.visibility = View.GONE
        }
        binding.tvUndoCount.text = PuzzleManager.getUndoPointCount(this).toString()
        binding.tvTubeCount.text = PuzzleManager.getHintPoints(this).toString()
    }

    /**
     * The order matters: the popup chain runs with the old firstResume value, and the flag is
     * cleared only after the chain and the interstitial request have both run.
     */
    override fun onResume() {
        super.onResume()
        showPopupWithAds(firstResume)
        loadBannerAd()
        showInterstitialAd()
        firstResume = false
        onDataRefreshed()
        // The resume button is shown only when a saved game exists, matching the check in its
        // click handler.
        binding.tvTab2.visibility =
            if (PreferenceStore.hasSavedGame(this)) View.VISIBLE else View.GONE
    }

    // ============================================================================================
// Popup Visibility / Lifecycle Helpers
// ============================================================================================

    /**
     * Shows at most one popup, tried in this order:
     * 1. Ad popup (first resume only)
     * 2. Daily rewards
     * 3. More games (first resume only)
     * 4. Remove-ads popup
     * 5. Rate popup
     *
     * If none of them is shown, the in-app update check runs on first resume.
     */
    private fun showPopupWithAds(
        firstTime: Boolean
    ) {
        // Prevent stacking multiple popups
        if (isPopupShowing()) return

        // The container is reset through hidePopup, which also cancels any leftover reward timer,
        // before a new popup is tried.
        hidePopup()

        // Shared callback for the more-games and rate popups: the first parameter is read as an
        // Int popup type, a call with no parameters counts as 0, and only 0 closes the container;
        // for example, call() and call(0) hide it while call(1) leaves it open, and a non-Int
        // first parameter makes the cast throw.
        val popupCallback = object : Callback {
            override fun call(vararg params: Any?) {
                val popupType = if (params.isNotEmpty()) params[0] as Int else 0
                if (popupType == 0) {
                    hidePopup()
                }
            }
        }

        // Show popups in priority order
        if (
        // 1) Ad popup first (only on first launch)
            (firstTime && adManager.showDismissablePopup(
                this,
                binding.popupView,
                object : DismissListener {
                    // Closing the ad popup hides the container without animation and reloads
                    // banner and rewarded ads only when the network is connected.
                    override fun onDismiss() {
                        hidePopup(false)
                        if (ImageLoader.isNetworkConnected(this@HomeActivity)) {
                            loadBannerAd()
                        }
                    }
                },
                "Home"
            ))

            // 2) Daily rewards
            || InAppMarketManager.showDailyRewardsPopup(
                this,
                binding.popupView,
                this
            )

            // 3) More games (only on first launch)
            || (firstTime && FenveLiaManager.showMoreGamesPopup(
                this,
                binding.popupView,
                popupCallback
            ))

            // 4) Remove-ads dialog
            || InAppMarketManager.showRemoveAdsPopupIfDue(
                this,
                binding.popupView,
                this,
                "HomeRemoveAds"
            )

            // 5) Rate
            || FenveLiaManager.showRatePopup(this, binding.popupView, popupCallback)
        ) {
            // Because the conditions are joined with short-circuit ||, providers after the first
            // one that returns true are never asked, and only that one popup makes the container
            // visible.
            binding.popupView.visibility = View.VISIBLE
        } else if (firstTime) {
            // In-app update check (only first launch)
            FenveLiaManager.checkInAppUpdate(this)
        }
    }


    /**
     * Asks the ad manager's interstitial to show over the popup container, and its completion
     * result is handed to onInterstitialClosed.
     */
    private fun showInterstitialAd() {
        adManager.getInterstitialAd().show(
            this,
            binding.popupView
        ) { isSuccess ->
            onInterstitialClosed(isSuccess)
        }
    }

    /**
     * After an interstitial, the popup chain runs again; its isPopupShowing guard keeps it from
     * stacking on a visible popup, and ads reload only when isSuccess is true.
     */
    private fun onInterstitialClosed(isSuccess: Boolean) {
        showPopupWithAds(firstResume)
        firstResume = false
        if (isSuccess)
            loadBannerAd()
    }

    /**
     * Hides popup view and stops timer if needed.
     */
    private fun hidePopup(animate: Boolean = true) {
        rewardTimer?.cancel()
        rewardTimer = null
        FenveLiaManager.dismissPopupView(binding.popupView, animate)

    }

    /**
     * Container visibility is the only popup-open flag, so code that shows content must also set
     * popupView visible for the rewarded-ad listener, back handling and the popup chain to see it.
     */
    private fun isPopupShowing(): Boolean = binding.popupView.visibility == View.VISIBLE

    /**
     * Shows the banner ad and preloads the rewarded ad.
     */
    private fun loadBannerAd() {
        adManager.showBannerAd(this, binding.bannerAdContainer)
        adManager.loadRewardedAd(this)
    }

    /**
     * Each call inflates a fresh settings layout into the container after closing any popup
     * without animation; close goes through hidePopup.
     */
    private fun showSettingsPopup() {
        AnalyticsLogger.logEvent(
            "HomeSettingsButtonClick",
            "HomeScreen",
            "HomeSettingsButtonClick",
            "HomeSettingsButtonClick"
        )
        hidePopup(false)

        val popupSetting = SettingsPopupBinding.inflate(layoutInflater)

        // Close callback
        popupSetting.btnSettingClose.setOnClickListener { 
            ClickDebouncer.debounce(popupSetting.btnSettingClose, this, object : Callback {
                override fun call(vararg params: Any?) {
                    hidePopup()
                }
            })
        }
        // Privacy Policy callback - Open policy URL in browser
        popupSetting.tvPrivacyPolicy.setOnClickListener {
            try {
                val policyIntent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://www.developer.example/policy.html")
                )
                startActivity(policyIntent)
                // Log analytics
                AnalyticsLogger.logEvent(
                    "PrivacyPolicyClick",
                    "HomeScreen",
                    "PrivacyPolicyClick",
                    "PrivacyPolicyClick"
                )
            } catch (e: Exception) {
                Logger.logException(PuzzleGamePlayActivity::class.java.simpleName, e)
            }
        }
        // The loaded sound setting sits in a local variable captured by the toggle listener, so
        // each tap flips it in memory and saves the new value.
        var soundSetting = PuzzleManager.loadSetting(
            this,
            SettingType.SOUND
        )
        // Sound toggle logic
        popupSetting.ivSound.setOnClickListener {
            // Only OFF turns sound on; any other stored value is treated as on and switched to
            // OFF.
            if (soundSetting == SettingStatus.OFF) {
                soundSetting = SettingStatus.ON
                PuzzleManager.saveSetting(
                    this,
                    SettingType.SOUND,
                    soundSetting
                )
                popupSetting.ivSound.setImageDrawable(resources.getDrawable(R.drawable.support_on))
                // The tick sound plays only when sound is being switched on, right after ON is
                // saved.
                SoundPlayer.playSoundIfEnabled(this, SoundType.TICK)
                AnalyticsLogger.logEvent(
                    "HomeSoundClick",
                    "HomeScreen",
                    "HomeSoundClick",
                    "ON"
                )
            } else {
                AnalyticsLogger.logEvent(
                    "HomeSoundClick",
                    "HomeScreen",
                    "HomeSoundClick",
                    "OFF"
                )
                soundSetting = SettingStatus.OFF
                PuzzleManager.saveSetting(
                    this,
                    SettingType.SOUND,
                    SettingStatus.OFF
                )
                popupSetting.ivSound.setImageDrawable(resources.getDrawable(R.drawable.support_off))
            }
        }

        // The initial icon is on only for ON, so any other value shows the off icon.
        if (soundSetting == SettingStatus.ON) {
            popupSetting.ivSound.setImageDrawable(resources.getDrawable(R.drawable.support_on))
        } else {
            popupSetting.ivSound.setImageDrawable(resources.getDrawable(R.drawable.support_off))
        }

        // Slide in animation
        binding.popupView.addView(popupSetting.root)
        FenveLiaManager.animatePopupIn(popupSetting.clSettingsPopupRoot)
        binding.popupView.visibility = View.VISIBLE
    }

    /**
     * Adds a loader view without animation and without clearing the container first; it stays
     * until the rewarded-ad listener hides it, the user presses back, or another path calls
     * hidePopup.
     */
    private fun showRewardLoadingPopup() {
        val loaderPopup = InlineRewardsBinding.inflate(
            layoutInflater,
            binding.popupView,
            false
        )

        binding.popupView.addView(loaderPopup.root)
        binding.popupView.visibility = View.VISIBLE
    }
    /**
     * Starts loading a rewarded ad as soon as the popup opens, so a later Watch tap is more likely
     * to find it loaded.
     */
    private fun showRewardPopup() {
        hidePopup(false) // close any open popup
        adManager.loadRewardedAd(this)
        val popupReward = RewardsPopupBinding.inflate(
            layoutInflater,
            binding.popupView,
            false
        )

        popupReward.ivRewardsClose.setOnClickListener{
            ClickDebouncer.debounce(
                popupReward.ivRewardsClose,
                this,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        hidePopup()
                    }
                }
            )
        }
        popupReward.tvWatchAdCTA.setOnClickListener {
            ClickDebouncer.debounce(
                popupReward.tvWatchAdCTA,
                this,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        exitPressed = false
                        hidePopup(false)
                        AnalyticsLogger.logEvent(
                            "HomeRewardWatchCTAClick",
                            "HomeScreen",
                            "HomeRewardWatchCTAClick",
                            "HomeRewardWatchCTAClick"
                        )
                        // Runs after hiding without animation, so when the ad is not ready yet the
                        // loader popup becomes the visible popup that the listener checks.
                        setupRewardedAd()
                    }
                }
            )
        }

        popupReward.tvRemoveAdsCTA.setOnClickListener {
            ClickDebouncer.debounce(
                popupReward.tvRemoveAdsCTA,
                this,
                object : Callback {
                    override fun call(vararg params: Any?) {
                        hidePopup(false)
                        exitPressed = false
                        AnalyticsLogger.logEvent(
                            "RemoveAdsButtonInPopupClick",
                            "RemoveAdsButtonInPopupClick",
                            "RemoveAdsButtonInPopupClick"
                        )
                        showRemoveAdsFromPopup(this@HomeActivity)
                    }
                }
            )

        }

        // Both the message and the reward labels take their amounts from remote config at the
        // moment the popup opens.
        popupReward.tvWatchAdMessage.text = "Watch this ad to receive " + RemoteConfigHelper.homeVideoUndoRewardPoints + " undo and " + RemoteConfigHelper.homeVideoHintRewardPoints + " tube "
        // The empty listener makes the timer label clickable so it consumes taps on itself.
        popupReward.tvRewardTimer.setOnClickListener {
            // Do nothing, just consume the click
        }
        popupReward.tvWatchAdRewards.text = "+ " + RemoteConfigHelper.homeVideoUndoRewardPoints + " " + resources.getString(R.string.undo) + "\n" +
                "+ " + RemoteConfigHelper.homeVideoHintRewardPoints + " " + resources.getString(R.string.tube)
        popupReward.tvDailyReward.text = "+ " + RemoteConfigHelper.dailyUndoRewardPoints + " " + resources.getString(R.string.undo)
        popupReward.tvNextReward.text = resources.getString(R.string.next_reward) + "\n" + resources.getString(R.string.next_reward_hms)
        // The next daily reward is due 24 hours after the stored add time; for example, a reward
        // added at 10:00 and a popup opened at 16:30 give a timeLeft of 17.5 hours and a countdown
        // starting near 17:30:00.
        val lastAddTime = PreferenceStore.getLong(
            this,
            "PREF_REWARD_POINTS_ADD_TIME"
        )
        val currentTime = Calendar.getInstance().timeInMillis

        val twentyFourHoursMillis = 24 * 60 * 60 * 1000L
        val timeLeft = (lastAddTime + twentyFourHoursMillis) - currentTime

        // timeLeft can exceed 24 hours only when the stored time is later than now; then whole
        // days are shown, for example 50 hours gives 50 / 24 = 2 days.
        if (timeLeft > twentyFourHoursMillis) {
            // More than 24 hours → show days left
            val daysLeft = timeLeft / twentyFourHoursMillis
            popupReward.tvRewardTimer.text = "$daysLeft ${resources.getString(R.string.days)}"
        } else {
            // Less than or equal 24 hours → show countdown
            rewardTimer = object : CountDownTimer(timeLeft, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    val totalSeconds = millisUntilFinished / 1000
                    val seconds = totalSeconds % 60
                    val totalMinutes = totalSeconds / 60
                    val hours = totalMinutes / 60
                    val minutes = totalMinutes % 60
                    val hoursText = if (hours <= 9L) "0$hours" else hours.toString()
                    val minutesText = if (minutes <= 9L) "0$minutes" else minutes.toString()
                    val secondsText = if (seconds <= 9L) "0$seconds" else seconds.toString()
                    popupReward.tvRewardTimer.text = "$hoursText:$minutesText:$secondsText"
                }

                // Nothing is done on finish, so the label keeps the text from the last tick.
                override fun onFinish() {
                }
            }
            rewardTimer?.start()
        }
        // The popup is attached, animated in and then marked visible, the same order as in the
        // settings popup.
        binding.popupView.addView(popupReward.root)
        FenveLiaManager.animatePopupIn(popupReward.clRewardPopupRoot)
        binding.popupView.visibility = View.VISIBLE
    }

    /**
     * The same activity is passed both as the context and as the store-view callback, so closing
     * the store view reaches iamClose; the container is marked visible only when the market
     * reports the popup was shown.
     */
    private fun showRemoveAdsFromPopup(activity: HomeActivity) {
        if (InAppMarketManager.showRemoveAdsPopup(
                activity,
                binding.popupView,
                activity,
                1,
                "HomeRemoveAdsCTA"
            )
        ) {
            binding.popupView.visibility = View.VISIBLE
        }
    }

    override fun iamShowRewardAd(callback: IAMRewardAdRequestCallback) {

    }

    override fun iamLoadRewardAd() {

    }

    /**
     * Store-view closes go through hidePopup, so they also cancel any reward timer.
     */
    override fun iamClose() {
        hidePopup()
    }

    override fun notPermanentUser() {

    }

    /**
     * Back is handled in priority order: an open ad swallows it, a store view at child index 0
     * gets its own back handling, any other visible popup is closed, and only with nothing open
     * does the two-press exit logic run.
     */
    override fun onBackPressed() {
        if (isAdVisible())
            return
        if (binding.popupView.visibility == View.VISIBLE && binding.popupView.childCount > 0 && binding.popupView.getChildAt(
                0
            ) is IAMView
        ) {
            (binding.popupView.getChildAt(0) as IAMView).onBackPressed()
        } else if (binding.popupView.visibility == View.VISIBLE) {
            hidePopup()
        } else {
            if (exitPressed) {
                AnalyticsLogger.logEvent(
                    "ExitConfirmClick",
                    "HomeScreen",
                    "ExitConfirmClick",
                    "ExitConfirmClick"
                )
                // The application's current activity reference is cleared before the default back
                // handling finishes this screen.
                SelriVioApplication.instance.setActivity(null)
                super.onBackPressed()
            } else {
                exitPressed = true
                Toast.makeText(
                    this,
                    resources.getString(R.string.press_again_to_exit),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Receives the system permission dialog result from the launcher and logs a granted or denied
     * event.
     */
    private fun logNotificationPermissionResult(isGranted: Boolean) {
        if (isGranted) {
            AnalyticsLogger.logEvent(
                "NotificationPermission",
                "NotificationPermission_Granted",
                "NotificationPermission_Granted",
                "NotificationPermission_Granted"
            )
        } else {
            AnalyticsLogger.logEvent(
                "NotificationPermission",
                "NotificationPermission_Denied",
                "NotificationPermission_Denied",
                "NotificationPermission_Denied"
            )
        }
    }


}
