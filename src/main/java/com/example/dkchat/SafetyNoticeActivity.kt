/*
 * Shows a fixed safety notice screen with a hard-coded title and a back button that closes the
 * activity.
 */
package com.example.dkchat

import android.os.Bundle
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SafetyNoticeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_safety_notice)

        val btnBack = findViewById<ImageButton>(R.id.btnBack)
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = "反诈宣传"

        // finish() pops this activity and returns to the screen beneath it.
        btnBack.setOnClickListener { finish() }
    }
}
