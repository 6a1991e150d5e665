/*
 * Runs a chat screen with an AI service: a prompt is posted as JSON, the reply streams back as
 * server-sent "data:" lines read on an IO coroutine, chunks are batched onto the main thread
 * through a delayed Runnable, and the finished reply is re-rendered as Markdown. The shared state
 * is the messages list, which the activity mutates and saves as JSON in SharedPreferences while
 * AiChatAdapter and the time-divider decoration read the same instance. currentAiIndex marks the
 * reply being filled, and appendAiChunk, updateAiMessage and finalizeAiStream all write through
 * it. When the list is empty the adapter shows a header row, and while a reply has no text yet it
 * shows a trailing "thinking" row. Optional text-to-speech fetches an audio URL per reply, caches
 * it under a hash of the reply's plain text, and plays it through AudioPlayerManager. The network
 * and speech toggles are stored locally and pushed to the server.
 */
package com.example.dkchat

import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Selection
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.view.ActionMode
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.network.AiUpdateSettingsReq
import com.example.dkchat.network.TtsGenerateData
import com.example.dkchat.network.TtsGenerateReq
import com.example.dkchat.ui.reader.TextReaderActivity
import com.example.dkchat.utils.AudioPlayerManager
import com.example.dkchat.utils.FileLogger
import com.example.dkchat.utils.ImageCache
import com.example.dkchat.utils.ToastUtils
import com.example.dkchat.utils.UserManager
import com.google.android.flexbox.FlexboxLayout
import com.google.gson.Gson

import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.ext.tables.TablePlugin

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

class AiChatActivity : AppCompatActivity() {

    /**
     * Names of the preference file and keys for the AI toggles and API key. The network toggle is
     * stored under the key string enable_search, so renaming that string orphans the saved value.
     */
    companion object {
        private const val PREF_NAME = "ai_settings"
        private const val KEY_ENABLE_NETWORK_CHAT = "enable_search"
        private const val KEY_ENABLE_TTS = "enable_tts"
        private const val KEY_DASHSCOPE_KEY = "dashscope_api_key"
    }

    private lateinit var rvMessages: RecyclerView
    private lateinit var etPrompt: EditText
    private lateinit var btnSend: TextView
    private lateinit var btnBack: ImageView
    private lateinit var ivHeaderAvatar: ImageView
    private lateinit var btnNetworkToggle: ImageView
    private lateinit var btnTtsToggle: ImageView

    /**
     * The single message list, passed by reference to the adapter and the item decoration. Every
     * mutation here must be followed by the matching notify call, or the RecyclerView's view of
     * positions drifts from this list.
     */
    private val messages = mutableListOf<AiChatMessage>()
    private lateinit var adapter: AiChatAdapter
    /**
     * Index in messages of the AI reply currently being filled, or -1 when none. deleteMessageAt
     * shifts it down when an earlier message goes, and it is reset when the reply itself is
     * deleted or the chat is cleared.
     */
    private var currentAiIndex = -1
    private val gson = Gson()

    /**
     * Shown in place of the reply when no chunk arrives within the 60-second wait set in
     * startStream.
     */
    private val timeoutText = "网络繁忙, 稍后再聊"
    private var currentCall: Call? = null
    private var timeoutJob: Job? = null
    /**
     * True from startStream until the first chunk arrives or the reply text is replaced outright.
     * The timeout coroutine acts only while it is still true, so a reply that has begun streaming
     * is never overwritten by the timeout text.
     */
    private var awaitingFirstChunk = false
    /**
     * Set when a stream starts. finalizeAiStream acts only while it is true, and updateAiMessage
     * clears it, so a stream that ends after an error or timeout text was written does not
     * overwrite that text.
     */
    internal var aiStreaming = false
    private var isNetworkEnabled = true
    private var isTtsEnabled = false
    private var ttsJob: Job? = null
    private var settingsSyncJob: Job? = null

    /**
     * These fields coalesce streamed chunks: pendingAiRenderContent accumulates the full reply
     * text for pendingAiRenderIndex, and pendingAiRender records that aiRenderRunnable is already
     * posted. This keeps redraws to one per delay window however fast chunks arrive.
     */
    private var pendingAiRender = false
    /**
     * With chunks arriving every 10 ms, about eight chunks are folded into each redraw, so the
     * list redraws at most about twelve times a second.
     */
    private val streamRenderDelayMs = 80L
    private var aiAvatarBitmap: Bitmap? = null
    private var thinkingAvatarBitmap: Bitmap? = null
    private var pendingAiRenderIndex = -1
    private var pendingAiRenderContent = ""
    private val audioPlayerManager = AudioPlayerManager.getInstance()

    private var headerPopupWindow: PopupWindow? = null
    private var messagePopupWindow: PopupWindow? = null
    /**
     * Hash key of the reply whose audio is being fetched, or null. The adapter shows the loading
     * indicator on any AI row whose content hashes to this key.
     */
    private var ttsLoadingKey: String? = null
    /**
     * Last seen heights of the list and of the keyboard inset. They let the listeners scroll only
     * when the value actually changes, not on every layout pass.
     */
    private var lastRvHeight = 0
    private var lastImeBottom = 0

    /**
     * Built on first use and shared by all chat requests.
     */
    private val okHttpClient by lazy { OkHttpClient.Builder().build() }

    /**
     * Runs on the main thread after the render delay. It copies the buffered text into the message
     * and rebinds the row with a plain-text payload, so Markdown parsing is skipped during
     * streaming. History is saved on each tick, so a partial reply survives if the screen is
     * destroyed mid-stream.
     */
    private val aiRenderRunnable = Runnable {
        val idx = pendingAiRenderIndex
        val text = pendingAiRenderContent
        pendingAiRender = false
        // The reply may have been deleted or the chat cleared between posting and running.
        if (idx !in messages.indices) return@Runnable
        val old = messages[idx]
        val updated = old.copy(content = text)
        messages[idx] = updated
        adapter.notifyItemChanged(adapterPositionForMessageIndex(idx), AiContentPayload(text, renderMarkdown = false))
        scrollToBottom()
        saveHistory()
    }

    /**
     * Keeps the latest message in view whenever the list's height changes, for example when the
     * keyboard resizes the window.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val h = rvMessages.height
        if (h != lastRvHeight) {
            lastRvHeight = h
            scrollToBottom()
        }
    }

    private lateinit var markwon: io.noties.markwon.Markwon

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_chat)

        rvMessages = findViewById(R.id.rvAiChatMessages)
        etPrompt = findViewById(R.id.etAiPrompt)
        btnSend = findViewById(R.id.btnAiSend)
        btnBack = findViewById(R.id.btnBack)
        ivHeaderAvatar = findViewById(R.id.ivHeaderAvatar)
        val tvHeaderSubtitle = findViewById<TextView>(R.id.tvHeaderSubtitle)
        val btnMore = findViewById<ImageView>(R.id.btnMore)

        btnNetworkToggle = findViewById(R.id.btnNetworkToggle)
        btnTtsToggle = findViewById(R.id.btnTtsToggle)
        tvHeaderSubtitle.text = "DK酱"

        btnBack.setOnClickListener { finish() }
        btnMore.setOnClickListener { showMoreMenu(it) }
        btnTtsToggle.setOnClickListener { toggleTtsEnabled() }
        btnNetworkToggle.setOnClickListener { toggleNetworkEnabled() }

        val avatarBitmap = loadAiAvatarBitmap()
        val thinkingBitmap = loadThinkingAvatarBitmap()
        if (avatarBitmap != null) {
            applyCircularAvatar(ivHeaderAvatar, avatarBitmap)
        } else {
            ivHeaderAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
        }

        // Markdown renderer with table support; the anonymous plugin adds no behaviour of its own.
        markwon = Markwon.builder(this)
            .usePlugin(TablePlugin.create(this))
            .usePlugin(object : AbstractMarkwonPlugin() {})
            .build()

        // The adapter receives the same messages instance, and each callback routes a row action
        // back to this activity.
        adapter = AiChatAdapter(
            items = messages,
            onMessageLongPress = ShowMessageMenu(this),
            onMessageRead = OpenMessageReader(this),
            aiAvatar = avatarBitmap,
            thinkingAvatar = thinkingBitmap,
            markwon = markwon,
            normalizer = NormalizeMarkdown(this),
            quickQuestionParser = ParseQuickQuestions(this),
            onQuickQuestionClick = HotQuestionClick(this),
            isTtsLoading = TtsLoadingCheck(this),
            onSpeak = SpeakIfEnabled(this),
            onCopy = CopyMessageText(this),
            onDelete = ShowDeleteDialog(this)
        )
        val layoutManager = LinearLayoutManager(this)
        // Starts with items anchored to the bottom; scrollToBottom switches this off while all
        // content fits on screen and back on once it does not.
        layoutManager.stackFromEnd = true
        rvMessages.layoutManager = layoutManager
        rvMessages.setHasFixedSize(true)
        // With no item animator, the frequent notifyItemChanged calls during streaming redraw in
        // place instead of running a change animation on every tick.
        rvMessages.itemAnimator = null
        rvMessages.adapter = adapter
        // Draws a time label above the first message and above any message sent more than 60
        // minutes after the one before it.
        rvMessages.addItemDecoration(AiTimeDividerItemDecoration(this, messages, 60))
        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Dragging the list dismisses the keyboard.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) hideKeyboard()
            }
        })
        rvMessages.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        val rootView = findViewById<View>(android.R.id.content)
        // When the keyboard appears, the list scrolls to the end after the next layout. The insets
        // are returned unchanged so the rest of the view tree still receives them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { _, insets ->
            val imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            if (imeBottom != lastImeBottom) {
                lastImeBottom = imeBottom
                if (imeBottom > 0) {
                    rvMessages.post { scrollToBottom() }
                }
            }
            insets
        }
        ViewCompat.requestApplyInsets(rootView)

        btnSend.setOnClickListener { sendPrompt() }

        // Focus and taps on the input both pull the conversation to its latest message.
        etPrompt.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) rvMessages.post { scrollToBottom() }
        }
        etPrompt.setOnClickListener { scrollToBottom() }
        etPrompt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Send is enabled only while the input holds something other than whitespace;
            // sendPrompt trims again before using it.
            override fun afterTextChanged(s: Editable?) {
                updateSendState(!s.isNullOrBlank())
            }
        })
        updateSendState(false)

        // Preferences must load before the icons are drawn, because the icons reflect the two
        // flags.
        loadAiPrefs()
        updateToggleIcons()

        // Restored history replaces the empty list, so the header row gives way to the saved
        // messages in one full reload.
        loadHistory()
        if (messages.isNotEmpty()) {
            adapter.notifyDataSetChanged()
            scrollToBottom()
        }
    }

    /**
     * Cancels the running request and speech job, frees the audio player, and removes the pending
     * render so aiRenderRunnable cannot touch the adapter after the activity is gone.
     */
    override fun onDestroy() {
        currentCall?.cancel()
        ttsJob?.cancel()
        audioPlayerManager.stopCurrentAudio()
        audioPlayerManager.release()
        rvMessages.removeCallbacks(aiRenderRunnable)
        rvMessages.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        super.onDestroy()
    }

