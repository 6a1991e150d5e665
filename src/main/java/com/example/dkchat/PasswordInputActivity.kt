/*
 * Collects a four-digit PIN from an on-screen keypad and reports the outcome to the caller through
 * the activity result. onCreate reads the intent extras, which choose between a confirm flow
 * (enter the PIN twice, then save it with MinorModeManager.setPassword) and a single-entry flow
 * that checks it with a MinorModeManager call picked by the action type. Each digit or delete tap
 * plays a click from a SoundPool, edits passwordBuilder and redraws the four dots, and the fourth
 * digit triggers the check. Success finishes with RESULT_OK, Cancel finishes with
 * RESULT_CODE_CANCEL, and a failure clears the entry and shows a red prompt.
 */
package com.example.dkchat

import android.media.AudioManager
import android.media.SoundPool
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.example.dkchat.utils.MinorModeManager

/**
 * 密码输入页面
 */
class PasswordInputActivity : AppCompatActivity() {
    private lateinit var tvTitle: TextView
    private lateinit var tvPrompt: TextView
    private lateinit var dot1: View
    private lateinit var dot2: View
    private lateinit var dot3: View
    private lateinit var dot4: View
    private lateinit var btn0: TextView
    private lateinit var btn1: TextView
    private lateinit var btn2: TextView
    private lateinit var btn3: TextView
    private lateinit var btn4: TextView
    private lateinit var btn5: TextView
    private lateinit var btn6: TextView
    private lateinit var btn7: TextView
    private lateinit var btn8: TextView
    private lateinit var btn9: TextView
    private lateinit var btnDelete: TextView
    private lateinit var btnCancel: TextView
    private lateinit var soundPool: SoundPool
    /**
     * This stays 0 when the sound asset fails to load in onCreate.
     */
    private var keyboardSoundId = 0

