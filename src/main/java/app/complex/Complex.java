/*
 * Double-precision complex arithmetic and functions, each static method returning a new Complex,
 * plus a toString that reads CalcState's radix and digit settings. Poles and overflows are
 * reported as INFINITY, an infinite real part with a NaN imaginary part, which isInfinite detects.
 * Log uses abs and arg, pow goes through exp and log, the inverse trig functions compose log and
 * sqrt, and gamma recurses through shifts and reflection before a Lanczos sum.
 */
package app.complex;

public class Complex {
    public double real;
    public double imag;

    public final static Complex E = new Complex(Math.E);
    public final static Complex PI = new Complex(Math.PI);
    public final static Complex I = new Complex(0, 1);
    public final static Complex INFINITY = new Complex(Double.POSITIVE_INFINITY, Double.NaN);

    private static double[] LANCZOS_COEFFICIENTS = {
        676.5203681218851, -1259.1392167224028, 
        771.3234287776531, -176.6150291621406,
        12.507343278686905, -0.13857109526572012, 
        9.984369578019572e-6, 1.5056327351493116e-7
    };
    private static double[] GAMMA_SERIES = {
        -0.5772156649015329, 0.9890559953279725, 
        -0.9074790760808862, 0.9817280868344002,
        -0.9819950689031453, 0.9931491146212761,
    };

    public Complex(){
        real = Double.NaN;
        imag = Double.NaN;
    }

    public Complex(double a){
        real = a;
        imag = 0;
    }

    public Complex(double a, double b){
        real = a;
        imag = b;
    }

    public static Complex negate(Complex z){
        return new Complex(-z.real, -z.imag);
    }

    public static Complex add(Complex z, Complex w){
        return new Complex(z.real + w.real, z.imag + w.imag);
    }

    public static boolean isRealFinite(double x) {
        return !Double.isNaN(x) && !Double.isInfinite(x);
    }

    public static Complex exp(Complex z) {
        if (z.real == Double.NEGATIVE_INFINITY) {
            return new Complex(0);
        } else {
            double ex = Math.exp(z.real);
            return new Complex(ex * Math.cos(z.imag), ex * Math.sin(z.imag));
        }
    }

    public static Complex subtract(Complex z, Complex w) {
        return new Complex(z.real - w.real, z.imag - w.imag);
    }

    /**
     * Finite values use Double.toString only for radix 10 with smallDigits equal to doubleDigits;
     * with the defaults of 10 and 15 they go through NumberFormatter with the radix and
     * smallDigits.
     */
    private static String formatDouble(double x) {
        if (Double.isNaN(x)) {
            return "nan";
        } else if (Double.isInfinite(x)) {
            return x > 0 ? "inf" : "-inf";
        } else {
            if (CalcState.radix == 10 && CalcState.smallDigits == CalcState.doubleDigits)
                return Double.toString(x);
            else
                return NumberFormatter.format(x, CalcState.radix, CalcState.smallDigits);
        }
    }

    /**
     * At the origin arg yields NaN, so log(0) has real part -infinity and a NaN imaginary part.
     */
    public static Complex log(Complex z) {
        return new Complex(
            Math.log(z.abs().real),
            z.arg().real
        );
    }

    public static Complex multiply(Complex z, Complex w) {
        return new Complex(
            z.real * w.real - z.imag * w.imag,
            z.real * w.imag + z.imag * w.real
        );
    }

    /**
     * Half-angle form: the real factor s2 is never negative and s1 takes the sign of y, giving the
     * principal root. Example: z = -4 has ratio -1, s2 = 0, s1 = 1, q = 2, so the result is 2i.
     */
    public static Complex sqrt(Complex z) {
        double mod = z.abs().real;

        if (mod == 0) {
            return new Complex(0);
        } else {
            double ratio = z.real / mod;

            double s1 = Math.sqrt((1.0 - ratio) / 2.0);
            double s2 = Math.sqrt((ratio + 1.0) / 2.0);

            s1 *= (z.imag < 0 ? -1.0 : 1.0);

            double q = Math.sqrt(mod);

            return new Complex(
                s2 * q,
                s1 * q
            );
        }
    }