    /**
     * Re-reads the toggles on every return to the screen, so changes made while another screen was
     * in front take effect; turning speech off there also stops playback here.
     */
    override fun onResume() {
        super.onResume()
        loadAiPrefs()
        updateToggleIcons()
    }

    /**
     * Appends the user message and an empty AI placeholder, then points currentAiIndex at the
     * placeholder and starts the stream. The ids and createdAt values are now and now + 1. For
     * example, with four existing messages the user text lands at index 4, the placeholder at 5,
     * and currentAiIndex becomes 5. Any speech that is fetching or playing is stopped first.
     */
    private fun sendPrompt() {
        val prompt = etPrompt.text?.toString()?.trim().orEmpty()
        if (prompt.isEmpty()) return
        ttsJob?.cancel()
        updateTtsLoadingKey(null)
        audioPlayerManager.stopCurrentAudio()

        etPrompt.setText("")
        updateSendState(false)

        val now = System.currentTimeMillis()
        // While the list is empty the adapter shows a header row at position 0. Adding messages
        // removes that header, which a plain insert notification would not describe, so a full
        // reload is used instead.
        val needFullReload = messages.isEmpty()
        messages.add(
            AiChatMessage(
                id = now,
                isUser = true,
                content = prompt,
                createdAt = now
            )
        )
        messages.add(
            AiChatMessage(
                id = now + 1,
                isUser = false,
                content = "",
                createdAt = now + 1
            )
        )
        currentAiIndex = messages.size - 1

        if (needFullReload) {
            adapter.notifyDataSetChanged()
        } else {
            val userIndex = messages.size - 2
            val aiIndex = messages.size - 1
            adapter.notifyItemInserted(adapterPositionForMessageIndex(userIndex))
            adapter.notifyItemInserted(adapterPositionForMessageIndex(aiIndex))
        }
        scrollToBottom()
        saveHistory()

        startStream(prompt)
    }

    /**
     * Puts the tapped question into the input, then sends it through the normal path, which reads
     * the text back from the field.
     */
    internal fun onHotQuestionClick(prompt: String) {
        etPrompt.setText(prompt)
        etPrompt.setSelection(prompt.length)
        sendPrompt()
    }

