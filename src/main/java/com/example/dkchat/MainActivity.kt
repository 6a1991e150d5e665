package com.example.dkchat

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.example.dkchat.databinding.ActivityMainBinding
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.service.IMForegroundService
import com.example.dkchat.utils.ClientMonitor
import com.example.dkchat.utils.UserManager
import com.example.dkchat.work.HeartbeatManager
import io.openim.android.sdk.models.ConversationInfo

/**
 * 主页：底部导航切换 会话 / 通讯录 / 发现 / 我的
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private val tabs = linkedMapOf<Int, Fragment>()
    private var currentTabId = R.id.navigation_conversation

    // 会话总未读数显示在会话页签的角标上
    private val unreadListener = object : ConversationEvents.Listener {
        override fun onNewConversations(list: List<ConversationInfo>) {}
        override fun onConversationsChanged(list: List<ConversationInfo>, changeType: ConversationEvents.ChangeType) {}
        override fun onSyncStart() {}
        override fun onSyncFinish() {}
        override fun onTotalUnreadChanged(count: Int) {
            runOnUiThread {
                val badge = binding.bottomNavigation.getOrCreateBadge(R.id.navigation_conversation)
                badge.number = count
                badge.isVisible = count > 0
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 复用重建后仍在的 Fragment，避免重复添加
        tabs[R.id.navigation_conversation] = findTab("conversation") ?: ConversationFragment()
        tabs[R.id.navigation_friends] = findTab("friends") ?: FriendsFragment.newInstance()
        tabs[R.id.navigation_explore] = findTab("explore") ?: ExploreFragment()
        tabs[R.id.navigation_profile] = findTab("profile") ?: ProfileFragment()
        if (savedInstanceState == null) {
            val tx = supportFragmentManager.beginTransaction()
            tabs.forEach { (id, fragment) ->
                tx.add(R.id.fragment_container, fragment, tagOf(id))
                if (id != currentTabId) tx.hide(fragment)
            }
            tx.commitNow()
        }

        binding.bottomNavigation.setOnItemSelectedListener { item ->
            showTab(item.itemId)
            true
        }
        ConversationEvents.addListener(unreadListener)

        // 登录后（含启动时已有登录态）进入主页：心跳、客户端状态上报、推送 token 上报
        HeartbeatManager.getInstance().startHeartbeat(this)
        ClientMonitor.init(application)
        UserManager.uploadPushToken(this)
    }

    override fun onStart() {
        super.onStart()
        // 前台服务只能在应用位于前台时启动
        IMForegroundService.start(this)
    }

    private fun findTab(tag: String): Fragment? = supportFragmentManager.findFragmentByTag(tag)

    private fun tagOf(id: Int): String = when (id) {
        R.id.navigation_friends -> "friends"
        R.id.navigation_explore -> "explore"
        R.id.navigation_profile -> "profile"
        else -> "conversation"
    }

    private fun showTab(id: Int) {
        val target = tabs[id] ?: return
        val tx = supportFragmentManager.beginTransaction()
        tabs.values.forEach { if (it !== target) tx.hide(it) }
        tx.show(target).commit()
        currentTabId = id
    }

    fun isConversationFragmentVisible(): Boolean = currentTabId == R.id.navigation_conversation

    /**
     * 通讯录页可见时刷新好友列表与新朋友角标
     */
    fun refreshFriendsIfVisible() {
        val friends = tabs[R.id.navigation_friends] as? FriendsFragment ?: return
        if (currentTabId == R.id.navigation_friends && friends.isAdded) friends.refresh()
    }

    fun updateFriendsMenuBadge(show: Boolean) {
        binding.bottomNavigation.getOrCreateBadge(R.id.navigation_friends).isVisible = show
    }

    override fun onDestroy() {
        ConversationEvents.removeListener(unreadListener)
        super.onDestroy()
    }
}
