/*
 * Shows one friend-request banner at the top of an activity's content view, built in code, and
 * tracks which sender is on screen and when each sender's banner was last dismissed.
 * showFriendRequest first checks isSuppressed and isShowing. It then removes any older banner
 * found by its tag, builds and animates in a new one, and wires drag, tap and close handling. All
 * three dismissal paths run the same slide-up animation, which removes the view, clears
 * currentShowingUserId and stamps recentlyShownByUser; later isSuppressed calls read that stamp.
 */
package com.example.dkchat.ui.view

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import com.example.dkchat.AddFriendActivity
import com.example.dkchat.R

/**
 * State lives in this singleton, so it is shared by every activity that calls showFriendRequest.
 */
object InAppBanner {
    // 好友申请横幅
    private const val TAG_FRIEND_REQ = "openim_friend_req_banner"
    /**
     * Id of the sender whose banner is visible, or null; only one sender is tracked, so a new
     * sender overwrites it.
     */
    private var currentShowingUserId: String? = null
    /**
     * Maps a sender id to the epoch-millis time its banner was last dismissed; entries are added
     * or overwritten but never removed.
     */
    private val recentlyShownByUser = mutableMapOf<String, Long>()
    /**
     * Suppression window: 10 × 60 × 1000 = 600,000 ms, ten minutes.
     */
    private const val SUPPRESS_MS = 10 * 60 * 1000L

