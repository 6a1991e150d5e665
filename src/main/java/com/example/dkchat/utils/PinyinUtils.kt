/*
 * Maps names to one index character for alphabetical grouping. ASCII letters become uppercase, and
 * digits and unmatched characters become '#'. Chinese characters use the first character of their
 * pinyin from the Pinyin library. groupByFirstLetter buckets items by the name chosen the same way
 * as getDisplayName, preferring a non-empty remark name.
 */
package com.example.dkchat.utils

import com.github.promeg.pinyinhelper.Pinyin

object PinyinUtils {

    fun getFirstLetter(c: Char): Char {
        if (c in 'a'..'z') return c.uppercaseChar()
        if (c in 'A'..'Z') return c
        if (c in '0'..'9') return '#'
        if (isChinese(c)) {
            // The first pinyin character is returned as the library gives it, with no uppercasing;
            // an empty result falls through to '#'.
            val py = Pinyin.toPinyin(c)
            if (py.isNotEmpty()) return py[0]
        }
        return '#'
    }

    fun getFirstLetter(str: String): Char {
        // Only the first character of the string decides the group.
        if (str.isEmpty()) return '#'
        return getFirstLetter(str[0])
    }

    fun toPinyin(str: String, separator: String = ""): String {
        return Pinyin.toPinyin(str, separator)
    }

    fun isChinese(c: Char): Boolean {
        return Pinyin.isChinese(c)
    }

    fun <T> groupByFirstLetter(
        items: List<T>,
        nameSelector: (T) -> String,
        remarkNameSelector: ((T) -> String?)? = null,
        filterEmpty: Boolean = false
    ): Map<Char, MutableList<T>> {
        // mutableMapOf keeps insertion order, so groups appear in the order their first item was
        // met, not alphabetically.
        val result = mutableMapOf<Char, MutableList<T>>()

        items.forEach { item ->
            val displayName = remarkNameSelector?.invoke(item)?.takeIf { it.isNotEmpty() }
                ?: nameSelector(item)
            val firstLetter = getFirstLetter(displayName)

            if (!result.containsKey(firstLetter)) {
                result[firstLetter] = mutableListOf()
            }
            result[firstLetter]?.add(item)
        }

        return if (filterEmpty) {
            // Returns a new map copy that holds only the non-empty lists.
            result.filter { it.value.isNotEmpty() }.toMutableMap()
        } else {
            result
        }
    }

    fun getDisplayName(name: String, remarkName: String?): String {
        return remarkName?.takeIf { it.isNotEmpty() } ?: name
    }
}
