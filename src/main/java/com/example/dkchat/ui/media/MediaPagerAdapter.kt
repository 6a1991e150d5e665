/*
 * Feeds a ViewPager2 with one MediaFragment per MediaItem and gives each page a Long id, so
 * FragmentStateAdapter can tell kept pages from replaced ones. createFragment records each
 * fragment under its position. A fragment-manager lifecycle callback removes that entry once the
 * fragment is destroyed, so getFragment stops returning it. List changes go through setItems,
 * which rebuilds the ids and trims the fragment map before notifying.
 */
package com.example.dkchat.ui.media

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.viewpager2.adapter.FragmentStateAdapter

class MediaPagerAdapter(
    fragmentActivity: FragmentActivity,
    private var mediaItems: List<MediaItem>
) : FragmentStateAdapter(fragmentActivity) {

    private val fragments = mutableMapOf<Int, MediaFragment>()
    private val fm = fragmentActivity.supportFragmentManager
    /**
     * Ids start as the positions 0 to n-1, and nextItemId continues after them, so a newly issued
     * id never repeats an earlier one.
     */
    private var itemIds = List(mediaItems.size) { it.toLong() }
    private var nextItemId = mediaItems.size.toLong()

    init {
        fm.registerFragmentLifecycleCallbacks(object : androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: androidx.fragment.app.FragmentManager, f: androidx.fragment.app.Fragment) {
                if (f is MediaFragment) {
                    // The lookup scans every entry, comparing by value rather than by key.
                    fragments.entries.find { it.value == f }?.let {
                        fragments.remove(it.key)
                    }
                }
            }
        }, false)
    }

    override fun getItemCount() = mediaItems.size

    override fun getItemId(position: Int): Long = itemIds[position]

    /**
     * Must agree with getItemId, because FragmentStateAdapter drops saved fragment state for ids
     * this reports as absent.
     */
    override fun containsItem(itemId: Long): Boolean = itemId in itemIds

    override fun createFragment(position: Int): Fragment {
        val fragment = MediaFragment.newInstance(mediaItems[position])
        fragments[position] = fragment
        return fragment
    }

    fun getMediaItem(position: Int): MediaItem? {
        return if (position in 0 until mediaItems.size) mediaItems[position] else null
    }

    fun getFragment(position: Int): Fragment? {
        return fragments[position]
    }

    fun setItems(newItems: List<MediaItem>) {
        // A page whose item changed gets a new id, so its fragment is replaced rather than kept.
        itemIds = newItems.mapIndexed { pos, item -> if (mediaItems.getOrNull(pos) == item) itemIds[pos] else nextItemId++ }
        // Compares against the old list, so it must run before mediaItems is replaced; a position
        // whose item changed loses its cached fragment.
        fragments.keys.retainAll { mediaItems.getOrNull(it) == newItems.getOrNull(it) }
        mediaItems = newItems
        notifyDataSetChanged()
    }

    /**
     * Returns the first index whose id matches, or -1 when none does.
     */
    fun findPositionById(id: String): Int {
        mediaItems.forEachIndexed { index, media ->
            if (media.id == id) return index
        }
        return -1
    }
}
