/*
 * A registration screen that takes a phone number, an SMS code, a nickname and a password (typed
 * twice), and requires the agreement checkbox. Sending the code disables the button and hands off
 * to RegisterActivityCheckPhoneJob, which also receives the code field. Registering validates the
 * fields in order and then calls submitRegister with both the raw password and its MD5 hash.
 * startNativeCaptcha runs the graphic captcha with a failure guard and an 8-second watchdog, and
 * startCountdown keeps one countdown per button. onDestroy releases the timer, the captcha client
 * and the watchdog.
 */
package com.example.dkchat

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alicom.gtcaptcha4.AlicomCaptcha4Client
import com.alicom.gtcaptcha4.AlicomCaptcha4Config
import com.example.dkchat.api.ApiService
import com.example.dkchat.utils.Hash
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.launch

/**
 * 注册页：手机号 + 图形验证 + 短信验证码，注册成功后自动登录
 */
class RegisterActivity : AppCompatActivity() {

    /**
     * 图形验证码结果，字段名与 SendRegisterSmsReq 的 JSON 键一致
     */
    data class CaptchaResult(
        val lot_number: String,
        val captcha_output: String,
        val pass_token: String,
        val gen_time: String
    )

    /**
     * Created on first use through registerActivityApiProvider.
     */
    val api: ApiService by lazy { registerActivityApiProvider() }
    val captchaId = "YOUR_CAPTCHA_ID"
    val captchaHandler = Handler(Looper.getMainLooper())
    /**
     * Reset before each verification and set by the failure listener. The watchdog reads it to
     * decide whether to report that the captcha never showed.
     */
    var captchaCallbackTriggered = false
    var notShownRunnable: Runnable? = null
    private var captchaClient: AlicomCaptcha4Client? = null
    /**
     * Only one countdown exists at a time; startCountdown cancels the old one before starting a
     * new one.
     */
    private var countdownTimer: RegisterCountdownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        val etPhone = findViewById<EditText>(R.id.etRegPhone)
        val etCode = findViewById<EditText>(R.id.etRegCode)
        val btnSendCode = findViewById<TextView>(R.id.btnRegSendCode)
        val etNickname = findViewById<EditText>(R.id.etNickname)
        val etPassword = findViewById<EditText>(R.id.etRegPassword)
        val etConfirm = findViewById<EditText>(R.id.etRegConfirmPassword)
        val cbAgree = findViewById<CheckBox>(R.id.cbRegAgree)
        val btnRegister = findViewById<Button>(R.id.btnRegister)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        btnSendCode.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            if (phone.isEmpty()) {
                ToastUtils.showToast(this, "请输入手机号")
                return@setOnClickListener
            }
            // The button is disabled before the job starts so repeated taps cannot send twice. The
            // job receives the button.
            btnSendCode.isEnabled = false
            btnSendCode.text = "发送中..."
            lifecycleScope.launch { RegisterActivityCheckPhoneJob(this@RegisterActivity, btnSendCode, phone, etCode).run() }
        }

        btnRegister.setOnClickListener {
            val phone = etPhone.text.toString().trim()
            val code = etCode.text.toString().trim()
            val nickname = etNickname.text.toString().trim()
            val password = etPassword.text.toString()
            // Only the first failing check is reported. For example, an empty phone together with
            // an empty nickname shows only the phone and code message. The password is not
            // trimmed, and the confirmation is compared raw, so spaces count.
            when {
                phone.isEmpty() || code.isEmpty() -> ToastUtils.showToast(this, "请输入手机号和验证码")
                nickname.isEmpty() -> ToastUtils.showToast(this, "请输入昵称")
                password.isEmpty() -> ToastUtils.showToast(this, "请输入密码")
                password != etConfirm.text.toString() -> ToastUtils.showToast(this, "两次输入的密码不一致")
                !cbAgree.isChecked -> ToastUtils.showToast(this, "请先阅读并同意用户协议和隐私政策")
                else -> {
                    // The button stays disabled while submitRegister runs, and submitRegister
                    // receives the button.
                    btnRegister.isEnabled = false
                    lifecycleScope.launch {
                        submitRegister(password, btnRegister, nickname, Hash.md5(password), phone, code)
                    }
                }
            }
        }
    }

    fun startCountdown(btn: TextView) {
        btn.isEnabled = false
        // Cancelling first stops two timers from driving the same button.
        countdownTimer?.cancel()
        countdownTimer = RegisterCountdownTimer(btn).also { it.start() }
    }

    fun startNativeCaptcha(phone: String, onSuccess: (CaptchaResult) -> Unit, onFail: (String) -> Unit) {
        // Sets a 20000 ms timeout, and touching outside the dialog cancels it.
        val config = AlicomCaptcha4Config.Builder()
            .setDebug(false)
            .setLanguage("zh")
            .setTimeOut(20000)
            .setCanceledOnTouchOutside(true)
            .build()
        // The previous client is destroyed before a new one is taken, so repeated calls do not
        // leave an old client alive.
        captchaClient?.destroy()
        captchaClient = AlicomCaptcha4Client.getClient(this)
        captchaClient?.init(captchaId, config)
            ?.addOnSuccessListener(CaptchaSuccessListener(onFail, this, onSuccess))
            ?.addOnFailureListener(object : AlicomCaptcha4Client.OnFailureListener {
                override fun onFailure(errorMsg: String) {
                    // Ensures the failure listener calls onFail at most once per verification.
                    if (captchaCallbackTriggered) return
                    captchaCallbackTriggered = true
                    onFail(errorMsg)
                }
            })
        captchaCallbackTriggered = false
        captchaClient?.verifyWithCaptcha()
        // 8 秒内既未成功也未失败时提示网络问题
        notShownRunnable?.let { captchaHandler.removeCallbacks(it) }
        notShownRunnable = Runnable {
            if (!captchaCallbackTriggered) onFail("图形验证码未弹出，请检查网络")
        }.also { captchaHandler.postDelayed(it, 8000) }
    }

    /**
     * Null, blank, or longer than 120 characters gives the generic message. A 120-character
     * message is shown as it is.
     */
    fun formatCaptchaError(err: String?): String =
        if (err.isNullOrBlank() || err.length > 120) "图形验证码失败" else err

    fun initTRTCAfterLogin() {
        TUICallKitExample().initAndLogin(applicationContext, TrtcInitSuccessLogger, TrtcInitFailureLogger)
    }

    override fun onDestroy() {
        // Cancelling the timer and removing the watchdog keeps their callbacks from reaching a
        // destroyed activity.
        super.onDestroy()
        countdownTimer?.cancel()
        captchaClient?.destroy()
        notShownRunnable?.let { captchaHandler.removeCallbacks(it) }
    }
}
