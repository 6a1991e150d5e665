/*
 * Loads an image given as a file path or content URI into an editor view. The user can toggle
 * freehand brush drawing, with a color palette and a size slider, or pinch-zoom the image while
 * drawing is off. Saving writes a JPEG and returns its path to the caller. isBrushEnabled,
 * currentColor and currentSize are shared by the brush toggle, palette taps and slider, and
 * applyShape pushes them into the editor. The touch listener uses isBrushEnabled to send gestures
 * either to zooming or to the editor's own drawing. saveAndReturn writes into app-specific picture
 * storage and finishes with the path in the "output" extra.
 */
package com.example.dkchat.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.ScaleGestureDetector
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.example.dkchat.R
import ja.burhanrashid52.photoeditor.PhotoEditor
import ja.burhanrashid52.photoeditor.PhotoEditorView
import ja.burhanrashid52.photoeditor.shape.ShapeBuilder
import ja.burhanrashid52.photoeditor.shape.ShapeType
import java.io.File

class PhotoEditActivity : AppCompatActivity() {
    private lateinit var photoEditorView: PhotoEditorView
    private lateinit var photoEditor: PhotoEditor
    private var isBrushEnabled = false
    private var currentColor = Color.RED
    /**
     * Starting brush size, also used as the slider's first position; slider changes later clamp it
     * to 5..20.
     */
    private var currentSize = 12f

    // 缩放相关变量
    private var currentScale = 1f
    /**
     * Bounds for the pinch zoom factor: the image never shrinks below its fitted size and never
     * grows past four times.
     */
    private val minScale = 1f
    private val maxScale = 4f
    private lateinit var scaleDetector: ScaleGestureDetector

    companion object {
        const val EXTRA_INPUT_PATH = "extra_input_path"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_edit)
        photoEditorView = findViewById(R.id.photoEditorView)
        val btnBack: Button = findViewById(R.id.btnBack)
        val btnSave: Button = findViewById(R.id.btnSave)
        val btnBrush: TextView = findViewById(R.id.btnBrush)
        val paletteContainer: LinearLayout = findViewById(R.id.paletteContainer)
        val seekBrushSize: SeekBar = findViewById(R.id.seekBrushSize)
        val inputPath = intent.getStringExtra(EXTRA_INPUT_PATH)
        // A missing or empty path cancels at once, and the return is required because photoEditor
        // is never initialized on this path.
        if (inputPath.isNullOrEmpty()) {
            setResult(Activity.RESULT_CANCELED)
            finish()
            return
        }
        val inputUri = if (inputPath.startsWith("content://")) {
            Uri.parse(inputPath)
        } else {
            Uri.fromFile(File(inputPath))
        }
        photoEditorView.source.setImageURI(inputUri)

        photoEditor = PhotoEditor.Builder(this, photoEditorView)
            .setPinchTextScalable(true)
            .build()

        btnBack.setOnClickListener {
            finish()
        }
        btnSave.setOnClickListener {
            saveAndReturn()
        }
        btnBrush.setOnClickListener {
            val turningOn = !isBrushEnabled
            isBrushEnabled = turningOn
            if (turningOn) {
                paletteContainer.visibility = View.VISIBLE
                seekBrushSize.visibility = View.VISIBLE
                // The shape is applied before drawing mode is turned on, so the first stroke
                // already uses the current color and size.
                applyShape()
                photoEditor.setBrushDrawingMode(true)
                btnBrush.text = "退出画笔"
                btnBrush.isSelected = true
            } else {
                paletteContainer.visibility = View.GONE
                seekBrushSize.visibility = View.GONE
                photoEditor.setBrushDrawingMode(false)
                btnBrush.text = "画笔"
                btnBrush.isSelected = false
            }
        }

