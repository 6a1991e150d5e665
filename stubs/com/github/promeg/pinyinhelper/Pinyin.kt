package com.github.promeg.pinyinhelper

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

/**
 * Stand-in for TinyPinyin's Pinyin (com.github.promeg.pinyinhelper, served by no registry here), on
 * pinyin4j: a Chinese character gives its first reading in upper case without tone (ü as V), any
 * other character stays as it is.
 */
object Pinyin {
    private val format = HanyuPinyinOutputFormat().apply {
        caseType = HanyuPinyinCaseType.UPPERCASE
        toneType = HanyuPinyinToneType.WITHOUT_TONE
        vCharType = HanyuPinyinVCharType.WITH_V
    }

    private fun readings(c: Char): Array<String>? = PinyinHelper.toHanyuPinyinStringArray(c, format)

    fun isChinese(c: Char) = !readings(c).isNullOrEmpty()

    fun toPinyin(c: Char): String = readings(c)?.firstOrNull() ?: c.toString()

    fun toPinyin(str: String, separator: String): String = str.map { toPinyin(it) }.joinToString(separator)
}
