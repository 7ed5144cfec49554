/*
 * Holds the constants shared across the app: timing periods, the Bluetooth device name, the log
 * tag, connection state codes, status and command strings, GATT service and characteristic
 * identifiers, and an ADC scale factor. AutoStep takes LOG_TAG for its logs and PARAMETER_REC as
 * the command type it sends.
 */
package com.dallefen.pedalsprintbluethoot;

import java.util.UUID;

public class Costanti {

    public static final long SCAN_PERIOD = 10000;
    public static final long PAUSE_PERIOD = 2000;
    public static final String BleName = "MPOWERBT";
    public static final String LOG_TAG = "PedalSprintBt-LOG";

    public static final String CODE_KEY = "HW_CODE";

    //Stati connessione
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    // Intervallo di aggiornamento su schermo
    public static final int SHOW_PERIOD = 50;

    //Messaggi
    public static final String STREAMING_ON = "STREAMING ON";
    public static final String STREAMING_OFF = "STREAMING OFF";
    public static final String ATTIVATION_ON = "ATTIVATION ON";
    public static final String ATTIVATION_OFF = "ATTIVATION OFF";
    public static final String INIT_SYSTEM_MESSAGE = "NULL00";
    public static final String ERROR_SYSTEM_MESSAGE = "ERROR";
    public static final String ECO_ON = "ECO ON";
    public static final String ECO_OFF = "ECO OFF";

    //Identificativo servizio primario
    public static final UUID UUID_KEY_SERVICE = UUID.fromString("fe13cb56-078e-bcd4-478d-ef1254388dfa");
    public static final String KEY_SERVICE = "fe13cb56-078e-bcd4-478d-ef1254388dfa";

    //Identificativi caratteristiche
    public static final UUID UUID_WRITE_CHARACTERITIC = UUID.fromString("fe13cb56-078e-bcd4-478d-ef12543888b2");
    public static final String KEY_WRITE_CHARACTERITIC = "fe13cb56-078e-bcd4-478d-ef12543888b2";

    public static final UUID UUID_READ_CHARACTERITIC = UUID.fromString("fe13cb56-078e-bcd4-478d-ef12543888b1");
    public static final String KEY_READ_CHARACTERITIC = "fe13cb56-078e-bcd4-478d-ef12543888b1";

    public static final UUID UUID_SYSTEM_READ_CHARACTERITIC = UUID.fromString("fe13cb56-078e-bcd4-478d-ef12543888b3");
    public static final String KEY_SYSTEM_READ_CHARACTERITIC = "fe13cb56-078e-bcd4-478d-ef12543888b3";

    /**
     * This is evaluated in double arithmetic and equals 0.001220703125. For example, a reading of
     * 1024 scales to 1.25.
     */
    public static final double ADC_PARAMETER = 2.5/2048;
    public static final String PARAMETER_SEND = "PARAMETER_SEND";
    public static final String PARAMETER_RECEIVE = "PARAMETER_RECEIVE";
    /**
     * AutoStep stores this in ModuloBt.Command_type before building the parameter packet.
     */
    public static final String PARAMETER_REC = "PARAMETER_REC";
}
