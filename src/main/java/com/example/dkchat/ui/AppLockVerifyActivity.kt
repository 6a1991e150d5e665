/*
 * Runs a six-digit passcode screen that stands between the user and the main screen, checking the
 * entered code against AppLockManager. Each digit press appends to a shared StringBuilder, redraws
 * six dots and, once six digits are in, runs one verification pass guarded by the isVerifying
 * flag. Success plays a sound, clears the manager's failure state and opens MainActivity after a
 * short delay. Failure clears the input, briefly disables the keypad and, once enough failures
 * build up, starts a five-minute lockout and shows a dialog that closes the app. Back presses and
 * the back key only send the task to the background.
 */
package com.example.dkchat.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.dkchat.AppLockManager
import com.example.dkchat.DKChatApplication
import com.example.dkchat.R
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import kotlin.math.max

/**
 * 应用锁验证页面
 * 当用户打开应用时显示此页面进行密码验证
 */
class AppLockVerifyActivity : AppCompatActivity() {
    
    private val TAG = "AppLockVerifyActivity"
    /**
     * Must match the six dot views drawn in updatePasswordDots and the six-digit check in
     * onNumberClick.
     */
    private val passwordLength = 6
    /**
     * Holds the digits typed so far; it is cleared after a failure or an error and is never longer
     * than passwordLength.
     */
    private val passwordBuilder = StringBuilder()
    /**
     * Set for the whole of a verification pass; while it is true, digit and delete presses are
     * ignored. After success it is reset only in onDestroy, so input stays blocked until the
     * screen goes away.
     */
    private var isVerifying = false
    /**
     * Counts failures within this activity instance only, so it starts again from zero whenever
     * the activity is recreated; the persisted count lives in AppLockManager.
     */
    private var wrongAttempts = 0
    /**
     * Both players may stay null if setup fails, so every use goes through a safe call.
     */
    private var typingSoundPlayer: MediaPlayer? = null
    private var unlockSoundPlayer: MediaPlayer? = null
    
    // UI 控件
    private lateinit var tvError: TextView
    
    companion object {
        // 最大尝试次数
        private const val MAX_WRONG_ATTEMPTS = 5
        // 锁定时间(分钟)
        private const val LOCKOUT_MINUTES = 5
        /**
         * Gives the unlock sound time to start before MainActivity is opened.
         */
        private const val VERIFICATION_DELAY = 500L // 密码验证后延迟跳转时间
        
        /**
         * 启动应用锁验证页面
         */
        fun start(context: Context) {
            // FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as an
            // application context, and CLEAR_TOP removes any existing instance of this screen
            // above it in the task.
            val intent = Intent(context, AppLockVerifyActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                       Intent.FLAG_ACTIVITY_CLEAR_TOP  // 确保清理之前的任务
            }
            context.startActivity(intent)
        }
    }
    
    /**
     * Views and listeners are wired before the lockout check, so a lockout dialog appears over a
     * fully built screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_lock_verify)
        
        // 初始化视图
        initViews()
        
        // 设置数字键盘点击事件
        setupNumberButtons()
        
        // 设置删除按钮
        setupDeleteButton()
        
        // 设置返回按钮
        setupBackButton()
        
        // 初始化音效播放器
        initSoundPlayers()
        
        FileLogger.d(TAG, "应用锁验证页面已启动")
        
        // 检查是否仍处于锁定状态
        val appLockManager = AppLockManager.getInstance(this)
        if (appLockManager.isLockedOut()) {
            // 剩余时间向上取整为分钟，至少1分钟
            val minutes = max(1, ((appLockManager.getLockoutRemainingMillis() + 59999) / 60000).toInt())
            // Rounds the remaining time up to whole minutes: 240001 ms gives (240001+59999)/60000
            // = 5, exactly 240000 ms gives 4, and 0 ms gives 0, which max raises to 1. The dialog
            // cannot be cancelled, so its only exit is confirming, which finishes the app's
            // activities in this task.
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("尝试次数过多，请在${minutes}分钟后再试")
                .setPositiveButton("确认") { _, _ ->
                    finishAffinity() // 退出应用
                }
                .setCancelable(false)
                .show()
        }
    }
    
    /**
     * 初始化音效播放器
     */
    private fun initSoundPlayers() {
        // Any exception stops setup at that point and is only logged. If the typing player fails,
        // the unlock player is never created; if the unlock player fails, the typing player is
        // already prepared. Later play calls tolerate null players and catch their own errors.
        try {
            // 初始化输入音效播放器
            typingSoundPlayer = MediaPlayer()
            val typingSoundUri = assets.openFd("keyboard-typing.mp3")
            typingSoundPlayer?.setDataSource(
                typingSoundUri.fileDescriptor,
                typingSoundUri.startOffset,
                typingSoundUri.length
            )
            // MediaPlayer has read what it needs from the descriptor once setDataSource returns,
            // so the asset descriptor can be closed here, before prepare.
            typingSoundUri.close()
            typingSoundPlayer?.prepare()
            
            // 初始化解锁成功音效播放器
            unlockSoundPlayer = MediaPlayer()
            val unlockSoundUri = assets.openFd("unlock.mp3")
            unlockSoundPlayer?.setDataSource(
                unlockSoundUri.fileDescriptor,
                unlockSoundUri.startOffset,
                unlockSoundUri.length
            )
            unlockSoundUri.close()
            unlockSoundPlayer?.prepare()
            
            FileLogger.d(TAG, "音效播放器初始化成功")
        } catch (e: Exception) {
            FileLogger.e(TAG, "音效播放器初始化失败: ${e.message}")
        }
    }
    
