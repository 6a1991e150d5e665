/*
 * Loads the day-keep index on the IO dispatcher and applies it to DayKeepActivity. It stores the
 * result in lastIndex, re-renders, and toggles the check-in widgets, music and food label. It can
 * also reload records, then after a one-second pause updates the food ranking and handles the
 * enable prompt. Silent runs skip the loading reset and the failure toasts.
 */
package com.example.dkchat

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// --- 核心数据刷新逻辑 ---
class RefreshIndexTask(
    private val silent: Boolean,
    private val activity: DayKeepActivity,
    private val loadRecords: Boolean
) {
    suspend operator fun invoke() {
        // Only the request leaves the caller's context, so the view updates below rely on invoke
        // being called on the main thread.
        val result = withContext(Dispatchers.IO) {
            DayKeepIndexRequest()()
        }
        
        // The indicator is cleared before the result checks, so it also stops on failure.
        if (!silent) {
            activity.setLoadingStatus(false)
        }

        if (result == null) {
            if (!silent) {
                ToastUtils.showToast(activity, "获取状态失败")
            }
            return
        }
        // Any code other than 10000 counts as failure, and the server message is preferred over
        // the generic toast.
        if (result.code != 10000) {
            if (!silent) {
                ToastUtils.showToast(activity, result.msg ?: "获取状态失败")
            }
            return
        }
        val data = result.data
        if (data == null) {
            if (!silent) {
                ToastUtils.showToast(activity, "获取状态失败")
            }
            return
        }
        
        // Read before lastIndex is replaced; a missing previous index counts as not checked in, so
        // a first load that is already checked in passes true as the changed flag.
        val oldStatus = activity.lastIndex?.hasCheckedIn == true
        val newStatus = data.hasCheckedIn == true
        
        activity.lastIndex = data
        activity.renderIndex(data, oldStatus != newStatus, false)
        
        if (data.hasCheckedIn == true) {
            activity.danmakuContainer.visibility = View.VISIBLE
            activity.startEncouragementCarousel()
            activity.btnWhatToEat.visibility = View.VISIBLE
            activity.btnShare.visibility = View.VISIBLE
            activity.btnDie.visibility = View.VISIBLE
            
            // A null player makes isPlaying == false evaluate to false, so music starts only for
            // an existing idle player while no video overlay is visible.
            if (activity.isSoundEnabled && data.enableDayKeep == true) {
                try {
                    if (activity.bgmPlayer?.isPlaying == false && activity.videoOverlay.visibility != View.VISIBLE) {
                        activity.bgmPlayer?.start()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val todayFood = data.todayFood
            if (!todayFood.isNullOrEmpty()) {
                val prefix = "今天吃"
                val suffix = "!"
                val fullText = "$prefix${data.todayFood}$suffix"
                val spannableString = SpannableString(fullText)
                
                // The range runs to the end of the text, so the spans also cover the trailing
                // mark; a two-character food gives a six-character string styled from 3 to 6.
                val foodStart = prefix.length
                val foodEnd = fullText.length
                
                spannableString.setSpan(
                    StyleSpan(Typeface.BOLD),
                    foodStart, 
                    foodEnd, 
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    AbsoluteSizeSpan(activity.dp(18)),
                    foodStart, 
                    foodEnd, 
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(Color.parseColor("#6E5CE6")),
                    foodStart, 
                    foodEnd, 
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                
                activity.tvWhatToEatLabel.text = spannableString
                activity.tvWhatToEatLabel.textSize = 12f
                activity.tvWhatToEatLabel.setTypeface(activity.typeface, Typeface.NORMAL)
                
                // The listener is replaced on every refresh; a tap scrolls only while the ranking
                // section is visible and otherwise does nothing.
                activity.btnWhatToEat.setOnClickListener {
                    if (activity.foodRankContainer.visibility == View.VISIBLE) {
                        activity.mainScrollView.smoothScrollTo(0, activity.foodRankContainer.top)
                    }
                }
            } else {
                // With no food chosen, the label is bold and the button opens the selector instead
                // of scrolling.
                activity.tvWhatToEatLabel.text = "今天吃什么?"
                activity.tvWhatToEatLabel.textSize = 12f
                activity.tvWhatToEatLabel.setTypeface(activity.typeface, Typeface.BOLD)
                activity.btnWhatToEat.setOnClickListener { activity.showFoodSelectorDialog() }
            }
        } else {
            activity.stopEncouragementCarousel()
            activity.danmakuContainer.visibility = View.GONE
            activity.btnWhatToEat.visibility = View.GONE
            activity.btnShare.visibility = View.GONE
            activity.btnDie.visibility = View.GONE
            
            try {
                if (activity.bgmPlayer?.isPlaying == true) {
                    activity.bgmPlayer?.pause()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        
        if (loadRecords) {
            activity.refreshRecords()
        }

        // If the coroutine is cancelled during this pause, the ranking update and the enable check
        // are skipped.
        delay(1000)
        activity.updateFoodRank(data.foodTop3)

        // --- 检查是否需要提示开启日常陪伴 ---
        if (data.enableDayKeep != true) {
            // A null flag counts as not enabled; otherwise the flag is cached in the
            // day_keep_config preferences, where mode 0 is private, and apply writes it
            // asynchronously.
            activity.showEnableHintDialog()
        } else {
            // 如果已开启，缓存状态
            activity.getSharedPreferences("day_keep_config", 0).edit().putBoolean("has_enabled_day_keep", true).apply()
        }
    }
}
