/*
 * Plugs Luban compression into the picture selector. It compresses the first source URI into the
 * external cache directory and reports the source URI string with the compressed file path through
 * the callback.
 */
package com.example.dkchat

import android.content.Context
import android.net.Uri
import com.luck.picture.lib.engine.CompressFileEngine
import com.luck.picture.lib.interfaces.OnKeyValueResultCallbackListener
import java.io.File
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * 图片压缩引擎
 * 使用Luban算法压缩图片
 */
class ImageCompressEngine : CompressFileEngine {
    
    override fun onStartCompress(
        context: Context,
        source: ArrayList<Uri>,
        callback: OnKeyValueResultCallbackListener
    ) {
        // Only the first URI is compressed; an empty list still gets one callback, with an empty
        // key and a null path.
        val uri = source.firstOrNull() ?: run {
            callback.onCallback("", null)
            return
        }
        
        Luban.with(context)
            .load(uri)
            .ignoreBy(100) // 100KB以下的图片不压缩
            .setTargetDir(context.externalCacheDir?.absolutePath)
            .setCompressListener(object : OnCompressListener {
                override fun onStart() {
                }

                override fun onSuccess(index: Int, compressFile: File) {
                    callback.onCallback(uri.toString(), compressFile.absolutePath)
                }

                // On failure the source URI is still reported, with a null path in place of a
                // compressed file.
                override fun onError(index: Int, e: Throwable) {
                    // 压缩失败，不返回压缩路径
                    callback.onCallback(uri.toString(), null)
                }
            })
            .launch()
    }
}
