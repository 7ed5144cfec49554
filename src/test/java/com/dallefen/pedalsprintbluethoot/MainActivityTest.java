/*
 * Robolectric tests for the launcher. A valid serial and code go through the rig's connect flow to
 * the home screen, and a short serial is refused.
 */
package com.dallefen.pedalsprintbluethoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The app's start: Connect on the launcher screen, the pedal link, and the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PedalRig {

    @Test
    public void connectStartsTheLinkAndOpensHome() {
        pedal.firmware = 12;
        Intent home = connect(SERIAL, CODE);

        // The typed code is persisted under CODE_KEY for the next launch.
        assertEquals(CODE, new Preferences(RuntimeEnvironment.getApplication()).get(Costanti.CODE_KEY));
        assertEquals(AutoSetting.class.getName(), home.getComponent().getClassName());
        // Waits for the pedal to stream before the home screen reads the service's values.
        waitFor(() -> pedal.streaming);
        AutoSetting screen = open(AutoSetting.class, home);
        // Firmware 12 shows as 1.2.
        assertEquals("S/N: B123 FW: 1.2", ((TextView) screen.findViewById(R.id.info)).getText().toString());
    }

    @Test
    public void aShortSerialStartsNothing() {
        MainActivity main = openMain();
        ((EditText) main.findViewById(R.id.serial)).setText("B12");
        touch(main.findViewById(R.id.connect), MotionEvent.ACTION_UP);

        // Neither the service nor an activity may have been started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.serial_too_short), ShadowToast.getTextOfLatestToast());
    }
}
