/*
 * Keeps the signed-in user's profile and tokens in a memory cache backed by one JSON file per
 * account under the app's files directory, and derives login state from that data. saveUserInfo
 * writes the file and pushes the business token into RetrofitClient; getCurrentUser reads memory
 * first, otherwise loads the most recently modified account file and sets that token too.
 * isLoggedIn, verifyUserToken and uploadPushToken all start from getCurrentUser, and failed login
 * checks send a foreground app to LoginActivity under a debounce. Minor mode, the push token and
 * the agreement clicks are stored in one SharedPreferences file. clear and logout delete the
 * account folder and reset the shared volatile flags; logout also tears down IM, calls and
 * services, and can restart the process.
 */
package com.example.dkchat.utils

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Process
import com.example.dkchat.AppLockManager
import com.example.dkchat.DKChatApplication
import com.example.dkchat.SplashActivity
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.api.UserDetailApi
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.BaseResponse
import com.example.dkchat.model.UserDetailResponse
import com.example.dkchat.model.UserInfo
import com.example.dkchat.network.UpdateDeviceTokenReq
import com.example.dkchat.service.IMForegroundService
import com.example.dkchat.work.HeartbeatManager
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileReader
import java.io.FileWriter

/**
 * Response type for the device-token upload; the alias keeps it apart from the model BaseResponse
 * imported above, which verifyUserToken uses.
 */
private typealias DeviceTokenResponse = com.example.dkchat.network.BaseResponse<Map<String, Any>>

/**
 * 用户管理工具类
 * 用于管理用户登录状态和缓存用户信息
 */
object UserManager {
    // Root folder under filesDir; each account gets a subfolder named after UserInfo.account, and
    // that subfolder holds USER_INFO_FILE.
    private const val USER_INFO_DIR = "user_info"
    private const val USER_INFO_FILE = "user_data.json"
    private const val KEY_MINOR_MODE_ENABLED = "minor_mode_enabled"
    private const val KEY_MINOR_MODE_PASSWORD = "minor_mode_password"
    private const val KEY_PUSH_TOKEN = "push_token"
    // Every preference key below lives in this one private SharedPreferences file, separate from
    // the per-account JSON files.
    private const val PREF_NAME = "user_prefs"
    private const val KEY_USER_AGREEMENT_CLICKED = "user_agreement_clicked"
    private const val KEY_PRIVACY_POLICY_CLICKED = "privacy_policy_clicked"
    private const val TAG = "UserManager"

    // Gson对象，用于JSON序列化/反序列化
    private val gson = Gson()

    // 用户信息内存缓存
    private var currentUser: UserInfo? = null

    // IM token 缺失标记：业务token有效但IM token缺失时，提示用户重新登录
    @Volatile
    var imTokenMissingNeedsReloginPrompt: Boolean = false

    // 被踢下线标记
    @Volatile
    var kickedOfflinePending: Boolean = false

    // 用户token失效标记
    @Volatile
    var userTokenInvalidNeedsReloginPrompt: Boolean = false
    
    // 防抖：避免短时间内重复触发“强制跳转登录页”
    @Volatile
    private var lastForceLoginJumpMs: Long = 0L
    // Set just before the login jump is posted and cleared in a finally block on the main thread,
    // so no second jump can be queued while one is still pending, even after the 1500 ms window
    // has passed.
    @Volatile
    private var forceLoginJumping: Boolean = false

    /**
     * 将敏感字符串做中间脱敏（用于日志）
     */
    private fun maskMiddle(value: String?, startKeep: Int = 6, endKeep: Int = 4): String {
        // Null or empty input gives an empty string. With the defaults of 6 and 4, the
        // 14-character value "abcdefghijklmn" becomes "abcdef***klmn"; the middle is replaced by
        // three asterisks whatever its length.
        if (value.isNullOrEmpty()) return ""
        if (value.length <= startKeep + endKeep) return value
        val start = value.substring(0, startKeep)
        val end = value.substring(value.length - endKeep)
        return "${start}***${end}"
    }
    
