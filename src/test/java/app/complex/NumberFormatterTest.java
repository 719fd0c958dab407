/*
 * Tests NumberFormatter.format(value, radix, digits) on its own and by reading its output back
 * through Calculator. MainActivity.subscriptSupported is a static switch between subscript radix
 * marks such as FF₁₆ and the plain form FF~16, so each test sets it and reset() turns it off
 * afterwards.
 */
package app.complex;

import static app.complex.NumberFormatter.format;
import static org.junit.Assert.assertEquals;

import com.caltenix.calci.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberFormatterTest {

    @After
    public void reset() {
        MainActivity.subscriptSupported = false;
    }

    @Test
    public void roundsAndDropsTrailingZeros() {
        MainActivity.subscriptSupported = true;
        assertEquals("0.5", format(0.5, 10, 10));
        assertEquals("2", format(2, 10, 10));
        // At 3 digits 0.99999 rounds up to 1.000, and the trailing zeros are dropped.
        assertEquals("1", format(0.99999, 10, 3));
        // With 2 hex digits, 255.999 rounds up to 256 = 16^2 = 100₁₆.
        assertEquals("100₁₆", format(255.999, 16, 2));
    }

    @Test
    public void negativeValues() {
        MainActivity.subscriptSupported = true;
        assertEquals("-0.001₂", format(-0.125, 2, 35));
        // At 10 digits -1e-12 rounds to zero and loses its sign.
        assertEquals("0", format(-1e-12, 10, 10));
    }

    @Test
    public void radixInBothModes() {
        MainActivity.subscriptSupported = true;
        assertEquals("FF₁₆", format(255, 16, 8));
        MainActivity.subscriptSupported = false;
        assertEquals("FF~16", format(255, 16, 8));
    }

    @Test
    public void exponentForm() {
        MainActivity.subscriptSupported = true;
        assertEquals("1.5E20", format(1.5e20, 10, 10));
        // Rounding to 3 digits carries -9.9999e20 into the next power, giving -1E21.
        assertEquals("-1E21", format(-9.9999e20, 10, 3));
        assertEquals("123456789012345", format(123456789012345.0, 10, 10));
        // Outside base 10, the exponent form is a bracketed mantissa times a power of the radix:
        // 1.5 is 1.8 in hex.
        assertEquals("(1.8₁₆*16^15)", format(1.5 * Math.pow(16, 15), 16, 8));
        MainActivity.subscriptSupported = false;
        assertEquals("(1.1~2*2^60)", format(1.5 * Math.pow(2, 60), 2, 35));
    }

    @Test
    public void calculatorReadsEveryFormBack() {
        // Each shown form must parse back, re-format to the same text, and lie within radix^-8 of
        // the value, scaled by max(|v|,1). The form with i appended must also read back as an
        // imaginary part.
        double[] values = {-Math.PI, 1.0 / 3, 0.1, 6.02214076e23, -1.5 * Math.pow(16, 15)};
        int[] radixes = {10, 2, 16, 3};
        for (boolean subscript : new boolean[] {true, false}) {
            MainActivity.subscriptSupported = subscript;
            for (int radix : radixes) {
                for (double v : values) {
                    String shown = format(v, radix, 8);
                    double back = new Calculator(shown).evaluate().value.real;
                    assertEquals(shown, shown, format(back, radix, 8));
                    assertEquals(shown, v, back, Math.max(Math.abs(v), 1) * Math.pow(radix, -8));
                    // as an imaginary part too
                    assertEquals(shown, back, new Calculator(shown + "i").evaluate().value.imag, 0);
                }
            }
        }
    }
}
