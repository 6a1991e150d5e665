package com.example.dkchat.network

/** 登录短信验证码（与注册共用 captchaId/lot_number 等参数结构） */
data class SendLoginSmsReq(
    val phoneNumber: String,
    val captchaId: String,
    val lot_number: String,
    val captcha_output: String,
    val pass_token: String,
    val gen_time: String
)
