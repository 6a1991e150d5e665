/*
 * Runs the app-lock PIN pad for three flows: setting a new six-digit password by entering it
 * twice, verifying the stored password, and, after a correct entry in management mode, choosing to
 * change or turn off the lock. Each digit tap goes through onNumberClick into passwordBuilder,
 * updatePasswordDots redraws the dots from its length, and the sixth digit hands off to
 * handleSixDigitPassword, which branches on the mode flags. AppLockManager holds the stored
 * password, the wrong-attempt count and the lockout state. The mode flags come from intent extras,
 * and the management dialog can switch the screen to set mode in place.
 */
package com.example.dkchat

import android.app.AlertDialog
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.dkchat.utils.ToastUtils

/**
 * 应用锁密码输入界面
 */
class AppLockPasswordActivity : AppCompatActivity() {

    /**
     * Six dot views; the dot at index i is drawn filled exactly when i is less than the number of
     * digits entered.
     */
    private lateinit var passwordDots: Array<View>
    /**
     * The array index is also the digit typed, because setupListeners passes the index as the
     * digit, so the btn0 to btn9 order must be kept.
     */
    private lateinit var numberButtons: Array<TextView>
    private lateinit var btnCancel: TextView
    private lateinit var btnDelete: TextView
    private lateinit var tvPrompt: TextView
    /**
     * The entry in progress, never longer than six characters; it is cleared after each complete
     * attempt.
     */
    private val passwordBuilder = StringBuilder()
    /**
     * In set mode, false while the first entry is being typed and true while the confirmation is
     * typed.
     */
    private var isConfirmingPassword = false
    private var firstPassword: String? = null
    private var isVerificationMode = false // 是否为验证密码模式
    private var isManagementMode = false // 是否为管理模式
    private lateinit var soundPool: SoundPool
    /**
     * Stays 0 if loading is never reached and is -1 in the fallback path; playKeyboardSound plays
     * only positive ids.
     */
    private var keyboardSoundId = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_lock_password)

        // 初始化SoundPool
        try {
            val audioAttributes = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // A single stream means at most one click sound plays at a time.
            soundPool = android.media.SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(audioAttributes)
                .build()
            
            // 从assets加载键盘音效
            val afd = assets.openFd("keyboard-typing.mp3")
            // The descriptor is closed right after it is passed to load.
            keyboardSoundId = soundPool.load(afd, 1)
            afd.close()
        } catch (e: Exception) {
            // Any failure in building the pool or opening the asset ends up here, and the pool is
            // rebuilt with no sound loaded.
            e.printStackTrace()
            // 如果失败，重新创建SoundPool但不加载音效
            try {
                val audioAttributes = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                soundPool = android.media.SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(audioAttributes)
                    .build()
                // 无可用音效，按键时不播放声音
                keyboardSoundId = -1
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }

        // The lateinit views must be bound before the listeners are attached and before tvPrompt
        // is set below.
        initViews()
        setupListeners()

        // 检查是否为验证密码模式
        isVerificationMode = intent.getBooleanExtra("VERIFICATION_MODE", false)
        // 检查是否为管理模式
        isManagementMode = intent.getBooleanExtra("MANAGEMENT_MODE", false)

        // The lockout check runs only in verification mode, so a lockout does not block set mode.
        if (isVerificationMode) {
            findViewById<TextView>(R.id.tvTitle).text = "验证密码"
            tvPrompt.text = "请输入当前的应用锁密码"

            // 检查是否处于临时锁定状态
            val appLockManager = AppLockManager.getInstance(this)
            if (appLockManager.isLockedOut()) {
                val remainingMillis = appLockManager.getLockoutRemainingMillis()
                // This rounds up to whole minutes, with a floor of 1; for example 61000 ms gives
                // 120999 / 60000 = 2, and 0 ms gives max(1, 0) = 1.
                val remainingMinutes = kotlin.math.max(1, ((remainingMillis + 59999) / 60000).toInt())

                // The dialog cannot be dismissed, and confirming calls finishAffinity, which also
                // finishes the activities below this one in the task.
                android.app.AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("尝试次数过多，请在${remainingMinutes}分钟后再试")
                    .setPositiveButton("确认") { _, _ ->
                        finishAffinity()
                    }
                    .setCancelable(false)
                    .show()
            }
        } else {
            tvPrompt.text = "请设置6位数字密码"
        }
    }

    private fun initViews() {
        // 初始化密码点
        passwordDots = arrayOf(
            findViewById(R.id.dot1),
            findViewById(R.id.dot2),
            findViewById(R.id.dot3),
            findViewById(R.id.dot4),
            findViewById(R.id.dot5),
            findViewById(R.id.dot6)
        )

        // 初始化数字按钮
        numberButtons = arrayOf(
            findViewById(R.id.btn0),
            findViewById(R.id.btn1),
            findViewById(R.id.btn2),
            findViewById(R.id.btn3),
            findViewById(R.id.btn4),
            findViewById(R.id.btn5),
            findViewById(R.id.btn6),
            findViewById(R.id.btn7),
            findViewById(R.id.btn8),
            findViewById(R.id.btn9)
        )

        // 初始化功能按钮
        btnCancel = findViewById(R.id.btnCancel)
        btnDelete = findViewById(R.id.btnDelete)

        tvPrompt = findViewById(R.id.tvPrompt)
    }

    private fun setupListeners() {
        // 数字按钮点击事件
        numberButtons.forEachIndexed { index, button ->
            button.setOnClickListener {
                // The index becomes the digit, for example btn7 at index 7 appends "7".
                onNumberClick(index.toString())
            }
        }

        // 取消按钮
        btnCancel.setOnClickListener {
            // Cancelling reports RESULT_CANCELED to the caller whatever the mode.
            setResult(RESULT_CANCELED)
            finish()
        }

        // 删除按钮
        btnDelete.setOnClickListener {
            onDeleteClick()
        }
    }

    private fun onNumberClick(number: String) {
        // 播放键盘音效
        playKeyboardSound()
        
        // Taps after the sixth digit are ignored, but the click sound still plays.
        if (passwordBuilder.length < 6) {
            passwordBuilder.append(number)
            updatePasswordDots()

            // 当输入完6位数字后
            if (passwordBuilder.length == 6) {
                handleSixDigitPassword()
            }
        }
    }

    private fun onDeleteClick() {
        // 播放键盘音效
        playKeyboardSound()
        
        // Delete on an empty entry does nothing apart from the sound.
        if (passwordBuilder.isNotEmpty()) {
            passwordBuilder.deleteCharAt(passwordBuilder.length - 1)
            updatePasswordDots()
        }
    }

    private fun handleSixDigitPassword() {
        val password = passwordBuilder.toString()

        if (isVerificationMode) {
            // 验证模式：验证密码是否正确
            val appLockManager = AppLockManager.getInstance(this)
            val isCorrect = appLockManager.verifyPassword(password)
            if (isCorrect) {
                // 更新最后活动时间
                appLockManager.updateLastActiveTime()
                // 重置错误次数和锁定状态
                appLockManager.resetWrongAttempts()
                // A correct entry clears both the wrong-attempt count and any lockout.
                appLockManager.clearLockout()

                // 如果是管理模式，显示应用锁管理UI
                if (isManagementMode) {
                    // In management mode the activity stays open and no result is set yet.
                    showAppLockManagementUI()
                } else {
                    // 普通模式，返回成功结果
                    setResult(RESULT_OK)
                    finish()
                }
            } else {
                // 密码错误，显示提示
                tvPrompt.text = "密码错误，请重试"
                tvPrompt.setTextColor(resources.getColor(R.color.error_red))

                // 增加错误次数
                val wrongAttempts = appLockManager.incrementWrongAttempts()

                // 检查是否需要临时锁定
                if (wrongAttempts >= 5) {
                    // 锁定5分钟
                    val lockoutDuration = 5 * 60 * 1000L // 5分钟
                    // The lockout starts once the count returned by incrementWrongAttempts reaches
                    // 5; 5 * 60 * 1000 = 300000 ms.
                    appLockManager.startLockout(lockoutDuration)

                    // 计算剩余分钟数
                    val remainingMillis = appLockManager.getLockoutRemainingMillis()
                    // Read right after starting, about 300000 ms remain, so (300000 + 59999) /
                    // 60000 gives 5 minutes.
                    val remainingMinutes = kotlin.math.max(1, ((remainingMillis + 59999) / 60000).toInt())

                    // 显示锁定提示
                    android.app.AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("尝试次数过多，请在${remainingMinutes}分钟后再试")
                        .setPositiveButton("确认") { _, _ ->
                            // 关闭应用
                            finishAffinity()
                        }
                        .setCancelable(false)
                        .show()
                }

                // 清空密码
                passwordBuilder.clear()
                // The entry is cleared whether or not a lockout began.
                updatePasswordDots()
            }
        } else {
            // 设置模式
            if (!isConfirmingPassword) {
                // 第一次输入密码
                firstPassword = password
                // 延迟一下再切换到确认模式
                tvPrompt.postDelayed({
                    // This runs 300 ms later, so the sixth filled dot stays visible; meanwhile the
                    // builder still holds six digits, so extra taps are ignored.
                    isConfirmingPassword = true
                    tvPrompt.text = "请再次输入密码"
                    tvPrompt.setTextColor(resources.getColor(R.color.brand_purple))
                    // 清空输入
                    passwordBuilder.clear()
                    updatePasswordDots()
                }, 300)
            } else {
                // 第二次输入密码，验证是否一致
                if (password == firstPassword) {
                    // A matching confirmation saves the password and closes the screen.
                    savePassword(password)
                } else {
                    // 密码不一致，显示提示
                    tvPrompt.text = "两次输入的密码不一致，请重试"
                    tvPrompt.setTextColor(resources.getColor(R.color.error_red))
                    // 重置为第一次输入模式
                    isConfirmingPassword = false
                    // On a mismatch the flow restarts at the first entry, and firstPassword is
                    // overwritten when six digits are next entered.
                    passwordBuilder.clear()
                    updatePasswordDots()
                }
            }
        }
    }

    private fun updatePasswordDots() {
        // Called after every change to passwordBuilder to keep the dots in step with its length.
        passwordDots.forEachIndexed { index, dot ->
            if (index < passwordBuilder.length) {
                // 已输入的位置显示填充样式
                dot.setBackgroundResource(R.drawable.password_dot_filled)
            } else {
                // 未输入的位置显示普通样式
                dot.setBackgroundResource(R.drawable.password_dot_normal)
            }
        }
    }

    private fun savePassword(password: String) {
        // 使用AppLockManager保存密码并启用应用锁
        val appLockManager = AppLockManager.getInstance(this)
        // A single call stores the new password and turns the lock on.
        appLockManager.setPasswordAndEnable(password)
        ToastUtils.showToast(this, "密码设置成功，应用锁已开启")

        // RESULT_OK here means a password was set, as opposed to verified.
        setResult(RESULT_OK)
        finish()
    }

    private fun showAppLockManagementUI() {
        // 清空密码输入
        passwordBuilder.clear()
        // Clears the verified digits so the dots are empty behind the dialog.
        updatePasswordDots()

        // 显示应用锁管理对话框
        android.app.AlertDialog.Builder(this)
            .setTitle("应用锁管理")
            .setMessage("请选择要执行的操作")
            .setPositiveButton("修改密码") { _, _ ->
                // 切换到修改密码模式
                isVerificationMode = false
                // These steps switch to set mode in place: the next two six-digit entries go
                // through the set branch, and savePassword then finishes with RESULT_OK.
                isConfirmingPassword = false
                firstPassword = null
                findViewById<TextView>(R.id.tvTitle).text = "设置密码"
                tvPrompt.text = "请设置新的6位数字密码"
                tvPrompt.setTextColor(resources.getColor(R.color.brand_purple))
            }
            .setNegativeButton("关闭应用锁") { _, _ ->
                // 关闭应用锁
                val appLockManager = AppLockManager.getInstance(this)
                // Turning off the lock also returns RESULT_OK, so the caller gets the same code as
                // for a successful verification.
                appLockManager.clearAppLock()
                ToastUtils.showToast(this, "应用锁已关闭")
                setResult(RESULT_OK)
                finish()
            }
            .setCancelable(false)
            .show()
    }

    private fun playKeyboardSound() {
        // Only a positive id plays a sound, which skips both 0 and the -1 fallback value.
        if (keyboardSoundId > 0) {
            try {
                soundPool.play(keyboardSoundId, 1.0f, 1.0f, 0, 0, 1.0f)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the pool's native resources when the activity is destroyed.
        soundPool.release()
    }
}
