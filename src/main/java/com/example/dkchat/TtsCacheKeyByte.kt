package com.example.dkchat

/**
 * 将单个字节格式化为两位小写十六进制，用于拼接 TTS 缓存 key。
 */
private object TtsCacheKeyByte : (Byte) -> CharSequence {
    /**
     * Negative bytes print unsigned, so -1 gives "ff" and 10 gives "0a".
     */
    override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
