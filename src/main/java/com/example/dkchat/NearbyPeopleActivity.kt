/*
 * Shows users near the current one. On the first resume it runs a chain of callbacks:
 * ensureGenderThenProceed, presentLocationNoticeIfNeeded, requestLocationIfNeeded,
 * startLocationUpdates, onLocationReady, then fetchNearbyUsers. Along the way it makes sure the
 * server holds a gender of 1 or 2, shows a one-time location notice, checks permissions and gets a
 * position fix. It then uploads the fix and lists nearby users. Flags such as isLocating and
 * isFetchingNearby stop the same work from running twice. The rounded coordinates cached in
 * lastLatitude and lastLongitude let a change of filter refetch without locating again. A popup
 * menu handles the filter, the application screens and clearing the location. Tapping a user opens
 * a greeting dialog that sends a friend application.
 */
package com.example.dkchat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.NearbyApplyFriendReq
import com.example.dkchat.network.NearbyLocationReq
import com.example.dkchat.network.NearbyUser
import com.example.dkchat.ui.adapter.NearbyUserAdapter
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlin.math.roundToLong

/**
 * All network calls run in lifecycleScope, so they are cancelled with the activity. Each call
 * counts as successful only when the HTTP call succeeds and the body code equals 10000.
 */
class NearbyPeopleActivity : AppCompatActivity() {

