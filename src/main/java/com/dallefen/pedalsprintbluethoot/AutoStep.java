/*
 * Runs a two-phase calibration screen. Each release of the ok button either starts a background
 * thread or, once both phases are done, opens EndSetup. Each thread samples the two live readings
 * in ModuloBt.Acc1_original and Acc2_original 1000 times and keeps the peak of each. Phase one
 * stores the start peaks. Phase two stores scaled end peaks, picks power values from the span
 * ratio and the device name, writes the results into ModuloBt and requests a Bluetooth send. The
 * step field sequences the phases and is changed only on the UI thread.
 */
package com.dallefen.pedalsprintbluethoot;

import static com.dallefen.pedalsprintbluethoot.Costanti.LOG_TAG;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import pl.droidsonroids.gif.GifImageView;

public class AutoStep extends AppCompatActivity {

	/**
	 * Animated indicator that is set when a touch is released and cleared when sampling finishes
	 * or the user goes back.
	 */
	private GifImageView loading;
	private ImageView  mess;
	private ImageButton ok1,indietro1;
	/**
	 * Latest sample copied from ModuloBt on each pass of the sampling loops. The sampling threads
	 * write these fields and the UI thread does not read them.
	 */
	private int Acc1_original = 0;
	private int Acc2_original = 0;
	/**
	 * Start peaks from phase one, later read by phase two as the zero of each channel's span.
	 */
	private int Init_Acc1_original = 0;
	private int Init_Acc2_original = 0;
	/**
	 * End values from phase two, first as raw peaks and then rescaled.
	 */
	private int End_Acc1_original = 0;
	private int End_Acc2_original = 0;
	/**
	 * Wizard position: 1 means ready to sample the start, 2 ready to sample the end, 3 done, 0 while sampling.
	 */
	private int step = 1;


	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_step);
		step = 1;
		ok1 = (ImageButton) findViewById(R.id.ok1_button);
		indietro1 = (ImageButton) findViewById(R.id.indietro1_button);
		mess = (ImageView) findViewById(R.id.imageView2);
		loading = (GifImageView) findViewById(R.id.loading);

		// Both threads are built on every release, but the step dispatch at the end starts at most
		// one of them.
		ok1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					loading.setImageResource(R.drawable.loading_step);



					// Phase one takes 1000 samples at least 5 ms apart, so it takes at least about
					// five seconds.
					final Thread start = new Thread(new Runnable() {
						@Override
						public void run() {
							int i = 0;
							// Clearing End here means a repeated calibration measures phase two
							// from 0 and not from the previous run's peak.
							Init_Acc1_original = 0;
							Init_Acc2_original = 0;
							End_Acc1_original = 0;
							End_Acc2_original = 0;

							Log.i(LOG_TAG, "Set Inizio cicli : " + i);
							Log.i(LOG_TAG, "Set Inizio Elab 1 : " + Init_Acc1_original);
							Log.i(LOG_TAG, "Set Inizio Elab 2 : " + Init_Acc2_original);

							do {
								Acc1_original = ModuloBt.Acc1_original;
								Acc2_original = ModuloBt.Acc2_original;
								// The start values begin at 0, so zero or negative samples never
								// replace them, and the result is the maximum of the positive
								// samples.
								if (Init_Acc1_original < Acc1_original) {
									Init_Acc1_original = Acc1_original;
								}
								if (Init_Acc2_original < Acc2_original) {
									Init_Acc2_original = Acc2_original;
								}
								i++;
								try {Thread.sleep(5);} catch (InterruptedException e) {e.printStackTrace();}
							} while (i < 1000);
							// Raises each start peak by a fixed 15. For example, a peak of 300
							// becomes 315.
							Init_Acc1_original = Init_Acc1_original + 15;
							Init_Acc2_original = Init_Acc2_original + 15;

							Log.i(LOG_TAG, "Set Inizio cicli : " + i);
							Log.i(LOG_TAG, "Set Inizio Elab 1 : " + Init_Acc1_original);
							Log.i(LOG_TAG, "Set Inizio Elab 2 : " + Init_Acc2_original);
							// View and step changes are posted to the UI thread because this code
							// runs on the worker thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loading.setImageDrawable(null);
									mess.setImageResource(R.drawable.messaggio3);
									// step changes only on the UI thread, after the sampling is
									// done. It is 0 while sampling, so a touch in between starts
									// no second sampling thread.
									step = 2;
									// After phase one, the first back press returns to step 1 with
									// the earlier message and restores the normal back handler. A
									// second press then leaves for AutoSetting.
									indietro1.setOnTouchListener(new View.OnTouchListener() {
										@Override
										public boolean onTouch(View view, MotionEvent motionEvent) {
											if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
												loading.setImageDrawable(null);
												indietro1.setOnTouchListener(new View.OnTouchListener() {
													@Override
													public boolean onTouch(View view, MotionEvent motionEvent) {
														if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
															//Clicco indietro, apre la schermata AutoSetting
															Intent intent = new Intent(AutoStep.this, AutoSetting.class);
															startActivity(intent);
															finish();
														}
														return false;
													}
												});
												mess.setImageResource(R.drawable.messaggio2);
												step = 1;
											}
											return false;
										}
									});
								}

							});
						}
					});

					// Phase two repeats the same 1000-sample peak search for the end position.
					final Thread stop = new Thread(new Runnable() {
						@Override
						public void run() {
							int i = 0;

							Log.i(LOG_TAG, "Set Fine cicli : " + i);
							Log.i(LOG_TAG, "Set Fine Elab 1 : " + End_Acc1_original);
							Log.i(LOG_TAG, "Set Fine Elab 2 : " + End_Acc2_original);
							do {
								Acc1_original = ModuloBt.Acc1_original;
								Acc2_original = ModuloBt.Acc2_original;
								// The End fields start from 0 or from the last run and only ever
								// grow, so they hold the peak reached during this second phase.
								if (End_Acc1_original < Acc1_original) {
									End_Acc1_original = Acc1_original;
								}
								if (End_Acc2_original < Acc2_original) {
									End_Acc2_original = Acc2_original;
								}
								i++;

								try {Thread.sleep(5);} catch (InterruptedException e) {e.printStackTrace();}
							} while (i < 1000);

							// Shrinks the span above the start peak by dividing it by 1.45. For
							// example, start 315 and peak 1000 give (685 / 1.45) + 315 = 787.4,
							// which truncates to 787.
							End_Acc1_original = (int) ((End_Acc1_original - Init_Acc1_original)/1.45D + Init_Acc1_original);
							End_Acc2_original = (int) ((End_Acc2_original - Init_Acc2_original)/1.45D + Init_Acc2_original);
							Log.i(LOG_TAG, "Set Fine cicli : " + i);
							Log.i(LOG_TAG, "Set Fine Elab 1 : " + End_Acc1_original);
							Log.i(LOG_TAG, "Set Fine Elab 2 : " + End_Acc2_original);

							// EndElab and EndAccElab both receive the scaled end value. The listed
							// device names below overwrite them with 4095.
							ModuloBt.InitElab1_int = Init_Acc1_original;
							ModuloBt.InitElab2_int = Init_Acc2_original;
							ModuloBt.EndElab1_int = End_Acc1_original;
							ModuloBt.EndElab2_int = End_Acc2_original;
							ModuloBt.EndAccElab1_int = End_Acc1_original;
							ModuloBt.EndAccElab2_int = End_Acc2_original;
							double rapp = 0;
							double deltaPossiblePowerMin;
							double maxPower;
							// The channel with the higher end value goes in the numerator of the
							// span ratio.
							if(End_Acc1_original > End_Acc2_original) {
								// Math.round maps ratios in [0.5, 1.5) to 1. A zero denominator
								// gives Infinity or NaN, which round to -1 or 0 after the int
								// cast, so the else branch runs.
								rapp = (double) (End_Acc1_original - Init_Acc1_original) / (End_Acc2_original - Init_Acc2_original);

								Log.i(LOG_TAG, "Range: "+(int) Math.round(rapp)+" 1 "+End_Acc1_original+" - "+Init_Acc1_original+" 2 "+End_Acc2_original+" - "+Init_Acc2_original);

								if ((int) Math.round(rapp) == 1) {

									// The same name list appears in all four branches. For these
									// names, the outcome is always 65 power and 4095 end values,
									// whatever the ratio.
									if(ModuloBt.mDeviceName.equalsIgnoreCase("A494")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A596")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A857")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A858")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A859")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A860")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A861")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A862")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A863")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A864")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A865")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A866")){

										ModuloBt.PowerAcc1_int = 65;
										ModuloBt.PowerAcc2_int = 65;
										ModuloBt.EndElab1_int = 4095;
										ModuloBt.EndElab2_int = 4095;
										ModuloBt.EndAccElab1_int = 4095;
										ModuloBt.EndAccElab2_int = 4095;
									}else{
										// Gives the higher channel a lower power and the other
										// channel 45. For example, ends 1000 and 800 give delta
										// 0.2 and maxPower 45 / 1.2 = 37.5, stored as 37.
										deltaPossiblePowerMin = (double)(End_Acc1_original - End_Acc2_original)/End_Acc1_original;
										maxPower = 45D/(deltaPossiblePowerMin+1);
										ModuloBt.delta = deltaPossiblePowerMin;
										ModuloBt.PowerAcc1_int = (int) maxPower;
										ModuloBt.PowerAcc2_int = 45;
									}
								} else {
									if(ModuloBt.mDeviceName.equalsIgnoreCase("A494")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A596")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A857")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A858")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A859")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A860")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A861")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A862")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A863")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A864")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A865")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A866")){
										ModuloBt.PowerAcc1_int = 65;
										ModuloBt.PowerAcc2_int = 65;
										ModuloBt.EndElab1_int = 4095;
										ModuloBt.EndElab2_int = 4095;
										ModuloBt.EndAccElab1_int = 4095;
										ModuloBt.EndAccElab2_int = 4095;
									}else {
										// When the spans differ by a rounded ratio other than 1,
										// both channels get 45.
										ModuloBt.PowerAcc1_int = 45;
										ModuloBt.PowerAcc2_int = 45;
									}
								}
							}else{
								rapp = (double) (End_Acc2_original - Init_Acc2_original) / (End_Acc1_original - Init_Acc1_original);
								Log.i(LOG_TAG, "Range: "+(int) Math.round(rapp)+" 1 "+End_Acc1_original+" - "+Init_Acc1_original+" 2 "+End_Acc2_original+" - "+Init_Acc2_original);

								if ((int) Math.round(rapp) == 1) {
									if(ModuloBt.mDeviceName.equalsIgnoreCase("A494")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A596")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A857")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A858")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A859")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A860")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A861")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A862")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A863")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A864")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A865")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A866")){

										ModuloBt.PowerAcc1_int = 65;
										ModuloBt.PowerAcc2_int = 65;
										ModuloBt.EndElab1_int = 4095;
										ModuloBt.EndElab2_int = 4095;
										ModuloBt.EndAccElab1_int = 4095;
										ModuloBt.EndAccElab2_int = 4095;
									}else {

										// This mirrors the branch above with the channels swapped,
										// so channel 2 gets the reduced power.
										deltaPossiblePowerMin = (double) (End_Acc2_original - End_Acc1_original) / End_Acc2_original;
										maxPower = 45D / (deltaPossiblePowerMin + 1);
										ModuloBt.delta = deltaPossiblePowerMin;
										ModuloBt.PowerAcc1_int = 45;
										ModuloBt.PowerAcc2_int = (int) maxPower;
									}
								} else {

									if(ModuloBt.mDeviceName.equalsIgnoreCase("A494")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A596")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A857")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A858")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A859")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A860")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A861")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A862")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A863")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A864")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A865")||
											ModuloBt.mDeviceName.equalsIgnoreCase("A866")){
										ModuloBt.PowerAcc1_int = 65;
										ModuloBt.PowerAcc2_int = 65;
										ModuloBt.EndElab1_int = 4095;
										ModuloBt.EndElab2_int = 4095;
										ModuloBt.EndAccElab1_int = 4095;
										ModuloBt.EndAccElab2_int = 4095;
									}else {
										ModuloBt.PowerAcc1_int = 45;
										ModuloBt.PowerAcc2_int = 45;
									}
								}
							}



							//Invio parametri nuovi
                            ModuloBt.Command_type = Costanti.PARAMETER_REC;
							// All parameter fields are set before Build_Packet fills BLE_BUFFER
							// and before discoverServices is requested on the open GATT
							// connection.
							ModuloBt.Send_Command = true;
							ModuloBt.enable_read = false;
							ModuloBt.BLE_BUFFER = ModuloBt.Build_Packet(ModuloBt.Command_type);

							ModuloBt.mBluetoothGatt.discoverServices();

							// Step becomes 3 only after the send is set up, so the next ok release
							// opens EndSetup.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									loading.setImageDrawable(null);
									mess.setImageResource(R.drawable.messaggio4);
									step =3;

								}
							});
						}
					});

				// Setting step to 0 before starting a thread makes ok releases during sampling
				// match no branch.
				if(step == 1){
					step = 0;
					start.start();
				} else if(step == 2){
					step = 0;
					stop.start();
				} else if(step == 3){
					// The power values go to EndSetup as decimal strings.
					Intent intent = new Intent(AutoStep.this, EndSetup.class );
					intent.putExtra(EndSetup.TIPO,"1");
					intent.putExtra(EndSetup.INC1,""+ModuloBt.PowerAcc1_int);
					intent.putExtra(EndSetup.INC2,""+ModuloBt.PowerAcc2_int);
					startActivity(intent);
					finish();
				}

				}
				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});


		// This is the normal back handler. It is replaced after phase one and restored by that
		// replacement.
		indietro1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
					//Clicco indietro, apre la schermata AutoSetting
					Intent intent = new Intent(AutoStep.this, AutoSetting.class);
					startActivity(intent);
					finish();
				}
				return false;
			}
		});
	}


	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		this.finish();
	}
}
