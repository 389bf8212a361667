/*
 * Drives the real MainActivity end to end under Robolectric. Tests type into labelled fields,
 * click labelled buttons and check the activity's AnhaoViewModel. The rule chain wraps the Compose
 * rule in ServiceHost. A local SignalServer, started on first use of url and shut down after each
 * test, serves signalling. A second ChatEngine on a wrapped context plays another phone in the
 * same room. Waits go through until(), which runs the main looper while real time passes.
 */
package com.sylelio.anhao

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sylelio.anhao.data.Prefs
import com.sylelio.anhao.session.ChatEngine
import com.sylelio.anhao.ui.AnhaoViewModel
import com.sylelio.anhao.ui.ConnPhase
import com.sylelio.anhao.ui.Screen
import host.ServiceHost
import host.connect
import host.field
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import signal.SignalServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppTest {
    private val host = ServiceHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The chain is outer to inner, so the host is up before the activity launches and comes down
     * after it.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * It is looked up on each use from the current activity's store, so it is the same instance
     * MainActivity got from viewModels().
     */
    private val vm get() = ViewModelProvider(compose.activity)[AnhaoViewModel::class.java]
    private val server = SignalServer()
    private val url by lazy { server.start(); "http://127.0.0.1:${server.port}" }

    @After
    fun stop() = server.shutdown()

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * The empty signal URL is reported first. With a URL filled in, a passphrase of only a space
     * is refused too. Port 9 is never contacted, and the screen stays on Connect.
     */
    @Test
    fun connectChecksSignalUrlThenPassphrase() {
        click("设置")
        compose.field("信令地址").performTextReplacement("")
        click("保存")
        click("连接")
        compose.onNodeWithText("请先在设置中填写信令地址").assertIsDisplayed()
        click("设置")
        compose.field("信令地址").performTextReplacement("http://127.0.0.1:9")
        click("保存")
        compose.field("暗号").performTextReplacement(" ")
        click("连接")
        compose.onNodeWithText("请输入暗号").assertIsDisplayed()
        assertEquals(Screen.Connect, vm.screen)
    }

    @Test
    fun settingsSaveKeepsTheValues() {
        click("设置")
        compose.field("信令地址").performTextReplacement("http://127.0.0.1:9/")
        compose.field("TURN 地址（可选）").performTextReplacement("turn:127.0.0.1:3478")
        compose.field("TURN 用户名").performTextReplacement("u")
        compose.field("TURN 密码").performTextReplacement("p")
        click("保存")
        assertEquals("已保存", vm.tip)
        assertEquals(Screen.Connect, vm.screen)
        // The view model's own application: Robolectric gives each test a new one, AndroidX keeps the first.
        val prefs = Prefs(vm.getApplication())
        assertEquals(listOf("http://127.0.0.1:9/", "turn:127.0.0.1:3478", "u", "p"), listOf(prefs.signalUrl, prefs.turnUrl, prefs.turnUser, prefs.turnPass))
    }

    @Test
    fun eightFailedTriesBeforeTheRoomGiveFailed() {
        // Binding port 0 picks a free port, and closing the socket leaves it refusing connections,
        // so each try fails quickly.
        val deadPort = ServerSocket(0).use { it.localPort }
        compose.connect("http://127.0.0.1:$deadPort", "月光", "阿甲")
        host.pump()
        // The limit is 60 s rather than the default 30 for the repeated tries. After failing, the
        // screen stays on Status.
        until(60) { vm.phase == ConnPhase.Failed }
        assertEquals(Screen.Status, vm.screen)
    }

    @Test
    fun reopenedAppReturnsToTheRunningSession() {
        compose.connect(url, "月光", "阿甲")
        host.pump()
        until { vm.screen == Screen.Chat }
        // A newly launched activity has its own ViewModelStore, so its view model can reach Chat
        // only from the session still running in the process.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            lateinit var reopened: AnhaoViewModel
            scenario.onActivity { reopened = ViewModelProvider(it)[AnhaoViewModel::class.java] }
            until { reopened.screen == Screen.Chat }
        }
    }

    @Test
    fun chatsWithASecondPhoneThenLeaves() {
        compose.connect(url, "月光", "阿甲")
        host.pump()
        until { vm.phase == ConnPhase.InRoom && vm.screen == Screen.Chat }
        // The service must be in the foreground while in the room, checked through its Robolectric
        // shadow.
        val service = shadowOf(host.controller.get())
        assertNotNull(service.lastForegroundNotification)
        compose.field("消息").performTextReplacement("早")
        click("发送")
        // Sending while no member is connected gives only a tip.
        assertEquals("还没有成员连上，稍后再发", vm.tip)
        click("表情")
        click("😀")
        // The emoji is appended to the draft text.
        assertEquals("早😀", vm.draft)
        click("语音")
        assertEquals(app.getString(R.string.tip_voice), vm.tip)

        // The second phone: its own preferences, so its own peer id; the passphrase typed a little differently.
        val other = ChatEngine(object : ContextWrapper(app) {
            // Anything that asks this context for its application context still gets the wrapper,
            // so the redirected preferences stay in effect.
            override fun getApplicationContext(): Context = this
            override fun getSharedPreferences(name: String?, mode: Int) = super.getSharedPreferences("other", mode)
        })
        // The passphrase is padded with spaces but normalizes to the same room and key. The empty
        // strings leave TURN unset.
        other.connect(" 月光 ", "阿乙", url, "", "", "")
        until { vm.peerConnected == 1 && other.peerConnected == 1 }
        // The two phones link directly, as neither has TURN configured.
        assertEquals(ConnPhase.ConnectedDirect, vm.phase)
        assertEquals(2, vm.roomOnline)
        compose.field("消息").performTextReplacement("你好")
        click("发送")
        until { other.messages.any { it.body == "你好" && it.fromNick == "阿甲" } }
        // The test expects null from sendText once a peer is connected.
        assertEquals(null, other.sendText("收到"))
        until { vm.messages.any { it.body == "收到" && it.fromNick == "阿乙" } }
        compose.onNodeWithText("收到").assertIsDisplayed()

        // A 3000 by 1500 PNG is expected to arrive as a JPEG of at most 500 000 bytes, scaled to
        // 1280 wide. Keeping the 2:1 shape, 1500 times 1280 over 3000 gives 640 high.
        val photo = ByteArrayOutputStream().also {
            Bitmap.createBitmap(3000, 1500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        vm.sendImageBytes(photo)
        until { other.messages.any { it.type == "image" } }
        val jpeg = other.messages.first { it.type == "image" }.imageBytes!!
        val size = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertTrue(jpeg.size <= 500_000)
        assertEquals(listOf(1280, 640), listOf(size.width, size.height))
        // One byte over 2 000 000 is refused at once with a tip.
        vm.sendFileBytes("big.bin", "", ByteArray(2_000_001))
        assertEquals("文件请小于 2MB", vm.tip)

        click("离开")
        click("确定离开")
        // The other phone learns of the leave through its tip. This side returns to Connect.
        until { other.tip == "阿甲 离开" }
        assertEquals(Screen.Connect, vm.screen)
        host.pump()
        // After the leave, pumping the host leaves the service out of the foreground.
        assertTrue(service.isForegroundStopped)
        other.disconnect()
    }
}
