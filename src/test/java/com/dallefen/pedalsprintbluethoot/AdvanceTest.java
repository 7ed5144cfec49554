/*
 * Robolectric test for the full editor. A pedal with known InitElab, EndElab and powers is
 * connected and registered, and the screen opens on those values. Each plus or minus button is
 * then pressed once, and the pedal, the volt texts and the registry record are checked. The test
 * ends with a failing save and the paused poll.
 */
package com.dallefen.pedalsprintbluethoot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Full editor: both channels' InitElab and EndElab in volts, each change sent to the pedal. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceTest extends PedalRig {

    @Test
    public void editorSendsEachChangeAndSaves() throws Exception {
        pedalHas(500, 450, 41, 45);
        pedal.endElab1 = 3000;
        pedal.endElab2 = 3100;
        connected();
        register("41", "45");
        Advance screen = open(Advance.class, null);
        attach(screen);
        assertEquals(41, ((SeekBar) screen.findViewById(R.id.power_acc_1_seekBar)).getProgress());
        assertEquals(3100, ((SeekBar) screen.findViewById(R.id.end_elab_2_seekBar)).getProgress());

        // power 2 follows by delta: 42 * (1 + 0.1)
        touch(screen.findViewById(R.id.power_acc_1_p_button), MotionEvent.ACTION_UP);
        waitFor(() -> pedal.power1 == 42);
        assertEquals(46, pedal.power2);
        touch(screen.findViewById(R.id.init_elab_1_p_button), MotionEvent.ACTION_UP);
        touch(screen.findViewById(R.id.init_elab_2_m_button), MotionEvent.ACTION_UP);
        touch(screen.findViewById(R.id.end_elab_1_p_button), MotionEvent.ACTION_UP);
        touch(screen.findViewById(R.id.end_elab_2_m_button), MotionEvent.ACTION_UP);
        // The end_elab_2 change is pressed last; once it has arrived, the earlier sends are
        // expected to be there too.
        waitFor(() -> pedal.endElab2 == 3099);
        assertArrayEquals(new int[]{501, 449, 3001, 3099},
                new int[]{pedal.initElab1, pedal.initElab2, pedal.endElab1, pedal.endElab2});
        // 501 × 5 / 4096 ≈ 0.6116 shows as 0.612; 3099 gives 3.783.
        assertEquals("0.612", ((TextView) screen.findViewById(R.id.init_elab_1_textView)).getText().toString());
        assertEquals("3.783", ((TextView) screen.findViewById(R.id.end_elab_2_textView)).getText().toString());

        touch(screen.findViewById(R.id.save_button), MotionEvent.ACTION_UP);
        waitFor(() -> screen.findViewById(R.id.addnumeroOk).getVisibility() == View.VISIBLE);
        // The saved power 1 is the 42 set above, not the 41 registered before.
        assertEquals("42", registry.record(MAC).get("inc_pot_1"));

        // a save with the registry out of reach says so
        registryFails();
        touch(screen.findViewById(R.id.save_button), MotionEvent.ACTION_UP);
        waitFor(() -> "Errore riprovare.".equals(ShadowToast.getTextOfLatestToast()));

        // the status poll stops while the screen is paused
        assertTrue(idleWhilePaused());
    }
}
