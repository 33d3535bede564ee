/*
 * Checks UI helpers under Robolectric: Appearance settings kept across instances and the colours
 * they give, icon matching for object names, and that every catalogue icon loads. It also checks
 * what PinCellsView and LaunchWave draw, and how Paging splits lists. Drawing tests lay each view
 * out at 400 by 100, draw it into a Recorder canvas, and compare the recorded shape kinds and
 * colours in draw order.
 */
package ru.obrotec.tsd

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.obrotec.tsd.Fixtures.context
import ru.obrotec.tsd.ui.Appearance
import ru.obrotec.tsd.ui.LaunchWave
import ru.obrotec.tsd.ui.ObjectIconDrawable
import ru.obrotec.tsd.ui.ObjectIconResolver
import ru.obrotec.tsd.ui.ObjectIconResolver.Match
import ru.obrotec.tsd.ui.PinCellsView
import ru.obrotec.tsd.ui.objectIconCatalogEntries

@RunWith(RobolectricTestRunner::class)
class UiTest {
    /** Records each shape with its paint's colour at that moment: the views reuse one Paint. */
    private class Recorder : Canvas() {
        val drawn = mutableListOf<Pair<String, Int>>()
        val bounds = mutableListOf<RectF>()
        override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, p: Paint) {
            if (p.style == Paint.Style.STROKE) drawn += "outline" to p.color
        }
        override fun drawCircle(x: Float, y: Float, r: Float, p: Paint) { drawn += "dot" to p.color }
        override fun drawLine(x0: Float, y0: Float, x1: Float, y1: Float, p: Paint) { drawn += "caret" to p.color }
        override fun drawPath(path: Path, p: Paint) {
            // Alpha is combined with the colour's RGB, because a view can set alpha apart from the
            // colour.
            drawn += "wave" to ((p.alpha shl 24) or (p.color and 0xFFFFFF))
            // The one-argument form is not implemented by the legacy graphics shadows.
            @Suppress("DEPRECATION") bounds += RectF().also { path.computeBounds(it, true) }
        }
    }

    private fun View.drawn() = Recorder().also {
        // Measuring and laying out at a fixed size gives the view real bounds before draw.
        measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY))
        layout(0, 0, 400, 100)
        draw(it)
    }

    @Test
    fun appearanceIsKeptAcrossInstancesAndUnknownNamesAreRefused() {
        // The values are written through one instance and read through a new one, which shows they
        // are stored and not held in the object.
        Appearance(context).apply { palette = "green"; mode = "system"; photos = true; showArchived = true; scannerDescriptor = "hid-1" }
        val read = Appearance(context)
        assertEquals(listOf("green", "system", true, true, "hid-1"), read.run { listOf(palette, mode, photos, showArchived, scannerDescriptor) })
        assertThrows(IllegalArgumentException::class.java) { read.palette = "red" }
        assertThrows(IllegalArgumentException::class.java) { read.mode = "night" }
        read.scannerDescriptor = null
        // Setting scannerDescriptor to null clears the stored value.
        assertEquals(listOf("green", "system", null), Appearance(context).run { listOf(palette, mode, scannerDescriptor) })
    }

    @Test
    fun darkFollowsTheModeAndForSystemTheNightFlag() {
        val appearance = Appearance(context)
        // Sets each mode in turn and reads dark, in the order system, light, dark.
        fun dark() = listOf("system", "light", "dark").map { appearance.mode = it; appearance.dark }
        assertEquals(listOf(false, false, true), dark())
        RuntimeEnvironment.setQualifiers("+night")
        // With the night qualifier, only system changes, from false to true.
        assertEquals(listOf(true, false, true), dark())
    }

    @Test
    fun coloursDependOnPaletteAndDarkness() {
        val appearance = Appearance(context)
        val accentAndBackground = listOf("light", "dark").flatMap { mode ->
            appearance.mode = mode
            // The colour pairs come in the order light sky, green, blue, then the same palettes in
            // dark.
            listOf("sky", "green", "blue").map { appearance.palette = it; appearance.colors.run { listOf(accent, background) } }
        }
        val expected = listOf(
            0xFF1673DA, 0xFFF5FAFF, 0xFF086B54, 0xFFF5FAF8, 0xFF165EA9, 0xFFF5F9FE,
            0xFF81B8FF, 0xFF101923, 0xFF70C8A9, 0xFF101A17, 0xFF8DAFFF, 0xFF111825,
        )
        // The longs become Int ARGB values and are paired as accent and background, in the same
        // order.
        assertEquals(expected.map(Long::toInt).chunked(2), accentAndBackground)
    }

    @Test
    fun iconIsMatchedByExactNameAliasOrBestWords() {
        // Case, surrounding spaces and ё against е make no difference to an exact name match.
        assertEquals(Match("чертёжный стол", "desk"), ObjectIconResolver.match(" ЧЕРТЕЖНЫЙ стол "))
        // Extra words after a known name still match that name.
        assertEquals(Match("акустическая система", "speaker"), ObjectIconResolver.match("Акустическая система JBL"))
        assertEquals(Match("шкаф для лекарств", "medication"), ObjectIconResolver.match("Шкаф для лекарств металлический"))
        assertNull("картотечный and вытяжной шкаф tie", ObjectIconResolver.match("Шкаф"))
        assertNull(ObjectIconResolver.match("Квазар"))
    }

    @Test
    fun everyCatalogNameHasAnIconThatLoads() {
        // An unknown name falls back to empty_document.
        assertEquals(R.drawable.empty_document, ObjectIconDrawable.forName("Квазар"))
        val ids = objectIconCatalogEntries.map { (name, _) -> ObjectIconDrawable.forName(name) }
        // indexOf gives -1 only when no catalogue name resolves to the fallback icon.
        assertEquals("names left on the fallback icon", -1, ids.indexOf(R.drawable.empty_document))
        (ids + R.drawable.empty_document).distinct().forEach { assertNotNull(context.getDrawable(it)) }
    }

    @Test
    fun pinCellsClampDigitsAndShowTheError() {
        val border = 0xFF00AA00.toInt()
        val accent = 0xFF0000AA.toInt()
        val view = PinCellsView(context, 0xFFFFFFFF.toInt(), border, accent)
        view.digits = 7
        // A count of 7 is clamped to the 4 cells, so all four are outlined with a dot.
        assertEquals(List(4) { listOf("outline" to border, "dot" to accent) }.flatten(), view.drawn().drawn)
        view.digits = -1
        // -1 is clamped to 0: the first cell is outlined in accent with a caret, and the other
        // three are plain.
        assertEquals(listOf("outline" to accent, "caret" to accent) + List(3) { "outline" to border }, view.drawn().drawn)
        view.digits = 2
        view.error = true
        val error = "outline" to 0xFFDB2F39.toInt()
        // With error set, every outline uses the error colour, and two digits give dots in the
        // first two cells.
        assertEquals(listOf(error, "dot" to accent, error, "dot" to accent, error, error), view.drawn().drawn)
    }

    @Test
    fun launchWaveDrawsFourLayersThatMoveWithThePhase() {
        val wave = LaunchWave(context, 0xFF2040FF.toInt())
        val still = wave.drawn()
        // The given colour, under each layer's alpha.
        assertEquals(listOf(18, 26, 34, 42).map { "wave" to ((it shl 24) or 0x2040FF) }, still.drawn)
        wave.phase = 1f
        // Setting phase to 1 moves the layers, so the recorded path bounds differ.
        assertNotEquals(still.bounds, wave.drawn().bounds)
    }

    @Test
    fun pagingSplitsByFiftyAndClampsTheIndex() {
        val items = (1..101).toList()
        // 101 items in pages of 50 give 3 pages, and index 1 holds 51 to 100.
        assertEquals(Page((51..100).toList(), 1, 3), Paging.page(items, 1))
        // Index 9 is clamped to the last page, index 2, which holds only 101.
        assertEquals(Page(listOf(101), 2, 3), Paging.page(items, 9))
        assertEquals(Page((1..50).toList(), 0, 3), Paging.page(items, -1))
        // An empty list still gives one empty page at index 0.
        assertEquals(Page(emptyList<Int>(), 0, 1), Paging.page(emptyList<Int>(), 0))
    }
}
