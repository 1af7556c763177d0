/*
 * Shows and manages in-app popups: a rate/feedback prompt, a cross-promotion "more games" card, an
 * app-update card, plus the Play in-app review and in-app update flows. Each popup is inflated
 * into a caller-supplied root view, which is cleared first so only one popup sits there at a time,
 * and dismissPopupView later empties and hides that root. When each popup may appear depends on
 * timestamps, flags and counters kept in PreferenceStore, together with values read from
 * RemoteConfigHelper. Button taps go through ClickDebouncer, log an analytics event and usually
 * report back through the caller's Callback with the argument 0. The review state in
 * reviewRequestPending and reviewInfo is filled by initReviewManager and read by showRatePopup and
 * launchReviewFlow.
 */
package app.fenvelia

import analytics.AnalyticsLogger
import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.IntentSender
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import app.storage.CalendarUtils
import app.storage.ExecutorHolder
import app.storage.ImageLoader
import app.storage.Logger
import app.storage.StoreLauncher
import com.selrivio.water.sort.puzzle.R
import com.selrivio.water.sort.puzzle.common.remoteconfig.RemoteConfigHelper
import com.selrivio.water.sort.puzzle.db.PuzzleDao
import com.selrivio.water.sort.puzzle.model.AppUpdateSection
import com.selrivio.water.sort.puzzle.model.Callback
import com.selrivio.water.sort.puzzle.model.FeedbackData
import com.selrivio.water.sort.puzzle.model.MoreGameHolder
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.database.FirebaseDatabase
import databinding.AppUpdatePopupBinding
import databinding.MoreGamesPopupBinding
import databinding.RatePopupBinding
import prefs.PreferenceStore
import java.util.Calendar

/**
 * A Kotlin object, so the review fields below are one process-wide copy shared by every activity
 * that calls in.
 */
object FenveLiaManager {

    /**
     * Set true by initReviewManager before the asynchronous review request and cleared when that
     * request completes. It is also cleared when review is not supported.
     */
    private var reviewRequestPending = false
    /**
     * Assigned only in onReviewRequestComplete after a successful request, and nothing here resets
     * it. Once obtained, it is reused by every later launchReviewFlow call.
     */
    private var reviewInfo: ReviewInfo? = null

    /**
     * Clears the pending flag on both success and failure. A failed request leaves any earlier
     * reviewInfo in place.
     */
    private fun onReviewRequestComplete(task: Task<*>) {
        reviewRequestPending = false
        if (task.isSuccessful) {
            reviewInfo = task.result as ReviewInfo?
        }
    }

    /**
     * Returns false for every context, so initReviewManager only clears reviewRequestPending and never
     * requests a review.
     */
    private fun isReviewSupported(context: Context): Boolean {
        return false
    }

    /**
     * After the debounce check, opens the store page for this app's own package and then tells the
     * caller to close the popup. It sets PREF_RATE_GIVEN, which raises the re-show gap in
     * showRatePopup from more than 2 days to more than 7 and makes the second button show the "no
     * feedback" choice next time.
     */
    private fun onRateUsClick(
        binding: RatePopupBinding,
        context: Context,
        callback: Callback,
        triggerSource: String,
        view: View,
    ) {
        ClickDebouncer.debounce(
            binding.tvRateUsCTA,
            context,
            object : Callback {
                override fun call(vararg params: Any?) {
                    StoreLauncher.openPlayStore(context, context.packageName)
                    callback.call(0)
                    PreferenceStore.putBoolean(context, "PREF_RATE_GIVEN", true)
                    AnalyticsLogger.logEvent(
                        "AppRateNudgeClick",
                        "AppRateNudgeClick",
                        "AppRateNudgeClick_$triggerSource"
                    )
                }
            })
    }

    /**
     * Used only when the second button was set to "no feedback". It sets PREF_ALREADY_RATED, and
     * showRatePopup then returns false on every later call.
     */
    private fun onNoFeedbackClick(
        binding: RatePopupBinding,
        context: Context,
        callback: Callback,
        triggerSource: String,
        view: View,
    ) {
        ClickDebouncer.debounce(binding.tvFeedbackUsCTA, context, object : Callback {
            override fun call(vararg params: Any?) {
                callback.call(0)
                PreferenceStore.putBoolean(context, "PREF_ALREADY_RATED", true)
                AnalyticsLogger.logEvent(
                    "AppRateNudgeAlreadyRatedClick",
                    "AppRateNudgeAlreadyRatedClick",
                    "AppRateNudgeAlreadyRatedClick$triggerSource"
                )
            }
        })
    }