    /**
     * 保存用户信息到本地（支持多账号）
     * @param context 应用上下文
     * @param userInfo 要保存的用户信息
     * @return 保存成功返回true，否则返回false
     */
    fun saveUserInfo(context: Context, userInfo: UserInfo): Boolean {
        // 更新内存缓存
        currentUser = userInfo
        // currentUser is already set above, so the memory cache holds userInfo even if this write
        // fails and the method returns false.
        try {
            // 创建用户信息目录（以用户ID为子目录，支持多账号）
            val userDir = File(context.filesDir, "$USER_INFO_DIR/${userInfo.account}")
            if (!userDir.exists()) {
                // The result of mkdirs is not checked; if the folder cannot be created, the
                // FileWriter below throws and the catch returns false.
                userDir.mkdirs()
            }

            // 创建或覆盖用户信息文件
            val userFile = File(userDir, USER_INFO_FILE)

            // 将用户信息转换为JSON并写入文件
            FileWriter(userFile).use { writer ->
                val userJson = gson.toJson(userInfo)
                writer.write(userJson)
            }
            
            // 设置用户Token到RetrofitClient（确保后续API调用使用正确的Token）
            RetrofitClient.setUserToken(userInfo.token)

            FileLogger.d(TAG, "保存用户信息成功: ${userInfo.account}")
            
            // 详细路径日志
            FileLogger.i(TAG, "保存用户信息文件路径: ${userFile.absolutePath}")
            // 基础字段概要
            FileLogger.i(TAG, "用户信息概要: account=${userInfo.account}, username=${userInfo.username}, faceURL=${userInfo.faceURL}, tokenLen=${userInfo.token.length}, imTokenLen=${userInfo.imToken.length}")
        } catch (e: Exception) {
            FileLogger.e(TAG, "保存用户信息失败: ${e.message}")
            e.printStackTrace()
            // On failure no update event is sent, and RetrofitClient does not receive this token.
            return false
        }

        // 发送用户信息更新事件
        try { UserEvents.emitUpdated(userInfo) } catch (_: Exception) { }
        // Reached only after a successful write; any exception from UserEvents.emitUpdated is
        // swallowed, so it cannot turn a saved user into a false result.
        return true
    }
    
    /**
     * 获取当前用户信息（最后保存的用户）
     * @param context 应用上下文
     * @return 用户信息，如果不存在则返回null
     */
    fun getCurrentUser(context: Context): UserInfo? {
        FileLogger.d(TAG, "获取当前用户信息")
        // 内存优先
        currentUser?.let {
            // Once a user is cached, the disk is not read again until clear or logout sets the
            // cache to null.
            FileLogger.d(TAG, "从内存中获取用户信息: ${it.account}")
            return it
        }
        
        try {
            // 获取用户信息根目录
            val userRootDir = File(context.filesDir, USER_INFO_DIR)
            FileLogger.d(TAG, "用户信息目录路径: ${userRootDir.absolutePath}")
            
            // 检查目录是否存在
            if (!userRootDir.exists() || !userRootDir.isDirectory) {
                // A missing root folder is created here so later calls find it; a new folder holds
                // no accounts, so null is returned whether or not creation works.
                FileLogger.d(TAG, "用户信息目录不存在，尝试创建")
                val created = userRootDir.mkdirs()
                if (!created) {
                     FileLogger.e(TAG, "创建用户信息目录失败")
                     return null
                }
                // 目录刚创建，目录内必然无文件，直接返回null
                FileLogger.d(TAG, "用户信息目录创建成功")
                return null
            }
            
            // 列出所有用户目录
            val userDirs = userRootDir.listFiles()?.filter { it.isDirectory }
            if (userDirs.isNullOrEmpty()) {
                FileLogger.d(TAG, "用户目录为空，没有用户登录记录")
                return null
            }
            
            // 获取最后修改的用户目录（假设这是最后登录的用户）
            val lastUserDir = userDirs.maxByOrNull { File(it, USER_INFO_FILE).lastModified() }
            // lastUserDir is the folder whose USER_INFO_FILE has the newest modification time.
            // File.lastModified returns 0 for a missing file, so folders without the file rank
            // lowest. For example, a folder at 5000 and another at 9000 gives the one at 9000.
            // Because userDirs is not empty here, maxByOrNull never returns null.
            if (lastUserDir == null) {
                FileLogger.d(TAG, "未找到最后登录的用户目录")
                return null
            }
            
            FileLogger.d(TAG, "最后登录的用户目录: ${lastUserDir.name}")
            
            // 读取用户信息文件
            val userFile = File(lastUserDir, USER_INFO_FILE)
            if (!userFile.exists()) {
                FileLogger.d(TAG, "用户信息文件不存在: ${userFile.absolutePath}")
                return null
            }

            // Gson returns null for an empty file, which leaves currentUser null, sets no token
            // and returns null; malformed JSON throws and ends in the catch.
            FileReader(userFile).use { reader ->
                // 将JSON解析为UserInfo对象
                currentUser = gson.fromJson(reader, UserInfo::class.java)
                FileLogger.d(TAG, "成功读取用户信息: ${currentUser?.account}")
                
                // 自动设置用户Token到RetrofitClient（确保后续API调用使用正确的Token）
                currentUser?.let { user ->
                    RetrofitClient.setUserToken(user.token)
                    FileLogger.i(TAG, "自动设置用户Token到RetrofitClient: tokenLen=${user.token.length}")
                    FileLogger.i(TAG, "读取用户信息概要: account=${user.account}, username=${user.username}, faceURL=${user.faceURL}, tokenLen=${user.token.length}, imTokenLen=${user.imToken.length}")
                }
            }
            
            return currentUser
        } catch (e: Exception) {
            FileLogger.e(TAG, "获取用户信息失败: ${e.message}")
            e.printStackTrace()
            // Any I/O or parse error is treated as no user.
            return null
        }
    }

