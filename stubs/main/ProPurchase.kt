package store.tastyplay.invoicedesk

import androidx.activity.ComponentActivity
import androidx.annotation.VisibleForTesting

/**
 * STAND-IN for the PRO purchase check. The web shop and its purchase records live outside the app
 * and are not rebuilt here: this stand-in knows of no purchase, so active() answers unpaid. Only a
 * test's own call sets [paid]; no key, setting, build value, date or start does.
 */
class ProPurchase(@Suppress("unused") private val activity: ComponentActivity) {
    fun active(): Boolean = paid

    companion object {
        @VisibleForTesting
        var paid = false
    }
}
