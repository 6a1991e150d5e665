/*
 * Covers the chat screen's media paths on ChatTestBase's account and peer. These are a picture
 * sent from a file, a custom sticker sent from the emoji panel, video calls placed from the call
 * button and from a call record, voice-to-text, and voice playback. Picture and sticker tests
 * check both the peer's history and the rows the screen keeps. Call tests first log a
 * backend-account friend into the call service, then look for the call request the backend
 * records. Voice tests give ShadowMediaPlayer media info and watch AudioPlayerManager's play
 * states and the row views.
 */
package com.example.dkchat

import android.content.DialogInterface
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.api.RetrofitClient
import com.example.dkchat.im.OpenIMInitializer
import com.example.dkchat.model.UserInfo
import com.example.dkchat.utils.AudioPlayerManager
import com.example.dkchat.network.LoginReq
import com.example.dkchat.utils.Hash
import com.example.dkchat.utils.UserManager
import io.openim.android.sdk.models.GroupInfo
import io.openim.android.sdk.models.Message
import android.graphics.Bitmap
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import server.backend.BackendServer
import server.im.ImServer

/** The chat screen's media and extras: pictures, stickers, emoji panel, calls. */
@RunWith(RobolectricTestRunner::class)
class ChatMediaTest : ChatTestBase() {
    /**
     * Writes the agreed flag into the purpose dialog's preferences file under agreed_<type>, or
     * agreed_<type>_<feature> when a feature is given. For example, agree("MICROPHONE", null) sets
     * agreed_MICROPHONE. commit() writes before the screen runs.
     */
    private fun agree(type: String, feature: String?) =
        app.getSharedPreferences("permission_purpose_dialog_prefs", 0).edit().putBoolean(if (feature == null) "agreed_$type" else "agreed_${type}_$feature", true).commit()

    @Test
    fun aPictureIsShownAtOnceThenSentAsAnImageMessage() {
        befriend()
        val file = File(app.cacheDir, "photo.png")
        // Writes a real 40 by 30 PNG, so the sent picture's source width can be checked as 40.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = openSingle()
        a.sendImage(file.absolutePath)
        // The row is expected in the list at once, before the send completes, so it is asserted
        // without waiting.
        assertEquals(102, a.messageAdapter.messages.last().contentType)
        waitFor("image sent") { history(peer, singleId).lastOrNull()?.contentType == 102 }
        val sent = history(peer, singleId).last()
        assertEquals(40, sent.pictureElem.sourcePicture.width)
        // Once sent, the local row must take the server's clientMsgID and status 2 in place. The
        // count below proves it was not added a second time.
        waitFor("row re-keyed") { a.messageAdapter.messages.last().clientMsgID == sent.clientMsgID && a.messageAdapter.messages.last().status == 2 }
        assertEquals(1, a.messageAdapter.messages.count { it.contentType == 102 })
    }

    @Test
    fun aCustomStickerFromTheEmojiPanelIsSentAsAFaceMessage() {
        befriend()
        // One sticker is added on the backend. The grid is then expected to hold 2 items, and the
        // item at index 1 is clicked.
        runBlocking { RetrofitClient.api.addCustomEmojiByUrl("https://img.example/cat.gif".toRequestBody("text/plain".toMediaTypeOrNull())) }
        val a = openSingle()
        a.binding.buttonEmoji.performClick()
        assertEquals(View.VISIBLE, a.binding.emojiPanel.root.visibility)
        a.binding.emojiPanel.tabCustomEmoji.performClick()
        val grid = a.binding.emojiPanel.customEmojiRecyclerView
        waitFor("stickers loaded") { grid.adapter!!.itemCount == 2 }
        // Laid out at 1080 by 800 so the grid's children exist and can be clicked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 800)
        grid.getChildAt(1).performClick()
        waitFor("sticker sent") { history(peer, singleId).lastOrNull()?.contentType == 115 }
        // The face message's data must be the sticker's URL.
        assertEquals("https://img.example/cat.gif", history(peer, singleId).last().faceElem.data)
        waitFor("sticker shown") { a.messageAdapter.messages.last().contentType == 115 }
    }

    /** A friend with a backend account, the microphone agreed to and the call service logged in. */
    private fun friendToCall(): String {
        val peerAccount = BackendServer.createAccount("13800000010", "secret2", "小刚")
        ImServer.addFriend(peerAccount, me, "你好")
        ImServer.acceptFriendRequestAs(me, peerAccount)
        agree("MICROPHONE", null)
        // Logs into the call service and waits for its login flag before any call is placed.
        TUICallKitExample().initAndLogin(app)
        waitFor("TUI login") { com.tencent.qcloud.tuicore.TUILogin.isUserLogined() }
        return peerAccount
    }

    @Test
    fun aVideoCallFromASingleChatIsPlacedAndReportedToTheBackend() {
        val peerAccount = friendToCall()
        val a = open("conversation_id" to OpenIMInitializer.buildConversationID(me, peerAccount), "conversation_type" to 1)
        a.binding.layoutVideoCall.performClick()
        // The call is checked only through the backend's call requests: one to this receiver with
        // callType video.
        waitFor("call request") { BackendServer.db.callRequests.any { it["receiverId"] == peerAccount && it["callType"] == "video" } }
    }

    @Test
    fun tappingAVideoCallRecordCallsThePeerBackByVideo() {
        val peerAccount = friendToCall()
        // Puts a call-end record from the peer into my history. Its row is found by the text
        // starting with the phone sign, and tapping its text is expected to call back by video.
        ImServer.send(peerAccount, OpenIMInitializer.createCallCustomMessage("onCallEnd", "视频通话", 0), me, null)
        val a = open("conversation_id" to OpenIMInitializer.buildConversationID(me, peerAccount), "conversation_type" to 1)
        rowOf(a, "📞 通话结束").findViewById<View>(R.id.tvMessage).performClick()
        waitFor("call request") { BackendServer.db.callRequests.any { it["receiverId"] == peerAccount && it["callType"] == "video" } }
    }

