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
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
    private val files = HashMap<Long, File>()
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
        files[id] = file
        return ContentUris.withAppendedId(Uri.parse("content://media/external/file"), id)
    }

    @Synchronized
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = uri.lastPathSegment?.toLongOrNull()?.let { files[it] }
            ?: throw FileNotFoundException("no media row for $uri")
        // Android truncates on "w" and "wt"; Robolectric's ParcelFileDescriptor does not, so do it here.
        if (mode == "w" || "t" in mode) file.writeBytes(ByteArray(0))
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?,
        selectionArgs: Array<out String>?, sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
