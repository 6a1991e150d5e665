package com.example.dkchat

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.example.dkchat.model.UserInfo
import com.example.dkchat.utils.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.backend.BackendServer

/** AI chat with DK酱 and its settings, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AiChatActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var me: String

    @Before
    fun setUp() {
        BackendServer.start()
        BackendServer.reset()
        listOf("ai_settings", "ai_chat_history").forEach { app.getSharedPreferences(it, Context.MODE_PRIVATE).edit().clear().commit() }
        me = BackendServer.createAccount("13800000021", "secret1", "小明")
        UserManager.saveUserInfo(app, UserInfo(account = me, token = BackendServer.newSession(me), username = "小明"))
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        repeat(200) {
            ShadowLooper.idleMainLooper()
            if (cond()) return
            Thread.sleep(20)
        }
        throw AssertionError("timed out: $what")
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** The text of the newest AI reply the list shows. */
    private fun lastReply(a: AiChatActivity): String? {
        val rv = a.findViewById<RecyclerView>(R.id.rvAiChatMessages)
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 5000)
        return views(rv).filter { it.id == R.id.tvAiMessage && it.isShown }.lastOrNull()?.let { (it as TextView).text.toString() }
    }

    private fun ask(question: String): AiChatActivity {
        val a = Robolectric.buildActivity(AiChatActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etAiPrompt).setText(question)
        a.findViewById<View>(R.id.btnAiSend).performClick()
        return a
    }

    @Test
    fun askingAQuestionShowsTheStreamedAnswer() {
        val empty = Robolectric.buildActivity(AiChatActivity::class.java).setup().get()
        assertEquals(null, lastReply(empty))
        assertTrue(views(empty.findViewById(R.id.rvAiChatMessages)).filterIsInstance<TextView>().first { it.id == R.id.tvHotQuestion1 }.text.isNotEmpty())
        val a = ask("今天吃什么")
        val answer = "你的问题是「今天吃什么」，共 5 个字。"
        waitFor("answer") { lastReply(a) == answer }
        val rv = a.findViewById<RecyclerView>(R.id.rvAiChatMessages)
        assertTrue("the first message gets its time label", rv.layoutManager!!.getTopDecorationHeight(rv.getChildAt(0)) > 0)
        assertTrue(app.getSharedPreferences("ai_chat_history", Context.MODE_PRIVATE).getString("messages", "")!!.contains(answer))
    }

    @Test
    fun aiSettingsFromTheMenuSaveTheSwitchesToTheBackendAndPrefs() {
        val chat = Robolectric.buildActivity(AiChatActivity::class.java).setup().get()
        chat.findViewById<View>(R.id.btnMore).performClick()
        val menu = shadowOf(app).latestPopupWindow.contentView
        views(menu).first { it is TextView && it.text == "AI设置" }.let { it.parent as View }.performClick()
        ShadowLooper.idleMainLooper()
        val intent = shadowOf(chat).nextStartedActivity
        assertEquals(AiSettingsActivity::class.java.name, intent.component!!.className)

        val settings = Robolectric.buildActivity(AiSettingsActivity::class.java, intent).setup().get()
        val all = views(settings.window.decorView)
        all.filterIsInstance<SwitchCompat>().forEach { it.performClick() }
        all.filterIsInstance<EditText>().single().setText("sk-test")
        all.filterIsInstance<Button>().first { it.text == "保存" }.performClick()
        waitFor("saved") { settings.isFinishing }

        val prefs = app.getSharedPreferences("ai_settings", Context.MODE_PRIVATE)
        assertEquals(listOf(false, true, "sk-test"), listOf(prefs.getBoolean("enable_search", true), prefs.getBoolean("enable_tts", false), prefs.getString("dashscope_api_key", "")))
        assertEquals(mapOf("enableSearch" to false, "enableTts" to true, "dashscopeApiKey" to "sk-test"), BackendServer.db.accounts[me]!!.aiSettings.toMap())
    }

    @Test
    fun aTokenTheAiServerRefusesOrNoLoginEndsInAHintInsteadOfAnAnswer() {
        UserManager.saveUserInfo(app, UserInfo(account = me, token = "expired", username = "小明"))
        val refused = ask("你好")
        waitFor("refused") { lastReply(refused) == "登录状态已失效，请重新登录" }

        UserManager.logout(app, null, false)
        val loggedOut = ask("你好")
        waitFor("no login") { lastReply(loggedOut) == "请先登录后再使用 AI 对话" }
    }
}
