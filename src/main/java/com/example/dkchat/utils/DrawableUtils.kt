/*
 * Turns a drawable resource into a drawable of a given pixel width, taking the height from the
 * drawable's intrinsic aspect ratio. getDrawableWithWidth only sets bounds on the loaded drawable.
 * The other two public methods render into a new ARGB_8888 bitmap and wrap it in a BitmapDrawable.
 * getRoundedDrawableWithWidth also passes its bitmap through getRoundedCornerBitmap to clip the
 * corners.
 */
package com.example.dkchat.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat

/**
 * Drawable工具类
 */
object DrawableUtils {
    
    /**
     * 获取指定宽度的Drawable
     * 
     * @param context 上下文
     * @param drawableId Drawable资源ID
     * @param width 目标宽度（像素）
     * @return 具有指定宽度的Drawable
     */
    fun getDrawableWithWidth(context: Context, drawableId: Int, width: Int): Drawable? {
        return ContextCompat.getDrawable(context, drawableId)?.mutate()?.apply {
            // 保持宽高比
            val ratio = intrinsicWidth.toFloat() / intrinsicHeight
            // Example: an intrinsic 200x100 image asked at width 300 gives ratio 2.0 and height
            // 150; toInt() truncates any fraction, so 301 / 2.0 gives 150.
            val height = (width / ratio).toInt()
            setBounds(0, 0, width, height)
        }
    }
    
    /**
     * 获取带圆角的Drawable
     * 
     * @param context 上下文
     * @param drawableId Drawable资源ID
     * @param width 目标宽度（像素）
     * @param cornerRadius 圆角半径（像素）
     * @return 带圆角效果的Drawable
     */
    fun getRoundedDrawableWithWidth(
        context: Context,
        drawableId: Int,
        width: Int,
        cornerRadius: Float
    ): Drawable? {
        val drawable = ContextCompat.getDrawable(context, drawableId) ?: return null
        
        // 计算保持宽高比的高度
        val ratio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
        val height = (width / ratio).toInt()
        
        // 创建Bitmap并绘制Drawable
        val bitmap = if (drawable is BitmapDrawable) {
            Bitmap.createScaledBitmap(drawable.bitmap, width, height, true)
        } else {
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(canvas)
            bmp
        }
        
        // 创建圆角Bitmap
        val roundedBitmap = getRoundedCornerBitmap(bitmap, cornerRadius)
        
        // Passing resources lets the BitmapDrawable take the display density for its intrinsic
        // size.
        return BitmapDrawable(context.resources, roundedBitmap)
    }
    
    /**
     * 创建带圆角的Bitmap
     */
    private fun getRoundedCornerBitmap(bitmap: Bitmap, cornerRadius: Float): Bitmap {
        val output = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        
        val paint = Paint().apply {
            isAntiAlias = true
            color = Color.BLACK
        }
        
        val rect = RectF(0f, 0f, bitmap.width.toFloat(), bitmap.height.toFloat())
        // Only the alpha of this black shape matters: it marks which pixels survive the next draw.
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
        
        // SRC_IN keeps source pixels only where the destination is already opaque, so pixels
        // outside the rounded rectangle stay transparent. With radius 0 the whole bitmap is kept.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, 0f, 0f, paint)
        
        return output
    }
    
    /**
     * 将Drawable绘制到指定宽度的Bitmap，并包装为BitmapDrawable
     * 
     * @param context 上下文
     * @param drawableId Drawable资源ID
     * @param width 目标宽度（像素）
     * @return 设置好边界的BitmapDrawable
     */
    fun getCompatDrawableWithWidth(
        context: Context,
        drawableId: Int,
        width: Int
    ): Drawable? {
        val drawable = ContextCompat.getDrawable(context, drawableId) ?: return null
        
        // 计算保持宽高比的高度
        val ratio = drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight
        val height = (width / ratio).toInt()
        
        // 创建Bitmap并绘制
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // A drawable paints within its bounds, so the bounds must be set before draw for the image
        // to fill the bitmap.
        drawable.setBounds(0, 0, width, height)
        drawable.draw(canvas)
        
        return BitmapDrawable(context.resources, bitmap).apply {
            // The wrapper also gets bounds, so code that draws with the current bounds instead of
            // the intrinsic size can use it without calling setBounds.
            setBounds(0, 0, width, height)
        }
    }
}
