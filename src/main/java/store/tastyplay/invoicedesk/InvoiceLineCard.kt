package store.tastyplay.invoicedesk

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * Card surface for one invoice-line row.
 *
 * LazyList passes the row scope and index. This class renders the line at
 * that index as a card.
 */
internal class InvoiceLineCard(
    /**
     * Invoice lines captured at LazyList composition time.
     */
    private val items: List<InvoiceLine>,

    /**
     * The parsed invoice list, passed through to the row content.
     */
    private val parsed: Result<List<Invoice>>,

    /**
     * Shared desk book passed through to the row content.
     */
    private val book: DeskBook,

    /**
     * Context passed through to the row content.
     */
    private val context: Context,

    /**
     * Invoice list passed through to the row content.
     */
    private val invoices: List<Invoice>,

    /**
     * Invoice whose lines are being edited.
     */
    private val current: Invoice,

    /**
     * Shared state holding the line currently being edited.
     */
    private val editingLineState: MutableState<InvoiceLine?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from LazyList and must lie within the captured items.
        val line = items[index]
        // The card itself has no click handler; editing goes through editingLineState inside the
        // content, which is rebuilt on every recomposition rather than remembered.
        Card(
            modifier = Modifier.fillMaxWidth(),
            content = invoiceLineContent(line, parsed, book, context, invoices, current, editingLineState)
        )
    }
}
