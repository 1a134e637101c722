// Stand-in for androidx.core's FileProvider (androidx.core can't be had here): shares app files as
// content://AUTHORITY/NAME/RELATIVE/PATH. The roots come from the provider's
// android.support.FILE_PROVIDER_PATHS meta-data XML in the manifest (files-path, cache-path,
// external-files-path, each with name and path);
// getUriForFile picks the longest root holding the file and refuses a file outside them all. The
// provider serves such a Uri: openFile opens the file, getType guesses the MIME type from its name,
// query gives its display name and size; insert, update and delete are refused.
package androidx.core.content

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLConnection
import org.xmlpull.v1.XmlPullParser

/**
 * Unlike androidx FileProvider, which on attach refuses a provider that is exported or does not
 * grant URI permissions, this stub makes no such check.
 */
open class FileProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val file = fileFor(uri)
        val cols = (projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
        return MatrixCursor(cols.toTypedArray(), 1).apply {
            addRow(cols.map { if (it == OpenableColumns.DISPLAY_NAME) file.name else file.length() })
        }
    }

    override fun getType(uri: Uri): String {
        val name = fileFor(uri).name
        // Tries URLConnection's guess by file name before falling back to
        // application/octet-stream, a step androidx FileProvider does not take.
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("No external inserts")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int =
        throw UnsupportedOperationException("No external updates")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException("No external deletes")

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode))

    private fun fileFor(uri: Uri): File {
        val parts = (uri.encodedPath ?: "").removePrefix("/")
        val root = rootsFor(requireNotNull(context), requireNotNull(uri.authority))[Uri.decode(parts.substringBefore('/'))]
            ?: throw IllegalArgumentException("Unable to find configured root for $uri")
        val file = File(root, Uri.decode(parts.substringAfter('/', ""))).canonicalFile
        if (!root.holds(file.path)) throw SecurityException("Resolved path jumped beyond configured root")
        return file
    }

    companion object {
        private const val META = "android.support.FILE_PROVIDER_PATHS"

        @JvmStatic
        fun getUriForFile(context: Context, authority: String, file: File): Uri {
            val path = file.canonicalPath
            val (name, root) = rootsFor(context, authority).entries
                .filter { it.value.holds(path) }
                .maxByOrNull { it.value.path.length }
                ?.let { it.key to it.value } ?: throw IllegalArgumentException("Failed to find configured root that contains $path")
            val rel = path.substring(root.path.length).trimStart(File.separatorChar)
            return Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(name) + "/" + Uri.encode(rel, "/")).build()
        }

        /** [path] is this folder or lies inside it. */
        private fun File.holds(path: String) = path == this.path || path.startsWith(this.path + File.separator)

        private fun rootsFor(context: Context, authority: String): Map<String, File> {
            val pm = context.packageManager
            val info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA)
                ?: throw IllegalArgumentException("Couldn't find meta-data for provider with authority $authority")
            val xml = info.loadXmlMetaData(pm, META) ?: throw IllegalArgumentException("Missing $META meta-data")
            val roots = LinkedHashMap<String, File>()
            xml.use {
                while (xml.next() != XmlPullParser.END_DOCUMENT) {
                    if (xml.eventType != XmlPullParser.START_TAG) continue
                    // Only these three tags become roots. androidx FileProvider also accepts
                    // root-path, external-path, external-cache-path and external-media-path, which
                    // this stub skips.
                    val base = when (xml.name) {
                        "files-path" -> context.filesDir
                        "cache-path" -> context.cacheDir
                        "external-files-path" -> context.getExternalFilesDir(null)
                        else -> null
                    } ?: continue
                    val name = xml.getAttributeValue(null, "name")
                    require(!name.isNullOrEmpty()) { "Name must not be empty" }
                    roots[name] = File(base, xml.getAttributeValue(null, "path") ?: "").canonicalFile
                }
            }
            return roots
        }
    }
}
