/*
 * Shows or hides the profile gender icon and tints it by gender. It does nothing once the fragment
 * is detached or has a root view other than the one passed in.
 */
package com.example.dkchat

import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

/**
 * 根据性别设置 UI（1 男，2 女，其他隐藏）
 */
fun bindGenderIcon(fragment: ProfileFragment, root: View, gender: Int, ivGenderIcon: ImageView) {
    // This guard matters because requireContext below throws on a detached fragment, and a
    // different root means ivGenderIcon may not belong to the current view.
    if (!fragment.isAdded || fragment.rootView != root) return

    when (gender) {
        1 -> {
            ivGenderIcon.setImageResource(R.drawable.male_24px)
            ivGenderIcon.setColorFilter(
                ContextCompat.getColor(fragment.requireContext(), R.color.gender_male_blue)
            )
            ivGenderIcon.visibility = View.VISIBLE
        }
        2 -> {
            ivGenderIcon.setImageResource(R.drawable.female_24px)
            ivGenderIcon.setColorFilter(
                ContextCompat.getColor(fragment.requireContext(), R.color.gender_female_pink)
            )
            ivGenderIcon.visibility = View.VISIBLE
        }
        else -> {
            // Any other value, such as 0, removes the icon from layout entirely instead of leaving
            // an empty gap.
            ivGenderIcon.visibility = View.GONE
        }
    }
}
