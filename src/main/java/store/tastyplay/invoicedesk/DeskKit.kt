/*
 * Builds the pieces the invoice screens share and the helpers behind them: a titled column,
 * notices, full-width buttons, a dialog form and text fields, parsing of typed numbers and names,
 * ruble formatting, random ids and toasts, and the makers of PDF and CSV bytes. A file to save is
 * described as a DeskOutput and handed to the exporter from rememberDeskExporter. That exporter
 * parks the output in a one-slot array while the system save dialog is open, then writes its bytes
 * to the chosen file and calls afterSaved only when the write succeeds. PRO outputs pass
 * ProUi.guard before the dialog opens, and DeskAbout saves book.backup() through the same
 * exporter.
 */
package store.tastyplay.invoicedesk

import android.content.Context
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.io.ByteArrayOutputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import org.json.JSONObject

/*
 * The desk kit: the screen frame, notices, actions, forms and fields that InvoiceApp is built from,
 * and the helpers that read, show and save its data.
 */

@Composable
fun DeskLayout(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // The content lands in this same column below the subtitle, so every child it adds is also
    // spaced 8 dp apart.
    Column(Modifier.fillMaxSize().padding(16.dp), Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        Text(subtitle, style = MaterialTheme.typography.bodyMedium)
        content()
    }
}

@Composable
fun DeskNotice(text: String) {
    Card(Modifier.fillMaxWidth()) { Text(text, Modifier.padding(10.dp), style = MaterialTheme.typography.bodySmall) }
}

@Composable
fun DeskAction(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, Modifier.fillMaxWidth(), enabled) { Text(text) }
}

/**
 * A dialog with the form's fields; Сохранить runs onSave, which closes the form itself when the
 * data was saved.
 */
@Composable
fun DeskForm(title: String, onDismiss: () -> Unit, onSave: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Tapping outside the dialog or pressing back calls onDismiss, the same as Отмена; the text
    // slot scrolls, so every field of a form taller than the dialog stays reachable.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onSave, content = DeskKitComposables.saveLabel) },
        dismissButton = { TextButton(onDismiss, content = DeskKitComposables.cancelLabel) },
        title = { Text(title) },
        text = { Column(Modifier.verticalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp), content = content) },
    )
}

@Composable
fun DeskField(label: String, value: String, onChange: (String) -> Unit, number: Boolean = false, lines: Int = 1) {
    // singleLine is set only when lines is 1; with more, minLines reserves that many rows and the
    // field may grow beyond them. The number flag changes only the keyboard, and the text itself
    // is not checked here.
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = lines == 1,
        minLines = lines,
    )
}

/**
 * "Копия и помощь": saves a copy of the whole book (for a locked book, its unreadable file as it
 * is), then a short help.
 */
@Composable
fun DeskAbout(book: DeskBook, exporter: (DeskOutput, Boolean) -> Unit) {
    val context = LocalContext.current
    // The copy is exported with pro = false, so it never meets the PRO guard. backup() runs inside
    // runCatching, so a throw there becomes a toast, while a failed write is reported later by the
    // exporter.
    DeskAction("Сохранить копию книги") {
        runCatching { exporter(DeskOutput("desk-book-copy.json", "application/json", book.backup()), false) }
            .onFailure { deskToast(context, "Не удалось подготовить копию") }
    }
    DeskNotice(
        "Документы, позиции и счётчик PDF хранятся в одной книге на этом устройстве. Копия книги — файл JSON: " +
            "сохраните её перед сменой телефона или если книга не прочитана.\n" +
            "Суммы позиций округляются до копеек. Статусы документов вы меняете сами.\n" +
            "Версия ${BuildConfig.VERSION_NAME}",
    )
}

/**
 * A random UUID string, so each call gives a fresh id.
 */
fun deskId(): String = UUID.randomUUID().toString()

/**
 * Rounds half up to kopecks and writes a comma: 3900 gives "3900,00 ₽" and 2.335 gives "2,34 ₽".
 * toPlainString keeps 1E+3 as "1000,00", with no grouping of thousands.
 */
fun deskMoney(amount: BigDecimal): String = amount.setScale(2, RoundingMode.HALF_UP).toPlainString().replace('.', ',') + " ₽"

/**
 * Reads a number as it is typed, with a comma or a point: the price rule takes zero and more,
 * the quantity rule (positive) only more than zero. Anything else is null.
 */
fun deskNumber(text: String, positive: Boolean = false): BigDecimal? =
    text.trim().replace(',', '.').toBigDecimalOrNull()?.takeIf { it.signum() > 0 || !positive && it.signum() == 0 }

/**
 * The stored form of a name: one line, single spaces, at most 120 characters.
 */
fun deskName(text: String): String = text.trim().split(Regex("\\s+")).joinToString(" ").take(120)

fun deskToast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