    /**
     * 播放按键音效
     */
    private fun playTypingSound() {
        try {
            typingSoundPlayer?.let {
                // A stopped MediaPlayer must be prepared again before start, so a press during
                // playback restarts the sound from the beginning instead of being dropped.
                if (it.isPlaying) {
                    it.stop()
                    it.prepare()
                }
                it.start()
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "播放按键音效失败: ${e.message}")
        }
    }
    
    /**
     * 播放解锁成功音效
     */
    private fun playUnlockSound() {
        try {
            // Uses the same restart-on-replay pattern as the typing sound.
            unlockSoundPlayer?.let {
                if (it.isPlaying) {
                    it.stop()
                    it.prepare()
                }
                it.start()
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "播放解锁音效失败: ${e.message}")
        }
    }
    
    /**
     * 释放音效播放器资源
     */
    private fun releaseSoundPlayers() {
        // Players are nulled after release so no later call can reach a released player; the play
        // methods skip null players.
        try {
            typingSoundPlayer?.release()
            unlockSoundPlayer?.release()
            typingSoundPlayer = null
            unlockSoundPlayer = null
            FileLogger.d(TAG, "音效播放器资源已释放")
        } catch (e: Exception) {
            FileLogger.e(TAG, "释放音效播放器资源失败: ${e.message}")
        }
    }
    
    private fun initViews() {
        FileLogger.d(TAG, "Initializing views")
        
        try {
            // 初始化错误提示文本
            tvError = findViewById(R.id.tv_error)
            // The error label keeps its layout space but stays invisible until showError sets
            // alpha to 1.
            tvError.alpha = 0f
        } catch (e: Exception) {
            FileLogger.e(TAG, "Error initializing error text view: ${e.message}")
        }
    }
    
    private fun setupNumberButtons() {
        FileLogger.d(TAG, "Setting up number buttons")
        
        // 设置数字键盘点击事件
        val numberButtons = listOf(
            findViewById<TextView>(R.id.btn_num_1) to "1",
            findViewById<TextView>(R.id.btn_num_2) to "2",
            findViewById<TextView>(R.id.btn_num_3) to "3",
            findViewById<TextView>(R.id.btn_num_4) to "4",
            findViewById<TextView>(R.id.btn_num_5) to "5",
            findViewById<TextView>(R.id.btn_num_6) to "6",
            findViewById<TextView>(R.id.btn_num_7) to "7",
            findViewById<TextView>(R.id.btn_num_8) to "8",
            findViewById<TextView>(R.id.btn_num_9) to "9",
            findViewById<TextView>(R.id.btn_num_0) to "0"
        )
        
        // Missing buttons are skipped through the safe call, so the keypad works with any subset
        // of these IDs.
        for ((button, value) in numberButtons) {
            button?.setOnClickListener { onNumberClick(value) }
        }
    }
    
    private fun setupDeleteButton() {
        FileLogger.d(TAG, "Setting up delete button")
        
        try {
            findViewById<TextView>(R.id.btn_delete)?.setOnClickListener {
                // Deleting is ignored while the input is empty or a verification pass is running.
                if (passwordBuilder.isNotEmpty() && !isVerifying) {
                    playTypingSound()
                    // 删除最后一位数字
                    passwordBuilder.deleteCharAt(passwordBuilder.length - 1)
                    updatePasswordDots()
                    
                    // 隐藏错误提示
                    hideError()
                }
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "Error setting up delete button: ${e.message}")
        }
    }
    
