package com.example.dkchat

import android.graphics.Bitmap
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import coil.load
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.Friend
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.PinyinUtils
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager

import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.GroupInfo

import kotlinx.coroutines.launch

class ConversationSettingsActivity : AppCompatActivity() {
    
    private var conversationTitle: String? = null
    private var peerUserID: String? = null

    private data class AvatarSource(val url: String?, val letter: String)

    /**
     * This returns "?" for null or blank names. A letter is uppercased; any other first character
     * is kept as it is.
     */
    private fun firstDisplayChar(name: String?): String {
        if (name.isNullOrEmpty()) return "?"
        val trimmed = name!!.trim()
        if (trimmed.isEmpty()) return "?"
        val ch = trimmed.first()
        return when {
            Character.isLetter(ch) -> ch.toString().uppercase()
            Character.isDigit(ch) -> ch.toString()
            else -> trimmed.substring(0, 1)
        }
    }

    private fun buildLetterBitmap(size: Int, letter: String): Bitmap {
        // ARGB_8888 keeps the corners outside the circle transparent.
        val bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val circlePaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.parseColor("#EEEEEE")
        }
        // The circle's radius is half the bitmap size, so it touches all four edges.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circlePaint)

        val textPaint = android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG).apply {
            color = android.graphics.Color.WHITE
            textSize = size * 0.5f
            textAlign = android.graphics.Paint.Align.CENTER
        }
        val fm = textPaint.fontMetrics
        val x = size / 2f
        // The baseline is moved down by half of (ascent + descent) so the glyph's box is centred,
        // not its baseline. Say size 100 gives textSize 50, ascent -46 and descent 12: y = 50 -
        // (-34 / 2) = 67.
        val y = size / 2f - (fm.ascent + fm.descent) / 2f
        // An empty letter draws "?", and a longer string draws only its first character.
        val letterToDraw = if (letter.isNotEmpty()) letter.substring(0, 1) else "?"
        canvas.drawText(letterToDraw, x, y, textPaint)
        return bitmap
    }

    private fun showGroupNameDialog(selectedUserIds: List<String>) {
        val dialog = android.app.Dialog(this)

        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE)
        dialog.setCancelable(true)

        // A transparent window background means only the card's rounded shape is seen.
        dialog.window?.setBackgroundDrawable(android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT))

        val content = android.widget.LinearLayout(this)
        content.orientation = android.widget.LinearLayout.VERTICAL
        val pad = (16 * content.resources.displayMetrics.density).toInt()
        content.setPadding(pad, pad, pad, pad)

        val title = android.widget.TextView(this)
        title.text = "请填写群名称"
        title.setTextColor(android.graphics.Color.BLACK)
        title.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f)

        val scroll = android.widget.HorizontalScrollView(this)
        scroll.isHorizontalScrollBarEnabled = false
        val scrollLp = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            dp(48f)
        )
        scrollLp.topMargin = dp(10f)
        scrollLp.bottomMargin = dp(10f)
        scroll.layoutParams = scrollLp

        val avatarRow = android.widget.LinearLayout(this)
        avatarRow.orientation = android.widget.LinearLayout.HORIZONTAL
        avatarRow.layoutParams = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT
        )
        avatarRow.gravity = android.view.Gravity.CENTER_VERTICAL or android.view.Gravity.START
        avatarRow.clipToPadding = false

        // Duplicate IDs would otherwise produce repeated avatars. The current user is added
        // separately and always comes first.
        val unique = selectedUserIds.distinct()
        val avatarSize = dp(40f)
        val overlap = -dp(12f)

        // GIF avatars are skipped and fall back to the letter bitmap
        val sources = mutableListOf<AvatarSource>()
        val me = UserManager.getCurrentUser(this)
        val meUrl = me?.faceURL?.trim()?.takeIf {
            it.isNotBlank() && !it.lowercase().endsWith(".gif")
        }
        val meName = PinyinUtils.getDisplayName(me?.username ?: "", null)
        sources.add(AvatarSource(url = meUrl, letter = firstDisplayChar(meName)))

        unique.forEach { uid ->
            val friend = FriendUtils.findFriendByUserID(uid)
            val url = friend?.friendUser?.faceURL?.trim()?.takeIf {
                it.isNotBlank() && !it.lowercase().endsWith(".gif")
            }
            val name = PinyinUtils.getDisplayName(friend?.friendUser?.nickname ?: friend?.friendUser?.userID ?: "", null)
            sources.add(AvatarSource(url = url, letter = firstDisplayChar(name)))
        }

        sources.forEachIndexed { index, src ->
            val iv = android.widget.ImageView(this)
            val lp = android.widget.LinearLayout.LayoutParams(avatarSize, avatarSize)
            // A negative left margin makes each avatar overlap the previous one by 12dp. The first
            // avatar has no margin, so the row starts flush.
            lp.leftMargin = if (index == 0) 0 else overlap
            lp.gravity = android.view.Gravity.CENTER_VERTICAL
            iv.layoutParams = lp
            iv.scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            // The placeholder stays visible until Coil finishes loading. It also stays if the load
            // fails.
            iv.setImageResource(R.drawable.bg_avatar_placeholder)
            // Each later avatar gets a higher Z, so it is drawn over the one it overlaps.
            iv.translationZ = index.toFloat()

            val ring = android.graphics.drawable.GradientDrawable()
            ring.cornerRadius = avatarSize / 2f
            ring.setColor(android.graphics.Color.WHITE)
            ring.setStroke(dp(1f), android.graphics.Color.WHITE)
            iv.background = ring
            iv.setPadding(dp(1f), dp(1f), dp(1f), dp(1f))

            val url = src.url
            if (!url.isNullOrEmpty()) {
                iv.load(url) {
                    transformations(coil.transform.CircleCropTransformation())
                    size(avatarSize, avatarSize)
                }
            } else {
                val bmp = buildLetterBitmap(avatarSize, src.letter)
                iv.setImageBitmap(bmp)
            }

            avatarRow.addView(iv)
        }
        scroll.addView(avatarRow)

        val editText = android.widget.EditText(this)
        editText.hint = "请输入群名称"
        editText.setText("")
        editText.setTextColor(android.graphics.Color.BLACK)
        editText.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f)
        // This is the same 12-character cap that truncateToLength applies to typed and generated
        // names.
        editText.filters = arrayOf(android.text.InputFilter.LengthFilter(12))
        val bg = android.graphics.drawable.GradientDrawable()
        bg.cornerRadius = dp(10f).toFloat()
        bg.setColor(android.graphics.Color.parseColor("#F5F5F5"))
        bg.setStroke(dp(1f), android.graphics.Color.parseColor("#DDDDDD"))
        editText.background = bg
        val ipad = dp(12f)
        editText.setPadding(ipad, ipad, ipad, ipad)

        val btn = android.widget.Button(this)
        btn.text = "创建群聊"
        btn.setTextColor(android.graphics.Color.WHITE)
        val btnBg = android.graphics.drawable.GradientDrawable()
        btnBg.cornerRadius = dp(10f).toFloat()
        btnBg.setColor(android.graphics.Color.parseColor("#4CAF50"))
        btn.background = btnBg
        val btnLp = android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        )
        btnLp.topMargin = dp(12f)
        btn.layoutParams = btnLp
        btn.setOnClickListener {
            val inputName = editText.text?.toString()?.trim().orEmpty()
            // A blank entry falls back to a generated name. With username "Amy" and three distinct
            // selected IDs, that gives "Amy与3个朋友".
            val finalName = if (inputName.isEmpty()) {
                buildGroupNameFromMembers(selectedUserIds)
            } else {
                truncateToLength(inputName, 12)
            }
            // The button is disabled before the request, so a second tap cannot start another
            // create while the dialog is closing.
            btn.isEnabled = false
            btn.text = "正在创建群聊"
            dialog.dismiss()
            doCreateGroup(selectedUserIds, finalName)
        }

        content.addView(title)
        content.addView(scroll)
        content.addView(editText)
        content.addView(btn)

        val card = androidx.cardview.widget.CardView(this).apply {
            radius = 14f * resources.displayMetrics.density
            cardElevation = 8f * resources.displayMetrics.density
            setCardBackgroundColor(android.graphics.Color.WHITE)
            // Compat padding reserves room for the shadow, so the elevation is not clipped.
            useCompatPadding = true
            val lp = android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
            )
            lp.setMargins(
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt()
            )
            layoutParams = lp
            setContentPadding(
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt(),
                (16f * resources.displayMetrics.density).toInt()
            )
            addView(content)
        }

        dialog.setContentView(card)

        // The dialog takes 88% of the screen width, for example 1080px gives 950px. Its height
        // follows the content.
        dialog.window?.setLayout(
            (resources.displayMetrics.widthPixels * 0.88).toInt(),
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
        )
        dialog.show()
    }

    private fun updateSelectedText(tv: TextView, count: Int) {
        tv.text = "已选择 $count 人"
    }

    private fun buildDefaultGroupName(): String {
        // A blank title falls back to the peer ID. The current user falls back to the login ID
        // when no username is stored.
        val peerName = conversationTitle?.takeIf { it.isNotBlank() } ?: peerUserID
        val me = UserManager.getCurrentUser(this)?.username ?: OpenIMInitializer.getLoginUserID()
        return "${me}、${peerName}"
    }

    private fun buildGroupNameFromMembers(memberIds: List<String>): String {
        val me = UserManager.getCurrentUser(this)
        // If the display name is blank, the account is used, and then the literal "我" if that is
        // missing too.
        val meName = PinyinUtils.getDisplayName(me?.username ?: "", null).ifBlank { me?.account ?: "我" }
        // The count covers only the selected IDs, not the current user.
        val totalPeople = memberIds.distinct().size
        return truncateToLength("${meName}与${totalPeople}个朋友", 12)
    }

    private fun truncateToLength(s: String, maxLen: Int): String {
        // The length is counted in UTF-16 units, not visible characters.
        return if (s.length <= maxLen) s else s.substring(0, maxLen)
    }

    private fun doCreateGroup(memberIds: List<String>, groupName: String) {
        val groupInfo = GroupInfo().apply {
            // If a setter throws, the setters after it are skipped. The group is still created
            // with whatever fields were set.
            try {
                setGroupName(groupName)
                setGroupType(2)
                setApplyMemberFriend(1)
            } catch (_: Throwable) {
            }
        }
        // The logged-in user is passed as the owner and is not part of memberIds.
        val ownerUserID = OpenIMInitializer.getLoginUserID()
        OpenIMInitializer.createGroup(
            memberIds,
            emptyList(),
            groupInfo,
            ownerUserID,
            object : OnBase<GroupInfo> {
                override fun onError(code: Int, error: String?) {
                    ToastUtils.showToast(this@ConversationSettingsActivity, "创建群失败：${error ?: code}")
                }
                override fun onSuccess(data: GroupInfo) {
                    ToastUtils.showToast(this@ConversationSettingsActivity, "群聊创建成功")
                    // Reading the group ID is guarded. Without a non-empty ID only the success
                    // toast appears and no chat opens.
                    val gid = try { data.groupID } catch (_: Throwable) { null }
                    try {
                        // "群聊" is the title when the returned name is null or cannot be read.
                        val gname = try { data.groupName } catch (_: Throwable) { null } ?: "群聊"
                        val safeGid = gid.orEmpty()
                        if (safeGid.isNotEmpty()) {
                            val convId = safeGid
                            val intent = android.content.Intent(this@ConversationSettingsActivity, ChatActivity::class.java)
                            intent.putExtra("conversation_id", convId)
                            intent.putExtra("conversation_title", gname)
                            intent.putExtra("conversation_type", 3)
                            intent.putExtra("group_id", safeGid)
                            try {
                                // The conversation is marked as selected before the chat opens. A
                                // failure here is ignored and the chat still starts.
                                com.example.dkchat.im.ConversationEvents.lastSelectedConversationID = convId
                            } catch (_: Exception) {
                            }
                            startActivity(intent)
                        }
                    } catch (_: Exception) {
                    }
                    lifecycleScope.launch {
                    }
                }
            }
        )
    }
    companion object {

        /**
         * This does a case-insensitive substring match on nickname, user ID, user remark name and
         * friend remark. A blank keyword restores the full list.
         */
        private fun applyFilter(
            filtered: MutableList<Friend>,
            all: List<Friend>,
            emptyTv: TextView,
            adapter: PeerFriendAdapter,
            keyword: String,
        ) {
            // The list is cleared first so results never accumulate across keystrokes.
            filtered.clear()
            val kw = keyword.trim().lowercase()
            val src = if (kw.isEmpty()) all else all.filter { friend ->
                val u = friend.friendUser
                (u.nickname ?: "").lowercase().contains(kw) ||
                    (u.userID ?: "").lowercase().contains(kw) ||
                    (u.remarkName ?: "").lowercase().contains(kw) ||
                    (friend.remark ?: "").lowercase().contains(kw)
            }
            filtered.addAll(src)
            // The empty-state view is shown exactly when no friend matches.
            emptyTv.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
            // The whole adapter is refreshed, because the list is rebuilt from scratch.
            adapter.notifyDataSetChanged()
        }
    }
}
