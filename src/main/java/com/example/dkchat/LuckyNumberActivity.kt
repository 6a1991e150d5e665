/*
 * Runs a daily draw of three lucky numbers: each tap on the roll button spins the next empty
 * SlotRollerView for three seconds and stops it on a number chosen beforehand. A coroutine then
 * appends that number to the day's list, saves it and refreshes the windows. The list lives in
 * generatedNumbers and is stored in SharedPreferences as comma-separated text under a key that
 * includes today's date, so each day starts empty. isRolling and the list size decide whether a
 * tap starts a roll, and the rainbow border and title marquee run only while a roll is in
 * progress.
 */
package com.example.dkchat

import android.animation.ValueAnimator
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Shader
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import com.example.dkchat.ui.drawable.RainbowStrokeDrawable
import com.example.dkchat.ui.view.ConfettiView
import com.example.dkchat.ui.view.SlotRollerView
import com.example.dkchat.utils.ToastUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class LuckyNumberActivity : AppCompatActivity() {

    // Views
    private lateinit var tvTitle: TextView
    /**
     * The windows are filled left to right, so the index of the next window to roll always equals
     * generatedNumbers.size.
     */
    private lateinit var tvWindow1: SlotRollerView
    private lateinit var tvWindow2: SlotRollerView
    private lateinit var tvWindow3: SlotRollerView
    private lateinit var btnRoll: View
    private lateinit var tvInstruction: TextView
    private lateinit var confettiView: ConfettiView

    // UI Containers
    private lateinit var slotMachineBody: View

    // SoundPool
    private var soundPool: SoundPool? = null
    private var rollSoundId: Int = 0

    /**
     * Built on first access, so it must not be read before initViews has assigned the three
     * lateinit windows; onCreate keeps that order.
     */
    private val windows: List<SlotRollerView> by lazy {
        listOf(tvWindow1, tvWindow2, tvWindow3)
    }

    // Logic Data
    private val random = Random()
    /**
     * Holds zero to three two-digit strings for today, in roll order; updateUI and saveData both
     * read from it.
     */
    private val generatedNumbers = mutableListOf<String>()
    /**
     * Set true when a roll starts and cleared only when the coroutine finishes, so taps during the
     * five-second sequence are ignored.
     */
    private var isRolling = false
    /**
     * Computed once per activity instance, so an instance left open past midnight keeps reading
     * and writing the previous day's key.
     */
    private val todayDate: String by lazy {
        SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Date())
    }
    private val prefs: SharedPreferences by lazy {
        getSharedPreferences("lucky_numbers_prefs", Context.MODE_PRIVATE)
    }

    // Animators
    private var titleAnimator: ValueAnimator? = null
    private var rgbAnimator: ValueAnimator? = null
    private var rainbowDrawable: RainbowStrokeDrawable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lucky_number)

        setupSystemBars()
        initViews()
        initSound()
        
        // Data is loaded before updateUI so restored numbers appear in their windows immediately.
        loadData()
        updateUI()
    }

    private fun initSound() {
        val attrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_GAME)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        soundPool = SoundPool.Builder()
            .setMaxStreams(1)
            .setAudioAttributes(attrs)
            .build()

        try {
            // 加载 roll.mp3
            val assetFileDescriptor = assets.openFd("roll.mp3")
            // A zero id means nothing was loaded; startRollProcess checks for it and skips
            // playback, and a failure here is only logged.
            rollSoundId = assetFileDescriptor.use { soundPool?.load(it, 1) ?: 0 }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops further update callbacks on the views; lifecycleScope cancels the roll
        // coroutine, so a roll interrupted by destruction is never saved.
        titleAnimator?.cancel()
        rgbAnimator?.cancel()
        soundPool?.release()
        soundPool = null
    }

    private fun setupSystemBars() {
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = 0xFFFFFFFF.toInt()
        window.navigationBarColor = 0xFFFFFFFF.toInt()

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = true
        windowInsetsController.isAppearanceLightNavigationBars = true
    }

    private fun initViews() {
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        tvTitle = findViewById(R.id.tvTitle)
        tvWindow1 = findViewById(R.id.tvWindow1)
        tvWindow2 = findViewById(R.id.tvWindow2)
        tvWindow3 = findViewById(R.id.tvWindow3)
        btnRoll = findViewById(R.id.btnRoll)
        tvInstruction = findViewById(R.id.tvInstruction)
        confettiView = findViewById(R.id.confettiView)
        slotMachineBody = findViewById(R.id.slotMachineBody)

        btnRoll.setOnClickListener {
            // A tap during a roll with fewer than three numbers does nothing; once three numbers
            // exist, every tap shows the toast instead.
            if (!isRolling && generatedNumbers.size < 3) {
                startRollProcess()
            } else if (generatedNumbers.size >= 3) {
                ToastUtils.showToast(this, "今日幸运数字已集齐")
            }
        }
    }

    private fun loadData() {
        val key = "lucky_nums_csv_$todayDate"
        val savedStr = prefs.getString(key, null)
        generatedNumbers.clear()
        if (savedStr != null) {
            if (savedStr.isNotEmpty()) {
                // Trimming and dropping empty pieces tolerates stray spaces and trailing commas,
                // e.g. "07, 73," loads as 07 and 73; a missing or empty value leaves the list
                // empty.
                val parts = savedStr.split(",")
                generatedNumbers.addAll(parts.map { it.trim() }.filter { it.isNotEmpty() })
            }
        }
    }

    private fun saveData() {
        val key = "lucky_nums_csv_$todayDate"
        // An empty list is stored as an empty string, which loadData reads back as no numbers.
        val valueStr = generatedNumbers.joinToString(",")
        prefs.edit().putString(key, valueStr).apply()
    }

    private fun updateUI() {
        // Windows with a number show it; the rest show a placeholder in a different color.
        windows.forEachIndexed { index, view ->
            if (index < generatedNumbers.size) {
                view.setNumber(generatedNumbers[index])
                view.setTextColor(0xFF333333.toInt())
            } else {
                view.setCustomText("??")
                view.setTextColor(0xFF999999.toInt())
            }
        }

        val count = generatedNumbers.size
        if (count >= 3) {
            tvInstruction.text = "今日幸运数字已集齐"
            tvInstruction.setTextColor(0xFFFFD700.toInt())
        } else {
            tvInstruction.text = "摇号获取今日幸运数 ($count/3)"
            tvInstruction.setTextColor(0xFF666666.toInt())
        }
    }

    private fun startRollProcess() {
        // === 播放声音 ===
        if (rollSoundId != 0) {
            soundPool?.play(rollSoundId, 1.0f, 1.0f, 1, 0, 1.0f)
        }

        isRolling = true
        startRollingWindows()
    }

    private fun startRollingWindows() {
        val index = generatedNumbers.size
        // Guards against rolling a fourth window, which would be out of range for windows.
        if (index >= windows.size) return

        startTitleMarquee()
        startRGBBackgroundEffect()

        // The result is fixed before the animation starts; the roller only reveals it when it
        // stops.
        val finalNum = generateNextNumber(index)

        lifecycleScope.launch {
            processRollingSequence(index, finalNum)
        }
    }

    private fun generateNextNumber(currentIndex: Int): String {
        // 1. 检查权限：最多一个大于 49 的数字，且第三个数字不超过 49
        val hasBigNumber = generatedNumbers.any { it.toIntOrNull() ?: 0 > 49 }
        // At most one number per day may exceed 49, and the third slot never may. Example: if the
        // first roll gives 73, later rolls use 1..49; if the first two are 12 and 30, the third
        // still uses 1..49.
        val canRollBig = !hasBigNumber && (currentIndex != 2)

        // 2. 生成数字
        val maxRange = if (canRollBig) 99 else 49
        var generatedValue: String

        // 3. 开始循环检查重复
        do {
            // nextInt(maxRange) gives 0..maxRange-1, so adding 1 yields 1..maxRange; %02d pads to
            // two digits, e.g. 7 becomes 07, matching the stored form for the duplicate check.
            val numInt = random.nextInt(maxRange) + 1
            generatedValue = String.format("%02d", numInt)
        } while (generatedNumbers.contains(generatedValue))

        return generatedValue
    }

    private suspend fun processRollingSequence(index: Int, finalNum: String) {
        val window = windows[index]
        window.startRolling()

        // The window spins for three seconds, then the settled number stays on screen two more
        // seconds before the list, storage and UI change.
        delay(3000)

        window.stopRolling(finalNum)

        delay(2000)
        generatedNumbers.add(finalNum)
        saveData()
        updateUI()

        // Equality fires the confetti exactly once, on the roll that completes the set.
        if (generatedNumbers.size == 3) {
            confettiView.startExplosion()
        }

        stopTitleMarquee()
        stopRGBBackgroundEffect()
        // Cleared last, so the button stays locked until every effect has stopped.
        isRolling = false
    }

    private fun startRGBBackgroundEffect() {
        // Cancelling first keeps two animators from rotating the same drawable; the drawable is
        // created once and reused.
        rgbAnimator?.cancel()
        // 1. 初始化 Drawable
        if (rainbowDrawable == null) {
            rainbowDrawable = RainbowStrokeDrawable(cornerRadius = dp(20).toFloat(), strokeWidth = dp(4).toFloat())
        }

        // 2. 生效
        slotMachineBody.background = rainbowDrawable

        // 3. 启动动画
        rgbAnimator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 2000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                val angle = animator.animatedValue as Float
                rainbowDrawable?.setRotation(angle)
            }
            start()
        }
    }

    private fun stopRGBBackgroundEffect() {
        rgbAnimator?.cancel()
        // Puts back the static body background in place of the rainbow border.
        slotMachineBody.background = ContextCompat.getDrawable(this, R.drawable.bg_slot_machine_body)
    }

    private fun startTitleMarquee() {
        // Before layout the width is 0 and the gradient would have no length, so the title keeps
        // its plain color.
        if (tvTitle.width == 0) return

        val frames = intArrayOf(
            Color.RED, Color.parseColor("#FFA500"), Color.YELLOW,
            Color.GREEN, Color.CYAN, Color.BLUE,
            Color.parseColor("#4B0082"), Color.parseColor("#EE82EE"), Color.RED
        )

        // The gradient spans exactly the title width, tiles with REPEAT and starts and ends on
        // red. Shifting it by one full width, as the animator does, therefore returns it to its
        // starting look without a visible jump.
        val shader = LinearGradient(0f, 0f, tvTitle.width.toFloat(), 0f, frames, null, Shader.TileMode.REPEAT)
        val matrix = Matrix()

        tvTitle.paint.shader = shader

        titleAnimator?.cancel()
        titleAnimator = ValueAnimator.ofFloat(0f, tvTitle.width.toFloat()).apply {
            duration = 2000
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener { animator ->
                val value = animator.animatedValue as Float
                matrix.setTranslate(value, 0f)
                shader.setLocalMatrix(matrix)
                tvTitle.invalidate()
            }
            start()
        }
    }

    private fun stopTitleMarquee() {
        titleAnimator?.cancel()
        tvTitle.paint.shader = null
        // Once the shader is gone, the text is drawn in this solid color again.
        tvTitle.setTextColor(0xFF000000.toInt())
        tvTitle.invalidate()
    }

    private fun dp(value: Int): Int {
        // Converts dp to pixels and truncates, e.g. at density 2.75, 20 dp gives 55 px and 4 dp
        // gives 11.
        return (value * resources.displayMetrics.density).toInt()
    }
}
