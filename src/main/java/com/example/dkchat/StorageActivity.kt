/*
 * Shows how much device storage the chat app takes and lets the user clear its media. onCreate
 * binds the views, then loadData computes sizes on an IO coroutine and hands them to updateUI on
 * the main thread. The clear button asks for confirmation first. performClearMedia then empties
 * the cache and the public media folders, recomputes the sizes and refreshes the same views.
 * StorageSizes carries every figure from calculateSizes to updateUI, so the initial load and the
 * post-clear refresh share one rendering path.
 */
package com.example.dkchat

import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.text.format.Formatter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.dkchat.ui.view.StoragePieChartView
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.StorageUtils
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.VideoCacheManager
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StorageActivity : AppCompatActivity() {

    private lateinit var storageChart: StoragePieChartView
    private lateinit var tvAppUsedSize: TextView
    private lateinit var tvAppUsedPercent: TextView
    private lateinit var tvLegendAppUsed: TextView
    private lateinit var tvLegendPhoneUsed: TextView
    private lateinit var tvLegendAvailable: TextView
    private lateinit var tvMediaSize: TextView
    private lateinit var tvOpenIMSize: TextView
    private lateinit var btnClearMedia: TextView
    private lateinit var ivBack: ImageView
    /**
     * Tag passed to FileLogger when clearing public media or recreating the cache folder fails.
     */
    private val TAG = "StorageActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage)

        // initView must run before loadData, because updateUI writes to the lateinit views and
        // reading them before assignment throws UninitializedPropertyAccessException.
        initView()
        loadData()
    }

    private fun initView() {
        storageChart = findViewById(R.id.storageChart)
        tvAppUsedSize = findViewById(R.id.tvAppUsedSize)
        tvAppUsedPercent = findViewById(R.id.tvAppUsedPercent)
        tvLegendAppUsed = findViewById(R.id.tvLegendAppUsed)
        tvLegendPhoneUsed = findViewById(R.id.tvLegendPhoneUsed)
        tvLegendAvailable = findViewById(R.id.tvLegendAvailable)
        tvMediaSize = findViewById(R.id.tvMediaSize)
        tvOpenIMSize = findViewById(R.id.tvOpenIMSize)
        btnClearMedia = findViewById(R.id.btnClearMedia)
        ivBack = findViewById(R.id.ivBack)

        ivBack.setOnClickListener { finish() }
        btnClearMedia.setOnClickListener { showClearMediaDialog() }
    }

    private fun loadData() {
        // Scanning directories and querying StatFs can block, so sizing runs on Dispatchers.IO,
        // and only the view update switches back to Main.
        CoroutineScope(Dispatchers.IO).launch {
            val sizes = calculateSizes()
            
            withContext(Dispatchers.Main) {
                updateUI(sizes)
            }
        }
    }

    private fun calculateSizes(): StorageSizes {
        val mediaSize = StorageUtils.calculateMediaSize(this)
        val openIMSize = StorageUtils.calculateOpenIMSize(this)
        val cacheSize = StorageUtils.calculateCacheSize(this)

        // The percentage and the chart both use this sum. The media and OpenIM rows show their
        // parts separately, while cacheSize appears only inside the total.
        val totalAppUsed = mediaSize + openIMSize + cacheSize

        val path = Environment.getExternalStorageDirectory()
        val stat = StatFs(path.path)
        val blockSize = stat.blockSizeLong
        val totalBlocks = stat.blockCountLong
        val availableBlocks = stat.availableBlocksLong
        
        // Byte counts are block counts times block size in Long, e.g. 1,000,000 available blocks
        // of 4096 bytes give 4,096,000,000 bytes. Used space is total minus available, so it
        // already includes the app's own usage.
        val phoneAvailable = availableBlocks * blockSize
        val totalPhoneStorage = totalBlocks * blockSize
        val totalPhoneUsed = totalPhoneStorage - phoneAvailable

        return StorageSizes(
            mediaSize,
            openIMSize,
            cacheSize,
            totalAppUsed,
            totalPhoneStorage,
            totalPhoneUsed,
            phoneAvailable
        )
    }

    private fun updateUI(sizes: StorageSizes) {
        tvMediaSize.text = Formatter.formatFileSize(this, sizes.mediaSize)
        tvOpenIMSize.text = Formatter.formatFileSize(this, sizes.openIMSize)
        
        val appSizeStr = Formatter.formatFileSize(this, sizes.totalAppUsed)
        tvAppUsedSize.text = appSizeStr
        tvLegendAppUsed.text = "DKChat 已用空间\n$appSizeStr"
        
        tvLegendPhoneUsed.text = "手机已用空间\n" + Formatter.formatFileSize(this, sizes.totalPhoneUsed)
        tvLegendAvailable.text = "手机可用空间\n" + Formatter.formatFileSize(this, sizes.phoneAvailable)

        // This avoids dividing by zero when StatFs reports no blocks. For example, 2 GB used of
        // 128 GB gives 1.5625, which prints as 1.6 with one decimal, and %% yields a literal
        // percent sign.
        val percent = if (sizes.totalPhoneStorage > 0) {
            (sizes.totalAppUsed.toDouble() / sizes.totalPhoneStorage.toDouble()) * 100
        } else 0.0
        
        tvAppUsedPercent.text = String.format(Locale.getDefault(), "DKChat 占手机存储 %.1f%%", percent)

        // Update Chart
        storageChart.setData(
            sizes.totalPhoneStorage,
            sizes.totalAppUsed,
            sizes.totalPhoneUsed
        )
    }

    private fun showClearMediaDialog() {
        AlertDialog.Builder(this)
            .setTitle("清理媒体与文件")
            .setMessage("确定要清理媒体与文件吗？\n这将删除聊天中的图片、视频、语音及下载的文件。")
            .setPositiveButton("确定") { dialog, _ ->
                dialog.dismiss()
                // Clearing starts only from the positive button, after the dialog is dismissed, so
                // cancelling leaves every file untouched.
                performClearMedia()
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    private fun performClearMedia() {
        CoroutineScope(Dispatchers.IO).launch {
            // 1. Clear Coil disk cache
            val coilCacheDir = this@StorageActivity.filesDir?.let { File(it, "coil_disk_cache") }
            // The coil folder under filesDir is emptied rather than removed, and it is skipped
            // when it does not exist.
            if (coilCacheDir != null && coilCacheDir.exists()) {
                StorageUtils.deleteFolderContents(coilCacheDir)
            }

            // 2. Clear public media directories
            try {
                // The three targets are DKChat subfolders of Pictures, Movies and Downloads. One
                // try covers all three, so an exception in an earlier folder skips the later ones
                // and is only logged.
                val picDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DKChat")
                StorageUtils.deleteFolderContents(picDir)
                
                val movieDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "DKChat")
                StorageUtils.deleteFolderContents(movieDir)
                
                val downloadDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DKChat")
                StorageUtils.deleteFolderContents(downloadDir)
            } catch (e: Exception) {
                FileLogger.e(TAG, "Clear public media failed: $e")
            }

            // 3. Clear video cache
            VideoCacheManager.getInstance(this@StorageActivity).clearAllCache()
            
            // 4. Recreate the coil cache directory
            try {
                // mkdirs returns false when the folder already exists, and that result is ignored.
                // This step only ensures the disk cache folder is present after clearing.
                File(this@StorageActivity.filesDir, "coil_disk_cache").mkdirs()
            } catch (e: Exception) {
                FileLogger.e(TAG, "Recreate media dirs failed: $e")
            }

            // Sizes are recomputed after every deletion step so the refreshed figures reflect the
            // cleared state. The toast and updateUI run on Main because they touch views.
            val newSizes = calculateSizes()
            withContext(Dispatchers.Main) {
                ToastUtils.showToast(this@StorageActivity, "媒体与文件已清理")
                updateUI(newSizes)
            }
        }
    }

    /**
     * Snapshot of byte counts built positionally by calculateSizes. Since every field is Long,
     * argument order must match the declaration. totalAppUsed equals the three app parts summed,
     * and totalPhoneUsed plus phoneAvailable equals totalPhoneStorage.
     */
    data class StorageSizes(
        val mediaSize: Long,
        val openIMSize: Long,
        val cacheSize: Long,
        val totalAppUsed: Long,
        val totalPhoneStorage: Long,
        val totalPhoneUsed: Long,
        val phoneAvailable: Long
    )
}
