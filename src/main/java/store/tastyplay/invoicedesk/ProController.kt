/*
 * Tracks, for each activity, whether the PRO offer is open, and draws the app's frame around it.
 * The flag lives in a companion map rather than in a controller, so any ProController made for the
 * same activity sees it. ProShell creates a fresh controller on each composition in which the
 * offer is open.
 */
package store.tastyplay.invoicedesk

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import java.util.WeakHashMap

/**
 * The PRO offer of one activity. show() marks it open and bumps ProUi.revision, so ProShell
 * draws it.
 */
class ProController(private val activity: ComponentActivity) {
    fun show() {
        open[activity] = true
        ProUi.revision++
    }

    fun close() {
        open.remove(activity)
        ProUi.revision++
    }

    /**
     * Opens the web shop outside the app.
     */
    fun buy() {
        // Without COMMERCE_READY the call does nothing, which matches the disabled Buy button.
        if (BuildConfig.COMMERCE_READY) activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.COMMERCE_URL)))
    }

    companion object {
        // Weak keys, so a destroyed activity isn't kept by an offer left open.
        private val open = WeakHashMap<ComponentActivity, Boolean>()

        /**
         * An activity missing from the map counts as closed, since close removes the entry instead
         * of storing false.
         */
        fun isOpen(activity: ComponentActivity) = open[activity] == true
    }
}

/**
 * The app's frame: its Material theme around the content, and the PRO offer while it is open.
 */
@Composable
fun ProShell(content: @Composable () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    // The value is not used. Reading it ties this composable to ProUi.revision, which show and
    // close change, because Compose does not observe the open map.
    ProUi.revision
    MaterialTheme {
        Surface {
            content()
            // The offer is drawn after the content in the same Surface. Dismissing it by an
            // outside tap or by back closes it, like Закрыть.
            if (ProController.isOpen(activity)) {
                val controller = ProController(activity)
                AlertDialog(
                    onDismissRequest = controller::close,
                    confirmButton = { TextButton(controller::buy, enabled = BuildConfig.COMMERCE_READY) { Text("Купить за ${BuildConfig.PRO_PRICE_RUB} ₽") } },
                    dismissButton = { TextButton(controller::close) { Text("Закрыть") } },
                    title = { Text(BuildConfig.PRO_NAME) },
                    text = { Text("${BuildConfig.PRO_VALUE_LONG}\n\n${BuildConfig.PRO_PRICE_RUB} ₽, оплата в интернет-магазине.") },
                )
            }
        }
    }
}
