package app.complex;

import com.caltenix.calci.MainActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Writes a finite double in a radix, in a form the Calculator reads back: 3.1415926536,
 * FF₁₆ (FF~16 without subscripts), 1.5E20, and for other radixes (1.8₁₆*16^15).
 */
public class NumberFormatter {

    public static String format(double x, int radix, int digits) {
        // new BigDecimal(double) holds the exact binary value and throws NumberFormatException for
        // NaN and infinities.
        BigDecimal v = new BigDecimal(Math.abs(x));
        BigInteger base = BigInteger.valueOf(radix);
        // whole parts with more digits than a double holds get an exponent
        int wholeDigits = (int) Math.floor(52 * Math.log(2) / Math.log(radix));
        String s;
        boolean zero = false;
        if (v.compareTo(new BigDecimal(base.pow(wholeDigits))) >= 0) {
            // exp is the count of whole digits less one, which leaves a mantissa in [1, radix).
            int exp = v.toBigInteger().toString(radix).length() - 1;
            s = fixed(v.divide(new BigDecimal(base.pow(exp)), MathContext.DECIMAL128), radix, digits);
            // rounding may carry the mantissa up to the radix itself
            if (s.equals("10")) {
                s = "1";
                exp++;
            }
            s = radix == 10 ? s + "E" + exp : "(" + s + suffix(radix) + "*" + radix + "^" + exp + ")";
        } else {
            s = fixed(v, radix, digits);
            zero = s.equals("0");
            s += suffix(radix);
        }
        // A value that rounds to 0 gets no minus sign.
        return x < 0 && !zero ? "-" + s : s;
    }

    /** v rounded to digits places after the point, without trailing zeros. */
    private static String fixed(BigDecimal v, int radix, int digits) {
        BigInteger n = v.multiply(new BigDecimal(BigInteger.valueOf(radix).pow(digits)))
                .setScale(0, RoundingMode.HALF_UP).toBigInteger();
        StringBuilder s = new StringBuilder(n.toString(radix).toUpperCase());
        while (s.length() <= digits) s.insert(0, '0');
        int point = s.length() - digits;
        int end = s.length();
        while (end > point && s.charAt(end - 1) == '0') end--;
        return end > point ? s.substring(0, point) + "." + s.substring(point, end) : s.substring(0, point);
    }

    /** The base as MainActivity writes it: subscript digits, or '~' and plain digits. */
    private static String suffix(int radix) {
        if (radix == 10) return "";
        String r = Integer.toString(radix);
        if (!MainActivity.subscriptSupported) return "~" + r;
        StringBuilder s = new StringBuilder();
        for (char c : r.toCharArray()) s.append((char) ('₀' + c - '0'));
        return s.toString();
    }
}
