package com.caltenix.calci;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity built as Android builds it, the expression given with -Dexpr typed in
 * and "=" clicked; prints the input box and the answer area once the answer has arrived. Its name
 * keeps it out of the plain test run: mvn -q test -Dtest=Launch -Dexpr='sin(π/6)+2i'
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    static MainActivity start() {
        // Goes through the full lifecycle up to window focus, as a running app would.
        return Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().windowFocusChanged(true).get();
    }

    /** Puts the expression into the input box, clicks "=" and waits for the answer. */
    static void evaluate(MainActivity activity, String expression) throws Exception {
        activity.input.setText(expression);
        // Leaves the cursor at the end of the text, as it would be after typing.
        activity.input.setSelection(expression.length());
        activity.findViewById(R.id.button_eq).performClick();
        awaitAnswer();
    }

    /** Runs the main looper until no calculation is pending: its answer has been handled. */
    static void awaitAnswer() throws Exception {
        // pendingCount is a private static field; getInt(null) reads its static value.
        Field pending = MainActivity.class.getDeclaredField("pendingCount");
        pending.setAccessible(true);
        // The one-minute cap keeps a calculation that never finishes from hanging the run.
        long end = System.currentTimeMillis() + 60000;
        do {
            // The calculation runs off the main thread. The loop body runs at least once, so an
            // answer already posted is still handled.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        } while (pending.getInt(null) > 0 && System.currentTimeMillis() < end);
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = start();
        evaluate(activity, System.getProperty("expr", "sin(π/6)+2i"));
        System.out.println("input : " + activity.input.getText());
        System.out.println("answer: " + activity.answerView.getText());
    }
}
