package com.example.dkchat.utils

import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.example.dkchat.DKChatApplication
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Audio playback manager.
 * Keeps per-message playback state, remembers positions and switches between messages.
 */
class AudioPlayerManager private constructor() {

    companion object {
        @Volatile
        private var instance: AudioPlayerManager? = null

        fun getInstance(): AudioPlayerManager {
            return instance ?: synchronized(this) {
                instance ?: AudioPlayerManager().also { instance = it }
            }
        }
    }

    // Playback state
    enum class PlayState {
        IDLE,       // idle
        PLAYING,    // playing
        PAUSED,     // paused
        COMPLETED   // finished
    }

    // Audio info per message
    data class AudioInfo(
        val messageId: String,
        val audioUrl: String,
        val duration: Long,
        var currentPosition: Long = 0L,
        var playState: PlayState = PlayState.IDLE
    )

    private var mediaPlayer: MediaPlayer? = null
    private var currentAudioInfo: AudioInfo? = null
    private val audioInfoMap = mutableMapOf<String, AudioInfo>()
    
    // URLs currently being downloaded (prevents duplicate downloads)
    private val downloadingUrls = mutableSetOf<String>()
    
    // Handler for progress updates
    private val progressHandler = Handler(Looper.getMainLooper())
    private var progressRunnable: Runnable? = null
    
    /**
     * Playback state listeners, keyed by message ID
     */
    private val playStateListeners = mutableMapOf<String, ((String, PlayState, Long, Long) -> Unit)>()
    
    /**
     * Only one state listener is kept per message ID, and a later call replaces it. Every
     * notification goes to all registered listeners, so each listener gets events for every
     * message and must compare the ID itself.
     */
    fun setOnPlayStateChangedListener(messageId: String, listener: (String, PlayState, Long, Long) -> Unit) {
        playStateListeners[messageId] = listener
    }
    
    fun setOnProgressUpdateListener(messageId: String, listener: (String, Long, Long) -> Unit) {
        progressUpdateListeners[messageId] = listener
    }
    
    private val progressUpdateListeners = mutableMapOf<String, (String, Long, Long) -> Unit>()
    
    /**
     * Remove the listeners of a message
     */
    fun removeListeners(messageId: String) {
        playStateListeners.remove(messageId)
        progressUpdateListeners.remove(messageId)
    }

    // ===== Audio focus =====
    // Keep the AudioManager and the focus listener so abandonAudioFocus removes the right listener
    private var audioFocusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var am: AudioManager? = null

