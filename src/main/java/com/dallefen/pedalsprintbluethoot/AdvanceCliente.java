/*
 * Drives a screen that shows and changes the assistance level of a Bluetooth pedal device. Preset
 * buttons and plus/minus steps set a power value around a base map value, redraw an eleven-LED bar
 * and write new power values into the shared ModuloBt state before asking it to send a packet. On
 * each resume an AsyncTask fetches the base value for the serial number from a web service, reads
 * the current power back from ModuloBt and redraws the bar and button states to match. Two
 * self-reposting runnables poll ModuloBt while the activity is resumed, one for the activation
 * icon and one for the connection indicator. Every command goes out in the same order: set
 * Command_type, raise Send_Command, drop enable_read, build BLE_BUFFER, then call
 * discoverServices().
 */
package com.dallefen.pedalsprintbluethoot;

import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Each touch handler below works on the same pair of values. incremento is the absolute power
 * figure sent to the device, and mappaPredefinita is the base it is measured against, so the shown
 * level is (incremento - mappaPredefinita) / 2. Presets jump straight to a level and redraw the
 * whole bar. piu and meno move one level and change only the LED at the edge. Both paths end by
 * copying incremento into ModuloBt.PowerAcc1_int/PowerAcc2_int and queueing a PARAMETER_REC
 * packet.
 */
public class AdvanceCliente extends AppCompatActivity {
    private String TAG = AdvanceCliente.class.getSimpleName();
    /**
     * Base query for the per-serial lookup in getIncP. The code appends "sn=" and the serial
     * directly, so this string has to end where a query parameter can begin.
     */
    private static String url2 = "http://device-registry.example/appPedalSprintBt/seriali_vis_privato.php?";

    /**
     * Keys for Intent extras, not data: the launching screen stores the serial, the base map value
     * and the user type under these names, and onCreate reads them back with getStringExtra.
     */
    public static final String SN_HW = "0000";
    public static final String INC_POT = "45";
    public static final String TIPO_UTENTE = "1";

    private CoordinatorLayout main_content;
    private ImageView stato;
    private ImageView ledCentrale;
    private ImageView led_p_5;
    private ImageView led_p_4;
    private ImageView led_p_3;
    private ImageView led_p_2;
    private ImageView led_p_1;
    private ImageView led_m_5;
    private ImageView led_m_4;
    private ImageView led_m_3;
    private ImageView led_m_2;
    private ImageView led_m_1;
    private ImageButton piu;
    private ImageButton meno;
    private ImageButton sport_plus;
    private ImageButton sport;
    private ImageButton confort;
    private ImageButton eco;
    private ImageButton eco_plus;
    private ImageButton addNumero;
    private TextView info;

    /**
     * Last activation value drawn by mUpdate. Starting at -1 makes the first run draw the icon for
     * whichever of 0 or 1 ModuloBt.Attivation holds.
     */
    private int statoOld = -1;
    /**
     * Base value the level is measured from. The 45 here is replaced in onCreate by the INC_POT
     * extra, and later by the larger of the two values the server returns in getIncP. Presets and
     * the level formula all read it, so a change here shifts every LED.
     */
    int mappaPredefinita = 45;
    int tipo = 1;
    /**
     * Absolute value written to both PowerAcc fields. Presets set it outright (20, 30, base - 10,
     * base, base + 10), piu and meno move it by 2, and getIncP reloads it from ModuloBt. It stays
     * 0 until one of those runs.
     */
    int incremento = 0;
    /**
     * Current level, computed as (incremento - mappaPredefinita) / 2 with Java integer division,
     * so odd differences truncate toward zero. With base 45, incremento 44 gives 0 and 42 gives
     * -1. Levels -5 to 5 map to the eleven LEDs, from led_m_5 up to led_p_5.
     */
    int led = 0;
    /**
     * Serial number from the SN_HW extra. getIncP sends it as the sn parameter of the server
     * lookup.
     */
    private String SN;

    private GifImageView loading;

