/*
 * Launcher screen. When Connect is released it checks the typed serial, stores the typed code in
 * preferences and raises the service's reconnect flag. It then starts the Bluetooth service in the
 * foreground with the serial, opens the home screen with the same serial and closes itself. The
 * saved code is loaded back into its field on each creation, and the Bluetooth, location and
 * contacts permissions are requested up front with request code 1.
 */
package com.dallefen.pedalsprintbluethoot;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {

    private EditText serial;
    private EditText code;
    private ImageButton connect;

    /**
     * Created with the activity before onCreate runs; it is only used from onCreate onwards.
     */
    private Preferences mPrefer = new Preferences(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_CONTACTS}, 1);

        serial = (EditText) findViewById(R.id.serial);
        code = (EditText) findViewById(R.id.code);
        code.setText(mPrefer.get(Costanti.CODE_KEY));
        connect = (ImageButton) findViewById(R.id.connect);

        connect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts on release only; both paths of the listener return false.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    final String SN = serial.getText().toString();
                    // The service builds the advertised name from the first four characters
                    if (SN.length() < 4) {
                        Toast.makeText(MainActivity.this, R.string.serial_too_short, Toast.LENGTH_LONG).show();
                        return false;
                    }
                    mPrefer.set(Costanti.CODE_KEY, code.getText().toString());
                    // Static flag read by the service; it is raised before the service starts so
                    // the link is re-established after a drop.
                    ModuloBt.riconnetti = true;

                    final Intent service = new Intent(MainActivity.this, ModuloBt.class);
                    service.putExtra(ModuloBt.EXTRAS_DEVICE_NAME, SN);
                    ContextCompat.startForegroundService(MainActivity.this, service);

                    final Intent intent = new Intent(MainActivity.this, AutoSetting.class);
                    intent.putExtra(AutoSetting.SN_HW, SN);
                    startActivity(intent);
                    // Finishing takes the launcher off the back stack, so Back from the home
                    // screen does not return here.
                    finish();
                }
                return false;
            }
        });
    }
}