    /**
     * Transient loss and duck requests are treated like full loss: playback is paused, not
     * lowered.
     */
    private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
        when (focusChange) {
            // On gain, only audio in PAUSED is resumed. pausePlayback gives up focus, so audio the
            // user paused never gets this callback.
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Focus gained: resume the paused audio, if any
                currentAudioInfo?.let { audioInfo ->
                    mediaPlayer?.let { player ->
                        if (audioInfo.playState == PlayState.PAUSED && !player.isPlaying) {
                            player.start()
                            audioInfo.playState = PlayState.PLAYING
                            playStateListeners.values.forEach { listener ->
                                listener(audioInfo.messageId, PlayState.PLAYING, audioInfo.currentPosition, audioInfo.duration)
                            }
                            startProgressUpdate(audioInfo)
                        }
                    }
                }
            }
            AudioManager.AUDIOFOCUS_LOSS,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Focus lost: pause playback
                currentAudioInfo?.let { audioInfo ->
                    mediaPlayer?.let { player ->
                        if (player.isPlaying) {
                            player.pause()
                            audioInfo.currentPosition = player.currentPosition.toLong()
                            audioInfo.playState = PlayState.PAUSED
                            playStateListeners.values.forEach { listener ->
                                listener(audioInfo.messageId, PlayState.PAUSED, audioInfo.currentPosition, audioInfo.duration)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Request audio focus
     */
    private fun requestAudioFocus(context: Context): Boolean {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am = audioManager
        // The same listener object must reach abandonAudioFocus, otherwise the system keeps the
        // old registration.
        audioFocusListener = audioFocusChangeListener  // keep the listener reference
        val result = audioManager.requestAudioFocus(
            audioFocusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
        // Callers ignore this result, so playback goes ahead even when focus is not granted.
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    /**
     * Abandon audio focus
     */
    private fun abandonAudioFocus() {
        val audioManager = am
        if (audioManager != null) {
            audioManager.abandonAudioFocus(audioFocusListener)
            audioFocusListener = null
        }
        am = null
    }

    /**
     * Play or pause audio
     * @param context Context
     * @param messageId message ID
     * @param audioUrl audio URL or local path
     * @param duration audio duration
     */
    fun playOrPause(context: Context, messageId: String, audioUrl: String, duration: Long) {
        // Get or create the audio info
        var audioInfo = audioInfoMap[messageId]
        // The first call fixes the URL and duration for a message ID. Later calls with a different
        // audioUrl for the same ID reuse the stored values.
        if (audioInfo == null) {
            audioInfo = AudioInfo(messageId, audioUrl, duration)
            audioInfoMap[messageId] = audioInfo
        }

        // COMPLETED is handled like IDLE. The completion listener resets the position to 0, so
        // playback starts from the beginning.
        when (audioInfo.playState) {
            PlayState.IDLE, PlayState.COMPLETED -> {
                // Idle or finished: start playback
                stopCurrentAudio() // stop any other audio
                requestAudioFocus(context) // request audio focus
                startPlayback(context, audioInfo)
            }
            PlayState.PLAYING -> {
                // Playing: pause
                pausePlayback(audioInfo)
            }
            PlayState.PAUSED -> {
                // Paused: resume if this message is the current one
                if (currentAudioInfo?.messageId == messageId) {
                    resumePlayback(audioInfo)
                } else {
                    // Another message was playing, start this one again
                    stopCurrentAudio()
                    requestAudioFocus(context) // request audio focus
                    startPlayback(context, audioInfo)
                }
            }
        }
    }

    /**
     * Start playback
     */
    private fun startPlayback(context: Context, audioInfo: AudioInfo) {
        try {
            // Release the previous MediaPlayer
            mediaPlayer?.release()
            
            mediaPlayer = MediaPlayer().apply {
                mediaPlayer = this
                // Network URL or local file
                if (audioInfo.audioUrl.startsWith("http")) {
                    // Network audio: check the cache first
                    val cachedPath = getCachedAudioPath(context, audioInfo.audioUrl)
                    if (cachedPath != null) {
                        // Use the cached file
                        val uri = Uri.fromFile(File(cachedPath))
                        setDataSource(context, uri)
                    } else {
                        // Not cached: stream from the network and cache in the background
                        setDataSource(audioInfo.audioUrl)
                        // The stream and the cache download fetch the URL separately. Only later
                        // plays read the cached file.
                        cacheAudioAsync(context, audioInfo.audioUrl)
                    }
                } else {
                    // Local file
                    val file = File(audioInfo.audioUrl)
                    if (file.exists()) {
                        val uri = Uri.fromFile(file)
                        setDataSource(context, uri)
                    } else {
                        // The return leaves startPlayback itself, because apply is inlined, so the
                        // new player is released here and no state listener is told.
                        FileLogger.e("AudioPlayerManager", "\u97f3\u9891\u6587\u4ef6\u4e0d\u5b58\u5728: ${audioInfo.audioUrl}")
                        release()
                        mediaPlayer = null
                        currentAudioInfo = null
                        return
                    }
                }
                
                // The state only becomes PLAYING here, once preparation finishes. Until then the
                // message keeps its previous state, so another tap during preparation starts it
                // again.
                setOnPreparedListener { player ->
                    // Continue from the remembered position
                    if (audioInfo.currentPosition > 0) {
                        // MediaPlayer seeks by Int milliseconds, while positions are stored as
                        // Long.
                        player.seekTo(audioInfo.currentPosition.toInt())
                    }
                    player.start()
                    audioInfo.playState = PlayState.PLAYING
                    currentAudioInfo = audioInfo
                    
                    // Notify state change
                    playStateListeners.values.forEach { listener ->
                        listener(audioInfo.messageId, PlayState.PLAYING, audioInfo.currentPosition, audioInfo.duration)
                    }
                    
                    // Start progress updates
                    startProgressUpdate(audioInfo)
                }
                
                setOnCompletionListener {
                    audioInfo.playState = PlayState.COMPLETED
                    audioInfo.currentPosition = 0
                    currentAudioInfo = null
                    
                    // Notify state change
                    playStateListeners.values.forEach { listener ->
                        listener(audioInfo.messageId, PlayState.COMPLETED, 0, audioInfo.duration)
                    }
                    
                    stopProgressUpdate()
                    abandonAudioFocus() // release audio focus when finished
                }
                
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                setOnErrorListener { _, what, extra ->
                    FileLogger.e("AudioPlayerManager", "\u64ad\u653e\u9519\u8bef: what=$what, extra=$extra")
                    audioInfo.playState = PlayState.IDLE
                    currentAudioInfo = null
                    stopProgressUpdate()
                    playStateListeners.values.forEach { listener ->
                        listener(audioInfo.messageId, PlayState.IDLE, audioInfo.currentPosition, audioInfo.duration)
                    }
                    abandonAudioFocus()
                    true
                }
                
                // The listeners above are set before preparing so the prepared callback cannot be
                // missed. prepareAsync does not block the caller, even for network streams.
                prepareAsync() // prepare asynchronously
            }
        } catch (e: Exception) {
            FileLogger.e("AudioPlayerManager", "\u64ad\u653e\u97f3\u9891\u5931\u8d25: ${e.message}")
            mediaPlayer?.release()
            mediaPlayer = null
            currentAudioInfo = null
            audioInfo.playState = PlayState.IDLE
        }
    }

    /**
     * Pause playback
     */
    private fun pausePlayback(audioInfo: AudioInfo) {
        mediaPlayer?.let { player ->
            if (player.isPlaying) {
                player.pause()
                audioInfo.currentPosition = player.currentPosition.toLong()
                audioInfo.playState = PlayState.PAUSED
                
                // Notify state change
                playStateListeners.values.forEach { listener ->
                    listener(audioInfo.messageId, PlayState.PAUSED, audioInfo.currentPosition, audioInfo.duration)
                }
                
                stopProgressUpdate()
                // Focus is released on a user pause, so a later focus gain does not restart this
                // audio.
                abandonAudioFocus() // release audio focus while paused
            }
        }
    }

    /**
     * Resume playback
     */
    private fun resumePlayback(audioInfo: AudioInfo) {
        mediaPlayer?.let { player ->
            if (!player.isPlaying) {
                // resumePlayback takes no Context, so the application context is used for the
                // focus request.
                requestAudioFocus(DKChatApplication.getInstance().applicationContext) // request audio focus again before resuming
                player.start()
                audioInfo.playState = PlayState.PLAYING
                
                // Notify state change
                playStateListeners.values.forEach { listener ->
                    listener(audioInfo.messageId, PlayState.PLAYING, audioInfo.currentPosition, audioInfo.duration)
                }
                
                startProgressUpdate(audioInfo)
            }
        }
    }

    /**
     * Stop the current playback
     */
    fun stopCurrentAudio() {
        // The audio is marked PAUSED, not IDLE, so its position is kept. currentAudioInfo is not
        // cleared here; it changes when the next player is prepared.
        currentAudioInfo?.let { audioInfo ->
            mediaPlayer?.let { player ->
                if (player.isPlaying) {
                    player.pause()
                    audioInfo.currentPosition = player.currentPosition.toLong()
                }
                audioInfo.playState = PlayState.PAUSED
                
                // Notify state change (position is kept)
                playStateListeners.values.forEach { listener ->
                    listener(audioInfo.messageId, PlayState.PAUSED, audioInfo.currentPosition, audioInfo.duration)
                }
            }
        }
        stopProgressUpdate()
        abandonAudioFocus() // release audio focus when stopping
    }
    
    // ==================== Audio cache ====================
    
    /**
     * Get the cache directory
     */
    private fun getCacheDir(context: Context): File {
        return File(context.cacheDir, "audio_cache").apply {
            if (!exists()) mkdirs()
        }
    }
    
    /**
     * Get the path of the cached audio, or null if not cached
     */
    private fun getCachedAudioPath(context: Context, url: String): String? {
        val cacheFile = getCacheFile(context, url)
        // A zero-length file counts as not cached.
        return if (cacheFile.exists() && cacheFile.length() > 0) {
            cacheFile.absolutePath
        } else {
            null
        }
    }
    
    /**
     * Get the cache file
     */
    private fun getCacheFile(context: Context, url: String): File {
        val fileName = generateCacheFileName(url)
        return File(getCacheDir(context), fileName)
    }
    
    /**
     * Build the cache file name
     */
    private fun generateCacheFileName(url: String): String {
        // MD5 of the URL as the file name, avoiding special characters
        val md5 = MessageDigest.getInstance("MD5")
            .digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        
        // File extension of the URL path, ".mp3" by default
        val extension = try {
            val uri = Uri.parse(url)
            val path = uri.path ?: ""
            val dotIndex = path.lastIndexOf('.')
            // dotIndex > 0 skips a path that starts with its only dot, and the upper bound skips a
            // trailing dot. For example "/v/a.m4a" gives ".m4a", while "/v/a" and "/v/a." give
            // ".mp3".
            // A dot before the last '/' belongs to a directory and is skipped.
            if (dotIndex > 0 && dotIndex > path.lastIndexOf('/') && dotIndex < path.length - 1) path.substring(dotIndex) else ".mp3"
        } catch (e: Exception) {
            ".mp3"
        }
        
        // The MD5 digest is 16 bytes, giving 32 hex characters plus the extension, e.g. 32 hex
        // chars followed by ".m4a".
        return "$md5$extension"
    }
    
    /**
     * Cache the audio file in the background
     */
    private fun cacheAudioAsync(context: Context, url: String) {
        // Already cached
        if (getCachedAudioPath(context, url) != null) {
            return
        }
        
        // Already downloading
        synchronized(downloadingUrls) {
            if (downloadingUrls.contains(url)) {
                return
            }
            downloadingUrls.add(url)
        }
        
        Thread {
            try {
                val cacheFile = getCacheFile(context, url)
                // Data is written to a ".tmp" file and renamed only when complete, so
                // getCachedAudioPath never returns a partly written file.
                val tempFile = File(cacheFile.absolutePath + ".tmp")
                
                // Download the file
                val connection = URL(url).openConnection() as HttpURLConnection
                // 10 s to connect and 30 s allowed between reads.
                connection.connectTimeout = 10000
                connection.readTimeout = 30000
                connection.connect()
                
                // Any status other than 200 writes no file, and the next play streams again.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    connection.inputStream.use { inputStream ->
                        FileOutputStream(tempFile).use { outputStream ->
                            val buffer = ByteArray(8 * 1024)
                            var bytesRead: Int
                            // read returns -1 at end of stream, which ends the loop.
                            while (inputStream.read(buffer).also { bytesRead = it } > 0) {
                                outputStream.write(buffer, 0, bytesRead)
                            }
                        }
                    }
                    
                    // Download finished, rename the temp file
                    if (tempFile.exists() && tempFile.length() > 0) {
                        if (cacheFile.exists()) {
                            cacheFile.delete()
                        }
                        // An existing cache file is deleted first, because renameTo may fail when
                        // the target already exists.
                        tempFile.renameTo(cacheFile)
                    } else {
                        tempFile.delete()
                    }
                }
                
                connection.disconnect()
            } catch (e: Exception) {
                FileLogger.e("AudioPlayerManager", "\u97f3\u9891\u7f13\u5b58\u5931\u8d25: ${e.message}")
            } finally {
                synchronized(downloadingUrls) {
                    downloadingUrls.remove(url)
                }
            }
        }.start()
    }

    /**
     * Start progress updates
     */
    private fun startProgressUpdate(audioInfo: AudioInfo) {
        // Stopping first ensures only one progress chain runs at a time.
        stopProgressUpdate()
        progressRunnable = object : Runnable {
            override fun run() {
                // The chain ends itself once the player stops playing. While playing it reposts
                // every 100 ms, about 10 updates per second, on the main thread.
                mediaPlayer?.let { player ->
                    if (player.isPlaying) {
                        val position = player.currentPosition.toLong()
                        audioInfo.currentPosition = position
                        
                        // Notify progress
                        progressUpdateListeners.values.forEach { listener ->
                            listener(audioInfo.messageId, position, audioInfo.duration)
                        }
                        
                        // Schedule the next update
                        progressHandler.postDelayed(this, 100)
                    }
                }
            }
        }
        progressHandler.post(progressRunnable!!)
    }

    /**
     * Stop progress updates
     */
    private fun stopProgressUpdate() {
        progressRunnable?.let { runnable ->
            progressHandler.removeCallbacks(runnable)
        }
        // Clearing the reference lets the next startProgressUpdate skip removing a runnable that
        // is already gone.
        progressRunnable = null
    }

    /**
     * Get the audio info of a message
     */
    fun getAudioInfo(messageId: String): AudioInfo? {
        return audioInfoMap[messageId]
    }

    /**
     * Get the ID of the message currently playing
     */
    fun getCurrentPlayingMessageId(): String? {
        return currentAudioInfo?.messageId
    }

    /**
     * Seek the message's audio if it is the current one
     */
    fun seekTo(messageId: String, positionMs: Long) {
        val audioInfo = currentAudioInfo?.takeIf { it.messageId == messageId } ?: return
        mediaPlayer?.seekTo(positionMs.toInt())
        audioInfo.currentPosition = positionMs
    }

    /**
     * Release resources
     */
    fun release() {
        // Progress updates are stopped before the player is released, so a pending runnable cannot
        // query a released player.
        stopProgressUpdate()
        mediaPlayer?.release()
        mediaPlayer = null
        currentAudioInfo = null
        // audioInfoMap only grows until this call clears it, and saved positions are lost with it.
        audioInfoMap.clear()
        abandonAudioFocus() // release audio focus
    }

    /**
     * Format milliseconds as m:ss
     */
    fun formatTime(timeMs: Long): String {
        // Milliseconds are truncated to whole seconds and minutes are not capped. For example
        // 125000 gives "2:05", 1999 gives "0:01" and 3725000 gives "62:05".
        val seconds = (timeMs / 1000).toInt()
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        return String.format("%d:%02d", minutes, remainingSeconds)
    }
}
