/*
 * STAND-IN (test and example side only): the Facebook app's InstallReferrerProvider, a host app
 * this repository can't have. It answers the row it was given for its app id; other ids get none.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

public class FacebookAppStandIn extends ContentProvider {
    public static final String AUTHORITY = "com.facebook.katana.provider.InstallReferrerProvider";
    private String appId;
    private Object[] row;

    public void setRow(String appId, String installReferrer, int isCt, long actualTimestamp) {
        this.appId = appId;
        this.row = new Object[]{installReferrer, isCt, actualTimestamp};
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"install_referrer", "is_ct", "actual_timestamp"});
        if (row != null && uri.getLastPathSegment() != null && uri.getLastPathSegment().equals(appId)) {
            cursor.addRow(row);
        }
        return cursor;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
