/*
 * DeskForm passes these as the content of its confirm and cancel buttons, so every form shows the
 * same two Russian labels.
 */
package store.tastyplay.invoicedesk

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Save and Cancel labels, each kept as one shared composable lambda.
 */
object DeskKitComposables {

    internal val saveLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Сохранить")
    }

    internal val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }
}
