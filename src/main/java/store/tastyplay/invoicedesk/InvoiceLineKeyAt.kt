package store.tastyplay.invoicedesk

/** LazyList key for the invoice line at an index. */
internal class InvoiceLineKeyAt(private val key: (InvoiceLine) -> Any, private val items: List<InvoiceLine>) : (Int) -> Any {
    /**
     * The index must lie within items; keys must be unique across lines.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
