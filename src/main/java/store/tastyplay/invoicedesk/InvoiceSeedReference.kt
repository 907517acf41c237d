/*
 * Wraps invoiceSeed as a zero-argument function object returning a JSONObject.
 */
package store.tastyplay.invoicedesk

import org.json.JSONObject

/** Function reference to [invoiceSeed]. */
internal object InvoiceSeedReference : () -> JSONObject {
    /**
     * Calls invoiceSeed on each invocation, with no caching.
     */
    override fun invoke(): JSONObject = invoiceSeed()
}
