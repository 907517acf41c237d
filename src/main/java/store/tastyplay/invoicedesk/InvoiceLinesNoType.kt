package store.tastyplay.invoicedesk

/** Default LazyList content type for invoice-line rows: none. */
internal object InvoiceLinesNoType : (Any?) -> Nothing? {
    /**
     * Every line gets null, so all line rows share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
