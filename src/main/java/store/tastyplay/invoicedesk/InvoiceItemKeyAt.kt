package store.tastyplay.invoicedesk

/**
 * LazyList key for the invoice row at an index.
 */
internal class InvoiceItemKeyAt(
    /**
     * Projects one invoice row into its LazyList key.
     */
    private val key: (Invoice) -> Any,

    /**
     * Invoice rows captured at LazyList composition time.
     */
    private val items: List<Invoice>
) : (Int) -> Any {
    /**
     * The index must lie within items; keys must be unique across rows.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