@Composable
fun rememberDeskBook(seed: () -> JSONObject): DeskBook {
    // remember keeps one DeskBook for as long as this call stays in the composition; a seed lambda
    // passed on a later recomposition is not used.
    val context = LocalContext.current.applicationContext
    return remember(context) { DeskBook(context, seed) }
}

/**
 * Gives exporter(output, pro): a PRO output passes ProUi.guard first, then the system's save
 * dialog offers output.name; afterSaved runs only once the bytes are written to the chosen file.
 */
@Composable
fun rememberDeskExporter(): (DeskOutput, Boolean) -> Unit {
    // The cast throws ClassCastException unless this runs inside a ComponentActivity.
    val activity = LocalContext.current as ComponentActivity
    // The contract's input is only the file name, so the output waits in this slot until the
    // result arrives.
    val pending = remember { arrayOfNulls<DeskOutput>(1) }
    val launcher = rememberLauncherForActivityResult(
        object : ActivityResultContracts.CreateDocument("*/*") {
            override fun createIntent(context: Context, input: String) = super.createIntent(context, input).setType(pending[0]?.mime)
        },
    ) { uri: Uri? ->
        val output = pending[0]
        // The slot is cleared before writing, so a later result can't reuse this output.
        pending[0] = null
        // A cancelled dialog gives a null uri, and then nothing is written or reported.
        if (uri != null && output != null) {
            // openOutputStream may return null; the !! turns that into an exception that
            // runCatching catches, so it is reported like any write error.
            val written = runCatching { activity.contentResolver.openOutputStream(uri)!!.use { it.write(output.bytes) } }
            if (written.isSuccess) output.afterSaved() else deskToast(activity, "Не удалось сохранить файл")
        }
    }
    // The returned lambda stays the same while the launcher does, so callers get one stable
    // function.
    return remember(launcher) {
        { output: DeskOutput, pro: Boolean ->
            val save = { pending[0] = output; launcher.launch(output.name) }
            // With pro, the save dialog opens only if ProUi.guard calls save; without it, the
            // dialog opens at once.
            if (pro) ProUi.guard(activity, "Сохранение ${output.name}", save) else save()
        }
    }
}

/**
 * A4 pages (595 × 842 pt): the title, then every line, long lines wrapped at words; a full page
 * starts the next one.
 */
fun deskPdf(title: String, lines: List<String>): ByteArray {
    val pdf = PdfDocument()
    try {
        val paint = Paint().apply { isAntiAlias = true }
        var page: PdfDocument.Page? = null
        var number = 0
        var y = 0f
        fun draw(text: String, size: Float) {
            paint.textSize = size
            // A page starts at the first draw and whenever the next line would pass 802, which is
            // the 842 height less 40. Each new page begins with y at 40.
            if (page == null || y + size > 802) {
                page?.let(pdf::finishPage)
                page = pdf.startPage(PdfDocument.PageInfo.Builder(595, 842, ++number).create())
                y = 40f
            }
            // y is the baseline and moves down 1.4 times the size before drawing, so an 11-point
            // row takes 15.4 points.
            y += size * 1.4f
            page!!.canvas.drawText(text, 40f, y, paint)
        }
        draw(title, 16f)
        // breakText measures with the paint's current size, so 11 must be set before the first
        // measure, because draw sets it only when it draws.
        paint.textSize = 11f
        for (line in lines) {
            var rest = line
            // do-while draws an empty line once, so a blank line still takes a row.
            do {
                // 515 points is the 595 width less the 40-point margin on each side, since text
                // starts at x 40.
                var count = paint.breakText(rest, true, 515f, null)
                // If the line doesn't fit, it is cut at the last space at or before the measured
                // count. If there is no space past index 0, the measured count stands, and at
                // least one character is taken so the loop always moves on.
                if (count < rest.length) count = rest.lastIndexOf(' ', count).takeIf { it > 0 } ?: count.coerceAtLeast(1)
                draw(rest.take(count), 11f)
                // trimStart drops the space where the cut fell, so the next row doesn't begin with
                // it.
                rest = rest.drop(count).trimStart()
            } while (rest.isNotEmpty())
        }
        // The title draw always opens a page, so the !! holds. The last page is finished here
        // because draw finishes a page only when it starts another.
        pdf.finishPage(page!!)
        return ByteArrayOutputStream().also(pdf::writeTo).toByteArray()
    } finally {
        // close runs even when drawing or writing throws.
        pdf.close()
    }
}

/**
 * UTF-8 CSV, comma-separated; a field holding a comma, quote or line break is quoted.
 */
fun deskCsv(rows: List<List<String>>): ByteArray = rows.joinToString("\r\n", postfix = "\r\n") { row ->
    row.joinToString(",") { if (it.any { c -> c in ",\"\r\n" }) "\"" + it.replace("\"", "\"\"") + "\"" else it }
}.toByteArray(Charsets.UTF_8)
