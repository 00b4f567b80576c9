package com.example.servicejar;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test stand-in for the host's download manager as a device with the older storage has it: a
 * request's public folder lies under external storage whatever its name, and a query's cursor
 * gives each download's local file name from its destination.
 */
@Implements(DownloadManager.class)
public class OldStorageDownloadManager extends ShadowDownloadManager {

    /** A device's download ids are row ids, which start at 1: id 0 is passed over. */
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        // Calling again rather than returning 0 means callers never get id 0.
        return id > 0 ? id : enqueue(request);
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor cursor = new MatrixCursor(
                new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_LOCAL_FILENAME});
        // Query has no getter for its ids, so they are read from its field. Ids with no request
        // are left out of the cursor.
        for (long id : (long[]) ReflectionHelpers.getField(query, "mIds")) {
            DownloadManager.Request request = getRequest(id);
            if (request != null) {
                cursor.addRow(new Object[] {id, destination(request).getPath()});
            }
        }
        return cursor;
    }

    static File destination(DownloadManager.Request request) {
        // Turns the request's destination Uri into a File by its path.
        return new File(((ShadowRequest) Shadow.extract(request)).getDestination().getPath());
    }

    @Implements(DownloadManager.Request.class)
    public static class Request extends ShadowDownloadManager.ShadowRequest {

        @RealObject DownloadManager.Request request;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
            // The folder is named by dirType exactly as given, under external storage. The result
            // of mkdirs is not checked, so an existing folder is fine.
            File dir = new File(Environment.getExternalStorageDirectory(), dirType);
            dir.mkdirs();
            setDestinationFromBase(dir, subPath);
            // Returns the real request so builder calls can still be chained.
            return request;
        }
    }
}
