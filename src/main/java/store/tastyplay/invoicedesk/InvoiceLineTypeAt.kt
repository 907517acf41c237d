package store.tastyplay.invoicedesk

/** LazyList content type for the invoice line at an index. */
internal class InvoiceLineTypeAt(private val contentType: (InvoiceLine) -> Any?, private val items: List<InvoiceLine>) : (Int) -> Any? {
    /**
     * Lines with equal types may reuse each other's composition.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
