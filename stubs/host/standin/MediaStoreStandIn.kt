// Host stand-in for tests and runs (not app code): a MediaStore provider for authority "media", which
// Robolectric lacks. insert makes the file <external storage>/RELATIVE_PATH/DISPLAY_NAME (the first segment
// through Environment.getExternalStoragePublicDirectory, as the app names it) and returns
// content://media/external/file/<n>; openFile opens that file. Register it with
// Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media").
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
    private class Row(val file: File, val mimeType: String?, val relativePath: String)

    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L

    override fun onCreate(): Boolean = true

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        val relativePath = values?.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: Environment.DIRECTORY_DOWNLOADS
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file_$id"
        // <external storage>/Download/x via getExternalStoragePublicDirectory("Download"), the folder the app
        // itself names (under Robolectric it differs from getExternalStorageDirectory()/Download).
        val segments = relativePath.split("/").filter { it.isNotEmpty() }.ifEmpty { listOf(Environment.DIRECTORY_DOWNLOADS) }
        val top = Environment.getExternalStoragePublicDirectory(segments[0])
        val file = File(File(top, segments.drop(1).joinToString("/")), name)
        file.parentFile?.mkdirs()
        file.writeBytes(ByteArray(0)) // a new row is a new, empty file (an older one of the same name is replaced)
        rows[id] = Row(file, values?.getAsString(MediaStore.MediaColumns.MIME_TYPE), relativePath.trimEnd('/') + "/")
        return ContentUris.withAppendedId(Uri.parse("content://media/external/file"), id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = row(uri) ?: throw FileNotFoundException("no media row for $uri")
        // Android truncates on "w" and "wt"; Robolectric's ParcelFileDescriptor does not, so do it here.
        if (mode == "w" || "t" in mode) row.file.writeBytes(ByteArray(0))
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
    }

    @Synchronized
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val columns = projection ?: arrayOf(
            MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.SIZE,
        )
        val cursor = MatrixCursor(columns)
        val ids = if (isItem(uri)) listOf(ContentUris.parseId(uri)) else rows.keys.toList()
        for (id in ids) {
            val row = rows[id] ?: continue
            cursor.addRow(columns.map { column ->
                when (column) {
                    MediaStore.MediaColumns._ID -> id
                    MediaStore.MediaColumns.DATA -> row.file.path
                    MediaStore.MediaColumns.DISPLAY_NAME -> row.file.name
                    MediaStore.MediaColumns.MIME_TYPE -> row.mimeType
                    MediaStore.MediaColumns.RELATIVE_PATH -> row.relativePath
                    MediaStore.MediaColumns.SIZE -> row.file.length()
                    else -> null
                }
            })
        }
        return cursor
    }

    @Synchronized
    override fun getType(uri: Uri): String? = row(uri)?.mimeType

    @Synchronized
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val id = if (isItem(uri)) ContentUris.parseId(uri) else return 0
        val row = rows.remove(id) ?: return 0
        row.file.delete()
        return 1
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    private fun isItem(uri: Uri): Boolean = uri.lastPathSegment?.toLongOrNull() != null

    @Synchronized
    private fun row(uri: Uri): Row? = if (isItem(uri)) rows[ContentUris.parseId(uri)] else null
}
