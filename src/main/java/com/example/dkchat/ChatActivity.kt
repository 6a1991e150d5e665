package com.example.dkchat

    private var suppressAtDetectionOnce = false
