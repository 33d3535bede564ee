package ru.obrotec.tsd

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.Executors
import ru.obrotec.tsd.ui.Appearance
import ru.obrotec.tsd.ui.UiColors

/** The start: opens the store, imports the XLSX file it is opened with, and lists the documents. */
class MainActivity : Activity() {
    internal val worker = Executors.newSingleThreadExecutor()
    private lateinit var list: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        val appearance = Appearance(this)
        setTheme(if (appearance.dark) R.style.AppTheme_Dark else R.style.AppTheme)
        super.onCreate(savedInstanceState)
        val colors = appearance.colors
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(32, 32, 32, 32) }
        setContentView(ScrollView(this).apply { setBackgroundColor(colors.background); addView(list) })
        val state = CloudState(AndroidCloudStateStorage(this))
        val opened = intent?.takeIf { it.action == Intent.ACTION_VIEW }?.data
        // Room refuses the main thread: the store works here and the screen is filled after.
        worker.execute {
            val store = InventoryStore(InventoryDatabase.open(this), cacheDir)
            store.recoverSending()
            store.archiveEligible(TimeRules.timestamp(Instant.now()))
            val problem = opened?.let { uri ->
                try {
                    val bytes = checkNotNull(contentResolver.openInputStream(uri)).use(XlsxWorkbook::readInput)
                    store.importFile(bytes, displayName(uri), state.installationId())
                    null
                } catch (error: UserProblem) {
                    error.text
                }
            }
            val documents = store.all().filter { appearance.showArchived || it.archivedAt == null }
            runOnUiThread { show(problem, Paging.page(documents, 0), colors) }
            CloudRuntime.gatewayOrNull(state)?.let { gateway ->
                val info = packageManager.getPackageInfo(packageName, 0)
                @Suppress("DEPRECATION")
                CloudCheckService(state, gateway, store::statistics, { Build.MODEL }, info.versionName.orEmpty(), info.versionCode)
                    .onOpen(LocalDate.now())
            }
        }
    }

    override fun onDestroy() {
        worker.shutdown()
        super.onDestroy()
    }

    private fun displayName(uri: Uri): String =
        contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst()) it.getString(0) else null
        } ?: uri.lastPathSegment.orEmpty()

    private fun show(problem: String?, page: Page<LocalDocument>, colors: UiColors) {
        list.removeAllViews()
        problem?.let { list.addView(line(it, 0xFFDB2F39.toInt())) }
        page.items.forEach { local ->
            val stats = local.state.stats()
            val document = local.document
            list.addView(line("№ ${document.number} от ${document.date}\n${document.title}\nНайдено ${stats.found} из ${stats.planned}", colors.text))
        }
        if (page.items.isEmpty()) list.addView(line("Документов нет. Откройте файл XLSX ведомости.", colors.secondaryText))
    }

    private fun line(text: String, color: Int) = TextView(this).apply {
        this.text = text
        setTextColor(color)
        setPadding(0, 16, 0, 16)
    }
}
