/*
 * Resolves a Uri to a file path in two steps: document Uris from the external storage, downloads
 * and media providers are first mapped, then a content Uri is looked up in the DATA column through
 * the content resolver, while a file Uri gives its own path.
 */
package com.renroria.base.utils

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import java.net.URISyntaxException

object PathUtil {

    /**
     * Returns the file system path behind a file, media or document Uri, or null when it has none
     * that can be read (or the context or Uri is null).
     */
    @JvmStatic
    @Throws(URISyntaxException::class)
    fun getPath(context: Context?, uri: Uri?): String? {
        if (context == null || uri == null) {
            return null
        }

        var contentUri: Uri = uri
        var selection: String? = null
        var selectionArgs: Array<String>? = null

        if (DocumentsContract.isDocumentUri(context, uri)) {
            val documentId = DocumentsContract.getDocumentId(uri)
            // Document ids have the form type:rest; for example primary:Music/a.mp3 splits into
            // primary and Music/a.mp3, giving the storage directory plus /Music/a.mp3.
            val split = documentId.split(":")
            // A document Uri of any other authority keeps contentUri unchanged and goes on to the
            // plain content query below.
            when (uri.authority) {
                "com.android.externalstorage.documents" -> {
                    return if (split.size > 1) {
                        Environment.getExternalStorageDirectory().toString() + "/" + split[1]
                    } else null
                }
                "com.android.providers.downloads.documents" -> {
                    // A downloads id that is not a plain number gives null instead of a query.
                    val id = documentId.toLongOrNull() ?: return null
                    contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), id)
                }
                "com.android.providers.media.documents" -> {
                    // The first part picks the media table and the second part is the row id; any
                    // other type gives null.
                    contentUri = when (split[0]) {
                        "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        else -> return null
                    }
                    selection = "_id=?"
                    selectionArgs = arrayOf(if (split.size > 1) split[1] else "")
                }
            }
        }

        if ("content".equals(contentUri.scheme, ignoreCase = true)) {
            val projection = arrayOf(MediaStore.Images.Media.DATA)
            try {
                // use closes the cursor also on the early return inside it; a null cursor skips
                // the lookup.
                context.contentResolver.query(contentUri, projection, selection, selectionArgs, null)?.use { cursor ->
                    val column = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                    // A missing DATA column or an empty cursor leaves the method to return null.
                    if (column >= 0 && cursor.moveToFirst()) {
                        return cursor.getString(column)
                    }
                }
            } catch (e: Exception) {
                // A failing query is only logged and also ends in null.
                e.printStackTrace()
            }
        } else if ("file".equals(contentUri.scheme, ignoreCase = true)) {
            return contentUri.path
        }

        return null
    }
}
