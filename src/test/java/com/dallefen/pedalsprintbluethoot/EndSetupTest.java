/*
 * Robolectric test for registration. A fake contacts provider answers the phone-number query, and
 * the screen picks a contact and fills the number field. A save is first made to fail and then let
 * through to the registry. The stored record and the return to the launcher are then checked.
 */
package com.dallefen.pedalsprintbluethoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Registration: the number from a picked contact, then the pedal's record in the registry. */
@RunWith(RobolectricTestRunner.class)
public class EndSetupTest extends PedalRig {

    /** The phone's contacts: contact 7 has one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER});
            // Only the first selection argument is read; any contact other than 7 yields an empty
            // cursor.
            if (args[0].equals("7")) {
                cursor.addRow(new Object[]{"+39 333 123 4567"});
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void registersThePedalThenReturnsToTheStart() throws Exception {
        // Registered under the contacts authority so the screen's query reaches the fake.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        connected();
        EndSetup screen = open(EndSetup.class, new Intent().putExtra("1", "1").putExtra("45", "45").putExtra("46", "41"));
        EditText number = screen.findViewById(R.id.cell_number);

        // ENTER on the number field is what launches the contact picker.
        key(number, KeyEvent.KEYCODE_ENTER);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns a contact URI ending in 7, the one the fake answers for.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // "+39 333 123 4567" arrives with the +39 prefix and the spaces removed.
        assertEquals("3331234567", number.getText().toString());

        // with the registry out of reach, the failure is told and Confirm stays to try again
        registryFails();
        touch(screen.findViewById(R.id.conferma), MotionEvent.ACTION_UP);
        waitFor(() -> "Errore riprovare.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, number.getVisibility());
        assertNotEquals(R.drawable.messaggio8, image(screen.findViewById(R.id.messaggio)));

        // Lets the registry answer again, for a retry on the same screen.
        registry.useAsProxy();
        touch(screen.findViewById(R.id.conferma), MotionEvent.ACTION_UP);
        waitFor(() -> image(screen.findViewById(R.id.messaggio)) == R.drawable.messaggio8);
        Map<String, String> record = registry.record(MAC);
        assertEquals("3331234567", record.get("phone"));
        assertEquals(SERIAL, record.get("seriale"));
        assertEquals("45", record.get("inc_pot_1"));
        assertEquals("41", record.get("inc_pot_2"));
        // tipo is the "1" passed under key "1"; the powers are the extras under "45" and "46".
        assertEquals("1", record.get("tipo"));

        touch(screen.findViewById(R.id.conferma), MotionEvent.ACTION_UP);
        // The Confirm after success returns to the launcher, and must leave no GATT link and the
        // reconnect flag cleared.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(ModuloBt.mBluetoothGatt);
        assertEquals(false, ModuloBt.riconnetti);
    }
}
