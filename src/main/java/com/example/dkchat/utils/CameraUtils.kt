/*
 * Launches the system camera into an app-owned file and turns captured or picked images into
 * downscaled JPEGs under cacheDir/compressed_images. Each compression path reads the image bounds
 * only, picks a power-of-two sample size, decodes, applies the EXIF rotation, scales so the longer
 * side is at most maxSize, and then writes JPEG at falling quality levels. compressImage compares
 * its output with the original file size, and compressImageFromUri compares it with a 2 MB cap.
 * The two square variants center-crop first and keep shrinking toward a 20 KB target. The private
 * helpers return their input bitmap when there is nothing to do, and callers compare bitmaps by
 * identity before recycle so that no shared bitmap is freed twice.
 */
package com.example.dkchat.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 相机工具类，用于处理拍照和相关操作
 */
class CameraUtils {
    /**
     * Holds every member, so callers use CameraUtils.method() without an instance. Nothing here
     * keeps state between calls.
     */
    companion object {
        /**
         * Request codes handed to requestPermissions and startActivityForResult. The calling
         * Activity matches its result callbacks against these numbers.
         */
        const val REQUEST_CAMERA_PERMISSION = 1001
        const val REQUEST_TAKE_PHOTO = 1002
        const val REQUEST_PICK_IMAGE = 1003

        /**
         * 检查相机权限
         */
        fun checkCameraPermission(context: Context): Boolean {
            // True only when CAMERA is already granted. It never prompts the user, so call
            // requestCameraPermission when this returns false.
            return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == 
                    PackageManager.PERMISSION_GRANTED
        }

        /**
         * 请求相机权限
         */
        fun requestCameraPermission(activity: Activity) {
            // Returns at once. The user's answer arrives later in the activity's
            // onRequestPermissionsResult with requestCode REQUEST_CAMERA_PERMISSION.
            ActivityCompat.requestPermissions(
                activity, 
                arrayOf(Manifest.permission.CAMERA), 
                REQUEST_CAMERA_PERMISSION
            )
        }

        /**
         * 创建图片文件
         */
        private fun createImageFile(context: Context): File {
            // 创建带时间戳的图片文件名
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            // createTempFile appends its own random digits after this prefix, so two calls in the
            // same second still get different files: JPEG_<timestamp>_, then digits, then .jpg.
            val imageFileName = "JPEG_${timeStamp}_"
            // Is null when shared storage is not available. File.createTempFile then falls back to
            // the system temporary directory.
            val storageDir: File? = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            
            // Creates the empty file on disk and throws IOException if it can't.
            // dispatchTakePictureIntent turns that exception into a null path.
            return File.createTempFile(
                imageFileName,  /* 前缀 */
                ".jpg",         /* 后缀 */
                storageDir      /* 目录 */
            )
        }

        /**
         * 启动相机拍照
         */
        fun dispatchTakePictureIntent(activity: Activity): String? {
            // Returns the absolute path the camera app will write to, or null when no activity
            // handles ACTION_IMAGE_CAPTURE or the file could not be created. The image is only
            // present after the activity receives REQUEST_TAKE_PHOTO, so the caller has to keep
            // this path until then.
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                takePictureIntent.resolveActivity(activity.packageManager)?.also {
                    // 创建图片文件
                    val photoFile: File? = try {
                        createImageFile(activity)
                    } catch (ex: IOException) {
                        // A null file skips the launch below and falls through to the null return.
                        null
                    }
                    
                    // 继续仅当文件已成功创建
                    photoFile?.also {
                        // The authority must match a FileProvider declared as packageName +
                        // ".fileprovider" whose paths cover the external pictures directory.
                        // Otherwise getUriForFile throws IllegalArgumentException, which is not
                        // caught here and reaches the caller.
                        val photoURI: Uri = FileProvider.getUriForFile(
                            activity,
                            "${activity.packageName}.fileprovider",
                            it
                        )
                        // EXTRA_OUTPUT makes the camera write the full-size image to this URI
                        // instead of returning a thumbnail in the result Intent.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        activity.startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
                        // also is inline, so this return leaves dispatchTakePictureIntent itself
                        // and not just the lambda.
                        return it.absolutePath
                    }
                }
            }
            // Reached when resolveActivity finds no camera app or createImageFile failed.
            return null
        }

