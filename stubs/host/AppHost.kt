// Stand-in for Android starting the app: Robolectric hosts MainActivity, this file does the system's
// part (binding and starting SessionKeepAliveService, running the main looper) and lets a person use
// the app from a terminal. Start: see the README.
package host

import android.app.Application
import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.sylelio.anhao.MainActivity
import com.sylelio.anhao.SessionKeepAliveService
import com.sylelio.anhao.ui.AnhaoViewModel
import com.sylelio.anhao.ui.ChatMessage
import com.sylelio.anhao.ui.Screen
import java.io.File
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Hands the service's binder to bindService, and runs the starts that the app asks for. */
class ServiceHost : ExternalResource() {
    lateinit var controller: ServiceController<SessionKeepAliveService>
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    override fun before() {
        controller = Robolectric.buildService(SessionKeepAliveService::class.java).create()
        // Android calls onBind with the binding intent when a client binds, but here onBind runs
        // once, up front, with a null intent, and its binder is handed to bindService for this
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SessionKeepAliveService::class.java), controller.get().onBind(null),
        )
    }

    /** A stop while the view model stays bound leaves the service running, as on Android. */
    fun pump() {
        // Each start reaches onStartCommand with flags 0 and start id 1, whereas Android gives
        // each start request a new, increasing start id.
        while (true) controller.withIntent(shadowOf(app).nextStartedService ?: break).startCommand(0, 1)
        while (shadowOf(app).nextStoppedService != null) continue
        // Each pump moves the main looper's clock on by 50 ms and runs what has come due, whereas
        // Android's main thread runs queued work on its own as time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }

    override fun after() {
        controller.destroy()
    }
}

fun ComposeTestRule.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** Enters the signal URL in Settings, then the passphrase and nickname, and presses connect. */
fun ComposeTestRule.connect(signalUrl: String, passphrase: String, nick: String) {
    onNodeWithText("设置").performClick()
    field("信令地址").performTextReplacement(signalUrl)
    onNodeWithText("保存").performClick()
    field("暗号").performTextReplacement(passphrase)
    field("昵称").performTextReplacement(nick)
    onNodeWithText("连接").performClick()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppHost {
    private val host = ServiceHost()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun run() {
        val args = System.getProperty(ARGS).split("\n")
        compose.connect(args[0], args[1], args.getOrElse(2) { "" })
        val vm = ViewModelProvider(compose.activity)[AnhaoViewModel::class.java]
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put(EOF)
        }
        var shown = 0
        var tip: String? = null
        fun show() {
            host.pump()
            // The screen's clock follows real time, so tips fade as on a phone.
            compose.mainClock.advanceTimeBy(50)
            if (vm.messages.size < shown) shown = 0
            vm.messages.drop(shown).forEach { println(describe(it)) }
            shown = vm.messages.size
            if (vm.tip != tip) vm.tip?.let { println("* $it") }
            tip = vm.tip
        }
        while (true) {
            show()
            // A line typed before the chat shows waits for it; the end of input does not.
            val ready = vm.screen == Screen.Chat || lines.peek() === EOF
            val line = (if (ready) lines.poll(50, TimeUnit.MILLISECONDS) else null.also { Thread.sleep(50) }) ?: continue
            if (line === EOF) break
            compose.field("消息").performTextReplacement(line)
            compose.onNodeWithText("发送").performClick()
        }
        val view = compose.activity.window.decorView
        val png = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(png))
        val file = File(args.getOrElse(3) { "anhao-${args.getOrElse(2) { "app" }}.png" })
        file.outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("* 截图 ${file.absolutePath}")
        if (vm.screen == Screen.Chat) {
            compose.onNodeWithText("离开").performClick()
            compose.onNodeWithText("确定离开").performClick()
        } else if (vm.screen == Screen.Status) {
            compose.onNodeWithText("取消连接").performClick()
        }
        repeat(10) { show() }
    }

    private fun describe(m: ChatMessage): String {
        val who = if (m.mine) "我" else m.fromNick.ifBlank { m.fromPeer }
        return when (m.type) {
            "image" -> "[$who] 图片 ${m.imageBytes?.size ?: 0} 字节"
            "file" -> "[$who] 文件 ${m.fileName} ${m.fileBytes?.size ?: 0} 字节"
            else -> "[$who] ${m.body}"
        }
    }

    companion object {
        private const val ARGS = "anhao.host.args"
        private val EOF = String()

        /** Arguments: signal URL, passphrase, nickname, and optionally the PNG path. */
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty(ARGS, args.joinToString("\n"))
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
