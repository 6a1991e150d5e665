/*
 * Shows the user's friends on the forward screen, loads them after the view is created, narrows
 * them by search text and tracks which user IDs are picked. Each tap goes through the adapter
 * callback into either multi-select, which uses toggleSelection and the host
 * ForwardMessageActivity's shared count cap and select/deselect hooks, or single-select. The
 * selectedIDs set is the shared state. Taps and autoSelectUser/autoDeselectUser change it, and the
 * getters read it. Each change that is accepted ends by calling onSelectionChanged.
 */
package com.example.dkchat.forward

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.R
import com.example.dkchat.api.FriendApi
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.model.Friend
import com.example.dkchat.model.FriendListResponse
import java.util.LinkedHashSet
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 转发页-我的好友标签页，仅展示好友并支持点选。
 * 通过列表点选与回调完成联动。
 */
class ForwardFriendFragment : Fragment() {

    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ForwardFriendAdapter

    private var multiSelectEnabled: Boolean = false
    /**
     * Insertion order is kept, so getSelectedUserIDs returns IDs in the order they were picked,
     * and an ID can appear only once.
     */
    private val selectedIDs = LinkedHashSet<String>()
    
    // 选择变化回调
    var onSelectionChanged: (() -> Unit)? = null
    
    // 原始数据与过滤查询
    private val items = mutableListOf<Friend>()
    /**
     * Holds the trimmed search text. A blank value means the full list is shown.
     */
    private var filterQuery: String = ""

