/*
 * Carries output file name, MIME type, bytes and after-save callback.
 */
package store.tastyplay.invoicedesk

data class DeskOutput(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    val afterSaved: () -> Unit = {},
)
