/*
 * Orders CustomEmoji values by descending sort by comparing the second argument's sort with the
 * first's.
 */
package com.example.dkchat

import com.example.dkchat.network.CustomEmoji

private class CachedEmojiBySortDescending : Comparator<CustomEmoji> {
    override fun compare(o: CustomEmoji, o1: CustomEmoji): Int {
        return o1.sort.compareTo(o.sort)
    }
}
