/*
 * Feeds a ViewPager2 one emoji fragment per category name; every fragment gets the click callback
 * given to the adapter.
 */
package com.example.dkchat

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * 表情分页适配器
 */
class EmojiPagerAdapter(
    fragmentActivity: FragmentActivity,
    private val onEmojiClick: (String) -> Unit
) : FragmentStateAdapter(fragmentActivity) {
    
    /**
     * The list order is the page order: position indexes straight into it, and its size is the
     * page count.
     */
    private val categories = listOf(
        "smileys",    // 笑脸表情
        "flags",      // 旗帜表情
        "animals",    // 动物表情
        "food",       // 食物表情
        "activities", // 活动表情
        "objects",    // 物品表情
        "symbols"     // 符号表情
    )

    override fun getItemCount(): Int = categories.size

    override fun createFragment(position: Int): Fragment {
        return EmojiCategoryFragment.newInstance(categories[position]).apply {
            setOnEmojiClickListener(onEmojiClick)
        }
    }
}
