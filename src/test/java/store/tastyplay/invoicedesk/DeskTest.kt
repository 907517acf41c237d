/*
 * A base for the UI tests: each test starts MainActivity under Robolectric, acts through taps and
 * typing found by their visible text, reads the book file from the activity's files directory, and
 * answers the system save dialog by hand. Subclasses hold the tests. After each test the static
 * paid flag is cleared, so a test that sets PRO as paid doesn't carry that into the next.
 */
package store.tastyplay.invoicedesk

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.LocalDate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** MainActivity on a tall screen, so that every row of a document is composed, with the taps a user makes. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1600dp")
abstract class DeskTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    val today = LocalDate.now().toString()
    /**
     * This is a getter, so each use goes through the current compose.activity, including after a
     * recreate.
     */
    val bookFile get() = File(compose.activity.filesDir, "desk-book-v1.json")

    @After fun unpay() { ProPurchase.paid = false }

    /**
     * tap waits for idle so the UI has settled before the next check; type does not wait.
     */
    fun tap(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }
    fun type(label: String, text: String) { compose.onNodeWithText(label).performTextReplacement(text) }
    /**
     * shown and absent match substrings, so a row can be found by part of its text.
     */
    fun shown(text: String) { compose.onNodeWithText(text, substring = true).assertExists() }
    fun absent(text: String) { compose.onNodeWithText(text, substring = true).assertDoesNotExist() }
    /**
     * The latest toast must match exactly. The reset means a later check can't see this toast
     * again.
     */
    fun toast(text: String) { assertEquals(text, ShadowToast.getTextOfLatestToast()); ShadowToast.reset() }
    fun invoices() = JSONObject(bookFile.readText()).getJSONArray("invoices")

    /** Answers the system's save dialog: the file picked, or null for a cancel. Gives the dialog's file name. */
    fun saveAs(file: File?): String {
        // Takes the next activity started for a result and asserts that it is the create-document
        // dialog. It then delivers RESULT_OK with the file's uri, or RESULT_CANCELED with no data.
        // The title extra it returns is the name the exporter launched with.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.action)
        shadowOf(compose.activity).receiveResult(started.intent, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, file?.let { Intent().setData(Uri.fromFile(it)) })
        compose.waitForIdle()
        return started.intent.getStringExtra(Intent.EXTRA_TITLE)!!
    }

    /** Replaces the book file and starts the activity anew, as after a restart. */
    fun restartWith(text: String?) {
        if (text != null) bookFile.writeText(text)
        // recreate rebuilds the activity, so the app reads the book file again.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
    }
}