    /**
     * 在联调阶段打印当前用户对象（JSON）与本地信息文件路径。
     * ⚠️ 注意：UserInfo 包含 token 等敏感字段，请勿上传到他人设备或分享日志。
     */
    fun logCurrentUserDebug(context: Context) {
        try {
            // This may load the user from disk and, as a side effect, set the RetrofitClient
            // token.
            val user = getCurrentUser(context)
            if (user == null) {
                FileLogger.w(TAG, "当前用户为空，无法输出用户对象")
            } else {
                // 不要输出整段 token/imToken，避免敏感信息泄露
                val sanitized = UserInfo(
                    account = user.account,
                    imToken = maskMiddle(user.imToken),
                    imTokenExpires = user.imTokenExpires,
                    jwtExpiresAtForDay = user.jwtExpiresAtForDay,
                    token = maskMiddle(user.token),
                    username = user.username,
                    phoneNumber = user.phoneNumber,
                    faceURL = user.faceURL,
                    enableAccountSearch = user.enableAccountSearch,
                    enablePhoneSearch = user.enablePhoneSearch,
                    deviceInfo = user.deviceInfo
                )
                // Only token and imToken go through maskMiddle; the other fields are copied
                // unchanged into the logged JSON.
                FileLogger.i(TAG, "当前用户(脱敏JSON): ${gson.toJson(sanitized)}")
            }

            // 额外给出最后登录用户目录的文件路径，方便排查
            val userRootDir = File(context.filesDir, USER_INFO_DIR)
            // The file path is found again with the same newest-file rule as getCurrentUser, so it
            // names the newest folder on disk, which can differ from the cached user's folder.
            val lastUserDir = userRootDir.listFiles()?.filter { it.isDirectory }?.maxByOrNull { File(it, USER_INFO_FILE).lastModified() }
            val userFile = lastUserDir?.let { File(it, USER_INFO_FILE) }
            FileLogger.i(TAG, "用户信息文件路径: ${userFile?.absolutePath ?: "未找到文件"}")
        } catch (e: Exception) {
            // Errors are only logged, so this method never throws to its caller.
            FileLogger.e(TAG, "输出当前用户调试信息失败: ${e.message}")
        }
    }
    
