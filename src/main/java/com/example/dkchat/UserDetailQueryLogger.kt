/*
 * Writes the user-detail query's outcome flag to the file log only.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger

internal object UserDetailQueryLogger : (Boolean) -> Unit {
    private const val TAG = "LoginActivity"

    override fun invoke(ok: Boolean) {
        FileLogger.i(TAG, "用户详情查询完成(手机登录): ok=$ok")
    }
}
