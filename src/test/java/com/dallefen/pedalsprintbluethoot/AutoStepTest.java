/*
 * Robolectric tests for calibration. After connecting, a helper feeds resting and then pressed
 * signals, confirms each step by releasing OK twice, and waits for the step images and the
 * saved-map toast. It then reads back everything the pedal stored. The cases cover ranges in
 * ratio, ranges out of ratio, and a listed serial that gets fixed values.
 */
package com.dallefen.pedalsprintbluethoot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pedalbox.PedalBox;

/** Calibration: the resting and the pressed peaks, then the parameters sent to the pedal. */
@RunWith(RobolectricTestRunner.class)
public class AutoStepTest extends PedalRig {

    /** Runs steps 1 and 2 with those resting and pressed signals, OK released twice each; returns the screen at step 3. */
    private AutoStep calibrate(int rest1, int rest2, int pressed1, int pressed2) {
        AutoStep screen = open(AutoStep.class, null);
        // Only the original channel signals are set; the other live values are 0.
        pedal.setLive(0, rest1, 0, rest2, 0);
        waitFor(() -> ModuloBt.Acc1_original == rest1 && ModuloBt.Acc2_original == rest2);
        touch(screen.findViewById(R.id.ok1_button), MotionEvent.ACTION_UP);
        touch(screen.findViewById(R.id.ok1_button), MotionEvent.ACTION_UP);
        waitFor(() -> image(screen.findViewById(R.id.imageView2)) == R.drawable.messaggio3);

        pedal.setLive(0, pressed1, 0, pressed2, 0);
        waitFor(() -> ModuloBt.Acc1_original == pressed1 && ModuloBt.Acc2_original == pressed2);
        touch(screen.findViewById(R.id.ok1_button), MotionEvent.ACTION_UP);
        touch(screen.findViewById(R.id.ok1_button), MotionEvent.ACTION_UP);
        waitFor(() -> image(screen.findViewById(R.id.imageView2)) == R.drawable.messaggio4);
        waitFor(() -> "MAPPA SALVATA".equals(ShadowToast.getTextOfLatestToast()));
        return screen;
    }

    private int[] stored() {
        return new int[]{pedal.initElab1, pedal.initElab2, pedal.power1, pedal.power2,
                pedal.endElab1, pedal.endElab2, pedal.endAccElab1, pedal.endAccElab2};
    }

    @Test
    public void calibrationSendsTheComputedParametersThenOpensRegistration() {
        connected();
        AutoStep screen = calibrate(100, 120, 1000, 1100);

        // rest peaks +15; ends pulled back by 1.45; ranges in ratio 1, so channel 2 gets 45/(1+0.09375)
        assertArrayEquals(new int[]{115, 135, 45, 41, 725, 800, 725, 800}, stored());
        touch(screen.findViewById(R.id.ok1_button), MotionEvent.ACTION_UP);
        Intent registration = shadowOf(screen).getNextStartedActivity();
        assertEquals(EndSetup.class.getName(), registration.getComponent().getClassName());
        // The type is "1" here, where home sends "0".
        assertEquals("1", registration.getStringExtra("1"));
        assertEquals("45", registration.getStringExtra("45"));
        assertEquals("41", registration.getStringExtra("46"));
    }

    @Test
    public void rangesOutOfRatioGetFixedPowersAndBackStepsOnceThenHome() {
        connected();
        AutoStep screen = calibrate(100, 100, 1000, 3000);
        // The powers stay 45 and 45; channel 2's end is 115 + 2885 / 1.45 ≈ 2104.
        assertArrayEquals(new int[]{115, 115, 45, 45, 725, 2104, 725, 2104}, stored());

        touch(screen.findViewById(R.id.indietro1_button), MotionEvent.ACTION_UP);
        assertEquals(R.drawable.messaggio2, image(screen.findViewById(R.id.imageView2)));
        // A second Back, now at step 2, leaves for the home screen.
        touch(screen.findViewById(R.id.indietro1_button), MotionEvent.ACTION_UP);
        assertEquals(AutoSetting.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listedSerialsGetPower65AndFullEnds() {
        // The pedal is rebuilt with serial A494 before connecting with that serial.
        pedal = new PedalBox("A494", CODE, MAC);
        connected("A494");
        calibrate(100, 120, 1000, 1100);
        assertArrayEquals(new int[]{115, 135, 65, 65, 4095, 4095, 4095, 4095}, stored());
    }
}
