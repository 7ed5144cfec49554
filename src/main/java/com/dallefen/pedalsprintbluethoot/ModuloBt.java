/*
 * Runs a background service that finds one BLE peripheral by a name derived from the start intent,
 * opens a GATT connection to it and drives a short command handshake. Data moves through public
 * static fields: Build_Packet stages a 20-byte command in BLE_BUFFER, onServicesDiscovered writes
 * it once the device has reported "NULL00", and each reply on the system-read characteristic picks
 * the next command, from fetching parameters to turning streaming on. Streaming frames from the
 * read characteristic are decoded into Power, the Acc values, Attivation and eco. Each step
 * re-runs service discovery, and the flags Bluetooth_init, Send_Command and enable_read decide
 * what that discovery pass writes or subscribes to. A polling thread reads both characteristics
 * every 150 ms until the first notification arrives or close() runs.
 */
package com.dallefen.pedalsprintbluethoot;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.lang.reflect.Method;
import java.util.List;

public class ModuloBt extends Service {

    private final static String TAG = Costanti.LOG_TAG;
    ////////////////////////////////////////////////////////////////////////
    ///VARIABILI GLOBALI//////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    //RICONNETTIMI AL DISPOSITIVO
    public static Boolean riconnetti = false;

    //ECO MODE
    public static Boolean eco = false;

    //INFO DISPOSVO BLE
    public static String mDeviceName;
    /**
     * Name the scanner looks for; each advertised name is tested with contains(), so a longer
     * advertised name that embeds this one also matches.
     */
    public static String mDeviceNameOri;
    /**
     * Filled from the intent, then overwritten with the address of whichever device matched during
     * the scan.
     */
    public static String mDeviceAddress;
    /**
     * Intent extra keys read in onStartCommand; the name extra is required, because its first four
     * bytes are indexed there.
     */
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    /**
     * Staged command packet; whatever it holds is written on the next discovery pass that has
     * Send_Command and Bluetooth_init both true, so it must be rebuilt before discovery is
     * triggered for a new command.
     */
    public static byte[] BLE_BUFFER = new byte[20];

    private BluetoothManager mBluetoothManager;
    /**
     * Static so that the static disconnect() can test it; onScanFailed and the null-scanner path
     * in scanLeDevice21 fetch it again from the BluetoothManager.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Assigned on the main looper when a scan match is connected and reset to null by close(); the
     * polling thread and the GATT callbacks call through it.
     */
    public static BluetoothGatt mBluetoothGatt =null;
    /**
     * Zero is the only state the scan callbacks accept; any other value in mConnectionState makes
     * them drop results.
     */
    private static final int STATE_DISCONNECTED = 0;

    /**
     * Holds STATE_DISCONNECTED, Costanti.STATE_CONNECTING once a match is found, or
     * BluetoothProfile.STATE_CONNECTED after the link is up.
     */
    public static int mConnectionState = STATE_DISCONNECTED;

    /**
     * Gates the read characteristic in onServicesDiscovered; it goes true only when the device
     * answers "STREAMING ON", so streaming notifications are enabled on the discovery pass that
     * follows that reply.
     */
    public static boolean enable_read=false;
    /**
     * Gates the write of BLE_BUFFER; it is set true each time a new packet is staged and cleared
     * by every recognised reply except "NULL00", so a later discovery pass does not resend the
     * same command.
     */
    public static boolean Send_Command=false;

    private ToastHandler mToastHandler = new ToastHandler(this);
    private Preferences mPrefer = new Preferences(this);

    /**
     * True while a scan is wanted; the scan callbacks ignore results when it is false, and the
     * scan timer clears it when no connection has started.
     */
    public static boolean SCANSIONE=false;

    //DATI POWER
    public static double Power;
    /**
     * Power and these four values are signed 16-bit numbers decoded big-endian from bytes 4 to 13
     * of a read-characteristic frame.
     */
    public static int Acc1_original;
    public static int Acc1_elab;
    public static int Acc2_original;
    public static int Acc2_elab;
    /**
     * -1 means no streaming frame has been decoded since start or since close(); each frame sets
     * it to 1 or 0.
     */
    public static int Attivation = -1;

    /**
     * Loop condition of the polling thread started in onStartCommand; close() and the first
     * onCharacteristicChanged call set it false, which ends that thread.
     */
    private static boolean leggi=true;
    /**
     * mCHr is the streaming read characteristic and mCHsr the system-read one; each is stored only
     * after notifications were requested on it, and the polling thread reads them while they are
     * non-null.
     */
    public static BluetoothGattCharacteristic mCHr = null;
    public static BluetoothGattCharacteristic mCHsr = null;
    /**
     * Last string seen on each characteristic by onCharacteristicRead; a polled value equal to it
     * is skipped, so unchanged readings are not decoded twice.
     */
    public static String cSr="";
    public static String cr="";




    //DATI HARDWARE
    public static double Fw_ver;
    /**
     * Code loaded from preferences; Build_Packet puts its first four chars at bytes 0-3 of every
     * packet, so it must hold at least four characters before any packet is built, and a
     * system-read reply containing it is taken as the parameter block.
     */
    public static String HW_CODE;
    /**
     * Name of the command last staged in BLE_BUFFER, passed as the argument to Build_Packet.
     */
    public static String Command_type;
    /**
     * Relative gap between the two InitElab values, computed when the parameter block arrives.
     */
    public static double delta;

    //FEATURE MPOWER
    public static int InitElab1_int;
    /**
     * Parameter-block fields; a received block holds them at bytes 4 to 19 and the PARAMETER_REC
     * branch of Build_Packet packs the same fields, in the same order, at bytes 6 to 19 (without
     * the firmware value).
     */
    public static int InitElab2_int;
    public static int PowerAcc1_int;
    public static int PowerAcc2_int;
    public static int EndElab1_int;
    public static int EndElab2_int;
    public static int EndAccElab1_int;
    public static int EndAccElab2_int;


