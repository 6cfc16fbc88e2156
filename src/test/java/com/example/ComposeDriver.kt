/*
 * Test helper: starts MainActivity under Robolectric and drives its Compose UI through the
 * semantics tree (Compose's ui-test is not served here). Every Compose root, the activity's and
 * each dialog's or sheet's, is collected as it is made; frames run one by one on a paused
 * choreographer so animated screens don't spin the looper.
 */
package com.example

import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

class ComposeDriver {
    private val roots = mutableListOf<ViewRootForTest>()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()

    fun launch(): ComposeDriver {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        idle(300)
        return this
    }

    /**
     * Destroys the activity and starts a new one from its saved instance state, as Android does
     * after a rotation (view models aside: the new activity gets new ones).
     */
    fun relaunchFromSavedState() {
        val state = Bundle()
        controller.saveInstanceState(state).pause().stop().destroy()
        ShadowChoreographer.setPaused(false)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup(state)
        ShadowChoreographer.setPaused(true)
        idle(300)
    }

    /** Destroys the activity and lets Compose's dispatcher finish, so the next test starts clean. */
    fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        ViewRootForTest.onViewCreatedCallback = null
        ShadowChoreographer.setPaused(false)
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        roots.clear()
    }

    /** Runs the main looper for about [ms] milliseconds, a frame at a time. */
    fun idle(ms: Long = 100) {
        repeat((ms / 16 + 1).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    /**
     * Compose lays out a moved child (a flipped row, say) in the draw pass, which Robolectric skips:
     * each root is laid out here first, so positions are read as a device would draw them.
     */
    fun nodes(): List<SemanticsNode> = roots.filter { it.view.isAttachedToWindow }
        .onEach { it.measureAndLayoutForTest() }
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun allText(): List<String> = nodes().flatMap { it.texts() }

    fun findOrNull(text: String, substring: Boolean = false): SemanticsNode? = nodes().firstOrNull { node ->
        node.texts().any { if (substring) it.contains(text) else it == text }
    }

    /** Every node with this text, the activity's first, then each dialog's or sheet's in the order they opened. */
    fun findAll(text: String): List<SemanticsNode> = nodes().filter { text in it.texts() }

    fun find(text: String, substring: Boolean = false): SemanticsNode =
        findOrNull(text, substring) ?: throw AssertionError("No node with text '$text' in ${allText()}")

    fun findTag(tag: String): SemanticsNode = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        ?: throw AssertionError("No node tagged '$tag'")

    fun has(text: String, substring: Boolean = false): Boolean = findOrNull(text, substring) != null

    /** Clicks the node, or the nearest clickable ancestor of a text inside a button. */
    fun click(node: SemanticsNode) {
        var current: SemanticsNode? = node
        while (current != null && current.config.getOrNull(SemanticsActions.OnClick) == null) current = current.parent
        val action = current?.config?.getOrNull(SemanticsActions.OnClick)
            ?: throw AssertionError("Node is not clickable: ${node.config}")
        action.action!!.invoke()
        idle()
    }

    fun click(text: String, substring: Boolean = false) = click(find(text, substring))

    fun clickTag(tag: String) = click(findTag(tag))

    fun string(id: Int, vararg args: Any): String = activity.getString(id, *args)

    /**
     * Idles until [condition] holds, or fails after about [timeoutMs] of both looper time and real
     * time: work on other threads (DataStore's file I/O) needs real time, which idling alone skips.
     */
    fun waitUntil(timeoutMs: Long = 5000, message: String = "condition", condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        var waited = 0L
        while (!condition()) {
            if (waited > timeoutMs && System.currentTimeMillis() > deadline) {
                throw AssertionError("Timed out waiting for $message; screen: ${allText()}")
            }
            idle(50)
            waited += 50
            Thread.sleep(5)
        }
    }
}
