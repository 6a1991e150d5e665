/*
 * Tracks whether the app is in the foreground or background through activity lifecycle callbacks
 * and posts each change, with the current page name, to the client-status endpoint. Status changes
 * and manual triggers enqueue a snapshot, and only the enqueue that makes the queue non-empty
 * schedules processing. Processing sends just the newest snapshot and drops the rest. All timing
 * runs on the main-thread handler, and gesture activity or an in-flight request pushes processing
 * back rather than dropping it.
 */
package com.example.dkchat.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.example.dkchat.DKChatApplication
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.ReportClientStatusReq
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ClientMonitor : Application.ActivityLifecycleCallbacks {

    private const val TAG = "ClientMonitor"

    private var currentStatus = 0   // 0未知，1后台，2前台
    /**
     * Number of started but not yet stopped activities; background is reported only when it falls
     * to zero.
     */
    private var activeActivityCount = 0
    private var initialized = false

    var currentPage = "other"
        private set

    internal val reportQueue = mutableListOf<ReportClientStatusReq>()
    // 手势监控状态：当有手势时延迟状态上报
    private var isGestureActive = false
    private val mainHandler = Handler(Looper.getMainLooper())
    private val clearGestureRunnable = Runnable { isGestureActive = false }

    /** 初始化 */
    fun init(app: Application) {
        if (initialized) return
        app.registerActivityLifecycleCallbacks(this)
        // 会话开始时已启动的 Activity 也计入，其停止时不误报后台
        activeActivityCount = (app as? DKChatApplication)?.startedActivityCount ?: 0
        initialized = true
        FileLogger.i(TAG, "初始化原生客户端监控")
    }

    /** 销毁 */
    fun destroy(app: Application) {
        if (!initialized) return
        app.unregisterActivityLifecycleCallbacks(this)
        reportQueue.clear()
        isReporting = false
        isGestureActive = false
        initialized = false
        activeActivityCount = 0
        currentStatus = 0
        FileLogger.i(TAG, "销毁原生客户端监控")
    }

    /** 手动设置当前页面 */
    fun updateCurrentPage(page: String) {
        if (currentPage != page) {
            FileLogger.d(TAG, "页面更新: 旧=${currentPage}, 新=${page}")
            currentPage = page
            // 页面变化可能伴随状态变化，由Lifecycle回调处理，此处仅更新
        }
    }

    /** 设置手势活跃状态 */
    fun setGestureActive(active: Boolean) {
        isGestureActive = active
        // Cancels any pending clear first, so setting true soon after false is not undone by the
        // earlier scheduled clear.
        mainHandler.removeCallbacks(clearGestureRunnable)
        if (!active) {
            // 5秒后再次清除手势活跃状态
            mainHandler.postDelayed(clearGestureRunnable, 5000)
        }
    }

    /** 手动触发一次状态上报（强制加入队列）*/
    fun triggerStatusReport() {
        queueStatusReport()
    }

    // ---------------------- 内部状态管理 ----------------------
    internal var isReporting = false

    private fun updateStatus(isForeground: Boolean) {
        val newStatus = if (isForeground) 2 else 1
        // Repeated foreground calls from onActivityStarted and onActivityResumed stop here, so
        // only real transitions queue a report.
        if (currentStatus != newStatus) {
            val desc = if (newStatus == 2) "前台" else "后台"
            FileLogger.d(TAG, "状态更新: 旧=${currentStatus}, 新=${newStatus}, 描述=${desc}, 页面=${currentPage}")
            currentStatus = newStatus
            queueStatusReport()
        }
    }

    private fun queueStatusReport() {
        val dto = ReportClientStatusReq(
            clientStatus = currentStatus,
            currentPage = currentPage,
            timestamp = System.currentTimeMillis()
        )
        reportQueue.add(dto)
        // Later entries only append, and the run already scheduled picks the newest; e.g.
        // foreground queued, then background within 3 s gives two entries and one send, of the
        // background entry, when the 3 s timer fires.
        if (reportQueue.size == 1) {
            // 第一次入队，确保处理：后台立即处理，前台延迟3秒
            if (currentStatus == 1) {
                processReportQueue()
            } else {
                mainHandler.postDelayed({ processReportQueue() }, 3000)
            }
        }
    }

    private fun processReportQueue() {
        if (isReporting) return
        if (reportQueue.isEmpty()) return
        // 检查手势是否活跃，若活跃则延迟
        if (isGestureActive) {
            FileLogger.d(TAG, "手势活跃，延迟状态上报")
            mainHandler.postDelayed({ processReportQueue() }, 3000)
            return
        }
        isReporting = true

        // 取队列中最后一个状态（最新）
        val lastDto = reportQueue.last()
        // Clearing here means entries queued while the request is in flight start a new batch,
        // picked up by the callbacks.
        reportQueue.clear()

        // 登录页和用户协议页不上报
        if (currentPage == "LoginActivity" || currentPage == "PrivacyWebViewActivity") {
            FileLogger.d(TAG, "${currentPage}，跳过状态上报")
            isReporting = false
            return
        }

        val url = "/app/user/reportClientStatus"
        FileLogger.d(TAG, "准备上报状态: 接口=$url, 方法=POST, 数据=$lastDto")

        // 在请求前，确保 RetrofitClient 已设置用户令牌
        try {
            val currentUser = UserManager.getCurrentUser(DKChatApplication.instance)
            // A missing user or an empty token leaves RetrofitClient's existing token in place,
            // and any exception here is ignored so the report still goes out.
            val userToken = currentUser?.token ?: ""
            if (userToken.isNotEmpty()) RetrofitClient.setUserToken(userToken)
        } catch (e: Exception) {
        }

        // 使用 Retrofit 上报
        try {
            RetrofitClient.api.reportClientStatus(lastDto)
                .enqueue(object : Callback<BaseResponse<Map<String, Any>>> {
                    override fun onResponse(call: Call<BaseResponse<Map<String, Any>>>, response: Response<BaseResponse<Map<String, Any>>>) {
                        FileLogger.i(TAG, "状态上报完成: http=${response.code()}")
                        // Any HTTP response, success or error, clears the flag, and leftover
                        // entries are retried 2 s later.
                        isReporting = false
                        if (reportQueue.isNotEmpty()) {
                            mainHandler.postDelayed({ processReportQueue() }, 2000)
                        }
                    }

                    override fun onFailure(call: Call<BaseResponse<Map<String, Any>>>, t: Throwable) {
                        FileLogger.e(TAG, "状态上报失败: ${t.message}")
                        isReporting = false
                        if (reportQueue.isNotEmpty()) {
                            mainHandler.postDelayed({ processReportQueue() }, 2000)
                        }
                    }
                })
        } catch (e: Exception) {
            // A synchronous exception from building or enqueueing the call is handled the same way
            // as onFailure.
            FileLogger.e(TAG, "状态上报异常: ${e.message}")
            isReporting = false
            if (reportQueue.isNotEmpty()) {
                mainHandler.postDelayed({ processReportQueue() }, 2000)
            }
        }
    }

    // ---------------------- ActivityLifecycleCallbacks ----------------------
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {
        activeActivityCount++
        updateStatus(true)
    }
    override fun onActivityResumed(activity: Activity) {
        val pageName = activity.javaClass.simpleName
        updateCurrentPage(pageName)
        updateStatus(true) // 确保前台
    }
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so a stop for an activity not counted at init cannot drive the count
        // negative.
        activeActivityCount = (activeActivityCount - 1).coerceAtLeast(0)
        // A stop during a configuration change such as rotation is not reported as background,
        // since the recreated activity starts again.
        if (activeActivityCount == 0 && !activity.isChangingConfigurations) {
            updateStatus(false)
        }
    }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
