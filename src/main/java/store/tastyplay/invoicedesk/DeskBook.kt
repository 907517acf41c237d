/*
 * Keeps one JSON document in app storage through AtomicFile, loading it once at construction and
 * exposing it, with an error message, as Compose state. Loads accept at most 2,000,000 bytes and
 * require schema 1; when neither the file nor its backup exists, seed() supplies the document.
 * save writes atomically and only then updates document, while copy and backup hand out detached
 * data.
 */
package store.tastyplay.invoicedesk

import android.content.Context
import android.util.AtomicFile
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class DeskBook(
    private val context: Context,
    seed: () -> JSONObject,
) {
    private val atomic = AtomicFile(File(context.filesDir, "desk-book-v1.json"))

    // A read failure keeps the original file untouched and locks the book against writes.
    private val loaded = runCatching {
        // The book counts as new only when both the base file and its ".bak" are absent, since
        // openRead can recover from the backup.
        if (!atomic.baseFile.exists() && !File("${atomic.baseFile.path}.bak").exists()) return@runCatching null
        atomic.openRead().use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) break
                // Checked before writing: 1,999,000 bytes buffered plus an 8,192-byte read fails
                // the load.
                require(output.size() + read <= 2000000)
                output.write(buffer, 0, read)
            }
            JSONObject(output.toString(Charsets.UTF_8.name()))
                .also { require(it.getInt("schema") == 1) }
        }
    }
    val locked = loaded.isFailure
    var document by mutableStateOf(loaded.getOrNull() ?: seed())
        private set
    var error by mutableStateOf(
        if (locked) {
            "Книга не прочитана. Исходный файл сохранён; изменения заблокированы. Сохраните копию и напишите в поддержку."
        } else {
            ""
        },
    )
        private set

    fun save(value: JSONObject): Boolean {
        if (locked) return false
        val saved = runCatching {
            require(value.getInt("schema") == 1)
            val bytes = value.toString(2).toByteArray(Charsets.UTF_8)
            require(bytes.size <= 2000000)
            var out: FileOutputStream? = null
            try {
                out = atomic.startWrite()
                out.write(bytes)
                atomic.finishWrite(out)
            } catch (cause: Exception) {
                // failWrite drops the partial file so the previous book stays; rethrowing lets
                // runCatching report failure.
                out?.let(atomic::failWrite)
                throw cause
            }
        }
        if (saved.isFailure) {
            error = "Не удалось сохранить книгу. Проверьте место на устройстве."
            return false
        }
        // A fresh parse, so later edits to value never change document.
        document = JSONObject(value.toString())
        error = ""
        return true
    }

    fun copy(): JSONObject = JSONObject(document.toString())
    /**
     * When locked, exports the raw stored bytes rather than the seeded document.
     */
    fun backup(): ByteArray = if (locked) atomic.openRead().use { stream ->
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        while (true) {
            val read = stream.read(buffer)
            if (read < 0) break
            require(out.size() + read <= 2000000)
            out.write(buffer, 0, read)
        }
        out.toByteArray()
    } else document.toString(2).toByteArray(Charsets.UTF_8)
}
