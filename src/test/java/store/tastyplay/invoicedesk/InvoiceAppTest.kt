/*
 * Walks through the invoice screens as a user would: the seeded example, new documents, editing
 * details and lines, copies, restarts, and books that are unreadable, too large, of another
 * schema, damaged or impossible to save. Each check goes through the visible texts, and where a
 * change should last, the book file is read back. Until the first save the file doesn't exist,
 * which several tests check.
 */
package store.tastyplay.invoicedesk

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class InvoiceAppTest : DeskTest() {
    /** The start: the seeded example in the list; target/start.png shows the first screen. */
    @Test fun startShowsSeededExample() {
        shown("ПРИМЕР-001 · Черновик")
        val view = compose.activity.window.decorView
        // Draws the top third of the window into a bitmap. Real pixels come from the NATIVE
        // graphics mode set on DeskTest.
        val bitmap = Bitmap.createBitmap(view.width, view.height / 3, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test fun listShowsRowsAndOpensDocument() {
        // The seed has two lines totalling 3900,00 ₽, dated today.
        shown("2 поз. · $today · 3900,00 ₽")
        tap("ПРИМЕР-001 · Черновик")
        shown("№ ПРИМЕР-001 · $today")
        shown("Итого 3900,00 ₽")
        tap("Документы")
        shown("ПРИМЕР-001 · Черновик")
    }

    @Test fun newDocumentIsSavedOrCancelled() {
        tap("Новый счёт / предложение")
        tap("Отмена")
        absent("Данные документа")
        // A cancelled new document writes nothing, so the book file still doesn't exist.
        assertEquals(false, bookFile.exists())
        tap("Новый счёт / предложение")
        tap("Сохранить")
        shown("№ 2 · $today")
        tap("Документы")
        shown("2 · Черновик")
        // The new draft has no lines and a zero total.
        shown("0 поз. · $today · 0,00 ₽")
    }

    @Test fun detailsAreSavedAndBadNumberOrDateRefused() {
        tap("ПРИМЕР-001 · Черновик")
        tap("Заказчик, реквизиты и оформление")
        // A blank number is refused, and a date typed in another format gets the same toast;
        // neither attempt writes the file.
        type("Номер", "  ")
        tap("Сохранить")
        toast("Укажите номер и дату ГГГГ-ММ-ДД")
        type("Номер", "А-7")
        type("Дата ГГГГ-ММ-ДД", "15.12.2026")
        tap("Сохранить")
        toast("Укажите номер и дату ГГГГ-ММ-ДД")
        assertEquals(false, bookFile.exists())
        type("Дата ГГГГ-ММ-ДД", "2026-12-01")
        // The buyer is stored in the deskName form, so the line break and extra spaces collapse to
        // single spaces.
        type("Заказчик", "  ООО\n Ромашка ")
        tap("Оплачен")
        tap("Сохранить")
        shown("№ А-7 · 2026-12-01")
        shown("ООО Ромашка\nОплачен")
        val saved = Invoice.read(invoices().getJSONObject(0))
        assertEquals(listOf("А-7", "ООО Ромашка", "Оплачен"), listOf(saved.number, saved.buyer, saved.status))
    }

    @Test fun linesAreAddedEditedAndRemoved() {
        tap("ПРИМЕР-001 · Черновик")
        tap("Добавить позицию")
        type("Услуга / товар", "Монтаж")
        // A quantity of 0 fails the positive rule of deskNumber, and "abc" doesn't parse at all;
        // both give the same toast.
        type("Количество", "0")
        tap("Сохранить")
        toast("Проверьте название, единицу, количество и цену")
        type("Количество", "1,5")
        type("Цена за единицу, ₽", "abc")
        tap("Сохранить")
        toast("Проверьте название, единицу, количество и цену")
        type("Цена за единицу, ₽", "2.333")
        tap("Сохранить")
        // Quantity and price show as typed, with a point. 1.5 × 2.333 = 3.4995 rounds half up to
        // 3,50 ₽, so the total is 3900 + 3,50 = 3903,50.
        shown("1.5 шт × 2.333 ₽ = 3,50 ₽")
        shown("Итого 3903,50 ₽")
        // The third Изменить belongs to the new line, after the two seeded ones.
        compose.onAllNodesWithText("Изменить")[2].performClick()
        type("Услуга / товар", "Монтаж стенда")
        tap("Сохранить")
        shown("Монтаж стенда")
        compose.onAllNodesWithText("Убрать")[0].performClick()
        compose.waitForIdle()
        absent("Подготовка макета")
        // Removing the first seeded line takes 2500 off: 3903,50 − 2500 = 1403,50.
        shown("Итого 1403,50 ₽")
        assertEquals(2, invoices().getJSONObject(0).getJSONArray("lines").length())
    }

    @Test fun copyIsIndependentDraft() {
        tap("ПРИМЕР-001 · Черновик")
        tap("Независимая копия документа")
        shown("№ ПРИМЕР-001-копия · $today")
        // The line is removed from the copy only, and the original keeps its two lines.
        compose.onAllNodesWithText("Убрать")[0].performClick()
        tap("Документы")
        shown("ПРИМЕР-001-копия · Черновик")
        shown("1 поз. · $today · 1400,00 ₽")
        shown("2 поз. · $today · 3900,00 ₽")
        val (original, copy) = (0..1).map { Invoice.read(invoices().getJSONObject(it)) }
        assertNotEquals(original.id, copy.id)
        // After the removal, the copy's first line matches the original's second, yet it has its
        // own id.
        assertNotEquals(original.lines[1].id, copy.lines[0].id)
    }

    @Test fun bookIsKeptAcrossRestart() {
        tap("Новый счёт / предложение")
        tap("Сохранить")
        // With null the file is left as it is, so this checks only the restart.
        restartWith(null)
        shown("2 · Черновик")
    }

    /** An unreadable book: the notice, every change refused, the file kept; its copy is the file itself. */
    @Test fun unreadableBookIsLockedAndKept() {
        // Cut-off JSON can't be parsed, which locks the book.
        restartWith("{\"schema\":1,")
        val bytes = bookFile.readBytes()
        shown("Книга не прочитана.")
        compose.onNodeWithText("Новый счёт / предложение").assertIsNotEnabled()
        tap("ПРИМЕР-001 · Черновик")
        tap("Заказчик, реквизиты и оформление")
        tap("Сохранить")
        toast("Книга недоступна или достигнут лимит 100 документов")
        tap("Копия и помощь")
        tap("Сохранить копию книги")
        val copy = File(compose.activity.cacheDir, "copy.json")
        saveAs(copy)
        // The copy equals the unreadable file byte for byte, and the file itself is unchanged.
        assertArrayEquals(bytes, copy.readBytes())
        assertArrayEquals(bytes, bookFile.readBytes())
    }

    /** A file over 2,000,000 bytes or of another schema locks the book: no save, the file kept. */
    @Test fun overSizeOrOtherSchemaLocksBook() {
        // 2,000,001 spaces is one byte over the limit; the second text parses but names schema 2.
        for (text in listOf(" ".repeat(2000001), "{\"schema\":2,\"invoices\":[]}")) {
            bookFile.writeText(text)
            // The book is built directly, without restarting the activity, so locked and save can
            // be checked.
            val book = DeskBook(compose.activity, ::invoiceSeed)
            assertEquals(true, book.locked)
            // save answers false and leaves the file as it was.
            assertEquals(false, book.save(invoiceSeed()))
            assertEquals(text, bookFile.readText())
        }
    }

    @Test fun damagedEntriesShowNotice() {
        // This JSON parses, but its only entry has a blank number, and that shows the damage
        // notice and disables new documents.
        restartWith("{\"schema\":1,\"freePdfExports\":0,\"invoices\":[{\"id\":\"x\",\"number\":\"\"}]}")
        shown("Данные книги повреждены")
        compose.onNodeWithText("Новый счёт / предложение").assertIsNotEnabled()
    }

    @Test fun failedSaveIsReported() {
        // Puts a non-empty directory at the book's path plus .new; after that, the next save shows
        // the failure notice.
        File(bookFile.path + ".new", "x").mkdirs()
        tap("Новый счёт / предложение")
        tap("Сохранить")
        shown("Не удалось сохранить книгу. Проверьте место на устройстве.")
    }
}
