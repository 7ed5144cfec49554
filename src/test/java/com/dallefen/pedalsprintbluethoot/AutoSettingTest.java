/*
 * Robolectric test for the home screen, opened with the intent returned by connecting to a pedal
 * that holds powers 45 and 41. It toggles activation on the status image and waits for both the
 * service's static flag and the pedal. It then checks each navigation button through the next
 * started activity. That includes a double tap starting a single activity and the base tuning
 * needing a long hold.
 */
package com.dallefen.pedalsprintbluethoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The home screen: activation toggle and the buttons that open the other screens. */
@RunWith(RobolectricTestRunner.class)
public class AutoSettingTest extends PedalRig {

    @Test
    public void homeTogglesActivationAndOpensTheScreens() throws Exception {
        pedal.power1 = 45;
        pedal.power2 = 41;
        AutoSetting home = open(AutoSetting.class, connected());
        ShadowActivity shadow = shadowOf(home);
        attach(home);
        assertTrue(idleWhilePaused());

        // Status toggles on press (ACTION_DOWN), not on release.
        touch(home.findViewById(R.id.stato), MotionEvent.ACTION_DOWN);
        assertEquals(R.drawable.t, image(home.findViewById(R.id.stato)));
        waitFor(() -> ModuloBt.Attivation == 1);
        assertEquals(true, pedal.active);
        touch(home.findViewById(R.id.stato), MotionEvent.ACTION_DOWN);
        waitFor(() -> ModuloBt.Attivation == 0);

        // tapped twice, the client maps open once
        touch(home.findViewById(R.id.privato), MotionEvent.ACTION_UP);
        touch(home.findViewById(R.id.privato), MotionEvent.ACTION_UP);
        Intent[] maps = new Intent[1];
        waitFor(() -> (maps[0] = shadow.getNextStartedActivity()) != null);
        assertEquals(AdvanceCliente.class.getName(), maps[0].getComponent().getClassName());
        assertEquals(SERIAL, maps[0].getStringExtra(AdvanceCliente.SN_HW));
        // Waits past the second tap so a late second start would still be caught.
        Thread.sleep(200);
        assertNull(shadow.getNextStartedActivity());

        touch(home.findViewById(R.id.autoS_button), MotionEvent.ACTION_UP);
        assertEquals(AutoStep.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        touch(home.findViewById(R.id.addcell), MotionEvent.ACTION_UP);
        Intent registration = shadow.getNextStartedActivity();
        assertEquals(EndSetup.class.getName(), registration.getComponent().getClassName());
        // Registration extras use the keys "1", "45" and "46": type 0 from home, then the two
        // powers.
        assertEquals("0", registration.getStringExtra("1"));
        assertEquals("45", registration.getStringExtra("45"));
        assertEquals("41", registration.getStringExtra("46"));

        // the base tuning opens only after a 3 s hold
        touch(home.findViewById(R.id.avanzateBPro), MotionEvent.ACTION_DOWN);
        touch(home.findViewById(R.id.avanzateBPro), MotionEvent.ACTION_UP);
        assertNull(shadow.getNextStartedActivity());
        touch(home.findViewById(R.id.avanzateBPro), MotionEvent.ACTION_DOWN);
        // A real 3.1 s sleep, just over the 3 s hold; the short press before it must start
        // nothing.
        Thread.sleep(3100);
        touch(home.findViewById(R.id.avanzateBPro), MotionEvent.ACTION_UP);
        assertEquals(AdvanceBase.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
