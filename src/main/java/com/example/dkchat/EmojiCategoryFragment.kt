/*
 * Shows one emoji category as an eight-column grid. newInstance stores the category name in the
 * arguments and onCreateView reads it back. That category's space-separated string is split into
 * single emoji for EmojiAdapter, and each tapped emoji goes to the listener set through
 * setOnEmojiClickListener.
 */
package com.example.dkchat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import com.example.dkchat.databinding.FragmentEmojiCategoryBinding
import com.example.dkchat.ui.adapter.EmojiAdapter

/**
 * 表情面板中的一个分类页
 */
class EmojiCategoryFragment : Fragment() {

    private var onEmojiClick: ((String) -> Unit)? = null

    fun setOnEmojiClickListener(listener: (String) -> Unit) {
        onEmojiClick = listener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentEmojiCategoryBinding.inflate(inflater, container, false)
        // A missing argument, as when the fragment is built without newInstance, falls back to the
        // smileys set.
        val category = arguments?.getString(ARG_CATEGORY) ?: "smileys"
        binding.emojiRecyclerView.layoutManager = GridLayoutManager(requireContext(), 8)
        // The listener is looked up when an emoji is tapped, not when the adapter is built, so one
        // set after the view exists still receives taps; with none set, taps do nothing.
        binding.emojiRecyclerView.adapter = EmojiAdapter(emojisOf(category)) { onEmojiClick?.invoke(it) }
        return binding.root
    }

    companion object {
        private const val ARG_CATEGORY = "category"

        fun newInstance(category: String) = EmojiCategoryFragment().apply {
            arguments = Bundle().apply { putString(ARG_CATEGORY, category) }
        }

        private val EMOJIS = mapOf(
            "smileys" to "😀 😃 😄 😁 😆 😅 😂 🤣 😊 😇 🙂 🙃 😉 😌 😍 🥰 😘 😗 😙 😚 😋 😛 😝 😜 🤪 🤨 🧐 🤓 😎 🥳 😏 😒 😞 😔 😟 😕 🙁 😣 😖 😫 😩 🥺 😢 😭 😤 😠 😡 🤯 😳 🥵 🥶 😱 😨 😰 😥 😓 🤗 🤔 🤭 🤫 🤥 😶 😐 😑 😬 🙄 😯 😦 😧 😮 😲 🥱 😴 🤤 😪 😵 🤐 🥴 🤢 🤮 🤧 😷 🤒 🤕 👍 👎 👏 🙏 💪 👌 ✌️ 🤝",
            "flags" to "🏳️ 🏴 🏁 🚩 🇨🇳 🇭🇰 🇲🇴 🇹🇼 🇯🇵 🇰🇷 🇺🇸 🇬🇧 🇫🇷 🇩🇪 🇮🇹 🇪🇸 🇷🇺 🇨🇦 🇦🇺 🇧🇷 🇮🇳 🇸🇬 🇹🇭 🇻🇳 🇲🇾",
            "animals" to "🐶 🐱 🐭 🐹 🐰 🦊 🐻 🐼 🐨 🐯 🦁 🐮 🐷 🐸 🐵 🐔 🐧 🐦 🐤 🦆 🦅 🦉 🐺 🐗 🐴 🦄 🐝 🐛 🦋 🐌 🐞 🐢 🐍 🐙 🐠 🐟 🐬 🐳 🐋 🦈",
            "food" to "🍏 🍎 🍐 🍊 🍋 🍌 🍉 🍇 🍓 🍈 🍒 🍑 🥭 🍍 🥥 🥝 🍅 🥑 🍆 🥔 🥕 🌽 🌶️ 🥒 🥬 🍞 🧀 🍗 🍖 🍔 🍟 🍕 🌭 🥪 🌮 🍜 🍲 🍣 🍱 🥟 🍚 🍙 🍰 🎂 🍩 🍪 ☕ 🍵 🍺 🍻 🥂 🍷",
            "activities" to "⚽ 🏀 🏈 ⚾ 🎾 🏐 🏉 🎱 🏓 🏸 🥊 ⛳ 🎣 🎽 🎿 ⛸️ 🏆 🥇 🥈 🥉 🎖️ 🎫 🎪 🎭 🎨 🎬 🎤 🎧 🎼 🎹 🥁 🎷 🎺 🎸 🎻 🎲 🎯 🎳 🎮 🧩",
            "objects" to "⌚ 📱 💻 ⌨️ 🖥️ 🖨️ 🖱️ 💾 💿 📷 📹 🎥 📞 ☎️ 📺 📻 ⏰ ⌛ 🔋 🔌 💡 🔦 🕯️ 💸 💵 💰 💳 💎 🔧 🔨 🔑 🚪 🛏️ 🎁 🎈 🎉 🎊 ✉️ 📦 📝 📚 ✏️ 📌 📎 ✂️",
            "symbols" to "❤️ 🧡 💛 💚 💙 💜 🖤 🤍 💔 ❣️ 💕 💞 💓 💗 💖 💘 💝 ✨ ⭐ 🌟 💫 🔥 💯 ✅ ❌ ❓ ❗ ⚠️ 🚫 ⭕ 🔴 🟢 🔵 ⬆️ ⬇️ ⬅️ ➡️ 🔄 ➕ ➖ ✖️ ➗ 🆗 🆕 🆒"
        )

        /**
         * Splitting on single spaces keeps multi-code-point emoji such as flags whole; an unknown
         * category gives an empty string, which splits into one empty entry.
         */
        private fun emojisOf(category: String): List<String> = EMOJIS[category].orEmpty().split(" ")
    }
}
