/*
 * Builds the discover tab. The view binding lives from onCreateView to onDestroyView, and
 * onViewCreated loads a circular avatar from assets and wires each entry row to open its own
 * activity.
 */
package com.example.dkchat

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.fragment.app.Fragment

import com.example.dkchat.databinding.FragmentExploreBinding
import com.example.dkchat.utils.ImageCache

/**
 * 发现页：DK酱（AI 聊天）、附近的人
 */
class ExploreFragment : Fragment() {

    private var _binding: FragmentExploreBinding? = null
    /**
     * Throws if read outside the view's lifetime, so use it only between onCreateView and
     * onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentExploreBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // DK酱头像与聊天页一致，取自 assets，加载失败时保留布局里的占位图
        ImageCache.getBitmapFromAssets(requireContext(), "aichat.jpg")?.let { bitmap ->
            val drawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
            drawable.isCircular = true
            binding.ivDkAvatar.setImageDrawable(drawable)
        }

        // One listener serves both the entry row and the avatar, so either tap opens the AI chat
        // screen.
        val openDk = View.OnClickListener {
            startActivity(Intent(requireContext(), AiChatActivity::class.java))
        }
        binding.entryDk.setOnClickListener(openDk)
        binding.ivDkAvatar.setOnClickListener(openDk)

        binding.entryNear.setOnClickListener {
            startActivity(Intent(requireContext(), NearbyPeopleActivity::class.java))
        }

        binding.entryWeiXiaMi.setOnClickListener {
            startActivity(Intent(requireContext(), LuckyNumberActivity::class.java))
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the destroyed view hierarchy be collected while the fragment
        // itself stays alive.
        _binding = null
    }
}
