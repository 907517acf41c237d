package store.tastyplay.invoicedesk

/**
 * LazyList content type for the invoice row at an index.
 */
internal class InvoiceItemTypeAt(
    /**
     * Classifies one invoice row for LazyList composition reuse.
     */
    private val contentType: (Invoice) -> Any?,

    /**
     * Invoice rows captured at LazyList composition time.
     */
    private val items: List<Invoice>
) : (Int) -> Any? {
    /**
     * Rows with equal types may reuse each other's composition; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
