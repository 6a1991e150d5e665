/*
 * Reacts to friend-application events from the IM SDK. For a new application, it drops blacklisted
 * senders and applications addressed to someone else. It plays a sound unless the sender's banner
 * is suppressed or already showing. Then, on the main thread, it refreshes the contacts or
 * new-friends screen and shows a request banner. For an accepted application, it refreshes the
 * contacts screen and can hide the non-friend banner in an open chat. Deleted and rejected events
 * are ignored. All work is wrapped so that exceptions are logged or swallowed and never reach the
 * SDK.
 */
package com.example.dkchat.im

import android.os.Handler
import android.os.Looper
import com.example.dkchat.ui.view.InAppBanner
import com.example.dkchat.utils.FileLogger
import io.openim.android.sdk.listener.OnFriendshipListener
import io.openim.android.sdk.models.FriendApplicationInfo

/**
 * 好友关系监听器
 */
class OpenIMFriendshipListener : OnFriendshipListener {
    
    override fun onFriendApplicationAdded(u: FriendApplicationInfo) {
        try {
            // A null sender becomes "" before the blacklist check.
            val from = u.fromUserID ?: ""
            if (OpenIMInitializer.isInBlacklist(from)) {
                FileLogger.w("OpenIMInitializer", "忽略黑名单用户的好友申请: from=${from}")
                return
            }
            val me = OpenIMInitializer.loginUserID
            val to = u.toUserID ?: ""
            // Logging happens before the recipient check, so every non-blacklisted application is
            // logged, even ones addressed to another user.
            FileLogger.i("OpenIMInitializer", "新增好友申请: from=${u.fromUserID} to=${to} reqMsg=${u.reqMsg}")
            // Stops when no user is logged in, or when the application's target differs from the
            // logged-in user.
            if (me.isEmpty() || me != to) return

            // 新的好友申请提示音
            try {
                // 横幅被抑制或正在显示时不播放提示音；检查出错时照常播放
                val suppressed = try {
                    InAppBanner.isSuppressed(from) || InAppBanner.isShowing(from)
                } catch (_: Exception) { false }
                if (suppressed) {
                    FileLogger.i("OpenIMInitializer", "好友申请提示音被抑制: from=${from}")
                } else {
                    OpenIMInitializer.playNotificationSound(OpenIMInitializer.application, false)
                }
            } catch (e: Exception) {
                FileLogger.e("OpenIMInitializer", "播放好友申请提示音失败: ${e.message}")
            }

            // 主线程刷新通讯录与申请徽标，并弹出好友申请横幅
            Handler(Looper.getMainLooper()).post {
                // The weak reference may already be cleared, which gives null here.
                val cur = OpenIMInitializer.currentActivityRef?.get()
                // 若在通讯录（MainActivity），刷新列表与角标
                if (cur is com.example.dkchat.MainActivity) {
                    try {
                        // The method is looked up reflectively on the activity's runtime class and
                        // made accessible before it is invoked.
                        val m = cur.javaClass.getDeclaredMethod("refreshFriendsIfVisible")
                        m.isAccessible = true
                        m.invoke(cur)
                        FileLogger.i("OpenIMInitializer", "已在通讯录页刷新好友列表与申请角标")
                    } catch (e: Exception) {
                        FileLogger.e("OpenIMInitializer", "刷新通讯录页失败: ${e.message}")
                    }
                }
                // 若在新朋友列表页面，刷新申请列表
                if (cur is com.example.dkchat.AddFriendActivity) {
                    // A failed refresh of the applications list is ignored.
                    try { cur.refreshApplications() } catch (_: Exception) {}
                }
                // 显示好友申请横幅，附带来源昵称与头像
                try {
                    val firstName = u.fromNickname ?: ""
                    val faceURL = u.fromFaceURL ?: ""
                    // Falls back to getCurrentActivity when the weak reference is empty. If both
                    // are null, no banner is shown.
                    val showTarget = cur ?: OpenIMInitializer.getCurrentActivity()
                    if (showTarget != null) {
                        InAppBanner.showFriendRequest(showTarget, from, firstName, faceURL)
                    }
                } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            FileLogger.e("OpenIMInitializer", "处理新增好友申请异常: ${e.message}")
        }
    }

    override fun onFriendApplicationAccepted(u: FriendApplicationInfo) {
        try {
            // 好友申请通过后，在主线程刷新通讯录
            Handler(Looper.getMainLooper()).post {
                // This path takes the activity from getCurrentActivity rather than from the weak
                // reference used for new applications.
                val cur = OpenIMInitializer.getCurrentActivity()
                if (cur is com.example.dkchat.MainActivity) {
                    try {
                        // 直接调用主页刷新逻辑（已在主线程）
                        cur.refreshFriendsIfVisible()
                        FileLogger.i("OpenIMInitializer", "好友申请已同意，已触发通讯录刷新")
                    } catch (e: Exception) {
                        FileLogger.e("OpenIMInitializer", "触发通讯录刷新失败: ${e.message}")
                    }
                }
                // 同步解除非好友横幅：若处于与该好友的聊天页，隐藏“对方还不是您的好友”提示
                if (cur is com.example.dkchat.ChatActivity) {
                    try {
                        // 使用反射读取 handleResult，读取失败时按 0 处理
                        val handleResult = try {
                            // 优先尝试 getHandleResult 方法
                            val m = u.javaClass.getMethod("getHandleResult")
                            // A non-Int return value becomes 0 through the safe cast.
                            m.invoke(u) as? Int ?: 0
                        } catch (_: Exception) {
                            // 回退到字段访问
                            try {
                                val f = u.javaClass.getDeclaredField("handleResult")
                                f.isAccessible = true
                                f.get(u) as? Int ?: 0
                            } catch (_: Exception) { 0 }
                        }
                        // Only a result of 1 hides the banner. Any other value, including the 0
                        // fallback, leaves it shown.
                        if (handleResult == 1) {
                            val fromId = u.fromUserID ?: ""
                            val toId = u.toUserID ?: ""
                            // 按来源与目标分别尝试隐藏
                            if (fromId.isNotEmpty()) cur.hideNonFriendBannerIfPeer(fromId)
                            if (toId.isNotEmpty()) cur.hideNonFriendBannerIfPeer(toId)
                        }
                    } catch (_: Exception) { /* ignore */ }
                }
            }
        } catch (e: Exception) {
            FileLogger.e("OpenIMInitializer", "处理好友申请通过回调异常: ${e.message}")
        }
    }

    /**
     * Deleted applications trigger no UI refresh.
     */
    override fun onFriendApplicationDeleted(u: FriendApplicationInfo) {}

    /**
     * Rejected applications trigger no UI refresh.
     */
    override fun onFriendApplicationRejected(u: FriendApplicationInfo) {}
}
