/*
 * Shows a list of nearby applications in one of two modes, chosen by an intent extra: pending
 * applications that the user approves or rejects, or the user's own applications, which they can
 * cancel. onCreate reads the mode, labels the screen, wires the adapter's callbacks to the handle
 * and cancel methods, then starts the first fetch. Each action asks for confirmation in a dialog,
 * calls the API inside lifecycleScope, and on success reloads the whole list through
 * fetchApplications. The mode is set once in onCreate and is then read both by the adapter and by
 * the fetch to pick the endpoint.
 */
package com.example.dkchat

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.NearbyApplication
import com.example.dkchat.network.NearbyCancelApplicationReq
import com.example.dkchat.network.NearbyHandleApplicationReq
import com.example.dkchat.ui.adapter.NearbyApplicationAdapter
import com.example.dkchat.utils.ToastUtils
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

class NearbyApplicationsActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra key whose int value selects MODE_PENDING or MODE_MINE.
         */
        const val EXTRA_MODE = "mode"
        const val MODE_PENDING = 1
        const val MODE_MINE = 2
    }

    private val api by lazy { RetrofitClient.api }

    private lateinit var adapter: NearbyApplicationAdapter
    private lateinit var rvApplications: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Defaults to MODE_PENDING until onCreate reads the intent extra.
     */
    private var mode = MODE_PENDING

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nearby_applications)

        // This class's checks only compare against MODE_PENDING, so any other int, such as 3, gets
        // the "my applications" title, empty text and endpoint.
        mode = intent.getIntExtra(EXTRA_MODE, MODE_PENDING)

        findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvTitle).text = if (mode == MODE_PENDING) "待确认" else "我的申请"
        rvApplications = findViewById(R.id.rvApplications)
        tvEmpty = findViewById(R.id.tvEmpty)
        progressBar = findViewById(R.id.progressBar)
        tvEmpty.text = if (mode == MODE_PENDING) "暂无待确认申请" else "暂无申请记录"

        // The adapter gets the same mode, and its callbacks route each row's action to a
        // confirmation dialog before any request is sent.
        adapter = NearbyApplicationAdapter(
            mode = mode,
            onApprove = { handleApplication(it, approve = true) },
            onReject = { handleApplication(it, approve = false) },
            onCancel = { cancelApplication(it) }
        )
        rvApplications.layoutManager = LinearLayoutManager(this)
        rvApplications.adapter = adapter
        // Runs after the adapter is attached because fetchApplications submits its result straight
        // into the adapter.
        fetchApplications()
    }

    private fun fetchApplications() {
        lifecycleScope.launch {
            progressBar.visibility = View.VISIBLE
            try {
                val response = if (mode == MODE_PENDING) {
                    api.getNearbyPendingApplications()
                } else {
                    api.getNearbyMyApplications()
                }
                val body = response.body()
                // Success needs both an HTTP 2xx response and a body code of 10000; a null body
                // fails the check, and the toast then falls back to the default message.
                if (response.isSuccessful && body?.code == 10000) {
                    // A missing data object or list becomes an empty list, so the empty-state text
                    // shows instead of an error.
                    val list = body.data?.list.orEmpty()
                    adapter.submitList(list)
                    tvEmpty.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                } else {
                    adapter.submitList(emptyList())
                    tvEmpty.visibility = View.VISIBLE
                    ToastUtils.showToast(this@NearbyApplicationsActivity, body?.msg ?: "获取列表失败")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                adapter.submitList(emptyList())
                tvEmpty.visibility = View.VISIBLE
                ToastUtils.showToast(this@NearbyApplicationsActivity, e.message ?: "网络异常")
            } finally {
                progressBar.visibility = View.GONE
            }
        }
    }

    /**
     * Sends approve as a boolean with the item id, so one endpoint serves both the approve and
     * reject buttons.
     */
    private fun handleApplication(item: NearbyApplication, approve: Boolean) {
        val action = if (approve) "同意" else "拒绝"
        AlertDialog.Builder(this)
            .setTitle("确认$action")
            .setMessage("确认${action}这条申请吗？")
            .setPositiveButton(action) { _, _ ->
                lifecycleScope.launch {
                    try {
                        val response = api.handleNearbyApplication(
                            NearbyHandleApplicationReq(item.id, approve)
                        )
                        val body = response.body()
                        if (response.isSuccessful && body?.code == 10000) {
                            ToastUtils.showToast(this@NearbyApplicationsActivity, "操作成功")
                            // Reloads the full list from the server rather than editing the
                            // adapter, so the handled row drops out only if the server no longer
                            // returns it.
                            fetchApplications()
                        } else {
                            ToastUtils.showToast(this@NearbyApplicationsActivity, body?.msg ?: "操作失败")
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ToastUtils.showToast(this@NearbyApplicationsActivity, e.message ?: "网络异常")
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun cancelApplication(item: NearbyApplication) {
        AlertDialog.Builder(this)
            .setTitle("取消申请")
            .setMessage("确认取消这条申请吗？")
            .setPositiveButton("确定") { _, _ ->
                lifecycleScope.launch {
                    try {
                        // Only the application id is sent; this path is reachable only from the
                        // onCancel callback given to the adapter.
                        val response = api.cancelNearbyApplication(NearbyCancelApplicationReq(item.id))
                        val body = response.body()
                        if (response.isSuccessful && body?.code == 10000) {
                            ToastUtils.showToast(this@NearbyApplicationsActivity, "已取消")
                            // As with approve and reject, the list is refetched to reflect the
                            // cancellation.
                            fetchApplications()
                        } else {
                            ToastUtils.showToast(this@NearbyApplicationsActivity, body?.msg ?: "取消失败")
                        }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        // Network or parsing failures only show a toast; the current list stays as
                        // it was.
                        ToastUtils.showToast(this@NearbyApplicationsActivity, e.message ?: "网络异常")
                    }
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
