/*
 * Robolectric tests for the client map screen. A pedal with powers 50 and 40 (delta 0.25) is
 * connected, and a registry record is added when one is given. The screen opens with an intent
 * preset of 45. After each map button, the test waits for the pedal to hold the expected pair,
 * where power 2 is power 1 / 1.25 truncated. The LED row and the background show where the pedal's
 * power sits relative to the preset.
 */
package com.dallefen.pedalsprintbluethoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** Client maps: the preset from the registry, the LED row, and the maps sent to the pedal. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceClienteTest extends PedalRig {

    private AdvanceCliente screen;

    /** Connects a pedal with powers 50 and 40 (delta 0.25); registers the given powers unless null. */
    private void openMaps(String registered1, String registered2) {
        pedalHas(300, 400, 50, 40);
        connected();
        if (registered1 != null) {
            register(registered1, registered2);
        }
        screen = open(AdvanceCliente.class, new Intent().putExtra(AdvanceCliente.SN_HW, SERIAL)
                .putExtra(AdvanceCliente.INC_POT, "45").putExtra(AdvanceCliente.TIPO_UTENTE, "1"));
        // The screen is only inspected once the loading image has no drawable left.
        waitFor(() -> image(screen.findViewById(R.id.loading)) == 0);
    }

    private int background() {
        return shadowOf(screen.findViewById(R.id.main_content).getBackground()).getCreatedFromResId();
    }

    private String lastCommand() {
        // Takes the packet before the last one and reads the three characters after the
        // four-character hardware code.
        return new String(pedal.received.get(pedal.received.size() - 2), 4, 3, StandardCharsets.US_ASCII);
    }

    private void press(int id) {
        touch(screen.findViewById(id), MotionEvent.ACTION_UP);
    }

    @Test
    public void mapsSendTheirPowers() {
        openMaps("40", "50");
        // preset 50 from the registry's larger power, and the pedal is at 50: the middle level
        assertEquals(R.drawable.sfondo_sport, background());
        assertEquals(R.drawable.led_centrale_a, image(screen.findViewById(R.id.led_0)));
        assertEquals(R.drawable.led_s, image(screen.findViewById(R.id.led_p_1)));
        assertFalse(screen.findViewById(R.id.sport).isEnabled());

        press(R.id.eco);
        // 16 = 20 / 1.25, and the pedal's eco flag must be set as well.
        waitFor(() -> pedal.eco && pedal.power1 == 20 && pedal.power2 == 16);
        assertFalse(screen.findViewById(R.id.piu).isEnabled());
        press(R.id.eco_plus);
        waitFor(() -> pedal.power1 == 30 && pedal.power2 == 24);

        press(R.id.sport_plus);
        waitFor(() -> !pedal.eco && pedal.power1 == 60 && pedal.power2 == 48);
        assertEquals(R.drawable.sfondo_sport_piu, background());
        press(R.id.meno);
        // 58 / 1.25 = 46.4 truncates to 46.
        waitFor(() -> pedal.power1 == 58 && pedal.power2 == 46);
        press(R.id.piu);
        press(R.id.piu);
        // Two presses from 58 stop at 60, the Sport+ level.
        assertEquals(60, ModuloBt.PowerAcc1_int);

        press(R.id.sport);
        waitFor(() -> pedal.power1 == 50 && pedal.power2 == 40);
        press(R.id.confort);
        waitFor(() -> pedal.power1 == 40 && pedal.power2 == 32);
        // Comfort is expected to send ECO OFF just before its power packet.
        assertEquals("ECP", lastCommand());

        press(R.id.addNumero);
        Intent registration = shadowOf(screen).getNextStartedActivity();
        assertEquals(EndSetup.class.getName(), registration.getComponent().getClassName());
        // Registration carries the preset 50 for both powers, not the current 40 and 32.
        assertEquals("0", registration.getStringExtra(EndSetup.TIPO));
        assertEquals("50", registration.getStringExtra(EndSetup.INC1));
        assertEquals("50", registration.getStringExtra(EndSetup.INC2));
    }

    @Test
    public void ledLevelFollowsThePresetFromTheRegistry() {
        // registry 55: the pedal's 50 is two steps under the preset
        openMaps("55", "30");
        assertEquals(R.drawable.led_s, image(screen.findViewById(R.id.led_m_1)));
        assertEquals(R.drawable.led_a, image(screen.findViewById(R.id.led_m_2)));
        assertEquals(R.drawable.led_centrale_s, image(screen.findViewById(R.id.led_0)));

        // its polls stop while the screen is paused
        attach(screen);
        assertTrue(idleWhilePaused());
    }

    @Test
    public void withoutARecordThePresetStaysTheGivenOne() {
        openMaps(null, null);
        // preset 45 from the intent: the pedal's 50 is two steps over it
        assertEquals(R.drawable.led_a, image(screen.findViewById(R.id.led_p_2)));
        assertEquals(R.drawable.led_s, image(screen.findViewById(R.id.led_p_3)));
    }
}
