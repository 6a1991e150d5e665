/*
 * Wraps a ViewPager2 in a FrameLayout and turns off its user swiping while two or more pointers
 * are down, which leaves multi-finger gestures to the child views. Both onInterceptTouchEvent and
 * onTouchEvent pass every event through handleTouchEvent, which keeps the isMultiTouch flag. When
 * the gesture drops back to one finger or ends, it restores pager input to the isSwipeEnabled
 * state set by enableSwipe and disableSwipe. The other public methods forward to the inner pager.
 */
package com.example.dkchat.ui.media

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.example.dkchat.utils.FileLogger

/**
 * 自定义ViewPager2包装类
 * 处理多指触摸时的滑动冲突问题
 * 支持第二、第三等任意手指触摸阻止滑动
 */
class CustomViewPager2 @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The inner pager is built from the same attrs and defStyleAttr as this wrapper, and init adds
     * it to fill the whole frame.
     */
    private val viewPager: ViewPager2 = ViewPager2(context, attrs, defStyleAttr)
    private var isSwipeEnabled = true
    /**
     * True from the first extra pointer until the gesture returns to one finger, ends or is
     * cancelled; while it is set, intercepting and touch handling both return false.
     */
    private var isMultiTouch = false

    companion object {
        private const val TAG = "CustomViewPager2"
    }

    init {
        addView(viewPager, LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        ))
    }

    /**
     * 统一的触摸事件处理逻辑
     * 同时支持 onInterceptTouchEvent 和 onTouchEvent
     * 完整处理第二、第三等所有手指的触摸
     */
    private fun handleTouchEvent(ev: MotionEvent, source: String) {
        val action = ev.actionMasked
        val pointerCount = ev.pointerCount

        when (action) {
            // A new gesture clears any multi-touch state that the previous gesture left set.
            MotionEvent.ACTION_DOWN -> {
                // 单指按下 - 重置为初始状态
                if (isMultiTouch) {
                    isMultiTouch = false
                    viewPager.isUserInputEnabled = isSwipeEnabled
                }
                FileLogger.d(TAG, "[$source] 单指按下 - 重置多指状态 (pointerCount=$pointerCount)")
            }

            // 【关键】第二、第三甚至第四、第五根手指按下时都会触发
            MotionEvent.ACTION_POINTER_DOWN -> {
                // 只要有2个或以上手指就禁用滑动
                if (!isMultiTouch) {
                    isMultiTouch = true
                    viewPager.isUserInputEnabled = false
                    FileLogger.d(TAG, "[$source] 🔒 检测到第${pointerCount}个手指 - 禁用ViewPager滑动")
                }
            }

            // 移动过程中也检测多指
            MotionEvent.ACTION_MOVE -> {
                // This also catches a second pointer whose POINTER_DOWN did not set the flag, so
                // the lock applies as soon as movement shows two fingers.
                if (pointerCount >= 2 && !isMultiTouch) {
                    isMultiTouch = true
                    viewPager.isUserInputEnabled = false
                    FileLogger.d(TAG, "[$source] 🔒 移动中检测到多指(${pointerCount}) - 禁用ViewPager滑动")
                }
            }

            // 某根手指抬起
            MotionEvent.ACTION_POINTER_UP -> {
                // 如果剩余只有1个手指，重新启用
                if (pointerCount <= 2 && isMultiTouch) {
                    // Input is restored only to the state set by enableSwipe/disableSwipe.
                    isMultiTouch = false
                    // During POINTER_UP the count still includes the finger being lifted: lifting
                    // one of two gives 2 and unlocks here, while lifting one of three gives 3 and
                    // keeps the lock.
                    viewPager.isUserInputEnabled = isSwipeEnabled
                    FileLogger.d(TAG, "[$source] 🔓 多指触摸结束 (剩余${pointerCount-1}个手指) - 启用ViewPager滑动")
                }
            }

            // 所有手指抬起或取消
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (isMultiTouch) {
                    isMultiTouch = false
                    viewPager.isUserInputEnabled = isSwipeEnabled
                    FileLogger.d(TAG, "[$source] 🔓 触摸结束 - 启用ViewPager滑动")
                }
            }
        }
    }

    /**
     * When locked or disabled, returning false leaves the events to the children; otherwise
     * FrameLayout's default decides.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        if (ev == null) return super.onInterceptTouchEvent(ev)

        // 先处理触摸事件逻辑
        handleTouchEvent(ev, "onInterceptTouchEvent")

        // 多指或滑动被禁用时不拦截，事件交给子View处理
        return if (isMultiTouch || !isSwipeEnabled) {
            false
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

    /**
     * Both overrides call handleTouchEvent, so one event can pass through it twice; the flag
     * checks make the repeat do nothing beyond the ACTION_DOWN log.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return super.onTouchEvent(event)

        // 再次处理触摸事件逻辑（双重保险）
        handleTouchEvent(event, "onTouchEvent")

        return if (isMultiTouch) {
            false  // 不消费事件，让子View处理
        } else {
            super.onTouchEvent(event)
        }
    }

    // 获取内部ViewPager2的方法
    fun getAdapter() = viewPager.adapter
    fun setAdapter(adapter: RecyclerView.Adapter<*>?) = run {
        viewPager.adapter = adapter
    }

    fun getCurrentItem() = viewPager.currentItem
    fun setCurrentItem(item: Int, smoothScroll: Boolean = true) {
        viewPager.setCurrentItem(item, smoothScroll)
    }

    fun registerOnPageChangeCallback(callback: ViewPager2.OnPageChangeCallback) {
        viewPager.registerOnPageChangeCallback(callback)
    }

    fun unregisterOnPageChangeCallback(callback: ViewPager2.OnPageChangeCallback) {
        viewPager.unregisterOnPageChangeCallback(callback)
    }

    fun setOffscreenPageLimit(limit: Int) {
        viewPager.offscreenPageLimit = limit
    }

    // 启用ViewPager2的滑动
    fun enableSwipe() {
        // If this is called during a multi-touch gesture, it enables pager input at once while
        // isMultiTouch stays true.
        isSwipeEnabled = true
        viewPager.isUserInputEnabled = true
        FileLogger.d(TAG, "手动启用ViewPager滑动")
    }

    // 禁用ViewPager2的滑动
    fun disableSwipe() {
        isSwipeEnabled = false
        viewPager.isUserInputEnabled = false
        FileLogger.d(TAG, "手动禁用ViewPager滑动")
    }

    // 检查当前滑动是否启用
    fun isSwipeEnabled(): Boolean = isSwipeEnabled && !isMultiTouch
}
