/*
 * Serves files from the app's internal files directory to other apps through content URIs of the
 * form AUTHORITY_STRING plus a relative path. getContentUri builds such a URI for an existing
 * file. openFile and query both resolve the URI through getFile, which rejects any path that
 * resolves outside the files directory. The provider is read-only: insert, update and delete
 * change nothing.
 */
package harmon.ie;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import harmon.ie.core.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HarmonieContentProvider extends ContentProvider {

    public static final String AUTHORITY_STRING = "content://harmon.ie.ent.provider/";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {

        String file = uri.getLastPathSegment();

        return Utils.guessContentTypeFromName(file);

    }

    @Override
    public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
        return new String[] { Utils.guessContentTypeFromName(uri.getLastPathSegment()) };
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

        // The mode argument is ignored, and the descriptor is always opened read-only.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        // A null projection gets a null cursor, not a cursor with default columns.
        if (projection == null) {
            return null;
        }

        File file = getFile(uri);

        MatrixCursor cursor = new MatrixCursor(projection);

        Object[] values = new Object[projection.length];

        for (int i = 0; i < projection.length; i++) {
            // Exactly one row is built. DISPLAY_NAME and TITLE both get the file name, SIZE gets
            // file.length(), and any other requested column is null. For example, a projection of
            // {DISPLAY_NAME, SIZE} on a 2048-byte a.pdf gives the row {"a.pdf", 2048}.
            values[i] = projection[i].equals(OpenableColumns.DISPLAY_NAME) ? file.getName()
                    : projection[i].equals(MediaStore.MediaColumns.TITLE) ? file.getName()
                            : projection[i].equals(OpenableColumns.SIZE) ? file.length() : null;
        }

        cursor.addRow(values);

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are not supported: insert returns null, and update and delete report 0 rows
        // affected.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    public static Uri getContentUri(String fileName) throws FileNotFoundException {

        String appFilesDir = HarmonieApplication.getContext().getFilesDir().getAbsolutePath();

        int prefixIndex = fileName.indexOf(appFilesDir);

        if (prefixIndex != -1) {
            fileName = fileName.substring(prefixIndex + appFilesDir.length());
        }

        File file = new File(appFilesDir, fileName);

        if (!file.exists()) {

            throw new FileNotFoundException(fileName);
        }

        return Uri.parse(AUTHORITY_STRING + fileName);
    }

    private File getFile(Uri uri) {

        File baseDir = HarmonieApplication.getContext().getFilesDir();
        File file = new File(baseDir, uri.getPath());
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Both paths are canonicalized, so ".." segments and symbolic links are resolved
            // before the comparison. Adding the separator keeps a sibling such as files2 from
            // matching a base named files. The exact-equals case lets the files directory itself
            // through.
            if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
                throw new SecurityException("Path is outside the files directory: " + uri.getPath());
            }
        } catch (IOException e) {
            throw new SecurityException("Cannot resolve path: " + uri.getPath());
        }
        return file;
    }

}
