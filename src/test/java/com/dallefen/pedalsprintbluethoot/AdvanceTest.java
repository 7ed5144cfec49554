package com.dallefen.pedalsprintbluethoot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Full editor: both channels' InitElab and EndElab in volts, each change sent to the pedal. */
@RunWith(RobolectricTestRunner.class)
public class AdvanceTest extends PedalRig {

    @Test
    public void editorSendsEachChangeAndSaves() {
        pedalHas(300, 400, 45, 45);
        pedal.endElab1 = 3000;
        pedal.endElab2 = 3100;
        connected();
        register("45", "45");
        Advance screen = open(Advance.class, null);
        attach(screen);
        assertEquals(3100, ((SeekBar) screen.findViewById(R.id.end_elab_2_seekBar)).getProgress());

        touch(screen.findViewById(R.id.init_elab_1_p_button), MotionEvent.ACTION_UP);
        touch(screen.findViewById(R.id.init_elab_2_m_button), MotionEvent.ACTION_UP);
        touch(screen.findViewById(R.id.end_elab_1_p_button), MotionEvent.ACTION_UP);
        touch(screen.findViewById(R.id.end_elab_2_m_button), MotionEvent.ACTION_UP);
        touch(screen.findViewById(R.id.power_acc_2_p_button), MotionEvent.ACTION_UP);
        waitFor(() -> pedal.power2 == 46);
        assertArrayEquals(new int[]{301, 399, 3001, 3099, 46},
                new int[]{pedal.initElab1, pedal.initElab2, pedal.endElab1, pedal.endElab2, pedal.power1});
        assertEquals("0.367", ((TextView) screen.findViewById(R.id.init_elab_1_textView)).getText().toString());
        assertEquals("3.783", ((TextView) screen.findViewById(R.id.end_elab_2_textView)).getText().toString());

        touch(screen.findViewById(R.id.save_button), MotionEvent.ACTION_UP);
        waitFor(() -> screen.findViewById(R.id.addnumeroOk).getVisibility() == View.VISIBLE);
        assertEquals("46", registry.record(MAC).get("inc_pot_2"));
    }
}