    private fun setupBackButton() {
        FileLogger.d(TAG, "Setting up back button")
        
        try {
            // Works the same way as the system back handling below: the task is sent to the
            // background and this screen is not finished.
            findViewById<TextView>(R.id.btn_back)?.setOnClickListener {
                // 移动应用到后台，不退出
                moveTaskToBack(true)
                FileLogger.d(TAG, "用户点击返回按钮，应用已移至后台")
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "Error setting up back button: ${e.message}")
        }
    }
    
    /**
     * Returns early once six digits are in or a verification pass is running, so extra taps cannot
     * grow the input past six. The sixth digit triggers verification at once, with no confirm
     * button.
     */
    private fun onNumberClick(number: String) {
        // 如果已经输入了足够的数字或正在验证，则不处理
        if (passwordBuilder.length >= passwordLength || isVerifying) {
            return
        }
        
        // 播放按键音效
        playTypingSound()
        
        // 添加数字到密码构建器
        passwordBuilder.append(number)
        
        // 更新密码点
        updatePasswordDots()
        
        // 隐藏错误提示（如果有的话）
        hideError()
        
        // 检查是否输入了完整的6位密码
        if (passwordBuilder.length == passwordLength) {
            // 验证密码
            handleSixDigitPassword()
        }
    }
    
    private fun handleSixDigitPassword() {
        // 防止重复验证
        if (isVerifying) {
            FileLogger.w(TAG, "Already verifying, skipping duplicate verification")
            return
        }
        
        // Set before any check so that a re-entrant call returns at the guard above.
        isVerifying = true
        val password = passwordBuilder.toString()
        
        try {
            // All manager calls run inside this try. An exception clears the input and unblocks
            // the keypad, but does not count as a failed attempt.
            val appLockManager = AppLockManager.getInstance(this)
            
            // 验证密码
            if (appLockManager.verifyPassword(password)) {
                // 验证成功，播放解锁音效
                playUnlockSound()
                
                // 重置错误计数和锁定
                appLockManager.resetWrongAttempts()
                // The failure counter and any lockout are cleared before the navigation delay
                // starts.
                appLockManager.clearLockout()
                
                // 处理验证成功
                handleVerificationSuccess()
            } else {
                // 验证失败，增加错误计数
                wrongAttempts++
                val wrongAttempts = appLockManager.incrementWrongAttempts()
                
                // 处理验证失败
                handleVerificationFailure()
                
                // 累计错误次数达到上限时锁定
                if (wrongAttempts >= MAX_WRONG_ATTEMPTS && !appLockManager.isLockedOut()) {
                    // 锁定应用5分钟
                    val lockoutDuration = LOCKOUT_MINUTES * 60 * 1000L // 5分钟
                    // In this block wrongAttempts is the local value returned by
                    // incrementWrongAttempts, which hides the field. The lockout starts only when
                    // that persisted count reaches MAX_WRONG_ATTEMPTS and isLockedOut() returns
                    // false; 5 × 60 × 1000 gives 300000 ms.
                    appLockManager.startLockout(lockoutDuration)
                    
                    // 显示锁定信息
                    val minutes = max(1, ((appLockManager.getLockoutRemainingMillis() + 59999) / 60000).toInt())
                    AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage("尝试次数过多，请在${minutes}分钟后再试")
                        .setPositiveButton("确认") { _, _ ->
                            finishAffinity() // 退出应用
                        }
                        .setCancelable(false)
                        .show()
                }
            }
        } catch (e: Exception) {
            // The input is cleared and isVerifying is reset so the user can try again at once.
            FileLogger.e(TAG, "Error during password verification: ${e.message}")
            
            // 显示错误信息
            ToastUtils.showToast(this, "验证过程中出现错误，请重试")
            
            // 重置密码
            passwordBuilder.clear()
            updatePasswordDots()
            isVerifying = false
        }
    }
    
