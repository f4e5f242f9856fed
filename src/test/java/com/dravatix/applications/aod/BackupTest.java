/*
 * Tests settings export and import end to end through MainActivity. A local documents provider
 * guarded by MANAGE_DOCUMENTS serves a temp folder as the tree the exporter writes into. Each
 * picker is answered by handing a result back to the activity. Export checks the JSON envelope and
 * that every schema key is written. Import checks the toast counts, the applied prefs and the
 * recreated activity, and bad files or cancelled pickers must change neither prefs nor files.
 */
package com.dravatix.applications.aod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;

import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import documents.LocalDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class BackupTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity act;
    private File folder;

    @Before
    public void setUp() throws Exception
    {
        // Registering the provider with this ProviderInfo lets DocumentsContract calls on its
        // authority resolve. The tests pass the folder's absolute path as the tree's document id.
        ProviderInfo info = new ProviderInfo();
        info.authority = LocalDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info);
        folder = Files.createTempDirectory("aod-export").toFile();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        act = controller.get();
    }

    private Intent nextPicker(String action)
    {
        // Peeks first to check the action without consuming it, then takes the same request so
        // later lookups see the next one.
        Intent i = shadowOf(act).peekNextStartedActivityForResult().intent;
        assertEquals(action, i.getAction());
        return shadowOf(act).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent request, int result, Uri uri)
    {
        // A null uri sends a result with no data Intent, as a cancelled picker does. Idling runs
        // the handling the activity posts.
        shadowOf(act).receiveResult(request, result, uri == null ? null : new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File exported() throws Exception
    {
        File f = new File(folder, "aod-settings.json");
        // Export completes asynchronously, and the latest toast marks its end; this polls for up
        // to about five seconds. Toasts are reset before the second use so an older toast does not
        // end the wait early.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++)
        {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return f;
    }

    @Test
    public void exportWritesEveryFieldIntoTheChosenFolder() throws Exception
    {
        // Switching eco on gives a non-default value to look for in the written file.
        act.findViewById(R.id.sw_eco).performClick();
        act.findViewById(R.id.btn_export_settings).performClick();
        answer(nextPicker(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK,
               DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY, folder.getAbsolutePath()));
        File f = exported();
        assertEquals(act.getString(R.string.export_ok), ShadowToast.getTextOfLatestToast());
        JSONObject root = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
        assertEquals("aod-settings", root.getString("format"));
        assertEquals(3, root.getInt("version"));
        JSONObject s = root.getJSONObject("settings");
        for (SettingsSchema.Field field : SettingsSchema.FIELDS) assertTrue(field.key, s.has(field.key));
        assertTrue(s.getBoolean("eco"));

        // A second tap writes again without asking; a long-press asks for a folder again.
        ShadowToast.reset();
        // Deleting the file first shows that the second tap writes anew into the stored folder,
        // with no picker request following.
        f.delete();
        act.findViewById(R.id.btn_export_settings).performClick();
        assertTrue(exported().length() > 0);
        assertNull(shadowOf(act).getNextStartedActivityForResult());
        act.findViewById(R.id.btn_export_settings).performLongClick();
        nextPicker(Intent.ACTION_OPEN_DOCUMENT_TREE);
    }

    private Intent confirmImport()
    {
        act.findViewById(R.id.btn_import_settings).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return nextPicker(Intent.ACTION_OPEN_DOCUMENT);
    }

    private Uri file(String text) throws Exception
    {
        File f = new File(folder, "in.json");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(f);
    }

    @Test
    public void importAppliesTheFileAndRecreates() throws Exception
    {
        // Of the four keys, eco and style hold valid values, style_bad is not in the schema, and
        // "spin" is not an allowed anim. The toast is formatted with 2, 1 and 1 for this input.
        answer(confirmImport(), Activity.RESULT_OK, file(
                "{\"format\":\"aod-settings\",\"version\":3,\"settings\":{\"eco\":true,\"style\":\"edge\","
                + "\"style_bad\":1,\"anim\":\"spin\"}}"));
        assertEquals(act.getString(R.string.import_done, 2, 1, 1), ShadowToast.getTextOfLatestToast());
        assertTrue(Prefs.eco(act));
        assertEquals("edge", Prefs.style(act));
        // The recreated screen shows the imported values.
        assertNotSame(act, controller.get());
        assertTrue(((SwitchCompat) controller.get().findViewById(R.id.sw_eco)).isChecked());
        assertEquals(1, ((Spinner) controller.get().findViewById(R.id.sp_style)).getSelectedItemPosition());
    }

    @Test
    public void badFilesAndCancelledPickersChangeNothing() throws Exception
    {
        // Each case pairs an input with the reason shown inside import_failed: unparsable text, a
        // wrong format, a missing version, and a valid file padded with one MiB of characters,
        // which is reported as too large.
        String[][] cases = {
                {"not json", "not a JSON settings file"},
                {"{\"format\":\"other\",\"version\":3,\"settings\":{\"eco\":true}}", "not an AoD settings file"},
                {"{\"format\":\"aod-settings\",\"settings\":{\"eco\":true}}", "the file has no settings version"},
                {"{\"format\":\"aod-settings\",\"version\":3,\"settings\":{\"eco\":true},\"pad\":\""
                 + new String(new char[1024 * 1024]).replace('\0', 'x') + "\"}",
                 RuntimeEnvironment.getApplication().getString(R.string.import_too_large)}};
        for (String[] c : cases)
        {
            answer(confirmImport(), Activity.RESULT_OK, file(c[0]));
            assertEquals(act.getString(R.string.import_failed, c[1]), ShadowToast.getTextOfLatestToast());
            // eco keeps its default false after every rejected file, so no rejected file is partly
            // applied.
            assertFalse(Prefs.eco(act));
        }
        answer(confirmImport(), Activity.RESULT_CANCELED, null);
        // A cancelled import leaves no copy in the cache.
        assertFalse(new File(act.getCacheDir(), "aod-import.json").exists());
        act.findViewById(R.id.btn_export_settings).performClick();
        answer(nextPicker(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_CANCELED, null);
        // A cancelled folder picker stores no folder and writes no file.
        assertNull(Prefs.get(act).getString("aod_settings_dir", null));
        assertFalse(new File(folder, "aod-settings.json").exists());
    }
}
