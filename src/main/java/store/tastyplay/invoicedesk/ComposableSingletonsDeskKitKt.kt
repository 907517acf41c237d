package store.tastyplay.invoicedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Save and Cancel labels, each kept as one shared composable lambda.
 */
object `ComposableSingletons$DeskKitKt` {

    internal val `lambda$217584898`: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить")
    }

    internal val `lambda$-327287676`: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }
}
