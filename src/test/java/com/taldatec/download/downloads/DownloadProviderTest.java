/*
 * Inserts one download row through the provider, then rewrites its status column and reads the row
 * back each time through DownloadBase.fromCursor. A new row reads as WAITING; statuses 192, 193
 * and 200 read as DOWNLOADING, PAUSE and FINISH, and 404 reads as FAILED with reason 404.
 */
package com.taldatec.download.downloads;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.taldatec.download.downloads.DownloadBase.TaskStatus;
import com.taldatec.download.downloads.provider.DownloadContract;
import com.taldatec.download.downloads.provider.DownloadProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A provider row read back through DownloadBase.fromCursor at each provider status.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadProviderTest {

    private ContentResolver resolver;

    /**
     * Reads the first row of the query; the cursor is closed in finally even if fromCursor throws.
     */
    private DownloadBase read(Uri row) {
        Cursor cursor = resolver.query(row, null, null, null, null);
        try {
            cursor.moveToFirst();
            return DownloadBase.fromCursor(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Changes only the status column, then reads the whole row back, so each check sees the
     * provider's stored value.
     */
    private DownloadBase withStatus(Uri row, int status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        resolver.update(row, values, null, null);
        return read(row);
    }

    @Test
    public void rowStatusesMapToTaskStatus() {
        Robolectric.setupContentProvider(DownloadProvider.class, DownloadContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("uri", "http://127.0.0.1/a.zip");
        values.put("sourcekey", "videomaterial-1");
        // A column the provider does not know; the insert must still succeed, with the value
        // dropped.
        values.put("http_header_9", "dropped: unknown column");
        Uri inserted = resolver.insert(DownloadContract.Downloads.CONTENT_URI, values);
        // Later reads go through ALL_DOWNLOADS_CONTENT_URI with the id from the insert, not
        // through the returned URI.
        Uri row = ContentUris.withAppendedId(DownloadContract.Downloads.ALL_DOWNLOADS_CONTENT_URI,
                ContentUris.parseId(inserted));

        DownloadBase queued = read(row);
        assertEquals(TaskStatus.WAITING, queued.getBaseStatus());
        assertEquals("videomaterial-1", queued.getSourceKey());
        // The id read back must equal the one parsed from the insert URI.
        assertEquals(ContentUris.parseId(inserted), queued.getId());
        assertEquals(TaskStatus.DOWNLOADING, withStatus(row, 192).getBaseStatus());
        assertEquals(TaskStatus.PAUSE, withStatus(row, 193).getBaseStatus());
        assertEquals(TaskStatus.FINISH, withStatus(row, 200).getBaseStatus());
        DownloadBase failed = withStatus(row, 404);
        assertEquals(TaskStatus.FAILED, failed.getBaseStatus());
        assertEquals(404, failed.reason);
    }
}
