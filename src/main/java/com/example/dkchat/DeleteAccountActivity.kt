/*
 * Lets a logged-in user delete their account. A one-time SMS code is requested only after the user
 * passes a graphical captcha, and the delete button unlocks once a six-digit code and the exact
 * confirmation phrase are typed. The send-code click runs startNativeCaptcha, whose success
 * callback posts the captcha tokens to the SMS endpoint and starts a 60-second countdown; each
 * failure path restores the button. Deletion passes a final dialog before performDeleteAccount
 * calls the API. The captcha flags, the watchdog runnable and the countdown timer are shared
 * activity state, and onDestroy tears them down.
 */
package com.example.dkchat

import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alicom.gtcaptcha4.AlicomCaptcha4Client
import com.alicom.gtcaptcha4.AlicomCaptcha4Config
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.DeleteAccountReq
import com.example.dkchat.network.SendLoginSmsReq
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class DeleteAccountActivity : AppCompatActivity() {
    /**
     * Holds the four values read from the captcha success JSON. They are copied field for field
     * into SendLoginSmsReq.
     */
    data class CaptchaResult(
        val lot_number: String,
        val pass_token: String,
        val gen_time: String,
        val captcha_output: String
    )
    private val api by lazy { RetrofitClient.api }
    /**
     * Used twice: to initialise the captcha client and inside the SMS request, so both calls refer
     * to the same captcha configuration.
     */
    private val captchaId = "YOUR_CAPTCHA_ID"
    /**
     * Main-looper handler that runs the 8-second watchdog on the UI thread, where the error
     * callback can safely touch views.
     */
    private val captchaHandler = Handler(Looper.getMainLooper())
    /**
     * Set once a captcha attempt has reported a success, parse error or failure. The dismiss,
     * cancel and failure listeners check it, so a later dismiss does not report a second error.
     */
    private var captchaCallbackTriggered = false
    /**
     * Set by any of the show hooks; the watchdog reports a problem only while it is still false.
     */
    private var captchaShown = false
    private var notShownRunnable: Runnable? = null
    private var captchaClient: AlicomCaptcha4Client? = null
    /**
     * Kept so onDestroy can cancel a countdown that is still running.
     */
    private var countDownTimer: android.os.CountDownTimer? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_account)
        
        val btnBack = findViewById<ImageView>(R.id.btnBack)
        val etCode = findViewById<EditText>(R.id.etCode)
        val btnSendCode = findViewById<TextView>(R.id.btnSendCode)
        val etConfirmText = findViewById<EditText>(R.id.etConfirmText)
        val btnDeleteAccount = findViewById<Button>(R.id.btnDeleteAccount)
        val tvPhoneNumber = findViewById<TextView>(R.id.tvPhoneNumber)
        
        // 显示用户绑定的手机号
        val currentUser = UserManager.getCurrentUser(this)
        // With no current user the label keeps its layout text. A null phone number is masked as
        // an empty string, which maskPhoneNumber returns unchanged.
        currentUser?.let { user ->
            val maskedPhone = maskPhoneNumber(user.phoneNumber ?: "")
            tvPhoneNumber.text = "您的手机号: $maskedPhone"
        }
        
        // 默认禁用注销按钮
        btnDeleteAccount.isEnabled = false
        
        // 监听输入框变化来控制注销按钮
        val textWatcher = object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val code = etCode.text.toString().trim()
                val confirm = etConfirmText.text.toString().trim()
                // Both fields share this watcher, and every edit re-reads both fields. Trimmed
                // input "123456" with the exact phrase enables the button; "12345" or a phrase
                // with one character different disables it.
                btnDeleteAccount.isEnabled = code.length == 6 && confirm == "我知晓并注销账号"
            }
        }
        
        etCode.addTextChangedListener(textWatcher)
        etConfirmText.addTextChangedListener(textWatcher)
        
        btnBack.setOnClickListener {
            finish()
        }
        
        // 发送验证码（复用登录协议）
        btnSendCode.setOnClickListener {
            // Re-reads the current user at click time rather than reusing the one fetched in
            // onCreate.
            val user = UserManager.getCurrentUser(this)
            if (user == null) {
                ToastUtils.showToast(this, "获取用户信息失败，请重新登录")
                return@setOnClickListener
            }
            val phone = user.phoneNumber ?: ""
            if (phone.isEmpty()) {
                ToastUtils.showToast(this, "获取手机号失败")
                return@setOnClickListener
            }
            
            // 1. 禁用按钮
            btnSendCode.isEnabled = false
            // The button stays disabled through the captcha and the request. Every failure branch
            // below restores its text and enabled state.
            btnSendCode.text = "检查中..."
            
            // 2. 启动图形验证
            startNativeCaptcha(phone, onSuccessCallback = { result ->
                lifecycleScope.launch {
                    try {
                        val resp = withContext(Dispatchers.IO) {
                            api.sendLoginSmsCode(
                                SendLoginSmsReq(
                                    phoneNumber = phone,
                                    captchaId = captchaId,
                                    lot_number = result.lot_number,
                                    captcha_output = result.captcha_output,
                                    pass_token = result.pass_token,
                                    gen_time = result.gen_time
                                )
                            )
                        }
                        // Success needs both an HTTP 2xx response and body code 10000. Anything
                        // else, including a null body, shows the server msg or a fallback text.
                        if (resp.isSuccessful && resp.body()?.code == 10000) {
                            ToastUtils.showToast(this@DeleteAccountActivity, "验证码已发送")
                            etCode.requestFocus()
                            // The countdown keeps the button disabled, and its first tick replaces
                            // the "检查中..." text.
                            startCountdown(btnSendCode)
                        } else {
                            ToastUtils.showToast(this@DeleteAccountActivity, resp.body()?.msg ?: "发送失败")
                            btnSendCode.isEnabled = true
                            btnSendCode.text = "获取验证码"
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling lifecycleScope when the activity is
                        // destroyed is not shown as a network error.
                        throw e
                    } catch (e: Exception) {
                        ToastUtils.showToast(this@DeleteAccountActivity, "网络错误：${e.message}")
                        btnSendCode.isEnabled = true
                        btnSendCode.text = "获取验证码"
                    }
                }
            }, onErrorCallback = { error ->
                ToastUtils.showToast(this, formatCaptchaError(error))
                btnSendCode.isEnabled = true
                btnSendCode.text = "获取验证码"
            })
        }
        
        // 执行注销
        btnDeleteAccount.setOnClickListener {
            // The button only enables at exactly six characters, but this handler re-checks only
            // that the code is non-empty and that the phrase matches.
            val code = etCode.text.toString().trim()
            val confirm = etConfirmText.text.toString().trim()
            
            if (code.isEmpty()) {
                ToastUtils.showToast(this, "请输入验证码")
                return@setOnClickListener
            }
            
            if (confirm != "我知晓并注销账号") {
                ToastUtils.showToast(this, "请输入正确的确认文案")
                return@setOnClickListener
            }
            
            // The user is checked only for presence; the request itself carries just the code and
            // the confirmation text.
            val user = UserManager.getCurrentUser(this)
            if (user == null) {
                ToastUtils.showToast(this, "用户未登录")
                return@setOnClickListener
            }
            
            // 二次确认
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("最终确认")
                .setMessage("注销账号后，所有数据将无法恢复。您确定要彻底删除账号吗？")
                .setPositiveButton("确定注销") { _, _ ->
                    performDeleteAccount(code, confirm)
                }
                .setNegativeButton("取消", null)
                .show()
        }
    }
    
    private fun performDeleteAccount(smsCode: String, confirmText: String) {
        // The request runs on Dispatchers.IO, while the toasts and logout run back on the main
        // thread after withContext returns.
        lifecycleScope.launch {
            try {
                val resp = withContext(Dispatchers.IO) {
                    api.deleteAccount(
                        DeleteAccountReq(
                            smsCode = smsCode,
                            confirmText = confirmText
                        )
                    )
                }
                if (resp.isSuccessful && resp.body()?.code == 10000) {
                    ToastUtils.showToast(this@DeleteAccountActivity, "账号注销成功")
                    // On success the local session is cleared through UserManager.logout; this
                    // method does not call finish itself.
                    UserManager.logout(this@DeleteAccountActivity)
                } else {
                    ToastUtils.showToast(this@DeleteAccountActivity, resp.body()?.msg ?: "注销失败")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(this@DeleteAccountActivity, "网络错误：${e.message}")
            }
        }
    }
    
    private fun startCountdown(button: TextView) {
        button.isEnabled = false
        // Runs for 60000 ms in 1000 ms ticks and shows whole seconds left, so 59400 ms displays
        // "59s". onFinish restores the label and re-enables the button.
        countDownTimer = object : android.os.CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                button.text = "${millisUntilFinished / 1000}s"
            }
            override fun onFinish() {
                button.isEnabled = true
                button.text = "获取验证码"
            }
        }.start()
    }
    
    private fun startNativeCaptcha(
        phoneNumber: String,
        onSuccessCallback: (CaptchaResult) -> Unit,
        onErrorCallback: (String) -> Unit
    ) {
        val params = HashMap<String, Any>()
        params["protocol"] = "https://"
        // A 20000 ms timeout is set. Touching outside the dialog cancels it, which reaches the
        // cancel listener installed after the dialog shows.
        val config = AlicomCaptcha4Config.Builder()
            .setDebug(false)
            .setLanguage("zh")
            .setTimeOut(20000)
            .setCanceledOnTouchOutside(true)
            .setResourcePath("https://static.alicaptcha.com/v4/gt4-index-alicom.html")
            .setParams(params)
            .setStaticServers(arrayOf("static.alicaptcha.com", "static.geetest.com"))
            .setApiServers(arrayOf("captcha.alicaptcha.com"))
            .setDialogShowListener(object : AlicomCaptcha4Client.OnDialogShowListener {
                // The before-show and after-show hooks both mark the captcha as shown and disarm
                // the watchdog, whichever fires first.
                override fun actionBeforeDialogShow(dialog: Dialog?) {
                    captchaShown = true
                    notShownRunnable?.let {
                        captchaHandler.removeCallbacks(it)
                        notShownRunnable = null
                    }
                }
                override fun actionAfterDialogShow(dialog: Dialog?) {
                    captchaShown = true
                    notShownRunnable?.let {
                        captchaHandler.removeCallbacks(it)
                        notShownRunnable = null
                    }
                    // Dismissing or cancelling the dialog reports cancellation only if no outcome
                    // was flagged yet, so closing it after a success stays silent.
                    dialog?.setOnDismissListener {
                        if (captchaCallbackTriggered) return@setOnDismissListener
                        captchaCallbackTriggered = true
                        onErrorCallback("已取消图形验证")
                    }
                    dialog?.setOnCancelListener {
                        if (captchaCallbackTriggered) return@setOnCancelListener
                        captchaCallbackTriggered = true
                        onErrorCallback("已取消图形验证")
                    }
                }
                override fun onDialogFocusChanged(dialog: Dialog?, hasFocus: Boolean) {}
            })
        captchaClient = AlicomCaptcha4Client.getClient(this)
        captchaClient?.setLogEnable(false)
        captchaClient?.init(captchaId, config.build())
            ?.addOnSuccessListener(object : AlicomCaptcha4Client.OnSuccessListener {
                // When status is true, the four fields are parsed. getString throws on a missing
                // key, which lands in the catch and reports a parse error. When status is false,
                // "验证码错误" is reported without setting the flag.
                override fun onSuccess(status: Boolean, jsonStr: String) {
                    if (status) {
                        try {
                            val result = JSONObject(jsonStr)
                            val captchaResult = CaptchaResult(
                                lot_number = result.getString("lot_number"),
                                pass_token = result.getString("pass_token"),
                                gen_time = result.getString("gen_time"),
                                captcha_output = result.getString("captcha_output")
                            )
                            // The flag is set before onSuccessCallback so that a later dismiss of
                            // the dialog does not also report cancellation.
                            captchaCallbackTriggered = true
                            notShownRunnable?.let {
                                captchaHandler.removeCallbacks(it)
                                notShownRunnable = null
                            }
                            onSuccessCallback(captchaResult)
                        } catch (e: Exception) {
                            captchaCallbackTriggered = true
                            notShownRunnable?.let {
                                captchaHandler.removeCallbacks(it)
                                notShownRunnable = null
                            }
                            onErrorCallback("验证结果解析失败")
                        }
                    } else {
                        onErrorCallback("验证码错误")
                    }
                }
            })
            ?.addOnFailureListener(object : AlicomCaptcha4Client.OnFailureListener {
                override fun onFailure(errorMsg: String) {
                    // Ignored if an outcome was already reported, so a failure after a dismiss or
                    // success adds no second message.
                    if (captchaCallbackTriggered) return
                    captchaCallbackTriggered = true
                    notShownRunnable?.let {
                        captchaHandler.removeCallbacks(it)
                        notShownRunnable = null
                    }
                    onErrorCallback(errorMsg)
                }
            })
            ?.addOnWebViewShowListener(object : AlicomCaptcha4Client.OnWebViewShowListener {
                // Showing the web view also counts as the captcha appearing, which stops the
                // watchdog.
                override fun onWebViewShow() {
                    captchaShown = true
                    notShownRunnable?.let {
                        captchaHandler.removeCallbacks(it)
                        notShownRunnable = null
                    }
                }
            })
        // After verification starts, the flags are reset and any previous watchdog is removed, so
        // each attempt starts from a clean state.
        captchaClient?.verifyWithCaptcha()
        captchaCallbackTriggered = false
        captchaShown = false
        notShownRunnable?.let { captchaHandler.removeCallbacks(it) }
        // 8 秒内验证码未弹出且无回调时提示网络问题
        notShownRunnable = Runnable {
            // After 8000 ms the error fires only if nothing was shown and no outcome was flagged.
            // The watchdog does not set the flag itself.
            if (!captchaShown && !captchaCallbackTriggered) {
                onErrorCallback("图形验证码未弹出，请检查网络")
            }
        }
        captchaHandler.postDelayed(notShownRunnable!!, 8000)
    }
    
    private fun maskPhoneNumber(phone: String): String {
        // "12345678901" becomes "123****8901". Inputs shorter than 7 characters, such as "12345",
        // are returned unmasked.
        return if (phone.length >= 7) {
            val prefix = phone.substring(0, 3)
            val suffix = phone.substring(phone.length - 4)
            "$prefix****$suffix"
        } else {
            phone
        }
    }
    
    private fun formatCaptchaError(err: String?): String {
        // Null or blank input falls back to the generic failure text.
        if (err.isNullOrBlank()) return "图形验证码失败"
        return try {
            val obj = JSONObject(err)
            val desc = obj.optJSONObject("desc")
            val descText = desc?.optString("description")
            val code = obj.optString("code")
            // Code "-14460", or a desc.description containing "cancelled" in any case, maps to the
            // same text that the dialog dismiss reports. For example, {"code":"-14460"} yields
            // "已取消图形验证".
            if (code == "-14460" || descText?.contains("cancelled", ignoreCase = true) == true) {
                "已取消图形验证"
            } else {
                val msg = obj.optString("msg")
                // optString returns an empty string for a missing key. So a non-blank msg wins,
                // then a non-blank description, then the generic text.
                when {
                    msg.isNotBlank() -> msg
                    !descText.isNullOrBlank() -> descText
                    else -> "图形验证码失败"
                }
            }
        } catch (e: Exception) {
            // Error strings that are not JSON are shown as they are, unless they are longer than
            // 120 characters.
            if (err.length > 120) "图形验证码失败" else err
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Releases the captcha client, stops the countdown and removes the pending watchdog, so
        // none of them touch views after the activity is gone.
        captchaClient?.destroy()
        countDownTimer?.cancel()
        countDownTimer = null
        notShownRunnable?.let { captchaHandler.removeCallbacks(it) }
        notShownRunnable = null
    }
}
