/*
 * Rolls random picks from the activity's food list through the text field for about three seconds,
 * then shows one final random pick. The field is then made editable and the button row is shown.
 * Every pick gets the same bold, 40dp, purple styling.
 */
package com.example.dkchat

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spannable
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.startFoodRolling(
    btnRetry: Button,
    activity: DayKeepActivity,
    tvFood: EditText,
    btnLayout: LinearLayout
) {

    // Sets the tag only when it is absent, so an existing tag is kept.
    if (btnRetry.tag == null) btnRetry.tag = "not_first"
// 记录开始时间
    val startTime = System.currentTimeMillis()
    // Returns without touching any view when lastIndex or its food list is null, or the list is
    // empty; random() throws on an empty list.
    val foodList = activity.lastIndex?.foodList ?: return
    if (foodList.isEmpty()) return
    val duration = 3000L
    // At 80 ms per frame the 3000 ms window yields about 38 frames. Cancellation ends the loop
    // early, but the final pick below still runs.
    while (isActive && System.currentTimeMillis() - startTime <= duration) {
        val food = foodList.random()
        val spannable = SpannableString(food)
        spannable.setSpan(
            StyleSpan(Typeface.BOLD),
            0, food.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Converts 40dp to pixels, e.g. 40 × 2.75 density = 110 px, truncated by toInt.
        spannable.setSpan(
            // 40dp 转换为像素
            AbsoluteSizeSpan((40 * activity.resources.displayMetrics.density).toInt()),
            0, food.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#6E5CE6")),
            0, food.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        tvFood.setText(spannable, TextView.BufferType.SPANNABLE)
        delay(80)
    }
// 滚动结束，再随机选一个作为最终结果，等待用户选择
    val food = foodList.random()
    // Uses the same three spans as the rolling frames, so the final pick looks like them.
    val spannable = SpannableString(food)
    spannable.setSpan(
        StyleSpan(Typeface.BOLD),
        0, food.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    spannable.setSpan(
        AbsoluteSizeSpan((40 * activity.resources.displayMetrics.density).toInt()),
        0, food.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    spannable.setSpan(
        ForegroundColorSpan(Color.parseColor("#6E5CE6")),
        0, food.length,
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
    )
    tvFood.setText(spannable, TextView.BufferType.SPANNABLE)
// 已停留，三秒后变"可编辑"
    tvFood.isFocusable = true
    tvFood.isFocusableInTouchMode = true
    tvFood.isClickable = true
    // Removes any click listener previously set on the field.
    tvFood.setOnClickListener(null)
    btnLayout.visibility = View.VISIBLE
}
