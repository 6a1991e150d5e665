/*
 * Logs whether the account-login user detail query succeeded, nothing else.
 */
package com.example.dkchat

import com.example.dkchat.utils.FileLogger

internal val AccountUserDetailCallback: (Boolean) -> Unit = { ok ->
    FileLogger.i("LoginActivity", "用户详情查询完成(账号登录): ok=${ok}")
}
