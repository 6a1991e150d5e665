/*
 * Handles the outcome of a CameraX photo capture into a given file for the camera activity. On
 * error it logs, deletes any partly written file and shows a toast. On success it logs, asks the
 * activity to save the photo to the gallery, stores a compatible URI in the activity's
 * capturedPhotoUri and opens the preview viewer.
 */
package com.example.dkchat.ui.activity

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ToastUtils
import java.io.File

/**
 * 拍照保存回调
 */
class PhotoSavedCallback(
    private val photoFile: File,
    private val activity: CameraXCameraActivity
) : ImageCapture.OnImageSavedCallback {
    override fun onError(exception: ImageCaptureException) {
        FileLogger.e("CameraXCameraActivity", "CameraX拍照失败: ${exception.message}")
        FileLogger.e("CameraXCameraActivity", "错误代码: ${exception.imageCaptureError}")
        Log.e("CameraXCameraActivity", "CameraX Photo capture failed: ${exception.message}", exception)

        // 删除可能已经创建的文件
        try {
            // Deletion is wrapped so that a failure to remove the file is only logged and the
            // error toast still appears.
            if (photoFile.exists()) {
                photoFile.delete()
            }
        } catch (e: Exception) {
            FileLogger.e("CameraXCameraActivity", "删除失败文件时出错: ${e.message}")
        }

        ToastUtils.showToast(activity, "拍照失败: ${exception.message}", 0)
    }

    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        val msg = "拍照成功，文件保存到: ${photoFile.absolutePath}"
        FileLogger.d("CameraXCameraActivity", msg)
        Log.d("CameraXCameraActivity", "Photo capture succeeded: ${photoFile.absolutePath}")

        
        // 保存到系统相册（需要权限检查）
        activity.saveToGalleryWithPermissionCheck(photoFile, "photo")
        
        // 打开媒体播放界面进行预览
        val filePath = photoFile.absolutePath
        // 记录可用于后续处理的URI
        val compatibleUri = activity.getCompatibleFilePath(filePath)
        // capturedPhotoUri is set before the viewer opens, so it is already filled when the viewer
        // flow starts.
        activity.capturedPhotoUri = compatibleUri
        activity.openMediaViewerForPhoto(filePath) // 传递文件路径
        FileLogger.d("CameraXCameraActivity", "设置capturedPhotoUri: ${activity.capturedPhotoUri}")
        FileLogger.d("CameraXCameraActivity", "预览URI: ${activity.getPreviewUri(filePath)}")
    }
}
