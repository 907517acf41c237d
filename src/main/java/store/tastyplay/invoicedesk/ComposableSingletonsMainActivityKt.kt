package store.tastyplay.invoicedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object `ComposableSingletons$MainActivityKt` {

    internal val `lambda$1130059038`: @Composable () -> Unit = {
        InvoiceApp()
    }

    /**
     * Hands ProShell the stored InvoiceApp lambda instead of creating a new one each time.
     */
    internal val `lambda$-366332370`: @Composable () -> Unit = {
        ProShell(`lambda$1130059038`)
    }

    /**
     * Labels for Documents, Copy and help, Edit and Remove.
     */
    internal val `lambda$-470588337`: @Composable RowScope.() -> Unit = {
        Text(text = "Документы")
    }

    internal val `lambda$649887366`: @Composable RowScope.() -> Unit = {
        Text(text = "Копия и помощь")
    }

    internal val `lambda$-1586429593`: @Composable RowScope.() -> Unit = {
        Text(text = "Изменить")
    }

    internal val `lambda$596819678`: @Composable RowScope.() -> Unit = {
        Text(text = "Убрать")
    }
}
