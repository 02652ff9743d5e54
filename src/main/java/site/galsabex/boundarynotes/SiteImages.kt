/*
 * Draws 2:1 article covers whose colours and pattern are picked from hashes of a seed and group,
 * and lays a downloaded image over the pattern when one loads. siteBitmap starts a load on the IO
 * dispatcher through SiteBitmapLoader, which fetches with the shared client and fills the shared
 * cache. While a load is running or after it fails, the drawn pattern stays visible as the
 * placeholder.
 */
package site.galsabex.boundarynotes

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin

/**
 * Shared by siteBitmap and SiteBitmapLoader, so a bitmap loaded for one cover is reused by any
 * later cover with the same source.
 */
private val imageCache = ImageCache()
/**
 * The 15-second limit covers the whole call; a timeout throws, and runCatching turns it into null.
 */
private val imagesClient = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

@Composable
fun siteBitmap(source: String?): Bitmap? {
    // A cache hit shows the image on the first frame, without waiting for the producer.
    val cached = imageCache.get(source.orEmpty())
    // The initial value is read only on first composition, so a changed source keeps showing the
    // previous bitmap until the restarted producer assigns its result.
    return produceState(initialValue = cached, key1 = source) {
        // A null or blank source never starts a load and clears the bitmap.
        value = if (source.isNullOrBlank()) null else withContext(Dispatchers.IO) { SiteBitmapLoader(source) }
    }.value
}

// Converts an OKLCH colour (lightness, chroma, hue in degrees) to sRGB.
private fun oklch(l: Double, c: Double, h: Double): Color {
    // Turns chroma and hue into the a and b axes.
    val hr = h * PI / 180; val a = cos(hr) * c; val b = sin(hr) * c
    val l_ = (l + .3963377774 * a + .2158037573 * b).pow(3); val m = (l - .1055613458 * a - .0638541728 * b).pow(3); val s = (l - .0894841775 * a - 1.291485548 * b).pow(3)
    // Applies the sRGB transfer curve and clamps each channel to 0..1.
    fun ch(x: Double) = (if (x <= .0031308) 12.92 * x else 1.055 * x.pow(1 / 2.4) - .055).coerceIn(0.0, 1.0).toFloat()
    return Color(ch(4.0767416621 * l_ - 3.3077115913 * m + .2309699292 * s), ch(-1.2684380046 * l_ + 2.6097574011 * m - .3413193965 * s), ch(-.0041960863 * l_ - .7034186147 * m + 1.707614701 * s))
}

@Composable
fun ArticleCover(seed: String, group: String = "", source: String? = null, modifier: Modifier = Modifier) {
    // The pattern is drawn darker when the theme background's luminance is below one half.
    val image = siteBitmap(source); val dark = MaterialTheme.colorScheme.background.luminance() < .5f
    // toUInt keeps a negative hash from giving a negative index; for example, a hash whose
    // unsigned value mod 8 is 3 picks hue 30.
    val hue = listOf(264, 305, 350, 30, 70, 150, 190, 230)[(coverHash("hue:$seed").toUInt() % 8u).toInt()] * 1.0
    // Keying on group gives every cover in a group the same motif, and a blank group falls back to
    // the seed; values 0 to 5 map to the five branches plus else.
    val motif = (coverHash("motif:" + group.ifBlank { seed }).toUInt() % 6u).toInt()
    // Horizontal fraction for the glow centre, also reused by the oval motif.
    val focus = listOf(.36f, .54f, .72f, .88f)[(coverHash("focus:$seed").toUInt() % 4u).toInt()]
    val base = oklch(if (dark) .21 else .27, .04, hue); val ink = oklch(.78, .10, hue).copy(alpha = .24f); val accent = oklch(.62, .20, hue).copy(alpha = .25f)
    Box(modifier.fillMaxWidth().aspectRatio(2f)) {
        Canvas(Modifier.fillMaxSize()) {
            drawRect(base); val w = size.width; val h = size.height; val step = 22.dp.toPx()
            // Glow centred at focus across and 15% down, with a radius of 65% of the width.
            drawRect(Brush.radialGradient(listOf(accent, Color.Transparent), Offset(w * focus, h * .15f), w * .65f))
            when (motif) {
                0 -> { var x = 0f; while (x < w) { drawLine(ink, Offset(x, 0f), Offset(x, h)); x += 34.dp.toPx() }; var y = 0f; while (y < h) { drawLine(ink, Offset(0f, y), Offset(w, y)); y += 34.dp.toPx() }; drawCircle(accent, w * .30f, Offset(w * .86f, h * .12f), style = Stroke(26.dp.toPx())) }
                // Rings centred below the canvas, with radii from 30 to 540 dp, so only their
                // upper arcs show.
                1 -> for (i in 1..18) drawCircle(ink, 30.dp.toPx() * i, Offset(w * .12f, h * 1.18f), style = Stroke(1.5.dp.toPx()))
                // Each bar rises to between 15% and 85% of the height; at x = w/16, sin(0.5) ≈
                // 0.48, which gives 0.48 × 0.7 + 0.15 ≈ 0.49, so the bar top sits near 0.51h.
                2 -> { var x = 0f; while (x < w) { drawLine(ink, Offset(x, h * (1f - (abs(sin(x / w * 8)) * .7 + .15).toFloat())), Offset(x, h), 3.dp.toPx()); x += 19.dp.toPx() } }
                // Starting at -6 steps lets the slanted stripes also cover the left edge.
                3 -> for (i in -6..12) drawLine(ink, Offset(i * 68.dp.toPx(), h * 1.2f), Offset(i * 68.dp.toPx() + w * .5f, -h * .2f), 14.dp.toPx())
                4 -> { var x = 0f; while (x < w) { var y = 0f; while (y < h) { drawCircle(ink, 1.6f.dp.toPx(), Offset(x, y)); y += step }; x += step } }
                else -> for (i in 1..18) { val r = 26.dp.toPx() * i; drawOval(ink, Offset(w * (focus + .04f) - r * 2f, h * .08f - r), Size(r * 4f, r * 2f), style = Stroke(1.5.dp.toPx())) }
            }
            // Lightens the top slightly and darkens the bottom.
            drawRect(Brush.verticalGradient(listOf(Color.White.copy(.04f), Color.Transparent, Color.Black.copy(.15f))))
        }
        // Drawn over the pattern and cropped to fill the 2:1 box.
        if (image != null) Image(image.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

// Decoded bitmaps by source, the least recently used dropped first.
class ImageCache(maxEntries: Int = 64) {
    /**
     * Counts entries rather than bytes, so it holds at most maxEntries bitmaps whatever their
     * size.
     */
    private val bitmaps = LruCache<String, Bitmap>(maxEntries)
    fun get(key: String): Bitmap? = bitmaps.get(key)
    fun put(key: String, bitmap: Bitmap) { bitmaps.put(key, bitmap) }
}

// Fetches and decodes an image; a relative source is taken against the site. Any failure gives null.
private object SiteBitmapLoader {
    /**
     * Only a decoded bitmap is cached, so a failed source is fetched again the next time the
     * producer runs.
     */
    operator fun invoke(source: String): Bitmap? = imageCache.get(source) ?: runCatching {
        // A source that cannot be resolved against the site exits with null straight away.
        val url = "https://blog.example".toHttpUrl().resolve(source) ?: return null
        // use closes the response, and a non-success status gives null.
        imagesClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (response.isSuccessful) response.body?.byteStream()?.let(BitmapFactory::decodeStream) else null
        }
    }.getOrNull()?.also { imageCache.put(source, it) }
}