    private val api by lazy { RetrofitClient.api }
    private val prefs by lazy { getSharedPreferences("nearby_people_prefs", MODE_PRIVATE) }
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }

    private lateinit var tvHint: TextView
    private lateinit var tvEmpty: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var rvNearby: RecyclerView
    private lateinit var adapter: NearbyUserAdapter

    /**
     * 0 shows everyone, 1 only men and 2 only women, as currentFilterTitle maps it. It is passed
     * straight to getNearbyList and persisted under near_gender_filter.
     */
    private var genderFilter: Int = 0
    /**
     * Refreshed on every resume and shown in the menu title only when it is above zero. It keeps
     * its old value when the request fails.
     */
    private var pendingCount: Int = 0
    /**
     * onResume runs many times, but this flag lets the entry flow start once per activity
     * instance.
     */
    private var hasStartedFlow: Boolean = false
    /**
     * Held only in memory, so a new instance asks the server again before trusting the gender.
     */
    private var hasConfirmedGender: Boolean = false
    /**
     * Loaded from prefs, so once the user accepts the notice it is not shown again until
     * clearLocationAndExit resets it.
     */
    private var hasConfirmedLocationNotice: Boolean = false
    private var isFetchingNearby: Boolean = false
    private var isLocating: Boolean = false
    /**
     * The listener and the timeout are kept so that stopLocationUpdates can unregister both.
     */
    private var locationListener: LocationListener? = null
    private var timeoutRunnable: Runnable? = null
    /**
     * Both coordinates are stored rounded to six decimals. Nothing shown here sets them back to
     * null.
     */
    private var lastLatitude: Double? = null
    private var lastLongitude: Double? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nearby_people)

        // coerceIn keeps a bad stored value in range, so a stored 5 becomes 2.
        genderFilter = prefs.getInt("near_gender_filter", 0).coerceIn(0, 2)
        // This key stores whether the notice was accepted, and the same key is written when the
        // user confirms the notice.
        hasConfirmedLocationNotice = prefs.getBoolean("near_has_location_record", false)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnSettings).setOnClickListener { showSettingsMenu(it) }

        tvHint = findViewById(R.id.tvHint)
        tvEmpty = findViewById(R.id.tvEmpty)
        progressBar = findViewById(R.id.progressBar)
        rvNearby = findViewById(R.id.rvNearby)

        adapter = NearbyUserAdapter { user ->
            showApplyFriendDialog(user)
        }
        rvNearby.layoutManager = LinearLayoutManager(this)
        rvNearby.adapter = adapter

        updateHint("准备获取附近的人")
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every resume so the menu count is current after returning from the
        // applications screen.
        fetchPendingCount()
        // This runs the gender and location flow only on the first resume, because startEntryFlow
        // checks hasStartedFlow.
        startEntryFlow()
    }

    override fun onStop() {
        super.onStop()
        stopLocationUpdates()
    }

    private fun startEntryFlow() {
        if (hasStartedFlow) return
        hasStartedFlow = true
        // Gender must be settled before the location notice appears.
        ensureGenderThenProceed { presentLocationNoticeIfNeeded() }
    }

    private fun ensureGenderThenProceed(proceed: () -> Unit) {
        if (hasConfirmedGender) {
            proceed()
            return
        }

        lifecycleScope.launch {
            try {
                val resp = api.getUserDetailForNearby()
                // A failed call, a code other than 10000 or a missing gender all become 0. Any
                // failure therefore leads to the gender dialog instead of an error.
                val gender = if (resp.isSuccessful && resp.body()?.code == 10000) {
                    resp.body()?.data?.gender ?: 0
                } else 0

                // Only 1 or 2 counts as set. Any other value, such as 0, asks the user.
                if (gender == 1 || gender == 2) {
                    hasConfirmedGender = true
                    proceed()
                } else {
                    showGenderDialog(proceed)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                showGenderDialog(proceed)
            }
        }
    }

    /**
     * The dialog cannot be cancelled, so the user must pick a gender or leave. "男" sends 1 and "女"
     * sends 2.
     */
    private fun showGenderDialog(proceed: () -> Unit) {
        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("为了使用附近的人，请先确认你的性别")
            .setNegativeButton("返回") { _, _ ->
                finish()
            }
            .setNeutralButton("男") { _, _ ->
                updateGender(1, proceed)
            }
            .setPositiveButton("女") { _, _ ->
                updateGender(2, proceed)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * On success the flow continues. On any failure the activity finishes, because the nearby list
     * is not reached without a gender.
     */
    private fun updateGender(gender: Int, proceed: () -> Unit) {
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            try {
                val resp = api.updateGenderForNearby(mapOf("gender" to gender))
                if (resp.isSuccessful && resp.body()?.code == 10000) {
                    hasConfirmedGender = true
                    proceed()
                } else {
                    val msg = resp.body()?.msg ?: "更新性别失败"
                    ToastUtils.showToast(this@NearbyPeopleActivity, msg)
                    finish()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(this@NearbyPeopleActivity, e.message ?: "网络异常")
                finish()
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Runs only after the gender step. Accepting the notice is persisted, and declining it
     * finishes the activity.
     */
    private fun presentLocationNoticeIfNeeded() {
        if (hasConfirmedLocationNotice) {
            requestLocationIfNeeded(true)
            return
        }

        AlertDialog.Builder(this)
            .setTitle("提示")
            .setMessage("查看附近的人将获取你的位置信息，你的位置信息会保留一段时间。你可以在设置中清除定位。")
            .setNegativeButton("返回") { _, _ -> finish() }
            .setPositiveButton("确定") { _, _ ->
                hasConfirmedLocationNotice = true
                prefs.edit().putBoolean("near_has_location_record", true).apply()
                // force=true always asks for a fresh fix instead of reusing cached coordinates.
                requestLocationIfNeeded(true)
            }
            .setCancelable(false)
            .show()
    }

    /**
     * With force false, cached coordinates would be reused without locating. Every call here
     * passes true.
     */
    private fun requestLocationIfNeeded(force: Boolean) {
        if (!hasConfirmedLocationNotice) return

        val finePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarsePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        // Either permission is enough to continue. When both are missing, the request result
        // arrives in onRequestPermissionsResult, which calls back into this method.
        if (!finePermission && !coarsePermission) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_LOCATION_PERMISSION
            )
            return
        }

        if (!force && lastLatitude != null && lastLongitude != null) {
            fetchNearbyUsers(lastLatitude!!, lastLongitude!!)
            return
        }

        startLocationUpdates()
    }

    private fun startLocationUpdates() {
        // This keeps a second listener from being registered while a fix is pending.
        if (isLocating) return
        isLocating = true
        updateHint("正在定位...")

        // One listener serves both providers. The first fix from either one wins, and
        // onLocationReady then removes it from both.
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                onLocationReady(location.latitude, location.longitude)
            }

            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
            override fun onProviderEnabled(provider: String) = Unit
            override fun onProviderDisabled(provider: String) = Unit
        }
        locationListener = listener

        try {
            // A minimum time of 0 ms and a minimum distance of 0 m ask for a fix as soon as
            // possible. Delivery on the main looper lets the callback touch views. If both
            // providers are disabled, no request is made, but the timeout below is still posted.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0L,
                    0f,
                    listener,
                    Looper.getMainLooper()
                )
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0L,
                    0f,
                    listener,
                    Looper.getMainLooper()
                )
            }

            // After 10 seconds without a fix, this falls back to the best last known location. If
            // there is none, it reports failure and clears the listener.
            val runnable = Runnable {
                // Returns early when coordinates have already been recorded.
                if (lastLatitude != null && lastLongitude != null) return@Runnable
                val last = getLastKnownLocation()
                if (last != null) {
                    onLocationReady(last.latitude, last.longitude)
                } else {
                    isLocating = false
                    stopLocationUpdates()
                    updateHint("定位失败，请检查定位权限和网络")
                    ToastUtils.showToast(this, "定位失败")
                }
            }
            timeoutRunnable = runnable
            mainHandler.postDelayed(runnable, 10_000L)
        } catch (e: Exception) {
            isLocating = false
            stopLocationUpdates()
            updateHint("定位失败，请检查定位权限")
            ToastUtils.showToast(this, e.message ?: "定位失败")
        }
    }

    /**
     * Updates are stopped before fetching, so later fixes from the second provider do not start
     * more fetches.
     */
    private fun onLocationReady(latitude: Double, longitude: Double) {
        isLocating = false
        lastLatitude = roundCoordinate(latitude)
        lastLongitude = roundCoordinate(longitude)
        stopLocationUpdates()
        fetchNearbyUsers(lastLatitude!!, lastLongitude!!)
    }

    private fun stopLocationUpdates() {
        // The timeout is removed first, so it cannot fire after a fix has been handled.
        timeoutRunnable?.let { mainHandler.removeCallbacks(it) }
        timeoutRunnable = null

        locationListener?.let {
            try {
                locationManager.removeUpdates(it)
            } catch (_: Exception) {
            }
        }
        locationListener = null
    }

    /**
     * Picks the fix with the smallest accuracy radius. For example, a network fix at 30 m and a
     * GPS fix at 8 m gives the GPS one. Providers without a fix are skipped, and the method
     * returns null when none has a fix or when a call throws.
     */
    private fun getLastKnownLocation(): Location? {
        return try {
            val providers = locationManager.getProviders(true)
            var best: Location? = null
            for (provider in providers) {
                val loc = locationManager.getLastKnownLocation(provider) ?: continue
                if (best == null) {
                    best = loc
                } else if (loc.accuracy < best.accuracy) {
                    best = loc
                }
            }
            best
        } catch (_: Exception) {
            null
        }
    }

    private fun fetchNearbyUsers(latitude: Double, longitude: Double) {
        // While a fetch is in flight, further calls are dropped, including one from a filter
        // change.
        if (isFetchingNearby) return
        isFetchingNearby = true
        progressBar.visibility = View.VISIBLE
        updateHint("正在获取附近的人...")

        lifecycleScope.launch {
            try {
                // The upload result is not checked, so the list is fetched even if the upload
                // failed.
                api.uploadNearbyLocation(NearbyLocationReq(latitude, longitude))

                val resp = api.getNearbyList(latitude, longitude, genderFilter)
                if (resp.isSuccessful && resp.body()?.code == 10000) {
                    // A missing data or list is shown as an empty result, not as an error.
                    val list = resp.body()?.data?.list ?: emptyList()
                    adapter.submitList(list)
                    tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                    updateHint(if (list.isEmpty()) "没有找到附近的人" else "已找到 ${list.size} 位附近的人")
                } else {
                    // A failed request clears any earlier results so a stale list is not shown.
                    adapter.submitList(emptyList())
                    tvEmpty.visibility = View.VISIBLE
                    updateHint("获取失败")
                    val msg = resp.body()?.msg ?: "获取失败"
                    ToastUtils.showToast(this@NearbyPeopleActivity, msg)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                adapter.submitList(emptyList())
                tvEmpty.visibility = View.VISIBLE
                updateHint("网络异常")
                ToastUtils.showToast(this@NearbyPeopleActivity, e.message ?: "网络异常")
            } finally {
                // Reset in finally, so the next fetch is allowed whatever the outcome.
                isFetchingNearby = false
                progressBar.visibility = View.GONE
            }
        }
    }

    private fun showApplyFriendDialog(user: NearbyUser) {
        val dialogView = layoutInflater.inflate(R.layout.dialog_nearby_greet, null, false)
        val tvDialogSubTitle = dialogView.findViewById<TextView>(R.id.tvDialogSubTitle)
        val etRemark = dialogView.findViewById<EditText>(R.id.etRemark)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btnCancel)
        val btnSend = dialogView.findViewById<TextView>(R.id.btnSend)

        // A null or blank name falls back to a generic word for the other person.
        val targetName = user.name?.takeIf { it.isNotBlank() } ?: "对方"
        tvDialogSubTitle.text = "向 ${targetName} 发送一条招呼"

        etRemark.setText("来自附近的人")
        // Places the cursor at the end of the prefilled remark.
        etRemark.setSelection(etRemark.text?.length ?: 0)

        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .create()
        // The transparent window lets the inflated layout's own background and shape show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnSend.setOnClickListener {
            val remark = etRemark.text?.toString()?.trim()
            // A blank remark after trimming is sent as null by applyFriend.
            applyFriend(user, remark)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * The outcome is only shown as a toast, and the list does not change.
     */
    private fun applyFriend(user: NearbyUser, remark: String?) {
        lifecycleScope.launch {
            try {
                val resp = api.applyNearbyFriend(
                    NearbyApplyFriendReq(
                        user.userId,
                        remark?.takeIf { it.isNotBlank() }
                    )
                )
                if (resp.isSuccessful && resp.body()?.code == 10000) {
                    ToastUtils.showToast(this@NearbyPeopleActivity, "已发送申请")
                } else {
                    val msg = resp.body()?.msg ?: "发送失败"
                    ToastUtils.showToast(this@NearbyPeopleActivity, msg)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ToastUtils.showToast(this@NearbyPeopleActivity, e.message ?: "网络异常")
            }
        }
    }

    /**
     * The menu is rebuilt on each tap, so the filter title and pending count show current values.
     */
    private fun showSettingsMenu(anchor: View) {
        val popup = PopupMenu(this, anchor, Gravity.END)
        setPopupMenuForceShowIcon(popup)
        // Ids 101 to 104 must match the branches in the click listener below.
        addMenuItemWithIcon(popup, menuId = 101, order = 0, title = currentFilterTitle(), iconRes = R.drawable.format_list_bulleted_24px)

        val pendingTitle = if (pendingCount > 0) "待确认 ($pendingCount)" else "待确认"
        addMenuItemWithIcon(popup, menuId = 102, order = 1, title = pendingTitle, iconRes = R.drawable.pending_24px)

        addMenuItemWithIcon(popup, menuId = 103, order = 2, title = "我的申请", iconRes = R.drawable.stylus_note_24px)

        addMenuItemWithIcon(popup, menuId = 104, order = 3, title = "清除定位并退出", iconRes = R.drawable.cleaning_services_24px)
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                101 -> {
                    showFilterDialog()
                    true
                }

                102 -> {
                    // mode 1 opens pending applications and mode 2 opens the user's own
                    // applications, in the same activity.
                    startActivity(Intent(this, NearbyApplicationsActivity::class.java).putExtra("mode", 1))
                    true
                }

                103 -> {
                    startActivity(Intent(this, NearbyApplicationsActivity::class.java).putExtra("mode", 2))
                    true
                }

                104 -> {
                    clearLocationAndExit()
                    true
                }

                else -> false
            }
        }
        popup.show()
    }

    private fun addMenuItemWithIcon(popup: PopupMenu, menuId: Int, order: Int, title: String, iconRes: Int): MenuItem {
        val item = popup.menu.add(0, menuId, order, title)
        item.setIcon(iconRes)
        return item
    }

    /**
     * Uses reflection on PopupMenu's private mPopup field to call setForceShowIcon. If any step
     * fails, the error is swallowed and the menu shows without icons.
     */
    private fun setPopupMenuForceShowIcon(popup: PopupMenu) {
        try {
            val field = PopupMenu::class.java.getDeclaredField("mPopup")
            field.isAccessible = true
            val menuPopupHelper = field.get(popup)
            val method = menuPopupHelper.javaClass.getDeclaredMethod("setForceShowIcon", Boolean::class.javaPrimitiveType)
            method.isAccessible = true
            method.invoke(menuPopupHelper, true)
        } catch (_: Exception) {
        }
    }

    private fun currentFilterTitle(): String {
        return when (genderFilter) {
            1 -> "筛选（仅看男生）"
            2 -> "筛选（仅看女生）"
            else -> "筛选（查看全部）"
        }
    }

    private fun showFilterDialog() {
        // The list order does not match the filter codes: index 1 is women (filter 2) and index 2
        // is men (filter 1). The mapping below converts in both directions.
        val items = arrayOf("查看全部", "仅看女生", "仅看男生")
        val checked = when (genderFilter) {
            2 -> 1
            1 -> 2
            else -> 0
        }
        AlertDialog.Builder(this)
            .setTitle("筛选")
            .setSingleChoiceItems(items, checked) { dialog, which ->
                when (which) {
                    1 -> applyGenderFilter(2)
                    2 -> applyGenderFilter(1)
                    0 -> applyGenderFilter(0)
                }
                dialog.dismiss()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun applyGenderFilter(value: Int) {
        val v = value.coerceIn(0, 2)
        // Choosing the current filter again does nothing. A new value is persisted and refetched
        // only if coordinates are already known.
        if (v == genderFilter) return
        genderFilter = v
        prefs.edit().putInt("near_gender_filter", genderFilter).apply()
        val lat = lastLatitude
        val lon = lastLongitude
        if (lat != null && lon != null) {
            fetchNearbyUsers(lat, lon)
        }
    }

    /**
     * Prefs are reset and the activity closes only after the server confirms. On failure the page
     * stays open.
     */
    private fun clearLocationAndExit() {
        AlertDialog.Builder(this)
            .setTitle("清除定位并退出")
            .setMessage("清除后将不再展示你的当前位置，并退出当前页面。")
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ ->
                lifecycleScope.launch {
                    try {
                        val resp = api.clearNearbyLocation()
                        if (resp.isSuccessful && resp.body()?.code == 10000) {
                            // Resetting the notice flag and filter means the next visit shows the
                            // notice again and lists everyone.
                            prefs.edit()
                                .putBoolean("near_has_location_record", false)
                                .putInt("near_gender_filter", 0)
                                .apply()
                            ToastUtils.showToast(this@NearbyPeopleActivity, "已清除定位")
                            finish()
                        } else {
                            val msg = resp.body()?.msg ?: "操作失败"
                            ToastUtils.showToast(this@NearbyPeopleActivity, msg)
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ToastUtils.showToast(this@NearbyPeopleActivity, e.message ?: "网络异常")
                    }
                }
            }
            .show()
    }

    /**
     * Errors are swallowed, so a failed request leaves the previous count.
     */
    private fun fetchPendingCount() {
        lifecycleScope.launch {
            try {
                val resp = api.getNearbyPendingApplications()
                if (resp.isSuccessful && resp.body()?.code == 10000) {
                    pendingCount = resp.body()?.data?.list?.size ?: 0
                }
            } catch (_: Exception) {
            }
        }
    }

    private fun updateHint(text: String) {
        tvHint.text = text
    }

    /**
     * Rounds to six decimals, for example 31.2304165 becomes 31230416.5, rounds to 31230417, and
     * gives 31.230417.
     */
    private fun roundCoordinate(value: Double): Double {
        val scaled = (value * 1_000_000.0).roundToLong()
        return scaled.toDouble() / 1_000_000.0
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_LOCATION_PERMISSION) return
        // Any single grant is enough, since coarse location alone lets locating continue.
        val granted = grantResults.any { it == PackageManager.PERMISSION_GRANTED }
        if (granted) {
            requestLocationIfNeeded(true)
        } else {
            updateHint("未授权定位，无法获取附近的人")
            ToastUtils.showToast(this, "请授予定位权限后重试")
        }
    }

    companion object {
        /**
         * Matches the code passed to requestPermissions, so only this screen's result is handled.
         */
        private const val REQUEST_LOCATION_PERMISSION = 7005
    }
}
