/*
 * Shows the user's own report records in a pull-to-refresh list that starts loading as soon as the
 * screen opens. Each load, whether first or pulled, sends one request to the report service.
 * Either callback then hides both spinners and passes a list to updateList. An error response or a
 * failed request is shown the same way as having no reports: an empty list with the empty-state
 * text.
 */
package com.example.dkchat

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.example.dkchat.api.ReportApi
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.BaseResponse
import com.example.dkchat.network.MyReportsListData
import com.example.dkchat.network.ReportRecordData
import com.example.dkchat.ui.adapter.MyReportsAdapter

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * 我的举报列表。浅色模式。
 */
class MyReportsActivity : AppCompatActivity() {

    private lateinit var btnBack: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var rvReports: RecyclerView
    private lateinit var tvEmpty: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var adapter: MyReportsAdapter

    /**
     * Every view and the adapter must be bound before loadReports runs, because its callbacks
     * touch them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_reports)

        window.statusBarColor = 0xFFF5F5F5.toInt()
        window.navigationBarColor = 0xFFF5F5F5.toInt()
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                // Adds the light-status-bar flag to the existing flags rather than replacing them,
                // so the status bar icons turn dark on the light bar.
                android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR

        btnBack = findViewById(R.id.btnBack)
        tvTitle = findViewById(R.id.tvTitle)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        rvReports = findViewById(R.id.rvReports)
        tvEmpty = findViewById(R.id.tvEmpty)
        progressBar = findViewById(R.id.progressBar)

        btnBack.setOnClickListener { finish() }
        tvTitle.text = "我的举报"

        // The item callback given to the adapter ignores both arguments, so taps on a row trigger
        // nothing here.
        adapter = MyReportsAdapter { _, _ -> }
        rvReports.layoutManager = LinearLayoutManager(this)
        rvReports.adapter = adapter

        // A pull passes true so only the swipe indicator shows; the first load passes false and
        // shows the centre spinner instead.
        swipeRefresh.setOnRefreshListener { loadReports(true) }
        loadReports(false)
    }

    private fun loadReports(isRefresh: Boolean) {
        tvEmpty.visibility = View.GONE
        if (!isRefresh) progressBar.visibility = View.VISIBLE

        RetrofitClient.createService(ReportApi::class.java).getMyReports(null, null).enqueue(object : Callback<BaseResponse<MyReportsListData>> {
            override fun onResponse(
                call: Call<BaseResponse<MyReportsListData>>,
                response: Response<BaseResponse<MyReportsListData>>
            ) {
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                // A missing body yields -1, which never equals 10000, so it falls to the empty
                // branch.
                val code = response.body()?.code ?: -1
                if (response.isSuccessful && code == 10000) {
                    // A null data or list becomes an empty list rather than an error.
                    val list = response.body()?.data?.list ?: emptyList()
                    updateList(list)
                } else {
                    updateList(emptyList())
                }
            }

            override fun onFailure(call: Call<BaseResponse<MyReportsListData>>, t: Throwable) {
                progressBar.visibility = View.GONE
                swipeRefresh.isRefreshing = false
                updateList(emptyList())
            }
        })
    }

    /**
     * Any empty list clears the adapter and shows the empty text; any other list replaces the
     * adapter's items and hides it.
     */
    private fun updateList(list: List<ReportRecordData>) {
        if (list.isEmpty()) {
            adapter.setItems(emptyList())
            tvEmpty.visibility = View.VISIBLE
        } else {
            adapter.setItems(list)
            tvEmpty.visibility = View.GONE
        }
    }
}
