/*
 * Shows the signed-in user's profile card, the app-lock and minor-mode switches, the cache size
 * and the app version, and opens the related screens. Local user data from UserManager is bound
 * when the view is created, while gender comes from a separate network request. A UserEvents
 * listener is registered in onViewCreated and removed in onDestroyView, and it re-binds the page
 * when events arrive. All async work runs in viewLifecycleOwner.lifecycleScope and is cancelled
 * when the view goes away. An avatar-check event downloads the current avatar and, when it is too
 * large, compresses it and uploads it again.
 */
package com.example.dkchat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.format.Formatter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import coil.load
import coil.transform.CircleCropTransformation

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.databinding.FragmentProfileBinding
import com.example.dkchat.im.ConversationEvents
import com.example.dkchat.im.checkVersion
import com.example.dkchat.model.UserInfo
import com.example.dkchat.utils.CameraUtils
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.MinorModeManager
import com.example.dkchat.utils.StorageUtils
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserEvents
import com.example.dkchat.utils.UserManager

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 我的：用户资料卡片、功能入口、设置菜单
 */
class ProfileFragment : Fragment() {

    /**
     * Log tag passed to every FileLogger call in this fragment.
     */
    private val TAG = "ProfileFragment"

    /**
     * Holds a value only between onCreateView and onDestroyView. The binding getter below throws
     * outside that window, so late callbacks check _binding or context before touching views.
     */
    private var _binding: FragmentProfileBinding? = null
    private val binding get() = _binding!!

    /**
     * 当前视图，视图销毁后为 null（异步回调据此丢弃过期结果）
     */
    var rootView: View? = null
        /**
         * Set in onCreateView and cleared in onDestroyView, so code reading it outside the
         * fragment cannot replace it.
         */
        private set

    // 资料、应用锁、未成年模式变化时刷新页面（事件可能来自后台线程）
    private val userEventsListener = object : UserEvents.Listener {
        // Re-binds the name and avatar, then fetches the gender again, because the gender is not
        // part of the locally bound user. If the fragment is detached, activity is null and
        // nothing runs.
        override fun onUserUpdated(userInfo: UserInfo) {
            activity?.runOnUiThread {
                // The UI-thread post can run after onDestroyView, so this check drops updates that
                // arrive once the binding has been cleared.
                if (_binding != null) {
                    bindUserInfo(userInfo)
                    loadGender()
                }
            }
        }

        // Both status events only refresh the selected state of the two switches.
        override fun onAppLockStatusChanged() {
            activity?.runOnUiThread { if (_binding != null) updateSwitches() }
        }

        override fun onMinorModeStatusChanged() {
            activity?.runOnUiThread { if (_binding != null) updateSwitches() }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The view is not attached here because the fragment manager adds the returned view to the
        // container itself.
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        rootView = binding.root
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If there is no current user, the card keeps the layout defaults and no gender request is
        // made.
        setupClickListeners()
        UserManager.getCurrentUser(requireContext())?.let {
            bindUserInfo(it)
            loadGender()
        }
        // The switches and the version do not depend on the user, so they are filled in either
        // way.
        updateSwitches()
        showAppVersion()

        // Pairing this registration with removeListener in onDestroyView keeps exactly one
        // registration per view instance, even when the view is recreated from the back stack.
        UserEvents.addListener(userEventsListener)
        // 登录态校验刷新资料后检查头像大小
        ConversationEvents.observeAvatarCheckEvent(viewLifecycleOwner.lifecycleScope) { checkAvatarSize() }
    }

    override fun onResume() {
        // onResume also runs right after the first onViewCreated, so on first display the switches
        // are computed twice.
        super.onResume()
        // 从应用锁、未成年模式、存储空间页面返回时刷新
        updateSwitches()
        refreshCacheSize()
    }

    private fun setupClickListeners() {
        binding.btnCopyId.setOnClickListener {
            // With no signed-in user, the click does nothing.
            val account = UserManager.getCurrentUser(requireContext())?.account ?: return@setOnClickListener
            val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("用户ID", account))
            ToastUtils.showToast(requireContext(), "ID已复制到剪贴板")
        }
        binding.btnQrCode.setOnClickListener { open(MyQrCodeActivity::class.java) }
        binding.btnSettings.setOnClickListener { showSettingsMenu(it) }

        binding.entryEditInfo.setOnClickListener { openEditProfile(requireContext(), this) }
        binding.entryFavorites.setOnClickListener { open(com.example.dkchat.ui.favorite.FavoriteMessageActivity::class.java) }
        binding.entryClearCache.setOnClickListener { open(StorageActivity::class.java) }
        binding.entryAppLock.setOnClickListener { open(AppLockActivity::class.java) }
        binding.entryMinorMode.setOnClickListener { open(MinorModeActivity::class.java) }
        binding.btnCheckUpdate.setOnClickListener {
            // The activity is captured before launch so the update check keeps the same activity.
            // Leaving the page cancels the check because it runs in the view's lifecycle scope.
            val activity = requireActivity()
            viewLifecycleOwner.lifecycleScope.launch {
                checkVersion(manual = true, app = activity.applicationContext, activity = activity)
            }
        }
    }

