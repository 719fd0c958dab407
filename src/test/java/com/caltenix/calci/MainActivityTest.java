/*
 * Drives MainActivity through its views with key clicks, synthetic touch events and long presses,
 * and checks the Help and History activities it starts for a result. Launch.evaluate types an
 * expression, clicks "=" and runs the main looper until the answer has been handled, so checks on
 * answerView and MainActivity.history can follow it at once. Radix, lastTouchTime, history and
 * highlightColor are static and shared by all activity instances. For that reason setUp resets the
 * radix and touch time before building a fresh activity, and some tests set these fields directly.
 */
package com.caltenix.calci;

import static com.caltenix.calci.Launch.awaitAnswer;
import static com.caltenix.calci.Launch.evaluate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.complex.CalcState;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        CalcState.setRadix(10);
        // This static field would otherwise carry over touch timing from the previous test.
        MainActivity.lastTouchTime = 0;
        activity = Launch.start();
    }

    private void key(int id) {
        activity.findViewById(id).performClick();
    }

    private String input() {
        return activity.input.getText().toString();
    }

    private void touch(View view, int action, float x, long time) {
        touch(view, action, x, view.getHeight() / 2f, time);
    }

    private void touch(View view, int action, float x, float y, long time) {
        // Down time and event time are both set to the given time, so callers control gesture
        // timing by the values they pass.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Idling runs work the event posted to the main looper before the next event is sent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences settings() {
        // This is the preferences file read below for the background_image setting.
        return activity.getSharedPreferences("calci_settings", Context.MODE_PRIVATE);
    }

    @Test
    public void equalsKeyShowsTheValueAndRecordsItInHistory() throws Exception {
        evaluate(activity, "sin(π/6)+2i");
        // The answer area ends its text with a newline.
        assertEquals("0.5+2i\n", activity.answerView.getText().toString());
        assertEquals("sin(π/6)+2i", MainActivity.history.get(0).text);
        assertEquals("0.5+2i", MainActivity.history.get(0).result);
    }

    @Test
    public void settingsWrittenOnPauseComeBackInANewActivity() throws Exception {
        evaluate(activity, "1+1");
        CalcState.setRadix(16);
        CalcState.smallDigits = 4;
        MainActivity.setHighlightColor(0xFF102030);
        activity.onPause();
        CalcState.setRadix(10);
        MainActivity.setHighlightColor(0);
        // History is cleared here, so history seen in the next activity must have been reloaded
        // from what onPause saved.
        MainActivity.history = null;

        Launch.start();
        assertEquals(16, CalcState.radix);
        assertEquals(4, CalcState.smallDigits);
        assertEquals(0xFF102030, MainActivity.highlightColor);
        assertEquals("2", MainActivity.history.get(0).result);
    }

    @Test
    public void newUsersSeeRotatingHintsUntilTheActivityIsDestroyed() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().windowFocusChanged(true);
        // The sleep and one second of looper time give the hint rotation time to show the first
        // hint.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(MainActivity.hintTexts[0], controller.get().answerView.getText().toString());
        controller.pause().stop().destroy();
        // Destroying the activity clears its hintAnimator.
        assertNull(controller.get().hintAnimator);
    }

    @Test
    public void keysInsertAtTheCursor() {
        key(R.id.button_1);
        key(R.id.button_add);
        key(R.id.button_2);
        activity.input.setSelection(1);
        // The key inserts at the cursor without replacing anything, so * lands between 1 and +.
        key(R.id.button_mul);
        assertEquals("1*+2", input());

        activity.input.setText("sin(2");
        activity.input.setSelection(5);
        // With a bracket open before the cursor, the bracket key closes it. On empty input it
        // opens one and leaves the cursor after it.
        key(R.id.button_bra);
        assertEquals("sin(2)", input());

        activity.input.setText("");
        key(R.id.button_bra);
        assertEquals(1, activity.input.getSelectionStart());
        key(R.id.button_sum);
        // The sum key inserts a "sum(,,)" template and puts the cursor after "sum(", at index 5 of
        // "(sum(,,))".
        assertEquals("(sum(,,))", input());
        assertEquals(5, activity.input.getSelectionStart());

        activity.input.setText("");
        key(R.id.button_dot);
        key(R.id.button_dot);
        key(R.id.button_div);
        key(R.id.button_div);
        // Four presses leave two characters, so a repeated dot or divide press changes the
        // previous character into '~' or '%' rather than adding another.
        assertEquals("~%", input());
        key(R.id.button_bs);
        assertEquals("~", input());
        // A long click on button_bs3 clears the whole input.
        activity.findViewById(R.id.button_bs3).performLongClick();
        assertEquals("", input());
    }

    @Test
    public void radixKeysCycleTheSubscriptOrTypeTheCompatibleForm() {
        MainActivity.subscriptSupported = true;
        key(R.id.button_1);
        key(R.id.button_hex);
        assertEquals("1₁₆", input());
        key(R.id.button_bin);
        assertEquals("1₂", input());
        // Radix keys change the subscript already typed: starting from base 2, eight octal presses
        // end at base 11.
        for (int i = 0; i < 8; i++) key(R.id.button_oct);
        assertEquals("1₁₁", input());

        MainActivity.subscriptSupported = false;
        activity.input.setText("");
        key(R.id.button_hex);
        // Without subscript support the hex key types the plain "~16" form.
        assertEquals("~16", input());
    }

    @Test
    public void tapInTheInputHighlightsTheGroupAtTheCursor() {
        activity.input.setText("sum(x,1,(2))");
        // Index 4 is just inside "sum(", so the coloured group is the same bracket-and-comma chain
        // that CalculatorTest checks with groupOf.
        activity.input.setSelection(4);
        activity.input.performClick();
        Spanned text = activity.input.getText();
        StringBuilder coloured = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            ForegroundColorSpan[] spans = text.getSpans(i, i + 1, ForegroundColorSpan.class);
            // Only the last span covering each character is compared, and the code assumes every
            // character carries at least one span.
            if (spans[spans.length - 1].getForegroundColor() == MainActivity.highlightColor) {
                coloured.append(text.charAt(i));
            }
        }
        assertEquals("(,,)", coloured.toString());
        assertEquals(4, activity.input.getSelectionStart());
    }

    @Test
    public void anErrorPostsItsLineAndHighlightsItsRangeInTheInput() throws Exception {
        evaluate(activity, "1+");
        // Error messages carry a "::" category prefix, and a failed evaluation adds nothing to
        // history.
        assertTrue(activity.answerView.getText().toString().contains("::"));
        assertTrue(MainActivity.history.isEmpty());
        Spanned text = activity.input.getText();
        boolean highlighted = false;
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            highlighted |= span.getForegroundColor() == MainActivity.highlightColor;
        }
        assertTrue(highlighted);
    }

    @Test
    public void longPressOnEqualsCancelsARunningCalculation() throws Exception {
        // The long sum keeps the calculation running when the long press on button_eq2 arrives.
        activity.input.setText("sum(x,1,10^9)");
        key(R.id.button_eq);
        Thread.sleep(200);
        long start = System.currentTimeMillis();
        activity.findViewById(R.id.button_eq2).performLongClick();
        awaitAnswer();
        // Cancelling must end the calculation within five seconds and leave the answer area and
        // history empty.
        assertTrue(System.currentTimeMillis() - start < 5000);
        assertFalse(activity.currentCalc.running);
        assertEquals("", activity.answerView.getText().toString());
        assertTrue(MainActivity.history.isEmpty());
    }

    @Test
    public void settingFunctionsChangeWhatIsShownAndSaved() throws Exception {
        evaluate(activity, "prec(3)");
        evaluate(activity, "π");
        // prec counts digits after the point: prec(3) shows π as 3.142.
        assertTrue(activity.answerView.getText().toString().startsWith("3.142\n"));

        CalcState.setRadix(10);
        evaluate(activity, "base(16)");
        // After base(16), later answers use the new radix, so 255 shows as FF.
        evaluate(activity, "255");
        String ff = MainActivity.subscriptSupported ? "FF₁₆" : "FF~16";
        assertEquals(ff + "\n", activity.answerView.getText().toString());

        // An empty color() call toggles the saved background_image between 1 and 0.
        evaluate(activity, "color()");
        assertEquals(1, settings().getInt("background_image", -1));
        evaluate(activity, "color()");
        assertEquals(0, settings().getInt("background_image", -1));
    }

    @Test
    public void longPressOpensHelpAndItsExampleComesBackAsInput() {
        activity.findViewById(R.id.button_sin).performLongClick();
        // The long press starts HelpActivity for a result, and its intent is passed to the help
        // activity built here.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started.intent).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.title)).getText().toString().contains("(Sine)"));
        LinearLayout block = (LinearLayout) help.findViewById(R.id.helptext);
        TextView example = (TextView) block.getChildAt(1);
        // The second child of the help block is the example line, written as expression = value.
        assertEquals("sin(π/6) = 0.5", example.getText().toString());

        example.performClick();
        assertTrue(help.isFinishing());
        // Robolectric does not deliver the result by itself, so it is passed back by hand; only
        // the expression part reaches the input.
        shadowOf(activity).receiveResult(started.intent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
        assertEquals("sin(π/6)", input());
    }

    @Test
    public void doubleTapOpensHistoryWhoseResultIsInsertedOrCleared() throws Exception {
        evaluate(activity, "1+2");
        evaluate(activity, "2*3");
        View answers = activity.findViewById(R.id.ansView);
        // The time values are set ahead of the uptime clock; DOWN, UP and a second DOWN within 150
        // ms count as a double tap.
        long t = SystemClock.uptimeMillis() + 10000;
        touch(answers, MotionEvent.ACTION_DOWN, 50, t);
        touch(answers, MotionEvent.ACTION_UP, 50, t + 50);
        touch(answers, MotionEvent.ACTION_DOWN, 50, t + 150);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HistoryActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<HistoryActivity> controller = Robolectric.buildActivity(HistoryActivity.class, started.intent).setup();
        LinearLayout block = (LinearLayout) controller.get().findViewById(R.id.historyBlock);
        // Each history entry adds two rows, newest first: "2*3", its result, "1+2", and "3".
        assertEquals(4, block.getChildCount());
        assertEquals("2*3", ((TextView) block.getChildAt(0)).getText().toString());
        block.getChildAt(3).performClick();
        activity.input.setText("1+");
        activity.input.setSelection(2);
        shadowOf(activity).receiveResult(started.intent, shadowOf(controller.get()).getResultCode(),
                shadowOf(controller.get()).getResultIntent());
        // Clicking the result row returns it, and the activity inserts it in brackets at the
        // cursor.
        assertEquals("1+(3)", input());

        HistoryActivity again = Robolectric.buildActivity(HistoryActivity.class, started.intent).setup().get();
        again.findViewById(R.id.cleanHistoryText).performClick();
        assertTrue(MainActivity.history.isEmpty());
    }

    @Test
    public void answerAreaInsertsAnsOnAHeldPressAndMovesTheCursorOnASwipe() {
        View answers = activity.findViewById(R.id.ansView);
        long t = SystemClock.uptimeMillis() + 20000;
        touch(answers, MotionEvent.ACTION_DOWN, 40, t);
        // A press held for 500 ms inserts "ans" at the cursor.
        touch(answers, MotionEvent.ACTION_UP, 40, t + 500);
        assertEquals("ans", input());

        activity.input.setSelection(0);
        touch(answers, MotionEvent.ACTION_DOWN, 40, t + 2000);
        touch(answers, MotionEvent.ACTION_MOVE, 40 + answers.getWidth() / 4f, t + 2100);
        touch(answers, MotionEvent.ACTION_UP, 40 + answers.getWidth() / 4f, t + 2200);
        // A swipe of a quarter of the view's width moves the cursor from 0 to 2 without changing
        // the text.
        assertEquals(2, activity.input.getSelectionStart());
        assertEquals("ans", input());
    }

    @Test
    public void swipeOnTheKeysSwitchesPagesAndATapStillTypes() {
        KeyboardFlipper flipper = (KeyboardFlipper) activity.findViewById(R.id.keyboardFlipper);
        View sin = activity.findViewById(R.id.button_sin);
        float right = flipper.getWidth() * 0.8f, left = flipper.getWidth() * 0.2f;
        long t = SystemClock.uptimeMillis();
        touch(flipper, MotionEvent.ACTION_DOWN, right, t);
        touch(flipper, MotionEvent.ACTION_MOVE, left, t + 50);
        touch(flipper, MotionEvent.ACTION_UP, left, t + 100);
        // A right-to-left swipe shows the page with sin and types nothing.
        assertTrue(sin.isShown());
        assertEquals("", input());

        touch(flipper, MotionEvent.ACTION_DOWN, left, t + 200);
        touch(flipper, MotionEvent.ACTION_MOVE, right, t + 250);
        touch(flipper, MotionEvent.ACTION_UP, right, t + 300);
        assertFalse(sin.isShown());

        View seven = activity.findViewById(R.id.button_7);
        int[] at = new int[2], base = new int[2];
        seven.getLocationInWindow(at);
        flipper.getLocationInWindow(base);
        // The position is converted to the flipper's own coordinates and moved 5 px inside the 7
        // key's corner, so the tap reaches that key through the flipper.
        float x = at[0] - base[0] + 5, y = at[1] - base[1] + 5;
        touch(flipper, MotionEvent.ACTION_DOWN, x, y, t + 400);
        touch(flipper, MotionEvent.ACTION_UP, x, y, t + 450);
        assertEquals("7", input());
    }
}
