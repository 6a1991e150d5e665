/*
 * Maps an index to its string, giving "??" for out-of-range or negative indexes.
 */
package com.example.dkchat

class LuckyNumberFormatter(private val nums: List<String>) :
    (Int) -> CharSequence {
    override fun invoke(value: Int): CharSequence {
        return nums.getOrNull(value) ?: "??"
    }
}