    /**
     * Builds the screen from the Intent extras, binds every view and installs the touch handlers.
     * The INC_POT and TIPO_UTENTE extras must be numeric strings, because Integer.parseInt throws
     * NumberFormatException on null or non-digit text and the activity would then fail to start.
     * The two polling runnables are posted here and again in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while this window is visible, so the bar and status icons stay
        // on screen without touches.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.advance_client);

        Intent i = getIntent();
        String incP = i.getStringExtra(INC_POT);
        // The extra arrives as text. Parsing it here sets the base that the presets use until
        // getIncP replaces it with the server value.
        mappaPredefinita = Integer.parseInt(incP);

        String tipo_utente = i.getStringExtra(TIPO_UTENTE);
        tipo = Integer.parseInt(tipo_utente);

        loading = (GifImageView) findViewById(R.id.loading);

        SN = i.getStringExtra(SN_HW);
        info = (TextView)findViewById(R.id.info);
        // Fw_ver is divided by 10.0 to show one decimal place, so a stored 23 appears as 2.3.
        double fwr = ModuloBt.Fw_ver / 10.0;
        info.setText("S/N: " + i.getStringExtra(SN_HW)+" FW: " +fwr);

        main_content = (CoordinatorLayout) findViewById(R.id.main_content);

        led_m_1 = (ImageView) findViewById(R.id.led_m_1);
        led_m_2 = (ImageView) findViewById(R.id.led_m_2);
        led_m_3 = (ImageView) findViewById(R.id.led_m_3);
        led_m_4 = (ImageView) findViewById(R.id.led_m_4);
        led_m_5 = (ImageView) findViewById(R.id.led_m_5);
        ledCentrale = (ImageView) findViewById(R.id.led_0);
        led_p_1 = (ImageView) findViewById(R.id.led_p_1);
        led_p_2 = (ImageView) findViewById(R.id.led_p_2);
        led_p_3 = (ImageView) findViewById(R.id.led_p_3);
        led_p_4 = (ImageView) findViewById(R.id.led_p_4);
        led_p_5 = (ImageView) findViewById(R.id.led_p_5);

        piu = (ImageButton)findViewById(R.id.piu);
        meno = (ImageButton)findViewById(R.id.meno);
        sport_plus = (ImageButton)findViewById(R.id.sport_plus);
        sport = (ImageButton)findViewById(R.id.sport);
        confort = (ImageButton)findViewById(R.id.confort);
        eco = (ImageButton)findViewById(R.id.eco);
        eco_plus = (ImageButton)findViewById(R.id.eco_plus);
        addNumero = (ImageButton)findViewById(R.id.addNumero);

        stato = (ImageView)findViewById(R.id.stato);
        // Both runnables re-post themselves with zero delay, so once started they run again as
        // soon as the main thread is free, until onPause removes them. onResume, which always
        // follows onCreate, removes and re-posts them so only one copy of each is queued.
        stato.postDelayed(mUpdate, 0);
        loading.postDelayed(mUpdateConnessione, 0);

        // Ends this screen and opens EndSetup. finish() removes this activity, so going back from
        // EndSetup does not return here.
        addNumero.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acting on ACTION_UP means the command fires when the finger lifts, not when it
                // lands. The stato icon further down is the one handler that reacts on
                // ACTION_DOWN.
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    Intent i = new Intent(AdvanceCliente.this, EndSetup.class);

                    // TIPO is the literal "0", and the current base goes out as a decimal string
                    // under both INC1 and INC2, built by concatenating with an empty string.
                    i.putExtra(EndSetup.TIPO, "0");
                    i.putExtra(EndSetup.INC1,""+mappaPredefinita);

                    i.putExtra(EndSetup.INC2,""+mappaPredefinita);
                    startActivity(i);

                    finish();
                }
                // Returning false leaves the event unconsumed, so the ImageButton still runs its
                // own touch handling and shows its pressed state.
                return false;
            }

        });

        // Eco preset: sets incremento to the fixed value 20, which does not depend on the base,
        // turns every LED off and locks piu and meno. Android does not call an OnTouchListener on
        // a disabled view, so disabling eco here also stops it being pressed again until another
        // preset re-enables it.
        eco.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                        // All eco and comfort choices share the comfort background. Only the sport
                        // presets and the higher levels change it.
                        main_content.setBackgroundResource(R.drawable.sfondo_comfort);

                        // BLocco il potenziometro exp su 0
                        piu.setEnabled(false);
                        meno.setEnabled(false);

                        confort.setEnabled(true);
                        sport_plus.setEnabled(true);
                        sport.setEnabled(true);
                        eco.setEnabled(false);
                        eco_plus.setEnabled(true);

                        // ECO ON is sent only when ModuloBt.eco is false, so switching between eco
                        // and eco_plus sends just the new power values. The one-second sleep comes
                        // before PARAMETER_REC because both commands go through the same
                        // Command_type and BLE_BUFFER fields, and the pause separates the two
                        // writes into them.
                        if(!ModuloBt.eco)
                        {
                            ModuloBt.Command_type = "ECO ON";
                            // Abilito la scrittura
                            ModuloBt.Send_Command = true;
                            // Blocco la lettura intanto che scrivo
                            ModuloBt.enable_read = false;
                            // Scrivo
                            ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                            // Ricerco i soli servizi
                            ModuloBt.mBluetoothGatt.discoverServices();

                            // The flag is set right after queueing ECO ON, so a second eco or
                            // eco_plus press sees it and skips the command.
                            ModuloBt.eco = true ;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // 20 is an absolute figure, not an offset from mappaPredefinita. getIncP
                        // checks for exactly 20 to restore this button's disabled state after a
                        // resume.
                        incremento = 20;

                        // Eco shows no level, so all eleven LEDs, the centre one included, are set
                        // to the off image.
                        led_p_5.setImageResource(R.drawable.led_s);
                        led_p_4.setImageResource(R.drawable.led_s);
                        led_p_3.setImageResource(R.drawable.led_s);
                        led_p_2.setImageResource(R.drawable.led_s);
                        led_p_1.setImageResource(R.drawable.led_s);
                        ledCentrale.setImageResource(R.drawable.led_centrale_s);
                        led_m_1.setImageResource(R.drawable.led_s);
                        led_m_2.setImageResource(R.drawable.led_s);
                        led_m_3.setImageResource(R.drawable.led_s);
                        led_m_4.setImageResource(R.drawable.led_s);
                        led_m_5.setImageResource(R.drawable.led_s);



                        // Splits incremento between the two PowerAcc fields. The side that was
                        // larger gets incremento, and the other gets incremento / (delta + 1.0),
                        // cast down to int. With incremento 20 and delta 0.5, that gives 20 and 13
                        // (20 / 1.5 = 13.33). For a positive delta the larger side stays larger.
                        // When both fields were equal, both get incremento. The same block closes
                        // every preset and every piu/meno step.
                        if(ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else if(ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc1_int = incremento;
                            ModuloBt.PowerAcc2_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = incremento;
                        }


                        // Abilito la scrittura
                        ModuloBt.Command_type = "PARAMETER_REC";
                        // The packet is built after the PowerAcc assignments above, so any fields
                        // Build_Packet reads already hold the new split.
                        ModuloBt.Send_Command = true;
                        // Blocco la lettura intanto che scrivo
                        ModuloBt.enable_read = false;
                        // Scrivo
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Ricerco i soli servizi
                        ModuloBt.mBluetoothGatt.discoverServices();

                }
                return false;
            }

        });

        // Eco-plus preset: same steps as eco but with the fixed value 30, and here eco_plus rather
        // than eco is the disabled button. Because both eco presets share ModuloBt.eco, moving
        // between them does not send ECO ON again.
        eco_plus.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                        // Same comfort background as the eco preset. The two eco choices differ
                        // only in the power value and in which button is disabled.
                        main_content.setBackgroundResource(R.drawable.sfondo_comfort);


                        // BLocco il potenziometro exp su 0
                        piu.setEnabled(false);
                        meno.setEnabled(false);

                        confort.setEnabled(true);
                        sport_plus.setEnabled(true);
                        sport.setEnabled(true);
                        eco.setEnabled(true);
                        eco_plus.setEnabled(false);

                        if(!ModuloBt.eco)
                        {
                            ModuloBt.Command_type = "ECO ON";
                            // Abilito la scrittura
                            ModuloBt.Send_Command = true;
                            // Blocco la lettura intanto che scrivo
                            ModuloBt.enable_read = false;
                            // Scrivo
                            ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                            // Ricerco i soli servizi
                            ModuloBt.mBluetoothGatt.discoverServices();

                            ModuloBt.eco = true ;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        // Fixed like eco's 20 and not affected by the base map. getIncP restores
                        // the disabled eco_plus button only when it reads back exactly 30.
                        incremento = 30;


                        led_p_5.setImageResource(R.drawable.led_s);
                        led_p_4.setImageResource(R.drawable.led_s);
                        led_p_3.setImageResource(R.drawable.led_s);
                        led_p_2.setImageResource(R.drawable.led_s);
                        led_p_1.setImageResource(R.drawable.led_s);
                        ledCentrale.setImageResource(R.drawable.led_centrale_s);
                        led_m_1.setImageResource(R.drawable.led_s);
                        led_m_2.setImageResource(R.drawable.led_s);
                        led_m_3.setImageResource(R.drawable.led_s);
                        led_m_4.setImageResource(R.drawable.led_s);
                        led_m_5.setImageResource(R.drawable.led_s);



                        if(ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else if(ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc1_int = incremento;
                            ModuloBt.PowerAcc2_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = incremento;
                        }


                        // Abilito la scrittura
                        ModuloBt.Command_type = "PARAMETER_REC";
                        ModuloBt.Send_Command = true;
                        // Blocco la lettura intanto che scrivo
                        ModuloBt.enable_read = false;
                        // Scrivo
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Ricerco i soli servizi
                        ModuloBt.mBluetoothGatt.discoverServices();
                }
                return false;
            }

        });



        // Comfort preset: leaves eco mode, re-enables piu and meno and jumps to incremento = base
        // - 10, which is level -5, the lowest step. With base 45 that is 35, and (35 - 45) / 2 =
        // -5. Only led_m_5 is lit, matching the bar getIncP draws for level -5.
        confort.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                        main_content.setBackgroundResource(R.drawable.sfondo_comfort);


                        // Unlike the eco presets, comfort unlocks stepping, so the user can climb
                        // from -5 with piu.
                        piu.setEnabled(true);
                        meno.setEnabled(true);

                        confort.setEnabled(false);
                        sport_plus.setEnabled(true);
                        sport.setEnabled(true);
                        eco.setEnabled(true);
                        eco_plus.setEnabled(true);


                        // ECO OFF is queued here whatever ModuloBt.eco says, before the flag is
                        // checked below.
                        ModuloBt.Command_type = "ECO OFF";
                        // Abilito la scrittura
                        ModuloBt.Send_Command = true;
                        // Blocco la lettura intanto che scrivo
                        ModuloBt.enable_read = false;
                        // Scrivo
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Ricerco i soli servizi
                        ModuloBt.mBluetoothGatt.discoverServices();


                    // When eco was on, the flag is cleared and the thread waits one second before
                    // the PARAMETER_REC write that follows, as in sport and sport_plus.
                    if(ModuloBt.eco)
                    {
                        ModuloBt.Command_type = "ECO OFF";
                        // Abilito la scrittura
                        ModuloBt.Send_Command = true;
                        // Blocco la lettura intanto che scrivo
                        ModuloBt.enable_read = false;
                        // Scrivo
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Ricerco i soli servizi
                        ModuloBt.mBluetoothGatt.discoverServices();

                        ModuloBt.eco = false ;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Level -5: base - 10, halved against the base, gives -5, the same floor that
                    // meno enforces.
                    incremento = mappaPredefinita -10 ;

                        led_p_5.setImageResource(R.drawable.led_s);
                        led_p_4.setImageResource(R.drawable.led_s);
                        led_p_3.setImageResource(R.drawable.led_s);
                        led_p_2.setImageResource(R.drawable.led_s);
                        led_p_1.setImageResource(R.drawable.led_s);
                        ledCentrale.setImageResource(R.drawable.led_centrale_s);
                        led_m_1.setImageResource(R.drawable.led_s);
                        led_m_2.setImageResource(R.drawable.led_s);
                        led_m_3.setImageResource(R.drawable.led_s);
                        led_m_4.setImageResource(R.drawable.led_s);
                        led_m_5.setImageResource(R.drawable.led_a);



                        if(ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else if(ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc1_int = incremento;
                            ModuloBt.PowerAcc2_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = incremento;
                        }


                        // Abilito la scrittura
                        ModuloBt.Command_type = "PARAMETER_REC";
                        ModuloBt.Send_Command = true;
                        // Blocco la lettura intanto che scrivo
                        ModuloBt.enable_read = false;
                        // Scrivo
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Ricerco i soli servizi
                        ModuloBt.mBluetoothGatt.discoverServices();
                }


                return false;
            }

        });

        // Sport-plus preset: incremento = base + 10, which is level 5, the highest step, so every
        // LED is lit and sport_plus itself is disabled. piu is re-enabled, but one more press
        // would reach level 6, which its own range check refuses.
        sport_plus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // The sport_plus background is the one piu and getIncP use for levels 3 to 5.
                    main_content.setBackgroundResource(R.drawable.sfondo_sport_piu);

                        piu.setEnabled(true);
                        meno.setEnabled(true);
                        sport_plus.setEnabled(false);
                        confort.setEnabled(true);
                        sport.setEnabled(true);
                        eco.setEnabled(true);
                        eco_plus.setEnabled(true);


                        // Leaving eco mode costs an extra ECO OFF command and a one-second pause.
                        // When eco is already off, only the new power values are sent.
                        if(ModuloBt.eco)
                        {
                            ModuloBt.Command_type = "ECO OFF";
                            // Abilito la scrittura
                            ModuloBt.Send_Command = true;
                            // Blocco la lettura intanto che scrivo
                            ModuloBt.enable_read = false;
                            // Scrivo
                            ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                            // Ricerco i soli servizi
                            ModuloBt.mBluetoothGatt.discoverServices();

                            ModuloBt.eco = false ;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                    // With base 45 this gives 55, and (55 - 45) / 2 = 5.
                    incremento = mappaPredefinita + 10 ;


                        led_p_5.setImageResource(R.drawable.led_a);
                        led_p_4.setImageResource(R.drawable.led_a);
                        led_p_3.setImageResource(R.drawable.led_a);
                        led_p_2.setImageResource(R.drawable.led_a);
                        led_p_1.setImageResource(R.drawable.led_a);
                        ledCentrale.setImageResource(R.drawable.led_centrale_a);
                        led_m_1.setImageResource(R.drawable.led_a);
                        led_m_2.setImageResource(R.drawable.led_a);
                        led_m_3.setImageResource(R.drawable.led_a);
                        led_m_4.setImageResource(R.drawable.led_a);
                        led_m_5.setImageResource(R.drawable.led_a);



                        if(ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else if(ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc1_int = incremento;
                            ModuloBt.PowerAcc2_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = incremento;
                        }


                        // Abilito la scrittura
                        ModuloBt.Command_type = "PARAMETER_REC";
                        ModuloBt.Send_Command = true;
                        // Blocco la lettura intanto che scrivo
                        ModuloBt.enable_read = false;
                        // Scrivo
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Ricerco i soli servizi
                        ModuloBt.mBluetoothGatt.discoverServices();

                }
                return false;
            }

        });

        // Sport preset: incremento equals the base, which is level 0, so the centre LED and
        // everything below it light while led_p_1 to led_p_5 stay off. sport is disabled, matching
        // piu and meno, which also disable it whenever they land on level 0.
        sport.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    main_content.setBackgroundResource(R.drawable.sfondo_sport);


                        piu.setEnabled(true);
                        meno.setEnabled(true);

                        sport.setEnabled(false);
                        confort.setEnabled(true);
                        sport_plus.setEnabled(true);
                        eco.setEnabled(true);
                        eco_plus.setEnabled(true);

                        if(ModuloBt.eco)
                        {
                            ModuloBt.Command_type = "ECO OFF";
                            // Abilito la scrittura
                            ModuloBt.Send_Command = true;
                            // Blocco la lettura intanto che scrivo
                            ModuloBt.enable_read = false;
                            // Scrivo
                            ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                            // Ricerco i soli servizi
                            ModuloBt.mBluetoothGatt.discoverServices();

                            ModuloBt.eco = false ;
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }


                    // Level 0: with base 45, incremento 45 gives (45 - 45) / 2 = 0.
                    incremento = mappaPredefinita ;


                        led_p_5.setImageResource(R.drawable.led_s);
                        led_p_4.setImageResource(R.drawable.led_s);
                        led_p_3.setImageResource(R.drawable.led_s);
                        led_p_2.setImageResource(R.drawable.led_s);
                        led_p_1.setImageResource(R.drawable.led_s);
                        ledCentrale.setImageResource(R.drawable.led_centrale_a);
                        led_m_1.setImageResource(R.drawable.led_a);
                        led_m_2.setImageResource(R.drawable.led_a);
                        led_m_3.setImageResource(R.drawable.led_a);
                        led_m_4.setImageResource(R.drawable.led_a);
                        led_m_5.setImageResource(R.drawable.led_a);



                        if(ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else if(ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc1_int = incremento;
                            ModuloBt.PowerAcc2_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = incremento;
                        }


                        // Abilito la scrittura
                        ModuloBt.Command_type = "PARAMETER_REC";
                        ModuloBt.Send_Command = true;
                        // Blocco la lettura intanto che scrivo
                        ModuloBt.enable_read = false;
                        // Scrivo
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Ricerco i soli servizi
                        ModuloBt.mBluetoothGatt.discoverServices();

                }
                return false;
            }

        });

        // Plus step: raises incremento by 2, which is one level, and lights the LED of the level
        // just reached. Only the new LED is drawn, so this handler relies on the presets or
        // getIncP having drawn a consistent bar below it.
        piu.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Checks the level the step would reach before changing anything. With base 45
                    // and incremento 55 (level 5), (57 - 45) / 2 = 6, so the press is ignored and
                    // no packet is sent.
                    if((incremento+2-mappaPredefinita)/2 <=5)
                    {
                        incremento += 2;
                        // With base 45, one press from 45 gives 47 and level 1.
                        led = (incremento-mappaPredefinita)/2;

                        // The background follows the level: comfort at -3 and below, sport from -2
                        // to 2, sport_plus from 3 up, the same bands getIncP uses.
                        switch (led) {
                            // Leaving level 0 upward re-enables sport, which case 0 disables.
                            case + 1:
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                led_p_1.setImageResource(R.drawable.led_a);
                                sport.setEnabled(true);

                                break;
                            case + 2:
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                led_p_2.setImageResource(R.drawable.led_a);

                                break;
                            case + 3:
                                main_content.setBackgroundResource(R.drawable.sfondo_sport_piu);
                                led_p_3.setImageResource(R.drawable.led_a);

                                break;
                            case + 4:
                                main_content.setBackgroundResource(R.drawable.sfondo_sport_piu);
                                led_p_4.setImageResource(R.drawable.led_a);

                                break;
                            // Level 5 is the sport_plus preset's level, so that button is disabled
                            // just as the preset itself does.
                            case + 5:
                                sport_plus.setEnabled(false);
                                led_p_5.setImageResource(R.drawable.led_a);
                                main_content.setBackgroundResource(R.drawable.sfondo_sport_piu);

                                break;
                            // Reaching 0 from -1 lights the centre LED and disables sport, since
                            // this is the sport preset's level.
                            case 0:
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                ledCentrale.setImageResource(R.drawable.led_centrale_a);
                                sport.setEnabled(false);

                                break;
                            case - 1:
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                led_m_1.setImageResource(R.drawable.led_a);

                                break;
                            case - 2:
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                led_m_2.setImageResource(R.drawable.led_a);

                                break;
                            case - 3:
                                main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                                led_m_3.setImageResource(R.drawable.led_a);

                                break;
                            // Reaching -4 from -5 re-enables confort, which is disabled at level
                            // -5. There is no case -5 because a step up from inside the range
                            // cannot land there.
                            case - 4:
                                main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                                led_m_4.setImageResource(R.drawable.led_a);
                                confort.setEnabled(true);

                                break;
                            // Levels outside -5..5 redraw nothing, but the packet below is still
                            // sent. For example, incremento 0 with base 45 steps to 2, and (2 -
                            // 45) / 2 = -21.
                            default:
                                break;
                        }


                        // Same split as in the presets, applied after each single step.
                        if(ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else if(ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc1_int = incremento;
                            ModuloBt.PowerAcc2_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = incremento;
                        }


                        // Abilito la scrittura
                        ModuloBt.Command_type = "PARAMETER_REC";
                        ModuloBt.Send_Command = true;
                        // Blocco la lettura intanto che scrivo
                        ModuloBt.enable_read = false;
                        // Scrivo
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Ricerco i soli servizi
                        ModuloBt.mBluetoothGatt.discoverServices();
                    }
                }
                return false;
            }

        });

        // Minus step: lowers incremento by 2 and switches off the LED of the level it left,
        // mirroring piu.
        meno.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // Refuses a step below level -5. With base 45 and incremento 35, (33 - 45) / 2
                    // = -6, and -6 >= -5 is false.
                    if((incremento-2-mappaPredefinita)/2 >=-5)
                    {
                        incremento -= 2;
                        // With base 45, one press from 45 gives 43, and (43 - 45) / 2 = -1.
                        led =  (incremento-mappaPredefinita)/2;

                        // Each step down switches off the LED of the level just left
                        switch (led) {
                            case + 1:
                                led_p_2.setImageResource(R.drawable.led_s);
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);

                                break;
                            case + 2:
                                led_p_3.setImageResource(R.drawable.led_s);
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                break;
                            case + 3:
                                led_p_4.setImageResource(R.drawable.led_s);
                                main_content.setBackgroundResource(R.drawable.sfondo_sport_piu);
                                break;
                            // Leaving level 5 re-enables sport_plus, which is disabled at the top
                            // of the range.
                            case + 4:
                                sport_plus.setEnabled(true);
                                led_p_5.setImageResource(R.drawable.led_s);
                                main_content.setBackgroundResource(R.drawable.sfondo_sport_piu);
                                break;
                            // Arriving at 0 disables sport and turns off led_p_1. The centre LED
                            // stays lit.
                            case 0:
                                sport.setEnabled(false);
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                led_p_1.setImageResource(R.drawable.led_s);
                                break;
                            // Leaving 0 downward turns off the centre LED and re-enables sport.
                            case - 1:
                                sport.setEnabled(true);
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                ledCentrale.setImageResource(R.drawable.led_centrale_s);

                                break;
                            case - 2:
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);
                                led_m_1.setImageResource(R.drawable.led_s);
                                break;
                            case - 3:
                                main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                                led_m_2.setImageResource(R.drawable.led_s);

                                break;
                            case - 4:
                                main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                                led_m_3.setImageResource(R.drawable.led_s);

                                break;
                            // Level -5 is the comfort preset's level, so confort is disabled and
                            // only led_m_5 stays lit. No case 5 exists because a step down cannot
                            // reach it.
                            case - 5:
                                main_content.setBackgroundResource(R.drawable.sfondo_comfort);
                                confort.setEnabled(false);
                                led_m_4.setImageResource(R.drawable.led_s);
                                break;
                            default:
                                break;
                        }


                        if(ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else if(ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int)
                        {
                            ModuloBt.PowerAcc1_int = incremento;
                            ModuloBt.PowerAcc2_int = (int) (incremento/(ModuloBt.delta+1.0));
                        }
                        else
                        {
                            ModuloBt.PowerAcc2_int = incremento;
                            ModuloBt.PowerAcc1_int = incremento;
                        }


                        // Abilito la scrittura
                        ModuloBt.Command_type = "PARAMETER_REC";
                        ModuloBt.Send_Command = true;
                        // Blocco la lettura intanto che scrivo
                        ModuloBt.enable_read = false;
                        // Scrivo
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Ricerco i soli servizi
                        ModuloBt.mBluetoothGatt.discoverServices();
                    }
                }
                return false;
            }

        });

        // Toggles device activation. It decides from ModuloBt.Attivation rather than from the
        // icon, and redraws the icon before any reply. mUpdate redraws only when Attivation
        // differs from statoOld, so the icon drawn here stays until that value changes.
        stato.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts on ACTION_DOWN, unlike the other handlers, so the toggle fires as soon as
                // the finger touches the icon.
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {

                    // Any value other than 1 is treated as inactive here, so ATTIVATION ON is sent
                    // for 0 and for any other value.
                    if(ModuloBt.Attivation == 1) {
                        stato.setImageResource(R.drawable.p);

                        ModuloBt.Command_type = "ATTIVATION OFF";

                        // Abilito la scrittura
                        ModuloBt.Send_Command = true;
                        // Blocco la lettura intanto che scrivo
                        ModuloBt.enable_read = false;
                        // Scrivo
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Ricerco i soli servizi
                        ModuloBt.mBluetoothGatt.discoverServices();
                    }
                    else {
                        // The t image marks the active state, the same image mUpdate draws when
                        // Attivation is 1.
                        stato.setImageResource(R.drawable.t);

                        ModuloBt.Command_type = "ATTIVATION ON";

                        // Abilito la scrittura
                        ModuloBt.Send_Command = true;
                        // Blocco la lettura intanto che scrivo
                        ModuloBt.enable_read = false;
                        // Scrivo
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Ricerco i soli servizi
                        ModuloBt.mBluetoothGatt.discoverServices();
                    }
                }
                return false;
            }

        });
    }

    /**
     * Every return to the foreground starts a new getIncP, which reloads the base from the server
     * and redraws the bar from ModuloBt's power fields.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new getIncP().execute();
        // Calling removeCallbacks before each postDelayed keeps one queued copy of each runnable.
        // Without it, the copies posted in onCreate and here would both loop.
        stato.removeCallbacks(mUpdate);
        stato.postDelayed(mUpdate, 0);
        loading.removeCallbacks(mUpdateConnessione);
        loading.postDelayed(mUpdateConnessione, 0);
    }

    /**
     * Stopping both runnables here ends the polling while the activity is not in front. onResume
     * starts it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stato.removeCallbacks(mUpdate);
        loading.removeCallbacks(mUpdateConnessione);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Default handling. The polling runnables have already been stopped by onPause, which runs as
     * the activity leaves the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the base map value for this serial from the web service on a background thread, then
     * reads the current power back from ModuloBt and redraws the bar. The worker only computes
     * fields. Every view change is sent through runOnUiThread, because Android views may be
     * touched only from the main thread. onPreExecute and onPostExecute run on the main thread and
     * set and clear the loading image around the work.
     */
    private class getIncP extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // mUpdateConnessione also sets this view on each run, so the image shown depends on
            // the connection state as well as on the lookup.
            loading.setImageResource(R.drawable.loading_step);
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpHandler sh = new HttpHandler();
            String jsonStr2;
            // Making a request to url and getting response
            Log.i(Costanti.LOG_TAG, url2+ "sn="+SN);
            // A null result is handled below by logging and keeping the current base.
            jsonStr2 = sh.makeServiceCall(url2+ "sn="+SN);

