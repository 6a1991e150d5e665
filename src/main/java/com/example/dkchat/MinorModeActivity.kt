/*
 * Shows whether minor mode is on, lists the restrictions it applies and toggles it through
 * PasswordInputActivity. Enabling asks for a password with confirmation, and disabling asks once
 * to verify it. This screen only reads the state from MinorModeManager and refreshes its label and
 * button when a result comes back with RESULT_OK.
 */
package com.example.dkchat

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.example.dkchat.databinding.ActivityMinorModeBinding
import com.example.dkchat.databinding.ItemRestrictionBinding
import com.example.dkchat.utils.MinorModeManager
import com.example.dkchat.utils.ToastUtils

/**
 * 未成年模式：开启时设置4位数字密码，关闭时验证密码
 */
class MinorModeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMinorModeBinding

    companion object {
        private const val REQUEST_CODE_ENABLE = 1001
        private const val REQUEST_CODE_DISABLE = 1002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMinorModeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }

        // 限制内容列表
        MinorModeManager.getRestrictionDescriptions(this).forEach { text ->
            val item = ItemRestrictionBinding.inflate(layoutInflater, binding.restrictionsContainer, false)
            item.tvRestrictionText.text = text
            binding.restrictionsContainer.addView(item.root)
        }

        binding.btnToggleMode.setOnClickListener {
            // 密码的设置与清除由 PasswordInputActivity 完成，这里只等结果
            val intent = Intent(this, PasswordInputActivity::class.java)
            // The request code records which action was asked for, since the result itself only
            // says OK or not.
            if (MinorModeManager.isMinorModeEnabled(this)) {
                intent.putExtra(PasswordInputActivity.EXTRA_TITLE, getString(R.string.minor_mode_verify_password_title))
                intent.putExtra(PasswordInputActivity.EXTRA_REQUIRE_CONFIRM, false)
                intent.putExtra(PasswordInputActivity.EXTRA_ACTION_TYPE, PasswordInputActivity.ACTION_DISABLE)
                startActivityForResult(intent, REQUEST_CODE_DISABLE)
            } else {
                intent.putExtra(PasswordInputActivity.EXTRA_TITLE, getString(R.string.minor_mode_password_title))
                intent.putExtra(PasswordInputActivity.EXTRA_REQUIRE_CONFIRM, true)
                intent.putExtra(PasswordInputActivity.EXTRA_ACTION_TYPE, PasswordInputActivity.ACTION_ENABLE)
                startActivityForResult(intent, REQUEST_CODE_ENABLE)
            }
        }

        // Sets the initial label and button from the saved state before any toggle.
        updateUIState()
    }

    private fun updateUIState() {
        if (MinorModeManager.isMinorModeEnabled(this)) {
            binding.tvStatus.text = getString(R.string.minor_mode_status_label) + "：" + getString(R.string.minor_mode_status_enabled)
            binding.btnToggleMode.text = getString(R.string.minor_mode_disable_button)
            binding.btnToggleMode.setBackgroundResource(R.drawable.minor_mode_green_button)
        } else {
            binding.tvStatus.text = getString(R.string.minor_mode_status_label) + "：" + getString(R.string.minor_mode_status_disabled)
            binding.btnToggleMode.text = getString(R.string.minor_mode_enable_button)
            binding.btnToggleMode.setBackgroundResource(R.drawable.minor_mode_enable_button)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 取消（RESULT_CODE_CANCEL）时状态不变
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            REQUEST_CODE_ENABLE -> ToastUtils.showToast(this, getString(R.string.minor_mode_enable_success))
            REQUEST_CODE_DISABLE -> ToastUtils.showToast(this, getString(R.string.minor_mode_disable_success))
        }
        // The state is read again from MinorModeManager rather than inferred from the request
        // code.
        updateUIState()
    }
}