        // 初始化调色盘
        val colors = intArrayOf(
            Color.RED,
            Color.parseColor("#FF9800"),
            Color.YELLOW,
            Color.GREEN,
            Color.CYAN,
            Color.BLUE,
            Color.MAGENTA,
            Color.BLACK,
            Color.WHITE
        )
        // Clearing first means the container holds exactly the nine dots built below, whatever the
        // layout declared.
        paletteContainer.removeAllViews()
        colors.forEach { color ->
            val dot = View(this)
            // 32dp and the 8dp margin are converted to pixels, e.g. a density of 2.75 gives an 88
            // px dot.
            val size = (32 * resources.displayMetrics.density).toInt()
            val lp = LinearLayout.LayoutParams(size, size).apply {
                leftMargin = (8 * resources.displayMetrics.density).toInt()
            }
            dot.layoutParams = lp
            val bg = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(color)
            }
            dot.background = bg
            // A color tap stores the color, reapplies the shape and enables editor drawing, but
            // leaves isBrushEnabled unchanged.
            dot.setOnClickListener {
                currentColor = color
                applyShape()
                photoEditor.setBrushDrawingMode(true)
            }
            paletteContainer.addView(dot)
        }

        seekBrushSize.max = 20
        seekBrushSize.progress = currentSize.toInt()
        seekBrushSize.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress below 5 is raised to 5, e.g. progress 2 gives size 5, while 20 stays
                // 20. The shape is only reapplied while the brush is on; otherwise the new size
                // waits for the next applyShape.
                currentSize = progress.coerceIn(5, 20).toFloat()
                if (isBrushEnabled) {
                    applyShape()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        // 设置状态栏与导航栏为黑色，文字为白色
        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK
        // Content is laid out inside the black bars, and turning off light appearance makes the
        // bar icons light.
        WindowCompat.setDecorFitsSystemWindows(window, true)
        WindowInsetsControllerCompat(window, window.decorView).apply {
            this.isAppearanceLightStatusBars = false
            this.isAppearanceLightNavigationBars = false
        }

        // 设置双指缩放
        val scaleListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
            override fun onScale(detector: ScaleGestureDetector): Boolean {
                val scaleFactor = detector.scaleFactor
                // Setting the pivot to the gesture focus keeps the zoom centered under the
                // fingers.
                photoEditorView.pivotX = detector.focusX
                photoEditorView.pivotY = detector.focusY
                // The factor accumulates and is then clamped, e.g. 3.5 × 1.5 = 5.25 becomes 4.
                currentScale = (currentScale * scaleFactor).coerceIn(minScale, maxScale)
                photoEditorView.scaleX = currentScale
                photoEditorView.scaleY = currentScale
                return true
            }
        }
        scaleDetector = ScaleGestureDetector(this, scaleListener)
        
        // 为 PhotoEditorView 设置触摸监听器
        photoEditorView.setOnTouchListener { _, event ->
            // 优先处理缩放手势，除非在绘制模式下
            if (!isBrushEnabled) {
                // The result is always true here, so the gesture is consumed. In brush mode the
                // listener returns false, so the view's own touch handling proceeds.
                scaleDetector.onTouchEvent(event)
                true // 消费事件，阻止其传播给绘制处理
            } else {
                false // 绘制模式下，不处理事件，交给 PhotoEditor
            }
        }
        

    }

    /**
     * Only delegates to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun saveAndReturn() {
        // Uses the app-specific external pictures directory and creates its "edit" subfolder if
        // needed.
        val outDir = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "edit")
        if (!outDir.exists()) outDir.mkdirs()
        // The millisecond timestamp gives each save its own file name.
        val outFile = File(outDir, "EDIT_${System.currentTimeMillis()}.jpg")
        photoEditor.saveAsFile(outFile.absolutePath, object : PhotoEditor.OnSaveListener {
            override fun onSuccess(imagePath: String) {
                val resultIntent = Intent().apply {
                    // The path returned is the one chosen here, not the imagePath passed to the
                    // callback.
                    putExtra("output", outFile.absolutePath)
                }
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }

            // On failure the activity stays open so the user can try again, with a canceled result
            // already set if they leave.
            override fun onFailure(exception: Exception ) {
                setResult(Activity.RESULT_CANCELED)
                Toast.makeText(this@PhotoEditActivity, "保存失败", Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * Builds a brush shape from the shared color and size at full opacity, and sets the editor's
     * opacity to match.
     */
    private fun applyShape() {
        val builder = ShapeBuilder()
            .withShapeType(ShapeType.Brush)
            .withShapeColor(currentColor)
            .withShapeSize(currentSize)
            .withShapeOpacity(100)
        photoEditor.setShape(builder)
        photoEditor.setOpacity(100)
    }
}