    private fun open(target: Class<*>) {
        startActivity(Intent(requireContext(), target))
    }

    private fun bindUserInfo(user: UserInfo) {
        // A blank username falls back to the account. For example, a username of "  " shows the
        // account instead.
        binding.tvNickname.text = if (user.username.isNotBlank()) user.username else user.account
        binding.tvUserId.text = "DKchat ID: ${user.account}"
        // 头像：跳过 GIF，使用默认头像
        val avatarUrl = user.faceURL.trim()
        // The check trims and lowercases the URL first, so " A.GIF " is treated as a GIF and gets
        // the placeholder. The same placeholder is also shown while loading and on error.
        if (avatarUrl.isNotEmpty() && !avatarUrl.lowercase().endsWith(".gif")) {
            binding.ivUserAvatar.load(avatarUrl) {
                transformations(CircleCropTransformation())
                placeholder(R.drawable.bg_avatar_placeholder)
                error(R.drawable.bg_avatar_placeholder)
            }
        } else {
            binding.ivUserAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
        }
    }

    /**
     * 性别不在本地用户信息里，从用户详情接口获取
     */
    private fun loadGender() {
        // Returns at once if the view is already gone. The root view and the icon view are
        // captured before the request and passed to bindGenderIcon.
        val root = rootView ?: return
        val ivGenderIcon = binding.ivGenderIcon
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = RetrofitClient.api.getUserDetailForNearby()
                val body = response.body()
                // Only an HTTP success whose body code is 10000 binds the icon, and a null gender
                // is sent as 0. Any other response is ignored, and exceptions are only logged.
                if (response.isSuccessful && body?.code == 10000) {
                    bindGenderIcon(this@ProfileFragment, root, body.data.gender ?: 0, ivGenderIcon)
                }
            } catch (e: Exception) {
                FileLogger.e(TAG, "获取性别失败: ${e.message}")
            }
        }
    }

    private fun updateSwitches() {
        // Returns when the fragment is detached, for example if a status event arrives late.
        val ctx = context ?: return
        binding.switchAppLock.isSelected = AppLockManager.getInstance(ctx).isAppLockEnabled()
        binding.switchMinorMode.isSelected = MinorModeManager.isMinorModeEnabled(ctx)
    }

    private fun showAppVersion() {
        val ctx = requireContext()
        val versionName = try {
            // getPackageInfo can throw. A failure or an empty name leaves the layout's default
            // version text.
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: Exception) {
            null
        }
        if (!versionName.isNullOrEmpty()) binding.tvAppVersion.text = "版本 $versionName"
    }

    private fun refreshCacheSize() {
        // The application context is used so the IO block holds no reference to the activity. The
        // three storage sizes are summed off the main thread.
        val ctx = context?.applicationContext ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val total = withContext(Dispatchers.IO) {
                StorageUtils.calculateMediaSize(ctx) + StorageUtils.calculateOpenIMSize(ctx) +
                    StorageUtils.calculateCacheSize(ctx)
            }
            // The lifecycle scope resumes on the main thread, so the formatted total is applied to
            // the UI here.
            updateCacheSizeUI(this@ProfileFragment, Formatter.formatFileSize(ctx, total))
        }
    }

    /**
     * 当前头像超过20KB时压缩后重新上传
     */
    private fun checkAvatarSize() {
        // Nothing is checked when the fragment is detached, when there is no user, or when the
        // avatar is empty or a GIF. These are the same rules bindUserInfo uses.
        val ctx = context?.applicationContext ?: return
        val user = UserManager.getCurrentUser(ctx) ?: return
        val avatarUrl = user.faceURL.trim()
        if (avatarUrl.isEmpty() || avatarUrl.lowercase().endsWith(".gif")) return
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                // A null download ends the check quietly.
                val tempFile = withContext(Dispatchers.IO) { downloadAvatarTemp(avatarUrl, ctx) } ?: return@launch
                try {
                    // Integer division decides the size check. 20,479 bytes gives 19 and is kept,
                    // and 21,504 bytes gives 21 and is compressed. Anything from 20,480 to 21,503
                    // bytes gives 20 and is also kept.
                    if (tempFile.length() / 1024 > 20) {
                        val compressedPath = withContext(Dispatchers.IO) {
                            CameraUtils.compressSquareImage(ctx, tempFile.absolutePath, 512)
                        }
                        // A null path from compression skips the upload. The downloaded file is
                        // still deleted by the outer finally.
                        if (compressedPath != null) {
                            val compressedFile = File(compressedPath)
                            try {
                                uploadAvatar(ctx, user, compressedFile)
                            } finally {
                                // The compressed copy is deleted whether the upload succeeds or
                                // throws. The outer finally then removes the downloaded file.
                                compressedFile.delete()
                            }
                        }
                    }
                } finally {
                    tempFile.delete()
                }
            } catch (e: Exception) {
                FileLogger.e(TAG, "检查头像大小失败: ${e.message}")
            }
        }
    }

    /**
     * Resends the current display name, with the same account fallback as the card, and both
     * search flags as "1" or "0", together with the image as the "faceFile" part.
     */
    private suspend fun uploadAvatar(ctx: Context, user: UserInfo, file: File) {
        val text = "text/plain".toMediaTypeOrNull()
        val response = RetrofitClient.api.updateUser(
            (if (user.username.isNotBlank()) user.username else user.account).toRequestBody(text),
            (if (user.enablePhoneSearch) "1" else "0").toRequestBody(text),
            (if (user.enableAccountSearch) "1" else "0").toRequestBody(text),
            MultipartBody.Part.createFormData("faceFile", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
        )
        // A failed response is ignored without logging. Only success triggers token verification,
        // and its callback does nothing.
        if (response.isSuccessful && response.body()?.code == 10000) {
            UserManager.verifyUserToken(ctx) { /* no-op */ }
        }
    }

    private fun showSettingsMenu(anchor: View) {
        val popup = PopupMenu(requireContext(), anchor)
        popup.menuInflater.inflate(R.menu.profile_settings_menu, popup.menu)
        // Returns true for every item, including unknown ids, so every click is reported as
        // handled.
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.action_complaints -> open(ComplaintsActivity::class.java)
                R.id.action_delete_account -> open(DeleteAccountActivity::class.java)
                R.id.action_logout -> showLogoutDialog()
            }
            true
        }
        popup.show()
    }

    private fun showLogoutDialog() {
        AlertDialog.Builder(requireContext())
            .setTitle("退出登录")
            .setMessage("确定要退出登录吗？")
            .setPositiveButton("确定") { _, _ -> logout() }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun logout() {
        // The context is captured before launch so the coroutine does not need the fragment to
        // still be attached.
        val ctx = requireContext()
        viewLifecycleOwner.lifecycleScope.launch {
            // 服务端退出失败时仍清除本地登录态
            try {
                logoutRequest()
            } catch (e: Exception) {
                FileLogger.e(TAG, "退出登录请求失败: ${e.message}")
            }
            UserManager.logout(ctx, null, true)
        }
    }

    override fun onDestroyView() {
        // The listener is removed first so no new events are posted. rootView is then cleared,
        // which makes loadGender return early, and finally the binding is released.
        UserEvents.removeListener(userEventsListener)
        rootView = null
        _binding = null
        super.onDestroyView()
    }
}
