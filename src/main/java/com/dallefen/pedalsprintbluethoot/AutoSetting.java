/*
 * Shows a settings hub for a Bluetooth pedal unit, reading and writing the static state held in
 * ModuloBt. Two self-reposting runnables poll ModuloBt.Attivation and ModuloBt.mConnectionState to
 * swap the status icon and the connection spinner; onPause removes them and onResume posts them
 * again. Touching the status image toggles activation by building a command packet into
 * ModuloBt.BLE_BUFFER and asking the GATT connection to discover services. The other buttons open
 * further screens, and most of them close this one afterwards; the serial number arrives as an
 * extra under SN_HW.
 */
package com.dallefen.pedalsprintbluethoot;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import pl.droidsonroids.gif.GifImageView;

public class AutoSetting extends AppCompatActivity {

    /**
     * Last activation value drawn by mUpdate; starting at -1 means the first poll that sees 0 or 1
     * redraws the icon, while an Attivation still at -1 leaves the layout's own image in place.
     */
    private int statoOld = -1;

    private ImageButton autoSetting;
    private GifImageView loading;
    private GifImageView loading2;

    private ImageButton maps;
    private ImageView stato;
    private ImageButton addNumero;
    private ImageButton avanzateplus;
    private TextView info;

    private ToastHandler mToastHandler = new ToastHandler(this);

    /**
     * Time in milliseconds of the last ACTION_DOWN on avanzateplus, used to measure how long the
     * press has been held.
     */
    long then = 0;