    private val friendApi: FriendApi by lazy {
        RetrofitClient.getInstance().create(FriendApi::class.java)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_forward_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recyclerView)
        progressBar = view.findViewById(R.id.progressBar)
        tvEmpty = view.findViewById(R.id.tvEmpty)
        view.findViewById<android.widget.EditText?>(R.id.etSearch)?.apply {
            hint = "搜索好友"
            addTextChangedListener(object : android.text.TextWatcher {
                override fun afterTextChanged(s: android.text.Editable?) {
                    filterQuery = s?.toString()?.trim().orEmpty()
                    applyFilterAndUpdate()
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
        }
        adapter = ForwardFriendAdapter { friend ->
            val id = friend.friendUser.userID
            if (multiSelectEnabled) {
                val added = toggleSelection(id)
                // toggleSelection returns true for both a removal and an addition, so the refresh
                // and callback run either way. False means the cap refused the addition and
                // nothing changed.
                if (added) {
                    adapter.setSelectedIDs(selectedIDs)
                    onSelectionChanged?.invoke() // 通知选择变化
                }
                added
            } else {
                // Single-select mode replaces the whole set with one ID, or empties it when the
                // selected friend is tapped again. It skips the cap check
                // and does not call onFriendSelected/onFriendDeselected on the activity.
                val wasSelected = selectedIDs.contains(id)
                selectedIDs.clear()
                if (!wasSelected) selectedIDs.add(id)
                adapter.setSelectedIDs(selectedIDs)
                onSelectionChanged?.invoke() // 通知选择变化
                true
            }
        }
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        loadData()
    }

    /** 设置是否启用多选模式 */
    fun setMultiSelectEnabled(multi: Boolean) {
        // The mode is read on every tap. Switching it does not clear what is already selected.
        this.multiSelectEnabled = multi
    }

    /** 返回当前选中的好友用户ID列表 */
    fun getSelectedUserIDs(): List<String> = selectedIDs.toList()

    /** 返回当前选中的好友完整信息列表 */
    fun getSelectedItems(): List<Friend> {
        // The result follows the order of the loaded list, not the order of selection. Selected
        // IDs missing from the loaded list are left out.
        val selectedSet = selectedIDs.toSet()
        return items.filter { selectedSet.contains(it.friendUser.userID) }
    }

    private fun toggleSelection(userID: String): Boolean {
        // Removal never checks the cap. Only an addition can be refused.
        return if (selectedIDs.contains(userID)) {
            selectedIDs.remove(userID)
            // 通知Activity处理取消选中
            val activity = activity as? ForwardMessageActivity
            com.example.dkchat.utils.FileLogger.d("ForwardFriend", "取消选中好友: $userID, 调用 onFriendDeselected")
            activity?.onFriendDeselected(userID)
            true
        } else {
            // 检查总选择数量限制
            val activity = activity as? ForwardMessageActivity
            // The cap counts selections across the whole activity, not just this tab. With 10
            // already chosen, the 11th is refused with a toast. If the host is not
            // ForwardMessageActivity, no cap applies and no hooks are called.
            if (activity != null && activity.getTotalSelectedCount() >= 10) {
                // 达到最大选择数量，显示提示
                com.example.dkchat.utils.ToastUtils.showToast(
                    activity,
                    "最多只能选择10个会话/好友"
                )
                return false
            }
            
            selectedIDs.add(userID)
            // 通知Activity处理选中
            com.example.dkchat.utils.FileLogger.d("ForwardFriend", "选中好友: $userID, 调用 onFriendSelected")
            activity?.onFriendSelected(userID)
            true
        }
    }

    private fun loadData() {
        progressBar.visibility = View.VISIBLE
        tvEmpty.visibility = View.GONE
        // Page 1 with size 9999 asks for the whole friend list in one request.
        friendApi.getFriendList(1, 9999).enqueue(object : Callback<FriendListResponse> {
            override fun onResponse(call: Call<FriendListResponse>, response: Response<FriendListResponse>) {
                progressBar.visibility = View.GONE
                if (response.isSuccessful) {
                    val body = response.body()
                    // A null body or missing data or friends gives an empty list, which shows
                    // "暂无好友".
                    val list = body?.data?.friends.orEmpty()
                    // The list is replaced wholesale while selectedIDs is left as is, so
                    // selections survive a reload.
                    items.clear()
                    items.addAll(list)
                    // Re-applies the current search text to the fresh data.
                    applyFilterAndUpdate()
                    // The empty message depends on the full list, not on the filtered result.
                    tvEmpty.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
                    tvEmpty.text = if (items.isEmpty()) "暂无好友" else ""
                } else {
                    tvEmpty.visibility = View.VISIBLE
                    tvEmpty.text = "加载好友失败: ${response.code()}"
                    com.example.dkchat.utils.FileLogger.e("ForwardFriend", "加载好友失败: ${response.code()} ${response.message()}")
                }
            }

            override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {
                progressBar.visibility = View.GONE
                tvEmpty.visibility = View.VISIBLE
                tvEmpty.text = "加载好友失败"
                com.example.dkchat.utils.FileLogger.e("ForwardFriend", "加载好友失败: ${t.message}")
            }
        })
    }

    /** 对外刷新好友列表 */
    fun reload() {
        // Any exception thrown while starting the load is discarded, such as unset lateinit views
        // before onViewCreated. Errors inside the callbacks are not covered.
        try { loadData() } catch (_: Exception) {}
    }

    private fun applyFilterAndUpdate() {
        // The search watcher is attached before the adapter is assigned, so filtering waits until
        // the adapter exists.
        if (!this::adapter.isInitialized) return
        val q = filterQuery
        val filtered = if (q.isBlank()) items else items.filter { f ->
            val name = (if (f.friendUser.remarkName.isNotEmpty()) f.friendUser.remarkName else f.friendUser.nickname)
            val uid = f.friendUser.userID
            // Case-insensitive substring match on either the display name or the userID.
            name.lowercase().contains(q.lowercase()) || uid.lowercase().contains(q.lowercase())
        }
        adapter.setItems(filtered)
    }

    /** 自动选中指定用户 */
    fun autoSelectUser(userID: String) {
        // Selecting an ID that is already selected does nothing and fires no callback.
        if (!selectedIDs.contains(userID)) {
            // 检查总选择数量限制
            val activity = activity as? ForwardMessageActivity
            // Unlike a tap, this only logs when the cap is reached. It also does not call
            // onFriendSelected on the activity.
            if (activity != null && activity.getTotalSelectedCount() >= 10) {
                com.example.dkchat.utils.FileLogger.d("ForwardFriend", "已达到最大选择数量，无法自动选中好友")
                return
            }
            
            selectedIDs.add(userID)
            // The ID is stored even before the view exists. Only the visual refresh is skipped.
            if (this::adapter.isInitialized) {
                adapter.setSelectedIDs(selectedIDs)
                // 刷新对应位置的item
                val position = items.indexOfFirst { it.friendUser.userID == userID }
                if (position != -1) {
                    adapter.notifyItemChanged(position)
                }
            }
            onSelectionChanged?.invoke() // 通知选择变化
        }
    }

    /** 自动取消选中指定用户 */
    fun autoDeselectUser(userID: String) {
        // Deselecting an ID that is not selected does nothing and fires no callback. Like
        // autoSelectUser, this does not notify the activity's deselect hook.
        if (selectedIDs.contains(userID)) {
            selectedIDs.remove(userID)
            if (this::adapter.isInitialized) {
                adapter.setSelectedIDs(selectedIDs)
                // 刷新对应位置的item
                val position = items.indexOfFirst { it.friendUser.userID == userID }
                if (position != -1) {
                    adapter.notifyItemChanged(position)
                }
            }
            onSelectionChanged?.invoke() // 通知选择变化
        }
    }
}
