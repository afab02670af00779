package ir.jalnomex.mp3cutter.utils

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

object FileUtils {
    /**
     * The file path behind uri: a file address as it is, a media store or media document address
     * through the media store's data column.
     */
    fun getPath(context: Context, uri: Uri): String {
        if (uri.scheme == "file") {
            return uri.path!!
        }
        var contentUri = uri
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        if (uri.authority == "com.android.providers.media.documents") {
            // a document id such as "audio:12"; the files table holds every media type
            contentUri = MediaStore.Files.getContentUri("external")
            selection = MediaStore.MediaColumns._ID + " = ?"
            selectionArgs = arrayOf(DocumentsContract.getDocumentId(uri).substringAfter(":"))
        }
        context.contentResolver.query(contentUri, arrayOf(MediaStore.MediaColumns.DATA), selection,
                selectionArgs, null)!!.use { cursor ->
            cursor.moveToFirst()
            return cursor.getString(0)
        }
    }
}