    /**
     * Computes z·conj(w)/|w|² via the unit vector (c1, c2) and two divisions by |w|. Example: 1/i
     * gives c1 = 0, c2 = 1, so 0 - 1i. Nonzero over zero gives INFINITY, finite over infinite
     * gives 0, and 0/0 gives NaN.
     */
    public static Complex divide(Complex z, Complex w) {
        double zAbs = z.abs().real;
        double wAbs = w.abs().real;

        if (zAbs > 0 && wAbs == 0) return Complex.INFINITY;

        if (Double.isInfinite(wAbs) && isRealFinite(zAbs)) return new Complex(0);

        double c1 = w.real/wAbs;
        double c2 = w.imag/wAbs;

        double re = (z.real * c1 + z.imag * c2) / wAbs;
        double im = (c1 * z.imag - c2 * z.real) / wAbs;

        return new Complex(re, im);
    }

    /**
     * e^y ± e^-y are twice cosh y and sinh y, giving sin x·cosh y + i·cos x·sinh y.
     */
    public static Complex sin(Complex z) {

        double ex = Math.exp(z.imag), exn = Math.exp(-z.imag);

        return new Complex(
            (ex + exn) * Math.sin(z.real) / 2.0,
            (ex - exn) * Math.cos(z.real) / 2.0
        );
    }

    /**
     * A zero base gives 0 for a positive real exponent, INFINITY for a negative real one, and NaN
     * otherwise, e.g. 0^0. Infinite exponents toward decay return exact 0 instead of going through
     * exp(w·log z).
     */
    public static Complex pow(Complex z, Complex w) {

        if (z.real == 0 && z.imag == 0){
            if (w.real > 0) return new Complex(0);
            if (w.real < 0 && w.imag == 0) return Complex.INFINITY;
            return new Complex();
        }

        if (z.abs().real < 1 && w.real == Double.POSITIVE_INFINITY) {
            return new Complex(0);
        } else if (z.abs().real > 1 && w.real == Double.NEGATIVE_INFINITY) {
            return new Complex(0);
        }

        return exp(Complex.multiply(w, Complex.log(z)));
    }

    public static Complex cos(Complex z) {
        double ex = Math.exp(z.imag), exn = Math.exp(-z.imag);

        return new Complex(
            (ex + exn) * Math.cos(z.real) / 2.0,
            (exn - ex) * Math.sin(z.real) / 2.0
        );
    }

    /**
     * Uses (sin 2x + i·sinh 2y)/(cos 2x + cosh 2y), with re holding sinh 2y and im cosh 2y. If
     * cosh 2y overflows, returns the limit ±i; e.g. y = 400 makes e^800 infinite and gives i.
     */
    public static Complex tan(Complex z) {

        double real2 = z.real * 2;
        double imag2 = z.imag * 2;

        double ex = Math.exp(imag2), exn = Math.exp(-imag2);
        double re = (ex - exn) / 2.0;
        double im = (exn + ex) / 2.0;

        if (Double.isInfinite(im)) {
            return new Complex(0, z.imag > 0 ? 1 : -1);
        }

        double denom = im + Math.cos(real2);

        return new Complex(
            Math.sin(real2) / denom, 
            re / denom
        );
    }

    public static Complex asin(Complex z) {
        return multiply(
            new Complex(0, -1), 
            log(add(
                multiply(z, I), 
                sqrt(subtract(
                    new Complex(1), 
                    multiply(z, z)
                ))
            ))
        );
    }

    /**
     * For z = 0 the sqrt is i and log(i) = iπ/2, so the result is π/2.
     */
    public static Complex acos(Complex z) {
        return multiply(
            new Complex(0, -1), 
            log(add(z, sqrt(subtract(multiply(z, z), new Complex(1)))))
        );
    }