    @Test
    fun voiceToTextShowsTheBackendTextUnderTheVoiceAndMarksItPlayed() {
        befriend()
        // Writes 1234 zero bytes. The backend's voice text is expected to report that byte count.
        val audio = File(app.cacheDir, "voice.m4a").apply { writeBytes(ByteArray(1234)) }
        val voice = ImServer.send(peer, Message().apply {
            clientMsgID = "voice1"; contentType = 103
            soundElem = io.openim.android.sdk.models.SoundElem().apply { sourceUrl = android.net.Uri.fromFile(audio).toString(); duration = 3 }
        }, me, null)
        val a = openSingle()
        shown(a)
        // The voice row is the first row whose audio container is visible. Its unread dot must
        // show before the voice is played.
        val row = (0 until a.recyclerView.childCount).map { a.recyclerView.getChildAt(it) }.first { it.findViewById<View>(R.id.audioContainer)?.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.audioUnreadDot).visibility)
        row.findViewById<View>(R.id.audioContainer).performLongClick()
        val items = a.messagePopupWindow!!.contentView as ViewGroup
        (0 until items.childCount).map { items.getChildAt(it) as TextView }.first { it.text == "转文字" }.performClick()
        waitFor("voice text") { "语音内容（1234 字节）" in shown(a) }
        // The played flag is stored under the conversation id and clientMsgID joined by |.
        assertTrue(app.getSharedPreferences("voice_played_store", 0).getBoolean("$singleId|${voice.clientMsgID}", false))
        // After the text arrives, the voice row's unread dot is expected to be hidden.
        assertEquals(View.GONE, (0 until a.recyclerView.childCount).map { a.recyclerView.getChildAt(it) }
            .first { it.findViewById<View>(R.id.audioContainer)?.visibility == View.VISIBLE }.findViewById<View>(R.id.audioUnreadDot).visibility)
    }

    @Test
    fun aVoiceThatCannotPlayLetsTheVoiceBeforeItPlayAgain() {
        befriend()
        val audio = File(app.cacheDir, "a.m4a").apply { writeBytes(ByteArray(64)) }
        // Registers a 3000 ms media entry for the file's Uri so ShadowMediaPlayer can prepare it.
        // The second voice points at a file that is never created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.fromFile(audio)), ShadowMediaPlayer.MediaInfo(3000, 0))
        fun voice(id: String, path: String) = ImServer.send(peer, Message().apply {
            clientMsgID = id; contentType = 103
            soundElem = io.openim.android.sdk.models.SoundElem().apply { soundPath = path; sourceUrl = path; duration = 3 }
        }, me, null)
        voice("voiceA", audio.path)
        voice("voiceB", File(app.cacheDir, "gone.m4a").path)
        val a = openSingle()
        shown(a)
        val rows = (0 until a.recyclerView.childCount).map { a.recyclerView.getChildAt(it) }.filter { it.findViewById<View>(R.id.audioContainer)?.visibility == View.VISIBLE }
        // Plays A, then taps B, whose file is missing. Tapping A after that must start a player
        // that plays.
        rows[0].findViewById<View>(R.id.btnPlayPause).performClick()
        waitFor("A plays") { AudioPlayerManager.getInstance().getAudioInfo("voiceA")?.playState == AudioPlayerManager.PlayState.PLAYING }
        rows[1].findViewById<View>(R.id.btnPlayPause).performClick()
        val players = mutableListOf<android.media.MediaPlayer>()
        // The create listener is set only now, so players holds just the players made after B's
        // tap. The last of them must reach isPlaying.
        ShadowMediaPlayer.setCreateListener { created, _ -> players += created }
        rows[0].findViewById<View>(R.id.btnPlayPause).performClick()
        waitFor("A plays again") { players.lastOrNull()?.isPlaying == true }
    }

    @Test
    fun aRowReusedForAnotherVoiceDoesNotShowTheProgressOfTheVoiceThatPlays() {
        befriend()
        val audio = File(app.cacheDir, "a.m4a").apply { writeBytes(ByteArray(64)) }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, android.net.Uri.fromFile(audio)), ShadowMediaPlayer.MediaInfo(3000, 0))
        listOf("voiceC", "voiceD").forEach { id ->
            ImServer.send(peer, Message().apply {
                clientMsgID = id; contentType = 103
                soundElem = io.openim.android.sdk.models.SoundElem().apply { soundPath = audio.path; sourceUrl = audio.path; duration = 3 }
            }, me, null)
        }
        val a = openSingle()
        shown(a)
        // Both voices use the same registered file. rows[0] is C and rows[1] is D.
        val rows = (0 until a.recyclerView.childCount).map { a.recyclerView.getChildAt(it) }.filter { it.findViewById<View>(R.id.audioContainer)?.visibility == View.VISIBLE }
        rows[0].findViewById<View>(R.id.btnPlayPause).performClick()
        waitFor("C plays") { AudioPlayerManager.getInstance().getAudioInfo("voiceC")?.playState == AudioPlayerManager.PlayState.PLAYING }
        // C's row scrolls away and its holder is bound to D, as the list reuses it.
        a.recyclerView.adapter!!.bindViewHolder(a.recyclerView.getChildViewHolder(rows[0]), a.recyclerView.getChildAdapterPosition(rows[1]))
        // Advances the looper a second so any progress updates for C land. The reused row's bar
        // must still read 0.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)

        assertEquals(0, rows[0].findViewById<android.widget.ProgressBar>(R.id.progressBarAudio).progress)
    }
}
