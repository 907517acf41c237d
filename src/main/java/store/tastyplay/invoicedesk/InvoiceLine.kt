/*
 * Stores one invoice line with every field as a string. read rejects a bad name, unit, quantity or
 * price, and total multiplies quantity by price.
 */
package store.tastyplay.invoicedesk

import java.math.BigDecimal
import java.math.RoundingMode
import org.json.JSONObject

data class InvoiceLine(val id: String, val name: String, val quantity: String, val unit: String, val price: String) {
    /**
     * Rounds half up to two places, so quantity 1.5 at price 0.333 gives 0.4995, which becomes
     * 0.50.
     */
    fun total(): BigDecimal = BigDecimal(quantity).multiply(BigDecimal(price)).setScale(2, RoundingMode.HALF_UP)
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("quantity", quantity).put("unit", unit).put("price", price)
    companion object { fun read(j: JSONObject): InvoiceLine = InvoiceLine(j.getString("id"), j.getString("name"), j.getString("quantity"), j.getString("unit"), j.getString("price")).also {
        require(it.name.isNotBlank() && it.name.length <= 120 && it.unit.length in 1..20 && deskNumber(it.quantity, true) != null && deskNumber(it.price) != null)
    } }
}