    /**
     * 判断用户是否已登录
     * @param context 应用上下文
     * @return 如果用户已登录（存在用户信息且token不为空）返回true，否则返回false
     */
    fun isLoggedIn(context: Context): Boolean {
        FileLogger.d(TAG, "检查用户登录状态")
        // 确保用户信息目录存在
        val userRootDir = File(context.filesDir, USER_INFO_DIR)
        // If creating the folder fails, this returns false without starting the login jump.
        if (!userRootDir.exists()) {
            val created = userRootDir.mkdirs()
            FileLogger.d(TAG, "用户信息目录不存在，创建结果: $created")
            if (!created) {
                FileLogger.e(TAG, "创建用户信息目录失败，路径: ${userRootDir.absolutePath}")
                return false
            }
        }
        
        // 获取当前用户信息，如果不存在或token为空，则返回false
        val user = getCurrentUser(context)
        if (user == null) {
            FileLogger.d(TAG, "用户未登录: 未找到用户信息")
            // 未登录或登录态失效：强制回到登录页
            forceLoginIfNeeded(context)
            return false
        }
        
        // Expiry is compared in seconds. An expiry of 1000 with a current time of 1001 counts as
        // expired. A value of 0 or below skips the expiry check, so the token counts as valid.
        if (!user.token.isNullOrEmpty()) {
            // 检查token是否过期
            val currentTimestamp = System.currentTimeMillis() / 1000
            // jwtExpiresAtForDay大于0且早于当前时间时，认为token已过期
            if (user.jwtExpiresAtForDay > 0 && currentTimestamp > user.jwtExpiresAtForDay) {
                FileLogger.d(TAG, "用户未登录: token已过期，过期时间: ${user.jwtExpiresAtForDay}, 当前时间: $currentTimestamp")
                forceLoginIfNeeded(context)
                return false
            }

             FileLogger.d(TAG, "用户已登录: ${user.account}, token有效期至: ${user.jwtExpiresAtForDay}")
            return true
        }
        
        // Reached when the token is null or empty.
        FileLogger.d(TAG, "用户未登录: token为空")
        forceLoginIfNeeded(context)
        return false
    }

