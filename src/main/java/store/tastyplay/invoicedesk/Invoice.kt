/*
 * Holds an invoice with all its fields as strings, sums its lines into a total, and converts to
 * and from the JSON form kept in the book. read builds the invoice and its lines from JSON, then
 * throws if any length, date, status or line-count rule is broken.
 */
package store.tastyplay.invoicedesk

import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

data class Invoice(
    val id: String,
    val number: String,
    val day: String,
    val buyer: String,
    val seller: String,
    val status: String,
    val note: String,
    val lines: List<InvoiceLine>
) {
    /**
     * Adds line totals that are already rounded, so lines of 2500.00 and 1400.00 give 3900.00; an
     * invoice with no lines totals zero.
     */
    fun total(): BigDecimal = lines.fold(BigDecimal.ZERO) { sum, line -> sum + line.total() }
    fun json(): JSONObject = JSONObject()
        .put("id", id).put("number", number).put("day", day).put("buyer", buyer)
        .put("seller", seller).put("status", status).put("note", note)
        .put("lines", JSONArray().also { array -> lines.forEach { array.put(it.json()) } })
    companion object {
        fun read(j: JSONObject): Invoice {
            require(j.getJSONArray("lines").length() <= 200)
            val invoice = Invoice(j.getString("id"), j.getString("number"), j.getString("day"), j.getString("buyer"), j.getString("seller"), j.getString("status"), j.getString("note"), j.getJSONArray("lines").let { array -> List(array.length()) { InvoiceLine.read(array.getJSONObject(it)) } })
            require(invoice.number.isNotBlank() && invoice.number.length <= 60 && invoice.buyer.length <= 120 && invoice.seller.length <= 1200 && invoice.note.length <= 1200)
            // LocalDate.parse throws on text that is not an ISO yyyy-MM-dd date, and that throw is
            // what rejects a bad day. The status must be one of the three values the form offers.
            require(LocalDate.parse(invoice.day) != null && invoice.status in listOf("Черновик", "Отправлен", "Оплачен"))
            return invoice
        }
    }
}