    /**
     * isVerifying is left true on this path, so no more input is accepted while the delayed
     * navigation is pending.
     */
    private fun handleVerificationSuccess() {
        FileLogger.d(TAG, "应用锁验证成功")
        
        try {
            // 更新最后活动时间并清除后台时间
            val appLockManager = AppLockManager.getInstance(this)
            appLockManager.updateLastActiveTime()
            appLockManager.clearAppBackgroundTime()
            
            // 延迟后跳转到主页面
            Handler(Looper.getMainLooper()).postDelayed({
                // The runnable runs 500 ms later. The activity may have been finished or destroyed
                // by then, so it checks first and does nothing if so.
                try {
                    // 检查界面状态
                    if (isFinishing || isDestroyed) {
                        return@postDelayed
                    }
                    
                    // 设置结果为成功
                    setResult(Activity.RESULT_OK)
                    
                    // 重置验证状态（在启动MainActivity前）
                    try {
                        (application as DKChatApplication).resetAppLockVerificationStatus()
                    } catch (e: Exception) {
                        FileLogger.e(TAG, "重置验证状态失败: ${e.message}")
                    }
                    
                    // 启动MainActivity
                    val intent = Intent(this, com.example.dkchat.MainActivity::class.java).apply {
                        // Opens MainActivity the same way start() opens this screen. finish() then
                        // takes the lock screen off the back stack.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                               Intent.FLAG_ACTIVITY_CLEAR_TOP  // 确保清理之前的任务
                    }
                    FileLogger.d(TAG, "应用锁验证成功，启动MainActivity")
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    FileLogger.e(TAG, "Error finishing activity: ${e.message}")
                }
            }, VERIFICATION_DELAY)
        } catch (e: Exception) {
            FileLogger.e(TAG, "Error handling verification success: ${e.message}")
            // Reached only if scheduling fails. isVerifying is reset so the keypad accepts input
            // again.
            isVerifying = false
        }
    }
    
    /**
     * Runs after the manager has recorded the failure. Its own threshold check uses the
     * per-instance field, not the persisted count.
     */
    private fun handleVerificationFailure() {
        FileLogger.w(TAG, "应用锁验证失败，错误次数: $wrongAttempts")
        
        // 显示错误提示
        showError("密码错误，请重试")
        
        // 重置密码点，准备重新输入
        passwordBuilder.clear()
        // Input is cleared before the keypad is disabled, so after re-enabling it a fresh
        // six-digit entry starts.
        updatePasswordDots()
        
        // 禁用数字键盘
        disableNumberButtons()
        
        // 0.5秒后重新启用键盘
        Handler(Looper.getMainLooper()).postDelayed({
            // Re-enables the digits and the delete key after 500 ms. This runnable does not check
            // the activity's state.
            enableNumberButtons()
        }, 500)
        
        // 如果错误次数过多，显示锁定信息
        if (wrongAttempts >= MAX_WRONG_ATTEMPTS) {
            // Reached when this instance alone has seen five failures; it starts the same 300000
            // ms lockout and shows the same exit-only dialog as the other lockout paths.
            FileLogger.e(TAG, "Max wrong attempts reached - starting lockout")
            
            // 启动锁定机制
            val appLockManager = AppLockManager.getInstance(this)
            appLockManager.startLockout(LOCKOUT_MINUTES * 60 * 1000L)
            
            // 显示锁定信息
            val minutes = max(1, ((appLockManager.getLockoutRemainingMillis() + 59999) / 60000).toInt())
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("尝试次数过多，请在${minutes}分钟后再试")
                .setPositiveButton("确认") { _, _ ->
                    finishAffinity() // 退出应用
                }
                .setCancelable(false)
                .show()
        }
        
        // Reset last, after the error display and any lockout, so new input is accepted only once
        // this pass has finished.
        isVerifying = false
    }
    
    /**
     * 显示错误信息
     */
    private fun showError(message: String) {
        try {
            // Falls back to a toast when initViews failed to bind the label, so the message is
            // still shown.
            if (::tvError.isInitialized) {
                tvError.text = message
                tvError.alpha = 1.0f
            } else {
                // 如果UI控件未初始化，使用Toast显示错误
                ToastUtils.showToast(this, message)
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "Error showing error message: ${e.message}")
        }
    }
    
    private fun hideError() {
        try {
            if (::tvError.isInitialized) {
                tvError.alpha = 0f
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "Error hiding error message: ${e.message}")
        }
    }
    
    /**
     * Disables the keypad for 3000 ms, then re-enables it and zeroes the per-instance counter. It
     * does not touch the manager's counter or its lockout.
     */
    private fun lockForTooManyAttempts() {
        // 禁用键盘
        disableNumberButtons()
        
        // 3秒后恢复键盘并重置错误计数
        Handler(Looper.getMainLooper()).postDelayed({
            enableNumberButtons()
            wrongAttempts = 0
        }, 3000)
    }
    
    /**
     * 显示成功动画（目前仅记录日志）
     */
    private fun showSuccessAnimation() {
        FileLogger.d(TAG, "Success animation would be shown here")
    }
    
    /**
     * 显示错误动画（目前仅记录日志）
     */
    private fun showErrorAnimation() {
        FileLogger.d(TAG, "Error animation would be shown here")
    }
    