            if (jsonStr2 != null) {
                try {
                    JSONArray jsonA= new JSONArray(jsonStr2);
                    // The response is read as a JSON array and only its first object is used. An
                    // empty array or a missing key throws JSONException, which is logged and
                    // leaves mappaPredefinita unchanged.
                    JSONObject jsonObj = jsonA.getJSONObject(0);

                    String INC_PED_1 = jsonObj.getString("inc_pot_1");
                    String INC_PED_2 = jsonObj.getString("inc_pot_2");

                    // Takes the larger of inc_pot_1 and inc_pot_2 as the base. On a tie the second
                    // is used, which is the same number. For example, "40" and "46" give a base of
                    // 46.
                    if(Integer.parseInt(INC_PED_1) > Integer.parseInt(INC_PED_2))
                    {
                        Log.i(Costanti.LOG_TAG, "ICP1: "+INC_PED_1+"ICP2: "+INC_PED_2);
                        mappaPredefinita = Integer.parseInt(INC_PED_1);
                    }
                    else
                    {
                        Log.i(Costanti.LOG_TAG, "ICP2: "+INC_PED_2+"ICP1: "+INC_PED_1);
                        mappaPredefinita = Integer.parseInt(INC_PED_2);
                    }

                } catch (final JSONException e) {
                    Log.e(Costanti.LOG_TAG, "Json parsing error: " + e.getMessage());
                }

            } else {
                Log.e(Costanti.LOG_TAG, "Couldn't get json from server.");
            }

