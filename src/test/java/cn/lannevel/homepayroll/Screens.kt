/*
 * Test helpers that flatten a view tree to its TextView texts and pump the main looper until a
 * condition holds.
 */
package cn.lannevel.homepayroll

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowLooper

/**
 * Pre-order: the view itself, then each child's subtree in index order; a view that is not a
 * ViewGroup gives a list of just itself.
 */
fun View.views(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).views() } } ?: emptyList())

fun View.texts() = views().filterIsInstance<TextView>().map { it.text.toString() }

/** Runs the main looper until the background work it waits on has posted what makes condition true. */
fun waitFor(condition: () -> Boolean) {
    // A condition that is already true returns at once; otherwise the loop idles and sleeps 20 ms
    // per pass for up to 20 s.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}
