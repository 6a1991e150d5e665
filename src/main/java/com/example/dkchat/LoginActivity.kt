/*
 * Runs sign-in either by account and password or by phone and SMS code. Account login checks the
 * fields and the agreement box, sends the MD5 of the password on the IO dispatcher, and on a code
 * 10000 reply saves the user, starts a token check and logs into IM. Phone login and code sending
 * hand off to phoneLoginFlow and checkPhoneThenCaptcha. startNativeCaptcha, startCountdown,
 * formatCaptchaError and hideProgressDialog are public and can be driven from outside the class.
 * onDestroy releases the timer, the captcha client and the dialog.
 */
package com.example.dkchat

import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.alicom.gtcaptcha4.AlicomCaptcha4Client
import com.alicom.gtcaptcha4.AlicomCaptcha4Config
import com.example.dkchat.api.ApiService
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.databinding.ActivityLoginBinding
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.UserInfo
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.Hash
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 登录页：账号密码登录 / 手机号验证码登录
 */
class LoginActivity : AppCompatActivity() {

    /**
     * 图形验证码结果，字段名与 SendLoginSmsReq 的 JSON 键一致
     */
    data class CaptchaResult(
        val lot_number: String,
        val captcha_output: String,
        val pass_token: String,
        val gen_time: String
    )

    /**
     * Built on first access, so the provider is not called until a request needs it.
     */
    val api: ApiService by lazy { LoginActivityApiProvider() }
    val captchaId = "YOUR_CAPTCHA_ID"

    private lateinit var binding: ActivityLoginBinding
    private var progressDialog: ProgressDialog? = null
    private var captchaClient: AlicomCaptcha4Client? = null
    private var countdownTimer: RegisterCountdownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // 退出登录会重置 IM 初始化状态，回到登录页时重新初始化
        OpenIMInitializer.init(application)

        binding.sloganMain.text = getString(R.string.tagline_cn)
        binding.sloganTranslated.text = getString(R.string.tagline_en)
        binding.versionText.text = "v${RetrofitClient.installedVersionNameForRequests()}"

