/*
 * Shows a full-width dialog that collects a 4-digit numeric PIN from on-screen digit buttons and
 * can ask for the PIN twice to confirm it. onCreate inflates the layout and calls initViews, which
 * binds the views and attaches the click handlers. Each digit goes into passwordBuilder, and
 * updatePasswordDots shows the current length on four dots. When the fourth digit arrives,
 * onNumberClick either stores the first entry and starts over, compares the second entry against
 * it, or submits right away. Each successful completion dismisses the dialog before calling
 * onConfirm. Cancel dismisses it before calling onCancel.
 */
package com.example.dkchat.utils

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.TextView
import com.example.dkchat.R

/**
 * 4位数字密码输入弹窗，可选二次确认
 */
class PasswordInputDialog(
    context: Context,
    private val title: String,
    private val subtitle: String,
    private val requireConfirm: Boolean = false,
    private val onConfirm: (String) -> Unit,
    private val onCancel: () -> Unit
) : Dialog(context) {

    private lateinit var tvTitle: TextView
    private lateinit var tvSubtitle: TextView
    private lateinit var tvConfirmPassword: TextView
    private lateinit var tvError: TextView

    private lateinit var dot1: View
    private lateinit var dot2: View
    private lateinit var dot3: View
    private lateinit var dot4: View

    private lateinit var btn0: Button
    private lateinit var btn1: Button
    private lateinit var btn2: Button
    private lateinit var btn3: Button
    private lateinit var btn4: Button
    private lateinit var btn5: Button
    private lateinit var btn6: Button
    private lateinit var btn7: Button
    private lateinit var btn8: Button
    private lateinit var btn9: Button
    private lateinit var btnDelete: Button
    private lateinit var btnCancel: Button

    /**
     * Digits of the current entry, 0 to 4 characters long; it is cleared between the first and
     * second entry and after a mismatch.
     */
    private val passwordBuilder = StringBuilder()
    /**
     * Set to true once the first 4-digit entry is stored, and never reset afterwards, so after a
     * mismatch only the second entry is asked for again.
     */
    private var isConfirming = false
    /**
     * The first entry, kept so the second entry can be compared against it.
     */
    private var confirmPassword: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 无标题透明弹窗
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_password_input)

        // 宽度铺满，高度 wrap_content
        window?.apply {
            setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setBackgroundDrawableResource(android.R.color.transparent)
        }

        // Back presses and outside touches do not close the dialog, so it only closes through the
        // cancel button or a completed entry.
        setCancelable(false)

        // Must run before the texts below are set, because reading the lateinit views before
        // assignment throws UninitializedPropertyAccessException.
        initViews()

        // 设置标题文案
        tvTitle.text = title
        tvSubtitle.text = subtitle

        // 如果需要二次确认，显示确认密码提示
        if (requireConfirm) {
            tvConfirmPassword.visibility = View.VISIBLE
            // Without requireConfirm this view keeps whatever visibility the layout gives it.
            tvConfirmPassword.text = "请输入密码"
        }
    }

    private fun initViews() {
        tvTitle = findViewById(R.id.tvTitle)
        tvSubtitle = findViewById(R.id.tvSubtitle)
        tvConfirmPassword = findViewById(R.id.tvConfirmPassword)
        tvError = findViewById(R.id.tvError)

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

        setNumberButtonListeners()

        btnDelete.setOnClickListener { onDeleteClick() }
        // The dialog is dismissed first, so onCancel runs after it has closed.
        btnCancel.setOnClickListener {
            dismiss()
            onCancel()
        }
    }

    // 数字按钮事件
    private fun setNumberButtonListeners() {
        // The array position is the digit sent: btn0 at index 0 sends "0", and btn7 at index 7
        // sends "7".
        val buttons = arrayOf(btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9)
        buttons.forEachIndexed { index, button ->
            button.setOnClickListener { onNumberClick(index.toString()) }
        }
    }

    /**
     * Example with requireConfirm: typing 1,2,3,4 stores "1234" and clears the entry. Typing
     * 1,2,3,5 then shows the mismatch error and clears again. Typing 1,2,3,4 then dismisses the
     * dialog and calls onConfirm("1234").
     */
    private fun onNumberClick(number: String) {
        // 清除错误提示
        tvError.visibility = View.GONE

        // 添加到密码输入框（最多4位）
        if (passwordBuilder.length < 4) {
            passwordBuilder.append(number)
            updatePasswordDots()
        }

        // 输入满4位后提交
        if (passwordBuilder.length == 4) {
            if (requireConfirm && !isConfirming) {
                // 需要二次确认
                confirmPassword = passwordBuilder.toString()
                isConfirming = true
                tvConfirmPassword.text = "请再次输入密码"
                // Clearing the entry resets the dots to empty for the second entry.
                passwordBuilder.clear()
                updatePasswordDots()
            } else if (requireConfirm && isConfirming) {
                // 二次密码比对，不一致时显示错误提示
                val secondPassword = passwordBuilder.toString()
                if (secondPassword == confirmPassword) {
                    dismiss()
                    onConfirm(secondPassword)
                } else {
                    // confirmPassword and isConfirming are left unchanged, so the next 4 digits
                    // are compared against the same first entry.
                    tvError.text = context.getString(R.string.minor_mode_password_mismatch)
                    tvError.visibility = View.VISIBLE
                    passwordBuilder.clear()
                    updatePasswordDots()
                }
            } else {
                // 普通4位密码输入完成，直接提交
                dismiss()
                onConfirm(passwordBuilder.toString())
            }
        }
    }

    // 删除按钮事件
    private fun onDeleteClick() {
        // The error is hidden on every press, even when there is nothing to delete.
        tvError.visibility = View.GONE
        if (passwordBuilder.isNotEmpty()) {
            passwordBuilder.deleteCharAt(passwordBuilder.length - 1)
            updatePasswordDots()
        }
    }

    // 更新密码输入圆点（已输入位显示选中样式）
    private fun updatePasswordDots() {
        // Dot i is shown selected when i is less than the entry length; with 2 digits, dot1 and
        // dot2 are selected and dot3 and dot4 are normal.
        val dots = arrayOf(dot1, dot2, dot3, dot4)
        for (i in dots.indices) {
            if (i < passwordBuilder.length) {
                dots[i].setBackgroundResource(R.drawable.password_dot_selected)
            } else {
                dots[i].setBackgroundResource(R.drawable.password_dot_normal)
            }
        }
    }
}