        /**
         * 常量配置
         */
        private const val MAX_FILE_SIZE_MB = 2 // 目标压缩后的最大文件大小（MB）
        /**
         * Upper bound for the longer side after scaling, and the default maxSize of all four
         * public compress methods.
         */
        private const val MAX_IMAGE_SIZE = 1080 // 最大图片尺寸（像素）
        /**
         * Quality ladder 85, 70, 50, 30, used by every compression loop. The loops step down
         * through it, and the square loops restart at 70 after a size shrink.
         */
        private const val JPEG_QUALITY_HIGH = 85 // 高质量JPEG压缩
        private const val JPEG_QUALITY_MEDIUM = 70 // 中等质量JPEG压缩
        private const val JPEG_QUALITY_LOW = 50 // 低质量JPEG压缩
        private const val JPEG_QUALITY_VERY_LOW = 30 // 极低质量JPEG压缩
        /**
         * Compared as 500 * 1024 = 512000 bytes in compressImage. Smaller files that need no
         * resize are copied as they are.
         */
        private const val MIN_COMPRESSION_THRESHOLD_KB = 500 // 最小压缩阈值，小于此大小不压缩
        /**
         * Avatar target of 20 * 1024 = 20480 bytes. The square loops try lower quality and smaller
         * sides until the file is at or under this, or they run out of steps.
         */
        private const val AVATAR_MAX_FILE_SIZE_KB = 20 // 头像目标最大文件大小（KB）

