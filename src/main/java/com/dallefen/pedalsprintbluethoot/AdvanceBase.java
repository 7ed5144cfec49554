/*
 * Shows an advanced-settings screen for a Bluetooth pedal module. It displays live readings from
 * the shared ModuloBt state and lets the user set two power values with paired seek bars and
 * plus/minus buttons. Each changed power value is written back into ModuloBt static fields and
 * queued as a PARAMETER_REC packet on the shared GATT connection, and the status icon toggles an
 * activation command. Three main-thread runnables keep the screen in step: one refreshes readings
 * every 300 ms while the leggi flag is set, one copies the stored power values into the sliders,
 * and one tracks the activation state. The save button sends both power values and the device
 * address to a web service in a background task and shows a confirmation panel on success.
 */
package com.dallefen.pedalsprintbluethoot;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.DecimalFormat;

import pl.droidsonroids.gif.GifImageView;

public class AdvanceBase extends AppCompatActivity {
    // Scale factor from raw ADC counts to volts (5 / 4096)
    private static final double ADC_RATIO = Costanti.ADC_PARAMETER;

    private GifImageView loading;
    private LinearLayout confermaAdd;
    private ImageButton conferma;

    /**
     * Base of the save request; doInBackground appends the mac and both power parameters directly
     * after the trailing question mark.
     */
    private static String url = "http://pedal-server.example/appPedalSprintBt/modSeriale.php?";
    /**
     * Raw reply of the last save request, written on the background thread and read in
     * onPostExecute, which checks it for null before use.
     */
    private String modificato;

    private TextView Power_text;
    private TextView Acc1_ori_text;
    private TextView Acc1_elab_text;
    private TextView Acc2_ori_text;
    private TextView Acc2_elab_text;

    //ValoriPresenti
    private int InitElab1_int = ModuloBt.InitElab1_int;
    private int EndElab1_int = ModuloBt.EndElab1_int;
    private int EndAccElab1_int = ModuloBt.EndAccElab1_int;
    /**
     * Snapshots taken from ModuloBt when the activity object is created; later changes to ModuloBt
     * do not update them. PowerAcc1_int and PowerAcc2_int are then reassigned to the last value
     * this screen sent, and a command goes out only when a slider's new progress differs from
     * them.
     */
    private int PowerAcc1_int = ModuloBt.PowerAcc1_int;

    private int InitElab2_int = ModuloBt.InitElab2_int;
    private int EndElab2_int = ModuloBt.EndElab2_int;
    private int EndAccElab2_int = ModuloBt.EndAccElab2_int;
    private int PowerAcc2_int = ModuloBt.PowerAcc2_int;

    private SeekBar PowerAcc1;
    private SeekBar PowerAcc2;
    private TextView PowerAcc1_text;
    private TextView PowerAcc2_text;

    private ImageButton avanzate_plus;
    private ImageButton PowerAcc1_m;
    private ImageButton PowerAcc1_p;
    private ImageButton PowerAcc2_m;
    private ImageButton PowerAcc2_p;
    private ImageButton Savedata;

    private ImageView stato;

    /**
     * Keeps the mUpdateSegnali polling chain alive. It is cleared in onPause, onDestroy and
     * onBackPressed, so the chain stops at its next run, and it is set again in onResume.
     */
    private boolean leggi = true;
    /**
     * -1 matches no activation state, so the first mUpdate run always picks an icon when
     * Attivation is 0 or 1.
     */
    private int statoOld = -1;

