/*
 * Robolectric tests for the Bluetooth service against the test pedal. They cover connecting and
 * reading the parameter frame into static fields, live frames, reconnection after a drop, refusing
 * a wrong code, and building each 20-byte packet. Sent packets are read back from the pedal's
 * received list and compared by their ASCII opcode.
 */
package com.dallefen.pedalsprintbluethoot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

/** The pedal link: scan, handshake, parameter and streaming frames, reconnection. */
@RunWith(RobolectricTestRunner.class)
public class ModuloBtTest extends PedalRig {

    private static String op(byte[] packet) {
        // trim drops padding bytes at or below space, including NUL, so six-character opcodes
        // compare equal.
        return new String(packet, 0, 7, StandardCharsets.US_ASCII).trim();
    }

    @Test
    public void linkReadsTheParametersThenStreams() {
        pedalHas(300, 400, 50, 40);
        pedal.endElab1 = 3000;
        pedal.endElab2 = 3100;
        pedal.endAccElab1 = 3200;
        pedal.endAccElab2 = 3300;
        pedal.firmware = 12;
        connected();

        assertEquals(MAC, ModuloBt.mDeviceAddress);
        // The service must have entered the foreground with notification id 101.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        // The first packet is the parameter request; streaming on must follow at some point.
        assertEquals("K7Q2rd", op(pedal.received.get(0)));
        assertTrue(pedal.received.stream().anyMatch(p -> op(p).equals("K7Q2ST1")));
        int[] parsed = {ModuloBt.InitElab1_int, ModuloBt.InitElab2_int, ModuloBt.PowerAcc1_int, ModuloBt.PowerAcc2_int,
                ModuloBt.EndElab1_int, ModuloBt.EndElab2_int, ModuloBt.EndAccElab1_int, ModuloBt.EndAccElab2_int};
        assertArrayEquals(new int[]{300, 400, 50, 40, 3000, 3100, 3200, 3300}, parsed);
        assertEquals(12, ModuloBt.Fw_ver, 0);
        // Powers 50 and 40: channel 2 has the lower power, so delta = (400 − 300) / 400 = 0.25.
        assertEquals(0.25, ModuloBt.delta, 1e-9);

        pedal.active = true;
        pedal.eco = true;
        pedal.setLive(900, 200, 210, 300, 310);
        waitFor(() -> ModuloBt.Acc2_elab == 310);
        assertEquals(900, ModuloBt.Power, 0);
        assertArrayEquals(new int[]{200, 210, 300}, new int[]{ModuloBt.Acc1_original, ModuloBt.Acc1_elab, ModuloBt.Acc2_original});
        assertEquals(1, ModuloBt.Attivation);
        assertTrue(ModuloBt.eco);

        pedal.active = false;
        pedal.eco = false;
        // A negative power value passes through unchanged, and the activation and eco flags must
        // clear.
        pedal.setLive(-2, 0, 0, 0, 0);
        waitFor(() -> ModuloBt.Power == -2);
        assertEquals(0, ModuloBt.Attivation);
        assertEquals(false, ModuloBt.eco);
    }

    @Test
    public void reconnectsAfterADropWhileAsked() {
        connected();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // Counts the packets sent so far, so the first packet of the new link can be found.
        int before = pedal.received.size();
        pedal.drop();

        waitFor(() -> pedal.streaming);
        assertEquals("K7Q2rd", op(pedal.received.get(before)));
    }

    @Test
    public void parameterFrameSignsAndDelta() {
        // high byte sign-extended, one-byte powers signed; delta over the InitElab of the lower power
        pedalHas(0xFF38, 400, 200, 20);
        connected();
        // 0xFF38 as a signed 16-bit value is 65336 − 65536 = −200; power 200 as a signed byte is
        // 200 − 256 = −56.
        assertArrayEquals(new int[]{-200, -56, 20}, new int[]{ModuloBt.InitElab1_int, ModuloBt.PowerAcc1_int, ModuloBt.PowerAcc2_int});
        assertEquals((-200 - 400) / -200.0, ModuloBt.delta, 1e-9);

        // Each row is power 1, power 2 and the expected delta, and each reconnect parses a fresh
        // frame. (30, 40) gives (300 − 400) / 300, (40, 30) gives (400 − 300) / 400, and equal
        // powers give 0.
        for (double[] powers : new double[][]{{30, 40, -100 / 300.0}, {40, 30, 0.25}, {35, 35, 0}}) {
            pedalHas(300, 400, (int) powers[0], (int) powers[1]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            pedal.drop();
            waitFor(() -> pedal.streaming);
            assertEquals(Arrays.toString(powers), powers[2], ModuloBt.delta, 1e-9);
        }
    }

    @Test
    public void aWrongHardwareCodeIsRefused() {
        connect(SERIAL, "ZZZZ");
        waitFor(() -> !pedal.received.isEmpty());
        // Packets carry whatever code was typed, here ZZZZ.
        assertEquals("ZZZZrd", op(pedal.received.get(0)));
        waitFor(() -> "ERROR COMMUNICATION PROTOCOL".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void buildPacketForEachCommand() {
        ModuloBt.HW_CODE = CODE;
        String[][] expected = {{"ATTIVATION ON", "K7Q2ONt"}, {"ATTIVATION OFF", "K7Q2ONp"}, {"ECO ON", "K7Q2ECT"},
                {"ECO OFF", "K7Q2ECP"}, {"STREAMING ON", "K7Q2ST1"}, {"STREAMING OFF", "K7Q2ST0"}, {"PARAMETER_SEND", "K7Q2rd"}};
        for (String[] e : expected) {
            byte[] packet = ModuloBt.Build_Packet(e[0]);
            assertEquals(e[0], e[1], op(packet));
            assertEquals(20, packet.length);
        }
        // An unknown command yields a packet of twenty zero bytes.
        assertArrayEquals(new byte[20], ModuloBt.Build_Packet("UNKNOWN"));

        ModuloBt.InitElab1_int = 300;
        ModuloBt.InitElab2_int = 4095;
        ModuloBt.PowerAcc1_int = 45;
        ModuloBt.PowerAcc2_int = 300;
        ModuloBt.EndElab1_int = 1;
        ModuloBt.EndElab2_int = 2;
        ModuloBt.EndAccElab1_int = 3;
        ModuloBt.EndAccElab2_int = 0x10000 + 4;
        byte[] packet = ModuloBt.Build_Packet(Costanti.PARAMETER_REC);
        assertEquals("K7Q2WR", new String(packet, 0, 6, StandardCharsets.US_ASCII));
        // After the six-character header, each InitElab and EndElab takes two bytes, high first,
        // and each power one byte. So 300 becomes 01 2C as a word but only 2C as a power, and
        // 0x10004 keeps its low 16 bits, 00 04.
        assertArrayEquals(new byte[]{1, 0x2C, 0x0F, (byte) 0xFF, 45, 0x2C, 0, 1, 0, 2, 0, 3, 0, 4},
                Arrays.copyOfRange(packet, 6, 20));
    }
}
