/*
 * Stand-in for the Bluetooth pedal box (a device, not rebuilt here). It plays the pedal over
 * Robolectric's Bluetooth shadows: it advertises the encoded name, offers the pedal's service with
 * its three characteristics, first reads "NULL00" on its status characteristic and notifies it once
 * the app listens there, and answers each
 * 20-byte packet the app writes from its own state: parameters, activation, eco and streaming.
 * A packet whose first four bytes are not its hardware code gets "ERROR". Answers go out as
 * notifications, posted to the main looper as a real link delivers them later.
 */
package pedalbox;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dallefen.pedalsprintbluethoot.Costanti;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class PedalBox {

    private static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final String code;
    private final String name;
    private final String address;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Stored parameters, in the order of the parameter frame. */
    public int initElab1, initElab2, power1, power2, endElab1, endElab2, endAccElab1, endAccElab2, firmware;
    public boolean active, eco, streaming;
    private int[] live = new int[5];

    /** Every packet the app wrote, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic read;
    private BluetoothGattCharacteristic status;

    public PedalBox(String serial, String code, String address) {
        StringBuilder advertised = new StringBuilder("PS__");
        for (int i = 0; i < 4; i++) {
            advertised.append((char) (serial.charAt(i) + 1));
        }
        this.name = advertised.toString();
        this.code = code;
        this.address = address;
    }

    /** Switches the adapter on and starts advertising, so that the app's next scan finds the pedal. */
    public void install(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(g -> {
            gatt = g;
            BluetoothGattService service = new BluetoothGattService(Costanti.UUID_KEY_SERVICE,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(Costanti.UUID_WRITE_CHARACTERITIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            read = notifying(Costanti.UUID_READ_CHARACTERITIC);
            status = notifying(Costanti.UUID_SYSTEM_READ_CHARACTERITIC);
            status.setValue(Costanti.INIT_SYSTEM_MESSAGE.getBytes(StandardCharsets.US_ASCII));
            service.addCharacteristic(write);
            service.addCharacteristic(read);
            service.addCharacteristic(status);
            shadowOf(g).addDiscoverableService(service);
            shadowOf(g).allowCharacteristicNotification(read);
            shadowOf(g).allowCharacteristicNotification(status);
            app = shadowOf(g).getGattCallback();
            shadowOf(g).setGattCallback(new Link());
            main.post(() -> shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                    BluetoothProfile.STATE_CONNECTED));
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0L));
    }

    /** Drops the link, as a pedal that goes out of range: it stops streaming. */
    public void drop() {
        streaming = false;
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** Hands the pedal new live signals; while streaming they go out at once. */
    public void setLive(int power, int acc1Original, int acc1Elab, int acc2Original, int acc2Elab) {
        live = new int[]{power, acc1Original, acc1Elab, acc2Original, acc2Elab};
        if (streaming) {
            main.post(this::sendFrame);
        }
    }

    private static BluetoothGattCharacteristic notifying(UUID uuid) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        c.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE));
        return c;
    }

    private void answer(byte[] packet) {
        received.add(packet);
        if (!new String(packet, 0, 4, StandardCharsets.US_ASCII).equals(code)) {
            send(status, Costanti.ERROR_SYSTEM_MESSAGE.getBytes(StandardCharsets.US_ASCII));
            return;
        }
        String op = new String(packet, 4, 3, StandardCharsets.US_ASCII);
        if (op.startsWith("rd")) {
            send(status, parameterFrame());
        } else if (op.startsWith("WR")) {
            initElab1 = word(packet, 6);
            initElab2 = word(packet, 8);
            power1 = packet[10];
            power2 = packet[11];
            endElab1 = word(packet, 12);
            endElab2 = word(packet, 14);
            endAccElab1 = word(packet, 16);
            endAccElab2 = word(packet, 18);
            say(Costanti.PARAMETER_REC);
        } else if (op.equals("ST1") || op.equals("ST0")) {
            streaming = op.equals("ST1");
            say(streaming ? Costanti.STREAMING_ON : Costanti.STREAMING_OFF);
            if (streaming) {
                sendFrame();
            }
        } else if (op.equals("ONt") || op.equals("ONp")) {
            active = op.equals("ONt");
            say(active ? Costanti.ATTIVATION_ON : Costanti.ATTIVATION_OFF);
            if (streaming) {
                sendFrame();
            }
        } else if (op.equals("ECT") || op.equals("ECP")) {
            eco = op.equals("ECT");
            say(eco ? Costanti.ECO_ON : Costanti.ECO_OFF);
            if (streaming) {
                sendFrame();
            }
        } else {
            say(Costanti.ERROR_SYSTEM_MESSAGE);
        }
    }

    private void say(String message) {
        send(status, message.getBytes(StandardCharsets.US_ASCII));
    }

    private byte[] parameterFrame() {
        byte[] frame = Arrays.copyOf(code.getBytes(StandardCharsets.US_ASCII), 20);
        put(frame, 4, initElab1);
        put(frame, 6, initElab2);
        frame[8] = (byte) power1;
        frame[9] = (byte) power2;
        put(frame, 10, endElab1);
        put(frame, 12, endElab2);
        put(frame, 14, endAccElab1);
        put(frame, 16, endAccElab2);
        put(frame, 18, firmware);
        return frame;
    }

    private void sendFrame() {
        byte[] frame = Arrays.copyOf(code.getBytes(StandardCharsets.US_ASCII), 20);
        for (int i = 0; i < live.length; i++) {
            put(frame, 4 + 2 * i, live[i]);
        }
        frame[14] = (byte) (active ? 't' : 'p');
        frame[15] = (byte) (eco ? 'T' : 'P');
        send(read, frame);
    }

    private void send(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        app.onCharacteristicChanged(gatt, characteristic, value);
    }

    private static int word(byte[] b, int at) {
        return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
    }

    private static void put(byte[] b, int at, int value) {
        b[at] = (byte) (value >> 8);
        b[at + 1] = (byte) value;
    }

    /** Sits between the gatt and the app's callback, to answer each packet the app writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int s, int newState) {
            app.onConnectionStateChange(g, s, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int s) {
            app.onServicesDiscovered(g, s);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            app.onCharacteristicRead(g, c, s);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            // the pedal announces that it is ready once the app listens to its status
            if (d.getCharacteristic() == status) {
                main.post(() -> say(Costanti.INIT_SYSTEM_MESSAGE));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            app.onCharacteristicWrite(g, c, s);
            final byte[] packet = c.getValue().clone();
            main.post(() -> answer(packet));
        }
    }
}
