package store.tastyplay.invoicedesk

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
  /**
   * Installed before setContent, so guard and show find this activity's controller from the first
   * composition.
   */
  override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); ProUi.install(this); setContent { App() } }
}
