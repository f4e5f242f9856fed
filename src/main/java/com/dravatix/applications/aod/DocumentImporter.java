/*
 * Copies a document the user picks with the system file picker into a local file, in two steps.
 * importFile records the target file and callback and launches the picker. The hosting activity
 * must pass its activity results to handleActivityResult, which copies the chosen stream and
 * reports through the callback. The pending target and callback are the state shared between the
 * two calls. finish clears both before reporting, so each request reports at most once.
 */
package com.dravatix.applications.aod;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user pick a document through the system file picker and copies it into a local file.
 */
public final class DocumentImporter
{
    /**
     * Receives one of the two outcomes for a request made through importFile.
     */
    public interface ImportCallback
    {
        void onSuccess();

        void onError(String message);
    }

    private final Activity act;
    private final int requestCode;
    /**
     * Set by importFile and cleared by finish; null means no import is waiting for a result.
     */
    private File pendingTarget;
    private ImportCallback pendingCallback;

    public DocumentImporter(Activity act, int requestCode)
    {
        this.act = act;
        this.requestCode = requestCode;
    }

    /** Opens the file picker; the chosen document is copied to dirPath/fileName. A null mime takes any file. */
    public void importFile(String dirPath, String fileName, String mime, ImportCallback callback)
    {
        pendingTarget = new File(dirPath, fileName);
        pendingCallback = callback;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(mime != null ? mime : "*/*");
        try
        {
            act.startActivityForResult(i, requestCode);
        }
        catch (Exception e)
        {
            // If no activity can handle the picker intent, the caller is told at once through
            // onError.
            finish(false, "no file picker");
        }
    }

    /** True when the result answers this importer's request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // False leaves the result to the activity's other handlers; true means it was claimed
        // here, even when it ends in an error.
        if (requestCode != this.requestCode) return false;
        Uri uri = data != null ? data.getData() : null;
        // A cancelled picker, a result with no URI, or a result arriving with no import pending
        // all end as "no file chosen".
        if (resultCode != Activity.RESULT_OK || uri == null || pendingTarget == null)
        {
            finish(false, "no file chosen");
            return true;
        }
        // try-with-resources closes both streams whether the copy completes or throws. An
        // exception's message goes to onError, or the text "null" when it has none.
        try (InputStream in = act.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(pendingTarget))
        {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        }
        catch (Exception e)
        {
            finish(false, String.valueOf(e.getMessage()));
            return true;
        }
        finish(true, null);
        return true;
    }

    private void finish(boolean ok, String message)
    {
        // The callback is read and both fields are cleared before it runs, so a callback that
        // starts a new import keeps its fresh pending state.
        ImportCallback cb = pendingCallback;
        pendingCallback = null;
        pendingTarget = null;
        if (cb == null) return;
        if (ok) cb.onSuccess();
        else cb.onError(message);
    }
}
