/*
 * Runs MainActivity under Robolectric as a scripted session. Views are found by their id names and
 * pressed in turn, with a wait after each press until background calculations have drained. The
 * two text boxes are printed at the end. settle is shared with MainActivityTest.
 */
package com.tencent.expression;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: MainActivity as Android starts it, the keys of -Dkeys pressed in order by their view
 * id names ("long:" long-presses), then the input and the answer printed.
 * mvn -q test -Dtest=Launch -Dkeys=button_1,button_add,button_2,button_eq
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Runs the main looper until no calculation is active (20 s at most). */
    static void settle() throws Exception {
        // activeCalcCount is private and static, so it is read through reflection with no
        // instance.
        Field count = MainActivity.class.getDeclaredField("activeCalcCount");
        count.setAccessible(true);
        long deadline = System.currentTimeMillis() + 20000;
        // The do-while runs the looper at least once, so work posted by a click is handled even
        // when no calculation started.
        do {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        } while (count.getInt(null) > 0 && System.currentTimeMillis() < deadline);
    }

    @Test
    public void launch() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.windowFocusChanged(true);
        MainActivity main = controller.get();
        // With no property, the split yields one empty name, which is skipped, so nothing is
        // pressed.
        for (String key : System.getProperty("keys", "").split(",")) {
            if (key.isEmpty()) continue;
            boolean longPress = key.startsWith("long:");
            // Drops the five characters of "long:".
            String name = longPress ? key.substring(5) : key;
            View view = main.findViewById(main.getResources().getIdentifier(name, "id", main.getPackageName()));
            if (longPress) view.performLongClick();
            else view.performClick();
            settle();
        }
        System.out.println("input:  " + ((TextView) main.findViewById(R.id.inputBox)).getText());
        System.out.println("answer: " + ((TextView) main.findViewById(R.id.ansBox)).getText());
    }
}
