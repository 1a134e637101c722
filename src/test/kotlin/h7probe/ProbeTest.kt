package h7probe

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.ByteArrayOutputStream
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProbeTest {
    @Test fun probe() {
        for (sz in listOf(64 to 48, 640 to 480)) {
            val bmp = Bitmap.createBitmap(IntArray(sz.first * sz.second) { if (it % sz.first < sz.first / 2) Color.BLUE else Color.YELLOW }, sz.first, sz.second, Bitmap.Config.ARGB_8888)
            val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
            val dec = BitmapFactory.decodeByteArray(png, 0, png.size)
            val sc = Bitmap.createScaledBitmap(dec, 1280, 720, true)
            val copy = sc.copy(Bitmap.Config.ARGB_8888, false)
            val ok = copy.compress(Bitmap.CompressFormat.JPEG, 88, ByteArrayOutputStream())
            println("PROBE $sz dec=${dec.width}x${dec.height} ${dec.config} sc=${sc.config} ok=$ok")
        }
    }
}
