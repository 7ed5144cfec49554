/*
 * Runs an Android screen for tuning two accelerator channels over a Bluetooth LE link and showing
 * their live signals. Each seek bar or plus/minus button writes its value into static fields on
 * ModuloBt, stores a "PARAMETER_REC" packet from ModuloBt.Build_Packet in ModuloBt.BLE_BUFFER and
 * calls discoverServices on the shared GATT connection. The two power bars are coupled, so moving
 * one recomputes the other from ModuloBt.delta. Three runnables on the main thread poll ModuloBt:
 * one refreshes the signal readouts every 300 ms, one keeps the on/off icon in step with
 * ModuloBt.Attivation, and one loads the stored parameters into the bars once at start. The save
 * button starts an AsyncTask that sends both power values and the device address to a web service
 * and shows a confirmation panel or an error toast.
 */
package com.dallefen.pedalsprintbluethoot;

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

public class Advance extends AppCompatActivity {
    /**
     * Base address ending in "?", so modSeriale appends its query parameters directly.
     */
    private static String url = "http://pedalsprint.example/appPedalSprintBt/modSeriale.php?";
    private TextView Power_text;
    private TextView Acc1_ori_text;
    private TextView Acc1_elab_text;
    private TextView Acc2_ori_text;
    private TextView Acc2_elab_text;
    private SeekBar InitElab1;
    private SeekBar EndElab1;
    private SeekBar PowerAcc1;
    private SeekBar InitElab2;
    private SeekBar EndElab2;
    private SeekBar PowerAcc2;
    private TextView InitElab1_text;
    private TextView EndElab1_text;
    private TextView PowerAcc1_text;
    private TextView InitElab2_text;
    private TextView EndElab2_text;
    private TextView PowerAcc2_text;
    private ImageButton InitElab1_m;
    private ImageButton InitElab1_p;
    private ImageButton EndElab1_m;
    private ImageButton EndElab1_p;
    private ImageButton PowerAcc1_m;
    private ImageButton PowerAcc1_p;
    private ImageButton InitElab2_m;
    private ImageButton InitElab2_p;
    private ImageButton EndElab2_m;
    private ImageButton EndElab2_p;
    private ImageButton PowerAcc2_m;
    private ImageButton PowerAcc2_p;
    private ImageButton Savedata;
    private ImageButton conferma;
    private GifImageView loading;
    /**
     * Response text from the web service, written on the background thread in doInBackground and
     * read in onPostExecute.
     */
    private String modificato;
    private ImageView stato;
    private LinearLayout confermaAdd;
    /**
     * Local copies of ModuloBt's parameters, taken when the activity is constructed. The listeners
     * compare new progress against these copies, so a packet is built only when a value really
     * changes, and mUpdateParametri writes these same values back into the bars.
     */
    private int InitElab1_int = ModuloBt.InitElab1_int;
    private int EndElab1_int = ModuloBt.EndElab1_int;
    private int EndAccElab1_int = ModuloBt.EndAccElab1_int;
    private int PowerAcc1_int = ModuloBt.PowerAcc1_int;
    private int InitElab2_int = ModuloBt.InitElab2_int;
    private int EndElab2_int = ModuloBt.EndElab2_int;
    private int EndAccElab2_int = ModuloBt.EndAccElab2_int;
    private int PowerAcc2_int = ModuloBt.PowerAcc2_int;
    /**
     * Controls whether mUpdateSegnali reschedules itself; once it is false the refresh chain stops
     * after its next run.
     */
    private boolean leggi = true;
    /**
     * Starts at -1, which differs from both 0 and 1, so the first mUpdate run sets the icon
     * whenever Attivation is 0 or 1.
     */
    private int statoOld = -1;
    /**
     * Log tag used when printing the web service response in modSeriale.
     */
    private String TAG = EndSetup.class.getSimpleName();

