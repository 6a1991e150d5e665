/*
 * Decodes images from the app's assets and keeps each decoded bitmap in an in-memory map keyed by
 * asset name. Later requests for the same name get the same Bitmap object back without decoding
 * again. The clear methods remove entries and recycle their bitmaps, so callers must stop drawing
 * a bitmap once its name is cleared. The size methods report the entry count and the summed byte
 * sizes.
 */
package com.example.dkchat.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

/**
 * 图片缓存管理器
 * 用于缓存从assets加载的图片
 */
object ImageCache {
    private const val TAG = "ImageCache"
    
    // 缓存已加载的图片
    private val bitmapCache = mutableMapOf<String, Bitmap>()
    
    /**
     * 从assets加载位图图片
     * @param context 上下文
     * @param assetName 资源名称
     * @return 加载的位图，如果加载失败则返回null
     */
    fun getBitmapFromAssets(context: Context, assetName: String): Bitmap? {
        // 如果已经在缓存中，直接返回
        bitmapCache[assetName]?.let { cachedBitmap ->
            Log.d(TAG, "从缓存加载图片: $assetName, 大小: ${cachedBitmap.byteCount}字节")
            // A hit returns the shared instance, not a copy.
            return cachedBitmap
        }
        
        // 从assets加载
        return try {
            Log.d(TAG, "从assets加载图片: $assetName")
            val inputStream = context.assets.open(assetName)
            
            // 使用RGB_565配置
            val options = BitmapFactory.Options()
            // RGB_565 stores 2 bytes per pixel with no alpha. A 100x100 image takes 20,000 bytes
            // instead of 40,000 in ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565
            
            val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
            inputStream.close()

            // 存入缓存
            bitmap?.let {
                // decodeStream returns null for undecodable data. Such results are not cached, so
                // the next call tries again.
                bitmapCache[assetName] = it
                Log.d(TAG, "图片加载成功并缓存: $assetName, 大小: ${it.byteCount}字节")
            }
            bitmap
        } catch (e: Exception) {
            Log.e(TAG, "加载图片失败: $assetName, 错误: ${e.message}")
            // Covers a missing asset as well as read errors. Both give null.
            null
        }
    }
    
    /**
     * 清除指定图片的缓存
     * @param assetName 图片资源名称
     */
    fun clearBitmapCache(assetName: String) {
        // remove returns null for an unknown name, so nothing is recycled then.
        bitmapCache.remove(assetName)?.recycle()
        Log.d(TAG, "清除图片缓存: $assetName")
    }
    
    /**
     * 清除所有图片缓存
     */
    fun clearAllBitmapCache() {
        // Each bitmap is recycled before the map is emptied.
        bitmapCache.forEach { (_, bitmap) ->
            bitmap.recycle()
        }
        bitmapCache.clear()
        Log.d(TAG, "清除所有图片缓存")
    }
    
    /**
     * 获取缓存大小
     */
    fun getCacheSize(): Int {
        return bitmapCache.size
    }
    
    /**
     * 获取缓存的内存占用（字节）
     */
    fun getCacheMemorySize(): Long {
        var totalSize = 0L
        // Summed into a Long.
        bitmapCache.forEach { (_, bitmap) ->
            totalSize += bitmap.byteCount
        }
        return totalSize
    }
}
