/*
 * Keeps one ProController per activity in a concurrent map, added by install and removed by
 * release. guard runs an action only while ProPurchase reports active. Otherwise it shows a toast
 * and asks that activity's controller to show itself.
 */
package store.tastyplay.invoicedesk

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    /**
     * Backed by Compose int state, so composables that read it recompose when it changes.
     */
    var revision by mutableIntStateOf(0)

    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    fun install(activity: ComponentActivity) {
        // An activity that already has a controller keeps it.
        if (!controllers.containsKey(activity)) controllers[activity] = ProController(activity)
    }

    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    fun show(activity: ComponentActivity) {
        // Does nothing for an activity that has no controller, such as one already released.
        controllers[activity]?.show()
    }

    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        if (ProPurchase(activity).active()) action()
        else { Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show(); show(activity) }
    }

}
