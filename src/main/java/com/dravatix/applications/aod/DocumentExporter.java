package com.dravatix.applications.aod;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.function.Consumer;

/**
 * Writes documents into a folder the user picked once through the system folder picker. The
 * folder's tree URI is kept in the app's prefs under the given key, with its persistable
 * permission.
 */
public final class DocumentExporter
{
    private final Activity act;
    private final String prefKey;
    private final int requestCode;
    private Runnable pendingReady;
    private Consumer<String> pendingError;

    public DocumentExporter(Activity act, String prefKey, int requestCode)
    {
        this.act = act;
        this.prefKey = prefKey;
        this.requestCode = requestCode;
    }

    /** Runs onReady at once when a folder with a held permission is stored, else asks for one. */
    public void ensureDirectory(Runnable onReady, Consumer<String> onError)
    {
        Uri tree = storedTree();
        if (tree != null)
        {
            for (UriPermission p : act.getContentResolver().getPersistedUriPermissions())
            {
                if (p.getUri().equals(tree) && p.isWritePermission())
                {
                    onReady.run();
                    return;
                }
            }
        }
        changeDirectory(onReady, onError);
    }

    /** Always opens the folder picker; onReady runs once a folder was chosen. */
    public void changeDirectory(Runnable onReady, Consumer<String> onError)
    {
        pendingReady = onReady;
        pendingError = onError;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                   | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try
        {
            act.startActivityForResult(i, requestCode);
        }
        catch (Exception e)
        {
            fail("no folder picker");
        }
    }

    /** A new document in the chosen folder, or null when it cannot be created. */
    public Uri createFileUri(String name, String mime)
    {
        Uri tree = storedTree();
        if (tree == null) return null;
        try
        {
            Uri dir = DocumentsContract.buildDocumentUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
            return DocumentsContract.createDocument(act.getContentResolver(), dir, mime, name);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /** True when the result answers this exporter's request. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode != this.requestCode) return false;
        Uri tree = data != null ? data.getData() : null;
        if (resultCode != Activity.RESULT_OK || tree == null)
        {
            fail("no folder chosen");
            return true;
        }
        try
        {
            act.getContentResolver().takePersistableUriPermission(tree,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        catch (Exception e)
        {
            fail(String.valueOf(e.getMessage()));
            return true;
        }
        Prefs.get(act).edit().putString(prefKey, tree.toString()).apply();
        Runnable ready = pendingReady;
        pendingReady = null;
        pendingError = null;
        if (ready != null) ready.run();
        return true;
    }

    private Uri storedTree()
    {
        String s = Prefs.get(act).getString(prefKey, null);
        return s != null ? Uri.parse(s) : null;
    }

    private void fail(String reason)
    {
        Consumer<String> error = pendingError;
        pendingReady = null;
        pendingError = null;
        if (error != null) error.accept(reason);
    }
}