    /**
     * Uses atan z = (i/2)(log(1 - iz) - log(1 + iz)) with p = 1 + iz and q = 1 - iz. Example: z =
     * 1 gives arg p = π/4 and arg q = -π/4, so π/4 + 0i.
     */
    public static Complex atan(Complex z) {

        if (z.real == Double.POSITIVE_INFINITY) {
            return new Complex(Math.PI/2);
        } else if (z.real == Double.NEGATIVE_INFINITY) {
            return new Complex(-Math.PI/2);
        }

        Complex p = new Complex(1 - z.imag, z.real);
        Complex q = new Complex(z.imag + 1, -z.real);

        double re = (p.arg().real - q.arg().real) / 2.0;
        double im = (Math.log(q.abs().real) - Math.log(p.abs().real)) / 2;

        return new Complex(re, im);

    }

    public static Complex gamma(Complex z) {
        Complex result;

        // gamma(+infinity) = +infinity
        if (z.real == Double.POSITIVE_INFINITY && z.imag == 0) {
            return Complex.INFINITY;
        }

        if (z.real < -310) {
            if (z.real == Double.NEGATIVE_INFINITY) {
                // gamma(-infinity) = NaN
                if (z.imag == 0) {
                    return new Complex();
                } else {
                    return new Complex(0);
                }
            } else if (z.real == Math.floor(z.real) && z.imag == 0) {
                // Non positive integer
                return Complex.INFINITY;
            } else {
                return new Complex(0);
            }
        }

        if (z.real < -0.5) {
            // Uses Γ(z) = Γ(z+n)/(z(z+1)…(z+n-1)); x = -2.3 gives n = 3 and Γ(0.7+iy) divided by
            // z+2, z+1 and z. At a non-positive integer a divisor is zero, divide returns INFINITY
            // and the loop stops.
            int n = (int) Math.floor(-z.real) + 1;
            result = gamma(new Complex(z.real + n, z.imag));

            for (int i = n - 1; i >= 0 && result.isFinite(); i--) {
                result = Complex.divide(
                    result,
                    new Complex(z.real + i, z.imag)
                );
            }

        } else if (z.real > 142) {
            // Multiplies Γ(z-n) back by z-1 through z-n; x = 150.5 gives n = 9 and Γ(141.5+iy). A
            // zero result skips the products.
            double n = Math.ceil(z.real - 142);
            long n2 = (long) n;

            result = gamma(new Complex(z.real - n, z.imag));

            if (result.real != 0 || result.imag != 0) {
                for (long i = 1; i <= n2 && result.isFinite(); i++) {
                    result = Complex.multiply(
                        result,
                        new Complex(z.real - i, z.imag)
                    );
                }
            }

        } else if (Math.abs(z.real) < 1E-3 && Math.abs(z.imag) < 1E-2) {
            // Series expansion near zero
            result = new Complex(0);
            for (int i = GAMMA_SERIES.length - 1; i >= 0; i-- ) {
                Complex prod = multiply(result, z);
                result = new Complex(prod.real + GAMMA_SERIES[i], prod.imag);
            }
            result = Complex.add(result, Complex.divide(new Complex(1), z));

        } else if (z.real < 0.5 && Math.abs(z.imag) <= 220) {
            // Reflection formula
            Complex s1 = sin(multiply(PI, z));
            // Reflection: x is in [-0.5, 0.5) here, so 1 - z has real part above 0.5 and is
            // evaluated by the Lanczos branch.
            Complex s2 = gamma(subtract(new Complex(1), z));
            result = Complex.divide(PI, Complex.multiply(s1, s2));

        } else {
            // With zm = z - 1, each coefficient is divided by z + i for i = 0..7, and t = zm +
            // 7.5.
            Complex zm = new Complex(z.real - 1, z.imag);
            result = new Complex(0.99999999999980993);
            for (int i = 0; i < LANCZOS_COEFFICIENTS.length; i++) {
                result = Complex.add(
                    result,
                    Complex.divide(
                        new Complex(LANCZOS_COEFFICIENTS[i]),
                        new Complex(zm.real + i + 1, zm.imag)
                    )
                );
            }

            Complex t = new Complex(zm.real + LANCZOS_COEFFICIENTS.length - 0.5, zm.imag);
            Complex t2 = Complex.exp(
                Complex.multiply(
                    new Complex(zm.real + 0.5, zm.imag),
                    Complex.log(t)
                )
            );
            t2 = Complex.multiply(
                new Complex(Math.sqrt(2 * Math.PI)), t2
            );
            result = Complex.multiply(
                Complex.multiply(Complex.exp(Complex.negate(t)), t2),
                result
            );
        }

        // Normalizes such results to the INFINITY encoding so isInfinite recognizes them.
        if (Double.isInfinite(result.real) && !Complex.isRealFinite(result.imag)) {
            result.imag = Double.NaN;
        }

        return result;
    }