    /**
     * Cancels any earlier request and timeout, then marks the placeholder as awaiting text so the
     * thinking row appears. A missing token writes a login prompt into the placeholder, and that
     * write also clears the streaming flags.
     */
    private fun startStream(prompt: String) {
        currentCall?.cancel()
        timeoutJob?.cancel()
        awaitingFirstChunk = true
        aiStreaming = true
        updateThinkingState()

        val token = ensureToken()
        if (token.isEmpty()) {
            updateAiMessage("请先登录后再使用 AI 对话")
            return
        }

        // The body carries only the prompt under "message"; no earlier turns are sent.
        val payload = JSONObject()
            .put("message", prompt)
            .toString()

        val body = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
        // The endpoint can be overridden through a JVM system property. The token is sent as the
        // whole Authorization value, with no scheme prefix added.
        val request = Request.Builder()
            .url(System.getProperty("dkchat.aiChatUrl") ?: "https://chat.service.example/xapi/app/user/ai/chat")
            .post(body)
            .addHeader("Content-Type", "application/json")
            .addHeader("Authorization", token)
            .build()

        val call = okHttpClient.newCall(request)
        currentCall = call
        // If nothing has arrived after 60 seconds, the placeholder gets the timeout text and the
        // call is cancelled. The cancellation makes the blocking read throw, and the catch below
        // then stays quiet because the call reports isCanceled.
        timeoutJob = lifecycleScope.launch {
            delay(60_000)
            if (awaitingFirstChunk && currentAiIndex >= 0) {
                updateAiMessage(timeoutText)
                call.cancel()
            }
        }

        // execute blocks, so the read loop runs on the IO dispatcher; use closes the response
        // however the block exits.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                call.execute().use { response ->
                    val responseBody = response.body
                    // An error body, or null when there is none, is turned into a readable
                    // message. Returning here skips finalizeAiStream, so nothing is finalized over
                    // the error text.
                    if (!response.isSuccessful || responseBody == null) {
                        showAiError(responseBody?.string())
                        return@launch
                    }
                    // Server-sent events: each "data:" line carries the next chunk of the reply
                    val source = responseBody.source()
                    // Reads line by line until the stream ends. Lines other than "data:" lines,
                    // such as event names or blank separators, are skipped. "data: Hello" yields
                    // "Hello" and "data:Hi" yields "Hi"; only one leading space is removed, so
                    // further spaces stay part of the text.
                    while (!source.exhausted()) {
                        val line = source.readUtf8Line() ?: break
                        if (!line.startsWith("data:")) continue
                        val chunk = line.removePrefix("data:").removePrefix(" ")
                        if (chunk.isNotEmpty()) appendAiChunk(chunk)
                    }
                }
                // Reached when the server closes the stream normally, and also when no data lines
                // came at all; in that case the empty placeholder is kept.
                finalizeAiStream()
            } catch (e: Exception) {
                // A cancelled call comes from a timeout, a new prompt, a deletion, a clear or
                // destroy, and shows no error text.
                if (!call.isCanceled()) showAiError(e.message)
            }
        }
    }

    /**
     * Called from the IO thread and hops to the main thread. The first chunk for a reply seeds the
     * buffer with the message's stored text, then each chunk is appended and a single delayed
     * render is scheduled. It also hides the thinking row and stops the timeout.
     */
    internal fun appendAiChunk(chunk: String) {
        runOnUiThread {
            val idx = currentAiIndex
            if (idx !in messages.indices) return@runOnUiThread
            awaitingFirstChunk = false
            timeoutJob?.cancel()
            adapter.setThinkingVisible(false)
            // The buffer belongs to another index, or it was reset, so any render already posted
            // for it is dropped before the buffer is re-seeded.
            if (pendingAiRenderIndex != idx) {
                rvMessages.removeCallbacks(aiRenderRunnable)
                pendingAiRender = false
                pendingAiRenderIndex = idx
                pendingAiRenderContent = messages[idx].content
            }
            pendingAiRenderContent += chunk
            scheduleAiRender()
        }
    }

    /**
     * Replaces the whole reply with a final text, such as an error, timeout or login prompt. It
     * discards any buffered chunks and ends streaming. When no reply is current, for example after
     * it was deleted, the text is shown as a toast instead. The row is rendered with Markdown and
     * history is saved.
     */
    internal fun updateAiMessage(message: String) {
        runOnUiThread {
            rvMessages.removeCallbacks(aiRenderRunnable)
            pendingAiRender = false
            pendingAiRenderIndex = -1
            pendingAiRenderContent = ""
            aiStreaming = false
            val idx = currentAiIndex
            if (idx !in messages.indices) {
                ToastUtils.showToast(this, message)
                return@runOnUiThread
            }
            awaitingFirstChunk = false
            timeoutJob?.cancel()
            adapter.setThinkingVisible(false)
            messages[idx] = messages[idx].copy(content = message)
            val updated = messages[idx]
            adapter.notifyItemChanged(adapterPositionForMessageIndex(idx), AiContentPayload(updated.content, renderMarkdown = true))
            scrollToBottom()
            saveHistory()
        }
    }

    internal fun showAiError(raw: String?) {
        updateAiMessage(humanizeAiError(raw))
    }

    /**
     * Maps a raw error body or exception message to one of a fixed set of user messages. It first
     * parses the span from the first '{' to the last '}' as JSON and checks its code and message
     * fields; parse failures are swallowed by runCatching. It then falls back to substring checks
     * on the lowercased text. For example, {"code":"Invalid_Token"} becomes the session-expired
     * message, and "Read timed out" matches "timed out". A text containing both "canceled" and
     * "timeout" gets the cancelled message, because that check comes first.
     */
    private fun humanizeAiError(raw: String?): String {
        val text = raw?.trim().orEmpty()
        if (text.isEmpty()) return "AI 回复失败，请稍后重试"

        val jsonStart = text.indexOf('{')
        val jsonEnd = text.lastIndexOf('}')
        if (jsonStart >= 0 && jsonEnd > jsonStart) {
            // runCatching is inline, so the returns inside the block leave humanizeAiError
            // directly with the mapped message.
            runCatching {
                val obj = JSONObject(text.substring(jsonStart, jsonEnd + 1))
                val code = obj.optString("code").lowercase()
                val msg = obj.optString("message")
                if (code == "data_inspection_failed" || msg.contains("inappropriate", true) || msg.contains("不合适")) {
                    return "输入内容可能包含不合适内容，请修改后重试"
                }
                if (code == "invalid_token" || code == "unauthorized") {
                    return "登录状态已失效，请重新登录"
                }
                if (code == "rate_limit" || code == "too_many_requests") {
                    return "请求过于频繁，请稍后再试"
                }
            }
        }

        val lower = text.lowercase()
        if (lower.contains("data_inspection_failed") || lower.contains("inappropriate content")) {
            return "输入内容可能包含不合适内容，请修改后重试"
        }
        if (lower.contains("context canceled") || lower.contains("canceled")) {
            return "请求已取消"
        }
        if (lower.contains("timeout") || lower.contains("timed out")) {
            return "连接超时，请稍后重试"
        }
        return "AI 回复失败，请稍后重试"
    }

    /**
     * At most one render is posted at a time; aiRenderRunnable clears the flag when it runs, and
     * the next chunk schedules the next render.
     */
    private fun scheduleAiRender() {
        if (pendingAiRender) return
        pendingAiRender = true
        rvMessages.postDelayed(aiRenderRunnable, streamRenderDelayMs)
    }

    /**
     * Runs once per stream, after the response closes. It uses the buffered text when that buffer
     * belongs to this reply and is not empty, otherwise the stored text. It clears the buffer,
     * rebinds the row with full Markdown, saves, and offers the reply to auto-speech. If the reply
     * was deleted meanwhile, it only stops the pending render.
     */
    internal fun finalizeAiStream() {
        runOnUiThread {
            if (!aiStreaming) return@runOnUiThread
            aiStreaming = false
            rvMessages.removeCallbacks(aiRenderRunnable)
            pendingAiRender = false
            val idx = currentAiIndex
            if (idx !in messages.indices) return@runOnUiThread
            val finalText = if (pendingAiRenderIndex == idx && pendingAiRenderContent.isNotEmpty()) pendingAiRenderContent else messages[idx].content
            pendingAiRenderIndex = -1
            pendingAiRenderContent = ""
            val updated = messages[idx].copy(content = finalText)
            messages[idx] = updated
            adapter.notifyItemChanged(adapterPositionForMessageIndex(idx), AiContentPayload(updated.content, renderMarkdown = true))
            scrollToBottom()
            saveHistory()
            autoSpeakAi(updated.content)
        }
    }

    /**
     * The adapter shows a header at position 0 only while messages is empty, and this adds one for
     * that case. For a non-empty list the message index and the adapter position are the same.
     */
    private fun adapterPositionForMessageIndex(index: Int): Int {
        return if (messages.isEmpty()) index + 1 else index
    }

    /**
     * Prefers the token already held by RetrofitClient. Otherwise it takes the stored user's token
     * and hands it to RetrofitClient for later calls. It returns an empty string when neither has
     * one.
     */
    private fun ensureToken(): String {
        var token = RetrofitClient.getUserToken()
        if (token.isNotEmpty()) return token
        val user = UserManager.getCurrentUser(this)
        if (user != null && user.token.isNotEmpty()) {
            RetrofitClient.setUserToken(user.token)
            token = user.token
        }
        return token
    }

    /**
     * Defaults are network on and speech off. Whenever speech is found off, any pending fetch,
     * loading indicator and playback are stopped.
     */
    private fun loadAiPrefs() {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        isNetworkEnabled = prefs.getBoolean(KEY_ENABLE_NETWORK_CHAT, true)
        isTtsEnabled = prefs.getBoolean(KEY_ENABLE_TTS, false)
        if (!isTtsEnabled) {
            ttsJob?.cancel()
            updateTtsLoadingKey(null)
            audioPlayerManager.stopCurrentAudio()
        }
    }

    /**
     * Flips speech, stores the new value, and on disable stops any fetch or playback. It then
     * refreshes the icons, confirms with a toast and pushes both flags to the server.
     */
    private fun toggleTtsEnabled() {
        isTtsEnabled = !isTtsEnabled
        getSharedPreferences(PREF_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLE_TTS, isTtsEnabled)
            .apply()
        if (!isTtsEnabled) {
            ttsJob?.cancel()
            updateTtsLoadingKey(null)
            audioPlayerManager.stopCurrentAudio()
        }
        updateToggleIcons()
        ToastUtils.showToast(this, if (isTtsEnabled) "已开启AI语音播报" else "已关闭AI语音播报")
        syncAiSettingsToServer()
    }

    private fun toggleNetworkEnabled() {
        isNetworkEnabled = !isNetworkEnabled
        getSharedPreferences(PREF_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLE_NETWORK_CHAT, isNetworkEnabled)
            .apply()
        updateToggleIcons()
        ToastUtils.showToast(this, if (isNetworkEnabled) "已开启AI联网搜索" else "已关闭AI联网搜索")
        syncAiSettingsToServer()
    }

    /**
     * Speech uses separate on and off icons, while the network toggle keeps one icon and signals
     * its state only by tint.
     */
    private fun updateToggleIcons() {
        val ttsTint = if (isTtsEnabled) Color.parseColor("#222222") else Color.parseColor("#999999")
        val networkTint = if (isNetworkEnabled) Color.parseColor("#9575CD") else Color.parseColor("#999999")
        btnTtsToggle.setImageResource(if (isTtsEnabled) R.drawable.ic_volume_up else R.drawable.ic_volume_off)
        btnTtsToggle.setColorFilter(ttsTint)
        btnNetworkToggle.setImageResource(R.drawable.language_24px)
        btnNetworkToggle.setColorFilter(networkTint)
    }

    /**
     * Sends both flags and the stored API key, with a blank key sent as null. Cancelling the
     * previous job means that only the request carrying the latest state can still report back
     * after rapid toggling. Failures show the HTTP message or exception text, or a generic text
     * when that is empty.
     */
    private fun syncAiSettingsToServer() {
        val prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)
        val apiKey = prefs.getString(KEY_DASHSCOPE_KEY, "")?.trim().orEmpty().ifEmpty { null }
        val request = AiUpdateSettingsReq(
            isNetworkEnabled,
            isTtsEnabled,
            apiKey
        )
        settingsSyncJob?.cancel()
        settingsSyncJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val response = RetrofitClient.api.updateAiSettings(request)
                    if (response.isSuccessful) true to "" else false to response.message()
                } catch (e: Exception) {
                    false to (e.message ?: "")
                }
            }
            if (!result.first) {
                ToastUtils.showToast(this@AiChatActivity, result.second.ifEmpty { "保存失败" })
            }
        }
    }

    /**
     * Auto-speech covers only replies of at most 200 characters, the same limit that shows the
     * speak button and the menu's speak entry.
     */
    private fun autoSpeakAi(content: String) {
        if (!isTtsEnabled) return
        if (content.length > 200) return
        speakText(content, silentIfDisabled = true)
    }

    /**
     * Manual speech from a row. When speech is off it explains with a toast instead of playing.
     */
    internal fun speakIfEnabled(content: String) {
        if (!isTtsEnabled) {
            ToastUtils.showToast(this, "语音播报已关闭")
            return
        }
        speakText(content, silentIfDisabled = false)
    }

    /**
     * Strips Markdown, hashes the plain text, and plays cached audio at once when the hash is
     * known. Otherwise it marks that hash as loading, requests audio on the IO dispatcher, caches
     * the URL and duration, and plays it. silentIfDisabled also chooses the failure toast: the
     * server's message for manual requests, a generic text for automatic ones. The id "ai_" plus
     * the hash gives the same text the same player id each time.
     */
    private fun speakText(content: String, silentIfDisabled: Boolean) {
        if (!isTtsEnabled && silentIfDisabled) return
        val plainText = plainTextFromMarkdown(content)
        if (plainText.isBlank()) return

        // Any earlier fetch is cancelled and playback stops before a new one starts.
        ttsJob?.cancel()
        audioPlayerManager.stopCurrentAudio()

        val key = ttsCacheKey(plainText)
        val messageId = "ai_$key"
        val cached = getCachedTts(key)
        if (cached != null) {
            FileLogger.d("AiChatTTS", "命中缓存: key=${key} url=${cached.first}")
            audioPlayerManager.playOrPause(this, messageId, cached.first, cached.second)
            return
        }

        updateTtsLoadingKey(key)
        FileLogger.d("AiChatTTS", "开始请求TTS，length=${plainText.length}")
        ttsJob = lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    val response = RetrofitClient.api.generateTts(TtsGenerateReq(text = plainText))
                    val data = response.body()?.data
                    if (response.isSuccessful && data != null) Triple(true, "", data)
                    else Triple(false, response.message(), null)
                } catch (e: Exception) {
                    Triple(false, e.message ?: "", null)
                }
            }
            if (!result.first) {
                FileLogger.e("AiChatTTS", "TTS失败: ${result.second}")
                updateTtsLoadingKey(null)
                if (!silentIfDisabled) ToastUtils.showToast(this@AiChatActivity, result.second)
                else ToastUtils.showToast(this@AiChatActivity, "自动播报失败")
                return@launch
            }
            val data = result.third
            val audioUrl = resolveTtsUrl(data)
            if (audioUrl.isBlank()) {
                FileLogger.e("AiChatTTS", "TTS音频地址为空")
                updateTtsLoadingKey(null)
                if (!silentIfDisabled) ToastUtils.showToast(this@AiChatActivity, "语音地址为空")
                else ToastUtils.showToast(this@AiChatActivity, "自动播报失败")
                return@launch
            }
            val duration = resolveTtsDurationMs(data)
            FileLogger.d("AiChatTTS", "TTS成功: url=$audioUrl durationMs=$duration")
            saveCachedTts(key, audioUrl, duration)
            updateTtsLoadingKey(null)
            audioPlayerManager.playOrPause(this@AiChatActivity, messageId, audioUrl, duration)
        }
    }

    /**
     * Reduces Markdown to speakable text: code blocks are dropped, and inline code, bold, italics
     * and link text keep only their words. List markers are removed, table pipes become spaces,
     * and whitespace runs collapse. For example, "**Hi** [doc](x)\n- item | a" becomes "Hi doc
     * item a".
     */
    private fun plainTextFromMarkdown(text: String): String {
        var cleaned = text
            .replace(Regex("```[\\s\\S]*?```"), " ")
            .replace(Regex("`([^`]*)`"), "$1")
            .replace(Regex("\\*\\*([^*]+)\\*\\*"), "$1")
            .replace(Regex("\\*([^*]+)\\*"), "$1")
            .replace(Regex("\\[(.*?)\\]\\((.*?)\\)"), "$1")
            .replace(Regex("(?m)^\\s*[-*+]\\s+"), "")
            .replace(Regex("\\|"), " ")
        cleaned = cleaned.replace(Regex("[\\s\\u00A0]+"), " ").trim()
        return cleaned
    }
    /**
     * Takes the first non-null of the three possible URL fields, or an empty string when the data
     * or all three are missing.
     */
    private fun resolveTtsUrl(data: TtsGenerateData?): String {
        if (data == null) return ""
        return data.audioUrl ?: data.audioUrlSnake ?: data.url ?: ""
    }

    /**
     * Returns milliseconds from whichever duration field is present, checked in this order. The
     * seconds fields are multiplied, so durationSeconds 3 gives 3000, while duration is used as it
     * stands. The result is 0 when none are set.
     */
    private fun resolveTtsDurationMs(data: TtsGenerateData?): Long {
        if (data == null) return 0L
        data.durationMs?.let { return it.toLong() }
        data.durationSeconds?.let { return it.toLong() * 1000L }
        data.durationSec?.let { return it.toLong() * 1000L }
        data.duration?.let { return it.toLong() }
        return 0L
    }

    /**
     * MD5 of the UTF-8 text, as 32 lowercase hex characters. Identical replies therefore share one
     * cache entry and one loading key.
     */
    private fun ttsCacheKey(text: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun getTtsCachePrefs() = getSharedPreferences("ai_tts_cache", MODE_PRIVATE)

    /**
     * Each key has two entries, a URL and a duration. A blank or missing URL counts as a miss, and
     * a missing duration reads as 0.
     */
    private fun getCachedTts(key: String): Pair<String, Long>? {
        val prefs = getTtsCachePrefs()
        val url = prefs.getString("url_$key", "") ?: ""
        if (url.isBlank()) return null
        val duration = prefs.getLong("dur_$key", 0L)
        return url to duration
    }

    private fun saveCachedTts(key: String, url: String, durationMs: Long) {
        getTtsCachePrefs().edit()
            .putString("url_$key", url)
            .putLong("dur_$key", durationMs)
            .apply()
    }

    /**
     * Called by the adapter at bind time to decide whether a row shows the loading indicator.
     */
    internal fun isTtsLoadingForContent(content: String): Boolean {
        val key = ttsCacheKeyForContent(content) ?: return false
        return key == ttsLoadingKey
    }

    private fun ttsCacheKeyForContent(content: String): String? {
        val text = plainTextFromMarkdown(content)
        if (text.isBlank()) return null
        return ttsCacheKey(text)
    }

    /**
     * Rebinds every AI row whose content hashes to the old or new key, so one indicator turns off
     * and another turns on. For example, going from key A to null refreshes only the rows whose
     * text hashes to A. Each change hashes every AI message once.
     */
    private fun updateTtsLoadingKey(newKey: String?) {
        val oldKey = ttsLoadingKey
        if (oldKey == newKey) return
        ttsLoadingKey = newKey
        val targetKeys = listOfNotNull(oldKey, newKey).toSet()
        if (targetKeys.isEmpty()) return
        for (index in messages.indices) {
            val message = messages[index]
            if (message.isUser) continue
            val key = ttsCacheKeyForContent(message.content)
            if (key != null && targetKeys.contains(key)) {
                adapter.notifyItemChanged(
                    adapterPositionForMessageIndex(index),
                    AiContentPayload(message.content, renderMarkdown = true)
                )
            }
        }
    }

    private fun updateSendState(enabled: Boolean) {
        btnSend.isEnabled = enabled
        btnSend.alpha = if (enabled) 1f else 0.5f
    }

    /**
     * Falls back to the input field when nothing has focus, then clears focus so the field does
     * not reopen the keyboard.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus ?: etPrompt
        imm.hideSoftInputFromWindow(view.windowToken, 0)
        view.clearFocus()
    }

    /**
     * Builds the overflow menu in code and measures it against the screen bounds before showing,
     * so its width is known. The x position is then clamped to keep a 12dp margin from the right
     * edge, and y sits just below the anchor but at least 60dp from the top. The popup is not
     * focusable and closes on outside touches.
     */
    private fun showMoreMenu(anchor: View) {
        headerPopupWindow?.dismiss()
        val content = CardView(this)
        content.radius = dp(10f).toFloat()
        content.cardElevation = dp(8f).toFloat()
        content.setCardBackgroundColor(Color.parseColor("#616161"))
        content.useCompatPadding = true

        val inner = LinearLayout(this)
        inner.orientation = LinearLayout.VERTICAL
        val pad = dp(12f)
        inner.setPadding(pad, pad, pad, pad)
        inner.setBackgroundColor(Color.TRANSPARENT)
        inner.addView(makeMenuItem("AI设置", R.drawable.ic_settings) {
            startActivity(Intent(this, AiSettingsActivity::class.java))
        })
        inner.addView(makeMenuItem("清空聊天记录", R.drawable.cleaning_services_24px) {
            showClearConfirmDialog()
        })

        content.addView(inner)
        val metrics = resources.displayMetrics
        content.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST)
        )
        val popupWidth = maxOf(1, content.measuredWidth)

        val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        headerPopupWindow = popup
        popup.isFocusable = false
        popup.isOutsideTouchable = true
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.elevation = dp(8f).toFloat()

        val location = IntArray(2)
        anchor.getLocationOnScreen(location)
        val anchorX = location[0]
        val anchorY = location[1]
        val margin = dp(12f)
        var x = anchorX
        val maxX = metrics.widthPixels - popupWidth - margin
        if (x > maxX) x = maxX
        val y = maxOf(dp(60f), anchorY + anchor.height)

        popup.showAtLocation(anchor, android.view.Gravity.TOP or android.view.Gravity.START, x, y)
    }

    /**
     * One row of the overflow menu. The click dismisses the popup first and posts the action to
     * the main looper, so the action runs after the dismissal. Exceptions thrown by the action are
     * caught and dropped.
     */
    private fun makeMenuItem(text: String, iconRes: Int? = null, onClick: () -> Unit): View {
        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = android.view.Gravity.CENTER_VERTICAL
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val hMargin = dp(6f)
        val vMargin = dp(10f)
        params.setMargins(hMargin, vMargin, hMargin, vMargin)
        row.layoutParams = params
        val hPad = dp(12f)
        val vPad = dp(8f)
        row.setPadding(hPad, vPad, hPad, vPad)

        if (iconRes != null) {
            val icon = ImageView(this)
            val size = dp(22f)
            val iconParams = LinearLayout.LayoutParams(size, size)
            iconParams.marginEnd = dp(8f)
            icon.layoutParams = iconParams
            icon.scaleType = ImageView.ScaleType.CENTER_INSIDE
            val drawable = ContextCompat.getDrawable(this, iconRes)
            if (drawable != null) {
                val wrap = DrawableCompat.wrap(drawable).mutate()
                DrawableCompat.setTint(wrap, Color.WHITE)
                icon.setImageDrawable(wrap)
            }
            row.addView(icon)
        }

        val tv = TextView(this)
        tv.text = text
        tv.setTextColor(Color.WHITE)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 16f)
        row.addView(tv)
        row.setOnClickListener {
            headerPopupWindow?.dismiss()
            Handler(Looper.getMainLooper()).post {
                try { onClick() } catch (t: Exception) { }
            }
        }
        return row
    }

    /**
     * position is a message index. The bubble stays highlighted until the popup is dismissed. The
     * speak entry is added only for AI messages of at most 200 characters, and the delete entry
     * acts on the position captured when the menu opened.
     */
    internal fun showMessageMenuAt(messageView: View, position: Int, isUser: Boolean) {
        if (position !in messages.indices) return
        messagePopupWindow?.dismiss()
        val target = messages[position]
        setMessageHighlight(messageView, isUser, true)

        val content = CardView(this)
        content.radius = dp(6f).toFloat()
        content.cardElevation = dp(8f).toFloat()
        content.setCardBackgroundColor(Color.parseColor("#3D3D3D"))
        content.useCompatPadding = false

        val inner = LinearLayout(this)
        inner.orientation = LinearLayout.HORIZONTAL
        val pad = dp(12f)
        val padV = dp(6f)
        inner.setPadding(pad, padV, pad, padV)
        inner.setBackgroundColor(Color.TRANSPARENT)
        inner.gravity = android.view.Gravity.CENTER

        inner.addView(makeIconLabelItem("复制", R.drawable.ic_copy) {
            copyMessageText(target.content)
        })
        inner.addView(makeIconLabelItem("选取", R.drawable.border_color_24px) {
            openMessageReader(target)
        })
        if (!isUser && target.content.length <= 200) {
            inner.addView(makeIconLabelItem("播报", R.drawable.ic_volume_up) {
                speakIfEnabled(target.content)
            })
        }
        inner.addView(makeIconLabelItem("删除", R.drawable.ic_delete) {
            showDeleteDialog(position)
        })

        content.addView(inner)

        val metrics = resources.displayMetrics
        content.measure(
            View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST)
        )
        val popupWidth = maxOf(1, content.measuredWidth)
        val popupHeight = maxOf(1, content.measuredHeight)

        val popup = PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false)
        messagePopupWindow = popup
        popup.isFocusable = false
        popup.isOutsideTouchable = true
        popup.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        popup.elevation = dp(8f).toFloat()
        popup.setOnDismissListener {
            setMessageHighlight(messageView, isUser, false)
        }

        val location = IntArray(2)
        messageView.getLocationOnScreen(location)
        val anchorX = location[0]
        val anchorY = location[1]
        // The popup is centred over the bubble and clamped between the two margins. With a screen
        // 1080 wide, a popup 400 wide, a 36px margin and a bubble centre at 1000, x is max(36,
        // 800) = 800, then min(644, 800) = 644. It goes above the bubble when that leaves more
        // than 60dp at the top, otherwise below it.
        val centerX = anchorX + messageView.width / 2
        val margin = dp(12f)
        val maxX = metrics.widthPixels - popupWidth - margin
        val minX = margin
        var x = maxOf(minX, centerX - popupWidth / 2)
        x = minOf(maxX, x)
        val gap = dp(8f)
        val topY = anchorY - popupHeight - gap
        val y = if (topY > dp(60f)) topY else anchorY + messageView.height + gap

        popup.showAtLocation(rvMessages, android.view.Gravity.TOP or android.view.Gravity.START, x, y)
    }

    /**
     * A vertical icon-over-label button for the message popup. Tapping it dismisses the popup,
     * then runs the action directly.
     */
    private fun makeIconLabelItem(label: String, iconRes: Int, onClick: () -> Unit): LinearLayout {
        val item = LinearLayout(this)
        item.orientation = LinearLayout.VERTICAL
        item.gravity = android.view.Gravity.CENTER
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val hMargin = dp(4f)
        val vMargin = dp(6f)
        params.setMargins(hMargin, vMargin, hMargin, vMargin)
        item.layoutParams = params
        val pad = dp(12f)
        val padV = dp(8f)
        item.setPadding(pad, padV, pad, padV)
        val icon = ImageView(this)
        icon.setImageResource(iconRes)
        icon.setColorFilter(Color.WHITE)
        val size = dp(24f)
        val iconParams = LinearLayout.LayoutParams(size, size)
        iconParams.gravity = android.view.Gravity.CENTER
        iconParams.setMargins(0, 0, 0, dp(4f))
        icon.layoutParams = iconParams
        icon.scaleType = ImageView.ScaleType.CENTER_INSIDE

        val tv = TextView(this)
        tv.text = label
        tv.setTextColor(Color.WHITE)
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_DIP, 12f)
        tv.gravity = android.view.Gravity.CENTER
        tv.maxLines = 2
        tv.ellipsize = TextUtils.TruncateAt.END
        item.addView(icon)
        item.addView(tv)
        item.setOnClickListener {
            messagePopupWindow?.dismiss()
            onClick()
        }
        return item
    }

    private fun showClearConfirmDialog() {
        AlertDialog.Builder(this)
            .setMessage("确定清空聊天记录？")
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .setPositiveButton("清空") { dialog, _ ->
                dialog.dismiss()
                clearChatHistory()
            }
            .show()
    }

    internal fun copyMessageText(text: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text))
        ToastUtils.showToast(this, "已复制")
    }

    private fun selectTextInBubble(textView: TextView) {
        textView.setTag(R.id.ai_message_selecting, true)
        textView.setTextIsSelectable(true)
        textView.isLongClickable = true
        textView.isFocusable = true
        textView.isFocusableInTouchMode = true
        if (textView.getTag(R.id.ai_message_original_movement) == null) {
            textView.setTag(R.id.ai_message_original_movement, textView.movementMethod)
        }
        textView.movementMethod = null
        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?): Boolean = true
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean = false
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?): Boolean = false
            override fun onDestroyActionMode(mode: ActionMode?) {
                restoreSelectionState(textView)
            }
        }

        textView.requestFocus()
        textView.post {
            val text = textView.text
            val spannable = if (text is Spannable) text else {
                val sp = SpannableString(text)
                textView.setText(sp, TextView.BufferType.SPANNABLE)
                sp
            }
            val touchX = (textView.getTag(R.id.ai_message_touch_x) as? Float) ?: (textView.width * 0.5f)
            val touchY = (textView.getTag(R.id.ai_message_touch_y) as? Float) ?: (textView.height * 0.5f)
            val layout = textView.layout
            val offset = if (layout != null) {
                val line = layout.getLineForVertical(touchY.toInt())
                layout.getOffsetForHorizontal(line, touchX)
            } else 0
            val start = offset
            val end = minOf(start + 1, spannable.length)
            Selection.setSelection(spannable, start, end)

            val started = textView.startActionMode(callback, ActionMode.TYPE_FLOATING)
            if (started == null) {
                textView.performLongClick()
                textView.postDelayed({
                    if (textView.getTag(R.id.ai_message_selecting) == true) {
                        restoreSelectionState(textView)
                    }
                }, 200)
            }
        }
    }

    private fun restoreSelectionState(textView: TextView) {
        val original = textView.getTag(R.id.ai_message_original_movement) as? MovementMethod
        if (original != null) {
            textView.movementMethod = original
            textView.setTag(R.id.ai_message_original_movement, null)
        }
        textView.setTextIsSelectable(false)
        textView.setTag(R.id.ai_message_selecting, null)
    }

    /**
     * Opens the reader with the normalized Markdown text, a title that depends on the sender, and
     * a formatted time when the timestamp is positive.
     */
    internal fun openMessageReader(message: AiChatMessage) {
        val intent = Intent(this, TextReaderActivity::class.java)
        val content = normalizeMarkdown(message.content)
        intent.putExtra("extra_text", content)
        intent.putExtra("extra_title", if (message.isUser) "我" else "DK酱")
        val time = formatAiTime(message.createdAt)
        if (time.isNotEmpty()) {
            intent.putExtra("extra_time", time)
        }
        startActivity(intent)
    }

    /**
     * Timestamps below 1_000_000_000_000 are treated as seconds and scaled to milliseconds; larger
     * values are used as they stand. The time divider applies the same rule.
     */
    private fun formatAiTime(ts: Long): String {
        if (ts <= 0) return ""
        val ms = if (ts < 1_000_000_000_000L) ts * 1000L else ts
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        return formatter.format(Date(ms))
    }

    /**
     * The original background is stored in a view tag only if none is stored yet, so a second
     * activation does not record the highlight as the original. Restoring puts it back and clears
     * the tag.
     */
    private fun setMessageHighlight(view: View, isUser: Boolean, active: Boolean) {
        if (active) {
            if (view.getTag(R.id.ai_message_original_bg) == null) {
                view.setTag(R.id.ai_message_original_bg, view.background)
            }
            val drawableRes = if (isUser) R.drawable.bg_message_sent_ai_highlight else R.drawable.bg_message_received_highlight
            view.setBackgroundResource(drawableRes)
        } else {
            val original = view.getTag(R.id.ai_message_original_bg) as? Drawable
            if (original != null) {
                view.background = original
                view.setTag(R.id.ai_message_original_bg, null)
            }
        }
    }

    internal fun showDeleteDialog(position: Int) {
        if (position !in messages.indices) return
        AlertDialog.Builder(this)
            .setMessage("删除这条消息？")
            .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
            .setPositiveButton("删除") { dialog, _ ->
                dialog.dismiss()
                deleteMessageAt(position)
            }
            .show()
    }

    /**
     * Keeps currentAiIndex aligned with the list. Deleting the streaming reply cancels the call
     * and clears the index. Deleting an earlier message shifts the index down, so with
     * currentAiIndex 5, deleting index 2 makes it 4. Removing the last remaining message brings
     * back the header row, so the whole list reloads.
     */
    private fun deleteMessageAt(position: Int) {
        if (position !in messages.indices) return
        val oldSize = messages.size
        val wasOnlyMessage = oldSize == 1
        if (position == currentAiIndex) {
            currentCall?.cancel()
            currentAiIndex = -1
            adapter.setThinkingVisible(false)
        } else if (position < currentAiIndex) {
            currentAiIndex -= 1
            if (pendingAiRenderIndex > position) pendingAiRenderIndex -= 1
        }
        messages.removeAt(position)
        if (wasOnlyMessage) {
            adapter.notifyDataSetChanged()
        } else {
            adapter.notifyItemRemoved(position)
        }
        saveHistory()
    }

    /**
     * Cancels the stream, drops pending renders and the thinking row, empties the list and deletes
     * the stored history entry.
     */
    private fun clearChatHistory() {
        currentCall?.cancel()
        currentAiIndex = -1
        rvMessages.removeCallbacks(aiRenderRunnable)
        pendingAiRender = false
        pendingAiRenderIndex = -1
        pendingAiRenderContent = ""
        adapter.setThinkingVisible(false)
        messages.clear()
        adapter.notifyDataSetChanged()
        getSharedPreferences("ai_chat_history", MODE_PRIVATE)
            .edit()
            .remove("messages")
            .apply()
    }

    /**
     * Restores saved messages through Gson. Unreadable JSON is treated as empty, and an empty
     * result leaves the current list as it is.
     */
    private fun loadHistory() {
        val prefs = getSharedPreferences("ai_chat_history", MODE_PRIVATE)
        val json = prefs.getString("messages", "") ?: ""
        if (json.isBlank()) return
        val type = AiChatMessageListType().type
        val list = runCatching { gson.fromJson<List<AiChatMessage>>(json, type) }.getOrNull() ?: emptyList()
        if (list.isNotEmpty()) {
            messages.clear()
            messages.addAll(list)
        }
    }

    /**
     * Serializes the whole list on every call, including every render tick while a reply streams.
     */
    private fun saveHistory() {
        val prefs = getSharedPreferences("ai_chat_history", MODE_PRIVATE)
        val json = gson.toJson(messages)
        prefs.edit().putString("messages", json).apply()
    }

    /**
     * Repairs common formatting slips in replies before Markdown rendering. It turns literal
     * backslash-n and backslash-t sequences into real characters, puts headings glued to "---" and
     * code fences onto their own lines, and splits a fence language from code on the same line, so
     * "```kotlin val x" becomes "```kotlin\nval x". It gives a bare "-item" its space, while "-1"
     * and "--" are left alone.
     */
    internal fun normalizeMarkdown(content: String): String {
        if (content.isEmpty()) return content
        var value = content
        value = value.replace("\r\n", "\n")
        value = value.replace("\\n", "\n")
        value = value.replace("\\t", "\t")
        value = value.replace(Regex("(?m)^---###\\s*"), "### ")
        value = value.replace(Regex("(?<!\\n)---###"), "\n###")
        value = value.replace(Regex("(?<!\\n)```"), "\n```")
        value = value.replace(Regex("```([a-zA-Z0-9_-]+)?[ \\t]+([^\\n])"), "```$1\n$2")
        value = value.replace(Regex("(?m)^(\\-)([^\\s\\-\\d])") , "- $2")
        value = normalizeTableMarkdown(value)
        return value
    }

    /**
     * Repairs tables outside fenced code, leaving lines inside fences untouched. A separator row
     * glued after a header is moved to its own line, so "| a | b ||---|---|" becomes "| a | b |"
     * and "|---|---|". A segment with at least four pipes and a "||" is split into separate rows,
     * so "| a | b || c | d |" gives "| a | b |" and "| c | d |".
     */
    private fun normalizeTableMarkdown(input: String): String {
        val lines = input.split("\n")
        val out = mutableListOf<String>()
        var inFence = false
        for (line0 in lines) {
            var line = line0
            if (line.trimStart().startsWith("```")) {
                inFence = !inFence
                out.add(line)
                continue
            }
            if (inFence) {
                out.add(line)
                continue
            }
            if (line.contains("|-") && !line.trimStart().startsWith("|-")) {
                line = line.replace(Regex("\\s*(\\|\\s*-{2,}[^\\n]*)"), "\n$1")
            }
            val segments = line.split("\n")
            for (segment in segments) {
                val pipeCount = segment.count { it == '|' }
                if (segment.contains("||") && pipeCount >= 4) {
                    segment.split("||").forEach { part ->
                        val trimmed = part.trim()
                        if (trimmed.isNotEmpty()) {
                            out.add(normalizeRow(trimmed))
                        }
                    }
                } else {
                    out.add(normalizeRow(segment))
                }
            }
        }
        return out.joinToString("\n")
    }

    /**
     * Rows with fewer than two pipes come back unchanged except for trailing whitespace. Others
     * gain a leading "| " and a trailing " |" where missing, so "a | b" becomes "| a | b |".
     */
    private fun normalizeRow(s: String): String {
        var row = s.trimEnd()
        val pipeCount = row.count { it == '|' }
        if (pipeCount < 2) return row
        if (!row.trimStart().startsWith("|")) {
            row = "| " + row.trimStart()
        }
        if (!row.trimEnd().endsWith("|")) {
            row = row.trimEnd() + " |"
        }
        return row
    }

    internal fun parseQuickQuestions(content: String): Pair<String, List<String>> {
        return content to emptyList()
    }


    /**
     * Chooses between two modes. Content that fits in the view is laid out from the top, and
     * anything taller is anchored to the end.
     */
    private fun scrollToBottom() {
        val count = adapter.itemCount
        if (count <= 0) return
        val lm = rvMessages.layoutManager as? LinearLayoutManager ?: return
        // Content fits without scrolling: lay it out from the top instead of stacking from the end
        val fitsInView = !rvMessages.canScrollVertically(1) && !rvMessages.canScrollVertically(-1)
        if (fitsInView) {
            if (lm.stackFromEnd) {
                lm.stackFromEnd = false
            }
            rvMessages.scrollToPosition(0)
            return
        }
        if (!lm.stackFromEnd) {
            lm.stackFromEnd = true
        }
        // After jumping to the last item, the next frame measures how far its bottom sits past the
        // visible area and scrolls by that much, so a tall final reply shows its end. For example,
        // a bottom at 2100 against a visible bottom at 1900 scrolls by 200.
        rvMessages.scrollToPosition(count - 1)
        rvMessages.post {
            val view = lm.findViewByPosition(count - 1) ?: return@post
            val rvVisibleBottom = rvMessages.height - rvMessages.paddingBottom
            val delta = view.bottom - rvVisibleBottom
            if (delta != 0) {
                rvMessages.scrollBy(0, delta)
            }
        }
    }

    /**
     * Shows the thinking row only while the current reply still has no text, then scrolls it into
     * view.
     */
    private fun updateThinkingState() {
        val idx = currentAiIndex
        if (idx !in messages.indices) return
        if (messages[idx].content.isNotEmpty()) return
        adapter.setThinkingVisible(true)
        scrollToBottom()
    }

    /**
     * Decoded once from assets and kept. A failure gives null, and the header then shows the
     * placeholder drawable.
     */
    private fun loadAiAvatarBitmap(): Bitmap? {
        if (aiAvatarBitmap != null) return aiAvatarBitmap
        return try {
            ImageCache.getBitmapFromAssets(this, "aichat.jpg").also { aiAvatarBitmap = it }
        } catch (e: Exception) {
            null
        }
    }

    private fun loadThinkingAvatarBitmap(): Bitmap? {
        if (thinkingAvatarBitmap != null) return thinkingAvatarBitmap
        return try {
            val input = assets.open("aithinking.jpg")
            val bitmap = BitmapFactory.decodeStream(input)
            input.close()
            thinkingAvatarBitmap = bitmap
            bitmap
        } catch (e: Exception) {
            null
        }
    }

    private fun applyCircularAvatar(view: ImageView, bitmap: Bitmap) {
        val drawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
        drawable.isCircular = true
        view.setImageDrawable(drawable)
    }

    /**
     * Rounds to the nearest pixel: 12dp at density 2.75 is 33.0 + 0.5, truncated to 33.
     */
    private fun dp(value: Float): Int {
        return (value * resources.displayMetrics.density + 0.5f).toInt()
    }


    /**
     * Stored through Gson, so the property names are the keys of the saved JSON; renaming one
     * makes older saved history load without that value.
     */
    data class AiChatMessage(
        val id: Long,
        val isUser: Boolean,
        val content: String,
        val createdAt: Long
    )

    /**
     * Partial-update payload for an AI row. renderMarkdown is false for streaming ticks and true
     * for final or refreshed text.
     */
    data class AiContentPayload(
        val content: String,
        val renderMarkdown: Boolean
    )

    /**
     * Draws a centred rounded time label above the first message and above any message sent more
     * than gapMinutes after its predecessor. getItemOffsets reserves the label height plus a gap
     * above and below it, and onDraw paints the pill in that space.
     */
    private class AiTimeDividerItemDecoration(
        private val context: Context,
        private val items: List<AiChatMessage>,
        gapMinutes: Int
    ) : RecyclerView.ItemDecoration() {

        /**
         * 60 minutes gives 3,600,000 ms; a larger difference between neighbouring messages starts
         * a new label.
         */
        private val gapMillis = gapMinutes * 60_000L
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#666666")
            textSize = spToPx(12f)
            isFakeBoldText = true
        }
        private val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#E0E0E0")
        }
        private val timeFormatToday = SimpleDateFormat("HH:mm", Locale.getDefault())
        private val timeFormatThisYear = SimpleDateFormat("M月d日 HH:mm", Locale.getDefault())
        private val timeFormatOtherYear = SimpleDateFormat("yyyy年M月d日 HH:mm", Locale.getDefault())
        private val paddingH = dpToPx(10f)
        private val paddingV = dpToPx(4f)
        private val spaceGap = dpToPx(12f)
        private val cornerRadius = dpToPx(10f)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position == RecyclerView.NO_POSITION || !shouldShowDivider(position)) return
            if (timeLabel(position) == null) return
            val textHeight = textPaint.fontMetrics.bottom - textPaint.fontMetrics.top
            val dividerHeight = textHeight + paddingV * 2
            outRect.top = (dividerHeight + spaceGap * 2).toInt()
        }

        override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
            for (i in 0 until parent.childCount) {
                val child = parent.getChildAt(i)
                val position = parent.getChildAdapterPosition(child)
                if (position == RecyclerView.NO_POSITION || !shouldShowDivider(position)) continue
                val label = timeLabel(position) ?: continue
                val textWidth = textPaint.measureText(label)
                val textHeight = textPaint.fontMetrics.descent - textPaint.fontMetrics.ascent
                val bgHeight = textHeight + paddingV * 2
                val centerX = parent.width / 2f
                // The pill sits one gap above the child's top edge, inside the space reserved by
                // getItemOffsets.
                val top = child.top - spaceGap - bgHeight
                val rect = RectF(
                    centerX - textWidth / 2f - paddingH,
                    top,
                    centerX + textWidth / 2f + paddingH,
                    top + bgHeight
                )
                c.drawRoundRect(rect, cornerRadius, cornerRadius, bgPaint)
                // ascent is negative, so subtracting it moves the baseline down from the pill's
                // top by the text's ascent.
                val baseline = top + paddingV - textPaint.fontMetrics.ascent
                c.drawText(label, centerX - textWidth / 2f, baseline, textPaint)
            }
        }

        private fun shouldShowDivider(position: Int): Boolean {
            // The message for an adapter position is read at the same index.
            val currentIndex = position
            if (currentIndex !in items.indices) return false
            if (currentIndex == 0) return true
            val currentTs = normalizeTs(items[currentIndex].createdAt)
            val prevTs = normalizeTs(items[currentIndex - 1].createdAt)
            return currentTs - prevTs > gapMillis
        }

        /**
         * Today's times show only hours and minutes, yesterday's get a prefix, earlier dates this
         * year add month and day, and older ones add the year. A formatting error yields no label.
         */
        private fun timeLabel(position: Int): String? {
            val currentIndex = position
            if (currentIndex !in items.indices) return null
            val ts = normalizeTs(items[currentIndex].createdAt)
            return try {
                val date = Date(ts)
                when {
                    isToday(ts) -> timeFormatToday.format(date)
                    isYesterday(ts) -> "昨天 " + timeFormatToday.format(date)
                    isSameYear(ts) -> timeFormatThisYear.format(date)
                    else -> timeFormatOtherYear.format(date)
                }
            } catch (_: Exception) {
                null
            }
        }

        private fun isToday(ts: Long): Boolean {
            val today = Calendar.getInstance()
            val target = Calendar.getInstance().apply { timeInMillis = ts }
            return today.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
                today.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
        }

        /**
         * Subtracting a day through Calendar also carries correctly across a year boundary.
         */
        private fun isYesterday(ts: Long): Boolean {
            val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
            val target = Calendar.getInstance().apply { timeInMillis = ts }
            return yesterday.get(Calendar.YEAR) == target.get(Calendar.YEAR) &&
                yesterday.get(Calendar.DAY_OF_YEAR) == target.get(Calendar.DAY_OF_YEAR)
        }

        private fun isSameYear(ts: Long): Boolean {
            val now = Calendar.getInstance()
            val target = Calendar.getInstance().apply { timeInMillis = ts }
            return now.get(Calendar.YEAR) == target.get(Calendar.YEAR)
        }

        private fun dpToPx(dp: Float): Float {
            return dp * context.resources.displayMetrics.density
        }

        private fun spToPx(sp: Float): Float {
            return sp * context.resources.displayMetrics.scaledDensity
        }

        private fun normalizeTs(ts: Long): Long {
            return if (ts < 1_000_000_000_000L) ts * 1000L else ts
        }
    }

    /**
     * Rows map onto the list as follows. An empty list gives one header row. Otherwise there is
     * one row per message, plus a trailing thinking row while that flag is set. For example, three
     * messages with thinking on give four rows, and position 3 is the thinking row.
     */
    class AiChatAdapter(
        private val items: List<AiChatMessage>,
        internal val onMessageLongPress: (View, Int, Boolean) -> Unit,
        private val onMessageRead: (AiChatMessage) -> Unit,
        private val aiAvatar: Bitmap?,
        private val thinkingAvatar: Bitmap?,
        private val markwon: io.noties.markwon.Markwon,
        private val normalizer: (String) -> String,
        private val quickQuestionParser: (String) -> Pair<String, List<String>>,
        private val onQuickQuestionClick: (String) -> Unit,
        private val isTtsLoading: (String) -> Boolean,
        private val onSpeak: (String) -> Unit,
        private val onCopy: (String) -> Unit,
        private val onDelete: (Int) -> Unit
    ) : RecyclerView.Adapter<AiChatAdapter.VH>() {

        companion object {
            private const val TYPE_HEADER = 0
            private const val TYPE_MESSAGE = 1
            private const val TYPE_THINKING = 2
        }

        private var thinkingVisible = false

        private fun hasHeader(): Boolean = items.isEmpty()

        override fun getItemViewType(position: Int): Int {
            return when {
                hasHeader() && position == 0 -> TYPE_HEADER
                // The thinking row is always the last position.
                thinkingVisible && position == itemCount - 1 -> TYPE_THINKING
                else -> TYPE_MESSAGE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                TYPE_HEADER -> {
                    val view = inflater.inflate(R.layout.item_ai_chat_header, parent, false)
                    VH.Header(view)
                }
                TYPE_THINKING -> {
                    // The thinking row reuses the header layout and hides the parts it does not
                    // need in bind.
                    val view = inflater.inflate(R.layout.item_ai_chat_header, parent, false)
                    VH.Thinking(view)
                }
                else -> {
                    val view = inflater.inflate(R.layout.item_ai_chat_message, parent, false)
                    VH.Message(view)
                }
            }
        }

        override fun getItemCount(): Int {
            val base = if (hasHeader()) 1 else 0
            // The thinking row is never counted while the header is showing.
            val thinking = if (!hasHeader() && thinkingVisible) 1 else 0
            return items.size + base + thinking
        }

        /**
         * Message rows subtract the header offset to find their message. The delete action reads
         * adapterPosition when tapped, so it still targets the right message after earlier rows
         * were removed.
         */
        override fun onBindViewHolder(holder: VH, position: Int) {
            if (holder is VH.Header && hasHeader()) {
                holder.bind(aiAvatar, onQuickQuestionClick)
                return
            }
            if (holder is VH.Thinking) {
                holder.bind(thinkingAvatar)
                return
            }
            val offset = if (hasHeader()) 1 else 0
            val message = items[position - offset]
            val vh = holder as VH.Message
            vh.bind(
                item = message,
                isTtsLoading = isTtsLoading(message.content),
                markwon = markwon,
                normalizer = normalizer,
                quickQuestionParser = quickQuestionParser,
                onQuickQuestionClick = onQuickQuestionClick,
                onMessageRead = onMessageRead,
                onMessageLongPress = MessageLongPressAction(holder, offset, this),
                onSpeak = onSpeak,
                onCopy = onCopy,
                onDelete = { onDelete(holder.adapterPosition - offset) }
            )
        }

        /**
         * A content payload updates the text of an AI message row in place without a full rebind;
         * when several are merged, the last one wins. Anything else falls back to the full bind.
         */
        override fun onBindViewHolder(holder: VH, position: Int, payloads: MutableList<Any>) {
            if (payloads.isNotEmpty()) {
                val payload = payloads.lastOrNull { it is AiContentPayload } as? AiContentPayload
                if (payload != null && holder is VH.Message) {
                    val offset = if (hasHeader()) 1 else 0
                    val index = position - offset
                    if (index in items.indices && !items[index].isUser) {
                        holder.updateAiContent(
                            content = payload.content,
                            renderMarkdown = payload.renderMarkdown,
                            isTtsLoading = isTtsLoading(payload.content),
                            markwon = markwon,
                            normalizer = normalizer,
                            quickQuestionParser = quickQuestionParser,
                            onQuickQuestionClick = onQuickQuestionClick,
                            onSpeak = onSpeak,
                            onCopy = onCopy
                        )
                        return
                    }
                }
            }
            super.onBindViewHolder(holder, position, payloads)
        }

        /**
         * The row is inserted at the old count, which is the end, or removed from the last
         * position.
         */
        fun setThinkingVisible(visible: Boolean) {
            if (thinkingVisible == visible) return
            val oldCount = itemCount
            thinkingVisible = visible
            if (visible) {
                notifyItemInserted(oldCount)
            } else {
                notifyItemRemoved(oldCount - 1)
            }
        }

        abstract class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            class Header(itemView: View) : VH(itemView) {
                private val ivTopAvatar: ImageView = itemView.findViewById(R.id.ivTopAvatar)
                private val tvTopTitle: TextView = itemView.findViewById(R.id.tvTopTitle)
                private val tvHotQuestion1: TextView = itemView.findViewById(R.id.tvHotQuestion1)
                private val tvHotQuestion2: TextView = itemView.findViewById(R.id.tvHotQuestion2)
                private val tvHotQuestion3: TextView = itemView.findViewById(R.id.tvHotQuestion3)

                fun bind(aiAvatar: Bitmap?, onHotQuestionClick: (String) -> Unit) {
                    if (aiAvatar != null) {
                        val drawable = RoundedBitmapDrawableFactory.create(itemView.resources, aiAvatar)
                        drawable.isCircular = true
                        ivTopAvatar.setImageDrawable(drawable)
                    } else {
                        ivTopAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
                    }
                    applyTitleGradient()
                    bindHotQuestion(tvHotQuestion1, onHotQuestionClick)
                    bindHotQuestion(tvHotQuestion2, onHotQuestionClick)
                    bindHotQuestion(tvHotQuestion3, onHotQuestionClick)
                }

                private fun bindHotQuestion(view: TextView, onHotQuestionClick: (String) -> Unit) {
                    view.setOnClickListener {
                        val text = view.text?.toString().orEmpty()
                        if (text.isNotEmpty()) onHotQuestionClick(text)
                    }
                }

                /**
                 * A gradient needs the view's width, so before the first layout it retries after
                 * the next frame.
                 */
                private fun applyTitleGradient() {
                    if (tvTopTitle.width == 0) {
                        tvTopTitle.post { applyTitleGradient() }
                        return
                    }
                    val colors = intArrayOf(
                        0xFFFF6A00.toInt(),
                        0xFFFFD500.toInt(),
                        0xFF5B86E5.toInt()
                    )
                    val shader = LinearGradient(
                        0f,
                        0f,
                        tvTopTitle.width.toFloat(),
                        0f,
                        colors,
                        null,
                        Shader.TileMode.CLAMP
                    )
                    tvTopTitle.paint.shader = shader
                    tvTopTitle.invalidate()
                }
            }

            class Thinking(itemView: View) : VH(itemView) {
                private val ivTopAvatar: ImageView = itemView.findViewById(R.id.ivTopAvatar)
                private val tvTopTitle: TextView = itemView.findViewById(R.id.tvTopTitle)
                private val tvTopHint: TextView = itemView.findViewById(R.id.tvTopHint)
                private val tvHotQuestion1: TextView = itemView.findViewById(R.id.tvHotQuestion1)
                private val tvHotQuestion2: TextView = itemView.findViewById(R.id.tvHotQuestion2)
                private val tvHotQuestion3: TextView = itemView.findViewById(R.id.tvHotQuestion3)

                /**
                 * Stops the endless title animation when the row leaves the window, so a detached
                 * view is not redrawn every frame.
                 */
                init {
                    itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                        override fun onViewAttachedToWindow(v: View) = Unit
                        override fun onViewDetachedFromWindow(v: View) {
                            val animator = tvTopTitle.getTag(R.id.ai_thinking_animator) as? ValueAnimator
                            animator?.cancel()
                        }
                    })
                }

                fun bind(avatar: Bitmap?) {
                    if (avatar != null) {
                        val drawable = RoundedBitmapDrawableFactory.create(itemView.resources, avatar)
                        drawable.isCircular = true
                        ivTopAvatar.setImageDrawable(drawable)
                    } else {
                        ivTopAvatar.setImageResource(R.drawable.bg_avatar_placeholder)
                    }

                    tvTopHint.visibility = View.GONE
                    tvHotQuestion1.visibility = View.GONE
                    tvHotQuestion2.visibility = View.GONE
                    tvHotQuestion3.visibility = View.GONE
                    tvHotQuestion1.parent?.let { parent ->
                        if (parent is View) parent.visibility = View.GONE
                    }

                    tvTopTitle.text = "DK酱正在思考中"
                    tvTopTitle.paint.shader = null
                    applyTitleColorAnimation()
                }

                /**
                 * Cancels any animator left from an earlier bind and waits for a measured width.
                 * It then slides a rainbow gradient across the title by translating the shader's
                 * matrix from 0 to the full width and back, one second each way, without end.
                 */
                private fun applyTitleColorAnimation() {
                    val oldAnimator = tvTopTitle.getTag(R.id.ai_thinking_animator) as? ValueAnimator
                    oldAnimator?.cancel()
                    if (tvTopTitle.width == 0) {
                        tvTopTitle.post { applyTitleColorAnimation() }
                        return
                    }
                    val colors = intArrayOf(
                        0xFFFF1744U.toInt(),
                        0xFFFF9100U.toInt(),
                        0xFFFFFF00U.toInt(),
                        0xFF00C853U.toInt(),
                        0xFF00B0FFU.toInt(),
                        0xFF3D5AFEU.toInt(),
                        0xFF7C4DFFU.toInt(),
                        0xFFFF1744U.toInt()
                    )
                    val shader = LinearGradient(
                        0f,
                        0f,
                        tvTopTitle.width.toFloat(),
                        0f,
                        colors,
                        null,
                        Shader.TileMode.CLAMP
                    )
                    val matrix = Matrix()
                    tvTopTitle.paint.shader = shader
                    val animator = ValueAnimator.ofFloat(0f, tvTopTitle.width.toFloat()).apply {
                        duration = 1000
                        repeatCount = ValueAnimator.INFINITE
                        repeatMode = ValueAnimator.REVERSE
                        addUpdateListener { anim ->
                            val dx = anim.animatedValue as Float
                            matrix.setTranslate(dx, 0f)
                            shader.setLocalMatrix(matrix)
                            tvTopTitle.invalidate()
                        }
                    }
                    tvTopTitle.setTag(R.id.ai_thinking_animator, animator)
                    animator.start()
                }
            }

            class Message(itemView: View) : VH(itemView) {
                private val userContainer: View = itemView.findViewById(R.id.containerUser)
                private val aiContainer: View = itemView.findViewById(R.id.containerAi)
                private val tvUser: TextView = itemView.findViewById(R.id.tvUserMessage)
                private val tvAi: TextView = itemView.findViewById(R.id.tvAiMessage)
                private val ttsLoading: View = itemView.findViewById(R.id.layoutAiTtsLoading)
                private val aiQuickQuestions: FlexboxLayout = itemView.findViewById(R.id.layoutAiQuickQuestions)
                private val btnAiSpeak: ImageView = itemView.findViewById(R.id.btnAiSpeak)
                private val btnAiCopy: ImageView = itemView.findViewById(R.id.btnAiCopy)
                private val btnAiDelete: ImageView = itemView.findViewById(R.id.btnAiDelete)

                /**
                 * User bubbles are capped at 70% of the screen width, and AI bubbles may use the
                 * full width.
                 */
                private val maxUserWidth = (itemView.resources.displayMetrics.widthPixels * 0.7f).toInt()
                private val maxAiWidth = itemView.resources.displayMetrics.widthPixels

                fun bind(
                    item: AiChatMessage,
                    isTtsLoading: Boolean,
                    markwon: io.noties.markwon.Markwon,
                    normalizer: (String) -> String,
                    quickQuestionParser: (String) -> Pair<String, List<String>>,
                    onQuickQuestionClick: (String) -> Unit,
                    onMessageRead: (AiChatMessage) -> Unit,
                    onMessageLongPress: (View, Boolean) -> Unit,
                    onSpeak: (String) -> Unit,
                    onCopy: (String) -> Unit,
                    onDelete: () -> Unit
                ) {
                    if (item.isUser) {
                        userContainer.visibility = View.VISIBLE
                        aiContainer.visibility = View.GONE
                        tvUser.maxWidth = maxUserWidth
                        tvUser.text = item.content
                        ttsLoading.visibility = View.GONE
                        aiQuickQuestions.visibility = View.GONE
                        val gestureDetector = GestureDetector(itemView.context, UserMessageGestureListener(onMessageRead, item))
                        // Records where a press started in view tags and feeds the gesture
                        // detector. Returning false leaves the event unconsumed, so the long-click
                        // listener still fires.
                        tvUser.setOnTouchListener { _, event ->
                            if (event.action == MotionEvent.ACTION_DOWN) {
                                tvUser.setTag(R.id.ai_message_touch_x, event.x)
                                tvUser.setTag(R.id.ai_message_touch_y, event.y)
                            }
                            gestureDetector.onTouchEvent(event)
                            false
                        }
                        tvUser.setOnLongClickListener {
                            // While text selection is active on this bubble, the long press is
                            // left to the system instead of opening the message menu.
                            if (tvUser.getTag(R.id.ai_message_selecting) == true) return@setOnLongClickListener false
                            onMessageLongPress(tvUser, true)
                            true
                        }
                    } else {
                        userContainer.visibility = View.GONE
                        aiContainer.visibility = View.VISIBLE
                        tvAi.maxWidth = maxAiWidth
                        updateAiContent(item.content, true, isTtsLoading, markwon, normalizer, quickQuestionParser, onQuickQuestionClick, onSpeak, onCopy)
                        btnAiDelete.setOnClickListener { onDelete() }
                        val gestureDetector = GestureDetector(itemView.context, AiMessageGestureListener(onMessageRead, item))
                        tvAi.setOnTouchListener { _, event ->
                            if (event.action == MotionEvent.ACTION_DOWN) {
                                tvAi.setTag(R.id.ai_message_touch_x, event.x)
                                tvAi.setTag(R.id.ai_message_touch_y, event.y)
                            }
                            gestureDetector.onTouchEvent(event)
                            false
                        }
                        tvAi.setOnLongClickListener {
                            if (tvAi.getTag(R.id.ai_message_selecting) == true) return@setOnLongClickListener false
                            onMessageLongPress(tvAi, false)
                            true
                        }
                    }
                }

                /**
                 * Has two modes. Markdown mode runs the quick-question parser and renders the
                 * cleaned text with links clickable. Plain mode sets the raw text and clears the
                 * question chips. Both modes hide the text view when it is blank and rebind the
                 * action buttons to the current content, so copy and speak always use the latest
                 * text.
                 */
                fun updateAiContent(
                    content: String,
                    renderMarkdown: Boolean,
                    isTtsLoading: Boolean,
                    markwon: io.noties.markwon.Markwon,
                    normalizer: (String) -> String,
                    quickQuestionParser: (String) -> Pair<String, List<String>>,
                    onQuickQuestionClick: (String) -> Unit,
                    onSpeak: (String) -> Unit,
                    onCopy: (String) -> Unit
                ) {
                    if (renderMarkdown) {
                        val parsed = quickQuestionParser(content)
                        val cleaned = parsed.first
                        val quickQuestions = parsed.second
                        if (cleaned.isNotBlank()) {
                            tvAi.visibility = View.VISIBLE
                            markwon.setMarkdown(tvAi, normalizer(cleaned))
                        } else {
                            tvAi.text = ""
                            tvAi.visibility = View.GONE
                        }
                        tvAi.movementMethod = LinkMovementMethod.getInstance()
                        bindQuickQuestions(quickQuestions, onQuickQuestionClick)
                    } else {
                        if (content.isNotBlank()) {
                            tvAi.visibility = View.VISIBLE
                            tvAi.text = content
                        } else {
                            tvAi.text = ""
                            tvAi.visibility = View.GONE
                        }
                        tvAi.movementMethod = null
                        aiQuickQuestions.removeAllViews()
                        aiQuickQuestions.visibility = View.GONE
                    }
                    ttsLoading.visibility = if (isTtsLoading) View.VISIBLE else View.GONE
                    // Uses the same 200-character limit as auto-speech and the message menu.
                    val canSpeak = content.isNotBlank() && content.length <= 200
                    btnAiSpeak.visibility = if (canSpeak) View.VISIBLE else View.GONE
                    btnAiSpeak.setOnClickListener { onSpeak(content) }
                    btnAiCopy.visibility = if (content.isBlank()) View.GONE else View.VISIBLE
                    btnAiCopy.setOnClickListener { onCopy(content) }
                    btnAiDelete.visibility = if (content.isBlank()) View.GONE else View.VISIBLE
                }

                /**
                 * Rebuilds one clickable chip per question, and hides the row when there are none.
                 */
                private fun bindQuickQuestions(questions: List<String>, onQuickQuestionClick: (String) -> Unit) {
                    aiQuickQuestions.removeAllViews()
                    if (questions.isEmpty()) {
                        aiQuickQuestions.visibility = View.GONE
                        return
                    }
                    aiQuickQuestions.visibility = View.VISIBLE
                    val density = itemView.resources.displayMetrics.density
                    fun dp(value: Float):Int = (value * density + 0.5f).toInt()
                    for (question in questions) {
                        val chip = TextView(itemView.context).apply {
                            text = question
                            setTextColor(Color.WHITE)
                            textSize = 12f
                            setPadding(dp(12f), dp(6f), dp(12f), dp(6f))
                            background = ContextCompat.getDrawable(itemView.context, R.drawable.bg_quick_reply_button)
                            isClickable = true
                            isFocusable = true
                            setOnClickListener { onQuickQuestionClick(question) }
                        }
                        val lp = FlexboxLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        lp.marginEnd = dp(8f)
                        lp.bottomMargin = dp(8f)
                        aiQuickQuestions.addView(chip, lp)
                    }
                }
            }
        }
    }
}
