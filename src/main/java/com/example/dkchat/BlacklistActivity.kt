/*
 * Shows the user's blacklist from OpenIMInitializer, lets them narrow it with a search box, and
 * removes an entry after a confirmation dialog. onCreate wires the views, the adapter's remove
 * callback and the text watcher, then calls loadBlacklist. The fetched users are kept in allItems.
 * applySearchFilter passes either allItems or a filtered subset to the adapter. After each change,
 * updateEmpty switches between the empty label and the list based on the adapter's item count.
 */
package com.example.dkchat

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.ui.adapter.BlacklistAdapter
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.ToastUtils
import io.openim.android.sdk.listener.OnBase
import io.openim.android.sdk.models.UserInfo

class BlacklistActivity : AppCompatActivity() {

    private lateinit var rvBlacklist: RecyclerView
    private lateinit var tvEmpty: TextView
    private var adapter: BlacklistAdapter? = null
    /**
     * Master list of fetched users; search always filters from here, so clearing the query
     * restores every entry without fetching again.
     */
    private val allItems = mutableListOf<UserInfo>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_blacklist)

        findViewById<ImageView>(R.id.btnBack)?.setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle)?.text = "黑名单"

        rvBlacklist = findViewById(R.id.rvBlacklist)
        tvEmpty = findViewById(R.id.tvEmptyBlacklist)
        // Must be bound before loadBlacklist runs, because its success callback reads this field's
        // current text.
        etSearch = findViewById(R.id.etSearchBlacklist)
        rvBlacklist.layoutManager = LinearLayoutManager(this)
        adapter = BlacklistAdapter(mutableListOf()).apply {
            onRemoveClick = { user, position ->
                // 点击移除回调：显示确认弹窗
                showConfirmRemoveDialog(user, position)
            }
        }
        rvBlacklist.adapter = adapter
        // 搜索绑定
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs on every keystroke; null text becomes an empty query, which shows the full
                // list.
                applySearchFilter(s?.toString().orEmpty())
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        loadBlacklist()
    }

    private lateinit var etSearch: EditText

    private fun loadBlacklist() {
        OpenIMInitializer.getBlackList(object : OnBase<List<UserInfo>> {
            override fun onSuccess(data: List<UserInfo>) {
                allItems.clear(); allItems.addAll(data)
                // Reapplies whatever query is already typed, so a load finishing mid-search stays
                // filtered.
                applySearchFilter(etSearch.text?.toString().orEmpty())
            }

            override fun onError(code: Int, error: String?) {
                // Clears both the stored and the shown lists, so a failed load shows the empty
                // label instead of old entries.
                allItems.clear(); adapter?.setItems(emptyList()); updateEmpty()
            }
        })
    }

    private fun showConfirmRemoveDialog(user: UserInfo, position: Int) {
        // Any throwable while reading blackInfo is treated as having no blacklist nickname.
        val blackNickname = try {
            val bi = user.blackInfo
            bi?.nickname
        } catch (ignored: Throwable) { null }
        // 优先级：黑名单昵称 > 备注 > 昵称 > 用户ID
        val nameToShow = if (!blackNickname.isNullOrEmpty()) blackNickname
            else if (!user.remark.isNullOrEmpty()) user.remark
            else if (!user.nickname.isNullOrEmpty()) user.nickname
            else user.userID
        // Used only when the chosen name, ending with userID, is null.
        val displayName = nameToShow ?: "该用户"
        val userId = (user.userID ?: "")
        // Without a user ID there is nothing to pass to removeBlacklist, so no dialog is shown.
        if (userId.isBlank()) return
        AlertDialog.Builder(this)
            .setTitle("确认移除")
            .setMessage("确认将 $displayName 移出黑名单？对方将可以再次联系你。")
            .setNegativeButton("取消", null)
            .setPositiveButton("移除") { _, _ ->
                ToastUtils.showToast(this, "正在移除...")
                OpenIMInitializer.removeBlacklist(userId, object : OnBase<String> {
                    override fun onSuccess(data: String) {
                        ToastUtils.showToast(this@BlacklistActivity, "已移除黑名单")
                        // Dropping the user from allItems by ID keeps a later filter change from
                        // bringing them back. removeAt updates the visible list.
                        allItems.removeAll { it.userID == userId }
                        adapter?.removeAt(position)
                        updateEmpty()
                    }

                    override fun onError(code: Int, error: String?) {
                        ToastUtils.showToast(this@BlacklistActivity, "移除失败： ${error ?: ""}")
                    }
                })
            }
            .show()
    }

    private fun updateEmpty() {
        // A null adapter counts as empty.
        val empty = (adapter?.itemCount ?: 0) == 0
        tvEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        rvBlacklist.visibility = if (empty) View.GONE else View.VISIBLE
    }

    private fun applySearchFilter(query: String) {
        val q = query.trim()
        // A query of only spaces trims to empty and shows every entry.
        if (q.isEmpty()) {
            adapter?.setItems(allItems)
            updateEmpty()
            return
        }
        val lower = q.lowercase()
        val filtered = allItems.filter {
            // A user matches when the lowercased query is a substring of the black nickname (or
            // the nickname), the user ID, or the FriendUtils remark. For example, "Ab" becomes
            // "ab" and matches user ID "xAbc".
            val name = (try { it.blackInfo?.nickname } catch (ignored: Throwable) { null }) ?: it.nickname ?: ""
            val uid = it.userID ?: ""
            val remark = FriendUtils.getRemarkName(uid) ?: ""
            name.lowercase().contains(lower) || uid.lowercase().contains(lower) || remark.lowercase().contains(lower)
        }
        adapter?.setItems(filtered)
        updateEmpty()
    }
}
