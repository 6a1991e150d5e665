/*
 * Builds a settings screen in code with two switches and a key field, each seeded from the
 * "ai_settings" preferences. On save it sends the values to the server through
 * saveAiSettingsResult before touching local storage. The preferences are written only after the
 * server reports success. A failed request leaves the stored values unchanged and keeps the screen
 * open with the returned message.
 */
package com.example.dkchat

import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope

import com.example.dkchat.network.AiUpdateSettingsReq
import com.example.dkchat.utils.ToastUtils

import kotlinx.coroutines.launch

/**
 * AI设置：联网搜索、语音播报开关与 DashScope API Key。保存成功后写入 ai_settings，
 * AiChatActivity 回到前台时重新读取。
 */
class AiSettingsActivity : AppCompatActivity() {

    /**
     * Preference names shared by the reads in onCreate and the write in save; changing a string
     * here loses any value already stored under the old name.
     */
    companion object {
        private const val PREF_NAME = "ai_settings"
        private const val KEY_ENABLE_NETWORK_CHAT = "enable_search"
        private const val KEY_ENABLE_TTS = "enable_tts"
        private const val KEY_DASHSCOPE_KEY = "dashscope_api_key"
    }

    /**
     * Assigned in onCreate and read by save(), so save can only run after onCreate has built the
     * layout.
     */
    private lateinit var switchSearch: SwitchCompat
    private lateinit var switchTts: SwitchCompat
    private lateinit var etApiKey: EditText
    private lateinit var btnSave: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)

        // The whole screen is built programmatically; fitsSystemWindows keeps the header clear of
        // the system bars.
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.WHITE)
        root.fitsSystemWindows = true

        val header = LinearLayout(this)
        header.orientation = LinearLayout.HORIZONTAL
        header.gravity = Gravity.CENTER_VERTICAL
        val btnBack = ImageView(this)
        btnBack.setImageResource(R.drawable.ic_arrow_back)
        btnBack.setPadding(dp(8), dp(8), dp(8), dp(8))
        btnBack.setOnClickListener { finish() }
        header.addView(btnBack, LinearLayout.LayoutParams(dp(40), dp(40)))
        val tvTitle = TextView(this)
        tvTitle.text = "AI设置"
        tvTitle.setTextColor(Color.parseColor("#222222"))
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        header.addView(tvTitle)
        root.addView(header, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))

        // 默认值与聊天页一致：联网开，播报关
        switchSearch = makeSwitch("AI联网搜索", prefs.getBoolean(KEY_ENABLE_NETWORK_CHAT, true))
        switchTts = makeSwitch("AI语音播报", prefs.getBoolean(KEY_ENABLE_TTS, false))
        root.addView(switchSearch)
        root.addView(switchTts)

        etApiKey = EditText(this)
        etApiKey.hint = "DashScope API Key（可选）"
        // The visible-password variation shows the key's characters in plain text instead of
        // masking them.
        etApiKey.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
        etApiKey.setSingleLine()
        // orEmpty turns a null result from getString into an empty field.
        etApiKey.setText(prefs.getString(KEY_DASHSCOPE_KEY, "").orEmpty())
        root.addView(etApiKey, rowParams())

        btnSave = Button(this)
        btnSave.text = "保存"
        btnSave.setOnClickListener { save() }
        root.addView(btnSave, rowParams())

        setContentView(root)
    }

    private fun save() {
        // Trimming makes whitespace-only input count as empty: "  " becomes "", which is sent as
        // null but stored locally as "".
        val apiKey = etApiKey.text?.toString()?.trim().orEmpty()
        val request = AiUpdateSettingsReq(
            switchSearch.isChecked,
            switchTts.isChecked,
            // 空的 Key 按 null 发送
            apiKey.ifEmpty { null }
        )
        // Disabled before the coroutine starts and re-enabled as soon as the result arrives,
        // success or not, so a second tap cannot start a parallel save.
        btnSave.isEnabled = false
        lifecycleScope.launch {
            // The suspend call returns a success flag and a message; on failure only the message
            // is shown and nothing is written locally.
            val (ok, msg) = saveAiSettingsResult(request)
            btnSave.isEnabled = true
            if (!ok) {
                ToastUtils.showToast(this@AiSettingsActivity, msg)
                return@launch
            }
            // Compared with true so that a null field is stored as false. The trimmed key is
            // stored as a string, never null, so the field comes back blank when no key was given.
            getSharedPreferences(PREF_NAME, MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ENABLE_NETWORK_CHAT, request.enableSearch == true)
                .putBoolean(KEY_ENABLE_TTS, request.enableTts == true)
                .putString(KEY_DASHSCOPE_KEY, apiKey)
                .apply()
            ToastUtils.showToast(this@AiSettingsActivity, "保存成功")
            finish()
        }
    }

    private fun makeSwitch(label: String, checked: Boolean): SwitchCompat {
        val switch = SwitchCompat(this)
        switch.text = label
        switch.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        switch.isChecked = checked
        switch.layoutParams = rowParams()
        return switch
    }

    private fun rowParams(): LinearLayout.LayoutParams {
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(dp(16), dp(8), dp(16), dp(8))
        return params
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and adding 0.5 to round: dp(15)
     * at density 1.5 gives 22.5 + 0.5 = 23.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
