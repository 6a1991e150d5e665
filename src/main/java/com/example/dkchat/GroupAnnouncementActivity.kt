/*
 * Shows a group's announcement, lets the group owner edit or clear it, and shows it read-only to
 * everyone else. The screen starts from text passed in the Intent, then fetches the group info
 * from the IM SDK to decide ownership and to fill the editor when nothing was passed in. Saving
 * sends the new text, and removing sends an empty string, both through
 * ConversationSettingsActivity.updateGroupAnnouncement. The activity closes on success and shows a
 * toast on failure. A TextWatcher keeps the Done button's enabled state in step with the editor
 * text.
 */
package com.example.dkchat

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo

class GroupAnnouncementActivity : AppCompatActivity() {
    companion object {
        const val EXTRA_ANNOUNCEMENT = "extra_group_announcement"
    }

    private lateinit var etAnnouncement: EditText
    private lateinit var btnDone: TextView
    private lateinit var layoutBottomAction: View
    private lateinit var btnRemoveAnnouncement: View
    private var groupId: String = ""
    /**
     * Trimmed baseline the editor is compared against, so pressing Done without changes closes the
     * screen without a network call.
     */
    private var originalAnnouncement: String = ""
    /**
     * Starts as true, so the screen stays editable until the group-info callback says otherwise;
     * if that call fails, it never changes.
     */
    private var isOwner: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_announcement)
        findViewById<TextView>(R.id.tvTitle)?.text = "群公告"
        groupId = intent.getStringExtra("group_id") ?: ""
        val initial = intent.getStringExtra(EXTRA_ANNOUNCEMENT) ?: ""
        originalAnnouncement = initial.trim()

        layoutBottomAction = findViewById(R.id.layoutBottomAction)
        btnRemoveAnnouncement = findViewById(R.id.btnRemoveAnnouncement)
        btnRemoveAnnouncement.setOnClickListener {
            if (groupId.isBlank()) {
                ToastUtils.showToast(this, "群ID无效")
                return@setOnClickListener
            }
            AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage("确定要移除当前群公告吗？")
                .setPositiveButton("确定") { _, _ ->
                    ConversationSettingsActivity.updateGroupAnnouncement(this, groupId, "") { success, err ->
                        if (success) {
                            ToastUtils.showToast(this, "公告已移除")
                            finish()
                        } else {
                            if (!err.isNullOrEmpty()) ToastUtils.showToast(this, err)
                        }
                    }
                }
                .setNegativeButton("取消", null)
                .show()
        }
        btnDone = findViewById(R.id.btnDone)
        btnDone.setOnClickListener {
            val content = etAnnouncement.text.toString().trim()
            // Blank input is ignored here, so clearing must go through the remove button.
            if (content.isEmpty()) return@setOnClickListener
            if (groupId.isBlank()) {
                ToastUtils.showToast(this, "群ID无效，无法保存")
                return@setOnClickListener
            }
            // Example: original "Hi" and editor text " Hi " both trim to "Hi", so the activity
            // just finishes.
            if (content == originalAnnouncement) {
                finish()
                return@setOnClickListener
            }
            ConversationSettingsActivity.updateGroupAnnouncement(this, groupId, content) { success, err ->
                if (success) {
                    finish()
                } else {
                    if (!err.isNullOrEmpty()) ToastUtils.showToast(this, err)
                }
            }
        }
        findViewById<View>(R.id.btnBack)?.setOnClickListener { finish() }
        // etAnnouncement is bound after the click listeners are set; those listeners read it only
        // when clicked, by which time it is bound.
        try {
            etAnnouncement = findViewById(R.id.etAnnouncement)
        } catch (_: Throwable) {
            return
        }
        try {
            etAnnouncement.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
            etAnnouncement.setTypeface(etAnnouncement.typeface, Typeface.BOLD)
        } catch (_: Throwable) {}
        try {
            if (initial.isNotEmpty()) {
                etAnnouncement.setText(initial)
                try { etAnnouncement.setSelection(initial.length) } catch (_: Throwable) {}
                originalAnnouncement = initial.trim()
            }
            if (groupId.isNotEmpty()) {
                try {
                    // Queries a one-element list of group IDs; the callback may run off the main
                    // thread, hence the runOnUiThread below.
                    OpenIMInitializer.getGroupsInfo(object : OnBase<List<GroupInfo>> {
                        override fun onSuccess(data: List<GroupInfo>) {
                            // An empty result leaves info null, so ann becomes "" and ownership
                            // rests on comparing null with the login user ID.
                            val info = data.firstOrNull()
                            val ann = info?.notification ?: ""
                            val my = OpenIMInitializer.getLoginUserID()
                            // Only the group owner may edit or remove the announcement
                            isOwner = info?.ownerUserID == my
                            runOnUiThread {
                                if (!isOwner) {
                                    applyReadOnlyMode()
                                    try { etAnnouncement.hint = null } catch (_: Throwable) {}
                                    val hasInitial = initial.isNotEmpty()
                                    val hasAnn = ann.isNotEmpty()
                                    // For non-owners, a passed-in announcement stays as is; only
                                    // when both sources are empty is the placeholder text shown.
                                    if (!hasInitial && !hasAnn) {
                                        etAnnouncement.setText("暂无公告")
                                    } else if (!hasInitial && hasAnn) {
                                        etAnnouncement.setText(ann)
                                        try { etAnnouncement.setSelection(ann.length) } catch (_: Throwable) {}
                                        originalAnnouncement = ann.trim()
                                        updateDoneButtonState(ann)
                                    }
                                } else {
                                    // The remove action appears only when the server still holds a
                                    // non-blank announcement.
                                    if (ann.isNotBlank()) layoutBottomAction.visibility = View.VISIBLE else layoutBottomAction.visibility = View.GONE
                                    try { etAnnouncement.hint = "请输入群公告..." } catch (_: Throwable) {}
                                    // Passed-in text takes priority, and server text fills the
                                    // editor only when nothing was passed in. The baseline and
                                    // Done state are refreshed to match.
                                    if (initial.isEmpty() && ann.isNotEmpty()) {
                                        etAnnouncement.setText(ann)
                                        try { etAnnouncement.setSelection(ann.length) } catch (_: Throwable) {}
                                        originalAnnouncement = ann.trim()
                                        updateDoneButtonState(ann)
                                    }
                                }
                            }
                        }
                        // Errors are ignored, so the screen keeps its default editable state.
                        override fun onError(code: Int, error: String?) {}
                    }, listOf(groupId))
                } catch (_: Throwable) {}
            }
            // Sets the initial Done state before any typing; btnDone is already bound at this
            // point.
            updateDoneButtonState(etAnnouncement.text?.toString()?.trim())
            etAnnouncement.addTextChangedListener(object : android.text.TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: android.text.Editable?) { updateDoneButtonState(s?.toString()) }
            })
            etAnnouncement.requestFocus()
            // Posting defers the keyboard request until the view is attached and focused, when
            // showSoftInput can take effect.
            etAnnouncement.post {
                val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
                imm.showSoftInput(etAnnouncement, InputMethodManager.SHOW_IMPLICIT)
            }
        } catch (_: Throwable) {}
    }

    /**
     * Done is enabled only for non-blank text. For example, "   " disables it and applies the gray
     * background with black text, while "a" enables it with the primary background and white text.
     */
    private fun updateDoneButtonState(text: String?) {
        val enabled = !text.isNullOrBlank()
        btnDone.isEnabled = enabled
        btnDone.isClickable = enabled
        if (enabled) {
            btnDone.setBackgroundResource(R.drawable.bg_capsule_button_primary)
            btnDone.setTextColor(Color.WHITE)
        } else {
            btnDone.setBackgroundResource(R.drawable.bg_capsule_button_gray)
            btnDone.setTextColor(Color.BLACK)
        }
    }

    /**
     * Blocks keyboard input and the cursor but keeps the text selectable by long-press so it can
     * still be copied. It also hides the save and remove controls.
     */
    private fun applyReadOnlyMode() {
        try {
            etAnnouncement.isFocusable = false
            etAnnouncement.isFocusableInTouchMode = false
            etAnnouncement.isCursorVisible = false
            etAnnouncement.keyListener = null
            etAnnouncement.setTextIsSelectable(true)
            etAnnouncement.isLongClickable = true
        } catch (_: Throwable) {}
        try {
            btnDone.visibility = View.GONE
            layoutBottomAction.visibility = View.GONE
        } catch (_: Throwable) {}
    }
}
