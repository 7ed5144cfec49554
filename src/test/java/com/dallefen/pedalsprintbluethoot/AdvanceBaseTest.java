/*
 * Robolectric tests for the base tuning screen, run against the rig's test pedal and registry.
 * Each test seeds the pedal, connects, and waits until the live frame has reached the service's
 * static fields before opening and attaching the screen, so the first bars and texts come from
 * known values. Interaction goes through touch events. Assertions then wait on the pedal or the
 * registry, because sends and saves finish off the test thread.
 */
package com.dallefen.pedalsprintbluethoot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Base tuning: live signals in volts, the two powers kept in ratio, saved to the registry. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceBaseTest extends PedalRig {

    private AdvanceBase screen;

    /** Opens the screen on a pedal with those powers (delta 0.1 when they differ), and lets its polls run. */
    private void openOnPedal(int power1, int power2) {
        // Arguments are InitElab 1 and 2, then powers 1 and 2. Channel 1 has the lower power here,
        // so delta = (500 − 450) / 500 = 0.1.
        pedalHas(500, 450, power1, power2);
        connected();
        pedal.setLive(1024, 2048, 1000, 3000, 4095);
        // Waits for the last value of the live frame before opening, so the screen's first
        // readings are these.
        waitFor(() -> ModuloBt.Acc2_elab == 4095);
        screen = open(AdvanceBase.class, null);
        attach(screen);
    }

    private int progress(int id) {
        return ((SeekBar) screen.findViewById(id)).getProgress();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tuningSendsThePowersAndSaveStoresThem() {
        register("41", "45");
        openOnPedal(41, 45);
        assertEquals(41, progress(R.id.power_acc_1_seekBar));
        assertEquals(45, progress(R.id.power_acc_2_seekBar));
        // Voltage texts are counts × 5/4096 to three decimals: 2048 gives 2.5 and 4095 gives
        // 4.999.
        assertEquals("13.75", text(R.id.power_text));
        assertEquals("2.5", text(R.id.acc1_ori_text));
        assertEquals("4.999", text(R.id.acc2_elab_text));

        // the other bar follows by delta: 42 * (1 + 0.1)
        touch(screen.findViewById(R.id.power_acc_1_p_button), MotionEvent.ACTION_UP);
        assertEquals(46, progress(R.id.power_acc_2_seekBar));
        waitFor(() -> pedal.power1 == 42);
        assertEquals(46, pedal.power2);
        waitFor(() -> "MAPPA SALVATA".equals(ShadowToast.getTextOfLatestToast()));

        // and so does it on a drag
        SeekBar bar = screen.findViewById(R.id.power_acc_1_seekBar);
        long t = SystemClock.uptimeMillis();
        // Down, move to 80% of the width, then up, all at one timestamp; only a progress above 42
        // is checked, not an exact value.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.8f, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() * 0.8f, 1, 0));
        int dragged = bar.getProgress();
        assertTrue(dragged > 42);
        // The cast truncates like the second bar does: 42 × 1.1 = 46.2 gives 46.
        assertEquals((int) (dragged * 1.1), progress(R.id.power_acc_2_seekBar));
        waitFor(() -> pedal.power1 == dragged);
        assertEquals((int) (dragged * 1.1), pedal.power2);

        touch(screen.findViewById(R.id.save_button), MotionEvent.ACTION_UP);
        // The confirmation panel is expected to appear once the registry has accepted the save.
        waitFor(() -> screen.findViewById(R.id.addnumeroOk).getVisibility() == View.VISIBLE);
        assertEquals("" + dragged, registry.record(MAC).get("inc_pot_1"));
        assertEquals("" + (int) (dragged * 1.1), registry.record(MAC).get("inc_pot_2"));
        touch(screen.findViewById(R.id.conferma), MotionEvent.ACTION_UP);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.addnumeroOk).getVisibility());

        touch(screen.findViewById(R.id.advance), MotionEvent.ACTION_UP);
        assertEquals(Advance.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void equalPowersMoveTogetherAndARefusedSaveSaysSo() throws Exception {
        // Equal powers give delta 0, so moving either bar moves the other to the same value.
        // Nothing is registered for this pedal, and the save below is expected to fail.
        openOnPedal(45, 45);
        touch(screen.findViewById(R.id.power_acc_2_m_button), MotionEvent.ACTION_UP);
        assertEquals(44, progress(R.id.power_acc_1_seekBar));
        assertEquals(44, progress(R.id.power_acc_2_seekBar));
        waitFor(() -> pedal.power1 == 44 && pedal.power2 == 44);

        touch(screen.findViewById(R.id.save_button), MotionEvent.ACTION_UP);
        waitFor(() -> "Errore riprovare.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.addnumeroOk).getVisibility());

        // and so does a save with the registry out of reach
        ShadowToast.reset();
        // The earlier error toast was cleared just above, so the wait below can only match this
        // second save.
        registryFails();
        touch(screen.findViewById(R.id.save_button), MotionEvent.ACTION_UP);
        waitFor(() -> "Errore riprovare.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void statusPollStopsWhilePausedAndFollowsThePedalOnceResumed() {
        openOnPedal(45, 45);
        assertEquals(R.drawable.p, image(screen.findViewById(R.id.statoAdvance)));
        assertTrue(idleWhilePaused());
        // Pedal active with a zeroed frame; once polling resumes, the status image should switch
        // from p to t.
        pedal.active = true;
        pedal.setLive(0, 0, 0, 0, 0);
        waitFor(() -> image(screen.findViewById(R.id.statoAdvance)) == R.drawable.t);
    }
}
