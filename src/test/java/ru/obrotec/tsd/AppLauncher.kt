package ru.obrotec.tsd

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host's part for a local start (not part of the test suite): Robolectric starts
 * MainActivity, opened with the file -Dtsd.file names if given, and the screen's texts are printed.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        println(screen(System.getProperty("tsd.file")?.let { Uri.fromFile(File(it)) }).joinToString("\n\n"))
    }

    companion object {
        /** Starts the Activity, waits for its store work (and cloud check), and gives its texts. */
        fun screen(file: Uri?): List<String> {
            val intent = Intent(Fixtures.context, MainActivity::class.java)
            if (file != null) intent.setAction(Intent.ACTION_VIEW).setData(file)
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            activity.worker.shutdown()
            activity.worker.awaitTermination(60, TimeUnit.SECONDS)
            shadowOf(Looper.getMainLooper()).idle()
            return texts(activity.window.decorView)
        }

        private fun texts(view: View): List<String> = when (view) {
            is TextView -> listOf(view.text.toString())
            is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