            // Reads the current power back from ModuloBt rather than using the local incremento,
            // taking the larger of the two fields. In the split done by the touch handlers, the
            // larger side receives incremento itself.
            if(ModuloBt.PowerAcc1_int > ModuloBt.PowerAcc2_int)
            {
                incremento = ModuloBt.PowerAcc1_int;
            }
            else
            {
                incremento = ModuloBt.PowerAcc2_int;
            }

            // Level from the freshly loaded values: with base 46 and power 50, (50 - 46) / 2 = 2,
            // which lights led_m_5 up through led_p_2.
            led = (incremento-mappaPredefinita)/2;


            // Outside eco mode the bar is redrawn for the level. Each case sets all eleven LEDs
            // and the three preset buttons, so the result does not depend on what was shown
            // before. In eco mode only the button states are restored.
            if(!ModuloBt.eco) {
                switch (led) {
                    // Level -5, the comfort preset's level: only led_m_5 is lit and confort is
                    // disabled.
                    case -5:
                        AdvanceCliente.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                main_content.setBackgroundResource(R.drawable.sfondo_comfort);

                                sport_plus.setEnabled(true);
                                led_p_5.setImageResource(R.drawable.led_s);
                                led_p_4.setImageResource(R.drawable.led_s);
                                led_p_3.setImageResource(R.drawable.led_s);
                                led_p_2.setImageResource(R.drawable.led_s);
                                led_p_1.setImageResource(R.drawable.led_s);
                                sport.setEnabled(true);
                                ledCentrale.setImageResource(R.drawable.led_centrale_s);
                                led_m_1.setImageResource(R.drawable.led_s);
                                led_m_2.setImageResource(R.drawable.led_s);
                                led_m_3.setImageResource(R.drawable.led_s);
                                led_m_4.setImageResource(R.drawable.led_s);
                                led_m_5.setImageResource(R.drawable.led_a);
                                confort.setEnabled(false);

                            }
                        });

                        break;
                    case -4:
                        AdvanceCliente.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                main_content.setBackgroundResource(R.drawable.sfondo_comfort);

                                sport_plus.setEnabled(true);
                                led_p_5.setImageResource(R.drawable.led_s);
                                led_p_4.setImageResource(R.drawable.led_s);
                                led_p_3.setImageResource(R.drawable.led_s);
                                led_p_2.setImageResource(R.drawable.led_s);
                                led_p_1.setImageResource(R.drawable.led_s);
                                sport.setEnabled(true);
                                ledCentrale.setImageResource(R.drawable.led_centrale_s);
                                led_m_1.setImageResource(R.drawable.led_s);
                                led_m_2.setImageResource(R.drawable.led_s);
                                led_m_3.setImageResource(R.drawable.led_s);
                                led_m_4.setImageResource(R.drawable.led_a);
                                led_m_5.setImageResource(R.drawable.led_a);
                                confort.setEnabled(true);

                            }
                        });
                        break;
                    case -3:
                        AdvanceCliente.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                main_content.setBackgroundResource(R.drawable.sfondo_comfort);

                                sport_plus.setEnabled(true);
                                led_p_5.setImageResource(R.drawable.led_s);
                                led_p_4.setImageResource(R.drawable.led_s);
                                led_p_3.setImageResource(R.drawable.led_s);
                                led_p_2.setImageResource(R.drawable.led_s);
                                led_p_1.setImageResource(R.drawable.led_s);
                                sport.setEnabled(true);
                                ledCentrale.setImageResource(R.drawable.led_centrale_s);
                                led_m_1.setImageResource(R.drawable.led_s);
                                led_m_2.setImageResource(R.drawable.led_s);
                                led_m_3.setImageResource(R.drawable.led_a);
                                led_m_4.setImageResource(R.drawable.led_a);
                                led_m_5.setImageResource(R.drawable.led_a);
                                confort.setEnabled(true);

                            }
                        });
                        break;
                    case -2:
                        AdvanceCliente.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);

                                sport_plus.setEnabled(true);
                                led_p_5.setImageResource(R.drawable.led_s);
                                led_p_4.setImageResource(R.drawable.led_s);
                                led_p_3.setImageResource(R.drawable.led_s);
                                led_p_2.setImageResource(R.drawable.led_s);
                                led_p_1.setImageResource(R.drawable.led_s);
                                sport.setEnabled(true);
                                ledCentrale.setImageResource(R.drawable.led_centrale_s);
                                led_m_1.setImageResource(R.drawable.led_s);
                                led_m_2.setImageResource(R.drawable.led_a);
                                led_m_3.setImageResource(R.drawable.led_a);
                                led_m_4.setImageResource(R.drawable.led_a);
                                led_m_5.setImageResource(R.drawable.led_a);
                                confort.setEnabled(true);

                            }
                        });
                        break;
                    case -1:
                        AdvanceCliente.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);

                                sport_plus.setEnabled(true);
                                led_p_5.setImageResource(R.drawable.led_s);
                                led_p_4.setImageResource(R.drawable.led_s);
                                led_p_3.setImageResource(R.drawable.led_s);
                                led_p_2.setImageResource(R.drawable.led_s);
                                led_p_1.setImageResource(R.drawable.led_s);
                                sport.setEnabled(true);
                                ledCentrale.setImageResource(R.drawable.led_centrale_s);
                                led_m_1.setImageResource(R.drawable.led_a);
                                led_m_2.setImageResource(R.drawable.led_a);
                                led_m_3.setImageResource(R.drawable.led_a);
                                led_m_4.setImageResource(R.drawable.led_a);
                                led_m_5.setImageResource(R.drawable.led_a);
                                confort.setEnabled(true);

                            }
                        });
                        break;
                    // Level 0: the centre LED and all minus LEDs are lit, and sport is disabled,
                    // as the sport preset leaves it.
                    case 0:

                        AdvanceCliente.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);

                                sport_plus.setEnabled(true);
                                led_p_5.setImageResource(R.drawable.led_s);
                                led_p_4.setImageResource(R.drawable.led_s);
                                led_p_3.setImageResource(R.drawable.led_s);
                                led_p_2.setImageResource(R.drawable.led_s);
                                led_p_1.setImageResource(R.drawable.led_s);
                                sport.setEnabled(false);
                                ledCentrale.setImageResource(R.drawable.led_centrale_a);
                                led_m_1.setImageResource(R.drawable.led_a);
                                led_m_2.setImageResource(R.drawable.led_a);
                                led_m_3.setImageResource(R.drawable.led_a);
                                led_m_4.setImageResource(R.drawable.led_a);
                                led_m_5.setImageResource(R.drawable.led_a);
                                confort.setEnabled(true);

                            }
                        });
                        break;
                    case 1:
                        AdvanceCliente.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);

                                sport_plus.setEnabled(true);
                                led_p_5.setImageResource(R.drawable.led_s);
                                led_p_4.setImageResource(R.drawable.led_s);
                                led_p_3.setImageResource(R.drawable.led_s);
                                led_p_2.setImageResource(R.drawable.led_s);
                                led_p_1.setImageResource(R.drawable.led_a);
                                sport.setEnabled(true);
                                ledCentrale.setImageResource(R.drawable.led_centrale_a);
                                led_m_1.setImageResource(R.drawable.led_a);
                                led_m_2.setImageResource(R.drawable.led_a);
                                led_m_3.setImageResource(R.drawable.led_a);
                                led_m_4.setImageResource(R.drawable.led_a);
                                led_m_5.setImageResource(R.drawable.led_a);
                                confort.setEnabled(true);

                            }
                        });
                        break;
                    case 2:
                        AdvanceCliente.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                main_content.setBackgroundResource(R.drawable.sfondo_sport);

                                sport_plus.setEnabled(true);
                                led_p_5.setImageResource(R.drawable.led_s);
                                led_p_4.setImageResource(R.drawable.led_s);
                                led_p_3.setImageResource(R.drawable.led_s);
                                led_p_2.setImageResource(R.drawable.led_a);
                                led_p_1.setImageResource(R.drawable.led_a);
                                sport.setEnabled(true);
                                ledCentrale.setImageResource(R.drawable.led_centrale_a);
                                led_m_1.setImageResource(R.drawable.led_a);
                                led_m_2.setImageResource(R.drawable.led_a);
                                led_m_3.setImageResource(R.drawable.led_a);
                                led_m_4.setImageResource(R.drawable.led_a);
                                led_m_5.setImageResource(R.drawable.led_a);
                                confort.setEnabled(true);

                            }
                        });
                        break;
                    case 3:
                        AdvanceCliente.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                main_content.setBackgroundResource(R.drawable.sfondo_sport_piu);

                                sport_plus.setEnabled(true);
                                led_p_5.setImageResource(R.drawable.led_s);
                                led_p_4.setImageResource(R.drawable.led_s);
                                led_p_3.setImageResource(R.drawable.led_a);
                                led_p_2.setImageResource(R.drawable.led_a);
                                led_p_1.setImageResource(R.drawable.led_a);
                                sport.setEnabled(true);
                                ledCentrale.setImageResource(R.drawable.led_centrale_a);
                                led_m_1.setImageResource(R.drawable.led_a);
                                led_m_2.setImageResource(R.drawable.led_a);
                                led_m_3.setImageResource(R.drawable.led_a);
                                led_m_4.setImageResource(R.drawable.led_a);
                                led_m_5.setImageResource(R.drawable.led_a);
                                confort.setEnabled(true);

                            }
                        });
                        break;
                    case 4:
                        AdvanceCliente.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                sport_plus.setEnabled(true);
                                main_content.setBackgroundResource(R.drawable.sfondo_sport_piu);
                                led_p_5.setImageResource(R.drawable.led_s);
                                led_p_4.setImageResource(R.drawable.led_a);
                                led_p_3.setImageResource(R.drawable.led_a);
                                led_p_2.setImageResource(R.drawable.led_a);
                                led_p_1.setImageResource(R.drawable.led_a);
                                sport.setEnabled(true);
                                ledCentrale.setImageResource(R.drawable.led_centrale_a);
                                led_m_1.setImageResource(R.drawable.led_a);
                                led_m_2.setImageResource(R.drawable.led_a);
                                led_m_3.setImageResource(R.drawable.led_a);
                                led_m_4.setImageResource(R.drawable.led_a);
                                led_m_5.setImageResource(R.drawable.led_a);
                                confort.setEnabled(true);

                            }
                        });
                        break;
                    // Level 5: every LED is lit and sport_plus is disabled, matching the
                    // sport_plus preset.
                    case 5:
                        AdvanceCliente.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                sport_plus.setEnabled(false);
                                main_content.setBackgroundResource(R.drawable.sfondo_sport_piu);
                                led_p_5.setImageResource(R.drawable.led_a);
                                led_p_4.setImageResource(R.drawable.led_a);
                                led_p_3.setImageResource(R.drawable.led_a);
                                led_p_2.setImageResource(R.drawable.led_a);
                                led_p_1.setImageResource(R.drawable.led_a);
                                sport.setEnabled(true);
                                ledCentrale.setImageResource(R.drawable.led_centrale_a);
                                led_m_1.setImageResource(R.drawable.led_a);
                                led_m_2.setImageResource(R.drawable.led_a);
                                led_m_3.setImageResource(R.drawable.led_a);
                                led_m_4.setImageResource(R.drawable.led_a);
                                led_m_5.setImageResource(R.drawable.led_a);
                                confort.setEnabled(true);

                            }
                        });
                        break;
                    // Levels outside -5..5 fall through without touching the display, leaving
                    // whatever the bar showed before.
                    default:
                        break;
                }
            }
            else
            {
                // Eco mode: piu and meno stay locked, and incremento tells which eco button to
                // disable, 20 for eco and 30 for eco_plus. Any other value leaves both eco buttons
                // as they were.
                AdvanceCliente.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        piu.setEnabled(false);
                        meno.setEnabled(false);

                        confort.setEnabled(true);
                        sport_plus.setEnabled(true);
                        sport.setEnabled(true);

                        if(incremento == 20)
                        {
                            eco.setEnabled(false);
                            eco_plus.setEnabled(true);
                        }
                        else if(incremento == 30)
                        {
                            eco.setEnabled(true);
                            eco_plus.setEnabled(false);
                        }
                    }
                });

            }

            return null;
        }

        /**
         * Runs on the main thread after doInBackground and clears the loading image set in
         * onPreExecute. mUpdateConnessione sets it again on its next run if the link is down.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            loading.setImageDrawable(null);
        }

    }

    /**
     * Polls ModuloBt.Attivation and redraws the stato icon only when the value differs from
     * statoOld. 1 draws t, 0 draws p, and any other value updates statoOld without changing the
     * image.
     */
    private Runnable mUpdate = new Runnable() {

        public void run() {

            if(statoOld != ModuloBt.Attivation) {
                statoOld = ModuloBt.Attivation;

                if(ModuloBt.Attivation == 1)
                {
                    stato.setImageResource(R.drawable.t);
                }
                else if(ModuloBt.Attivation == 0)
                {
                    stato.setImageResource(R.drawable.p);
                }
            }
            // Re-posts itself with no delay, so the check repeats as soon as the main thread is
            // free, until onPause removes it.
            stato.postDelayed(mUpdate, 0);

        }
    };

    /**
     * Shows the loading image while ModuloBt.mConnectionState is anything other than
     * BluetoothProfile.STATE_CONNECTED, including the connecting and disconnecting states, and
     * clears it once connected.
     */
    private Runnable mUpdateConnessione = new Runnable() {

        public void run() {

            if(ModuloBt.mConnectionState != BluetoothProfile.STATE_CONNECTED)
            {
                loading.setImageResource(R.drawable.loading_step);
            }
            else
            {
                loading.setImageDrawable(null);
            }
            // Uses the same zero-delay self re-posting as mUpdate. Its next run also replaces
            // whatever image getIncP has set on this view.
            loading.postDelayed(mUpdateConnessione, 0);

        }
    };

}
