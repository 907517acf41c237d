/*
 * Runs each export path end to end: free PDF saves and their counter, the PDF's wrapping and
 * paging, the PRO-guarded CSV report with its offer, and the copy of the book. Every save is
 * finished through saveAs, which either cancels, points at a path that can't be written, or points
 * at a real file whose bytes are then checked.
 */
package store.tastyplay.invoicedesk

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ExportTest : DeskTest() {
    /** Three saved PDFs are free and counted; a cancelled or failed save counts nothing; the fourth meets the PRO guard. */
    @Test fun pdfThreeFreeThenPro() {
        tap("ПРИМЕР-001 · Черновик")
        tap("PDF документа · бесплатно: осталось 3")
        saveAs(null)
        // The label still shows 3 left after the cancel, so a cancel counts nothing.
        tap("PDF документа · бесплатно: осталось 3")
        // The directory doesn't exist, so opening the stream fails and the exporter shows its
        // toast; the next tap still finds 3 left.
        saveAs(File("/nonexistent/invoice.pdf"))
        toast("Не удалось сохранить файл")
        for (left in 3 downTo 1) {
            tap("PDF документа · бесплатно: осталось $left")
            assertEquals("invoice--------001.pdf", saveAs(File("target/invoice.pdf")))
        }
        assertEquals("%PDF-", File("target/invoice.pdf").readText(Charsets.ISO_8859_1).take(5))
        // freePdfExports counts up to 3 while the button label counts down.
        assertEquals(3, JSONObject(bookFile.readText()).getInt("freePdfExports"))
        tap("PDF документа · PRO")
        toast("Сохранение invoice--------001.pdf — функция PRO")
        shown(BuildConfig.PRO_NAME)
        // null means no save dialog was started after the guard refused.
        assertNull(shadowOf(compose.activity).nextStartedActivityForResult)
    }

    /** A long line wraps and a full page starts the next: 60 lines of two rows each fill three pages. */
    @Test fun pdfWrapsAndBreaksPages() {
        val pdf = deskPdf("Счёт", List(60) { "Позиция $it: " + "длинное описание услуги ".repeat(4) }).toString(Charsets.ISO_8859_1)
        // The trailing space keeps "/Type /Pages" from matching. Page one holds 48 rows of 15.4
        // points after the title and a later page holds 49, so 120 rows need a third page.
        assertEquals(3, Regex("/Type /Page ").findAll(pdf).count())
    }

    /** Unpaid, the CSV report meets the guard and its offer; buy opens the shop, Закрыть returns. */
    @Test fun csvReportIsProAndOfferOpensShop() {
        tap("ПРИМЕР-001 · Черновик")
        tap("Отчёт всех документов CSV · PRO")
        toast("Сохранение invoices.csv — функция PRO")
        // The guard stops the export before any save dialog opens.
        assertNull(shadowOf(compose.activity).nextStartedActivityForResult)
        shown(BuildConfig.PRO_VALUE_LONG)
        tap("Купить за 499 ₽")
        val shop = shadowOf(compose.activity).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, BuildConfig.COMMERCE_URL), listOf(shop.action, shop.dataString))
        tap("Закрыть")
        absent(BuildConfig.PRO_NAME)
        // The report button still reads PRO after the offer closes, since nothing was bought.
        compose.onNodeWithText("Отчёт всех документов CSV · PRO").assertExists()
    }

    @Test fun csvReportWhenPaid() {
        ProPurchase.paid = true
        tap("ПРИМЕР-001 · Черновик")
        tap("Заказчик, реквизиты и оформление")
        type("Заказчик", "ООО \"Свет\", Тула")
        tap("Сохранить")
        tap("Отчёт всех документов CSV · PRO")
        val csv = File(compose.activity.cacheDir, "report.csv")
        saveAs(csv)
        // The buyer holds a quote and a comma, so the field is quoted and its quotes are doubled.
        // The sum column uses a point and two decimals, unlike the comma shown on screen.
        assertEquals("Номер,Дата,Заказчик,Статус,Сумма RUB\r\nПРИМЕР-001,$today,\"ООО \"\"Свет\"\", Тула\",Черновик,3900.00\r\n", csv.readText())
    }

    @Test fun copyOfBookIsSaved() {
        tap("Копия и помощь")
        tap("Сохранить копию книги")
        val copy = File(compose.activity.cacheDir, "copy.json")
        // The copy is offered under the fixed name that DeskAbout gives it.
        assertEquals("desk-book-copy.json", saveAs(copy))
        assertEquals("ПРИМЕР-001", JSONObject(copy.readText()).getJSONArray("invoices").getJSONObject(0).getString("number"))
    }
}
