package com.example.dkchat

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * 竖屏扫码页（方向在 AndroidManifest 中固定为竖屏）
 */
class PortraitCaptureActivity : CaptureActivity()
