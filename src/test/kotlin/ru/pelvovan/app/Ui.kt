package ru.pelvovan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.io.File

/** The test rule on the real MainActivity. */
typealias PoolRule = AndroidComposeTestRule<*, MainActivity>

/** Waits (real time: the stand-in backend answers on its own threads) until [text] shows. */
fun PoolRule.see(text: String, substring: Boolean = false, timeout: Long = 10_000): PoolRule = apply {
    try {
        waitUntil(timeout) { onAllNodes(hasText(text, substring), true).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) {
        throw AssertionError("«$text» not on screen: ${screenTexts()}", e)
    }
}

/** True if [text] is on screen now. */
fun PoolRule.shows(text: String, substring: Boolean = false): Boolean {
    waitForIdle()
    return onAllNodes(hasText(text, substring), true).fetchSemanticsNodes().isNotEmpty()
}

/** Types into the field whose label (or placeholder) is [label]. */
fun PoolRule.type(label: String, text: String): PoolRule = apply {
    see(label)
    onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextReplacement(text)
}

/**
 * The node to press for [text] (or an icon's description), a list scrolled to it first: a clickable one,
 * in an open dialog or menu when the screen behind has one too; else the text's own node.
 */
fun PoolRule.target(text: String, substring: Boolean = false): SemanticsNodeInteraction {
    find(text, substring)
    val named = named(text, substring)
    val node = listOf(named and hasClickAction() and hasAnyAncestor(isDialog() or isPopup()), named and hasClickAction(), named)
        .map { onAllNodes(it, useUnmergedTree = it === named) }.first { it.fetchSemanticsNodes().isNotEmpty() }.onFirst()
    runCatching { node.performScrollTo() }
    return node
}

/** Taps the [target] for [text]. */
fun PoolRule.tap(text: String, substring: Boolean = false): PoolRule = apply {
    target(text, substring).performClick()
    waitForIdle()
}

/**
 * Waits (real time) until the stand-in backend's state satisfies [check]. Idling lets the app's
 * main-thread coroutines go on meanwhile.
 */
fun PoolRule.until(timeout: Long = 10_000, check: () -> Boolean): PoolRule = apply {
    try {
        waitUntil(timeout) { waitForIdle(); runCatching(check).getOrDefault(false) }
    } catch (e: Throwable) {
        throw AssertionError("not reached; screen: ${screenTexts()}; requests: ${synchronized(backend) { backend.log.takeLast(12) }}", e)
    }
}

/**
 * Scrolls the lists on screen until [text] (or an icon's description) is composed (a lazy list composes
 * only what it shows), then waits for it.
 */
fun PoolRule.find(text: String, substring: Boolean = false): PoolRule = apply {
    val named = named(text, substring)
    fun here() = onAllNodes(named, true).fetchSemanticsNodes().isNotEmpty()
    try {
        waitUntil(10_000) {
            if (!here()) {
                val lists = onAllNodes(hasScrollToNodeAction())
                for (i in 0 until lists.fetchSemanticsNodes().size) runCatching { lists[i].performScrollToNode(named) }
            }
            here()
        }
    } catch (e: Throwable) {
        throw AssertionError("«$text» not found: ${screenTexts()}", e)
    }
}

/** Nodes that show [text] or have it as their description (an icon-only button). */
internal fun named(text: String, substring: Boolean) = hasText(text, substring) or hasContentDescription(text, substring)

/** Waits until the stand-in got [request] after the last [after]: the app's reload after a write has come. */
fun PoolRule.reloaded(after: String, request: String): PoolRule =
    until { synchronized(backend) { backend.log.let { it.subList(it.lastIndexOf(after), it.size) }.contains(request) } }.apply { waitForIdle() }

/** Waits until the stand-in has had no request for a while: the app's loads in flight have landed. */
fun PoolRule.quiet(): PoolRule = apply {
    var seen = -1
    until { Thread.sleep(300); synchronized(backend) { backend.log.size }.let { (it == seen).also { _ -> seen = it } } }
    waitForIdle()
}

/** Taps a toast away (it lies over the bottom of the screen). */
fun PoolRule.dismiss(text: String): PoolRule = tap(text, substring = true)

/**
 * Signs in from the sign-in screen as a seeded user. The home's update button and site notice load after the
 * tiles and push them down: it waits (a little, if they don't come) for both, so that a tile tapped next stays put.
 */
fun PoolRule.signIn(phone: String, password: String): PoolRule =
    type("Телефон", phone).type("Пароль", password).tap("Войти").apply {
        runCatching { waitUntil(3_000) { shows("Обновить до", substring = true) && shows("Поздравляем всех юных пловцов!") } }
    }

/** Every text on screen, in tree order. */
fun PoolRule.screenTexts(): List<String> {
    waitForIdle()
    val out = mutableListOf<String>()
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
        n.children.forEach(::walk)
    }
    onAllNodes(androidx.compose.ui.test.isRoot(), true).fetchSemanticsNodes().forEach(::walk)
    return out.filter { it.isNotBlank() }
}

/** Draws the window into target/shots/[name].png (Robolectric native graphics). */
fun PoolRule.shot(name: String): File {
    waitForIdle()
    val file = File("target/shots/$name.png").apply { parentFile.mkdirs() }
    runOnUiThread {
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
    return file
}
