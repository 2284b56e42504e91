package com.evterio.comm.jobs.chattools

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.evterio.comm.app.MainActivity
import com.evterio.comm.feature.chat.ChatViewModel
import com.evterio.comm.jobs.messaging.MessagingStage
import org.junit.rules.ExternalResource
import org.robolectric.shadows.ShadowDialog
import standin.backend.BackendStandIn

/**
 * What every chat-tools job starts from, as a JUnit rule: before the test, Ann's app started
 * against the stand-in with Bob as her trusted contact (see [MessagingStage]) and her chat with
 * him opened from the Chats tab; after it, the app stopped. It also does on the screen what
 * ScreenProbe does not: reads it as a screen reader does, types into text fields and puts fingers
 * on it.
 */
class ChatWithBob(private val backend: BackendStandIn) : ExternalResource() {
    internal lateinit var stage: MessagingStage
        private set
    lateinit var channelId: String
        private set

    /** The server's conversation behind the chat. */
    val conversation: String get() = stage.conversationWith(stage.bob)

    override fun before() {
        stage = MessagingStage(backend).start()
        channelId = stage.openChatWith(stage.bob)
    }

    override fun after() {
        if (::stage.isInitialized) stage.stop()
    }

    /** The chat's view model as its route gets it, its channel watched as the screen watches it. */
    fun chatModel(): ChatViewModel =
        stage.viewModel<ChatViewModel>("chat", "channelId" to channelId).also { stage.watch(it.channelState) }

    /**
     * Opens the chat [channel] as a notification about it opens it and waits until [until]; with a
     * [tool], the route that opens the chat with that tool open ("settings": its settings sheet).
     * The chat's own menu (☰) is a popup window, whose layout never settles under Robolectric.
     */
    fun showChat(channel: String = channelId, tool: String? = null, until: () -> Boolean) {
        val open = Intent(stage.application, MainActivity::class.java)
        if (tool == null) open.putExtra("open_channel_id", channel)
        else open.putExtra("open_destination", "chat?channelId=${Uri.encode(channel)}&openTool=$tool")
        stage.controller.newIntent(open)
        stage.frames(60, until)
    }

    /** The activity's window and those of its open dialogs and sheets. */
    private fun roots(): List<View> =
        listOf(stage.activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun nodes(): List<SemanticsNode> = roots().flatMap(::composeRoots).flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }

    /**
     * The texts a reader of the screen gets (the merged semantics tree, which leaves out what the
     * screen clears for accessibility, as the decoy cover does with the chat beneath it).
     */
    fun readable(): List<String> = roots().flatMap(::composeRoots)
        .flatMap { it.semanticsOwner.rootSemanticsNode.all() }.flatMap { it.texts() }

    /** The innermost element showing [label] that offers [action]. */
    private fun <T> element(label: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<T>): SemanticsNode = nodes()
        .filter { it.config.getOrNull(action) != null && label in it.all().flatMap { node -> node.texts() } }
        .minByOrNull { it.all().size }
        ?: throw AssertionError("nothing shows \"$label\" in ${nodes().flatMap { it.texts() }}")

    /** Taps what shows [label], in the activity or an open dialog or sheet. */
    fun tap(label: String) {
        element(label, SemanticsActions.OnClick).config[SemanticsActions.OnClick].action!!.invoke()
        stage.probe.frames()
    }

    /** Types [text] into the text field that shows [label] (its label or placeholder). */
    fun type(label: String, text: String) {
        element(label, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        stage.probe.frames()
    }

    /** The screen's width and height in pixels, for points given as fractions of it. */
    fun screenSize(): Pair<Float, Float> =
        composeRoots(stage.activity.window.decorView).first().view.let { it.width.toFloat() to it.height.toFloat() }

    /**
     * Fingers on the chat screen, each following its own path of points (fractions of the screen's
     * width and height, one point per step): all touch down at the first step, move together and
     * lift at the last, as the touchscreen reports it to the activity's window.
     */
    fun touch(vararg fingers: List<Pair<Float, Float>>) {
        val view = composeRoots(stage.activity.window.decorView).first().view
        val start = SystemClock.uptimeMillis()
        fun send(action: Int, step: Int, count: Int) {
            val properties = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
            val coords = Array(count) { finger ->
                MotionEvent.PointerCoords().apply {
                    val (x, y) = fingers[finger][step]
                    this.x = x * view.width; this.y = y * view.height; pressure = 1f; size = 1f
                }
            }
            MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0)
                .also { view.dispatchTouchEvent(it) }.recycle()
            stage.probe.frames()
        }
        val last = fingers.first().lastIndex
        send(MotionEvent.ACTION_DOWN, 0, 1)
        (1 until fingers.size).forEach { send(MotionEvent.ACTION_POINTER_DOWN or (it shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, it + 1) }
        (1..last).forEach { send(MotionEvent.ACTION_MOVE, it, fingers.size) }
        (fingers.size - 1 downTo 1).forEach { send(MotionEvent.ACTION_POINTER_UP or (it shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), last, it + 1) }
        send(MotionEvent.ACTION_UP, last, 1)
    }
}