        /**
         * 压缩图片到指定大小以内
         * @param context 应用上下文
         * @param imagePath 原始图片路径
         * @param maxSize 最大图片尺寸（像素）
         * @return 压缩后的图片文件路径，如果失败则返回null
         */
        fun compressImage(context: Context, imagePath: String, maxSize: Int = MAX_IMAGE_SIZE): String? {
            // Any exception in the pipeline, including the IOException from a failed JPEG write,
            // is logged and turned into null. Callers only have to check the result for null.
            return try {
                // 验证原始文件存在
                val originalFile = File(imagePath)
                if (!originalFile.exists()) {
                    FileLogger.e("CameraUtils", "compressImage: 文件不存在: $imagePath")
                    return null
                }

                FileLogger.d("CameraUtils", "compressImage: 开始压缩，目标最大尺寸: ${maxSize}px")

                // 读取EXIF信息以处理图片旋转
                val exif = ExifInterface(imagePath)
                // A missing orientation tag falls back to UNDEFINED, which rotateBitmap treats as
                // no rotation.
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                FileLogger.d("CameraUtils", "compressImage: 图片旋转角度: $orientation")

                // 第一步：获取原始图片尺寸
                val options = BitmapFactory.Options().apply {
                    // With inJustDecodeBounds the decoder reads only the header and returns no
                    // bitmap, so the size is known before any pixel memory is allocated. For an
                    // undecodable file outWidth and outHeight are -1, sampleSize stays 1, and the
                    // full decode below returns null.
                    inJustDecodeBounds = true
                }
                BitmapFactory.decodeFile(imagePath, options)
                val originalWidth = options.outWidth
                val originalHeight = options.outHeight
                
                FileLogger.d("CameraUtils", "compressImage: 原始尺寸: ${originalWidth}x${originalHeight}")

                // 第二步：计算缩放比例
                var sampleSize = 1
                if (originalWidth > maxSize || originalHeight > maxSize) {
                    val halfHeight = originalHeight / 2
                    val halfWidth = originalWidth / 2
                    // Each doubling is taken only if both halved sides divided by sampleSize are
                    // still at least maxSize; scaleBitmapToMaxSize does the remaining reduction.
                    // Example with 4000x3000 and 1080: the halves 2000 and 1500 pass at 1, giving
                    // 2. At 2 they are 1000 and 750, so the loop stops and the decode is
                    // 2000x1500. A 3000x1500 image keeps 1 because 750 < 1080.
                    while ((halfHeight / sampleSize) >= maxSize && (halfWidth / sampleSize) >= maxSize) {
                        sampleSize *= 2
                    }
                }

                FileLogger.d("CameraUtils", "compressImage: 采样缩放比例: $sampleSize")

                // 第三步：解码图片
                val decodeOptions = BitmapFactory.Options().apply {
                    // inSampleSize 2 keeps every second pixel in each direction, so the decode
                    // holds a quarter of the pixels.
                    inSampleSize = sampleSize
                    inJustDecodeBounds = false
                }
                val originalBitmap = BitmapFactory.decodeFile(imagePath, decodeOptions)

                // decodeFile returns null for unsupported or corrupt data instead of throwing.
                if (originalBitmap == null) {
                    FileLogger.e("CameraUtils", "compressImage: 解码图片失败，bitmap为null")
                    return null
                }

                FileLogger.d("CameraUtils", "compressImage: 解码后尺寸: ${originalBitmap.width}x${originalBitmap.height}")

                // 第四步：处理图片旋转
                val rotatedBitmap = rotateBitmap(originalBitmap, orientation)
                FileLogger.d("CameraUtils", "compressImage: 旋转后尺寸: ${rotatedBitmap.width}x${rotatedBitmap.height}")

                // 第五步：缩放到目标尺寸
                val finalBitmap = scaleBitmapToMaxSize(rotatedBitmap, maxSize)
                FileLogger.d("CameraUtils", "compressImage: 最终缩放后尺寸: ${finalBitmap.width}x${finalBitmap.height}")

                // 第六步：保存压缩后的图片
                val originalFileName = originalFile.nameWithoutExtension
                val timestamp = System.currentTimeMillis()
                val compressedFile = File(
                    context.cacheDir,
                    "compressed_images"
                ).apply { 
                    // mkdirs creates cacheDir/compressed_images on first use, and later calls find
                    // it present.
                    if (!exists()) mkdirs() 
                }.let { dir ->
                    val fileName = if (originalFileName.contains("_compressed")) {
                        "${originalFileName}_${timestamp}.jpg"
                    } else {
                        "${originalFileName}_compressed_${timestamp}.jpg"
                    }
                    File(dir, fileName)
                }

                FileLogger.d("CameraUtils", "compressImage: 保存到: ${compressedFile.absolutePath}")

                // 检查原始文件大小
                val originalFileSize = originalFile.length()
                FileLogger.d("CameraUtils", "compressImage: 原始文件大小: ${originalFileSize}字节 (${originalFileSize / 1024}KB)")
                
                // 如果原始文件本身就很小（小于最小压缩阈值），且尺寸没有变化，则跳过压缩
                if (originalFileSize < MIN_COMPRESSION_THRESHOLD_KB * 1024 && rotatedBitmap == finalBitmap) {
                    FileLogger.d("CameraUtils", "compressImage: 原始文件已足够小(${originalFileSize/1024}KB < ${MIN_COMPRESSION_THRESHOLD_KB}KB)且无需缩放，直接复制原文件")
                    originalFile.copyTo(compressedFile, overwrite = true)
                    val finalSize = compressedFile.length()
                    FileLogger.d("CameraUtils", "compressImage: 使用原文件，最终大小: ${finalSize}字节")
                    
                    // 释放内存
                    if (rotatedBitmap != finalBitmap) finalBitmap.recycle()
                    rotatedBitmap.recycle()
                    
                    return compressedFile.absolutePath
                }
                
                // 第七步：压缩并保存
                // 根据原始文件大小选择更适合的初始压缩质量
                var compressQuality = when {
                    originalFileSize > 6 * 1024 * 1024 -> JPEG_QUALITY_VERY_LOW  // >6MB用极低质量
                    originalFileSize > 4 * 1024 * 1024 -> JPEG_QUALITY_LOW         // >4MB用低质量
                    originalFileSize > 2 * 1024 * 1024 -> JPEG_QUALITY_MEDIUM    // >2MB用中等质量
                    else -> JPEG_QUALITY_HIGH                                    // <2MB用高质量
                }
                
                var compressSuccess = false
                val maxTries = 3
                var tryCount = 0
                
                // 多次尝试压缩，逐步降低质量，直到文件大小满足要求
                while (tryCount < maxTries) {
                    tryCount++
                    FileLogger.d("CameraUtils", "compressImage: 第${tryCount}次尝试，压缩质量: $compressQuality")
                    
                    // FileOutputStream truncates the file, so each attempt replaces the previous
                    // JPEG instead of appending to it.
                    val outputStream = FileOutputStream(compressedFile)
                    compressSuccess = finalBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, outputStream)
                    outputStream.flush()
                    outputStream.close()
                    // The stream is already closed here. The IOException goes to the outer catch,
                    // and the call returns null.
                    if (!compressSuccess) throw IOException("JPEG压缩失败")
                    
                    // 检查压缩后文件大小
                    val compressedSize = compressedFile.length()
                    
                    // 如果压缩后文件比原始文件大，则使用更低的质量重新压缩（避免压缩后反而变大的情况）
                    if (compressedSize >= originalFileSize && compressQuality > JPEG_QUALITY_VERY_LOW) {
                        compressQuality = when {
                            compressQuality == JPEG_QUALITY_HIGH -> JPEG_QUALITY_MEDIUM
                            compressQuality == JPEG_QUALITY_MEDIUM -> JPEG_QUALITY_LOW
                            else -> JPEG_QUALITY_VERY_LOW
                        }
                        FileLogger.d("CameraUtils", "compressImage: 压缩后文件变大(${compressedSize}字节 > ${originalFileSize}字节)，降低质量重试")
                    } else {
                        break
                    }
                }
                
                // 如果最终压缩后文件仍然比原始文件大，则使用原始文件
                val finalFileSize = compressedFile.length()
                // The copy-back runs only when no resize happened. A downscaled result is kept
                // even if its file is larger, since the original file's dimensions exceed maxSize.
                if (finalFileSize >= originalFileSize && rotatedBitmap == finalBitmap) {
                    FileLogger.d("CameraUtils", "compressImage: 压缩后文件仍然更大，使用原文件")
                    originalFile.copyTo(compressedFile, overwrite = true)
                }
                
                // Read again because the copy above may have replaced the JPEG.
                val finalFileSizeAfter = compressedFile.length()

                // A failed JPEG write has already ended the call with null, so compressSuccess is true here.
                FileLogger.d("CameraUtils", "compressImage: JPEG压缩成功: $compressSuccess, 最终质量: $compressQuality, 尝试次数: $tryCount")
                FileLogger.d("CameraUtils", "compressImage: 压缩后文件大小: ${finalFileSizeAfter}字节")
                // The percentage is negative when the output is larger than the original, and the
                // > 0 guard avoids dividing by zero. Example: 3000000 bytes down to 600000 logs
                // 80% and 2343KB saved.
                FileLogger.d("CameraUtils", "compressImage: 压缩比例: ${if (originalFileSize > 0) ((originalFileSize - finalFileSizeAfter).toDouble() / originalFileSize * 100).toInt() else 0}% (节省了${(originalFileSize - finalFileSizeAfter) / 1024}KB)")

                // 清理内存
                if (rotatedBitmap != finalBitmap) {
                    rotatedBitmap.recycle()
                }
                finalBitmap.recycle()

                // The value of the try expression: the path of the written or copied file.
                compressedFile.absolutePath
            } catch (e: Exception) {
                FileLogger.e("CameraUtils", "compressImage: 压缩失败: ${e.message}")
                e.printStackTrace()
                null
            }
        }

        /**
         * 从content://URI压缩图片（用于CameraX等返回URI的场景）
         * @param context 应用上下文
         * @param imageUri content://格式的图片URI
         * @param maxSize 最大图片尺寸（像素）
         * @return 压缩后的图片文件路径，如果失败则返回null
         */
        fun compressImageFromUri(context: Context, imageUri: android.net.Uri, maxSize: Int = MAX_IMAGE_SIZE): String? {
            // Runs the same pipeline as compressImage for content URIs, with two differences. The
            // source is reopened for each pass because decoding consumes the stream. The quality
            // loop aims at MAX_FILE_SIZE_MB instead of the original file size, and small originals
            // are never copied through.
            return try {
                FileLogger.d("CameraUtils", "compressImageFromUri: 开始处理content URI: $imageUri")
                
                // 获取输入流
                val inputStream = context.contentResolver.openInputStream(imageUri)
                if (inputStream == null) {
                    FileLogger.e("CameraUtils", "compressImageFromUri: 无法打开content URI: $imageUri")
                    return null
                }
                
                // 第一步：获取原始图片尺寸
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // The bounds-only decode reads through the stream, so a second stream is opened
                // for the pixel decode below.
                BitmapFactory.decodeStream(inputStream, null, options)
                inputStream.close()
                
                val originalWidth = options.outWidth
                val originalHeight = options.outHeight
                FileLogger.d("CameraUtils", "compressImageFromUri: 原始尺寸: ${originalWidth}x${originalHeight}")
                
                // 第二步：计算缩放比例
                var sampleSize = 1
                if (originalWidth > maxSize || originalHeight > maxSize) {
                    val halfHeight = originalHeight / 2
                    val halfWidth = originalWidth / 2
                    // Same power-of-two rule as compressImage: the size doubles only while both
                    // halved sides divided by sampleSize are still at least maxSize.
                    while ((halfHeight / sampleSize) >= maxSize && (halfWidth / sampleSize) >= maxSize) {
                        sampleSize *= 2
                    }
                }
                FileLogger.d("CameraUtils", "compressImageFromUri: 采样缩放比例: $sampleSize")
                
                // 重新打开流进行解码
                val inputStream2 = context.contentResolver.openInputStream(imageUri)
                if (inputStream2 == null) {
                    FileLogger.e("CameraUtils", "compressImageFromUri: 无法重新打开content URI: $imageUri")
                    return null
                }
                
                // 第三步：解码图片
                val decodeOptions = BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inJustDecodeBounds = false
                }
                val originalBitmap = BitmapFactory.decodeStream(inputStream2, null, decodeOptions)
                inputStream2.close()
                
                if (originalBitmap == null) {
                    FileLogger.e("CameraUtils", "compressImageFromUri: 解码图片失败，bitmap为null")
                    return null
                }
                FileLogger.d("CameraUtils", "compressImageFromUri: 解码后尺寸: ${originalBitmap.width}x${originalBitmap.height}")
                
                // 第四步：处理图片旋转 - 尝试获取EXIF信息
                var exif: ExifInterface? = null
                // EXIF is read from a third, fresh stream. A failure here is only logged;
                // orientation falls back to UNDEFINED and the image stays as stored.
                try {
                    val exifStream = context.contentResolver.openInputStream(imageUri)
                    if (exifStream != null) {
                        exif = ExifInterface(exifStream)
                        exifStream.close()
                    }
                } catch (e: Exception) {
                    FileLogger.w("CameraUtils", "compressImageFromUri: 无法获取EXIF信息: ${e.message}")
                }
                
                val orientation = exif?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED) ?: ExifInterface.ORIENTATION_UNDEFINED
                FileLogger.d("CameraUtils", "compressImageFromUri: 图片旋转角度: $orientation")
                
                val rotatedBitmap = rotateBitmap(originalBitmap, orientation)
                FileLogger.d("CameraUtils", "compressImageFromUri: 旋转后尺寸: ${rotatedBitmap.width}x${rotatedBitmap.height}")
                
                // 第五步：缩放到目标尺寸
                val finalBitmap = scaleBitmapToMaxSize(rotatedBitmap, maxSize)
                FileLogger.d("CameraUtils", "compressImageFromUri: 最终缩放后尺寸: ${finalBitmap.width}x${finalBitmap.height}")
                
                // 第六步：保存压缩后的图片
                val timestamp = System.currentTimeMillis()
                // With no source file name to reuse, the output name holds only the current
                // milliseconds.
                val compressedFile = File(
                    context.cacheDir,
                    "compressed_images"
                ).apply { 
                    if (!exists()) mkdirs() 
                }.let { dir ->
                    val fileName = "camerax_compressed_${timestamp}.jpg"
                    File(dir, fileName)
                }
                
                FileLogger.d("CameraUtils", "compressImageFromUri: 保存到: ${compressedFile.absolutePath}")
                
                // 第七步：分级压缩直到文件大小满足要求
                var compressQuality = JPEG_QUALITY_HIGH
                // 2 * 1024 * 1024 = 2097152 bytes.
                val maxFileSizeBytes = MAX_FILE_SIZE_MB * 1024 * 1024 // 2MB的字节数
                var compressSuccess = false
                var maxTries = 3
                var attempt = 0
                var finalFileSize: Long = 0
                
                // Stops once the JPEG is at most 2097152 bytes or quality has reached 30. With
                // three attempts the writes use at most 85, 70 and 50, and a file still over the
                // limit after the third write is kept.
                while (attempt < maxTries) {
                    attempt++
                    FileLogger.d("CameraUtils", "compressImageFromUri: 第${attempt}次尝试，压缩质量: $compressQuality")
                    
                    val outputStream = FileOutputStream(compressedFile)
                    compressSuccess = finalBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, outputStream)
                    outputStream.flush()
                    outputStream.close()
                    if (!compressSuccess) throw IOException("JPEG压缩失败")
                    
                    // 检查压缩后文件大小
                    finalFileSize = compressedFile.length()
                    
                    // 如果文件大小符合要求或已经是最低质量，则退出循环
                    if (finalFileSize <= maxFileSizeBytes || compressQuality <= JPEG_QUALITY_VERY_LOW) {
                        break
                    }
                    
                    // 降低压缩质量 - 使用更精细的降级策略
                    compressQuality = when (compressQuality) {
                        JPEG_QUALITY_HIGH -> JPEG_QUALITY_MEDIUM    // 85 -> 70
                        JPEG_QUALITY_MEDIUM -> JPEG_QUALITY_LOW     // 70 -> 50
                        JPEG_QUALITY_LOW -> JPEG_QUALITY_VERY_LOW   // 50 -> 30
                        else -> JPEG_QUALITY_VERY_LOW                // 30 -> 30 (最低)
                    }
                    FileLogger.d("CameraUtils", "compressImageFromUri: 文件太大(${finalFileSize}字节)，降低质量重试")
                }
                
                FileLogger.d("CameraUtils", "compressImageFromUri: JPEG压缩成功: $compressSuccess, 最终质量: $compressQuality, 尝试次数: $attempt")
                FileLogger.d("CameraUtils", "compressImageFromUri: 压缩后文件大小: ${finalFileSize}字节 (${finalFileSize/1024}KB)")
                
                // 清理内存
                if (rotatedBitmap != finalBitmap) {
                    rotatedBitmap.recycle()
                }
                finalBitmap.recycle()
                
                compressedFile.absolutePath
            } catch (e: Exception) {
                FileLogger.e("CameraUtils", "compressImageFromUri: 压缩失败: ${e.message}")
                e.printStackTrace()
                null
            }
        }

        
        /**
         * 根据EXIF中的旋转信息旋转图片
         */
        private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap {
            // Only the three pure rotations are applied. Every other value, including NORMAL,
            // UNDEFINED and the mirrored orientations, returns the same bitmap object, which the
            // callers' identity checks rely on.
            val matrix = Matrix()
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                else -> return bitmap
            }
            // Builds a new rotated bitmap with filtering and leaves the source untouched. For 90
            // and 270 degrees, width and height swap.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }

        /**
         * 将Bitmap缩放到最大尺寸以内
         */
        private fun scaleBitmapToMaxSize(bitmap: Bitmap, maxSize: Int): Bitmap {
            // Scales by the longer side so the aspect ratio is kept. For a square, the else branch
            // uses height: 1200x1200 with 1080 gives ratio 0.9 and 1080x1080.
            val width = bitmap.width
            val height = bitmap.height
            
            // Returns the same object when neither side is over the limit, so callers can compare
            // by identity to learn whether a scaled copy exists.
            if (width <= maxSize && height <= maxSize) {
                return bitmap
            }

            val ratio = if (width > height) {
                maxSize.toFloat() / width
            } else {
                maxSize.toFloat() / height
            }

            // toInt truncates, so neither side ends up above maxSize.
            val newWidth = (width * ratio).toInt()
            val newHeight = (height * ratio).toInt()

            return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true)
        }

        /**
         * 将Bitmap裁剪为中心正方形（以短边为边长）
         */
        private fun centerCropSquare(bitmap: Bitmap): Bitmap {
            // Crops a centered square whose edge is the shorter side. Example: 810x1080 gives size
            // 810, xOffset 0 and yOffset 135.
            val width = bitmap.width
            val height = bitmap.height
            val size = if (width < height) width else height
            val xOffset = (width - size) / 2
            val yOffset = (height - size) / 2
            // When the region is the whole bitmap, createBitmap may hand back the source itself.
            // That is why callers check rotatedBitmap != squareBitmap before recycling.
            return Bitmap.createBitmap(bitmap, xOffset, yOffset, size, size)
        }

        /**
         * 压缩为正方形头像（裁剪为中心正方形，并压缩到较小体积，目标≤20KB）
         */
        fun compressSquareImage(context: Context, imagePath: String, maxSize: Int = MAX_IMAGE_SIZE): String? {
            // Returns the path of a square JPEG in compressed_images, or null on any failure, with
            // nothing logged. The steps are: rotate, crop to a center square, scale to maxSize,
            // then lower quality and size until the file fits AVATAR_MAX_FILE_SIZE_KB.
            return try {
                val originalFile = File(imagePath)
                if (!originalFile.exists()) return null

                val exif = ExifInterface(imagePath)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)

                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(imagePath, options)
                val originalWidth = options.outWidth
                val originalHeight = options.outHeight
                var sampleSize = 1
                if (originalWidth > maxSize || originalHeight > maxSize) {
                    val halfHeight = originalHeight / 2
                    val halfWidth = originalWidth / 2
                    while ((halfHeight / sampleSize) >= maxSize && (halfWidth / sampleSize) >= maxSize) {
                        sampleSize *= 2
                    }
                }
                val decodeOptions = BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inJustDecodeBounds = false
                }
                // The elvis return leaves with null when decoding fails, before any output file is
                // created.
                val originalBitmap = BitmapFactory.decodeFile(imagePath, decodeOptions) ?: return null

                val rotatedBitmap = rotateBitmap(originalBitmap, orientation)
                // Cropping comes after rotation, so the center is taken from the upright image.
                val squareBitmap = centerCropSquare(rotatedBitmap)
                val scaledBitmap = scaleBitmapToMaxSize(squareBitmap, maxSize)

                val compressedDir = File(context.cacheDir, "compressed_images").apply { if (!exists()) mkdirs() }
                val outputFile = File(compressedDir, "avatar_square_${System.currentTimeMillis()}.jpg")

                var compressQuality = JPEG_QUALITY_HIGH
                val maxFileSizeBytes = AVATAR_MAX_FILE_SIZE_KB * 1024
                var finalFileSize: Long
                var scaleAttempts = 0
                var currentBitmap = scaledBitmap
                var currentSize = maxSize
                // Each pass rewrites outputFile. Quality steps 85, 70, 50, 30; once at 30, the
                // side shrinks to three quarters and quality restarts at 70. With maxSize 1080 the
                // sides go 810, 607, 455, 341, 255 and 191, after which currentSize is no longer
                // above 240 and the loop ends. The file is then returned even if it is still above
                // 20480 bytes. scaleAttempts caps the shrinks at eight for larger maxSize values.
                while (true) {
                    // use closes the stream even when compress returns false and the exception is
                    // thrown.
                    outputFile.outputStream().use { out ->
                        if (!currentBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out)) throw IOException("JPEG压缩失败")
                        out.flush()
                    }
                    finalFileSize = outputFile.length()
                    if (finalFileSize <= maxFileSizeBytes) {
                        break
                    }
                    if (compressQuality > JPEG_QUALITY_VERY_LOW) {
                        compressQuality = when (compressQuality) {
                            JPEG_QUALITY_HIGH -> JPEG_QUALITY_MEDIUM
                            JPEG_QUALITY_MEDIUM -> JPEG_QUALITY_LOW
                            else -> JPEG_QUALITY_VERY_LOW
                        }
                        continue
                    }
                    // 尝试进一步缩小尺寸
                    if (currentSize > 240 && scaleAttempts < 8) {
                        currentSize = (currentSize * 3) / 4
                        // Each shrink scales from squareBitmap rather than from the previous
                        // result, so every size comes from the same full-size square. If
                        // squareBitmap already fits, it comes back unchanged.
                        val newScaled = scaleBitmapToMaxSize(squareBitmap, currentSize)
                        // 正方形原图仍用于后续缩放，不能回收
                        if (currentBitmap != newScaled && currentBitmap != squareBitmap) currentBitmap.recycle()
                        currentBitmap = newScaled
                        scaleAttempts++
                        // 尺寸缩小后重置质量到70
                        compressQuality = JPEG_QUALITY_MEDIUM
                        continue
                    }
                    break
                }

                // The identity checks keep a bitmap shared by two names from being recycled twice.
                // currentBitmap may be squareBitmap, scaledBitmap or a later shrink.
                if (rotatedBitmap != squareBitmap) rotatedBitmap.recycle()
                if (squareBitmap != currentBitmap) squareBitmap.recycle()
                currentBitmap.recycle()

                outputFile.absolutePath
            } catch (_: Exception) {
                null
            }
        }

        /**
         * 从content://URI压缩为正方形头像
         */
        fun compressSquareImageFromUri(context: Context, imageUri: android.net.Uri, maxSize: Int = MAX_IMAGE_SIZE): String? {
            // Same steps as compressSquareImage for content URIs. The URI is opened three times
            // because each decode consumes its stream, and use closes each one.
            return try {
                val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                context.contentResolver.openInputStream(imageUri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, options)
                }

                val originalWidth = options.outWidth
                val originalHeight = options.outHeight
                var sampleSize = 1
                if (originalWidth > maxSize || originalHeight > maxSize) {
                    val halfHeight = originalHeight / 2
                    val halfWidth = originalWidth / 2
                    while ((halfHeight / sampleSize) >= maxSize && (halfWidth / sampleSize) >= maxSize) {
                        sampleSize *= 2
                    }
                }
                val decodeOptions = BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                    inJustDecodeBounds = false
                }
                // A null stream or a failed decode makes the whole expression null, and the method
                // returns null.
                val originalBitmap = context.contentResolver.openInputStream(imageUri)?.use { input ->
                    BitmapFactory.decodeStream(input, null, decodeOptions)
                } ?: return null

                // Stays UNDEFINED, meaning no rotation, when the stream can't be opened or EXIF
                // parsing throws. The lambda assigns this var directly.
                var orientation = ExifInterface.ORIENTATION_UNDEFINED
                try {
                    context.contentResolver.openInputStream(imageUri)?.use { exifStream ->
                        val exif = ExifInterface(exifStream)
                        orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                    }
                } catch (_: Exception) { }

                val rotatedBitmap = rotateBitmap(originalBitmap, orientation)
                val squareBitmap = centerCropSquare(rotatedBitmap)
                val scaledBitmap = scaleBitmapToMaxSize(squareBitmap, maxSize)

                val compressedDir = File(context.cacheDir, "compressed_images").apply { if (!exists()) mkdirs() }
                val outputFile = File(compressedDir, "avatar_square_${System.currentTimeMillis()}.jpg")

                var compressQuality = JPEG_QUALITY_HIGH
                val maxFileSizeBytes = AVATAR_MAX_FILE_SIZE_KB * 1024
                var finalFileSize: Long
                var scaleAttempts = 0
                var currentBitmap = scaledBitmap
                var currentSize = maxSize
                while (true) {
                    outputFile.outputStream().use { out ->
                        if (!currentBitmap.compress(Bitmap.CompressFormat.JPEG, compressQuality, out)) throw IOException("JPEG压缩失败")
                        out.flush()
                    }
                    finalFileSize = outputFile.length()
                    if (finalFileSize <= maxFileSizeBytes) {
                        break
                    }
                    if (compressQuality > JPEG_QUALITY_VERY_LOW) {
                        compressQuality = when (compressQuality) {
                            JPEG_QUALITY_HIGH -> JPEG_QUALITY_MEDIUM
                            JPEG_QUALITY_MEDIUM -> JPEG_QUALITY_LOW
                            else -> JPEG_QUALITY_VERY_LOW
                        }
                        continue
                    }
                    // Same shrink rule as compressSquareImage: three quarters per step while the
                    // side is above 240 and fewer than eight shrinks have run, with quality
                    // restarting at 70.
                    if (currentSize > 240 && scaleAttempts < 8) {
                        currentSize = (currentSize * 3) / 4
                        val newScaled = scaleBitmapToMaxSize(squareBitmap, currentSize)
                        // 正方形原图仍用于后续缩放，不能回收
                        if (currentBitmap != newScaled && currentBitmap != squareBitmap) currentBitmap.recycle()
                        currentBitmap = newScaled
                        scaleAttempts++
                        compressQuality = JPEG_QUALITY_MEDIUM
                        continue
                    }
                    break
                }

                if (rotatedBitmap != squareBitmap) rotatedBitmap.recycle()
                if (squareBitmap != currentBitmap) squareBitmap.recycle()
                currentBitmap.recycle()

                outputFile.absolutePath
            } catch (_: Exception) {
                // Failures are swallowed the same way: null and no log entry.
                null
            }
        }

        /**
         * 获取图片的大小（以KB为单位）
         */
        fun getImageFileSize(imagePath: String): Long {
            // Integer division rounds down, so a 1500-byte file reports 1. Any file under 1024
            // bytes reports 0, the same as a missing file.
            val file = File(imagePath)
            return if (file.exists()) {
                file.length() / 1024 // 转换为KB
            } else {
                0L
            }
        }

        /**
         * 获取压缩后图片的详细信息
         */
        fun getImageInfo(imagePath: String): String {
            // Builds a one-line description for logs. Errors come back as text rather than as
            // exceptions, so the result is never null.
            return try {
                val file = File(imagePath)
                if (!file.exists()) {
                    return "文件不存在: $imagePath"
                }

                val fileSizeInBytes = file.length()
                val fileSizeInKB = fileSizeInBytes / 1024

                // 读取图片尺寸
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // Bounds-only decode. For a non-image file, width and height read -1 and mimeType
                // falls back to unknown.
                BitmapFactory.decodeFile(imagePath, options)
                val width = options.outWidth
                val height = options.outHeight
                val mimeType = options.outMimeType ?: "unknown"

                // 读取EXIF信息
                val exif = ExifInterface(imagePath)
                val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                // Only NORMAL and the three rotations get a degree label. Mirrored and undefined
                // orientations show their raw tag value.
                val orientationStr = when (orientation) {
                    ExifInterface.ORIENTATION_NORMAL -> "0°"
                    ExifInterface.ORIENTATION_ROTATE_90 -> "90°"
                    ExifInterface.ORIENTATION_ROTATE_180 -> "180°"
                    ExifInterface.ORIENTATION_ROTATE_270 -> "270°"
                    else -> "未定义($orientation)"
                }

                "文件: ${file.name}, 大小: ${fileSizeInKB}KB (${fileSizeInBytes}字节), " +
                        "分辨率: ${width}x${height}, 格式: $mimeType, 旋转: $orientationStr"
            } catch (e: Exception) {
                "获取图片信息失败: ${e.message}"
            }
        }

        /**
         * 删除临时文件
         */
        fun deleteTempFile(filePath: String?) {
            // A null path does nothing, and the Boolean from delete is ignored, so a failed delete
            // goes unreported.
            filePath?.let {
                val file = File(it)
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }
}
