/*
 * Shows an exit ad in a bottom sheet and preloads the next one. updateLifecycleCallbacks registers
 * a resume listener while exit ads are allowed. The first eligible resume unregisters it and calls
 * loadExitAd, which inserts the sheet layouts through ensureExitContainer and stores the loaded ad
 * in pendingAd. showExitAdOnResume shows that ad, or loads a banner when there is none. It slides
 * the sheet in and wires the exit and dismiss clicks, and dismissing preloads again. exitAdActive
 * and pendingAd are shared across these calls, and every view is found by fixed ids in the
 * activity.
 */
package app.minenor

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.applovin.mediation.nativeAds.MaxNativeAdView
import com.applovin.mediation.nativeAds.MaxNativeAdViewBinder
import com.google.android.gms.ads.nativead.NativeAdView
import com.zipoapps.ads.config.PHAdSize
import com.zipoapps.premiumhelper.PremiumHelper
import com.zipoapps.premiumhelper.util.b_2
import com.zipoapps.premiumhelper.util.u_2
import com.zipoapps.premiumhelper.util.v_2

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import ads.AdListener
import ads.AdManager
import admob.AdRenderer
import animation.AdInterpolator
import configuration.AppConfiguration
import logging.TimberLoggerProperty
import premiumhelper.R
import premiumhelper.isEligibleForExitAd

/**
 * Holds the per-instance state: the registered resume callback, the active flag and the preloaded
 * ad.
 */
