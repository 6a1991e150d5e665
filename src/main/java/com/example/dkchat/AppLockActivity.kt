/*
 * Shows whether the app lock is on and lets the user turn it on or off. onCreate binds the views,
 * wires the toggle and renders the state, and onResume renders it again each time the screen
 * returns. Turning the lock on starts AppLockPasswordActivity as a plain launch. Turning it off
 * starts the same activity in verification mode and waits for a result; only a RESULT_OK result
 * disables the lock here.
 */
package com.example.dkchat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class AppLockActivity : AppCompatActivity() {
    
    private lateinit var btnToggleMode: Button
    private lateinit var tvStatus: TextView
    
    companion object {
        private const val REQUEST_CODE_VERIFY_PASSWORD = 1001
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_lock)
        
        initViews()
        setupListeners()
        updateUIState()
    }
    
    private fun initViews() {
        // The back button just finishes this screen and changes no lock state.
        findViewById<View>(R.id.btnBack).setOnClickListener {
            finish()
        }
        
        btnToggleMode = findViewById(R.id.btnToggleMode)
        tvStatus = findViewById(R.id.tvStatus)
    }
    
    private fun setupListeners() {
        btnToggleMode.setOnClickListener {
            // The state is read fresh from the manager on each tap instead of being cached, so it
            // matches what onResume last rendered.
            val manager = AppLockManager.getInstance(this)
            if (manager.isAppLockEnabled()) {
                // 当前已启用，需要验证密码后才能关闭
                val intent = Intent(this, AppLockPasswordActivity::class.java)
                // A true VERIFICATION_MODE extra is what separates this launch from the enable
                // path, which sends no extra.
                intent.putExtra("VERIFICATION_MODE", true)
                startActivityForResult(intent, REQUEST_CODE_VERIFY_PASSWORD)
            } else {
                // 当前未启用，打开开启页面
                val intent = Intent(this, AppLockPasswordActivity::class.java)
                // No result is awaited on this path; this activity never enables the lock itself
                // and relies on onResume to show the new state.
                startActivity(intent)
            }
        }
    }
    
    private fun updateUIState() {
        val manager = AppLockManager.getInstance(this)
        val isEnabled = manager.isAppLockEnabled()
        
        // Both branches set the same background, so only the two texts show the state.
        if (isEnabled) {
            tvStatus.text = "当前状态：已启用"
            btnToggleMode.text = "关闭"
            btnToggleMode.setBackgroundResource(R.drawable.minor_mode_green_button)
        } else {
            tvStatus.text = "当前状态：未启用"
            btnToggleMode.text = "开启"
            btnToggleMode.setBackgroundResource(R.drawable.minor_mode_green_button)
        }
    }
    
    override fun onResume() {
        super.onResume()
        // Rendering here covers the return from the enable path, which has no result callback.
        updateUIState()
    }
    
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed verification returns another result code and leaves the lock
        // enabled.
        if (requestCode == REQUEST_CODE_VERIFY_PASSWORD && resultCode == Activity.RESULT_OK) {
            // 密码验证成功，直接关闭APP应用锁
            val manager = AppLockManager.getInstance(this)
            // Only the enabled flag is cleared; the stored password hash stays in preferences.
            manager.setAppLockEnabled(false)
            updateUIState()
        }
    }
}