    /**
     * Binds every view, installs the touch and seek bar listeners, and queues the three polling
     * runnables. The listeners talk to the device only through ModuloBt's static fields and its
     * mBluetoothGatt connection, which must already be set when any control is touched.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advance);
        loading = (GifImageView) findViewById(R.id.loading);
        confermaAdd = findViewById(R.id.addnumeroOk);
        Power_text = (TextView) findViewById(R.id.power_text);
        Acc1_ori_text = (TextView) findViewById(R.id.acc1_ori_text);
        Acc1_elab_text = (TextView) findViewById(R.id.acc1_elab_text);
        Acc2_ori_text = (TextView) findViewById(R.id.acc2_ori_text);
        Acc2_elab_text = (TextView) findViewById(R.id.acc2_elab_text);

        InitElab1 = (SeekBar) findViewById(R.id.init_elab_1_seekBar);
        EndElab1 = (SeekBar) findViewById(R.id.end_elab_1_seekBar);
        PowerAcc1 = (SeekBar) findViewById(R.id.power_acc_1_seekBar);
        InitElab2 = (SeekBar) findViewById(R.id.init_elab_2_seekBar);
        EndElab2 = (SeekBar) findViewById(R.id.end_elab_2_seekBar);
        PowerAcc2 = (SeekBar) findViewById(R.id.power_acc_2_seekBar);
        InitElab1_text = (TextView) findViewById(R.id.init_elab_1_textView);
        EndElab1_text = (TextView) findViewById(R.id.end_elab_1_textView);
        PowerAcc1_text = (TextView) findViewById(R.id.power_acc_1_textView);
        InitElab2_text = (TextView) findViewById(R.id.init_elab_2_textView);
        EndElab2_text = (TextView) findViewById(R.id.end_elab_2_textView);
        PowerAcc2_text = (TextView) findViewById(R.id.power_acc_2_textView);
        InitElab1_m = (ImageButton) findViewById(R.id.init_elab_1_m_button);
        InitElab1_p = (ImageButton) findViewById(R.id.init_elab_1_p_button);
        EndElab1_m = (ImageButton) findViewById(R.id.end_elab_1_m_button);
        EndElab1_p = (ImageButton) findViewById(R.id.end_elab_1_p_button);
        PowerAcc1_m = (ImageButton) findViewById(R.id.power_acc_1_m_button);
        PowerAcc1_p = (ImageButton) findViewById(R.id.power_acc_1_p_button);
        InitElab2_m = (ImageButton) findViewById(R.id.init_elab_2_m_button);
        InitElab2_p = (ImageButton) findViewById(R.id.init_elab_2_p_button);
        EndElab2_m = (ImageButton) findViewById(R.id.end_elab_2_m_button);
        EndElab2_p = (ImageButton) findViewById(R.id.end_elab_2_p_button);
        PowerAcc2_m = (ImageButton) findViewById(R.id.power_acc_2_m_button);
        PowerAcc2_p = (ImageButton) findViewById(R.id.power_acc_2_p_button);
        Savedata = (ImageButton) findViewById(R.id.save_button);

        //prendo lo stato on o off della pedaliera
        stato = (ImageView) findViewById(R.id.statoAdvance);
        // Starts the activation-icon polling loop; onResume and onPause later stop and restart it.
        stato.postDelayed(mUpdate, 0);
        stato.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Toggles activation on touch-down. The icon is switched at once, before the
                // device answers. mUpdate changes it again only when ModuloBt.Attivation actually
                // changes value.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (ModuloBt.Attivation == 1) {
                        stato.setImageResource(R.drawable.p);
                        ModuloBt.Command_type = "ATTIVATION OFF";
                        ModuloBt.Send_Command = true;
                        ModuloBt.enable_read = false;
                        ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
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

                // Returning false leaves the event unconsumed, so the view's normal touch handling
                // still runs; the same holds for every touch listener below.
                return false;
            }
        });
        InitElab1_m.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Acts on release, once per tap. setProgress clamps the value to the bar's
                    // range, so a tap at 0 changes nothing. Any real change fires
                    // onProgressChanged below, and that listener sends the packet.
                    InitElab1.setProgress(InitElab1.getProgress() - 1);
                }
                return false;
            }
        });
        InitElab1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Pixel offset for the floating value label: progress times usable track width
                // (width minus both paddings) divided by max, in integer arithmetic. With progress
                // 50, max 100 and a 400 px track this gives 200. Before layout the width is 0, so
                // the label sits at 0.
                int x = progress * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / seekBar.getMax();
                // Shows progress scaled by 5/4096 with up to three decimals; progress 2048 shows
                // as 2.5 and 4096 as 5.
                InitElab1_text.setText("" + new DecimalFormat("##.###").format((double) progress * 5 / 4096));
                InitElab1_text.setX(x);
                // Skipped when the progress equals the local copy. This keeps mUpdateParametri's
                // programmatic setProgress from resending values the device already holds, and it
                // sends on every drag step otherwise.
                if (InitElab1_int != progress) {
                    InitElab1_int = progress;
                    ModuloBt.InitElab1_int = InitElab1_int;
                    ModuloBt.Command_type = "PARAMETER_REC";
                    ModuloBt.Send_Command = true;
                    ModuloBt.enable_read = false;
                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                    // The same four-step send appears in every parameter listener: set
                    // Command_type, raise Send_Command, clear enable_read, fill BLE_BUFFER, then
                    // call discoverServices on the GATT connection.
                    ModuloBt.mBluetoothGatt.discoverServices();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                InitElab1_text.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                InitElab1_text.setVisibility(View.VISIBLE);
            }
        });
        InitElab1_p.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {

                    InitElab1.setProgress(InitElab1.getProgress() + 1);

                }
                return false;
            }
        });
        EndElab1_m.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EndElab1.setProgress(EndElab1.getProgress() - 1);
                }
                return false;
            }
        });
        EndElab1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Same label positioning and send-on-change rule as the first start bar, applied
                // to the first end bar.
                int x = progress * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / seekBar.getMax();
                // EndAccElab1_int tracks every progress value, including programmatic ones, while
                // EndElab1_int changes only together with a send.
                EndAccElab1_int = progress;
                EndElab1_text.setText("" + new DecimalFormat("##.###").format((double) progress * 5 / 4096));
                EndElab1_text.setX(x);
                if (EndElab1_int != progress) {
                    EndElab1_int = progress;
                    ModuloBt.EndElab1_int = EndElab1_int;
                    ModuloBt.Command_type = "PARAMETER_REC";
                    ModuloBt.Send_Command = true;
                    ModuloBt.enable_read = false;
                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                    ModuloBt.mBluetoothGatt.discoverServices();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                EndElab1_text.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EndElab1_text.setVisibility(View.VISIBLE);
            }
        });
        EndElab1_p.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EndElab1.setProgress(EndElab1.getProgress() + 1);
                }
                return false;
            }
        });
        PowerAcc1_m.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Steps the first power bar on release. This setProgress reaches PowerAcc1's
                    // listener with fromUser false, which only moves the labels, so the coupling
                    // to bar 2 has to be repeated here.
                    PowerAcc1.setProgress(PowerAcc1.getProgress() - 1);
                    // The branch depends on how the stored values compared before this step. If
                    // bar 1 was below bar 2, bar 2 becomes bar 1 times (delta + 1); if it was
                    // above, bar 1 divided by (delta + 1); if equal, the same value. With delta +
                    // 1 equal to 2 and bar 1 now at 39, bar 2 becomes 78 in the first case and 19
                    // in the second, after truncation to int.
                    if (ModuloBt.PowerAcc1_int < ModuloBt.PowerAcc2_int) {
                        PowerAcc2.setProgress((int) ((double) PowerAcc1.getProgress() * (ModuloBt.delta + 1)));
                    } else if (ModuloBt.PowerAcc1_int > ModuloBt.PowerAcc2_int) {
                        PowerAcc2.setProgress((int) ((double) PowerAcc1.getProgress() / (ModuloBt.delta + 1)));
                    } else {
                        PowerAcc2.setProgress(PowerAcc1.getProgress());
                    }
                    // Sends only when bar 1 really moved. Both power values are stored together,
                    // so the packet carries the new ratio even when only bar 2 was recomputed.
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
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for programmatic changes, so the label position uses the
                // same track-width formula as the start bars.
                int x = progress * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / seekBar.getMax();
                PowerAcc1_text.setText("" + progress);
                PowerAcc1_text.setX(x);
                // Also repositions bar 2's label, because bar 2 may just have been recomputed from
                // this bar.
                int y = (PowerAcc2.getProgress() * (PowerAcc2.getWidth() - PowerAcc2.getPaddingLeft() - PowerAcc2.getPaddingRight()) / PowerAcc2.getMax());
                PowerAcc2_text.setText("" + PowerAcc2.getProgress());
                PowerAcc2_text.setX(y);
                // Programmatic changes stop here. This prevents the two coupled listeners from
                // setting each other back and forth, since PowerAcc2.setProgress below reaches
                // PowerAcc2's listener with fromUser false.
                if (!fromUser) return;
                //cambia rapporto tra il sensore 1 e 2
                if (ModuloBt.PowerAcc1_int < ModuloBt.PowerAcc2_int) {
                    PowerAcc2.setProgress((int) ((double) seekBar.getProgress() * (ModuloBt.delta + 1)));
                } else if (ModuloBt.PowerAcc1_int > ModuloBt.PowerAcc2_int) {
                    PowerAcc2.setProgress((int) ((double) seekBar.getProgress() / (ModuloBt.delta + 1)));
                } else {
                    PowerAcc2.setProgress(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                PowerAcc1_text.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PowerAcc1_text.setVisibility(View.VISIBLE);
                // Power values are sent only when the drag ends, not on each progress step as the
                // start and end bars do. Bar 2's current progress, already recomputed during the
                // drag, is stored alongside.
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
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Plus button for bar 1; same coupling and send-on-change steps as the minus
                    // button above.
                    PowerAcc1.setProgress(PowerAcc1.getProgress() + 1);
                    if (ModuloBt.PowerAcc1_int < ModuloBt.PowerAcc2_int) {
                        PowerAcc2.setProgress((int) ((double) PowerAcc1.getProgress() * (ModuloBt.delta + 1)));
                    } else if (ModuloBt.PowerAcc1_int > ModuloBt.PowerAcc2_int) {
                        PowerAcc2.setProgress((int) ((double) PowerAcc1.getProgress() / (ModuloBt.delta + 1)));
                    } else {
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
        InitElab2_m.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Steps the second start bar on release; its listener does the sending.
                    InitElab2.setProgress(InitElab2.getProgress() - 1);

                }
                return false;
            }
        });
        InitElab2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Same label placement, 5/4096 readout and send-on-change rule as the first start
                // bar, for the second channel.
                int x = progress * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / seekBar.getMax();
                InitElab2_text.setText("" + new DecimalFormat("##.###").format((double) progress * 5 / 4096));
                InitElab2_text.setX(x);
                if (InitElab2_int != progress) {
                    InitElab2_int = progress;
                    ModuloBt.InitElab2_int = InitElab2_int;
                    ModuloBt.Command_type = "PARAMETER_REC";
                    ModuloBt.Send_Command = true;
                    ModuloBt.enable_read = false;
                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                    ModuloBt.mBluetoothGatt.discoverServices();
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                InitElab2_text.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                InitElab2_text.setVisibility(View.VISIBLE);

            }
        });
        InitElab2_p.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Plus button for the second start bar; the change is sent by the bar's
                    // listener.
                    InitElab2.setProgress(InitElab2.getProgress() + 1);

                }
                return false;
            }
        });
        EndElab2_m.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Minus button for the second end bar.
                    EndElab2.setProgress(EndElab2.getProgress() - 1);

                }
                return false;
            }
        });
        EndElab2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Second end bar: same pattern as the first, with EndAccElab2_int following every
                // progress value.
                int x = progress * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / seekBar.getMax();
                EndAccElab2_int = progress;
                EndElab2_text.setText("" + new DecimalFormat("##.###").format((double) progress * 5 / 4096));
                EndElab2_text.setX(x);
                if (EndElab2_int != progress) {
                    EndElab2_int = progress;
                    ModuloBt.EndElab2_int = EndElab2_int;
                    ModuloBt.Command_type = "PARAMETER_REC";
                    ModuloBt.Send_Command = true;
                    ModuloBt.enable_read = false;
                    ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);
                    ModuloBt.mBluetoothGatt.discoverServices();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                EndElab2_text.setVisibility(View.VISIBLE);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                EndElab2_text.setVisibility(View.VISIBLE);
            }
        });
        EndElab2_p.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Plus button for the second end bar.
                    EndElab2.setProgress(EndElab2.getProgress() + 1);

                }
                return false;
            }
        });
        PowerAcc2_m.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Mirror of the bar 1 minus button with the roles swapped: bar 2 steps, and
                    // bar 1 is recomputed by comparing the stored bar 2 value against the stored
                    // bar 1 value.
                    PowerAcc2.setProgress(PowerAcc2.getProgress() - 1);

                    if (ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int) {
                        PowerAcc1.setProgress((int) ((double) PowerAcc2.getProgress() * (ModuloBt.delta + 1)));
                    } else if (ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int) {
                        PowerAcc1.setProgress((int) ((double) PowerAcc2.getProgress() / (ModuloBt.delta + 1)));
                    } else {
                        PowerAcc1.setProgress(PowerAcc2.getProgress());
                    }
                    // The change check uses bar 2's local copy, and both stored values are written
                    // before the packet is built.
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
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Mirror of PowerAcc1's listener: places this bar's label and then the partner's,
                // because bar 1 may just have been set from here.
                int x = progress * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / seekBar.getMax();
                PowerAcc2_text.setText("" + progress);
                PowerAcc2_text.setX(x);

                int y = (PowerAcc1.getProgress() * (PowerAcc1.getWidth() - PowerAcc1.getPaddingLeft() - PowerAcc1.getPaddingRight()) / PowerAcc1.getMax());
                PowerAcc1_text.setText("" + PowerAcc1.getProgress());
                PowerAcc1_text.setX(y);
                // Programmatic changes, including those made by bar 1's listener, return here so
                // the coupling does not bounce back.
                if (!fromUser) return;
                //cambia rapporto tra il sensore 1 e 2
                if (ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int) {
                    PowerAcc1.setProgress((int) ((double) seekBar.getProgress() * (ModuloBt.delta + 1)));
                } else if (ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int) {
                    PowerAcc1.setProgress((int) ((double) seekBar.getProgress() / (ModuloBt.delta + 1)));
                } else {
                    PowerAcc1.setProgress(seekBar.getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                PowerAcc2_text.setVisibility(View.VISIBLE);

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                PowerAcc2_text.setVisibility(View.VISIBLE);
                // Sends on release only, storing bar 1's recomputed progress together with this
                // bar's new value.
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
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Plus button for bar 2, with the same coupling and send steps as its minus
                    // button.
                    PowerAcc2.setProgress(PowerAcc2.getProgress() + 1);
                    if (ModuloBt.PowerAcc2_int < ModuloBt.PowerAcc1_int) {
                        PowerAcc1.setProgress((int) ((double) PowerAcc2.getProgress() * (ModuloBt.delta + 1)));
                    } else if (ModuloBt.PowerAcc2_int > ModuloBt.PowerAcc1_int) {
                        PowerAcc1.setProgress((int) ((double) PowerAcc2.getProgress() / (ModuloBt.delta + 1)));
                    } else {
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
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Starts a fresh AsyncTask on each release; an AsyncTask instance can run only
                    // once.
                    new Advance.modSeriale().execute();
                }
                return false;
            }
        });
        // Starts the 300 ms signal refresh loop.
        Power_text.postDelayed(mUpdateSegnali, 0);
        // Queued instead of run inline, so the parameter load happens after onCreate returns. It
        // runs once; mUpdateParametri does not reschedule itself.
        PowerAcc2_p.postDelayed(mUpdateParametri, 0);
    }

    /**
     * Re-enables the signal loop and restarts the activation loop. removeCallbacks runs first so
     * only one mUpdate chain is queued.
     */
    @Override
    protected void onResume() {
        super.onResume();
        leggi = true;
        Power_text.postDelayed(mUpdateSegnali, 0);
        stato.removeCallbacks(mUpdate);
        stato.postDelayed(mUpdate, 0);
    }