internal class MineNor(
    private val adManager: AdManager,
    private val application: Application
) {

    private val log by TimberLoggerProperty("PremiumHelper")

    /**
     * Non-null only while registered with the application; every path that unregisters it also
     * sets it back to null, so updateLifecycleCallbacks never registers a second one.
     */
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    /**
     * Set once showExitAdOnResume passes its checks and cleared by the exit button, the dismiss
     * tap or resetExitAdActive; while set, further show calls return at once.
     */
    private var exitAdActive = false
    /**
     * Written by each loadExitAd run, including with null when loading fails, and consumed and
     * cleared by showExitAdOnResume.
     */
    private var pendingAd: ExitViewContainer? = null

    /**
     * isNative is false only for the banner path; trackExitAdShown uses it to pick the ad type it
     * reports.
     */
    internal data class ExitViewContainer(
        val exitView: View?,
        val isNative: Boolean
    )


    /**
     * Returns null when banners are disabled; otherwise wraps whatever loadBanner returns, which
     * may hold a null view, so callers filter on exitView.
     */
    private suspend fun getBannerView(activity: Activity): ExitViewContainer? {
        return if (adManager.isAdEnabled(AdManager.AdType.BANNER, true)) {
            ExitViewContainer(
                adManager.loadBanner(
                    PHAdSize.SizeType.ADAPTIVE,
                    PHAdSize.adaptiveBanner(activity, 250),
                    object : AdListener() {
                        override fun onAdOpened() {}

                        override fun onAdLoaded() {
                            // Report the exit banner to analytics
                            PremiumHelper.z.a()
                                .G()
                                .r(AdManager.AdType.BANNER, "exit_ad")
                        }
                    },
                    true
                ),
                false
            )
        } else null
    }

    /**
     * The container is only passed along as the inflation parent; nothing is attached to it here.
     */
    private suspend fun getAdContainerView(activity: Activity, isNative: Boolean): ExitViewContainer? {
        val adContainer = activity.findViewById<ViewGroup>(R.id.exit_ad_container)
        return getNativeAdView(activity, adContainer, isNative = isNative)
    }

    /**
     * With native ads enabled, the AppLovin provider yields a MaxNativeAdView (or a null view);
     * other providers yield an inflated NativeAdView bound to the ad. Every other case, including
     * any thrown exception, which is logged, ends in null.
     */
    private suspend fun getNativeAdView(
        context: Context,
        adContainer: ViewGroup,
        isNative: Boolean,
    ): ExitViewContainer? {
        try {
            if (adManager.isAdEnabled(AdManager.AdType.NATIVE, true)) {
                if (adManager.currentAdsProvider() == AppConfiguration.AdsProvider.APPLOVIN) {
                    return ExitViewContainer(
                        loadNativeAppLovinExitAd(
                            context = context,
                            showPaywallIfNoAd = isNative
                        ),
                        true
                    )
                } else {
                    return when (val result = adManager.loadNativeAd(true)) {
                        is u_2.c_2 -> {
                            // Inflating against the container without attaching gives the view
                            // layout params from that parent, which loadExitAd later casts to set
                            // gravity.
                            val nativeAdView: NativeAdView = LayoutInflater.from(context)
                                .inflate(R.layout.exit_native_ad_view, adContainer, false) as NativeAdView
                            AdRenderer.bindNativeAd(result.a(), nativeAdView)
                            ExitViewContainer(nativeAdView, true)
                        }
                        else -> {
                            log.c(
                                "Failed to get native ad for ExitAd view. Error: " + v_2.a(result)
                            )
                            null
                        }
                    }
                }
            }

        } catch (e: Exception) {
            log.c("Failed to get native ad for ExitAd view. Error: " + e.message)
        }

        return null
    }

    /**
     * Exit ads are allowed only when ph.Y() is false and EXIT_ADS_ENABLED is on in the
     * configuration; each public entry point checks this first.
     */
    private fun shouldShowExitAd(): Boolean {
        val ph = PremiumHelper.z.a()
        return !ph.Y() && ph.L().get(AppConfiguration.EXIT_ADS_ENABLED)
    }

    /**
     * Any orientation other than portrait counts as false, and then showExitAdOnResume skips the
     * sheet animation.
     */
    private fun isPortrait(activity: Activity): Boolean =
        activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * Fallback used only when nothing was preloaded. It loads in a new scope not tied to the
     * activity and adds the view on Main, since view changes must happen on the UI thread. It then
     * reports the show. With no view it returns quietly and the progress bar stays visible.
     */
    private fun loadAndShowBannerAsync(activity: Activity) {
        CoroutineScope(Dispatchers.b())
            .launch {

                // Get banner ad, skipped when it has no view
                val exitView = getBannerView(activity)?.takeIf { it.exitView != null } ?: return@launch

                // Load view into container
                withContext(Dispatchers.Main) {
                    showAdInContainer(activity, exitView)
                }// Show banner in ui thread

                // Track ad
                trackExitAdShown(exitView)

            }
    }

    /**
     * Activities that are not LifecycleOwners get no preload. ensureExitContainer returns false
     * when the container already holds an ad, so a shown ad is never replaced by a preload.
     */
    private fun loadExitAd(activity: Activity, isNative: Boolean) {
        if (activity !is LifecycleOwner) return
        activity.lifecycleScope.j {
            if (!ensureExitContainer(activity)) return@j
            val exitViewContainer = getAdContainerView(activity, isNative)?.takeIf { it.exitView != null }
            pendingAd = exitViewContainer

            val adContainer = activity.findViewById<ViewGroup>(R.id.exit_ad_container)
            val exitView: View? = exitViewContainer?.exitView
            (exitView?.layoutParams as FrameLayout.LayoutParams?)?.gravity = Gravity.CENTER
            // The container's minimum height is set to the ad's height. It is set immediately if
            // the ad is already laid out; otherwise it is set after the ad's next layout pass.
            exitView?.let { view ->
                if (ViewCompat.U(view) && !view.isLayoutRequested) {
                    adContainer?.minimumHeight = view.height
                } else {
                    view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            v: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int
                        ) {
                            // Removing the listener first makes it fire only once.
                            v.removeOnLayoutChangeListener(this)
                            adContainer?.minimumHeight = v.height
                        }
                    })
                }
            }
        }
    }

    /**
     * Wraps the load in a suspend call. The load runs in GlobalScope, and the continuation is
     * resumed only while still active, so a cancelled caller is not resumed. The view is created
     * on Main, then rendered with the returned loader. Load failures and thrown exceptions both
     * give null.
     */
    private suspend fun loadNativeAppLovinExitAd(
        context: Context,
        showPaywallIfNoAd: Boolean,
    ): View? = try {
        suspendCancellableCoroutine<View?> { cont ->
            GlobalScope.launch {
                when (val result = adManager.loadAppLovinNativeAd(true)) {
                    is u_2.c_2 -> {
                        if (cont.isActive) {
                            val view = withContext(Dispatchers.Main) {
                                // Create ad view on main ui thread
                                createAppLovinAdView(context)
                            }
                            // Render ad view
                            result.a().loader
                                .render(view, result.a().nativeAd)
                            cont.resume(view)
                        }
                    }
                    else -> {
                        log.c(
                            "AppLovin exit ad failed to load. Error: " + v_2.a(result)
                        )
                        if (cont.isActive) cont.resume(null)
                    }
                }
            }
        }
    } catch (e: Exception) {
        log.d(e)
        null
    }

    /**
     * Waits for the ad manager on Main before deciding. When exit ads are not allowed, the
     * callback is dropped. When they are, only an eligible activity drops it and starts the
     * preload, so the preload runs once per registration and ineligible activities leave the
     * callback waiting.
     */
    private fun onActivityResumedCallback(activity: Activity) {
        CoroutineScope(Dispatchers.Main).launch {
            adManager.awaitReady()

            if (shouldShowExitAd()) {
                // Preload the exit ad for an eligible activity
                if (isActivityEligible(activity)) {
                    lifecycleCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }
                    lifecycleCallbacks = null
                    loadExitAd(activity, isNative = false)
                }
            } else {
                // Remove lifecycle callbacks
                lifecycleCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }
                lifecycleCallbacks = null
            }
        }
    }

    /**
     * Eligibility is decided entirely by isEligibleForExitAd.
     */
    fun isActivityEligible(activity: Activity): Boolean {
        return isEligibleForExitAd(activity)
    }

    /**
     * Native containers report NATIVE and banner ones report BANNER_MEDIUM_RECT, both under the
     * placement "exit_ad".
     */
    private fun trackExitAdShown(exitViewContainer: ExitViewContainer) {
        val adType =
            if (exitViewContainer.isNative) {
                AdManager.AdType.NATIVE
            } else {
                AdManager.AdType.BANNER_MEDIUM_RECT
            }

        PremiumHelper.z.a()
            .G()
            .u(adType, "exit_ad")
    }

    /**
     * Alpha is zeroed before the view is made visible so it never flashes at full opacity.
     * setListener(null) clears the listener left by hideExitView, because a view's animator keeps
     * its listener for later animations and would otherwise set the view GONE again.
     */
    private fun fadeIn(adWrapper: ViewGroup) {
        with(adWrapper) {
            alpha = 0f
            visibility = View.VISIBLE
            animate()
                .alpha(1f)
                .setDuration(ANIM_ALPHA_DURATION)
                .setListener(null)
                .start()

        }
    }

    /**
     * The wrapper starts one background-height below its place; for example, a 600 px background
     * gives translationY 600. After a 200 ms delay it slides to 0 over 250 ms. The listener is
     * cleared for the same reason as in fadeIn.
     */
    private fun slideIn(adWrapper: ViewGroup, adContainer: ViewGroup) {
        // Adjust translationY to place ad wrapper off screen
        with(adWrapper) {
            translationY = adContainer.height.toFloat()
            visibility = View.VISIBLE

            animate()
                .translationY(0f)
                .setStartDelay(ANIM_DELAY)
                .setDuration(ANIM_SLIDE_DURATION)
                .setInterpolator(AdInterpolator())
                .setListener(null)
                .start()
        }
    }

    /**
     * Shows the exit ad for the given activity.
     *
     * @param activity The activity to show the exit ad for.
     * @param isNative Passed on when the exit ad is loaded again after hiding.
     */
    fun showExitAdOnResume(
        activity: Activity,
        isNative: Boolean,
    ) {
        // Both checks run before the flag is set, so a call that is refused leaves the state
        // unchanged.
        if (!shouldShowExitAd()) return
        if (exitAdActive) return

        exitAdActive = true

        var preloadedAd = false
        // A preloaded ad is shown and reported right away and is used only once.
        val ad = pendingAd
        if (ad != null) {
            // Use the preloaded ad
            showAdInContainer(activity, ad)
            pendingAd = null
            preloadedAd = true
            trackExitAdShown(ad)
        }

        if (!preloadedAd) {
            loadAndShowBannerAsync(activity) // Load and show Banner ad
        }

        val adWrapper = activity.findViewById<ViewGroup>(
            R.id.exit_ad_bottom_sheet
        )
        // Animation and click wiring happen only in portrait, when the sheet exists and is not
        // already visible; otherwise the ad may still be placed in the container but nothing is
        // animated.
        if (isPortrait(activity) && adWrapper != null && adWrapper.visibility != View.VISIBLE) {
            val adContainer = activity.findViewById<ViewGroup>(R.id.exit_ad_background)
            // Posting defers both steps until after the pending layout, so slideIn reads a
            // measured background height.
            adContainer.post { fadeIn(adContainer) } // Fade in ad container background
            adWrapper.post { slideIn(adWrapper, adContainer) } // Slide in

            activity.findViewById<TextView>(
                R.id.confirm_exit_text
            )
                .setOnClickListener { onCloseClick(activity, it) } // Click on exit button
            adContainer.setOnClickListener { // Click on ad
                hideExitView(
                    adContainer,
                    adWrapper,
                    activity,
                    isNative,
                    it
                )
            }
        }
    }

    /**
     * Empties the container and clears the flag before finishing the activity, so no ad view stays
     * attached.
     */
    private fun onCloseClick(
        activity: Activity,
        view: View,
    ) {
        activity.findViewById<ViewGroup>(R.id.exit_ad_container)
            .removeAllViews() // Remove ad from container
        exitAdActive = false
        activity.finish()
    }

    /**
     * Fades the background out over 500 ms and clears the flag at once, not at the animation's
     * end. The wrapper slides down by the background height. When the slide ends, the sheet is
     * cleared and hidden and the next ad is preloaded behind a visible progress bar, which
     * showAdInContainer hides again.
     */
    private fun hideExitView(
        adContainer: ViewGroup,
        adWrapper: ViewGroup,
        activity: Activity,
        isNative: Boolean,
        view: View,
    ) {
        // Hide ad container and watermark
        adContainer.animate().alpha(0f)
            .setDuration(500L)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    adContainer.visibility = View.GONE
                }
            }).start()
        exitAdActive = false

        adWrapper.animate()
            .translationY(adContainer.height.toFloat())
            .setStartDelay(ANIM_DELAY)
            .setDuration(500L)
            .setInterpolator(AdInterpolator())
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Remove ads from container
                    val adContainer = activity.findViewById<ViewGroup>(R.id.exit_ad_container)
                    adContainer.removeAllViews()

                    // Hide ad wrapper
                    adWrapper.visibility = View.GONE
                    // 250 dp is converted to pixels for the current display; at density 2.0 this
                    // gives 500 px.
                    adContainer.minimumHeight = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DP,
                        250f,
                        activity.resources.displayMetrics
                    ).toInt() // Reset ad container min height

                    // The container is now empty, so ensureExitContainer lets this preload
                    // proceed.
                    loadExitAd(activity, isNative)

                    // Show loading indicator again
                    val progressBar =
                        activity.findViewById<View>(
                            R.id.ph_ad_close_progress
                        )
                    progressBar.visibility = View.VISIBLE
                }
            }).start()
    }

    /**
     * When insets.n() is true, the listener removes itself, so the margin is applied once. The
     * confirm text's bottom margin is set to the bottom inset of Type.e(). The insets are returned
     * unchanged.
     */
    private fun applyBottomInsets(
        adWrapper: View,
        insets: WindowInsetsCompat,
    ): WindowInsetsCompat {
        if (insets.n()) {
            ViewCompat.setOnApplyWindowInsetsListener(adWrapper, null)
            // modify the bottom margin of the confirm-exit text
            with(adWrapper.findViewById<View>(R.id.confirm_exit_text)) {
                val params = layoutParams as LinearLayout.LayoutParams
                params.bottomMargin = insets.f(WindowInsetsCompat.Type.e()).d
                // Reassigning layoutParams makes the view lay out again with the new margin.
                layoutParams = params
            }

        }
        return insets
    }

    /**
     * Does nothing if the activity has no ad container. The view is added only when it has no
     * parent, because adding a view that already has a parent throws.
     */
    private fun showAdInContainer(
        activity: Activity,
        exitViewContainer: ExitViewContainer,
    ) {
        val adContainer = activity.findViewById<ViewGroup>(R.id.exit_ad_container)
        if (adContainer != null) {
            val view = exitViewContainer.exitView
            if (view?.parent == null) {
                adContainer.addView(view)
            }

            // Hide progress bar
            val progressBar =
                activity.findViewById<View>(
                    R.id.ph_ad_close_progress
                )
            // The loading indicator is hidden once an ad is placed.
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Maps the ids in max_exit_native_ad_view to AppLovin's asset slots, which render in
     * loadNativeAppLovinExitAd then fills.
     */
    private fun createAppLovinAdView(context: Context): MaxNativeAdView {
        val binder =
            MaxNativeAdViewBinder
                .Builder(R.layout.max_exit_native_ad_view)
                .setTitleTextViewId(R.id.native_ad_title)
                .setBodyTextViewId(R.id.native_ad_body)
                .setAdvertiserTextViewId(R.id.native_ad_advertiser)
                .setIconImageViewId(R.id.native_ad_icon)
                .setMediaContentViewGroupId(R.id.native_ad_media)
                .setOptionsContentViewGroupId(R.id.native_ad_options)
                .setCallToActionButtonId(R.id.native_ad_call_to_action)
                .build()
        return MaxNativeAdView(binder, context)
    }

    internal fun isExitAdDisabled(): Boolean {
        return !shouldShowExitAd()
    }

    internal fun isExitAdActive(): Boolean {
        return exitAdActive
    }

    /**
     * Lets callers clear the guard flag without going through the exit or dismiss handlers.
     */
    internal fun resetExitAdActive() {
        exitAdActive = false
    }

    /**
     * Safe to call repeatedly: it registers one callback while exit ads are allowed and drops it
     * when they are not. The callback overrides only onActivityResumed.
     */
    internal fun updateLifecycleCallbacks() {
        if (shouldShowExitAd()) {
            // Check if callback is already registered
            if (lifecycleCallbacks == null) {
                lifecycleCallbacks = object : b_2() {
                    override fun onActivityResumed(activity: Activity) {
                        onActivityResumedCallback(activity)
                    }
                }
                // Register the lifecycle callbacks
                application.registerActivityLifecycleCallbacks(lifecycleCallbacks!!)
            }
        } else {
            lifecycleCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }
            lifecycleCallbacks = null
        }
    }

    /**
     * Returns true when the sheet was just inserted or its ad container is empty, and false when
     * an ad is already there. The background is added before the sheet because later children of
     * the content view draw on top.
     */
    private fun ensureExitContainer(activity: Activity): Boolean {
        val rootView = activity.findViewById<ViewGroup>(android.R.id.content)
        val adWrapper = rootView.findViewById<View?>(R.id.exit_ad_bottom_sheet)
        var isEmpty = true

        if (adWrapper == null) {
            val adWrapper = LayoutInflater.from(activity).inflate(
                R.layout.exit_ad_bottom_sheet, rootView, false
            )
            val content = LayoutInflater.from(activity).inflate(
                R.layout.exit_ad_background, rootView, false
            )
            rootView.addView(content)
            rootView.addView(adWrapper)

            // Apply insets
            ViewCompat.setOnApplyWindowInsetsListener(adWrapper) { _, insets ->
                applyBottomInsets(adWrapper, insets)
            }

        } else {
            isEmpty =
                rootView.findViewById<ViewGroup>(
                    R.id.exit_ad_container
                ).childCount == 0
        }
        return isEmpty
    }

    /**
     * Animation timings, all in milliseconds.
     */
    companion object {
        private const val ANIM_ALPHA_DURATION = 250L
        private const val ANIM_SLIDE_DURATION = 250L
        private const val ANIM_DELAY = 200L
    }

}