    /**
     * Holds at most four digit characters, because onNumberClick stops appending at length 4 and
     * each completed attempt clears it.
     */
    private val passwordBuilder = StringBuilder()
    private var requireConfirm = false
    /**
     * This becomes true only after the first full entry in confirm mode, and it stays true after a
     * mismatch.
     */
    private var isConfirming = false
    /**
     * Keeps the first entry so that the second entry can be compared against it.
     */
    private var confirmPassword: String? = null
    /**
     * Selects which MinorModeManager call handles a completed entry.
     */
    private var actionType: String? = null

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_REQUIRE_CONFIRM = "require_confirm"
        const val EXTRA_SUBTITLE = "subtitle"
        const val EXTRA_ACTION_TYPE = "action_type"
        const val ACTION_ENABLE = "action_enable"
        const val ACTION_DISABLE = "action_disable"
        /**
         * Cancel returns 101, not the platform RESULT_CANCELED, so callers must check this value.
         * Success returns RESULT_OK.
         */
        const val RESULT_CODE_CONFIRM = 100
        const val RESULT_CODE_CANCEL = 101
        const val RESULT_PASSWORD = "password"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_password_input)

        // 初始化音效
        soundPool = SoundPool(1, AudioManager.STREAM_SYSTEM, 0)
        // A failure here only prints the stack trace and leaves keyboardSoundId at 0. The keypad
        // is still set up afterwards.
        try {
            val afd = assets.openFd("keyboard-typing.mp3")
            keyboardSoundId = soundPool.load(afd, 1)
            afd.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // This must run before tvTitle and tvPrompt are used below, because those lateinit fields
        // are assigned inside initViews.
        initViews()

        // 获取 Intent 参数
        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
        // A missing extra defaults to false, which selects the single-entry verification flow.
        requireConfirm = intent.getBooleanExtra(EXTRA_REQUIRE_CONFIRM, false)
        actionType = intent.getStringExtra(EXTRA_ACTION_TYPE)

        tvTitle.text = title

        // 设置提示文本
        if (requireConfirm) {
            tvPrompt.text = "请输入密码"
            tvPrompt.setTextColor(resources.getColor(R.color.brand_purple, null))
        } else {
            tvPrompt.text = "请输入密码"
            tvPrompt.setTextColor(resources.getColor(R.color.brand_purple, null))
        }
    }

    private fun initViews() {
        tvTitle = findViewById(R.id.tvTitle)
        tvPrompt = findViewById(R.id.tvSubtitle)
        dot1 = findViewById(R.id.dot1)
        dot2 = findViewById(R.id.dot2)
        dot3 = findViewById(R.id.dot3)
        dot4 = findViewById(R.id.dot4)
        btn0 = findViewById(R.id.btn0)
        btn1 = findViewById(R.id.btn1)
        btn2 = findViewById(R.id.btn2)
        btn3 = findViewById(R.id.btn3)
        btn4 = findViewById(R.id.btn4)
        btn5 = findViewById(R.id.btn5)
        btn6 = findViewById(R.id.btn6)
        btn7 = findViewById(R.id.btn7)
        btn8 = findViewById(R.id.btn8)
        btn9 = findViewById(R.id.btn9)
        btnDelete = findViewById(R.id.btnDelete)
        btnCancel = findViewById(R.id.btnCancel)

        // 数字按键点击事件
        setNumberButtonListeners()

        // 退格按钮
        btnDelete.setOnClickListener { onDeleteClick() }

        // 取消按钮
        btnCancel.setOnClickListener {
            setResult(RESULT_CODE_CANCEL)
            finish()
        }
    }

    private fun setNumberButtonListeners() {
        // The buttons are listed in digit order, so each index equals its digit. For example, btn7
        // sits at index 7 and sends "7".
        val buttons = listOf(btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9)
        buttons.forEachIndexed { index, button ->
            button.setOnClickListener { onNumberClick(index.toString()) }
        }
    }

    private fun onNumberClick(number: String) {
        // 播放键盘音效
        playKeyboardSound()

        // 重置提示文本样式
        tvPrompt.setTextColor(resources.getColor(R.color.brand_purple, null))

        if (passwordBuilder.length < 4) {
            passwordBuilder.append(number)
            updatePasswordDots()
        }

        // The fourth digit drives the length from 3 to 4, and only that tap reaches this check.
        if (passwordBuilder.length == 4) {
            if (requireConfirm && !isConfirming) {
                // 设置模式：第一次输入完成，开始确认
                confirmPassword = passwordBuilder.toString()
                // The 300 ms delay lets the fourth dot show as filled before the dots are cleared
                // for the second entry.
                tvPrompt.postDelayed({
                    isConfirming = true
                    tvPrompt.text = "请再次输入密码"
                    tvPrompt.setTextColor(resources.getColor(R.color.brand_purple, null))
                    passwordBuilder.clear()
                    updatePasswordDots()
                }, 300)
            } else if (requireConfirm && isConfirming) {
                // 设置模式：确认输入
                val confirmPwd = passwordBuilder.toString()
                // On a mismatch, confirmPassword and isConfirming are kept, so the next four
                // digits are compared against the first entry again.
                if (confirmPwd == confirmPassword) {
                    // 两次密码一致，执行相应操作
                    val success = when (actionType) {
                        ACTION_ENABLE -> {
                            // 开启未成年人模式，设置密码
                            MinorModeManager.setPassword(this, confirmPwd)
                        }
                        else -> {
                            // 其他情况同样保存新密码
                            MinorModeManager.setPassword(this, confirmPwd)
                        }
                    }
                    // The Boolean returned by setPassword decides whether the activity finishes or
                    // asks for a retry.
                    if (success) {
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        tvPrompt.text = "设置密码失败，请重试"
                        tvPrompt.setTextColor(resources.getColor(R.color.error_red, null))
                        passwordBuilder.clear()
                        updatePasswordDots()
                    }
                } else {
                    // 两次密码不一致
                    tvPrompt.text = "两次输入的密码不一致，请重试"
                    tvPrompt.setTextColor(resources.getColor(R.color.error_red, null))
                    passwordBuilder.clear()
                    updatePasswordDots()
                }
            } else {
                // 验证模式：校验密码是否正确
                val enteredPwd = passwordBuilder.toString()

                // 根据操作类型执行验证
                val verified = when (actionType) {
                    ACTION_ENABLE -> {
                        // 开启未成年人模式，验证当前密码
                        MinorModeManager.verifyPassword(this, enteredPwd)
                    }
                    // For disabling, the entry goes to clearPassword, and its Boolean result
                    // counts as the verification outcome.
                    ACTION_DISABLE -> {
                        // 关闭未成年人模式，验证密码
                        MinorModeManager.clearPassword(this, enteredPwd)
                    }
                    else -> {
                        // 默认验证逻辑
                        MinorModeManager.verifyPassword(this, enteredPwd)
                    }
                }

                // A wrong PIN clears the entry but keeps the activity open, so the user can retry
                // any number of times.
                if (verified) {
                    setResult(RESULT_OK)
                    finish()
                } else {
                    // 密码错误
                    tvPrompt.text = "密码错误，请重试"
                    tvPrompt.setTextColor(resources.getColor(R.color.error_red, null))
                    passwordBuilder.clear()
                    updatePasswordDots()
                }
            }
        }
    }

    private fun onDeleteClick() {
        // 播放键盘音效
        playKeyboardSound()

        // 重置提示文本样式
        tvPrompt.setTextColor(resources.getColor(R.color.brand_purple, null))

        // On an empty entry nothing is removed, but the click sound has already played.
        if (passwordBuilder.isNotEmpty()) {
            passwordBuilder.deleteCharAt(passwordBuilder.length - 1)
            updatePasswordDots()
        }
    }

    private fun playKeyboardSound() {
        soundPool.play(keyboardSoundId, 1f, 1f, 0, 0, 1f)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees the pool created in onCreate. After this, playKeyboardSound must not run.
        soundPool.release()
    }

    private fun updatePasswordDots() {
        val dots = listOf(dot1, dot2, dot3, dot4)
        // The number of filled dots equals the entry length. For example, a length of 2 marks dot1
        // and dot2 as selected and leaves dot3 and dot4 normal.
        for (i in 0 until 4) {
            if (i < passwordBuilder.length) {
                dots[i].setBackgroundResource(R.drawable.password_dot_selected)
            } else {
                dots[i].setBackgroundResource(R.drawable.password_dot_normal)
            }
        }
    }
}