    /**
     * Views are looked up on every call and a missing dot is skipped. With two digits entered,
     * dots 1–2 are drawn filled and dots 3–6 empty.
     */
    private fun updatePasswordDots() {
        FileLogger.d(TAG, "Updating password dots, current length: ${passwordBuilder.length}")
        
        try {
            val dots = listOf(
                findViewById<View>(R.id.dot1),
                findViewById<View>(R.id.dot2),
                findViewById<View>(R.id.dot3),
                findViewById<View>(R.id.dot4),
                findViewById<View>(R.id.dot5),
                findViewById<View>(R.id.dot6)
            )
            
            for (i in dots.indices) {
                if (i < passwordBuilder.length) {
                    // 填充背景
                    dots[i]?.setBackgroundResource(R.drawable.password_dot_filled)
                } else {
                    // 默认背景
                    dots[i]?.setBackgroundResource(R.drawable.password_dot_normal)
                }
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "Error updating password dots: ${e.message}")
        }
    }
    
    /**
     * Clears the input and redraws all six dots as empty in one call.
     */
    private fun resetPasswordDots() {
        passwordBuilder.clear()
        updatePasswordDots()
    }
    
    /**
     * Disabled views do not deliver clicks, so this blocks both digit entry and delete until
     * enableNumberButtons runs.
     */
    private fun disableNumberButtons() {
        FileLogger.d(TAG, "Disabling number buttons")
        
        try {
            // 禁用键盘按钮
            findViewById<TextView>(R.id.btn_num_0)?.isEnabled = false
            findViewById<TextView>(R.id.btn_num_1)?.isEnabled = false
            findViewById<TextView>(R.id.btn_num_2)?.isEnabled = false
            findViewById<TextView>(R.id.btn_num_3)?.isEnabled = false
            findViewById<TextView>(R.id.btn_num_4)?.isEnabled = false
            findViewById<TextView>(R.id.btn_num_5)?.isEnabled = false
            findViewById<TextView>(R.id.btn_num_6)?.isEnabled = false
            findViewById<TextView>(R.id.btn_num_7)?.isEnabled = false
            findViewById<TextView>(R.id.btn_num_8)?.isEnabled = false
            findViewById<TextView>(R.id.btn_num_9)?.isEnabled = false
            findViewById<TextView>(R.id.btn_delete)?.isEnabled = false
        } catch (e: Exception) {
            FileLogger.e(TAG, "Error disabling buttons: ${e.message}")
        }
    }
    
    /**
     * Reverses disableNumberButtons for the same eleven buttons.
     */
    private fun enableNumberButtons() {
        FileLogger.d(TAG, "Enabling number buttons")
        
        try {
            // 启用键盘按钮
            findViewById<TextView>(R.id.btn_num_0)?.isEnabled = true
            findViewById<TextView>(R.id.btn_num_1)?.isEnabled = true
            findViewById<TextView>(R.id.btn_num_2)?.isEnabled = true
            findViewById<TextView>(R.id.btn_num_3)?.isEnabled = true
            findViewById<TextView>(R.id.btn_num_4)?.isEnabled = true
            findViewById<TextView>(R.id.btn_num_5)?.isEnabled = true
            findViewById<TextView>(R.id.btn_num_6)?.isEnabled = true
            findViewById<TextView>(R.id.btn_num_7)?.isEnabled = true
            findViewById<TextView>(R.id.btn_num_8)?.isEnabled = true
            findViewById<TextView>(R.id.btn_num_9)?.isEnabled = true
            findViewById<TextView>(R.id.btn_delete)?.isEnabled = true
        } catch (e: Exception) {
            FileLogger.e(TAG, "Error enabling buttons: ${e.message}")
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Players are released here. The delayed success runnable checks isDestroyed, so it does
        // nothing after this point.
        isVerifying = false
        
        // 释放音效资源
        releaseSoundPlayers()
    }
    
    /**
     * 禁止返回上一个页面，并将应用移至后台
     */
    override fun onBackPressed() {
        // 移动应用到后台，不退出
        moveTaskToBack(true)
        FileLogger.d(TAG, "用户按下返回键，应用已移至后台")
    }
    
    /**
     * 拦截返回手势
     */
    override fun onKeyDown(keyCode: Int, event: android.view.KeyEvent?): Boolean {
        // Returning true marks the back key as handled, so the system does not finish the
        // activity; the task is only moved to the background.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
            // 移动应用到后台，不退出
            moveTaskToBack(true)
            FileLogger.d(TAG, "用户使用返回手势，应用已移至后台")
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
    
    /**
     * 用户按Home键或切换到其他应用时记录日志
     */
    override fun onUserLeaveHint() {
        // Only logs the event; leaving the screen does not change the input or the verification
        // state.
        super.onUserLeaveHint()
        FileLogger.d(TAG, "用户离开验证页面")
    }
}
