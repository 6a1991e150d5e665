package com.example.dkchat

import android.graphics.Typeface
import android.os.Build

/**
 * DayKeep 风格默认字体（粗体）。
 * API 26+ 使用系统「Rounded」字族，再叠 Bold 风格；否则退回 [Typeface.DEFAULT_BOLD]。
 */
fun dayKeepTypeface(): Typeface =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // An unknown family name makes create fall back to the default family, still bold.
        Typeface.create("sans-serif-rounded", Typeface.BOLD)
    } else {
        Typeface.DEFAULT_BOLD
    }