    private String TAG = EndSetup.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advance_base);

        loading=(GifImageView) findViewById(R.id.loading);
        confermaAdd = (LinearLayout) findViewById(R.id.addnumeroOk);

        Power_text = (TextView) findViewById(R.id.power_text);
        Acc1_ori_text = (TextView) findViewById(R.id.acc1_ori_text);
        Acc1_elab_text = (TextView) findViewById(R.id.acc1_elab_text);
        Acc2_ori_text = (TextView) findViewById(R.id.acc2_ori_text);
        Acc2_elab_text = (TextView) findViewById(R.id.acc2_elab_text);

        PowerAcc1 = (SeekBar) findViewById(R.id.power_acc_1_seekBar);
        PowerAcc2 = (SeekBar) findViewById(R.id.power_acc_2_seekBar);
        PowerAcc1_text = (TextView) findViewById(R.id.power_acc_1_textView);
        PowerAcc2_text = (TextView) findViewById(R.id.power_acc_2_textView);
        avanzate_plus= (ImageButton) findViewById(R.id.advance);
        PowerAcc1_m = (ImageButton) findViewById(R.id.power_acc_1_m_button);
        PowerAcc1_p = (ImageButton) findViewById(R.id.power_acc_1_p_button);
        PowerAcc2_m = (ImageButton) findViewById(R.id.power_acc_2_m_button);
        PowerAcc2_p = (ImageButton) findViewById(R.id.power_acc_2_p_button);
        Savedata = (ImageButton) findViewById(R.id.save_button);
        stato = (ImageView) findViewById(R.id.statoAdvance);
        // Starts the activation-state loop; onResume removes and reposts it, so a single copy
        // stays queued.
        stato.postDelayed(mUpdate, 0);

        stato.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                // Acts on finger-down and chooses the command from the current
                // ModuloBt.Attivation. The icon is switched at once, and mUpdate reconciles it
                // once ModuloBt.Attivation actually changes.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ModuloBt.Attivation == 1) {
                        stato.setImageResource(R.drawable.p);
                        ModuloBt.Command_type = "ATTIVATION OFF";
                        ModuloBt.Send_Command = true;
                        ModuloBt.enable_read = false;
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        // Same sequence as every command on this screen: set Command_type, raise
                        // Send_Command, clear enable_read, build BLE_BUFFER from the command name,
                        // then call discoverServices on the shared GATT connection.
                        ModuloBt.mBluetoothGatt.discoverServices();
                    } else {
                        stato.setImageResource(R.drawable.t);
                        ModuloBt.Command_type = "ATTIVATION ON";
                        ModuloBt.Send_Command = true;
                        ModuloBt.enable_read = false;
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        ModuloBt.mBluetoothGatt.discoverServices();
                    }

                }
                // Returning false leaves the event unconsumed, so the view's own touch handling
                // still runs.
                return false;
            }
        });

        PowerAcc1_m.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // setProgress clamps to the bar's range, so at 0 the value stays 0 and the
                    // check below sends nothing. Because the change comes from code, the slider's
                    // listener sees fromUser false and only moves labels, so the coupling to the
                    // second bar is done here.
                    PowerAcc1.setProgress(PowerAcc1.getProgress() - 1);
                    // The direction of the ratio comes from the values last stored in ModuloBt,
                    // not from current slider positions. With delta 1 and channel 1 stored lower,
                    // progress 7 sets bar 2 to 14. With channel 1 stored higher, 7 / 2 = 3.5
                    // truncates to 3. Equal stored values copy 7.
                    if(ModuloBt.PowerAcc1_int<ModuloBt.PowerAcc2_int){
                        PowerAcc2.setProgress((int) ((double) PowerAcc1.getProgress() * (ModuloBt.delta+1)));
                    }
                    else if(ModuloBt.PowerAcc1_int>ModuloBt.PowerAcc2_int){
                        PowerAcc2.setProgress((int)((double) PowerAcc1.getProgress()/(ModuloBt.delta+1)));
                    }
                    else {
                        PowerAcc2.setProgress(PowerAcc1.getProgress());
                    }
                    // Sends only a real change. ModuloBt gets both bars' values before the packet
                    // is built. PowerAcc1_int is updated, so a repeat press at a clamped end sends
                    // nothing.
                    if (PowerAcc1_int != PowerAcc1.getProgress()) {
                        PowerAcc1_int = PowerAcc1.getProgress();
                        ModuloBt.PowerAcc1_int = PowerAcc1_int;
                        ModuloBt.PowerAcc2_int = PowerAcc2.getProgress();
                        ModuloBt.Command_type = "PARAMETER_REC";
                        ModuloBt.Send_Command = true;
                        ModuloBt.enable_read = false;
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        ModuloBt.mBluetoothGatt.discoverServices();
                    }

                }
                return false;
            }
        });

        PowerAcc1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // All operands are int, so integer division happens before widening to double.
                // Progress 30 on a 600-pixel track with max 100 gives x = 180, placing the label
                // over the thumb.
                double x = progress * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / seekBar.getMax();
                PowerAcc1_text.setText("" + progress);
                PowerAcc1_text.setX((float) x);

                // Repositions bar 2's label too, so both labels are refreshed whichever bar moves.
                x = PowerAcc2.getProgress() * (PowerAcc2.getWidth() - PowerAcc2.getPaddingLeft() - PowerAcc2.getPaddingRight()) / PowerAcc2.getMax();
                PowerAcc2_text.setText("" + PowerAcc2.getProgress());
                PowerAcc2_text.setX((float) x);
                // Changes made by code, such as the coupling from bar 2 or mUpdateParametri, stop
                // here. Each bar drives the other only when the user drags it, and the two
                // listeners never call each other in a loop.
                if(!fromUser) return;
                if(ModuloBt.PowerAcc1_int<ModuloBt.PowerAcc2_int){
                    PowerAcc2.setProgress((int) ((double) seekBar.getProgress() * (ModuloBt.delta+1)));
                }
                else if(ModuloBt.PowerAcc1_int>ModuloBt.PowerAcc2_int){
                    PowerAcc2.setProgress((int)((double) seekBar.getProgress()/(ModuloBt.delta+1)));
                }
                else {
                    PowerAcc2.setProgress(seekBar.getProgress());
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                PowerAcc1_text.setVisibility(View.VISIBLE);
            }
            // Sending waits until the drag ends, so a drag produces one command rather than one
            // per progress step.
            public void onStopTrackingTouch(SeekBar seekBar) {
                PowerAcc1_text.setVisibility(View.VISIBLE);
                if (PowerAcc1_int != seekBar.getProgress()) {
                    PowerAcc1_int = seekBar.getProgress();
                    ModuloBt.PowerAcc1_int = PowerAcc1_int;
                    ModuloBt.PowerAcc2_int = PowerAcc2.getProgress();
                    ModuloBt.Command_type = "PARAMETER_REC";
                    ModuloBt.Send_Command = true;
                    ModuloBt.enable_read = false;
                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                    ModuloBt.mBluetoothGatt.discoverServices();
                }
            }
        });

        PowerAcc1_p.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Mirrors the minus button with a step of +1; setProgress stops at the bar's
                    // maximum, where no command is sent.
                    PowerAcc1.setProgress(PowerAcc1.getProgress() + 1);
                    if(ModuloBt.PowerAcc1_int<ModuloBt.PowerAcc2_int){
                        PowerAcc2.setProgress((int) ((double) PowerAcc1.getProgress()*(ModuloBt.delta+1)));
                    }
                    else if(ModuloBt.PowerAcc1_int>ModuloBt.PowerAcc2_int){
                        PowerAcc2.setProgress((int)((double) PowerAcc1.getProgress()/(ModuloBt.delta+1)));
                    }
                    else {
                        PowerAcc2.setProgress(PowerAcc1.getProgress());
                    }
                    if (PowerAcc1_int != PowerAcc1.getProgress()) {
                        PowerAcc1_int = PowerAcc1.getProgress();
                        ModuloBt.PowerAcc1_int = PowerAcc1_int;
                        ModuloBt.PowerAcc2_int = PowerAcc2.getProgress();
                        ModuloBt.Command_type = "PARAMETER_REC";
                        ModuloBt.Send_Command = true;
                        ModuloBt.enable_read = false;
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        ModuloBt.mBluetoothGatt.discoverServices();
                    }
                }
                return false;
            }
        });

        PowerAcc2_m.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    PowerAcc2.setProgress(PowerAcc2.getProgress() - 1);
                    // Roles are swapped for bar 2: the ratio direction comes from comparing stored
                    // PowerAcc2_int to PowerAcc1_int, and bar 1 is the one recomputed.
                    if(ModuloBt.PowerAcc2_int<ModuloBt.PowerAcc1_int){
                        PowerAcc1.setProgress((int) ((double) PowerAcc2.getProgress()*(ModuloBt.delta+1)));
                    }
                    else if(ModuloBt.PowerAcc2_int>ModuloBt.PowerAcc1_int){
                        PowerAcc1.setProgress((int)((double) PowerAcc2.getProgress()/(ModuloBt.delta+1)));
                    }
                    else {
                        PowerAcc1.setProgress(PowerAcc2.getProgress());
                    }
                    // Compares against this screen's PowerAcc2_int and stores bar 1's current
                    // progress alongside it, so ModuloBt receives both values together.
                    if (PowerAcc2_int != PowerAcc2.getProgress()) {
                        PowerAcc2_int = PowerAcc2.getProgress();
                        ModuloBt.PowerAcc1_int = PowerAcc1.getProgress();
                        ModuloBt.PowerAcc2_int = PowerAcc2_int;
                        ModuloBt.Command_type = "PARAMETER_REC";
                        ModuloBt.Send_Command = true;
                        ModuloBt.enable_read = false;
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        ModuloBt.mBluetoothGatt.discoverServices();
                    }
                }
                return false;
            }
        });

        PowerAcc2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                double x = progress * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / seekBar.getMax();
                PowerAcc2_text.setText("" + progress);
                PowerAcc2_text.setX((float) x);

                x = PowerAcc1.getProgress() * (PowerAcc1.getWidth() - PowerAcc1.getPaddingLeft() - PowerAcc1.getPaddingRight()) / PowerAcc1.getMax();
                PowerAcc1_text.setText("" + PowerAcc1.getProgress());
                PowerAcc1_text.setX((float) x);
                if(!fromUser) return;
                // Same ratio rule as bar 1's listener with the channels exchanged. For example,
                // with delta 1 and channel 2 stored lower, dragging to 12 sets bar 1 to 24.
                if(ModuloBt.PowerAcc2_int<ModuloBt.PowerAcc1_int){
                    PowerAcc1.setProgress((int) ((double) seekBar.getProgress() * (ModuloBt.delta+1)));
                }
                else if(ModuloBt.PowerAcc2_int>ModuloBt.PowerAcc1_int){
                    PowerAcc1.setProgress((int)((double) seekBar.getProgress()/(ModuloBt.delta+1)));
                }
                else {
                    PowerAcc1.setProgress(seekBar.getProgress());
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) {
                PowerAcc2_text.setVisibility(View.VISIBLE);
            }
            public void onStopTrackingTouch(SeekBar seekBar) {
                PowerAcc2_text.setVisibility(View.VISIBLE);
                // Sends once per drag, only when the released value differs from the last one sent
                // from bar 2.
                if (PowerAcc2_int != seekBar.getProgress()) {
                    PowerAcc2_int = seekBar.getProgress();
                    ModuloBt.PowerAcc1_int = PowerAcc1.getProgress();
                    ModuloBt.PowerAcc2_int = PowerAcc2_int;
                    ModuloBt.Command_type = "PARAMETER_REC";
                    ModuloBt.Send_Command = true;
                    ModuloBt.enable_read = false;
                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                    ModuloBt.mBluetoothGatt.discoverServices();
                }
            }
        });

        PowerAcc2_p.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Increment counterpart of PowerAcc2_m, with the same coupling and send rule.
                    PowerAcc2.setProgress(PowerAcc2.getProgress() + 1);
                    if(ModuloBt.PowerAcc2_int<ModuloBt.PowerAcc1_int){
                        PowerAcc1.setProgress((int) ((double) PowerAcc2.getProgress()*(ModuloBt.delta+1)));
                    }
                    else if(ModuloBt.PowerAcc2_int>ModuloBt.PowerAcc1_int){
                        PowerAcc1.setProgress((int)((double) PowerAcc2.getProgress()/(ModuloBt.delta+1)));
                    }
                    else {
                        PowerAcc1.setProgress(PowerAcc2.getProgress());
                    }
                    if (PowerAcc2_int != PowerAcc2.getProgress()) {
                        PowerAcc2_int = PowerAcc2.getProgress();
                        ModuloBt.PowerAcc1_int = PowerAcc1.getProgress();
                        ModuloBt.PowerAcc2_int = PowerAcc2_int;
                        ModuloBt.Command_type = "PARAMETER_REC";
                        ModuloBt.Send_Command = true;
                        ModuloBt.enable_read = false;
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                        ModuloBt.mBluetoothGatt.discoverServices();
                    }
                }
                return false;
            }
        });

        Savedata.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Each release starts a new task, since an AsyncTask instance can be executed
                    // only once.
                    new modSeriale().execute();
                }
                return false;
            }
        });
        // Starts the 300 ms readings loop and a single sync of the sliders from ModuloBt. Both are
        // posted to the main thread, so they run after onCreate returns.
        Power_text.postDelayed(mUpdateSegnali, 0);
        PowerAcc2_p.postDelayed(mUpdateParametri, 0);

        avanzate_plus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // This activity stays on the back stack, so returning to it runs onResume and
                    // restarts the polling.
                    Intent intent = new Intent(AdvanceBase.this, Advance.class);
                    startActivity(intent);
                }
                return false;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the flag before reposting; otherwise the readings loop would stop after one
        // run. The sliders are resynced from ModuloBt on each resume.
        leggi = true;
        Power_text.postDelayed(mUpdateSegnali, 0);
        PowerAcc2_p.postDelayed(mUpdateParametri, 0);
        // Removing first keeps a single mUpdate chain queued, since it reposts itself with no
        // delay.
        stato.removeCallbacks(mUpdate);
        stato.postDelayed(mUpdate, 0);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The readings loop is not removed here; it ends at its next run when it sees leggi false.
        // mUpdate must be removed explicitly because it does not check the flag.
        leggi = false;
        stato.removeCallbacks(mUpdate);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        leggi = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing leggi after the superclass call stops the readings loop at its next run.
        leggi = false;
        finish();
    }

    /**
     * Runs the save request off the main thread. onPreExecute and onPostExecute run on the UI
     * thread and touch views, while doInBackground only makes the network call and stores the
     * reply in modificato.
     */
    private class modSeriale extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.setImageResource(R.drawable.loading_step);
        }
        @Override
        protected Void doInBackground(Void... arg0) {
            HttpHandler sh = new HttpHandler();
            // Sends the device address and both power values as they are in ModuloBt when the task
            // runs, which are the values last stored by the controls.
            String jsonStr = sh.makeServiceCall(url+"mac="+ModuloBt.mDeviceAddress+"&inc_pot_1="+ModuloBt.PowerAcc1_int+"&inc_pot_2="+ModuloBt.PowerAcc2_int);
            Log.e(TAG, "Response from url: " + jsonStr);
            modificato=jsonStr;
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Clearing the drawable stops the loading animation whatever the outcome.
            loading.setImageDrawable(null);
            // Any reply containing the character 1 counts as success. For example, "1" shows the
            // panel, while a null reply or "0" shows the error toast.
            if (modificato != null && modificato.contains("1")) {
                // The listener is reattached on each success, replacing the previous one; it only
                // hides the panel.
                conferma = (ImageButton) findViewById(R.id.conferma);
                conferma.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, final MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            confermaAdd.setVisibility(View.INVISIBLE);
                        }
                        return false;
                    }
                });
                confermaAdd.setVisibility(View.VISIBLE);
            } else {
                Toast.makeText(AdvanceBase.this, "Errore riprovare.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the latest values from ModuloBt, scales them with ADC_RATIO and prints at most three
     * decimals; Power gets the extra factor 11. A raw 2048 on an accelerator channel shows as 2.5.
     */
    private Runnable mUpdateSegnali = new Runnable() {
        public void run() {
            Power_text.setText(new DecimalFormat("##.###").format(ModuloBt.Power * ADC_RATIO * 11));
            Acc1_ori_text.setText(new DecimalFormat("##.###").format(ModuloBt.Acc1_original * ADC_RATIO));
            Acc1_elab_text.setText(new DecimalFormat("##.###").format(ModuloBt.Acc1_elab * ADC_RATIO));
            Acc2_ori_text.setText(new DecimalFormat("##.###").format(ModuloBt.Acc2_original * ADC_RATIO));
            Acc2_elab_text.setText(new DecimalFormat("##.###").format(ModuloBt.Acc2_elab * ADC_RATIO));
            // Reposts every 300 ms while leggi is true; once the flag is cleared, this run is the
            // last.
            if (leggi) {
                Power_text.postDelayed(this, 300);
            }
        }
    };

    /**
     * Runs once per post and does not repost: it sets both bars from ModuloBt and places their
     * labels. Because these setProgress calls come from code, the listeners skip the coupling, so
     * the stored values are shown unchanged.
     */
    private Runnable mUpdateParametri = new Runnable() {
        public void run() {

            PowerAcc1.setProgress(ModuloBt.PowerAcc1_int);
            PowerAcc2.setProgress(ModuloBt.PowerAcc2_int);

            double x ;

            x = PowerAcc2.getProgress() * (PowerAcc2.getWidth() - PowerAcc2.getPaddingLeft() - PowerAcc2.getPaddingRight()) / PowerAcc2.getMax();
            PowerAcc2_text.setText("" + PowerAcc2.getProgress());
            PowerAcc2_text.setX((float) x);

            x = PowerAcc1.getProgress() * (PowerAcc1.getWidth() - PowerAcc1.getPaddingLeft() - PowerAcc1.getPaddingRight()) / PowerAcc1.getMax();
            PowerAcc1_text.setText("" + PowerAcc1.getProgress());
            PowerAcc1_text.setX((float) x);
        }
    };

    /**
     * Reposts itself with no delay, so it runs again on every pass of the main-thread queue until
     * onPause removes it. The icon changes only when Attivation differs from the last state seen.
     */
    private Runnable mUpdate = new Runnable() {
        public void run() {
            if (statoOld != ModuloBt.Attivation) {
                statoOld = ModuloBt.Attivation;
                if (ModuloBt.Attivation == 1) {
                    stato.setImageResource(R.drawable.t);
                } else if (ModuloBt.Attivation == 0) {
                    stato.setImageResource(R.drawable.p);
                }
            }
            stato.postDelayed(mUpdate, 0);
        }
    };
}