    /**
     * Each start resets the polling flag, stages a PARAMETER_SEND packet, arms the scan and spawns
     * a new polling thread; START_REDELIVER_INTENT asks the system to restart the service with the
     * same intent if it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The name extra must have at least four bytes, since the next statement indexes bytes 0
        // to 3; for example "ABCD" gives "PS__BCDE".
        mDeviceName = intent.getStringExtra(EXTRAS_DEVICE_NAME);
        // nome pubblicizzato dal dispositivo: "PS__" + i primi 4 caratteri incrementati di 1
        mDeviceNameOri = "PS__" + (char)(mDeviceName.getBytes()[0]+1) + (char)(mDeviceName.getBytes()[1]+1) + (char)(mDeviceName.getBytes()[2]+1) + (char)(mDeviceName.getBytes()[3]+1);
        Log.w(TAG, "Nome PedalSprint Ori " + mDeviceName);
        mDeviceAddress = intent.getStringExtra(EXTRAS_DEVICE_ADDRESS);

        // Fetched fresh on every start; a device without Bluetooth yields null, and then only a
        // toast is shown.
        mBluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

        if (mBluetoothAdapter == null) {
            mToastHandler.showToast(getResources().getString(R.string.error_bluetooth_not_supported), 50);
            return Service.START_REDELIVER_INTENT;
        }else{
            // Must be true before the thread below starts, otherwise a false left by close() would
            // end its loop at once.
            leggi=true;
            // HW_CODE has to be loaded before Build_Packet runs, because that method reads its
            // first four characters.
            HW_CODE=mPrefer.get(Costanti.CODE_KEY);
            Command_type = "PARAMETER_SEND";
            Send_Command = true;
            // The first command is PARAMETER_SEND; it is written only after the device has
            // reported "NULL00" and a later discovery pass runs.
            BLE_BUFFER = Build_Packet("PARAMETER_SEND");
            // Returns right after arming the scan; the connection itself is opened later from the
            // scan callback.
            connectToDevice();
            // Reads both characteristics in a loop; the references stay null until
            // onServicesDiscovered sets them, so no read is issued before the link is set up, and
            // the loop ends when leggi goes false.
            new Thread( new Runnable() {
                @Override
                public void run() {
                    while (leggi) {
                        if (mCHr != null) {
                            mBluetoothGatt.readCharacteristic(mCHr);
                        }
                        if (mCHsr != null) {
                            mBluetoothGatt.readCharacteristic(mCHsr);
                        }
                        Log.w(TAG,"leggi ");
                        try {
                            // 150 ms between rounds; each round issues up to two reads, and
                            // onCharacteristicRead drops values that have not changed.
                            Thread.sleep(150);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }



                }

            }).start();



        }
        return Service.START_REDELIVER_INTENT;

    }

    /**
     * From Android O on, the service posts a minimum-priority notification on a silent channel and
     * moves to the foreground with id 101; on older versions it stays a plain started service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel("my_service", "modulo", NotificationManager.IMPORTANCE_NONE);
            NotificationManager service = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            service.createNotificationChannel(chan);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "my_service");
            Notification notification = builder
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(R.drawable.logo)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .build();
            startForeground(101, notification);
        }
    }



    //////////////////////
    ///CONNCETION BT//////
    /////////////////////
    private boolean enable_write=false;
    /**
     * True once the device has sent "NULL00"; it decides whether a discovery pass writes
     * BLE_BUFFER (true) or subscribes to the system-read characteristic (false). Each new
     * connection, each disconnect and status 133 reset it.
     */
    private boolean Bluetooth_init=false;

    /**
     * Last device matched by the scan; onScanFailed clears it.
     */
    private BluetoothDevice bleDevice=null;

    /**
     * Only arms the scan; the connection state is reset to STATE_DISCONNECTED so the scan
     * callbacks accept a match.
     */
    @SuppressLint("MissingPermission")
    private void connectToDevice() {
            SCANSIONE = true;
            mConnectionState = STATE_DISCONNECTED;
            Start_Scan();
    }

