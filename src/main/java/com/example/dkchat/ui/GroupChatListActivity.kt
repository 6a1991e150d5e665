/*
 * Shows the groups saved to the contacts list, lets the user filter them, open one as a group
 * chat, or remove one after confirming. loadGroups fetches the list once in onCreate and stores it
 * in allGroups. Every change to that list or to the search box goes through applyFilter, which
 * rebuilds shown and refreshes both the adapter and the empty-state text. The adapter reads only
 * shown, so allGroups always holds the full set. Removal edits allGroups locally once the server
 * confirms, rather than reloading.
 */
package com.example.dkchat.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.example.dkchat.ChatActivity
import com.example.dkchat.R
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.databinding.ActivityGroupChatListBinding
import com.example.dkchat.databinding.ItemGroupChatBinding
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 通讯录 - 群聊：已保存到通讯录的群（服务端 groupData），支持搜索、打开群聊、移除
 */
class GroupChatListActivity : AppCompatActivity() {

    /**
     * One saved group as parsed from the server JSON; missing fields become empty strings or 0
     * through optString and optInt.
     */
    private data class SavedGroup(val id: String, val name: String, val avatar: String, val memberCount: Int)

    private lateinit var binding: ActivityGroupChatListBinding
    private var allGroups: List<SavedGroup> = emptyList()
    /**
     * Filtered subset backing the adapter; it is cleared and refilled in place so the adapter
     * keeps the same list object.
     */
    private val shown = ArrayList<SavedGroup>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityGroupChatListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.backButton.setOnClickListener { finish() }
        binding.groupListRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.groupListRecyclerView.adapter = adapter
        binding.etSearchGroup.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = applyFilter()
        })
        loadGroups()
    }

    private fun loadGroups() {
        lifecycleScope.launch {
            val groups = ArrayList<SavedGroup>()
            try {
                val resp = RetrofitClient.api.getGroupList()
                // The server returns the groups as a JSON string under the groupData key; a
                // missing or non-String value yields null and so an empty list.
                val json = resp.body()?.data?.get("groupData") as? String
                val arr = json?.takeIf { it.isNotEmpty() }?.let { JSONObject(it).optJSONArray("groups") }
                // When arr is null the range is empty, so the !! below only runs with a non-null
                // array; entries that are not objects are skipped.
                for (i in 0 until (arr?.length() ?: 0)) {
                    val g = arr!!.optJSONObject(i) ?: continue
                    groups.add(SavedGroup(g.optString("id"), g.optString("name"), g.optString("avatar"), g.optInt("memberCount")))
                }
            } catch (e: CancellationException) {
                // Rethrown so that leaving the screen cancels the coroutine instead of being
                // reported as a network error.
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(this@GroupChatListActivity, "网络错误")
            }
            // Runs after errors too, so a failed load still replaces the list with whatever was
            // parsed (often nothing) and shows the empty text.
            allGroups = groups
            applyFilter()
        }
    }

    private fun applyFilter() {
        val q = binding.etSearchGroup.text?.toString()?.trim().orEmpty()
        shown.clear()
        // Name matches ignore case, id matches are case-sensitive, and a blank query keeps every
        // group. Example: query "ab" matches name "Abc" and id "x-ab-1" but not id "AB".
        shown.addAll(allGroups.filter { q.isEmpty() || it.name.contains(q, ignoreCase = true) || it.id.contains(q) })
        adapter.notifyDataSetChanged()
        binding.emptyText.visibility = if (shown.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openGroupChat(group: SavedGroup) {
        // Recorded before launching so that a conversation list created later starts with this
        // group highlighted; type 3 is the value that list treats as a group.
        ConversationEvents.lastSelectedConversationID = group.id
        val intent = Intent(this, ChatActivity::class.java)
            .putExtra("conversation_id", group.id)
            .putExtra("conversation_title", group.name)
            .putExtra("conversation_type", 3)
            .putExtra("group_id", group.id)
        startActivity(intent)
    }

    private fun confirmRemove(group: SavedGroup) {
        AlertDialog.Builder(this)
            .setMessage("从通讯录移除群聊「${group.name}」？")
            .setNegativeButton("取消", null)
            .setPositiveButton("移除") { _, _ ->
                lifecycleScope.launch {
                    try {
                        val resp = RetrofitClient.api.deleteGroup(mapOf("id" to group.id))
                        // Needs both an HTTP success and body code 10000; otherwise the server
                        // message or a default text is shown and the list is left untouched.
                        if (resp.isSuccessful && resp.body()?.code == 10000) {
                            allGroups = allGroups.filter { it.id != group.id }
                            applyFilter()
                        } else {
                            ToastUtils.showToast(this@GroupChatListActivity, resp.body()?.msg ?: "移除失败")
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ToastUtils.showToast(this@GroupChatListActivity, "网络错误")
                    }
                }
            }
            .show()
    }

    private class GroupVH(val b: ItemGroupChatBinding) : RecyclerView.ViewHolder(b.root)

    private val adapter = object : RecyclerView.Adapter<GroupVH>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            GroupVH(ItemGroupChatBinding.inflate(layoutInflater, parent, false))

        override fun getItemCount() = shown.size

        override fun onBindViewHolder(holder: GroupVH, position: Int) {
            val g = shown[position]
            // Falls back to the id when the group has no name.
            holder.b.groupName.text = g.name.ifEmpty { g.id }
            holder.b.memberCount.text = "${g.memberCount}人"
            if (g.avatar.isNotEmpty()) holder.b.groupAvatar.load(g.avatar) else holder.b.groupAvatar.setImageResource(R.drawable.ic_avatar_default_group)
            holder.b.root.setOnClickListener { openGroupChat(g) }
            holder.b.deleteGroupButton.setOnClickListener { confirmRemove(g) }
        }
    }
}
