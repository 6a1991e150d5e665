package com.example.dkchat

// Avatar URL entry used by the group avatar stack.
data class AvatarStackSource(val url: String?) {
    /**
     * Prints as "Source(url=...)"; a missing url appears as "null".
     */
    override fun toString(): String = "Source(url=$url)"
}