    private String SN = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_setting);
        loading = (GifImageView) findViewById(R.id.loading);
        // Found by the same id as loading, so loading2 is the same view, and images set through it
        // are replaced on the next connection poll.
        loading2 = (GifImageView) findViewById(R.id.loading);
        autoSetting = (ImageButton)findViewById(R.id.autoS_button);

        stato=findViewById(R.id.stato);
        // Both runnables repost themselves with no delay, so they keep polling on the UI thread
        // until onPause removes them; onResume starts them again.
        stato.postDelayed(mUpdate,0);
        loading.postDelayed(mUpdateConnessione,0);

        Intent intent = getIntent();
        // The key is this class's own SN_HW constant, so callers must put the serial number under
        // that same key.
        SN = intent.getStringExtra(SN_HW);

        info = (TextView) findViewById(R.id.info);
        // Fw_ver is a double, so a stored 12 is shown as 1.2.
        info.setText("S/N: "+SN+" FW: "+ModuloBt.Fw_ver/10);

        maps = (ImageButton) findViewById(R.id.privato);
        maps.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The next screen receives the serial number, "45" under INC_POT and "1" under
                    // TIPO_UTENTE, all as strings.
                    final Intent intent = new Intent(AutoSetting.this, AdvanceCliente.class);
                    intent.putExtra(AdvanceCliente.SN_HW, SN);
                    intent.putExtra(AdvanceCliente.INC_POT, "45");
                    intent.putExtra(AdvanceCliente.TIPO_UTENTE,"1");


                    // The polling runs off the UI thread so the sleeps do not freeze the screen.
                    // If Attivation is still -1 after 30 rounds, nothing is started and this
                    // screen stays open. Only the first thread to finish starts the next screen,
                    // and none does once this screen is closing.
                    new Thread(new Runnable() {
                        public void run() {
                            int index= 0;
                             // wait up to 30 seconds for the activation state to be known
                             while(ModuloBt.Attivation==-1&&index<30){

                                 index++;


                                try {
                                    Thread.sleep(1000);

                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                             synchronized (AutoSetting.this) {
                                 if(ModuloBt.Attivation!=-1 && !isFinishing()) {
                                     startActivity(intent);
                                     finish();
                                 }
                             }
                        }


                    }).start();


                }
                // Returning false lets the button's own touch handling run as well.
                return false;
            }
        });

        addNumero = (ImageButton) findViewById(R.id.addcell);
        addNumero.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    final Intent intent = new Intent(AutoSetting.this, EndSetup.class);
                    intent.putExtra(EndSetup.TIPO, "0");
                    // The power values are turned into decimal strings by concatenation, so 45
                    // becomes "45".
                    intent.putExtra(EndSetup.INC1, ""+ModuloBt.PowerAcc1_int);
                    intent.putExtra(EndSetup.INC2, ""+ModuloBt.PowerAcc2_int);

                    startActivity(intent);
                    finish();
                }


                return false;
            }
        });


        autoSetting.setOnTouchListener(new View.OnTouchListener() {

        @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {

                    // This image is set on a screen that finishes right after starting AutoStep.
                    loading2.setImageResource(R.drawable.loading_step);

                    final Intent intent = new Intent(AutoSetting.this, AutoStep.class);

                    startActivity(intent);
                    finish();
                }

                return false;
            }
         });


        avanzateplus = (ImageButton) findViewById(R.id.avanzateBPro);
        avanzateplus.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // A press starts the timer; returning false here lets the button's default
                // handling keep the gesture going.
                if (event.getActionMasked()==MotionEvent.ACTION_DOWN){
                    then = System.currentTimeMillis();
                    return false;
                }
                // open the advanced settings only after a press held longer than 3 seconds
                if ((System.currentTimeMillis() - then)> 3000) {
                    then = System.currentTimeMillis();

                    loading2.setImageResource(R.drawable.loading_step);

                    final Intent intent = new Intent(AutoSetting.this, AdvanceBase.class);

                    // Unlike the other buttons, this one does not finish this screen, so the user
                    // can return to it.
                    startActivity(intent);
                }

                // Events other than the press are consumed, so the button's default handling does
                // not see them.
                return true;
            }

        });

        stato.setOnTouchListener(new View.OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The icon is switched at once on touch; mUpdate redraws only when Attivation
                // changes, so the new icon stays until the unit reports a different value. Any
                // value other than 1, including -1, sends ATTIVATION ON.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ModuloBt.Attivation==1){
                        stato.setImageResource(R.drawable.p);
                        ModuloBt.Command_type = "ATTIVATION OFF";
                        ModuloBt.Send_Command = true;
                        // This code only sets Command_type and Send_Command, clears enable_read
                        // and fills BLE_BUFFER, then calls discoverServices on mBluetoothGatt; it
                        // does not write the packet itself.
                        ModuloBt.enable_read = false;
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        ModuloBt. mBluetoothGatt.discoverServices();
                    }else{
                        stato.setImageResource(R.drawable.t);
                        ModuloBt.Command_type = "ATTIVATION ON";
                        ModuloBt.Send_Command = true;
                        ModuloBt.enable_read = false;
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        ModuloBt. mBluetoothGatt.discoverServices();
                    }


                }
                return false;
            }
        } );
    }


    protected void onResume() {
        super.onResume();


        // Clears any image that a button handler set through loading2 before the user left this
        // screen.
        loading2.setImageDrawable(null);
        // onResume also runs right after onCreate, which has already posted both runnables;
        // removing them first keeps only one copy of each in the queue.
        stato.removeCallbacks(mUpdate);
        stato.postDelayed(mUpdate,0);
        loading.removeCallbacks(mUpdateConnessione);
        loading.postDelayed(mUpdateConnessione,0);

    }

    protected void onPause() {

        super.onPause();
        // Stops both polls while the screen is not in the foreground, so they do not keep
        // reposting themselves.
        stato.removeCallbacks(mUpdate);
        loading.removeCallbacks(mUpdateConnessione);
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }
    private Runnable mUpdate = new Runnable() {
        public void run() {
            // Comparing with statoOld avoids setting the same image on every pass and keeps the
            // icon chosen on touch until the value really changes.
            if (statoOld != ModuloBt.Attivation) {
                statoOld = ModuloBt.Attivation;
                if(ModuloBt.Attivation==1){   stato.setImageResource(R.drawable.t); }
                else if(ModuloBt.Attivation==0){ stato.setImageResource(R.drawable.p); }
            }
            stato.postDelayed(mUpdate, 0);

        }
    };

    private Runnable mUpdateConnessione = new Runnable() {
        public void run() {
            // The spinner stays visible whenever mConnectionState is anything other than
            // STATE_CONNECTED. It is cleared again as soon as the state becomes STATE_CONNECTED.
            if (ModuloBt.mConnectionState!=Costanti.STATE_CONNECTED){ loading.setImageResource(R.drawable.loading_step); }
            else {loading.setImageDrawable(null);}
            loading.postDelayed(mUpdateConnessione, 0);

        }
    };
    /**
     * Intent extra key under which callers pass the serial number shown in the info text.
     */
    public static final String SN_HW = "0000";

}