    /**
     * Returns the status bar height in pixels: first from the root window insets, then from the
     * platform status_bar_height dimension if the insets are missing or report 0, and 0 if that
     * resource is not found either.
     */
    private fun statusBarInsetTop(activity: Activity): Int {
        return try {
            val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
            val top = insets?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
            if (top > 0) top
            else {
                val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
                if (resId > 0) activity.resources.getDimensionPixelSize(resId) else 0
            }
        } catch (_: Exception) {
            val resId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resId > 0) activity.resources.getDimensionPixelSize(resId) else 0
        }
    }

    /**
     * Multiplies by display density and truncates; at density 2.75, 8 dp gives 22 px.
     */
    private fun dp(activity: Activity, value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
    /**
     * Float variant with the same truncation; 10f at density 2.75 is 27.5, which gives 27 px.
     */
    private fun dpF(activity: Activity, value: Float): Int = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * True only when the sender was dismissed less than SUPPRESS_MS ago: dismissed at 1,000,000
     * and checked at 1,500,000 gives 500,000 < 600,000, so it is suppressed. A sender never
     * dismissed has no entry and is not suppressed.
     */
    fun isSuppressed(userId: String): Boolean {
        val now = System.currentTimeMillis()
        val last = recentlyShownByUser[userId]
        return last != null && (now - last) < SUPPRESS_MS
    }

    fun isShowing(userId: String): Boolean = currentShowingUserId == userId

    // 好友申请通知
    fun showFriendRequest(activity: Activity, fromUserId: String, nickname: String?, faceURL: String?) {
        // Returns early for a sender already on screen or dismissed within the window, so repeated
        // requests neither stack nor flash.
        if (isSuppressed(fromUserId) || isShowing(fromUserId)) return
        currentShowingUserId = fromUserId
        val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        // An earlier banner, possibly from another sender, is removed, so this content view holds
        // at most one tagged banner.
        root.findViewWithTag<View>(TAG_FRIEND_REQ)?.let { root.removeView(it) }

        val container = FrameLayout(activity).apply {
            tag = TAG_FRIEND_REQ
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP)
            // Top padding equal to the status bar height keeps the bubble below the status bar.
            this.setPadding(0, statusBarInsetTop(activity), 0, 0)
        }
        val bubble = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            val shape = GradientDrawable().apply {
                setShape(GradientDrawable.RECTANGLE)
                cornerRadius = dp(activity, 8).toFloat()
                setColor(Color.WHITE)
                setStroke(dp(activity, 1), Color.parseColor("#DDDDDD"))
            }
            background = shape
            elevation = 8f
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dpF(activity, 14f), dpF(activity, 14f), dpF(activity, 14f), dpF(activity, 14f))
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.CENTER_HORIZONTAL
            )
        }
        val iconExtent = dpF(activity, 40f)
        val avatar = ImageView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(iconExtent, iconExtent).apply { marginEnd = dpF(activity, 10f) }
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Null, blank or .gif URLs (in any letter case) show the local placeholder. Other URLs
            // are loaded by Coil into this view, circle-cropped, with the default avatar shown
            // while loading and on error.
            val url = faceURL.orEmpty().trim()
            if (url.isNotEmpty() && !url.lowercase().endsWith(".gif")) {
                val req = ImageRequest.Builder(context)
                    .data(url)
                    .target(this)
                    .transformations(CircleCropTransformation())
                    .placeholder(R.drawable.ic_default_avatar)
                    .error(R.drawable.ic_default_avatar)
                    .build()
                Coil.imageLoader(context).enqueue(req)
            } else {
                setImageResource(R.drawable.bg_avatar_placeholder)
            }
        }
        val title = TextView(activity).apply {
            // Uses the sender id when the nickname is null or empty.
            val name = nickname ?: fromUserId
            text = if (name.isNotEmpty()) name else fromUserId
            setTextColor(Color.parseColor("#222222"))
            textSize = 16f
            typeface = android.graphics.Typeface.DEFAULT_BOLD
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
        val sub = TextView(activity).apply {
            text = "申请您为好友"
            setTextColor(Color.parseColor("#666666"))
            textSize = 14f
            maxLines = 1
            ellipsize = android.text.TextUtils.TruncateAt.END
        }
        val textLayout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 gives the text column the space left between the avatar and
            // the close button, so long names ellipsize instead of pushing the button off.
            layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            addView(title)
            addView(sub)
        }
        val closeBtn = ImageView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(dpF(activity, 20f), dpF(activity, 20f)).apply {
                marginStart = dpF(activity, 8f)
            }
            setImageResource(R.drawable.ic_close_simple)
            setColorFilter(Color.parseColor("#666666"))
        }
        bubble.addView(avatar)
        bubble.addView(textLayout)
        bubble.addView(closeBtn)
        container.addView(bubble)
        // Clears the showing id when the banner leaves the window for any reason. The id check
        // matters when a newer sender's banner replaces this one: by then currentShowingUserId
        // already holds the new id, so it is not wiped.
        container.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) {
                if (currentShowingUserId == fromUserId) currentShowingUserId = null
            }
        })
        root.addView(container)
        // Starts transparent and 26 dp above its place, then fades and slides in over 220 ms.
        container.alpha = 0f
        container.translationY = -dpF(activity, 26f).toFloat()
        container.animate().alpha(1f).translationY(0f).setDuration(220).start()

        // 手势
        var downY = 0f
        var dy = 0f
        var moved = false
        container.setOnTouchListener { _, ev ->
            when (ev.action) {
                // Returning true for DOWN is what lets the listener receive the following MOVE and
                // UP events.
                MotionEvent.ACTION_DOWN -> {
                    downY = ev.rawY
                    moved = false
                    true
                }
                // Only upward movement (negative delta) moves the banner; downward drags leave it
                // in place and do not set moved. rawY is in screen coordinates, so the banner's
                // own translation does not skew the delta.
                MotionEvent.ACTION_MOVE -> {
                    val delta = ev.rawY - downY
                    if (delta < 0) { // 上滑
                        dy = delta
                        container.translationY = delta
                        moved = true
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Dismiss only if dragged up past 40% of the height: for a 200 px banner,
                    // beyond -80 px. Anything shorter counts as a tap, unless it was cancelled.
                    if (moved && (dy < -container.height * 0.4f)) {
                        // Slides up by the full height (at least 1 px) while fading. It then
                        // records the dismissal, which suppresses this sender for SUPPRESS_MS.
                        container.animate()
                            .translationY(-container.height.coerceAtLeast(1).toFloat())
                            .alpha(0f)
                            .setDuration(200)
                            .withEndAction {
                                root.removeView(container)
                                currentShowingUserId = null
                                recentlyShownByUser[fromUserId] = System.currentTimeMillis()
                            }
                            .start()
                    } else if (ev.action == MotionEvent.ACTION_UP) {
                        // 点击：打开添加好友页，然后收起
                        container.translationY = 0f
                        val intent = Intent(activity, AddFriendActivity::class.java)
                        activity.startActivity(intent)
                        container.animate()
                            .translationY(-container.height.coerceAtLeast(1).toFloat())
                            .alpha(0f)
                            .setDuration(200)
                            .withEndAction {
                                root.removeView(container)
                                currentShowingUserId = null
                                recentlyShownByUser[fromUserId] = System.currentTimeMillis()
                            }
                            .start()
                    } else {
                        // A cancelled gesture that did not pass the threshold snaps back without
                        // dismissing or recording anything.
                        container.translationY = 0f
                    }
                    true
                }
                else -> false
            }
        }
        // Closing dismisses exactly like a swipe or tap, so it also starts the suppression window.
        closeBtn.setOnClickListener {
            container.animate()
                .translationY(-container.height.coerceAtLeast(1).toFloat())
                .alpha(0f)
                .setDuration(200)
                .withEndAction {
                    root.removeView(container)
                    currentShowingUserId = null
                    recentlyShownByUser[fromUserId] = System.currentTimeMillis()
                }
                .start()
        }
    }
}
