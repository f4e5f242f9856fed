/*
 * Serves local files as documents whose id is the absolute path, with no roots and fixed metadata.
 */
package documents;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's document storage (the provider behind the folder and file pickers'
 * URIs), over local folders: a document id is the file's absolute path. Registered by the tests
 * only; Robolectric has no documents provider of its own.
 */
public class LocalDocumentsProvider extends DocumentsProvider
{
    public static final String AUTHORITY = "local.documents";

    private static final String[] DOC_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection)
    {
        return new MatrixCursor(projection != null ? projection : new String[]{Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection)
    {
        MatrixCursor c = new MatrixCursor(DOC_COLUMNS);
        File f = new File(documentId);
        c.addRow(new Object[]{documentId, f.getName(),
                f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream",
                Document.FLAG_DIR_SUPPORTS_CREATE, f.length()});
        return c;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
    {
        MatrixCursor c = new MatrixCursor(DOC_COLUMNS);
        File[] files = new File(parentDocumentId).listFiles();
        if (files != null)
        {
            // Every child, folders included, is typed as a plain file with no flags.
            for (File f : files) c.addRow(new Object[]{f.getAbsolutePath(), f.getName(), "application/octet-stream", 0, f.length()});
        }
        return c;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId)
    {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException
    {
        // The MIME type is ignored, so asking for a folder still makes an empty file.
        File f = new File(parentDocumentId, displayName);
        try
        {
            f.createNewFile();
        }
        catch (IOException e)
        {
            throw new FileNotFoundException(e.getMessage());
        }
        return f.getAbsolutePath();
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException
    {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