    /**
     * Does not close the popup or call the caller's callback. It swaps the rate prompt for the
     * feedback form inside the same popup, and the form's submit button then goes through
     * onFeedbackSubmitClick.
     */
    private fun onOpenFeedbackClick(
        binding: RatePopupBinding,
        context: Context,
        triggerSource: String,
        view: View,
    ) {
        ClickDebouncer.debounce(
            binding.tvFeedbackUsCTA,
            context,
            object : Callback {
                override fun call(vararg params: Any?) {
                    binding.feedbackLayout.visibility = View.VISIBLE
                    binding.ratePromptLayout.visibility = View.INVISIBLE
                    AnalyticsLogger.logEvent(
                        "AppRateNudgeFeedbackClick",
                        "AppRateNudgeFeedbackClick",
                        "AppRateNudgeFeedbackClick_$triggerSource"
                    )
                }
            })
    }

    /**
     * Submits only when the feedback text is non-empty. The email is optional and becomes an empty
     * string when its text is null.
     */
    private fun onFeedbackSubmitClick(
        binding: RatePopupBinding,
        context: Context,
        callback: Callback,
        triggerSource: String,
        view: View,
    ) {
        ClickDebouncer.debounce(
            binding.tvFeedbackCTA,
            context,
            object : Callback {
                override fun call(vararg params: Any?) {
                    if (binding.etFeedback.text != null && binding.etFeedback.text.toString().length > 0) {
                        val feedback = FeedbackData(
                            if (binding.etEmail.text != null) binding.etEmail.text.toString() else "",
                            binding.etFeedback.text
                                .toString()
                        )

                        // The upload is queued on the shared executor, and the popup is closed
                        // right away without waiting for the upload to finish or fail.
                        submitFeedbackAsync(feedback)
                        callback.call(0)
                        AnalyticsLogger.logEvent(
                            "AppRateNudgeFeedbackSubmitClick",
                            "AppRateNudgeFeedbackSubmitClick",
                            "AppRateNudgeFeedbackSubmitClick_$triggerSource"
                        )
                        // Recording feedback moves the next rate-popup threshold in showRatePopup
                        // to more than 7 days.
                        PreferenceStore.putBoolean(context, "PREF_FEEDBACK_GIVEN", true)
                    } else {
                        // With empty feedback only a toast is shown. The form stays open and no
                        // preference is written.
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.enter_a_feedback),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            })
    }

    /**
     * Closes through the callback and writes no preference. The ordinary re-show rule in
     * showRatePopup therefore still applies: more than 2 days, or more than 7 if feedback or a
     * rating was already recorded.
     */
    private fun onRateCloseClick(
        binding: RatePopupBinding,
        context: Context,
        callback: Callback,
        triggerSource: String,
        view: View,
    ) {
        ClickDebouncer.debounce(
            binding.ivRateClose,
            context,
            object : Callback {
                override fun call(vararg params: Any?) {
                    callback.call(0)
                    AnalyticsLogger.logEvent(
                        "AppRateNudgeCloseClick",
                        "AppRateNudgeCloseClick",
                        "AppRateNudgeCloseClick_$triggerSource"
                    )
                }
            })
    }

    /**
     * Same effect as the close button: no preference is written, only a different analytics event
     * is logged.
     */
    private fun onAskMeLaterClick(
        binding: RatePopupBinding,
        context: Context,
        callback: Callback,
        triggerSource: String,
        view: View,
    ) {
        ClickDebouncer.debounce(
            binding.tvAskMeLaterCTA,
            context,
            object : Callback {
                override fun call(vararg params: Any?) {
                    callback.call(0)
                    AnalyticsLogger.logEvent(
                        "AppRateNudgeAskMeLaterClick",
                        "AppRateNudgeAskMeLaterClick",
                        "AppRateNudgeAskMeLaterClick_$triggerSource"
                    )
                }
            })
    }

    /**
     * Returns true only when it actually shows the custom rate popup. It suppresses the popup
     * permanently after "already rated", waits between showings, and holds back new users who have
     * few wins.
     */
    fun showRatePopup(activity: Activity, rootView: ViewGroup, callback: Callback): Boolean {
        val reviewEnabled = isReviewSupported(activity)

        // Also true while a review request is still pending. launchReviewFlow then returns at once
        // because reviewInfo is still null, and nothing is shown.
        if (reviewEnabled && (reviewInfo != null || reviewRequestPending)) {
            launchReviewFlow(activity)
            return false
        }
        // PREF_ALREADY_RATED is only ever set by onNoFeedbackClick, and once set it stops this
        // popup for good.
        if (PreferenceStore.getBoolean(activity, "PREF_ALREADY_RATED")) {
            return false
        } else {
            val popupLastShownTime = PreferenceStore.getLong(
                activity,
                "PREF_RATE_POPUP_SHOW_TIME"
            )
            // A stored time of 0 means the popup was never shown, so the popup may appear at once,
            // subject to the play-days and wins check below.
            var showPopup = popupLastShownTime == 0L
            if (popupLastShownTime > 0L) {
                val lastPopupShownDate = CalendarUtils.calendarFromMillis(popupLastShownTime)
                val currentDate = Calendar.getInstance()
                val daysBetween = CalendarUtils.daysBetween(lastPopupShownDate, currentDate)
                // Worked example: if daysBetween reports 3, the popup shows when neither feedback
                // nor a rating was recorded (3 > 2). If either was recorded, at least 8 is needed
                // (more than 7).
                showPopup = if (!PreferenceStore.getBoolean(activity, "PREF_FEEDBACK_GIVEN") &&
                    !PreferenceStore.getBoolean(activity, "PREF_RATE_GIVEN")
                ) {
                    daysBetween > 2L
                } else {
                    daysBetween > 7L
                }
            }
            if (showPopup) {
                val puzzleWinCount = PuzzleDao.getWonPuzzleCount()
                val userDaysCount = PreferenceStore.getInt(
                    activity,
                    "PREF_USER_PLAY_DAYS_COUNT",
                    0
                )
                // Both conditions must hold to hold the popup back. With play days 1 and a remote
                // threshold of 5, a count of 5 wins is held back and 6 wins is shown. Any user
                // with 2 or more play days passes regardless of wins.
                if (userDaysCount < 2 &&
                    puzzleWinCount <= RemoteConfigHelper.getInt("rate_popup_puzzle_wins")
                ) {
                    return false
                }
                // The show time and display count are saved only after the popup has been added.
                // The display count is not read anywhere in this object.
                showRatePopupView(activity, rootView, "default", callback)
                PreferenceStore.putLong(
                    activity,
                    "PREF_RATE_POPUP_SHOW_TIME",
                    Calendar.getInstance().timeInMillis
                )
                PreferenceStore.putInt(
                    activity,
                    "PREF_RATE_POPUP_DISPLAY_COUNT",
                    PreferenceStore.getInt(activity, "PREF_RATE_POPUP_DISPLAY_COUNT", 0) + 1
                )
                return true
            } else {
                return false
            }
        }
    }

    /**
     * Does nothing while reviewInfo is null, for example while the request is still pending.
     * Otherwise it launches the Play review flow and records the outcome when the task completes.
     */
    private fun launchReviewFlow(activity: Activity) {
        if (reviewInfo == null) {
            return
        }
        val reviewManager = ReviewManagerFactory.create(activity)
        val flow: Task<Void> = reviewManager.launchReviewFlow(activity, reviewInfo!!)
        flow.addOnCompleteListener { task: Task<*> ->
            onReviewFlowFinished(
                activity,
                task
            )
        }
    }

    /**
     * Marks the user as rated whether the review task succeeded or not, because the listener in
     * launchReviewFlow does not look at the task. PREF_IN_APP_RATE_GIVEN_TIME is written here but
     * not read in this object.
     */
    private fun onReviewFlowFinished(activity: Activity, task: Task<*>) {
        PreferenceStore.putBoolean(activity, "PREF_RATE_GIVEN", true)
        PreferenceStore.putLong(
            activity,
            "PREF_IN_APP_RATE_GIVEN_TIME",
            Calendar.getInstance().timeInMillis
        )
    }

    /**
     * Runs the database write on ExecutorHolder's executor instead of on the thread that handled
     * the click.
     */
    private fun submitFeedbackAsync(feedbackData: FeedbackData) {
        ExecutorHolder.executorService.execute { uploadFeedback(feedbackData) }
    }

    /**
     * Writes the feedback under a new unique child of "feedback_data" and logs that child's key so
     * the analytics event can be matched to the stored record.
     */
    private fun uploadFeedback(feedbackData: FeedbackData) {
        try {
            val database = FirebaseDatabase.getInstance()
            val feedbackRef = database.getReference("feedback_data")
            // Generate a new push ID
            val pushedKey = feedbackRef.push().key!!
            // Set the feedback data under the new push ID
            feedbackRef.child(pushedKey).setValue(feedbackData)
            val bundle = Bundle()
            bundle.putString("feedback_key", pushedKey)

            AnalyticsLogger.logEventWithBundle(
                "AppRateFeedbackSubmitted",
                bundle
            )
        } catch (exception: Exception) {
            Logger.logException(this::class.java.simpleName, exception)
        }
    }

    /**
     * Finds the popup's inner container by testing ids in a fixed order, and the first id present
     * wins. For a rate popup that is feedbackLayout, because it is checked before popupContainer.
     * The container is either scaled away or the root is cleared at once.
     */
    fun dismissPopupView(popupView: ViewGroup, animate: Boolean) {
        val popupContainer: ConstraintLayout? = when {
            popupView.findViewById<View>(R.id.feedbackLayout) != null ->
                popupView.findViewById<ConstraintLayout>(R.id.feedbackLayout)

            popupView.findViewById<View>(R.id.popupContainer) != null ->
                popupView.findViewById<ConstraintLayout>(R.id.popupContainer)

            popupView.findViewById<View>(R.id.clTwoClicksRoot) != null ->
                popupView.findViewById<ConstraintLayout>(R.id.clTwoClicksRoot)

            popupView.findViewById<View>(R.id.clPaintLightRoot) != null ->
                popupView.findViewById<ConstraintLayout>(R.id.clPaintLightRoot)

            popupView.findViewById<View>(R.id.clMoreGamesRoot) != null ->
                popupView.findViewById<ConstraintLayout>(R.id.clMoreGamesRoot)

            popupView.findViewById<View>(R.id.clAppUpdateRoot) != null ->
                popupView.findViewById<ConstraintLayout>(R.id.clAppUpdateRoot)

            popupView.findViewById<View>(R.id.clPopupContainer) != null ->
                popupView.findViewById<ConstraintLayout>(R.id.clPopupContainer)

            popupView.findViewById<View>(R.id.clLevelRewardRoot) != null ->
                popupView.findViewById<ConstraintLayout>(R.id.clLevelRewardRoot)

            popupView.findViewById<View>(R.id.clEmojiMatchRoot) != null ->
                popupView.findViewById<ConstraintLayout>(R.id.clEmojiMatchRoot)

            else -> null
        }
        // Scales the container from 1 down to 0.3 over 150 ms. The root's children are removed and
        // the root hidden only in onAnimationEnd, so the popup stays attached until the animation
        // finishes.
        if (popupContainer != null && animate) {
            popupContainer.scaleX = 1f
            popupContainer.scaleY = 1f
            popupContainer.visibility = View.VISIBLE
            popupContainer.animate().scaleX(0.3f).scaleY(0.3f).setDuration(150)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        popupView.removeAllViews()
                        popupView.visibility = View.INVISIBLE
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationRepeat(animation: Animator) {
                    }
                })
        } else {
            // When no known container is found, or animate is false, the root is emptied and
            // hidden immediately. Any legacy view animation on the container is detached first.
            if (popupContainer != null) {
                popupContainer.animation = null
            }
            popupView.removeAllViews()
            popupView.visibility = View.INVISIBLE
        }
    }

    /**
     * Meant to run before showRatePopup so that reviewInfo may be ready by the time it is needed.
     * It raises the pending flag before the asynchronous request, and onReviewRequestComplete
     * lowers it.
     */
    fun initReviewManager(context: Context) {
        val reviewEnabled = isReviewSupported(context)
        if (!reviewEnabled) {
            reviewRequestPending = false
            return
        }

        reviewRequestPending = true
        val manager = ReviewManagerFactory.create(context)
        manager.requestReviewFlow().addOnCompleteListener { task: Task<*> ->
            onReviewRequestComplete(
                task
            )
        }
    }

    /**
     * Inflates the rate popup with the prompt showing and the feedback form and email field
     * hidden. It wires each button to its handler, replaces whatever the root held, and slides the
     * card in once it has been laid out.
     */
    fun showRatePopupView(
        context: Context,
        rootView: ViewGroup,
        source: String,
        callback: Callback,
    ) {
        AnalyticsLogger.logEvent(
            "AppRatePopupShown",
            "AppRatePopupShown",
            "AppRatePopupShown_$source"
        )
        val inflater: LayoutInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val binding = RatePopupBinding.inflate(inflater)
        binding.etEmail.visibility = View.GONE
        // The card starts invisible so it does not flash at its final position before
        // animateRatePopupIn moves it off-screen.
        binding.popupContainer.visibility = View.INVISIBLE

        binding.ratePromptLayout.visibility = View.VISIBLE
        binding.feedbackLayout.visibility = View.INVISIBLE

        binding.tvRateUsCTA.setOnClickListener { view: View ->
            onRateUsClick(
                binding,
                context,
                callback,
                source,
                view
            )
        }
        // The second button's role is chosen here. Example: source "default" (from showRatePopup)
        // after the user rated becomes "no feedback"; a call with source "btnRate", or before any
        // rating, opens the feedback form.
        if ((PreferenceStore.getBoolean(
                context, "PREF_RATE_GIVEN"
            ) && source != "btnRate")
        ) {
            binding.tvFeedbackUsCTA.text = context.resources.getString(R.string.no_feedback)
            binding.tvFeedbackUsCTA.setOnClickListener { view: View ->
                onNoFeedbackClick(
                    binding,
                    context,
                    callback,
                    source,
                    view
                )
            }
        } else {
            binding.tvFeedbackUsCTA.setOnClickListener { view: View ->
                onOpenFeedbackClick(
                    binding, context, source, view
                )
            }
        }
        binding.tvFeedbackCTA.setOnClickListener { view ->
            onFeedbackSubmitClick(
                binding,
                context,
                callback,
                source,
                view
            )
        }

        binding.ivRateClose.setOnClickListener { view ->
            onRateCloseClick(
                binding,
                context,
                callback,
                source,
                view
            )
        }
        binding.tvAskMeLaterCTA.setOnClickListener { view ->
            onAskMeLaterClick(
                binding,
                context,
                callback,
                source,
                view
            )
        }
        // Clearing the root first ensures this popup replaces any popup already shown there.
        rootView.removeAllViews()
        rootView.visibility = View.VISIBLE
        rootView.addView(binding.root)
        // Posted so the slide-in runs after layout, when popupContainer.height is known. Before
        // layout the height would be 0 and there would be no slide.
        binding.root.post { animateRatePopupIn(binding) }
    }

    /**
     * Moves the card down by its own height, makes it visible, then animates translationY back to
     * 0 over 300 ms. A 600-pixel card therefore rises 600 pixels.
     */
    private fun animateRatePopupIn(binding: RatePopupBinding) {
        binding.popupContainer.translationY = binding.popupContainer.height.toFloat()
        binding.popupContainer.visibility = View.VISIBLE

        val slideUp = ObjectAnimator.ofFloat(
            binding.popupContainer,
            "translationY",
            binding.popupContainer.height.toFloat(),
            0f
        )
        slideUp.duration = 300 // milliseconds
        slideUp.start()
    }

    /**
     * Scales the view from 0.3 up to 1 over 200 ms. Setting the listener to null matters because a
     * view's property animator keeps its listener, so without it the end listener installed by
     * dismissPopupView could clear the root at the end of this scale-up.
     */
    fun animatePopupIn(popupView: View) {
        popupView.scaleX = 0.3f
        popupView.scaleY = 0.3f
        popupView.visibility = View.VISIBLE
        popupView.animate().scaleX(1f).scaleY(1f).setDuration(200).setListener(null)
    }

    /**
     * Shows at most one cross-promotion card per call and returns true only if one was shown. Time
     * gates: more than 288000 ms since first app open and more than 6 minutes (360000 ms) since
     * the last card.
     */
    fun showMoreGamesPopup(context: Context, rootView: ViewGroup, callback: Callback): Boolean {
        val currentDate = Calendar.getInstance()
        val currTime = currentDate.timeInMillis
        val firstAppOpenTime = PreferenceStore.getLong(context, "PREF_FIRST_APP_OPEN_TIME")
        val lastPopupShowTime = PreferenceStore.getLong(context, "MORE_GAMES_POPUP_SHOWN_TIME")
        val minuteMillis = 60000
        if ((currTime > (firstAppOpenTime + 288000)) && (currTime > (lastPopupShowTime + minuteMillis * 6))
        ) {
            val moreGamesMap = RemoteConfigHelper.moreGamesMap
            if (moreGamesMap != null && !moreGamesMap.isEmpty()) {
                val gameIdsOrder = RemoteConfigHelper.moreGamesOrder
                if (gameIdsOrder != null && !gameIdsOrder.isEmpty()) {
                    // Rotates through the remote order. The stored index defaults to -1, so the
                    // first search starts at 0. With 4 ids and a stored index of 2 the search
                    // starts at 3; with a stored 3 it wraps to 0.
                    var startIndex = PreferenceStore.getInt(context, "MORE_GAMES_LAST_INDEX", -1)
                    startIndex = (startIndex + 1) % gameIdsOrder.size
                    // Scans only from startIndex to the end of the list and does not wrap within
                    // one call. The first game whose icon is cached and which is not installed is
                    // shown.
                    for (i in startIndex..<gameIdsOrder.size) {
                        val moreGame: MoreGameHolder? = moreGamesMap[gameIdsOrder[i]]
                        if (moreGame != null && ImageLoader.isImageSaved(moreGame.url)
                            && !StoreLauncher.isAppInstalled(context, moreGame.packageName!!)
                        ) {
                            // The index and time are saved before inflating, so the next call
                            // continues after this game and waits the 6-minute gap.
                            rootView.removeAllViews()
                            rootView.visibility = View.VISIBLE
                            PreferenceStore.putInt(context, "MORE_GAMES_LAST_INDEX", i)
                            PreferenceStore.putLong(
                                context,
                                "MORE_GAMES_POPUP_SHOWN_TIME",
                                Calendar.getInstance().timeInMillis
                            )
                            val inflater: LayoutInflater = context
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                            val popupBinding = MoreGamesPopupBinding.inflate(inflater)

                            popupBinding.ivMoreGamesIcon
                                .setImageBitmap(ImageLoader.loadSavedImage(moreGame.url, false))

                            // Non-empty V2 title and description take priority over the plain
                            // fields.
                            if (moreGame.titleV2 == null || moreGame.titleV2.length == 0) {
                                popupBinding.tvMoreGamesTitle.setText(moreGame.title)
                            } else {
                                popupBinding.tvMoreGamesTitle.setText(moreGame.titleV2)
                            }
                            if (moreGame.descV2 == null || moreGame.descV2.length == 0) {
                                popupBinding.tvMoreGamesDesc.setText(moreGame.desc)
                            } else {
                                popupBinding.tvMoreGamesDesc.setText(moreGame.descV2)
                            }

                            popupBinding.tvMoreGamesCTA.setText(moreGame.cta)
                            popupBinding.tvMoreGamesCTA.setOnClickListener { v: View ->
                                onMoreGamesCtaClick(
                                    popupBinding,
                                    context,
                                    moreGame,
                                    callback,
                                    v
                                )
                            }

                            popupBinding.ivMoreGamesClose
                                .setOnClickListener { v: View ->
                                    onMoreGamesCloseClick(
                                        popupBinding,
                                        context,
                                        moreGame,
                                        callback,
                                        v
                                    )
                                }
                            rootView.addView(popupBinding.root)
                            animatePopupIn(popupBinding.clMoreGamesRoot)

                            // The event label uses the last dot-separated segment of the package
                            // name; for example "com.example.game" gives "MGPopupShow_game".
                            AnalyticsLogger.logEvent(
                                "MoreGamePopUp",
                                "MoreGamePopupShown",
                                "MGPopupShow" + "_" +
                                        moreGame.packageName!!.split(".").last()
                            )
                            return true
                        } else {
                            // Installed or icon-missing games still advance the stored index so
                            // later calls skip past them. Ids missing from the map advance
                            // nothing.
                            if (moreGame != null && StoreLauncher.isAppInstalled(
                                    context,
                                    moreGame.packageName!!
                                )
                            ) {
                                PreferenceStore.putInt(context, "MORE_GAMES_LAST_INDEX", i)
                                AnalyticsLogger.logEvent(
                                    "MoreGamePopUp",
                                    "MoreGameAppExists",
                                    "MGAppInstalled" + "_" +
                                            moreGame.packageName!!
                                                .split(".").last()
                                )
                            } else if (moreGame != null && !ImageLoader.isImageSaved(moreGame.url)) {
                                PreferenceStore.putInt(context, "MORE_GAMES_LAST_INDEX", i)
                                AnalyticsLogger.logEvent(
                                    "MoreGamePopUp",
                                    "MoreGameIconNotFound",
                                    "MGAppIconMissing" + "_" +
                                            moreGame.packageName!!
                                                .split(".").last()
                                )
                            }
                        }
                    }
                }
            }
        }
        // Reached when a time gate fails, the remote map or order is empty, or no entry from
        // startIndex to the end qualifies.
        return false
    }

    /**
     * Logs the tap, lets the caller close the popup, and then opens the store page for the
     * promoted game's package.
     */
    private fun onMoreGamesCtaClick(
        binding: MoreGamesPopupBinding,
        context: Context,
        moreGame: MoreGameHolder,
        callback: Callback,
        view: View,
    ) {
        ClickDebouncer.debounce(
            binding.tvMoreGamesCTA,
            context,
            object : Callback {
                override fun call(vararg params: Any?) {
                    AnalyticsLogger.logEvent(
                        "MoreGamePopUp",
                        "MoreGameCTAClicked",
                        "MGCTAClick" + "_" +
                                moreGame.packageName!!
                                    .split(".").last()
                    )
                    callback.call(0)
                    StoreLauncher.openPlayStore(context, moreGame.packageName)
                }
            })
    }

    /**
     * Only logs and closes through the callback. The 6-minute gap in showMoreGamesPopup was
     * already started when the card was shown.
     */
    private fun onMoreGamesCloseClick(
        binding: MoreGamesPopupBinding,
        context: Context,
        moreGame: MoreGameHolder,
        callback: Callback,
        view: View,
    ) {
        ClickDebouncer.debounce(
            binding.ivMoreGamesClose,
            context,
            object : Callback {
                override fun call(vararg params: Any?) {
                    AnalyticsLogger.logEvent(
                        "MoreGamePopUp",
                        "MoreGameCloseClicked",
                        "MGCloseClick" + "_" +
                                moreGame.packageName!!
                                    .split(".").last()
                    )
                    callback.call(0)
                }
            })
    }

    /**
     * Shows the update card when the remote minimum for this section, or for the APP section,
     * converts to an integer above 19. Example: a map holding only the APP entry at 25 shows the
     * card for any section. No time or count is stored, so every qualifying call shows it again.
     */
    fun showAppUpdatePopup(
        section: AppUpdateSection,
        context: Context,
        rootView: ViewGroup,
    ): Boolean {
        val appVersionMap = RemoteConfigHelper.minSupportedAppVersionMap
        if (appVersionMap != null && (appVersionMap.containsKey(section.id())
                    && appVersionMap.get(section.id())!!
                .toInt() > 19 ||
                    appVersionMap.containsKey(
                        AppUpdateSection.APP.id()
                    ) && appVersionMap.get(AppUpdateSection.APP.id())!!
                .toInt() > 19)
        ) {
            // Clearing the root first makes this card replace any popup already shown there.
            rootView.removeAllViews()
            rootView.visibility = View.VISIBLE
            val inflater: LayoutInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val binding = AppUpdatePopupBinding.inflate(inflater)

            binding.tvAppUpdateCTA
                .setOnClickListener { view: View ->
                    onAppUpdateCtaClick(
                        binding,
                        context,
                        rootView,
                        view
                    )
                }

            binding.ivAppUpdateClose
                .setOnClickListener { view: View ->
                    onAppUpdateCloseClick(
                        binding,
                        context,
                        rootView,
                        view
                    )
                }
            rootView.addView(binding.root)
            // The scale-in targets clAppUpdateRoot, which is one of the container ids
            // dismissPopupView looks for when this card is closed.
            animatePopupIn(binding.clAppUpdateRoot)
            AnalyticsLogger.logEvent(
                "PopupAppUpdateShown",
                "PopupAppUpdateShown",
                "PopupAppUpdateShown"
            )
            return true
        } else {
            return false
        }
    }

    /**
     * Logs, starts the animated dismissal, and opens the store page for this app's own package.
     * The dismissal continues while the store is opening.
     */
    private fun onAppUpdateCtaClick(
        binding: AppUpdatePopupBinding,
        context: Context,
        popupView: ViewGroup,
        view: View,
    ) {
        ClickDebouncer.debounce(
            binding.tvAppUpdateCTA,
            context,
            object : Callback {
                override fun call(vararg params: Any?) {
                    AnalyticsLogger.logEvent(
                        "PopupAppUpdateCTAClick",
                        "PopupAppUpdateCTAClick",
                        "PopupAppUpdateCTAClick"
                    )
                    dismissPopupView(popupView, true)
                    StoreLauncher.openPlayStore(context, context.packageName)
                }
            })
    }

    /**
     * Logs and dismisses with animation. No state is saved, so the next showAppUpdatePopup call
     * can show it again.
     */
    private fun onAppUpdateCloseClick(
        binding: AppUpdatePopupBinding,
        context: Context,
        popupView: ViewGroup,
        view: View,
    ) {
        ClickDebouncer.debounce(
            binding.ivAppUpdateClose,
            context,
            object : Callback {
                override fun call(vararg params: Any?) {
                    AnalyticsLogger.logEvent(
                        "PopupAppUpdateDismissClick",
                        "PopupAppUpdateDismissClick",
                        "PopupAppUpdateDismissClick"
                    )
                    dismissPopupView(popupView, true)
                }
            })
    }

    /**
     * Starts a Play in-app update, capped per targeted version by a remote retry limit and spaced
     * at least 86400000 ms (24 hours) apart. The update check is asynchronous, and only a success
     * listener is attached, so a failed check records nothing.
     */
    fun checkInAppUpdate(activity: Activity) {
        val targetedAppVersion: Int = RemoteConfigHelper.inAppUpdateTargetedAppVersion
        // Returns when the remote target is 19 or lower.
        if (19 >= targetedAppVersion) {
            return
        }
        // The key includes the target version, so a new target starts a fresh count. With target
        // 21 and a limit of 3, three started flows stop further prompts until the target changes.
        val pref_key = "pref_inapp_update_retry_count_$targetedAppVersion"
        val retryCount = PreferenceStore.getInt(activity, pref_key, 0)
        if (retryCount >= RemoteConfigHelper.inAppUpdateRetryCount) {
            return
        }
        val currTime = Calendar.getInstance().timeInMillis
        val lastPopupShownTime: Long =
            PreferenceStore.getLong(activity, "pref_inapp_update_popup_shown_time")
        val interval = 86400000
        // A stored time of 0 (never shown) passes this check immediately.
        if (currTime > (lastPopupShownTime + interval)) {
            val appUpdateManager = AppUpdateManagerFactory.create(activity)

            val appUpdateInfoTask: Task<AppUpdateInfo> = appUpdateManager.getAppUpdateInfo()

            // Checks that the platform will allow the specified type of update.
            appUpdateInfoTask.addOnSuccessListener { appUpdateInfo: AppUpdateInfo ->
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                ) {
                    // Request the update.
                    if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        // An immediate update is tried first. The two request codes, 9010 and
                        // 9011, let the activity's result tell the two update types apart.
                        try {
                            //start update flow
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.IMMEDIATE,
                                activity,
                                9010
                            )
                            // The retry count and time are recorded only after the flow starts
                            // without SendIntentException, so a failed start does not count toward
                            // the limit.
                            PreferenceStore.putInt(
                                activity,
                                pref_key,
                                PreferenceStore.getInt(activity, pref_key, 0) + 1
                            )
                            PreferenceStore.putLong(
                                activity,
                                "pref_inapp_update_popup_shown_time",
                                Calendar.getInstance().timeInMillis
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            Logger.logException(this::class.java.simpleName, e)
                        }
                    } else if (appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        try {
                            //start update flow
                            appUpdateManager.startUpdateFlowForResult(
                                appUpdateInfo,
                                AppUpdateType.FLEXIBLE,
                                activity,
                                9011
                            )
                            // Same recording as the immediate branch, so each started flow of
                            // either type adds one toward the limit.
                            PreferenceStore.putInt(
                                activity,
                                pref_key,
                                PreferenceStore.getInt(activity, pref_key, 0) + 1
                            )
                            PreferenceStore.putLong(
                                activity,
                                "pref_inapp_update_popup_shown_time",
                                Calendar.getInstance().timeInMillis
                            )
                        } catch (e: IntentSender.SendIntentException) {
                            Logger.logException(this::class.java.simpleName, e)
                        }
                    }
                }
            }
        }
    }
}