        binding.loginToggle.setOnClickListener {
            // The phone section's visibility is the only mode state: if it is hidden, the tap
            // switches to phone mode, and the toggle label then offers the other mode.
            val phoneMode = binding.phoneSection.visibility != View.VISIBLE
            binding.phoneSection.visibility = if (phoneMode) View.VISIBLE else View.GONE
            binding.accountSection.visibility = if (phoneMode) View.GONE else View.VISIBLE
            binding.loginToggle.text = if (phoneMode) "账号密码登录" else "手机号登录"
        }
        binding.linkRegister.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        binding.btnInlineLogin.setOnClickListener { onAccountLogin() }
        binding.btnSendCode.setOnClickListener { onSendCode() }
        binding.btnPhoneLogin.setOnClickListener { onPhoneLogin() }
    }

    /**
     * Shows its own toast on refusal, so callers just return on false.
     */
    private fun agreed(): Boolean {
        if (!binding.cbAgree.isChecked) {
            ToastUtils.showToast(this, "请先阅读并同意用户协议和隐私政策")
            return false
        }
        return true
    }

    private fun onAccountLogin() {
        val account = binding.etAccount.text.toString().trim()
        val password = binding.etPassword.text.toString()
        if (account.isEmpty() || password.isEmpty()) {
            ToastUtils.showToast(this, "请输入账号和密码")
            return
        }
        // The agreement is checked after the fields, so empty fields are reported first.
        if (!agreed()) return
        // The disabled button and the non-cancelable dialog block a second request until the
        // finally block below undoes both.
        binding.btnInlineLogin.isEnabled = false
        showProgressDialog()
        lifecycleScope.launch {
            try {
                // The request receives only the MD5 of the password, not the plain text; the call
                // runs on the IO dispatcher and resumes on the main thread.
                val resp = withContext(Dispatchers.IO) { accountLoginRequest(account, Hash.md5(password)) }
                val body = resp.body()
                val data = body?.data
                // A reply counts as success only with an HTTP 2xx status, a body code of 10000 and
                // non-null data; anything else shows the server's msg or a generic failure.
                if (resp.isSuccessful && body?.code == 10000 && data != null) {
                    onAccountLoginSuccess(account, data)
                } else {
                    ToastUtils.showToast(this@LoginActivity, body?.msg ?: "登录失败")
                }
            } catch (e: CancellationException) {
                // Cancellation, e.g. when the activity is destroyed, is rethrown so the coroutine
                // ends instead of showing a network error.
                throw e
            } catch (e: Exception) {
                FileLogger.e("LoginActivity", "账号登录异常: ${e.message}")
                ToastUtils.showToast(this@LoginActivity, "网络错误")
            } finally {
                binding.btnInlineLogin.isEnabled = true
                hideProgressDialog()
            }
        }
    }

    private fun onAccountLoginSuccess(input: String, data: Map<String, Any>) {
        // Missing or wrongly typed fields fall back: account to what the user typed, tokens and
        // phone to empty, username to the account.
        val account = data["account"] as? String ?: input
        val imToken = data["imToken"] as? String ?: ""
        val nowSec = (System.currentTimeMillis() / 1000).toInt()
        // jwtExpiresAtForDay below 1,000,000,000 is taken as a number of days from now, larger
        // values as an absolute epoch second, and zero or negative as 0; e.g. 7 becomes now plus
        // 604800.
        val rawDay = (data["jwtExpiresAtForDay"] as? Number)?.toInt() ?: 0
        val userInfo = UserInfo(
            account = account,
            imToken = imToken,
            imTokenExpires = (data["imTokenExpires"] as? Number)?.toLong() ?: 0L,
            jwtExpiresAtForDay = if (rawDay <= 0) 0 else if (rawDay < 1_000_000_000) nowSec + rawDay * 86400 else rawDay,
            token = data["token"] as? String ?: "",
            username = data["username"] as? String ?: account,
            phoneNumber = data["phoneNumber"] as? String ?: ""
        )
        // The user is saved before the token check and the IM login start.
        UserManager.saveUserInfo(this, userInfo)
        UserManager.verifyUserToken(applicationContext, AccountUserDetailCallback)
        // Without an IM token the IM login is skipped and the user still goes to the main screen.
        if (imToken.isEmpty()) {
            ToastUtils.showToast(this, "登录成功，但IM登录参数缺失")
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        OpenIMInitializer.login(account, imToken, AccountImLoginCallback(this))
    }

    private fun onSendCode() {
        val phone = binding.etPhone.text.toString().trim()
        if (phone.isEmpty()) {
            ToastUtils.showToast(this, "请输入手机号")
            return
        }
        binding.btnSendCode.isEnabled = false
        binding.btnSendCode.text = "发送中..."
        // The button stays disabled here; checkPhoneThenCaptcha receives it along with the code
        // field.
        lifecycleScope.launch { checkPhoneThenCaptcha(this@LoginActivity, binding.btnSendCode, phone, binding.etCode) }
    }

    private fun onPhoneLogin() {
        val phone = binding.etPhone.text.toString().trim()
        val code = binding.etCode.text.toString().trim()
        if (phone.isEmpty() || code.isEmpty()) {
            ToastUtils.showToast(this, "请输入手机号和验证码")
            return
        }
        if (!agreed()) return
        binding.btnPhoneLogin.isEnabled = false
        showProgressDialog()
        lifecycleScope.launch { phoneLoginFlow(phone, code, binding.btnPhoneLogin) }
    }

    fun startCountdown(btn: TextView) {
        btn.isEnabled = false
        // Any running timer is cancelled first so two countdowns never write to the same button.
        countdownTimer?.cancel()
        countdownTimer = RegisterCountdownTimer(btn).also { it.start() }
    }

    fun startNativeCaptcha(phone: String, onSuccess: (CaptchaResult) -> Unit, onError: (String?) -> Unit) {
        FileLogger.d("LoginActivity", "图形验证: ${phone.take(3)}****")
        val config = AlicomCaptcha4Config.Builder()
            .setDebug(false)
            .setLanguage("zh")
            .setTimeOut(20000)
            .setCanceledOnTouchOutside(true)
            .build()
        // The previous client is destroyed before a new one is made, so repeated sends keep a
        // single client.
        captchaClient?.destroy()
        captchaClient = AlicomCaptcha4Client.getClient(this)
        captchaClient?.init(captchaId, config)
            ?.addOnSuccessListener(object : AlicomCaptcha4Client.OnSuccessListener {
                override fun onSuccess(status: Boolean, jsonStr: String) {
                    // A false status is reported as a wrong captcha without parsing the JSON.
                    if (!status) {
                        onError("验证码错误")
                        return
                    }
                    // Any missing key makes getString throw, which becomes a parse-failure error
                    // instead of a partial result.
                    try {
                        val json = JSONObject(jsonStr)
                        onSuccess(CaptchaResult(
                            lot_number = json.getString("lot_number"),
                            captcha_output = json.getString("captcha_output"),
                            pass_token = json.getString("pass_token"),
                            gen_time = json.getString("gen_time")
                        ))
                    } catch (e: Exception) {
                        onError("验证结果解析失败")
                    }
                }
            })
            ?.addOnFailureListener(object : AlicomCaptcha4Client.OnFailureListener {
                override fun onFailure(errorMsg: String) = onError(errorMsg)
            })
        captchaClient?.verifyWithCaptcha()
    }

    /**
     * JSON 错误取 msg 或 desc.description（取消时统一提示），普通文本原样显示
     */
    fun formatCaptchaError(err: String?): String {
        if (err.isNullOrBlank()) return "图形验证码失败"
        return try {
            val obj = JSONObject(err)
            val desc = obj.optJSONObject("desc")?.optString("description")
            when {
                // Code -14460, or a description containing cancelled in any case, yields the
                // cancel message; otherwise msg wins over the description, and the description
                // over the generic text.
                obj.optString("code") == "-14460" || desc?.contains("cancelled", true) == true -> "已取消图形验证"
                obj.optString("msg").isNotBlank() -> obj.optString("msg")
                !desc.isNullOrBlank() -> desc
                else -> "图形验证码失败"
            }
        } catch (e: Exception) {
            // Text that is not JSON is shown as is unless it is longer than 120 characters, in
            // which case the generic message is used.
            if (err.length > 120) "图形验证码失败" else err
        }
    }

    fun initTRTCAfterLogin() {
        TUICallKitExample().initAndLogin(applicationContext, TrtcInitSuccessLogger, TrtcInitFailureLogger)
    }

    private fun showProgressDialog() {
        // The dialog is created once and reused, so repeated logins show the same instance.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(this).apply {
                setMessage(getString(R.string.logging_in))
                setCancelable(false)
            }
        }
        progressDialog?.show()
    }

    fun hideProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun onDestroy() {
        super.onDestroy()
        countdownTimer?.cancel()
        captchaClient?.destroy()
        progressDialog?.dismiss()
    }
}
