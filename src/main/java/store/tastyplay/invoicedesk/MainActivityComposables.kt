/*
 * Holds the app's top content and four button labels as lambda objects made once, so every
 * composition passes the same instance. activityContent wraps InvoiceApp in ProShell, which adds
 * the theme and, while it is open, the PRO offer.
 */
package store.tastyplay.invoicedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object MainActivityComposables {

    internal val invoiceApp: @Composable () -> Unit = {
        InvoiceApp()
    }

    /**
     * Hands ProShell the stored InvoiceApp lambda instead of creating a new one each time.
     */
    internal val activityContent: @Composable () -> Unit = {
        ProShell(invoiceApp)
    }

    /**
     * Labels for Documents, Copy and help, Edit and Remove.
     */
    internal val documentsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Документы")
    }

    internal val copyAndHelpLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Копия и помощь")
    }

    internal val editLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Изменить")
    }

    internal val removeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Убрать")
    }
}
