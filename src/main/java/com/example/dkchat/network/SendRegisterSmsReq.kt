package com.example.dkchat.network

/** 注册短信验证码请求体 */
data class SendRegisterSmsReq(
    val phoneNumber: String,
    val captchaId: String,
    val lot_number: String,
    val captcha_output: String,
    val pass_token: String,
    val gen_time: String
)
