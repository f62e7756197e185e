/*
 * Resolves a picked uri into a local file path and a MIME type. A file uri is used as it is. A
 * content uri is copied into an "imports" folder under the app's external files directory, named
 * from the provider's display name or from a timestamp plus the type's extension.
 */
package files;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Turns a document that a picker returned into a file path that can be sent. */
public final class FilePathUtil {
    private FilePathUtil() {
    }

    /** The document's MIME type, or null. */
    public static String getDocumentType(Context context, Uri uri) {
        // A file uri's type comes from its extension, and any other scheme asks the content
        // resolver.
        return "file".equals(uri.getScheme())
                ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
                : context.getContentResolver().getType(uri);
    }

    /**
     * A file's own path; a content document is copied into the app's files under its display
     * name, with the extension its type gives when the name has none. Null when it cannot be read.
     */
    public static String getPath(Context context, Uri uri, String docType) {
        // A file uri's own path is returned with no copy.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String name = null;
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Log.w("FilePathUtil", "no name for " + uri);
        }
        // The fallback name is "import_" plus the current milliseconds, with the extension mapped
        // from docType when one is known, for example ".pdf" for application/pdf.
        if (name == null) {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(docType);
            name = "import_" + System.currentTimeMillis() + (extension == null ? "" : "." + extension);
        }
        File directory = new File(context.getExternalFilesDir(null), "imports");
        // Keeping only the last path element keeps a display name containing slashes inside the
        // imports folder. A file with the same name is overwritten.
        File file = new File(directory, new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // The folder is created only after the source has opened.
            directory.mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                }
            }
            return file.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            // Any read, copy or provider failure yields null, and a partly written file may
            // remain.
            return null;
        }
    }
}