    /**
     * Only requests the disconnect; the STATE_DISCONNECTED branch of mGattCallback then closes the
     * connection and, when riconnetti is true, scans again.
     */
    public static void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
        }

    }

    /**
     * Ends the polling thread, drops both characteristic references, marks activation as unknown
     * and clears riconnetti so no reconnect follows; the GATT object is closed and released only
     * if one exists.
     */
    @SuppressLint("MissingPermission")
    public static void close() {
        leggi=false;
        mCHr=null;
        mCHsr=null;
        Attivation=-1;
        riconnetti=false;
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }


    /**
     * Looks up a public no-argument method named refresh on the runtime class of gatt and calls
     * it; a missing method or any exception during the call is logged and yields false.
     */
    @SuppressLint("MissingPermission")
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                boolean refreshed = (Boolean) refresh.invoke(gatt);
                Log.i(TAG, "mBluetoothGatt refresh device cache status: " + refreshed);
                return refreshed;
            }
        } catch (Exception e) {
            Log.e(TAG, "An exception occured while refreshing device");
        }
        return false;
    }


    /**
     * Returns a new 20-byte packet whose bytes 0-3 carry the first four chars of HW_CODE, followed
     * by a command tag. The argument is matched with contains() in a fixed order and the first hit
     * wins; an unmatched string gives all zeros.
     */
    public static byte[] Build_Packet(String str){
        byte[]msg=new byte[20];

        // Unused tail bytes stay zero, for example bytes 7-19 of an ATTIVATION ON packet.
        for (int i=0;i<20;i++) {
            msg[i] = (byte)0;
        }
        Log.e(TAG,"Type Packet: " + str);

        // "ATTIVATION OFF" does not contain "ATTIVATION ON", so neither branch shadows the other;
        // the same holds for the ECO and STREAMING pairs. Each on/off pair differs only in byte 6:
        // 't'/'p', 'T'/'P', '1'/'0'.
        if(str.contains("ATTIVATION ON")){
            msg[0]=(byte) HW_CODE.charAt(0);
            msg[1]=(byte) HW_CODE.charAt(1);
            msg[2]=(byte) HW_CODE.charAt(2);
            msg[3]=(byte) HW_CODE.charAt(3);
            msg[4]= 'O';
            msg[5]= 'N';
            msg[6]= 't';
        }else if(str.contains("ATTIVATION OFF")){
            msg[0]=(byte) HW_CODE.charAt(0);
            msg[1]=(byte) HW_CODE.charAt(1);
            msg[2]=(byte) HW_CODE.charAt(2);
            msg[3]=(byte) HW_CODE.charAt(3);
            msg[4]= 'O';
            msg[5]= 'N';
            msg[6]= 'p';
        }else if(str.contains("ECO ON")){
            msg[0]=(byte) HW_CODE.charAt(0);
            msg[1]=(byte) HW_CODE.charAt(1);
            msg[2]=(byte) HW_CODE.charAt(2);
            msg[3]=(byte) HW_CODE.charAt(3);
            msg[4]='E';
            msg[5]= 'C';
            msg[6]= 'T';
        }else if(str.contains("ECO OFF")){
            msg[0]=(byte) HW_CODE.charAt(0);
            msg[1]=(byte) HW_CODE.charAt(1);
            msg[2]=(byte) HW_CODE.charAt(2);
            msg[3]=(byte) HW_CODE.charAt(3);
            msg[4]='E';
            msg[5]= 'C';
            msg[6]= 'P';
        }else if(str.contains("STREAMING ON")){
            msg[0]=(byte) HW_CODE.charAt(0);
            msg[1]=(byte) HW_CODE.charAt(1);
            msg[2]=(byte) HW_CODE.charAt(2);
            msg[3]=(byte) HW_CODE.charAt(3);
            msg[4]= 'S';
            msg[5]= 'T';
            msg[6]= '1';
        }else if(str.contains("STREAMING OFF")){
            msg[0]=(byte) HW_CODE.charAt(0);
            msg[1]=(byte) HW_CODE.charAt(1);
            msg[2]=(byte) HW_CODE.charAt(2);
            msg[3]=(byte) HW_CODE.charAt(3);
            msg[4]= 'S';
            msg[5]= 'T';
            msg[6]= '0';
        }else if(str.contains("PARAMETER_REC")){
            msg[0]=(byte) HW_CODE.charAt(0);
            msg[1]=(byte) HW_CODE.charAt(1);
            msg[2]=(byte) HW_CODE.charAt(2);
            msg[3]=(byte) HW_CODE.charAt(3);
            msg[4]= 'W';
            msg[5]= 'R';
            msg[6]=(byte)(InitElab1_int>>8);
            msg[7]=(byte)InitElab1_int;
            msg[8]=(byte)(InitElab2_int>>8);
            msg[9]=(byte)InitElab2_int;
            msg[10]=(byte)PowerAcc1_int;
            msg[11]=(byte)PowerAcc2_int;
            msg[12]=(byte)(EndElab1_int>>8);
            msg[13]=(byte)EndElab1_int;
            msg[14]=(byte)(EndElab2_int>>8);
            msg[15]=(byte)EndElab2_int;
            msg[16]=(byte)(EndAccElab1_int>>8);
            msg[17]=(byte)EndAccElab1_int;
            msg[18]=(byte)(EndAccElab2_int>>8);
            msg[19]=(byte)EndAccElab2_int;

        }else if(str.contains("PARAMETER_SEND")){
            msg[0]=(byte) HW_CODE.charAt(0);
            msg[1]=(byte) HW_CODE.charAt(1);
            msg[2]=(byte) HW_CODE.charAt(2);
            msg[3]=(byte) HW_CODE.charAt(3);
            msg[4]= 'r';
            msg[5]= 'd';
        }

        return msg;
    }



    ///////////////////////////
    ///LE - SCANSIONE DEVICE///
    ///////////////////////////
    private boolean Stop_Scan_Flag=true;
    /**
     * Set by onScanFailed; the next Start_Scan call only clears it and returns without scanning.
     */
    private boolean Scan_fail=false;
    /**
     * Blocks a second start while a scan runs; cleared when a scan starts and set back by the
     * timer that stops it.
     */
    private boolean Start_Scan = true;
    /**
     * Set when a scan result matches mDeviceNameOri; the timer reads it for logging and, on the
     * legacy path, for the toast.
     */
    private boolean Found_Device=false;
    /**
     * Fetched again on every scanLeDevice21 call.
     */
    private BluetoothLeScanner mLEScanner;

    /**
     * Bound to the looper of the thread that constructs the service; the scan timers are posted on
     * it.
     */
    private Handler mHandler = new Handler();


    /**
     * Reached only through connectToDevice. After a scan failure one call just clears Scan_fail.
     * Otherwise, with SCANSIONE set, a scan starts only if the adapter is on and no connection is
     * in progress, using the API 21 scanner when available and the legacy one below it.
     */
    private void Start_Scan(){

        Found_Device=false;

        if(Scan_fail==true){
            Scan_fail=false;
            return;
        }

        if(SCANSIONE) {
            Log.d("ROUTINE SCANSIONE", "SCANSIONE ATTIVA..." + (mBluetoothAdapter != null) + " " + mBluetoothAdapter.isEnabled() + " " + (mConnectionState == STATE_DISCONNECTED));
            if (mBluetoothAdapter != null) {
                if ( mBluetoothAdapter.isEnabled() && mConnectionState == STATE_DISCONNECTED) {
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        scanLeDevice21(true);
                    } else {
                        scanLeDevice18(true);
                    }
                }
            }
            Stop_Scan_Flag=true;
        }else {
            Log.d("ROUTINE SCANSIONE","SCANSIONE DISATTIVA...");
            if (Stop_Scan_Flag) {
                if (mBluetoothAdapter != null) {
                    if (mBluetoothAdapter.isEnabled()) {
                        Stop_Scan_Flag=false;
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            scanLeDevice21(false);
                        } else {
                            scanLeDevice18(false);
                        }
                        SCANSIONE=false;
                    }
                }
            }
        }
    }


    /**
     * Creates a new ScanCallback on each call; the timer posted for a started scan captures that
     * instance, so its stopScan matches the scan it started. The platform does no filtering: the
     * callback checks each device name itself.
     */
    @SuppressLint("MissingPermission")
    @RequiresApi(21)
    private void scanLeDevice21(final boolean enable) {

        mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // On a name match the callback records the device, posts the connect to the main looper
        // and at once sets mConnectionState, so the connection is opened on the main thread while
        // later results from the same scan are dropped.
        final ScanCallback mScanCallback= new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                super.onScanResult(callbackType, result);

                // Results are taken only while scanning is wanted and no connection is in
                // progress. Setting mConnectionState to STATE_CONNECTING below makes every later
                // result be ignored.
                if(SCANSIONE && mConnectionState == STATE_DISCONNECTED) {

                    if (result.getDevice().getName() != null) {
                        Log.i(TAG, String.valueOf(callbackType));
                        Log.i(TAG, result.toString());
                        Log.i(TAG, result.getDevice().getName());
                        System.out.println("Signal: " + result.getRssi());
                        // contains() match: with mDeviceNameOri "PS__BCDE", an advertised
                        // "PS__BCDE-1" also passes.
                        if (result.getDevice().getName().contains(mDeviceNameOri)) {
                            Found_Device = true;
                            bleDevice = result.getDevice();
                            mDeviceAddress = bleDevice.getAddress();
                            final BluetoothDevice foundDevice = bleDevice;

                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (foundDevice != null) {
                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            // autoConnect false requests a direct connection;
                                            // TRANSPORT_LE forces the LE transport on API 23 and
                                            // above.
                                            mBluetoothGatt = foundDevice.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                            // Runs right after connectGatt, before any service
                                            // discovery on this connection.
                                            refreshDeviceCache(mBluetoothGatt);
                                        }else{
                                            mBluetoothGatt = foundDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                                        }
                                        // Asks for the high-priority connection interval as soon
                                        // as the GATT object exists.
                                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                        }
                                    }
                                }
                            });

                            mConnectionState = Costanti.STATE_CONNECTING;

                        }
                        Log.i(TAG, "BLE Device Found");
                    }else{
                        Log.i(TAG, "No device Name");
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                Log.i(TAG, "BLE// onBatchScanResults");
                for (int i=0;i<results.size();i++){Log.i(TAG,results.get(i).toString());}
            }

            // Only logs the reason and resets state: the adapter is fetched again, SCANSIONE stays
            // true, the device is forgotten and Scan_fail makes the next Start_Scan call return
            // without scanning. No new scan is started from here.
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                Log.e(TAG,"BLE// onScanFailed");
                Log.e(TAG,"Error Code: " + errorCode);

                switch (errorCode){
                    case ScanCallback.SCAN_FAILED_ALREADY_STARTED: Log.w(TAG, "Reason: 'Fails to start scan as BLE scan with the same settings is already started by the app.' Resuming reconnection from after scan. BLE device: " + bleDevice + ", BLE GATT: " + mBluetoothGatt);  break;
                    case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: Log.w(TAG, "Reason: 'Fails to start scan as app cannot be registered.'");  break;
                    case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED: Log.w(TAG, "Reason: 'Fails to start power optimized scan as this feature is not supported.'");  break;
                    case ScanCallback.SCAN_FAILED_INTERNAL_ERROR: Log.w(TAG, "Reason: 'Fails to start scan due to an internal error.'");  break;
                    default: break;
                }



                Log.e(TAG,"BLE// mLEScanner.stopScan(mScanCallback)");
                mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                SCANSIONE=true;
                Scan_fail=true;
                bleDevice=null;
                Log.i(TAG,"Reinit BLE Scan...");
            }
        };

        if (mBluetoothAdapter != null) {
            // A null scanner with the adapter enabled is treated as a stack that is not ready yet.
            // The method then blocks the calling thread for 2 seconds and asks for the scanner again.
            if (mBluetoothAdapter.isEnabled() && mLEScanner==null) {
                // BT appears to be turned on
                mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
                mBluetoothAdapter = mBluetoothManager.getAdapter();
                Log.i(TAG, Long.toString(Costanti.PAUSE_PERIOD / 1000) + " secondi");
                SystemClock.sleep(Costanti.PAUSE_PERIOD); //wait 2 seconds
                mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            }
        }

        // Arms a one-shot timer SCAN_PERIOD ms ahead that stops this scan; if no connection has
        // started by then it clears SCANSIONE so late results are ignored, otherwise SCANSIONE
        // stays set while the connection proceeds.
        if (enable) {

            // Stops scanning after a pre-defined scan period.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothAdapter != null) {
                        if (mBluetoothAdapter.isEnabled()) {
                            mLEScanner.stopScan(mScanCallback);
                            Log.i(TAG, "BLE// mLEScanner.stopScan(mScanCallback) ");

                        }
                    }

                    // Lets the next scanLeDevice21 call start a scan again.
                    Start_Scan=true;

                    if(mConnectionState == STATE_DISCONNECTED) {
                        if (!Found_Device) {
                            Log.w(TAG,"Stop Scan No Device Found");
                        } else {
                            Log.w(TAG,"Stop Scan Device Found");
                        }
                        SCANSIONE=false;
                    }else{
                        Log.d("ROUTINE SCANSIONE","Stop Scan Attend Connectection to Device...");
                    }

                }
            },(SystemClock.uptimeMillis() + Costanti.SCAN_PERIOD));

            if (mBluetoothAdapter != null) {
                // With Start_Scan false a scan is still running, so this call only arms another
                // timer.
                if (mBluetoothAdapter.isEnabled() && Start_Scan) {
                    ScanSettings scanSettings = new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                            .build();
                    // A null filter list reports every nearby advertiser; name matching happens in
                    // onScanResult.
                    mLEScanner.startScan(null, scanSettings, mScanCallback);
                    System.out.println("BLE// mLEScanner.startScan(mScanCallback) ");
                    Start_Scan = false;
                }
            }
            Log.i("DURATA SCANSIONE", Long.toString(Costanti.SCAN_PERIOD / 1000) + " secondi");

        } else {
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    Log.i(TAG, "BLE// mLEScanner.stopScan(mScanCallback)");
                    mLEScanner.stopScan(mScanCallback);
                }
            }
            SCANSIONE=false;
        }
    }

    /**
     * Legacy path for API 18 to 20 with the same flow as scanLeDevice21; it differs in using
     * LeScanCallback, having no scanner-wait step and showing a toast when the timer ends without
     * a connection.
     */
    @SuppressLint("MissingPermission")
    private void scanLeDevice18(final boolean enable) {

        final BluetoothAdapter.LeScanCallback mLeScanCallback =
                new BluetoothAdapter.LeScanCallback() {

                    @Override
                    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                        System.out.println("BLE// onLeScanResult");
                        // Same filter and connect sequence as onScanResult: results count only
                        // while scanning is wanted and nothing is connecting.
                        if(SCANSIONE && mConnectionState == STATE_DISCONNECTED) {
                            if (device.getName() != null) {
                                Log.i(TAG, device.toString());
                                Log.i(TAG, device.getName());
                                System.out.println("Signal: " + rssi);
                                if (device.getName().contains(mDeviceNameOri)) {
                                    Found_Device = true;
                                    bleDevice = device;
                                    mDeviceAddress = device.getAddress();
                                    final BluetoothDevice foundDevice = bleDevice;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (foundDevice != null) {
                                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    mBluetoothGatt = foundDevice.connectGatt(getApplicationContext(), false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
                                                    refreshDeviceCache(mBluetoothGatt);
                                                }else{
                                                    mBluetoothGatt = foundDevice.connectGatt(getApplicationContext(), false, mGattCallback);
                                                }
                                                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                    mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                                                }
                                            }
                                        }
                                    });


                                    // Set right after posting the connect so that further
                                    // callbacks from this scan are ignored.
                                    mConnectionState = Costanti.STATE_CONNECTING;
                                }
                                Log.i(TAG, "BLE Device Found");
                            }else{
                                Log.i(TAG, "No device Name");
                            }
                        }
                    }
                };

        // Timer as in scanLeDevice21, plus a toast telling whether a matching device was seen when
        // no connection started.
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    if (mBluetoothAdapter != null) {
                        if (mBluetoothAdapter.isEnabled()) {
                            mBluetoothAdapter.stopLeScan(mLeScanCallback);
                            System.out.println("BLE// mBluetoothAdapter.stopLeScan(mLeScanCallback) ");
                        }
                    }

                    Start_Scan=true;

                    if(mConnectionState == STATE_DISCONNECTED) {
                        if (!Found_Device) {
                            Log.w(TAG,"Stop Scan No Device Found");
                            mToastHandler.showToast("Device MPOWER not found", 50);
                        } else {
                            Log.w(TAG,"Stop Scan Device Found");
                            mToastHandler.showToast("Device MPOWER found", 50);
                        }
                        SCANSIONE=false;
                    }else{
                        Log.d("ROUTINE SCANSIONE","Stop Scan Attend Connectection to Device...");

                    }

                }
            },(SystemClock.uptimeMillis() + Costanti.SCAN_PERIOD));

            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled() && Start_Scan) {
                    // startLeScan without service UUIDs reports every device; the name test is
                    // done in onLeScan.
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    System.out.println("BLE// mBluetoothAdapter.startLeScan(mLeScanCallback)");
                    Start_Scan=false;
                }
            }

            Log.i("DURATA SCANSIONE", Long.toString(Costanti.SCAN_PERIOD / 1000) + " secondi");

        } else {
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isEnabled()) {
                    System.out.println("BLE// mBluetoothAdapter.stopLeScan(mLeScanCallback)");
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }
            SCANSIONE=false;
        }
    }


    //////////////////////////////////////
    ////RICEZIONE DATI DAL DISPOSITIVO ///
    /////////////////////////////////////


    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Status codes other than 133 are only logged; 133 closes the GATT object, calls connect
        // on it and resets Bluetooth_init. newState then drives the flow: connected starts
        // discovery for the handshake, disconnected closes the object and, if riconnetti is set,
        // stages PARAMETER_SEND again and rescans.
        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Log.i(TAG, "onConnectionStateChange Status: " + status + " New State: " + newState);

            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    Log.d(TAG,"Status: GATT_SUCCESS");
                    break;
                case BluetoothGatt.GATT_FAILURE:
                    Log.d(TAG,"Status: GATT_FAILURE");
                    break;
                case 8: Log.d(TAG,"Status: 8. Normal if caused by peers moving apart.");  break;
                case 19:
                    Log.e(TAG,"Status 19.Disconnected by device.");
                    break;
                case 22:
                    Log.d(TAG,"Status: 22. Don't know what this is but have seen it before.");
                    break;
                case 34: Log.d(TAG,"Status: 34. Don't know what this is but have seen it before.");  break;
                case 133: Log.e(TAG,"Status 133. This may mean the connection was lost because the remote device dropped it. See Android 4.4 bug.");
                    gatt.close();
                    gatt.connect();
                    Bluetooth_init=false;
                    break;
                default:
                    Log.d(TAG,"Unrecognised status: " + status);
                    break;
            }


            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i(TAG,"STATE_CONNECTED");
                    // Any non-zero state keeps the scan callbacks from opening another connection.
                    mConnectionState = BluetoothProfile.STATE_CONNECTED;
                    Log.i(TAG, "Connected to GATT server.");
                    Log.i(TAG, "Attempting to start service discovery");
                    // Reset so the first discovery pass subscribes to the system-read
                    // characteristic instead of writing BLE_BUFFER.
                    Bluetooth_init=false;
                    // Discovery is started through the static mBluetoothGatt field, the object
                    // opened from the scan callback.
                    mBluetoothGatt.discoverServices();
                    break;
                case BluetoothProfile.STATE_CONNECTING:
                    Log.i(TAG,"STATE_CONNECTING");
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:

                    // Back to zero so a later scan accepts a match again.
                    mConnectionState = STATE_DISCONNECTED;

                    if (gatt != null) {
                        gatt.disconnect();
                        gatt.close();
                    }
                    Bluetooth_init=false;

                    Log.i(TAG, "Disconnected from GATT server.");
                    Log.e("gattCallback", "STATE_DISCONNECTED");
                    // Rebuilds the same first command as onStartCommand before scanning, since
                    // BLE_BUFFER may still hold a later command such as STREAMING ON.
                    if(riconnetti==true) {
                        HW_CODE = mPrefer.get(Costanti.CODE_KEY);
                        Command_type = "PARAMETER_SEND";
                        Send_Command = true;
                        BLE_BUFFER = Build_Packet(Command_type);
                        connectToDevice();
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    Log.d(TAG,"New state: STATE_DISCONNECTING");
                    break;
                default:
                    Log.d(TAG,"Unrecognised new state: " + newState);
                    break;
            }

        }

        // Runs on every discovery pass and acts on characteristics of the service whose UUID
        // equals Costanti.UUID_KEY_SERVICE. The flags choose the work: write when Send_Command and
        // Bluetooth_init are true, read subscription when enable_read is true, system-read
        // subscription while Bluetooth_init is false. A failed discovery only logs its status.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                for(BluetoothGattService gattService : gatt.getServices()){

                    Log.w(TAG, "getSupportedGattService: mBluetoothGatt == " + gattService.getUuid().toString());

                    if (gattService.getUuid().equals(Costanti.UUID_KEY_SERVICE)) {
                        Log.i(TAG, "PEDALSPRINT GATT SERVICE FOUND");

                        for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                            Log.i(TAG, "getSupportedGattCharacteristic: mBluetoothGatt == " + gattCharacteristic.getUuid().toString());
                            // Writes whatever BLE_BUFFER holds at this moment;
                            // onCharacteristicWrite reports the outcome.
                            if (gattCharacteristic.getUuid().equals(Costanti.UUID_WRITE_CHARACTERITIC) && Send_Command == true && Bluetooth_init==true) {
                                Log.i(TAG, "PEDALSPRINT CHARACTERISCTIC FOUND");
                                Log.i(TAG, "Characteristic Set Value...");
                                gattCharacteristic.setValue(BLE_BUFFER);
                                Log.i(TAG, "Characteristic Write Process...");
                                gatt.writeCharacteristic(gattCharacteristic);
                            }

                            if (gattCharacteristic.getUuid().equals(Costanti.UUID_READ_CHARACTERITIC) && enable_read == true) {
                                final int charaProp = gattCharacteristic.getProperties();

                                // A characteristic without the notify property is skipped
                                // entirely, so its reference stays null and the polling thread
                                // never reads it.
                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    gatt.setCharacteristicNotification(gattCharacteristic, true);

                                    // Every descriptor of the characteristic gets
                                    // ENABLE_NOTIFICATION_VALUE, not only the client configuration
                                    // one; each write result is just logged.
                                    for(BluetoothGattDescriptor d: gattCharacteristic.getDescriptors()){
                                        Log.w(TAG, "List Descriptor: " + d.getUuid().toString());
                                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        boolean result = gatt.writeDescriptor(d);
                                        Log.w(TAG, "Gatt write descriptor result 1: " + result);
                                    }

                                    // Storing the reference lets the polling thread read it; the
                                    // immediate read fetches the first value.
                                    mCHr= gattCharacteristic;
                                    readCharacteristic(mCHr);
                                }
                            }

                            // Only on passes before "NULL00" has been seen; afterwards the
                            // subscription is not repeated.
                            if (gattCharacteristic.getUuid().equals(Costanti.UUID_SYSTEM_READ_CHARACTERITIC) && Bluetooth_init==false) {
                                final int charaProp = gattCharacteristic.getProperties();

                                if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                                    gatt.setCharacteristicNotification(gattCharacteristic, true);

                                    for(BluetoothGattDescriptor d: gattCharacteristic.getDescriptors()){
                                        Log.w(TAG, "List Descriptor: " + d.getUuid().toString());
                                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        boolean result = gatt.writeDescriptor(d);
                                        Log.w(TAG, "Gatt write descriptor result 2: " + result);
                                    }
                                    mCHsr= gattCharacteristic;
                                    readCharacteristic(mCHsr);
                                }
                            }
                        }
                    }
                }
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // Success only logs the value as text and hex; failure marks the link disconnected,
            // disconnects and closes the gatt argument and shows a toast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w(TAG,"Characteristic Writed : " + characteristic.getStringValue( 0 )+ " / " + characteristic.getUuid().toString());
                Log.i(TAG, "Caracteristic hex value Writed: " + byteArrayToHexString(characteristic.getValue()) + " / " +characteristic.getUuid().toString());

            }else{
                Log.i(TAG, "Characteristic Write Failed on GATT");
                mConnectionState = STATE_DISCONNECTED;
                if(gatt != null){
                    gatt.disconnect();
                    gatt.close();
                }
                mToastHandler.showToast("Command not send", 50);
            }
        }

        // Handles both polled reads and the reads started in onServicesDiscovered. The text is
        // built from the raw bytes with the platform charset and compared with the last value for
        // that characteristic, so only changes are acted on.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            Log.i(TAG, "onCharacteristicRead");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] data = characteristic.getValue();
                String vstString = new String (data);

                // The system-read characteristic is matched by its full UUID string, while the
                // read characteristic further down only needs to contain
                // Costanti.KEY_READ_CHARACTERITIC.
                if(characteristic.getUuid().toString().equals(Costanti.KEY_SYSTEM_READ_CHARACTERITIC)) {
                    if (!vstString.equals(cSr)) {

                        Log.i(TAG,"Caracteristic String value: " + vstString + " " + characteristic.getUuid().toString()); //Log characteristic string value read
                        Log.i(TAG, "Segnali : Caracteristic hex value: " + byteArrayToHexString(data) + " " + characteristic.getUuid().toString()); //Log characteristic hex value read
                        // Stored before the branches run, so the same reply read again by the
                        // poller is skipped.
                        cSr=vstString;

                        // Exact "NULL00" means the device is ready for commands: Bluetooth_init
                        // goes true, PARAMETER_SEND is staged again and a new discovery pass
                        // writes it.
                        if (vstString.equals("NULL00")) {
                            Bluetooth_init = true;
                            Log.i(TAG, "PEDALSPRINT Bluetooth Init");
                            Command_type = "PARAMETER_SEND";
                            Send_Command = true;
                            BLE_BUFFER = Build_Packet(Command_type);
                            mBluetoothGatt.discoverServices();
                        } else if (vstString.contains("PARAMETER_REC")) {
                            mToastHandler.showToast("MAPPA SALVATA", 50);
                            Send_Command = false;
                        } else if (vstString.contains("ATTIVATION ON")) {
                            Send_Command = false;
                        } else if (vstString.contains("ATTIVATION OFF")) {
                            Send_Command = false;
                        } else if (vstString.contains("ERROR")) {
                            mToastHandler.showToast("ERROR COMMUNICATION PROTOCOL", 50);
                            Send_Command = false;
                        } else if (vstString.contains("STREAMING ON")) {
                            // Enables the read-characteristic branch of onServicesDiscovered, then
                            // re-runs discovery to subscribe to the streaming data.
                            enable_read = true;
                            Send_Command = false;
                            mBluetoothGatt.discoverServices();
                        } else if (vstString.contains("STREAMING OFF")) {
                            Send_Command = false;
                            enable_read = false;
                        } else if (vstString.contains(HW_CODE) && data.length >= 20) {
                            Send_Command = false;

                            // Big-endian 16-bit: the shift sign-extends the high byte and the low
                            // byte is masked. For example bytes 0x01, 0xF4 give 500; bytes 0xFF,
                            // 0x38 give -200.
                            InitElab1_int = (data[4]<<8) | (data[5] & 0xFF );
                            InitElab2_int = (data[6]<<8) | (data[7] & 0xFF );
                            // Single signed bytes, range -128 to 127.
                            PowerAcc1_int = data[8];
                            PowerAcc2_int = data[9];
                            EndElab1_int = (data[10]<<8) | (data[11] & 0xFF );
                            EndElab2_int = (data[12]<<8) | (data[13] & 0xFF );
                            EndAccElab1_int = (data[14]<<8) | (data[15] & 0xFF );
                            EndAccElab2_int = (data[16]<<8) | (data[17] & 0xFF );
                            // Stored as a double but holds the same signed 16-bit integer.
                            Fw_ver = (data[18]<<8) | (data[19] & 0xFF );
                            // Relative difference taken against the InitElab of the channel with
                            // the smaller PowerAcc: InitElab1 = 400, InitElab2 = 500 and PowerAcc1
                            // > PowerAcc2 give (500-400)/500 = 0.2; equal PowerAcc values give 0.
                            // The numerator is cast first, so a zero divisor yields infinity or
                            // NaN, not an exception.
                            if(PowerAcc1_int>PowerAcc2_int)
                                delta = (double)(InitElab2_int-InitElab1_int)/InitElab2_int;
                            else if(PowerAcc1_int<PowerAcc2_int)
                                delta = (double)(InitElab1_int-InitElab2_int)/InitElab1_int;
                            else
                                delta=0;




                            // After the parameters are stored the next command is STREAMING ON;
                            // enable_read stays false until the device confirms, so this discovery
                            // pass only writes.
                            Command_type = "STREAMING ON";
                            Send_Command = true;
                            enable_read = false;
                            BLE_BUFFER = Build_Packet(Command_type);
                            mBluetoothGatt.discoverServices();
                        }
                    }


                }

                // Streaming frame of at least 16 bytes; cr is updated only for frames that pass
                // the length test, so a short frame leaves the last full frame as the reference.
                if(characteristic.getUuid().toString().contains(Costanti.KEY_READ_CHARACTERITIC)) {
                    if (!vstString.equals(cr) && data.length >= 16) {

                        Log.i(TAG,"Caracteristic String value: " + vstString + " " + characteristic.getUuid().toString()); //Log characteristic string value read
                        Log.i(TAG, "Segnali : Caracteristic hex value: " + byteArrayToHexString(data) + " " + characteristic.getUuid().toString()); //Log characteristic hex value read
                        cr=vstString;

                        // Same big-endian decode as above; '+' gives the same result as '|'
                        // because the shifted high byte has zero low bits. Bytes 0x00, 0xC8 give
                        // Power = 200.
                        Power = (data[4]<<8) + (data[5] & 0xFF );
                        Acc1_original = (data[6]<<8) + (data[7] & 0xFF );
                        Acc1_elab = (data[8]<<8) + (data[9] & 0xFF );
                        Acc2_original = (data[10]<<8) + (data[11] & 0xFF );
                        Acc2_elab = (data[12]<<8) + (data[13] & 0xFF );
                        // The flag bytes use the letters Build_Packet puts at byte 6 for
                        // ATTIVATION ON ('t') and ECO ON ('T'); any other byte counts as off.
                        if (data[14]=='t')
                            Attivation=1;
                        else
                            Attivation=0;

                        if (data[15]=='T' )
                            eco=true;
                        else
                            eco=false;

                    }
                }

            }
        }

        // Notification path with the same dispatch as onCharacteristicRead but no comparison with
        // the last value, so every notification is decoded. The first notification on any
        // characteristic ends the polling thread.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {

            leggi=false;

            final byte[] data = characteristic.getValue();
            String vstString = new String (data);

            if(characteristic.getUuid().toString().equals(Costanti.KEY_SYSTEM_READ_CHARACTERITIC)) {

                // Unlike the read path, this branch does not restage BLE_BUFFER; the discovery
                // pass writes the packet already staged, which onStartCommand and the reconnect
                // branch set to PARAMETER_SEND.
                if (vstString.equals("NULL00")) {
                    Bluetooth_init = true;
                    Log.i(TAG, "PEDALSPRINT Bluetooth Init");
                    mBluetoothGatt.discoverServices();
                } else if (vstString.contains("PARAMETER_REC")) {
                    mToastHandler.showToast("MAPPA SALVATA", 50);
                    Send_Command = false;
                } else if (vstString.contains("ATTIVATION ON")) {
                    Send_Command = false;
                } else if (vstString.contains("ATTIVATION OFF")) {
                    Send_Command = false;
                } else if (vstString.contains("ERROR")) {
                    mToastHandler.showToast("ERROR COMMUNICATION PROTOCOL", 50);
                    Send_Command = false;
                } else if (vstString.contains("STREAMING ON")) {
                    enable_read = true;
                    Send_Command = false;
                    mBluetoothGatt.discoverServices();
                } else if (vstString.contains("STREAMING OFF")) {
                    Send_Command = false;
                    enable_read = false;
                } else if (vstString.contains(HW_CODE) && data.length >= 20) {
                    Send_Command = false;

                    InitElab1_int = (data[4]<<8) | (data[5] & 0xFF );
                    InitElab2_int = (data[6]<<8) | (data[7] & 0xFF );
                    PowerAcc1_int = data[8];
                    PowerAcc2_int = data[9];
                    EndElab1_int = (data[10]<<8) | (data[11] & 0xFF );
                    EndElab2_int = (data[12]<<8) | (data[13] & 0xFF );
                    EndAccElab1_int = (data[14]<<8) | (data[15] & 0xFF );
                    EndAccElab2_int = (data[16]<<8) | (data[17] & 0xFF );
                    Fw_ver = (data[18]<<8) | (data[19] & 0xFF );

                    if(PowerAcc1_int>PowerAcc2_int)
                        delta = (double)(InitElab2_int-InitElab1_int)/InitElab2_int;
                    else if(PowerAcc1_int<PowerAcc2_int)
                        delta = (double)(InitElab1_int-InitElab2_int)/InitElab1_int;
                    else
                        delta=0;


                    Command_type = "STREAMING ON";
                    Send_Command = true;
                    enable_read = false;
                    BLE_BUFFER = Build_Packet(Command_type);
                    mBluetoothGatt.discoverServices();
                }
            }

            // Same frame layout as the read path: values from bytes 4-13, activation flag at byte
            // 14, eco flag at byte 15.
            if(characteristic.getUuid().toString().contains(Costanti.KEY_READ_CHARACTERITIC) && data.length >= 16) {
                Power = (data[4]<<8) + (data[5] & 0xFF );
                Acc1_original = (data[6]<<8) + (data[7] & 0xFF );
                Acc1_elab = (data[8]<<8) + (data[9] & 0xFF );
                Acc2_original = (data[10]<<8) + (data[11] & 0xFF );
                Acc2_elab = (data[12]<<8) + (data[13] & 0xFF );
                if (data[14]=='t')
                    Attivation=1;
                else
                    Attivation=0;

                if (data[15]=='T' )
                    eco=true;
                else
                    eco=false;

            }
        }

        // Used for the first read right after subscribing; it does nothing when the adapter or the
        // GATT object is null.
        private void readCharacteristic(BluetoothGattCharacteristic characteristic) {
            if (mBluetoothAdapter == null || mBluetoothGatt == null) {
                Log.w(TAG, "BluetoothAdapter not initialized");
                return;
            }

            mBluetoothGatt.readCharacteristic(characteristic);
        }
    };

    /**
     * Prints each byte as two lowercase hex digits in brackets; masking with 0xff keeps the value
     * in 0..255, so {0x0A, (byte)0xFF} gives "[0a][ff]". An empty array gives an empty string.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for(byte b : bytes)
            sb.append("[" + String.format("%02x", b&0xff) + "]"); // There's also toUpperCase() method...
        return sb.toString();
    }


    /**
     * Returning null gives binding clients no interface; the service is driven by start intents
     * and its static members.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
