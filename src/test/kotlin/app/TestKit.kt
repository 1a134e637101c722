package app

import android.app.Activity
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.data.DiscoveryState
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Shared test helpers: screens read by their texts, waits on the app's coroutines, the glasses. */

/** Every view of a screen, in order. */
fun Activity.views(): List<View> {
    fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
    return walk(window.decorView)
}
fun Activity.texts(): List<String> = views().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
fun Activity.text(s: String): TextView = views().filterIsInstance<TextView>().first { it.text.toString() == s }
fun Activity.textStarting(s: String): TextView? = views().filterIsInstance<TextView>().firstOrNull { it.text.startsWith(s) }
fun Activity.field(hint: String): EditText = views().filterIsInstance<EditText>().first { it.hint?.toString() == hint }
fun Activity.click(s: String) { assertTrue("no view \"$s\"", text(s).performClick()) }
/** Clicks the nearest view at or above the text [s] that handles clicks (a card, a tile, a row). */
fun Activity.tap(s: String) {
    var v: View = text(s)
    while (!v.hasOnClickListeners()) v = v.parent as View
    assertTrue(v.performClick())
}

/** Runs the main looper until [ok] holds, while background coroutines go on in real time. */
fun idleUntil(what: String, timeoutMs: Long = 30_000, ok: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!ok()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }
}

/** Points the glasses stand-in at a folder holding [pictures], then connects through the app's provider. */
fun VistaApp.connectGlasses(vararg pictures: Bitmap) {
    val frames = Files.createTempDirectory("frames").toFile()
    pictures.forEachIndexed { i, bmp -> File(frames, "view$i.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    System.setProperty("vista.glasses.frames", frames.path)
    provider.startDiscovery()
    runBlocking {
        val found = withTimeout(5_000) { provider.discoveryState().first { it is DiscoveryState.Found && it.devices.isNotEmpty() } }
        assertTrue(provider.connect((found as DiscoveryState.Found).devices.first()))
    }
}