    public double normSquared() {
        return !Double.isInfinite(real) && !Double.isInfinite(imag) ? real * real + imag * imag : Double.POSITIVE_INFINITY;
    }

    public Complex abs(){
        return new Complex(Math.hypot(real, imag));
    }

    /**
     * Returns NaN at the origin. A zero imaginary part is rewritten as +0 in this object, so a -0
     * is changed in place and atan2 gives π, not -π, on the negative real axis.
     */
    public Complex arg(){
        if (imag == 0.0f) {
            imag = 0.0f;
            if (real == 0.0f) {
                return new Complex(Double.NaN);
            }
        }
        return new Complex(Math.atan2(imag, real));
    }

    public boolean isNaN() {
        return Double.isNaN(real);
    }

    public boolean isInfinite() {
        // True only for the infinity encoding: an infinite real part with a NaN imaginary part.
        return Double.isInfinite(real) && Double.isNaN(imag);
    }

    public boolean isFinite() {
        return Complex.isRealFinite(real) && Complex.isRealFinite(imag);
    }

    @Override
    public String toString(){

        // Parts with magnitude at most epsilon are omitted; the defaults give an epsilon of
        // 10^-10, and it is 0 when smallDigits reaches doubleDigits.
        double epsilon = CalcState.smallDigits < CalcState.doubleDigits ? Math.pow(CalcState.radix, -CalcState.smallDigits) : 0.0;

        String text = "";

        if (Double.isNaN(imag) && Double.isInfinite(real)) {
            text = real > 0 ? "∞" : "-∞";
        }else if (Math.abs(real) > epsilon || Double.isNaN(real)) {
            text += formatDouble(real);

            if (Complex.isRealFinite(imag)) {
                if (Math.abs(imag) > epsilon) {
                    text += imag > 0 ? "+" : "-";
                    // A unit imaginary magnitude prints as a bare i, so 3 - 1i shows as 3-i.
                    if (Math.abs(Math.abs(imag) - 1) > epsilon) {
                        text += formatDouble(Math.abs(imag));
                    }
                    text += "i";
                }
            } else {
                // No + goes before a negative non-finite part, as formatDouble already writes
                // -inf; e.g. 1+inf*i.
                text += (imag < 0 ? "" : "+") + formatDouble(imag) + "*i";
            }
        } else if (Complex.isRealFinite(imag)) {
             if (Math.abs(imag) > epsilon) {
                text += imag > 0 ? "" : "-";
                if (Math.abs(Math.abs(imag) - 1) > epsilon) {
                    text += formatDouble(Math.abs(imag));
                }

                text += "i";
            } else {
                text += "0";
            }
        } else {
            text += formatDouble(imag) + "*i";
        }

        return text;
    }

}
