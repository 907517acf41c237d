package store.tastyplay.invoicedesk

/** Default LazyList content type for invoice rows: none. */
internal object InvoiceItemsNoType : (Any?) -> Nothing? {
    /**
     * Every row gets null, so all invoice rows share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
