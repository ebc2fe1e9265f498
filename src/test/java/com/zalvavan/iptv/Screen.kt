package com.zalvavan.iptv

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor

/** Test support: drives the main looper and reads/taps what Compose shows. */
val app: IptvApp get() = RuntimeEnvironment.getApplication() as IptvApp

fun device(tv: Boolean) {
    val pm = shadowOf(app.packageManager)
    pm.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, !tv)
    pm.setSystemFeature(PackageManager.FEATURE_LEANBACK, tv)
}

/**
 * Robolectric drops the main looper's messages and frame callbacks between tests, but Compose's
 * process-wide AndroidUiDispatcher.Main can still count a dispatch as scheduled: then it never runs
 * a task again, and every screen keeps its first composition. Posting its dispatch once more gives
 * the test what a fresh process has (with nothing pending, the dispatch does nothing).
 */
fun restartComposeDispatch() {
    val main = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    val dispatch = AndroidUiDispatcher::class.java.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(main)
    Handler(Looper.getMainLooper()).post(dispatch as Runnable)
    main.choreographer.postFrameCallback(dispatch as Choreographer.FrameCallback)
}

/** Lets the main looper, frames and background work run for about [ms] milliseconds. */
fun idle(ms: Long = 300) {
    val end = System.currentTimeMillis() + ms
    do {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(10)
    } while (System.currentTimeMillis() < end)
}

/** Waits up to [ms] until [check] holds, idling in between. */
fun waitFor(ms: Long = 5000, check: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        if (runCatching(check).getOrDefault(false)) return true
        idle(50)
    }
    return check()
}

/**
 * Lays the screen out: Robolectric does not draw, and Compose lays out a pane switched in after the
 * first layout only when it draws.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Activity.laidOut(): Activity {
    fun walk(v: View) {
        if (v is RootForTest) v.measureAndLayoutForTest()
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(window.decorView)
    return this
}

/** Every semantics node of the activity's window and of the dialogs shown over it, in tree order. */
fun Activity.nodes(): List<SemanticsNode> {
    val out = mutableListOf<SemanticsNode>()
    fun collect(node: SemanticsNode) {
        out += node
        node.children.forEach(::collect)
    }
    fun walk(view: View) {
        if (view is RootForTest) collect(view.semanticsOwner.unmergedRootSemanticsNode)
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(window.decorView)
    ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { walk(it.window!!.decorView) }
    return out
}

private fun SemanticsNode.texts(): List<String> =
    config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
        listOfNotNull(config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString())

fun Activity.screenTexts(): List<String> = nodes().flatMap { it.texts() }

/** Taps the nearest clickable node that shows [text] (itself or an ancestor), then idles unless told not to. */
fun Activity.tap(text: String, wait: Boolean = true) {
    var node: SemanticsNode? = nodes().firstOrNull { text in it.texts() }
        ?: error("no \"$text\" on screen: ${screenTexts()}")
    while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
    node!!.config[SemanticsActions.OnClick].action!!.invoke()
    if (wait) idle()
}
