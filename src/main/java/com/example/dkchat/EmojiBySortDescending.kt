/*
 * Comparator placing CustomEmoji with a larger sort value ahead of smaller ones.
 */
package com.example.dkchat

import com.example.dkchat.network.CustomEmoji

class EmojiBySortDescending : Comparator<CustomEmoji> {
    override fun compare(o: CustomEmoji, o1: CustomEmoji): Int {
        return o1.sort.compareTo(o.sort)
    }
}