    /**
     * Stops the signal loop after its next run and removes the queued activation poll while the
     * screen is not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        leggi = false;
        stato.removeCallbacks(mUpdate);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        leggi = false;
    }

    /**
     * Clears leggi before finishing, so the signal loop stops scheduling itself.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leggi = false;
        finish();
    }

    /**
     * Saves both power values to the web service off the main thread. The loading animation is
     * shown before the request and cleared after it. The result is passed through the modificato
     * field instead of the task's return value.
     */
    private class modSeriale extends AsyncTask<Void, Void, Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading.setImageResource(R.drawable.loading_step);

        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // Runs on the background thread; modificato receives whatever makeServiceCall returns.
            HttpHandler sh = new HttpHandler();
            // Making a request to url and getting response
            modificato = sh.makeServiceCall(url + "mac=" + ModuloBt.mDeviceAddress + "&inc_pot_1=" + ModuloBt.PowerAcc1_int + "&inc_pot_2=" + ModuloBt.PowerAcc2_int);

            Log.e(TAG, "Response from url: " + modificato);


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Back on the main thread: the loading animation is cleared whatever the outcome.
            loading.setImageDrawable(null);
            // Success means the response contains the character "1" anywhere. A null response, or
            // any text without a "1", shows the error toast instead.
            if (modificato != null && modificato.contains("1")) {
                // A touch listener is attached after every successful save; releasing the confirm
                // button hides the panel again.
                conferma = (ImageButton) findViewById(R.id.conferma);
                conferma.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            confermaAdd.setVisibility(LinearLayout.INVISIBLE);
                        }
                        return false;
                    }
                });
                confermaAdd.setVisibility(LinearLayout.VISIBLE);
            } else {
                Toast.makeText(Advance.this, "Errore riprovare.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Copies the latest ModuloBt readings into the five text views, each scaled by
     * Costanti.ADC_PARAMETER and shown with up to three decimals. The power reading gets an extra
     * factor of 11. It repeats every 300 ms while leggi is true.
     */
    private Runnable mUpdateSegnali = new Runnable() {
        public void run() {
            Power_text.setText("" + new DecimalFormat("##.###").format(ModuloBt.Power * Costanti.ADC_PARAMETER * 11.0));
            Acc1_ori_text.setText("" + new DecimalFormat("##.###").format(ModuloBt.Acc1_original * Costanti.ADC_PARAMETER));
            Acc1_elab_text.setText("" + new DecimalFormat("##.###").format(ModuloBt.Acc1_elab * Costanti.ADC_PARAMETER));
            Acc2_ori_text.setText("" + new DecimalFormat("##.###").format(ModuloBt.Acc2_original * Costanti.ADC_PARAMETER));
            Acc2_elab_text.setText("" + new DecimalFormat("##.###").format(ModuloBt.Acc2_elab * Costanti.ADC_PARAMETER));
            if (leggi) {
                Power_text.postDelayed(this, 300);
            }
        }
    };
    /**
     * Polls ModuloBt.Attivation and changes the icon only when the value differs from the last one
     * seen. A value other than 0 or 1 updates statoOld but leaves the icon as it is.
     */
    private Runnable mUpdate = new Runnable() {
        public void run() {
            if(statoOld!=ModuloBt.Attivation) {
                statoOld=ModuloBt.Attivation;
                if (ModuloBt.Attivation == 1) {
                    stato.setImageResource(R.drawable.t);
                } else if (ModuloBt.Attivation == 0) {
                    stato.setImageResource(R.drawable.p);
                }
            }

            // Re-queues itself with no delay, so it runs again on each pass of the main message
            // queue until onPause removes it.
            stato.postDelayed(this, 0);
        }
    };
    /**
     * Loads the stored parameters into the six bars. Each value equals its local copy, so the
     * start and end listeners send nothing. The power listeners get fromUser false and only place
     * labels, so no coupling runs either.
     */
    private Runnable mUpdateParametri = new Runnable() {
        public void run() {

            // PowerAcc1 is set before PowerAcc2, and each power listener repositions both labels,
            // so the explicit label placement below leaves both in their final positions.
            InitElab1.setProgress(InitElab1_int);
            InitElab2.setProgress(InitElab2_int);
            PowerAcc1.setProgress(PowerAcc1_int);
            PowerAcc2.setProgress(PowerAcc2_int);
            EndElab1.setProgress(EndElab1_int);
            EndElab2.setProgress(EndElab2_int);
            // Positions the power labels explicitly, using the same width formula as the
            // listeners.
            int y = (PowerAcc2.getProgress() * (PowerAcc2.getWidth() - PowerAcc2.getPaddingLeft() - PowerAcc2.getPaddingRight()) / PowerAcc2.getMax());
            PowerAcc2_text.setText("" + PowerAcc2.getProgress());
            PowerAcc2_text.setX(y);
            int x = (PowerAcc1.getProgress() * (PowerAcc1.getWidth() - PowerAcc1.getPaddingLeft() - PowerAcc1.getPaddingRight()) / PowerAcc1.getMax());
            PowerAcc1_text.setText("" + PowerAcc1.getProgress());
            PowerAcc1_text.setX(x);
        }
    };
}