    private fun forceLoginIfNeeded(context: Context) {
        try {
            // 防抖时间窗：避免启动多个Activity时重复跳转
            val now = android.os.SystemClock.uptimeMillis()
            // uptimeMillis is not affected by wall-clock changes. If the last jump was at 10000
            // and now is 11000, the gap of 1000 is below 1500 and the call is dropped.
            if (forceLoginJumping || now - lastForceLoginJumpMs < 1500) return

            // 如果当前就在登录相关页面，则不触发跳转
            val app = try { com.example.dkchat.DKChatApplication.getInstance() } catch (_: Exception) { null }
            // If the application instance cannot be obtained, the foreground and current-screen
            // checks are skipped and the jump goes ahead.
            if (app != null) {
                // 只有应用在前台时才允许强制跳转
                if (!app.isAppInForeground()) return
                val cur = app.currentActivity()
                if (cur is com.example.dkchat.LoginActivity || cur is com.example.dkchat.SplashActivity) return
            }
            // Both marks are set only after every skip check passes, so a skipped call does not
            // start a new debounce window.
            lastForceLoginJumpMs = now
            forceLoginJumping = true

            val appContext = context.applicationContext
            // Posting to the main looper lets callers on any thread trigger the jump. Starting an
            // activity from the application context needs NEW_TASK, and CLEAR_TASK removes the
            // existing back stack so Back cannot return to logged-in screens.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                try {
                    val intent = android.content.Intent(appContext, com.example.dkchat.LoginActivity::class.java).apply {
                        addFlags(
                            android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK or
                                android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                        )
                    }
                    appContext.startActivity(intent)
                } catch (_: Exception) { } finally {
                    // Cleared whether or not startActivity succeeds, so a failed jump blocks later
                    // ones only for the 1500 ms window.
                    forceLoginJumping = false
                }
            }
        } catch (_: Exception) { }

        }
    
    /**
     * 检查未成年模式是否开启
     * @param context 应用上下文
     * @return 未成年模式是否开启
     */
    fun isMinorModeEnabled(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_MINOR_MODE_ENABLED, false)
    }
    
    /**
     * 获取未成年模式密码
     * @param context 应用上下文
     * @return 未成年模式密码
     */
    fun getMinorModePassword(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        // An empty string means no password is stored.
        return prefs.getString(KEY_MINOR_MODE_PASSWORD, "") ?: ""
    }

    

    // Returns an empty string when no push token has been stored.
    fun getPushToken(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_PUSH_TOKEN, "") ?: ""
    }

    /**
     * 保存 pushToken
     * @return true=发生变化并已保存；false=无变化
     */
    fun setPushToken(context: Context, token: String): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val old = prefs.getString(KEY_PUSH_TOKEN, "") ?: ""
        // An unchanged value does nothing: nothing is written and nothing is uploaded, so repeated
        // token callbacks do not repeat the request.
        if (old == token) {
            FileLogger.d(TAG, "pushToken 未变化")
            return false
        }
        // apply writes to disk asynchronously, but the in-memory preferences already return the
        // new value, so uploadPushToken below reads it.
        prefs.edit().putString(KEY_PUSH_TOKEN, token).apply()
        FileLogger.i(TAG, "pushToken 已更新: len=${token.length}")
        uploadPushToken(context)
        return true
    }

    /**
     * 已登录时上报 pushToken（设备信息头由 RetrofitClient 添加）
     */
    fun uploadPushToken(context: Context) {
        val token = getPushToken(context)
        // Skips when there is no push token or no user with a business token; the token stays
        // stored, so a later call can send it. getCurrentUser here may load the user from disk.
        if (token.isEmpty() || getCurrentUser(context)?.token.isNullOrEmpty()) return
        // The result is only logged; there is no retry after a failure or an error code.
        RetrofitClient.api.updateDeviceToken(UpdateDeviceTokenReq(platformID = 2, deviceToken = token))
            .enqueue(object : Callback<DeviceTokenResponse> {
                override fun onResponse(call: Call<DeviceTokenResponse>, response: Response<DeviceTokenResponse>) {
                    FileLogger.i(TAG, "pushToken 上报完成: http=${response.code()} code=${response.body()?.code}")
                }

                override fun onFailure(call: Call<DeviceTokenResponse>, t: Throwable) {
                    FileLogger.e(TAG, "pushToken 上报失败: ${t.message}")
                }
            })
    }

    // Both agreement flags only ever go from false to true here; clear and logout do not reset
    // them.
    fun isUserAgreementClicked(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_USER_AGREEMENT_CLICKED, false)
    }
    
    fun isPrivacyPolicyClicked(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_PRIVACY_POLICY_CLICKED, false)
    }
    
    fun markUserAgreementClicked(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_USER_AGREEMENT_CLICKED, true).apply()
    }
    
    fun markPrivacyPolicyClicked(context: Context) {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs.edit().putBoolean(KEY_PRIVACY_POLICY_CLICKED, true).apply()
    }
    
    /**
     * 验证用户token是否有效
     * @param context 应用上下文
     * @param callback 验证结果回调，true表示token有效，false表示token无效
     */
    fun verifyUserToken(context: Context, callback: (Boolean) -> Unit) {
        FileLogger.d(TAG, "开始验证用户token")
        
        // 获取当前用户信息
        val user = getCurrentUser(context)
        
        // Without a user or token, the callback runs with false at once, before any network call;
        // otherwise it runs later from the Retrofit response.
        if (user == null || user.token.isNullOrEmpty()) {
            FileLogger.d(TAG, "token验证失败: 用户未登录或token为空")
            callback(false)
            return
        }
        
        // 调用API接口验证token有效性
        val userDetailApi = RetrofitClient.getInstance().create(UserDetailApi::class.java)
        // The token is passed explicitly here and is also held by RetrofitClient, which
        // saveUserInfo or getCurrentUser set.
        userDetailApi.getUserDetail(token = user.token).enqueue(object : retrofit2.Callback<BaseResponse<UserDetailResponse>> {
            override fun onResponse(call: retrofit2.Call<BaseResponse<UserDetailResponse>>, response: retrofit2.Response<BaseResponse<UserDetailResponse>>) {
                val result = response.body()
                FileLogger.d(TAG, "token验证响应: $result")
                FileLogger.d(TAG, "token验证响应状态码: ${response.code()}")
                FileLogger.d(TAG, "token验证请求头: ${call.request().headers.names()}")
                
                // Any non-2xx status gives false, and the body is not inspected in that case.
                if (!response.isSuccessful) {
                    FileLogger.d(TAG, "token验证HTTP请求失败，HTTP状态码: ${response.code()}")
                    callback(false)
                    return
                }
                
                // Only result code 10000 with non-null data counts as valid. Profile fields come
                // from the server, while both tokens and their expiry values are kept from the
                // stored user.
                if (result?.code == 10000 && result.data != null) {
                    // token验证成功，更新用户信息
                    val updatedUser = UserInfo(
                        account = result.data.account,
                        imToken = user.imToken, // 保持原有的imToken
                        imTokenExpires = user.imTokenExpires,
                        jwtExpiresAtForDay = user.jwtExpiresAtForDay,
                        token = user.token, // 保持原有的业务token
                        username = result.data.username,
                        phoneNumber = result.data.phoneNumber,
                        faceURL = result.data.faceURL,
                        enableAccountSearch = result.data.enableAccountSearch,
                        enablePhoneSearch = result.data.enablePhoneSearch,
                        deviceInfo = result.data.deviceInfo
                    )
                    
                    // 保存更新后的用户信息
                    saveUserInfo(context, updatedUser)
                    // saveUserInfo above rewrites the account file, replaces the cache, resets the
                    // RetrofitClient token and emits the update event, all before the avatar
                    // check.
                    FileLogger.d(TAG, "token验证成功，已更新用户信息: ${updatedUser.account}")
                    // 触发头像检测事件
                    ConversationEvents.emitAvatarCheck()

                    // 校验 imToken 是否缺失：业务 token 有效但 IM token 缺失时，标记需要提示用户重新登录以写入 IM 凭证。
                    if (updatedUser.imToken.isEmpty()) {
                        // The flag changes only after a successful check, so a failed check leaves
                        // its previous value; clear and logout reset it.
                        imTokenMissingNeedsReloginPrompt = true
                        FileLogger.w(TAG, "业务token验证成功，但imToken为空，标记需要提示用户重新登录以写入IM凭证")
                    } else {
                        // 重新拿到 imToken 后，清除“需要重新登录提示”的标记，避免后续误报。
                        if (imTokenMissingNeedsReloginPrompt) {
                            FileLogger.d(TAG, "检测到imToken已存在，清除重新登录提示标记")
                        }
                        imTokenMissingNeedsReloginPrompt = false
                    }

                    // The callback runs after the save and the flag update, so a caller that reads
                    // the user or the flag inside it sees the new values.
                    callback(true)
                } else {
                    // 服务器返回错误码或数据为空，视为token无效
                    val errorCode = result?.code ?: -1
                    val errorMsg = result?.msg ?: "未知错误"
                    FileLogger.d(TAG, "token验证失败，服务器返回错误码: $errorCode, 错误信息: $errorMsg")
                    callback(false)
                }
            }
            
            override fun onFailure(call: retrofit2.Call<BaseResponse<UserDetailResponse>>, t: Throwable) {
                FileLogger.e(TAG, "token验证网络请求失败: ${t.message}")
                FileLogger.e(TAG, "token验证请求异常: ${t.stackTraceToString()}")
                // A network failure also reports false, so the caller cannot tell it apart from a
                // rejected token.
                callback(false)
            }
        })
    }
    /**
     * 清除用户信息（用于退出登录）
     * @param context 应用上下文
     */
    fun clear(context: Context) {
        // Only the cached account's folder is deleted. If no user is cached, no folder is removed
        // and the RetrofitClient token is not cleared, but the flags and notifications below are
        // still reset.
        val account = currentUser?.account
        if (account != null) {
            // 删除特定用户目录
            val userDir = File(context.filesDir, "$USER_INFO_DIR/$account")
            if (userDir.exists() && userDir.isDirectory) {
                userDir.deleteRecursively()
            }
            // 清除RetrofitClient中的Token
            RetrofitClient.clearUserToken()
        }
        // After this, the next getCurrentUser falls back to the newest remaining account folder,
        // if there is one.
        currentUser = null

        // 重置“需要重新登录提示”的标记
        imTokenMissingNeedsReloginPrompt = false

        // 同时重置被踢下线/账号失效标记
        kickedOfflinePending = false
        userTokenInvalidNeedsReloginPrompt = false

        // 清理通知
        try {
            // Cancels all of this app's notifications; any error here is ignored.
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.cancelAll()
        } catch (e: Exception) {
            // ignore
        }
    }

    /**
     * 统一退出登录（用于“下线/账号失效/退出应用”场景）
     *
     * @param account 为空则使用当前缓存的 currentUser.account
     * @param restartApp true：强制退出并重启到启动页（冷启动）
     */
    fun logout(context: Context, account: String? = null, restartApp: Boolean = true) {
        // An explicit account takes priority over the cached one, so a folder can be removed even
        // when the cache is empty.
        val acc = account ?: currentUser?.account
        if (acc != null) {
            val userDir = File(context.filesDir, "$USER_INFO_DIR/$acc")
            if (userDir.exists() && userDir.isDirectory) {
                userDir.deleteRecursively()
            }
            // 清除RetrofitClient中的Token
            RetrofitClient.clearUserToken()
        }

        // 清理内存态
        currentUser = null
        imTokenMissingNeedsReloginPrompt = false
        kickedOfflinePending = false
        userTokenInvalidNeedsReloginPrompt = false
        // 退出 IM 登录
        try {
            // Each teardown step has its own try, so a failing step does not stop the rest. The
            // order is IM, call session, notifications, services, monitoring and app lock, and
            // only then are the activities finished.
            OpenIMInitializer.logout(null)
        } catch (_: Exception) { }
        // 重置 IM 初始化状态，允许下次登录重新 init
        try {
            // Runs after the IM logout so that the next login can run a fresh IM init.
            OpenIMInitializer.resetInitState()
        } catch (_: Exception) {
        }

        // 退出 TRTC
        try {
            // Does anything only when the application context is a DKChatApplication.
            val ctx = context.applicationContext
            (ctx as? DKChatApplication)?.logoutTRTC()
        } catch (_: Exception) {
        }
        // 清理通知
        try {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.cancelAll()
        } catch (e: Exception) {
                }

        // 停止前台服务与心跳任务
        try {
            // The service and heartbeat share one try, so if stopping the service throws, the
            // heartbeat is not stopped.
            IMForegroundService.stop(context)
            HeartbeatManager.getInstance().stopHeartbeat(context)
        } catch (_: Exception) { }

        // 停止后台监控
        try {
            (context.applicationContext as? Application)?.let { app ->
                ClientMonitor.destroy(app)
            }
        } catch (_: Exception) { }

        // 清除应用锁
        try {
            AppLockManager.getInstance(context).clearAppLock()
        } catch (_: Exception) { }

        // 退出所有 Activity（整个任务栈）
        try {
            (context as? Activity)?.finishAffinity()
        } catch (_: Exception) { }

        // 定时重启到启动页并强制结束进程
        if (restartApp) {
            // The alarm has to be scheduled before killProcess, because nothing after that call
            // runs; the 1200 ms delay makes the launch happen after this process has ended.
            try {
                // Falls back to SplashActivity when the package has no launcher intent.
                val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                    ?: Intent(context, SplashActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent with
                // the same code; newer Android versions require a mutability flag such as
                // FLAG_IMMUTABLE.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    0,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                val alarmManager = context.getSystemService(AlarmManager::class.java)
                // setExactAndAllowWhileIdle fires even in Doze. If the alarm service is null, no
                // restart is scheduled, but the process is still killed.
                alarmManager?.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + 1200,
                    pendingIntent
                )
                // Ends this process immediately, so no code after this line runs.
                Process.killProcess(Process.myPid())
            } catch (_: Exception) {
                // ignore
            }
        }
    }
}
