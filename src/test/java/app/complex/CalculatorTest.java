/*
 * Tests the expression evaluator by building a Calculator from a string, calling evaluate() and
 * comparing the formatted value, or "failed" when success is false, with the expected text. setUp
 * builds MainActivity and then replaces its messageFilter with one whose handler records each
 * posted message. Those messages reach the list only when posted() runs the main looper. Radix and
 * smallDigits are static CalcState settings that cases such as prec() and base() change, so
 * reset() restores them both before and after each test.
 */
package app.complex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.caltenix.calci.MainActivity;
import com.caltenix.calci.MessageFilter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    /**
     * Filled in posting order by the replacement handler, one "info [start,end]" entry per
     * message, so tests can match a message and its input range by index.
     */
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The activity must exist first because the lines below write through
        // MainActivity.instance.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The static settings may still hold values from an earlier test class, so they are reset
        // here as well as after each test.
        reset();
        // records what Calculator posts as "info [start,end]"
        Constructor<MessageFilter> k = MessageFilter.class.getDeclaredConstructor();
        // setAccessible lets newInstance call the constructor even if it is not visible from this
        // package.
        k.setAccessible(true);
        MainActivity.instance.messageFilter = k.newInstance();
        // The handler runs on the main looper, so the list stays empty until that looper is idled,
        // as posted() does.
        MainActivity.instance.messageFilter.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // The range is inclusive: for "(1+2" the unpaired bracket at index 0 is recorded
                // as "Syntax:: Unpaired bracket [0,0]".
                messages.add(m.getData().getString("info") + " [" + m.getData().getInt("start") + "," + m.getData().getInt("end") + "]");
            }
        };
    }

    @After
    public void reset() {
        CalcState.setRadix(10);
        CalcState.smallDigits = 10;
    }

    /** The shown result, or "failed" when evaluate() ended without success. */
    private static String show(String expression) {
        Calculator c = new Calculator(expression);
        CalcState state = c.evaluate();
        // A failed evaluation still returns a state, so success is checked before its value is
        // trusted.
        return c.success ? state.value.toString() : "failed";
    }

    private List<String> posted() {
        // Without idling, the handler has not yet run and the list would miss the latest messages.
        ShadowLooper.idleMainLooper();
        return messages;
    }

    private void check(String... pairs) {
        // Arguments alternate expression and expected text, and the expression is the assertion
        // message so a failure names its case; an odd count would index past the end.
        for (int k = 0; k < pairs.length; k += 2) assertEquals(pairs[k], pairs[k + 1], show(pairs[k]));
    }

    @Test
    public void precedenceAndImpliedMultiplication() {
        // 2^3^2 = 2^9 = 512 shows that ^ groups from the right, -2^2 = -4 shows that ^ binds
        // tighter than unary minus, and 3(1+i) multiplies with no sign.
        check("1+2*3-4/2", "5", "2^3^2", "512", "-2^2", "-4", "2^-1", "0.5", "√-4", "2i",
            "sin(30°)", "0.5", "50%", "0.5", "3(1+i)", "3+3i", "sin(π/6)+2i", "0.5+2i",
            "1/0", "∞", "1.5E-7*1E7", "1.5", "1.0E20/1E19", "10");
        // ans reads the previous result, so this pair must run in order: after 7, ans+1 gives 8.
        check("7", "7", "ans+1", "8");
        assertTrue(new Calculator("1/0").evaluate().value.isInfinite());
        CalcState state = new Calculator("1+i").evaluate();
        assertFalse(state.value.isInfinite());
        assertTrue(state.isValid());
        assertFalse(new Calculator("1+").evaluate().isValid());
    }

    @Test
    public void radixForms() {
        // Both radix forms read the same way: 1E₁₆ = 16+14 = 30, FE~16 = 15*16+14 = 254, and
        // -0.001~2 = -1/8 = -0.125.
        check("1E₁₆", "30", "FE~16", "254", "~~101~2", "5", "-0.001~2", "-0.125");
    }

    @Test
    public void functions() {
        // Γ(5) = 4! = 24 and perm(5,2) = 5*4 = 20. floor and round act on each part separately, so
        // round(2.5+1.4i) = 3+i. The last case checks Γ(z)*z = Γ(1+z) near zero to the shown
        // precision.
        check("perm(5,2)", "20", "comb(52,5)", "2598960", "Γ(5)", "24", "floor(2.7-1.2i)", "2-2i",
            "round(2.5+1.4i)", "3+i", "norm(3+4i)+re(i)+im(2i)", "7", "conj(1+i)", "1-i",
            "ln(-1)/arg(-1)", "i", "arctan(1)*4", "3.1415926536", "Γ(0.009i)*0.009i-Γ(1+0.009i)", "0");
        double r = new Calculator("rand(2)").evaluate().value.real;
        assertTrue(r >= 0 && r < 2);
    }

    @Test
    public void calculus() {
        // x is bound only in the first argument: diff(x^3,2) = 3*2^2 = 12. Integrating e^(-x^2)
        // over the whole line gives √π, and swapping the limits of e^(-x) turns its integral into
        // -1.
        check("eval(x^2,3)", "9", "fzero(x^2-2,1)", "1.4142135624", "fzero(x^2+1,1)", "i",
            "diff(x^3,2)", "12", "integ(x^2,0,3)", "9", "integ(e^(-x^2),-∞,∞)", "1.7724538509",
            "integ(e^(-x),∞,0)", "-1", "sum(x,1,100)", "5050", "sum(1/2^x,0,∞)", "2",
            "sum(1/x^2,1,∞)", "1.6449340668", "sum((-1)^x/x,1,∞)", "-0.6931471806",
            "limit(sin(x)/x,0)", "1", "limit(x^2,3)", "9", "limit(x*sin(1/x),∞)", "1",
            "integ(eval(2x,x^2),0,1)", "0.6666666667");
    }

    @Test
    public void calculusWithoutValue() {
        // None of these has a finite answer, and only the first two posted messages are checked,
        // in posting order.
        check("fzero(x^2+1-x^2,0)", "failed", "sum(x,1,∞)", "failed", "sum(1/x,1,∞)", "failed",
            "integ(1/x,0,1)", "failed", "limit(1/x,0)", "failed");
        // [0,17] spans the whole 18-character fzero(...) call.
        assertEquals("Math:: fzero found no zero near 0 [0,17]", posted().get(0));
        assertEquals("Math:: sum diverges [0,9]", posted().get(1));
    }

    @Test
    public void settingsCheckTheirRange() {
        // The rejected prec(16) leaves the earlier precision in place, so π still shows five
        // decimals until prec(10) restores ten.
        check("prec(5)", "5", "π", "3.14159", "prec(16)", "failed", "π", "3.14159", "prec(10)", "10");
        // With subscripts on, base(16) answers 16 in its new radix, shown as 10₁₆.
        MainActivity.subscriptSupported = true;
        check("base(16)", "10₁₆", "base(17)", "failed", "base(10)", "10");
        // 255*65536 + 0*256 + 128 = 16711808; a component of 256 is rejected.
        check("color(255,0,128)", "16711808", "color(256,0,0)", "failed");
        // reg() starts at 0, and after reg(2+i) it reads back 2+i, so reg()*2 = 4+2i.
        check("reg()", "0", "reg(2+i)", "2+i", "reg()*2", "4+2i");
        // [5,6] covers the two digits of 17 in base(17).
        assertTrue(posted().contains("Setting:: Base must be a whole number from 2 to 16 [5,6]"));
        Calculator c = new Calculator("color()");
        // An empty color() ends with errorCode -2 and no success.
        assertEquals(-2, c.evaluate().errorCode);
        assertFalse(c.success);
    }

    @Test
    public void mistakesEndOnTheirRange() {
        String[] cases = {"(1+2", "Syntax:: Unpaired bracket [0,0]", "1+2)", "Syntax:: Unpaired bracket [3,3]",
            "1+", "Syntax:: Missing operand [1,1]", "2foo(1)", "Syntax:: Unknown name 'foo' [1,3]",
            "sin(1,2)", "Syntax:: sin takes 1 argument, not 2 [0,7]", "12₂", "Radix:: Digit 2 is outside base 2 [1,1]",
            "5₁₇", "Radix:: Base 17 is outside 2 to 16 [1,2]", "1.2.3", "Syntax:: Malformed number '1.2.3' [0,4]",
            "", "Syntax:: Empty input [0,0]", "1+x", "Syntax:: x is only allowed in the first argument of eval, fzero, diff, integ, sum and limit [2,2]"};
        // Each failing input posts exactly one message, so case k owns message k/2.
        for (int k = 0; k < cases.length; k += 2) {
            assertEquals(cases[k], "failed", show(cases[k]));
            assertEquals(cases[k], cases[k + 1], posted().get(k / 2));
        }
    }

    @Test
    public void groupsChainBracketsAndCommas() {
        Calculator c = new Calculator("sum(x,1,(2)))");
        // In "sum(x,1,(2)))" each bracket and comma of a group maps to its opening bracket:
        // indices 3, 5, 7 and 11 map to 3, and 8 and 10 map to 8. The unmatched ')' at 12 gets -1.
        assertArrayEquals(new int[] {-1, -1, -1, 3, -1, 3, -1, 3, 8, -1, 8, 3, -1}, c.groupOf);
        // Members are chained left to right: 3→5→7→11 and 8→10. -1 ends a chain.
        assertArrayEquals(new int[] {-1, -1, -1, 5, -1, 7, -1, 11, 10, -1, -1, -1, -1}, c.nextInGroup);
    }

    @Test
    public void cancelStopsALongSum() throws Exception {
        // 10^9 terms keep evaluate() busy long enough to be cancelled mid-run.
        final Calculator c = new Calculator("sum(x,1,10^9)");
        Thread t = new Thread(c::evaluate);
        t.start();
        Thread.sleep(100);
        assertTrue(c.running);
        c.cancel();
        // The bounded join keeps the test from hanging if cancel() does not stop the loop.
        t.join(2000);
        assertFalse(t.isAlive());
        assertFalse(c.success || c.running);
    }
}
