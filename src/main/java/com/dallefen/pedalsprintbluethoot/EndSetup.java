/*
 * Registers a configured Bluetooth device by sending a phone number, the device's address and
 * name, and setup values to a web service, then lets the user leave. Intent extras under the TIPO,
 * INC1 and INC2 keys fill static fields that the background task reads later. The number is typed,
 * or filled in from the contacts picker through onActivityResult. Touching the confirm button
 * starts addSeriale, which shows a loading image, calls the service off the main thread and, on a
 * non-null response, hides the field, swaps the message image and rebinds the button to close
 * ModuloBt and return to MainActivity.
 */
package com.dallefen.pedalsprintbluethoot;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import pl.droidsonroids.gif.GifImageView;

public class EndSetup extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult to
     * recognise the contact pick.
     */
    private static final int CONTACT_PICKER_RESULT = 1001;
    private static Cursor cursor = null;
    private String aggiunto;
    private static String url =
            "http://device-registry.example/appPedalSprintBt/addSeriale.php?phone=";
    private String phoneAdd;
    /**
     * These are extra keys, not values: the calling screen must put its extras under exactly these
     * strings.
     */
    public static final String TIPO = "1";
    public static final String INC1 = "45";
    public static final String INC2 = "46";
    private static String tipo;
    private static String inc1;
    private static String inc2;

    private GifImageView loading;
    private ImageView messaggio;
    private ImageButton conferma;
    private EditText cellNumber;

    private String TAG = EndSetup.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.end_setup);

        final Intent incMinMax = getIntent();
        // A missing extra yields null, and string concatenation later puts the text "null" into
        // the query.
        tipo = incMinMax.getStringExtra(TIPO);
        inc1 = incMinMax.getStringExtra(INC1);
        inc2 = incMinMax.getStringExtra(INC2);

        loading = findViewById(R.id.loading);
        messaggio = findViewById(R.id.messaggio);
        conferma = findViewById(R.id.conferma);
        cellNumber = findViewById(R.id.cell_number);

        // Enter on the number field opens the contact picker
        cellNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // The listener sees both key down and key up, so acting only on ACTION_UP opens
                // the picker once per Enter press; returning true consumes the key.
                if(event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
                            return true;
                        } else return false;
                    }
                }
                return false;
            }
        });

        conferma.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The number is read here on the UI thread so the background task never
                    // touches the view.
                    phoneAdd = cellNumber.getText().toString();
                    new addSeriale().execute();
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data){
        if(resultCode == RESULT_OK){
            switch(reqCode){
                case(CONTACT_PICKER_RESULT):
                    try {
                        // The picked contact URI ends with the contact ID, which selects that
                        // contact's rows in the phone table; only the first number found is used.
                        final String NUM = data.getData().getLastPathSegment();
                        cursor = getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID+"=?",
                                new String[]{NUM}, null);
                        final int colNum = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        if (cursor.moveToFirst()) {
                            final String num = cursor.getString(colNum);
                            // Spaces and any literal "+39" are removed, so "+39 333 123 4567"
                            // becomes "3331234567".
                            cellNumber.setText(num.replaceAll(" ", "").
                                    replaceAll("\\+39", ""));
                        }
                        cursor.close();
                    } catch(Exception e){
                        Log.e(TAG, "Recupero dati: " + e);
                    }
                    break;
            }
        }
    }

    private class addSeriale extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading image stays until onPostExecute clears it, whether the call succeeded or
            // not.
            loading.setImageResource(R.drawable.loading_step);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();

            if(phoneAdd != null) {
                // Spaces are dropped and "+" becomes "%2B" so the plus is not read as a space,
                // e.g. "+39 333" is sent as "%2B39333"; the other values are appended as they are.
                aggiunto = sh.makeServiceCall(url + phoneAdd.replace(" ", "").replace("+", "%2B")
                        + "&mac=" + ModuloBt.mDeviceAddress
                        + "&seriale=" + ModuloBt.mDeviceName
                        + "&inc_pot_1=" + inc1
                        + "&inc_pot_2=" + inc2
                        + "&tipo=" + tipo);
            }

            Log.e(TAG, "Response from url: " + aggiunto);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            loading.setImageDrawable(null);
            // Only a null response counts as failure and the form stays usable for another try;
            // any non-null reply, whatever its content, is taken as success.
            if (aggiunto == null) {
                Toast.makeText(EndSetup.this, "Errore riprovare.", Toast.LENGTH_LONG).show();
                return;
            }
            cellNumber.setVisibility(View.INVISIBLE);
            messaggio.setImageResource(R.drawable.messaggio8);
            // Replacing the listener means the next tap leaves the screen instead of sending the
            // number again.
            conferma.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        // The Bluetooth link is disconnected and closed before MainActivity starts
                        // and this activity finishes.
                        ModuloBt.disconnect();
                        ModuloBt.close();
                        final Intent chiudi = new Intent(EndSetup.this, MainActivity.class);
                        startActivity(chiudi);
                        finish();
                    }
                    return false;
                }
            });
        }
    }
}
