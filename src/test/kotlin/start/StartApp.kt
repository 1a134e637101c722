package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.cloud.StandInServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start command's host (README): Robolectric starts the app as Android does from the launcher,
 * VistaApp from the manifest, then the launcher activity (or -Dvista.activity with -Dvista.extras
 * "key=value;…"), prints every visible text of the screen in order and saves it as a PNG in target/.
 * With -Dvista.cloud.key it first starts the cloud stand-in server (files from -Dvista.cloud.files).
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication() as VistaApp
        // Asked for: the cloud stand-in server with its key (saved as the Gemini key) and its files.
        System.getProperty("vista.cloud.key")?.takeIf { it.isNotBlank() }?.let { key ->
            StandInServer.start(key, File(System.getProperty("vista.cloud.files")?.ifBlank { null } ?: "."))
            app.settings.setGeminiApiKey(key)
        }
        val intent = System.getProperty("vista.activity")?.takeIf { it.isNotBlank() }?.let { name ->
            Intent().setClassName(app, if ('.' in name) name else "${app.packageName}.ui.$name")
        } ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        System.getProperty("vista.extras").orEmpty().split(';').filter { '=' in it }.forEach {
            val (k, v) = it.split('=', limit = 2)
            v.toIntOrNull()?.let { n -> intent.putExtra(k, n) } ?: intent.putExtra(k, v)
        }
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(cls, intent).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val root = activity.window.decorView
        println("== ${cls.simpleName}")
        texts(root).forEach { println(it) }
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val png = File("target/${cls.simpleName}.png")
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen saved to ${png.absolutePath}")
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is EditText -> listOf("[${v.text.ifEmpty { v.hint ?: "" }}]")
        v is TextView -> listOfNotNull(v.text?.toString()?.takeIf { it.isNotBlank() })
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
