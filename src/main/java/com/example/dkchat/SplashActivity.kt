/*
 * Shows the launch splash screen and, after a short delay, routes the user to login, the main
 * screen or the app-lock flow. In onCreate, a runnable posted to the decor view styles the system
 * bars for the dark background, and a second runnable on a main-thread Handler calls
 * checkLoginStatusAndNavigate after 1500 ms. That method reads the stored user through UserManager
 * and starts an OpenIM login in the background without waiting for it. It then checks the app-lock
 * preference and AppLockManager, picks the next screen and starts a background token check. Both
 * runnables are kept in fields so onDestroy can cancel them if the activity dies first.
 * preloadFriendList can fetch the whole friend list into the FriendUtils cache and reports success
 * or failure through its callback.
 */
package com.example.dkchat

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.dkchat.api.FriendApi
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.FriendListResponse
import com.example.dkchat.ui.AppLockVerifyActivity
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.FriendUtils
import com.example.dkchat.utils.UserManager
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SplashActivity : AppCompatActivity() {
    val TAG = "SplashActivity"
    /**
     * Bound to the main looper, so the delayed navigation runs on the UI thread, where starting
     * activities and showing dialogs is allowed.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so onDestroy can remove this callback from the decor view if it has not run yet.
     */
    private var decorViewRunnable: Runnable? = null
    /**
     * Holds the delayed navigation step; onDestroy removes it so navigation never fires after the
     * activity is destroyed.
     */
    private var delayedRunnable: Runnable? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 不是任务栈根时直接结束
        if (!isTaskRoot) {
            val intent = intent
            val action = intent.action
            if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                finish()
                return
            }
            finish()
            return
        }
        
        FileLogger.d(TAG, "onCreate")
        
        // 系统栏及背景使用的颜色
        val backgroundColor = Color.parseColor("#121A2F")
        
        // 检测Android版本
        val sdkInt = Build.VERSION.SDK_INT
        FileLogger.d(TAG, "当前系统版本: SDK_INT=$sdkInt, RELEASE=${Build.VERSION.RELEASE}")
        
        // 设置布局
        setContentView(R.layout.activity_splash)
        
        // 延迟设置系统栏，确保在布局完成后设置
        decorViewRunnable = Runnable {
            try {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            // 强制设置根布局背景色
            try {
                findViewById<View>(R.id.rootLayout)?.setBackgroundColor(backgroundColor)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
            // Android 15+ (API 35+) 使用新的 Edge-to-Edge API
            if (Build.VERSION.SDK_INT >= 35) {
                FileLogger.d(TAG, "使用 Android 15+ Edge-to-Edge 模式处理")
                
                // 使用 WindowCompat 来支持 Edge-to-Edge
                WindowCompat.setDecorFitsSystemWindows(window, false)
                
                // 设置系统栏为透明
                window.statusBarColor = Color.TRANSPARENT
                window.navigationBarColor = Color.TRANSPARENT
                
                // 设置DecorView背景色
                window.decorView.setBackgroundColor(backgroundColor)
                
                // 设置内容视图的背景色
                try {
                    window.decorView.findViewById<View>(android.R.id.content)?.setBackgroundColor(backgroundColor)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                FileLogger.d(TAG, "使用传统方式处理 (SDK < 35)")
                // Android 14 或更早版本使用传统方式
                window.statusBarColor = backgroundColor
                window.navigationBarColor = backgroundColor
            }
            
            // 设置状态栏和导航栏图标颜色为白色（因为背景是深色）
            val windowInsetsController = WindowInsetsControllerCompat(
                window,
                window.decorView
            )
            windowInsetsController.isAppearanceLightStatusBars = false
            windowInsetsController.isAppearanceLightNavigationBars = false
            
            FileLogger.d(TAG, "系统栏颜色设置完成: statusBarColor=${window.statusBarColor}, navigationBarColor=${window.navigationBarColor}")
        }
        
        // The non-null assertion holds because the field was assigned just above.
        window.decorView.post(decorViewRunnable!!)
        
        // 设置slogan1文字
        findViewById<TextView>(R.id.tvSlogan1)?.text = "每天都在, 保持联系"
        
        FileLogger.d(TAG, "显示Toast")
        
        FileLogger.d(TAG, "设置启动页显示时间")
        // 启动页展示一段时间后检查登录状态
        delayedRunnable = Runnable {
            FileLogger.d(TAG, "启动页展示完成，开始检查登录状态")
            checkLoginStatusAndNavigate()
        }
        // The splash stays visible for 1500 ms before the login check runs. If the activity is
        // destroyed first, onDestroy cancels this callback.
        handler.postDelayed(delayedRunnable!!, 1500)
    }

    /**
     * Picks the next screen in a fixed order. With no login, it goes to LoginActivity. With a user
     * but no imToken, it logs out and goes to LoginActivity. Otherwise it starts the IM login,
     * then opens MainActivity, the lock verify screen or the lockout dialog, and finishes. Any
     * exception in this sequence falls back to LoginActivity.
     */
    private fun checkLoginStatusAndNavigate() {
        try {
            // 检查用户是否已登录
            val isLoggedIn = UserManager.isLoggedIn(this)
            FileLogger.d(TAG, "UserManager.isLoggedIn检查结果: $isLoggedIn")
            
            // 获取用户信息用于调试
            val user = UserManager.getCurrentUser(this)
            if (user == null) {
                FileLogger.d(TAG, "获取用户信息失败: currentUser为null")
            } else {
                FileLogger.d(TAG, "获取用户信息成功: account=${user.account}")
                FileLogger.d(TAG, "token存在: ${!user.token.isNullOrEmpty()}")
                if (!user.token.isNullOrEmpty()) {
                    FileLogger.d(TAG, "token长度: ${user.token.length}")
                }
                FileLogger.d(TAG, "tokenExpires=${user.jwtExpiresAtForDay}, 当前时间=${System.currentTimeMillis() / 1000}")
            }
            
            if (!isLoggedIn) {
                // 用户未登录，跳转到登录页面
                FileLogger.d(TAG, "用户未登录，跳转到登录页")
                val intent = Intent(this, LoginActivity::class.java)
                startActivity(intent)
                FileLogger.d(TAG, "结束Activity")
                finish()
                return
            }

            // 用户已登录，准备后台自动登录IM（仅使用本地IM票据）
            FileLogger.d(TAG, "用户已登录，准备后台自动登录 OpenIM")
            user?.let { u ->
                val uid = u.account
                val tok = u.imToken
                // A missing IM token stops the flow here, so the app-lock and MainActivity steps
                // never run for such a user.
                if (tok.isNullOrEmpty()) {
                    FileLogger.w(TAG, "本地imToken缺失，直接跳转登录页以写入IM凭证")
                    // imToken缺失，清除登录状态并跳转登录页
                    UserManager.logout(this, null, false)
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                    return
                }
                FileLogger.i(TAG, "自动IM登录: userID=$uid tokenLen=${tok.length}")
                
                // tok is already known to be non-empty after the return above, so in practice only
                // an empty account leads to the skip branch.
                if (uid.isNotEmpty() && tok.isNotEmpty()) {
                    try {
                        // 确保 OpenIM 已初始化
                        OpenIMInitializer.init(application)
                    } catch (_: Exception) { /* 已初始化则忽略 */ }
                    
                    val weakThis = WeakReference(this)
                    // The login runs asynchronously and its result is only logged. Navigation
                    // below does not wait for it, and the weak reference keeps the callback from
                    // holding the activity.
                    OpenIMInitializer.login(uid, tok) { ok, code, msg ->
                        if (weakThis.get() == null) return@login // Activity已被回收
                        FileLogger.i(TAG, "自动IM登录结果: ok=$ok code=$code msg=$msg")
                    }
                } else {
                    FileLogger.w(TAG, "自动IM登录略过: 本地imToken或userID缺失")
                }
            } ?: run {
                FileLogger.w(TAG, "自动IM登录略过: currentUser为null")
            }

            // 首先检查应用锁状态
            var appLockEnabled = false
            try {
                val prefs = getSharedPreferences("app_lock_prefs", Context.MODE_PRIVATE)
                appLockEnabled = prefs.getBoolean("app_lock_enabled", false)
                FileLogger.d(TAG, "从app_lock_prefs获取应用锁状态: $appLockEnabled")
            } catch (e: Exception) {
                FileLogger.w(TAG, "获取应用锁状态失败: ${e.message}")
                // 获取失败时，仅在验证页面位于栈顶时视为需要验证
                val isVerifyingActivityRunning = try {
                    val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                    val runningTasks = activityManager.getRunningTasks(1)
                    if (runningTasks.isNotEmpty()) {
                        val topActivity = runningTasks[0].topActivity
                        topActivity?.className == "com.example.dkchat.ui.AppLockVerifyActivity"
                    } else {
                        false
                    }
                } catch (ex: Exception) {
                    false
                }
                appLockEnabled = isVerifyingActivityRunning
                if (isVerifyingActivityRunning) {
                    FileLogger.d(TAG, "检测到验证页面正在运行，假设需要验证")
                }
            }
            
            // 检查是否正在验证应用锁
            val isVerifyingAppLock = (application as? DKChatApplication)?.let { app ->
                try {
                    val field = app.javaClass.getDeclaredField("isVerifyingAppLock")
                    field.isAccessible = true
                    (field.get(app) as? AtomicBoolean)?.get() ?: false
                } catch (e: Exception) {
                    FileLogger.w(TAG, "获取应用锁验证状态失败: ${e.message}")
                    false
                }
            } ?: false
            
            FileLogger.d(TAG, "应用锁是否开启: $appLockEnabled, 是否正在验证: $isVerifyingAppLock")
            
            // 如果没有开启应用锁，直接进入主页
            if (!appLockEnabled && !isVerifyingAppLock) {
                FileLogger.d(TAG, "准备启动MainActivity")
                val mainIntent = Intent(this, MainActivity::class.java).apply {
                    // 在新任务中启动，并清除其上的Activity
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                FileLogger.d(TAG, "准备启动MainActivity: $mainIntent")
                startActivity(mainIntent)
                FileLogger.d(TAG, "MainActivity已启动")
            } else {
                FileLogger.d(TAG, "需要等待应用锁验证或正在验证中，不启动MainActivity")
                try {
                    // 如果已开启应用锁，使用统一的AppLockManager处理验证流程
                    val appLockManager = AppLockManager.getInstance(this)
                    
                    // 检查是否因错误次数过多而被锁定
                    if (appLockManager.isLockedOut()) {
                        val remainingMillis = appLockManager.getLockoutRemainingMillis()
                        // Rounds up to whole minutes. For example, 90,000 ms gives (90,000 +
                        // 59,999) / 60,000 = 2, and 0 ms gives 0, which maxOf below raises to 1.
                        val remainingMinutes = ((remainingMillis + 60 * 1000 - 1) / (60 * 1000)).toInt() // 向上取整
                        // 确保至少显示1分钟
                        val displayMinutes = maxOf(1, remainingMinutes)
                        
                        // 显示对话框
                        AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("尝试次数过多，请在${displayMinutes}分钟后再试")
                            .setPositiveButton("确认") { _, _ ->
                                // 退出应用
                                finishAffinity()
                            }
                            .setCancelable(false)
                            .show()
                    } else {
                        // 如果正在验证中，不需要再次启动验证Activity
                        if (!isVerifyingAppLock) {
                            // 检查验证页面是否已经在运行
                            var isVerifyActivityRunning = false
                            try {
                                val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                                val runningTasks = activityManager.getRunningTasks(1)
                                if (runningTasks.isNotEmpty()) {
                                    val topActivity = runningTasks[0].topActivity
                                    val topActivityClassName = topActivity?.className ?: ""
                                    isVerifyActivityRunning = topActivityClassName == "com.example.dkchat.ui.AppLockVerifyActivity"
                                }
                            } catch (e: Exception) {
                                // 获取任务信息失败时按未运行处理
                            }
                            
                            // 如果验证页面还没运行，则启动验证页面
                            if (!isVerifyActivityRunning) {
                                val verifyIntent = Intent(this, AppLockVerifyActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                }
                                startActivity(verifyIntent)
                            }
                        }
                    }
                } catch (e: Exception) {
                    FileLogger.e(TAG, "处理应用锁验证入口失败: ${e.message}")
                }
            }
            
            // 关闭启动页（锁定提示对话框显示时保留）
            try {
                if (!AppLockManager.getInstance(this).isLockedOut()) {
                    finish()
                }
            } catch (e: Exception) {
                finish()
            }
            
            // 在后台验证token
            FileLogger.d(TAG, "后台开始验证token")
            val weakThis = WeakReference(this)
            // This runs after navigation has been decided and uses the application context, so it
            // does not depend on the finishing activity. Its result is only logged here.
            UserManager.verifyUserToken(this.applicationContext) { isValid ->
                // 检查Activity是否还存在
                if (weakThis.get() == null) return@verifyUserToken
                
                FileLogger.d(TAG, "后台token验证结果: $isValid")
            }
        } catch (e: Exception) {
            FileLogger.e(TAG, "检查登录状态时发生异常: ${e.message}")
            e.printStackTrace()
            // 发生异常时，跳转到登录页面，确保用户能重新登录
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
    
    override fun onStart() {
        super.onStart()
        FileLogger.d(TAG, "onStart")
    }
    
    override fun onResume() {
        super.onResume()
        FileLogger.d(TAG, "onResume")
    }
    
    override fun onPause() {
        super.onPause()
        FileLogger.d(TAG, "onPause")
    }
    
    override fun onStop() {
        super.onStop()
        FileLogger.d(TAG, "onStop")
    }

    /**
     * Removes both runnables and then clears everything else queued on the handler. Without this,
     * a pending navigation could start activities after the splash is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        FileLogger.d(TAG, "onDestroy")
        // 清理handler runnable，防止内存泄漏
        decorViewRunnable?.let { window.decorView.removeCallbacks(it) }
        decorViewRunnable = null
        delayedRunnable?.let { handler.removeCallbacks(it) }
        delayedRunnable = null
        // 移除handler中所有Runnable和消息
        handler.removeCallbacksAndMessages(null)
        System.gc()
    }

    /**
     * 预加载好友列表
     */
    private fun preloadFriendList(callback: (Boolean) -> Unit) {
        FileLogger.d(TAG, "开始预加载好友列表...")
        val currentUser = UserManager.getCurrentUser(this)
        if (currentUser == null || currentUser.token.isEmpty()) {
            FileLogger.e(TAG, "用户未登录或Token为空，无法预加载好友列表")
            callback(false)
            return
        }


        val apiService = RetrofitClient.getInstance().create(FriendApi::class.java)
        // The token is given to RetrofitClient before the request is enqueued.
        RetrofitClient.setUserToken(currentUser.token)
        FileLogger.d(TAG, "已设置Token，准备请求好友列表")
        
        // 预加载时使用较大的pageSize，确保拉取所有好友
        apiService.getFriendList(1, 9999).enqueue(object : Callback<FriendListResponse> {
            override fun onResponse(
                call: Call<FriendListResponse>,
                response: Response<FriendListResponse>
            ) {
                FileLogger.d(TAG, "好友列表API响应: ${response.code()}")
                if (response.isSuccessful) {
                    // A successful response with a null body or null data still counts as success
                    // and replaces the cache with an empty list.
                    val friends = response.body()?.data?.friends ?: emptyList()
                    // 更新FriendUtils缓存
                    FriendUtils.updateFriendsCache(friends)
                    
                    FileLogger.d(TAG, "好友列表预加载成功，共${friends.size}个好友")
                    callback(true)
                } else {
                    FileLogger.e(TAG, "好友列表API请求失败: ${response.code()}")
                    callback(false)
                }
            }

            // Network or conversion failures report false and leave the FriendUtils cache
            // untouched.
            override fun onFailure(call: Call<FriendListResponse>, t: Throwable) {
                FileLogger.e(TAG, "好友列表API请求异常: ${t.message}")
                callback(false)
            }
        })
    }
}
