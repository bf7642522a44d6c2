package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Stand-in for the phone's media store (Robolectric serves none): scanning a file gives it a content
 * URI that resolves back to its path, one per path; queries and deletes select files still on
 * storage by that URI's number or by their path (_data = ? or _data like ?).
 */
public class FakeMediaStore extends ContentProvider {
    private final ArrayList<String> paths = new ArrayList<String>();

    /** A scan: the file's entry, new unless the file was scanned before. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!paths.contains(arg)) {
            paths.add(arg);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + paths.indexOf(arg)));
        return out;
    }

    /** Whether file i is on storage and one the URI and the selection name. */
    private boolean selected(int i, Uri uri, String selection, String[] args) {
        String last = uri.getLastPathSegment();
        if (paths.get(i) == null || !new File(paths.get(i)).exists() || last.matches("\\d+") && Integer.parseInt(last) != i) {
            return false;
        }
        if (selection == null) {
            return true;
        }
        String path = paths.get(i);
        return selection.contains(" like ") ? path.matches(Pattern.quote(args[0]).replace("%", "\\E.*\\Q")) : path.equals(args[0]);
    }

    /** The files selected; the columns asked for, as a media store has them. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = 0; i < paths.size(); i++) {
            if (!selected(i, uri, selection, args)) {
                continue;
            }
            File file = new File(paths.get(i));
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++) {
                String column = projection[c];
                row[c] = column.equals(MediaStore.MediaColumns._ID) ? (Object) i
                        : column.equals(MediaStore.MediaColumns.DATA) ? file.getPath()
                        : column.equals(MediaStore.MediaColumns.DISPLAY_NAME) ? file.getName()
                        : column.equals(MediaStore.MediaColumns.SIZE) ? (Object) file.length()
                        : column.equals(MediaStore.MediaColumns.DATE_MODIFIED) ? (Object) (file.lastModified() / 1000) : 0;
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = 0;
        for (int i = 0; i < paths.size(); i++) {
            if (selected(i, uri, selection, args)) {
                paths.set(i, null);
                count++;
            }
        }
        return count;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
