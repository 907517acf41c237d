package store.tastyplay.invoicedesk

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Card surface for one invoice row.
 *
 * LazyList passes the row scope and index. This class renders the invoice at
 * that index as a card and forwards taps to the shared selected-invoice state.
 */
internal class InvoiceItemCard(
    /**
     * Invoices captured at LazyList composition time.
     */
    private val items: List<Invoice>,

    /**
     * Shared selected-invoice state.
     */
    private val selectedState: MutableState<Invoice?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from LazyList and must lie within the captured items.
        val invoice = items[index]
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = remember(invoice) { invoiceClick(invoice, selectedState) }),
            content = invoiceContent(invoice)
        )
    }
}
