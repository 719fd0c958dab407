/*
 * Parses the expression into a tree of Node objects by recursive descent and then evaluates that
 * tree with Complex arithmetic. The parse goes from sums through terms, signs, powers and atoms
 * down to calls and numbers. The constructor only builds the bracket and comma tables; evaluate()
 * resets the parse state, parses, evaluates and turns either the value or a thrown Stop into a
 * CalcState. The calculus functions keep their first argument unevaluated and call ev again at the
 * points they choose. The static ans and memory are shared by every instance, and some functions
 * change CalcState or MainActivity settings while evaluation runs.
 */
package app.complex;

import static app.complex.Complex.add;
import static app.complex.Complex.divide;
import static app.complex.Complex.multiply;
import static app.complex.Complex.subtract;

import com.caltenix.calci.MainActivity;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Arrays;

/**
 * Reads an expression into a small tree and evaluates it with Complex. The constructor only
 * pairs brackets and commas; evaluate() parses and computes.
 */
public class Calculator {
    public final String expression;
    /** For each '(' ',' ')': the '(' that opens its group, and the next ',' or ')' of the group. */
    public final int[] groupOf, nextInGroup;
    /**
     * Set at the start of evaluate() to the opposite of cancelled, and cleared by cancel() and
     * reset(); evaluate() does not clear it when it returns.
     */
    public volatile boolean running;
    /**
     * True only after evaluate() has stored a value in ans; every error, notice or background
     * result leaves it false.
     */
    public boolean success;

    /**
     * Shared by all instances and written only by a successful evaluate(); the parser copies it
     * into a NUM node, so "ans" means the value at the time of parsing.
     */
    private static volatile Complex ans = new Complex(0);
    /**
     * Written by reg with an argument and returned by every reg call, including the call with no
     * argument.
     */
    private static volatile Complex memory = new Complex(0);

    // Functions in index order, the last six taking an expression in x first; then constants.
    private static final String[] NAMES = {"exp", "ln", "re", "im", "arg", "conj", "norm",
        "sin", "cos", "tan", "arcsin", "arccos", "arctan", "Γ", "floor", "round", "rand",
        "perm", "comb", "prec", "base", "color", "reg",
        "eval", "fzero", "diff", "integ", "sum", "limit", "e", "i", "x", "ans"};
    /**
     * Indexed like NAMES for indices 0 to CONSTANT-1. color accepts 0 to 3 here but is narrowed to
     * 0 or 3 in parseCall; rand and reg take 0 or 1 arguments.
     */
    private static final int[] MIN_ARGS = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0,
        2, 2, 1, 1, 0, 0, 2, 2, 2, 3, 3, 2};
    private static final int[] MAX_ARGS = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        2, 2, 1, 1, 3, 1, 2, 2, 2, 3, 3, 2};
    /**
     * Indices from CALCULUS (eval) onward read their first argument with x allowed; indices from
     * CONSTANT ("e") onward are constants, not calls.
     */
    private static final int CALCULUS = 23, CONSTANT = 29;
    /**
     * Negative, so they cannot clash with function indices, which start at 0, or with operator
     * characters.
     */
    private static final int NUM = -1, X = -2;

    /**
     * Never reset, so once cancel() is called every later evaluate() on this instance ends with
     * the NaN state.
     */
    private volatile boolean cancelled;
    private boolean background, noticed;
    /**
     * pos is the parse cursor into expression; xDepth counts the calculus first arguments around
     * the parser, and x is accepted only while it is above 0.
     */
    private int pos, xDepth;

    /** A tree node: an operator char, a function index, NUM or X, and its input range. */
    private static final class Node {
        /**
         * op holds an operator char ('+', '-', '*', '/', '^', 'n' for negation, '√', '°', '%'), a
         * NAMES index, NUM or X. begin and end are inclusive char indices, used only to place
         * messages.
         */
        final int op, begin, end;
        final Node[] args;
        /**
         * Only NUM nodes carry a value; every other node computes its value in ev.
         */
        final Complex value;

        Node(int op, int begin, int end, Complex value, Node... args) {
            this.op = op;
            this.begin = begin;
            this.end = end;
            this.value = value;
            this.args = args;
        }
    }

    /** Ends an evaluation with the state to return. */
    private static final class Stop extends RuntimeException {
        final CalcState state;

        Stop(CalcState state) {
            this.state = state;
        }
    }

    /**
     * One pass with a stack of open brackets: each '(' is its own group and last tracks the latest
     * member. A ',' or ')' links on from that member, and ')' pops. For "f(1,2)" groupOf[1],
     * groupOf[3] and groupOf[5] are 1, nextInGroup[1] is 3 and nextInGroup[3] is 5. A ',' or ')'
     * outside every bracket stays -1, and a '(' never closed keeps its chain ending at its last
     * comma.
     */
    public Calculator(String expression) {
        this.expression = expression;
        int n = expression.length();
        groupOf = new int[n];
        nextInGroup = new int[n];
        Arrays.fill(groupOf, -1);
        Arrays.fill(nextInGroup, -1);
        int[] open = new int[n], last = new int[n];
        int top = 0;
        for (int k = 0; k < n; k++) {
            char c = expression.charAt(k);
            if (c == '(') {
                open[top++] = k;
                groupOf[k] = k;
                last[k] = k;
            } else if ((c == ',' || c == ')') && top > 0) {
                int g = open[top - 1];
                groupOf[k] = g;
                nextInGroup[last[g]] = k;
                last[g] = k;
                if (c == ')') top--;
            }
        }
    }

    public CalcState evaluate() {
        running = !cancelled;
        success = false;
        try {
            // All parse state is reset here, so evaluate() can run again on the same instance; a
            // leading "~~" is skipped before parsing.
            pos = expression.startsWith("~~") ? 2 : 0;
            xDepth = 0;
            background = noticed = false;
            // peek() returns 0 at the end of input, so whitespace-only input is also reported as
            // empty.
            if (peek() == 0) throw error("Syntax", "Empty input", 0, 0);
            Node root = parseSum();
            // Input left after a full sum, as in "2)" or "1,2", is reported by unexpected().
            if (peek() != 0) throw unexpected();
            // x is null at the top level; an X node can only sit inside a calculus first argument,
            // where the calculus code supplies x.
            Complex v = ev(root, null);
            // Catches a cancel() that arrives after the last check inside ev.
            if (cancelled) throw new Stop(new CalcState(new Complex()));
            // color() with no arguments was evaluated; the value is dropped and ans is not
            // updated.
            if (background) return new CalcState(-2);
            // Any infinite part is shown as ∞ (or -∞ for a real one).
            if (Double.isInfinite(v.real) || Double.isInfinite(v.imag)) {
                // Traced: (-∞, 3) becomes (-∞, NaN), while (∞, 0) and (1, ∞) become
                // Complex.INFINITY.
                v = v.real < 0 && !Double.isInfinite(v.imag) ? new Complex(v.real, Double.NaN) : Complex.INFINITY;
            }
            // A NaN imaginary part is kept only beside an infinite real part, which is how the
            // marker for -∞ is left just above; beside a finite real part it means no value.
            if (v.isNaN() || (Double.isNaN(v.imag) && !Double.isInfinite(v.real))) {
                // no value: not recorded, and said once
                CalcState state = new CalcState(-1);
                // noticed means problem() has already posted a more specific maths notice, so no
                // second message is sent.
                return noticed ? state : state.sendStep("Math", "The result is undefined", 0, expression.length() - 1);
            }
            ans = v;
            success = true;
            return new CalcState(v);
        } catch (Stop s) {
            return s.state;
        } catch (StackOverflowError e) {
            return error("Syntax", "Expression nested too deeply", 0, expression.length() - 1).state;
        }
    }

    /**
     * ev checks cancelled at every node, so even long calculus loops stop at their next
     * evaluation.
     */
    public void cancel() {
        cancelled = true;
        running = false;
    }

    /**
     * Leaves cancelled as it is; only cancel() sets that flag.
     */
    public void reset() {
        running = false;
    }

    // ---- messages

    /** Posts an error on chars b..e and makes the exception that stops the evaluation. */
    private Stop error(String topic, String text, int b, int e) {
        // Clamps b and e to valid indices so a message can always be placed. For example, "Missing
        // operand" at b-1 = -1 becomes 0, and an empty expression uses 0..0.
        int last = Math.max(expression.length() - 1, 0);
        b = Math.max(0, Math.min(b, last));
        return new Stop(new CalcState(1).sendStep(topic, text, b, Math.max(b, Math.min(e, last))));
    }

    /** Posts a maths notice on the node's range; the value is NaN. */
    private Complex problem(String text, Node n) {
        // Evaluation continues with NaN; noticed keeps evaluate() from adding its generic
        // "undefined" message.
        noticed = true;
        new CalcState(-1).sendStep("Math", text, n.begin, n.end);
        return new Complex();
    }

    private void setting(String text, Node n) {
        // A setting notice is posted at once and does not stop evaluation, unlike error().
        new CalcState(0).sendStep("Setting", text, n.begin, n.end);
    }

    // ---- parser

    private char peek() {
        while (pos < expression.length() && Character.isWhitespace(expression.charAt(pos))) pos++;
        // peek() also moves pos past whitespace, so after it returns pos is the start of the next
        // token.
        return pos < expression.length() ? expression.charAt(pos) : 0;
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Only uppercase A-F count as digits, so lowercase letters always start names; 'E' here is
     * also the decimal exponent mark.
     */
    private static boolean isNumberChar(char c) {
        return isDigit(c) || c == '.' || (c >= 'A' && c <= 'F');
    }

    /**
     * The subscript digits ₀..₉ are consecutive code points, so c - '₀' gives the digit value.
     */
    private static boolean isSubscript(char c) {
        return c >= '₀' && c <= '₉';
    }

    /**
     * Decides both whether an atom can start here and whether two touching operands are multiplied
     * implicitly; '-' and '+' are excluded, so "2-3" stays a subtraction.
     */
    private static boolean startsOperand(char c) {
        return isNumberChar(c) || (c >= 'a' && c <= 'z') || "(√πΓ∞".indexOf(c) >= 0;
    }

    /**
     * Left-associative: "1-2-3" becomes (1-2)-3 = -4.
     */
    private Node parseSum() {
        Node l = parseTerm();
        for (char c = peek(); c == '+' || c == '-'; c = peek()) {
            pos++;
            Node r = parseTerm();
            l = new Node(c, l.begin, r.end, null, l, r);
        }
        return l;
    }

    /** Products and quotients; two operands that touch are multiplied. */
    private Node parseTerm() {
        // Implicit products have the same precedence as '*': "2x", "2(3)", "3π" and "2sin(1)" are
        // all products, and "6/2π" is (6/2)·π.
        Node l = parseUnary();
        while (true) {
            char c = peek();
            if (c == '*' || c == '/') {
                pos++;
            } else if (startsOperand(c)) {
                c = '*';
            } else {
                return l;
            }
            Node r = parseUnary();
            l = new Node(c, l.begin, r.end, null, l, r);
        }
    }

    /**
     * Any number of leading signs is allowed; '+' adds no node. Because the operand is a power,
     * "-2^2" is -(2^2) = -4.
     */
    private Node parseUnary() {
        char c = peek();
        if (c == '-' || c == '+') {
            int b = pos++;
            Node n = parseUnary();
            return c == '+' ? n : new Node('n', b, n.end, null, n);
        }
        return parsePower();
    }

    /** '^' is right-associative and its exponent may carry a sign: 2^3^2, 2^-1. */
    private Node parsePower() {
        // Postfix '°' and '%' bind before '^': "50%^2" is 0.5^2 = 0.25, and "90°" is 90·π/180.
        Node n = parseAtom();
        for (char c = peek(); c == '°' || c == '%'; c = peek()) {
            n = new Node(c, n.begin, pos++, null, n);
        }
        if (peek() == '^') {
            pos++;
            // The exponent goes through parseUnary, which leads back to parsePower, so 2^3^2 = 2^9
            // = 512 and 2^-1 = 0.5.
            Node r = parseUnary();
            n = new Node('^', n.begin, r.end, null, n, r);
        }
        return n;
    }

    private Node parseAtom() {
        char c = peek();
        int b = pos;
        if (!startsOperand(c)) {
            // The range points at the character before the gap and the gap itself; for "2+" at the
            // end both are clamped to the '+'.
            if (c == 0 || ",)*/^°%".indexOf(c) >= 0) throw error("Syntax", "Missing operand", b - 1, b);
            throw error("Syntax", "Unknown symbol '" + c + "'", b, b);
        }
        if (c == '(') {
            pos++;
            Node n = parseSum();
            close(b);
            // The inner node is rebuilt with the brackets' range so messages cover them; a
            // bracketed number stays a NUM node.
            return new Node(n.op, b, pos - 1, n.value, n.args);
        } else if (c == '√') {
            pos++;
            // The operand of '√' is a whole unary-and-power, so "√4^2" is √16 and "√-4" parses.
            Node n = parseUnary();
            return new Node('√', b, n.end, null, n);
        } else if (c == 'π' || c == '∞') {
            pos++;
            return new Node(NUM, b, b, c == 'π' ? Complex.PI : Complex.INFINITY);
        } else if (isNumberChar(c)) {
            return parseNumber();
        }
        // A run of letters is read as the longest known name, then the rest of the run.
        int runEnd = b;
        while (runEnd < expression.length() && Character.isLetter(expression.charAt(runEnd))) runEnd++;
        // Picks the longest name that starts at b: "exp..." matches both "e" and "exp", and "exp"
        // wins.
        int f = -1;
        for (int k = 0; k < NAMES.length; k++) {
            if (expression.startsWith(NAMES[k], b) && (f < 0 || NAMES[k].length() > NAMES[f].length())) f = k;
        }
        // A function name must use the whole run of letters, so "sinx" is unknown. A constant may
        // be followed by more letters, which the implicit product then reads: "ie" is i·e, while
        // "pi" matches nothing.
        if (f < 0 || (f < CONSTANT && b + NAMES[f].length() != runEnd)) {
            throw error("Syntax", "Unknown name '" + expression.substring(b, runEnd) + "'", b, runEnd - 1);
        }
        String name = NAMES[f];
        pos = b + name.length();
        int e = pos - 1;
        if (f >= CONSTANT) {
            if (name.equals("x")) {
                // xDepth is raised only while parseCall reads a calculus first argument.
                if (xDepth == 0) throw error("Syntax", "x is only allowed in the first argument of eval, fzero, diff, integ, sum and limit", b, e);
                return new Node(X, b, e, null);
            }
            // ans is read now, not during evaluation.
            return new Node(NUM, b, e, name.equals("e") ? Complex.E : name.equals("i") ? Complex.I : ans);
        }
        return parseCall(f, b);
    }

    private void close(int open) {
        // At end of input the opening bracket is marked; any other leftover character goes to
        // unexpected().
        if (peek() == 0) throw error("Syntax", "Unpaired bracket", open, open);
        if (peek() != ')') throw unexpected();
        pos++;
    }

    private Stop unexpected() {
        char c = peek();
        // Marks the current character; peek() has already skipped spaces, so pos is the offending
        // char.
        return error("Syntax", c == ')' ? "Unpaired bracket" : c == ',' ? "Comma outside a function" : "Unexpected '" + c + "'", pos, pos);
    }

    private Node parseCall(int f, int b) {
        String name = NAMES[f];
        // Whitespace is skipped, so "sin (1)" works, but "sin2" fails here because the letter run
        // stops at '2'.
        if (peek() != '(') throw error("Syntax", name + " needs its arguments in brackets", b, b + name.length() - 1);
        int open = pos++;
        // Only three arguments are stored, but count goes on, so "perm(1,2,3,4)" reports "not 4".
        Node[] args = new Node[3];
        int count = 0;
        if (peek() == ')') {
            pos++;
        } else {
            while (true) {
                // x belongs to the first argument of a calculus function
                if (f >= CALCULUS && count == 0) xDepth++;
                Node a = parseSum();
                if (f >= CALCULUS && count == 0) xDepth--;
                if (count < 3) args[count] = a;
                count++;
                if (peek() != ',') break;
                pos++;
            }
            close(open);
        }
        // color is also rejected with 1 or 2 arguments, for example "color(1)".
        if (count < MIN_ARGS[f] || count > MAX_ARGS[f] || (f == 21 && count > 0 && count < 3)) {
            // For example "comb takes 2 arguments" or "rand takes 0 or 1 arguments".
            String need = f == 21 ? "0 or 3" : MIN_ARGS[f] == MAX_ARGS[f] ? "" + MIN_ARGS[f] : MIN_ARGS[f] + " or " + MAX_ARGS[f];
            throw error("Syntax", name + " takes " + need + " argument" + (need.equals("1") ? "" : "s") + ", not " + count, b, pos - 1);
        }
        // Trimmed to count, so call() reads the argument count from args.length; rand() and reg()
        // get an empty array.
        return new Node(f, b, pos - 1, null, Arrays.copyOf(args, count));
    }

    /**
     * Digits 0-9, A-F and '.' followed by a subscript base or '~' and a base form a radix
     * number; otherwise the number is decimal and E with an optional sign and digits is an
     * exponent.
     */
    private Node parseNumber() {
        // First reads every 0-9, A-F and '.'; a subscript or '~' right after makes a radix number,
        // otherwise the text is re-read as a decimal.
        String s = expression;
        int b = pos, e = b, len = s.length();
        while (e < len && isNumberChar(s.charAt(e))) e++;
        int q = e, radix = 0;
        if (q < len && isSubscript(s.charAt(q))) {
            while (q < len && isSubscript(s.charAt(q))) radix = radix * 10 + s.charAt(q++) - '₀';
        } else if (q < len && s.charAt(q) == '~') {
            q++;
            while (q < len && isDigit(s.charAt(q)) && radix < 100) radix = radix * 10 + s.charAt(q++) - '0';
            // q == e + 1 means the '~' was followed by no digit.
            if (q == e + 1) throw error("Radix", "A base must follow '~'", e, e);
        }
        if (q > e) {
            if (radix < 2 || radix > 16) throw error("Radix", "Base " + radix + " is outside 2 to 16", e, q - 1);
            pos = q;
            // "FF₁₆" or "FF~16" gives 255; the node ends after the base.
            return new Node(NUM, b, q - 1, new Complex(readRadix(b, e, radix)));
        }
        // A decimal number uses only digits and '.', then an optional E, sign and digits:
        // "1.5E20", "2E-3".
        e = b;
        while (e < len && (isDigit(s.charAt(e)) || s.charAt(e) == '.')) e++;
        // An E with no digits after it is not consumed, so "2E" reaches the check below and is
        // malformed.
        if (e < len && s.charAt(e) == 'E') {
            int k = e + 1;
            if (k < len && (s.charAt(k) == '+' || s.charAt(k) == '-')) k++;
            if (k < len && isDigit(s.charAt(k))) {
                e = k;
                while (e < len && isDigit(s.charAt(e))) e++;
            }
        }
        int end = e;
        while (end < len && isNumberChar(s.charAt(end))) end++;
        try {
            // Number characters right after the decimal, as in "3A", "2E" or a bare "FF", make the
            // whole run malformed.
            if (end > e) throw new NumberFormatException();
            pos = e;
            // Double.parseDouble rejects forms like "." or "1.2.3", and those errors go to the
            // same message.
            return new Node(NUM, b, e - 1, new Complex(Double.parseDouble(s.substring(b, e))));
        } catch (NumberFormatException x) {
            throw error("Syntax", "Malformed number '" + s.substring(b, end) + "'", b, end - 1);
        }
    }

    private double readRadix(int b, int e, int radix) {
        // All digits are collected as one big integer n and the digits after the point are
        // counted, so the value is n / radix^fraction. "1.8₁₆" gives n = 0x18 = 24 and fraction 1,
        // so 24/16 = 1.5.
        BigInteger n = BigInteger.ZERO;
        int fraction = -1;
        for (int k = b; k < e; k++) {
            char c = expression.charAt(k);
            if (c == '.') {
                if (fraction >= 0) throw error("Syntax", "Malformed number", b, e - 1);
                fraction = 0;
                continue;
            }
            // Digit values come from base 16, so "A₁₀" fails because 10 is not below 10.
            int d = Character.digit(c, 16);
            if (d >= radix) throw error("Radix", "Digit " + c + " is outside base " + radix, k, k);
            n = n.multiply(BigInteger.valueOf(radix)).add(BigInteger.valueOf(d));
            if (fraction >= 0) fraction++;
        }
        // Fails when there are no digits at all, such as a lone "." before a base.
        if (e - b == (fraction >= 0 ? 1 : 0)) throw error("Syntax", "Malformed number", b, e - 1);
        BigDecimal scale = new BigDecimal(BigInteger.valueOf(radix).pow(Math.max(fraction, 0)));
        // The division is done to 34 significant digits before rounding to double.
        return new BigDecimal(n).divide(scale, MathContext.DECIMAL128).doubleValue();
    }

    // ---- evaluation

    private static Complex num(double a) {
        return new Complex(a);
    }

    private static Complex scale(Complex z, double a) {
        return new Complex(z.real * a, z.imag * a);
    }

    private static double abs(Complex z) {
        // Complex.abs() returns the modulus as a Complex with it in the real part.
        return z.abs().real;
    }

    /** Evaluates the tree with x as the value of the variable. */
    private Complex ev(Node n, Complex x) {
        // Checked at every node, so a cancel() stops even deep or repeated evaluation at its next
        // step.
        if (cancelled) throw new Stop(new CalcState(new Complex()));
        Node[] a = n.args;
        switch (n.op) {
            case NUM: return n.value;
            case X: return x;
            case '+': return add(ev(a[0], x), ev(a[1], x));
            case '-': return subtract(ev(a[0], x), ev(a[1], x));
            case '*': return multiply(ev(a[0], x), ev(a[1], x));
            case '/': return divide(ev(a[0], x), ev(a[1], x));
            case '^': return power(ev(a[0], x), ev(a[1], x));
            case 'n': return Complex.negate(ev(a[0], x));
            case '√': return Complex.sqrt(ev(a[0], x));
            case '°': return scale(ev(a[0], x), Math.PI / 180);
            case '%': return scale(ev(a[0], x), 0.01);
            // Function indices below CALCULUS evaluate all their arguments in call(); the rest go
            // to calculus(), which controls when its first argument is evaluated.
            default: return n.op >= CALCULUS ? calculus(n, x) : call(n, x);
        }
    }

    /** Central difference of f at z with step h. */
    private Complex slope(Node f, Complex z, double h) {
        // (f(z+h) − f(z−h)) / 2h. For f = x², z = 3, h = 0.1: (9.61 − 8.41) / 0.2 = 6.
        return scale(subtract(ev(f, add(z, num(h))), ev(f, subtract(z, num(h)))), 0.5 / h);
    }

    /** Whole real powers are multiplied out, so (-2)^2 and (1+i)^2 are exact. */
    private static Complex power(Complex z, Complex w) {
        // Only whole real exponents up to 1024 in size, with a finite nonzero base, take the
        // squaring loop; everything else goes to Complex.pow.
        if (w.imag == 0 && Math.abs(w.real) <= 1024 && w.real == Math.rint(w.real) && z.isFinite() && abs(z) > 0) {
            Complex r = num(1), p = z;
            // Binary powering: for 5 = 101₂, r becomes z, then p becomes z² and z⁴, then r becomes
            // z·z⁴, so the loop takes about log₂ steps.
            for (long k = (long) Math.abs(w.real); k > 0; k >>= 1) {
                if ((k & 1) == 1) r = multiply(r, p);
                p = multiply(p, p);
            }
            // An overflowed product means a huge magnitude: ∞ for a positive exponent and 0 for
            // its reciprocal.
            if (!r.isFinite()) return w.real < 0 ? num(0) : Complex.INFINITY;
            return w.real < 0 ? divide(num(1), r) : r;
        }
        return Complex.pow(z, w);
    }

    private Complex call(Node n, Complex x) {
        Node[] a = n.args;
        // Arguments are evaluated before the switch; z or w is null when the call has fewer
        // arguments.
        Complex z = a.length > 0 ? ev(a[0], x) : null;
        Complex w = a.length > 1 ? ev(a[1], x) : null;
        switch (n.op) {
            case 0: return Complex.exp(z);
            case 1: return Complex.log(z);
            case 2: return num(z.real);
            case 3: return num(z.imag);
            case 4: return z.arg();
            case 5: return new Complex(z.real, -z.imag);
            case 6: return z.abs();
            case 7: return Complex.sin(z);
            case 8: return Complex.cos(z);
            case 9: return Complex.tan(z);
            case 10: return Complex.asin(z);
            case 11: return Complex.acos(z);
            case 12: return Complex.atan(z);
            case 13: return Complex.gamma(z);
            case 14: return new Complex(Math.floor(z.real), Math.floor(z.imag));
            // Rounds each part half upward: -2.5 gives floor(-2) = -2.
            case 15: return new Complex(Math.floor(z.real + 0.5), Math.floor(z.imag + 0.5));
            case 16: return z == null ? num(Math.random()) : scale(z, Math.random());
            case 17:
            case 18: return permutations(z, w, n.op == 18);
            case 19: {
                // Writes the static CalcState.smallDigits, so later results by every instance use
                // it.
                int d = whole(z, 0, CalcState.doubleDigits, "Precision", a[0]);
                CalcState.smallDigits = d;
                setting("Precision set to " + d + " digits", n);
                return num(d);
            }
            case 20: {
                int r = whole(z, 2, 16, "Base", a[0]);
                // Changes the radix through CalcState.setRadix, which this file's numbers in later
                // expressions do not depend on, since the parser reads decimal unless a base is
                // written.
                CalcState.setRadix(r);
                setting("Base set to " + r, n);
                return num(r);
            }
            case 21: {
                if (z == null) {
                    // the background switches through CalcState(-2) when the evaluation ends
                    background = true;
                    setting("Background image switched", n);
                    return new Complex();
                }
                int r = whole(z, 0, 255, "Red", a[0]);
                int g = whole(w, 0, 255, "Green", a[1]);
                int b = whole(ev(a[2], x), 0, 255, "Blue", a[2]);
                // Packs the channels: 255, 128, 0 gives 0xFF8000 = 16744448; the call adds an
                // opaque alpha byte.
                int rgb = r << 16 | g << 8 | b;
                MainActivity.setHighlightColor(0xFF000000 | rgb);
                setting("Highlight colour set to " + r + ", " + g + ", " + b, n);
                return num(rgb);
            }
            default:
                // Index 22, reg: with an argument it stores and returns it, without one it returns
                // the stored value.
                if (z != null) memory = z;
                setting(z != null ? "Stored in the register" : "Register recalled", n);
                return memory;
        }
    }

    /** A whole real number in lo..hi, else an error on the argument's range. */
    private int whole(Complex z, int lo, int hi, String what, Node arg) {
        // Rejects complex, fractional or out-of-range values: prec(2.5) and base(17) both fail
        // with a message on that argument.
        if (z.imag != 0 || z.real != Math.rint(z.real) || z.real < lo || z.real > hi) {
            throw error("Setting", what + " must be a whole number from " + lo + " to " + hi, arg.begin, arg.end);
        }
        return (int) z.real;
    }

    /** n!/(n-r)!, divided by r! for combinations; whole arguments are multiplied out. */
    private static Complex permutations(Complex n, Complex r, boolean comb) {
        // k is the number of factors multiplied; comb uses min(r, n−r) because C(n, r) = C(n,
        // n−r).
        double k = comb ? Math.min(r.real, n.real - r.real) : r.real;
        if (n.imag == 0 && r.imag == 0 && n.real == Math.rint(n.real) && r.real == Math.rint(r.real)
                && r.real >= 0 && r.real <= n.real && k <= 10000) {
            double v = 1;
            for (int j = 0; j < k; j++) {
                // For comb the running value stays whole after each step: C(5,2) gives 5·1/1 = 5,
                // then 5·4/2 = 10. perm(5,2) gives 5·4 = 20.
                v = comb ? Math.rint(v * (n.real - j) / (j + 1)) : v * (n.real - j);
            }
            return num(v);
        }
        Complex one = num(1);
        // Other inputs, for example fractional or complex ones or r > n, use the gamma form
        // n!/(n−r)! = Γ(n+1)/Γ(n−r+1).
        Complex p = divide(Complex.gamma(add(n, one)), Complex.gamma(add(subtract(n, r), one)));
        return comb ? divide(p, Complex.gamma(add(r, one))) : p;
    }

    // ---- calculus

    private Complex calculus(Node n, Complex x) {
        // f is the unevaluated first argument; the other arguments are evaluated now with the
        // enclosing x.
        Node f = n.args[0];
        Complex a = ev(n.args[1], x);
        switch (n.op) {
            case CALCULUS:
                // eval(f, a) evaluates f with x = a.
                return ev(f, a);
            case CALCULUS + 1:
                return fzero(f, a, n);
            case CALCULUS + 2:
                return diff(f, a, n);
            case CALCULUS + 3: {
                Complex r = integrate(f, a, ev(n.args[2], x));
                return r != null ? r : problem("integ found no finite value", n);
            }
            case CALCULUS + 4:
                return sum(f, a, ev(n.args[2], x), n);
            default:
                return limit(f, a, n);
        }
    }

    /** Newton's method with a numerical derivative, from a and then from a point beside it. */
    private Complex fzero(Node f, Complex a, Node n) {
        // The second start is shifted off the real axis by 0.5·max(1, |a|) in the imaginary part,
        // so a search that stalls on a real start can reach a complex root.
        Complex[] starts = {a, add(a, new Complex(0.1, 0.5 * Math.max(1, abs(a))))};
        for (Complex z : starts) {
            for (int k = 0; k < 200 && z.isFinite(); k++) {
                Complex fz = ev(f, z);
                // An exact zero ends the search at once.
                if (fz.real == 0 && fz.imag == 0) return clean(z);
                Complex step = divide(fz, slope(f, z, 1e-7 * Math.max(1, abs(z))));
                // A zero or non-finite slope makes the step non-finite, which abandons this start.
                if (!step.isFinite()) break;
                z = subtract(z, step);
                if (abs(step) <= 1e-12 * Math.max(1, abs(z))) {
                    // A converged point where f is not finite counts as a failure, and the next
                    // start is tried.
                    if (ev(f, z).isFinite()) return clean(z);
                    break;
                }
            }
        }
        return problem("fzero found no zero near " + a, n);
    }

    /** Drops a part that is only rounding noise beside the other. */
    private static Complex clean(Complex z) {
        // Parts below 1e-13 of the modulus become 0: 1.4142 + 1e-17i gives 1.4142.
        double m = abs(z) * 1e-13;
        return new Complex(Math.abs(z.real) < m ? 0 : z.real, Math.abs(z.imag) < m ? 0 : z.imag);
    }

    private Complex diff(Node f, Complex a, Node n) {
        // The first step is 0.1·|a| kept within 0.001..0.1: a = 0 gives 0.001, a = 0.5 gives 0.05
        // and a = 5 gives 0.1.
        Complex d = extrapolate(f, a, 0.1 * Math.min(1, Math.max(abs(a), 0.01)), 0);
        return d != null ? d : problem("diff found no derivative at " + a, n);
    }

    /**
     * Double exponential quadrature: tanh-sinh between finite bounds, exp-sinh toward one
     * infinite bound, sinh-sinh over the whole line. Null when it does not converge.
     */
    private Complex integrate(Node f, Complex a, Complex b) {
        // Only the real parts are tested for infinity.
        boolean ia = Double.isInfinite(a.real), ib = Double.isInfinite(b.real);
        // After this swap an infinite a means a = -∞ and b = +∞, or equal infinities, which give 0
        // below.
        if (ia && (!ib || a.real > b.real)) {
            Complex r = integrate(f, b, a);
            return r == null ? null : Complex.negate(r);
        }
        if (ia && a.real == b.real) return num(0);
        Complex sum = new Complex(0), last = null;
        double sumAbs = 0, h = 1;
        // Each level halves h from 1 to 1/4096. Level 0 adds every integer t, and later levels add
        // only odd multiples of the new h, so sum·h is the trapezoid estimate with all earlier
        // points reused.
        for (int level = 0; level <= 12; level++, h /= 2) {
            if (level == 0) {
                Complex t0 = node(f, a, b, ia, ib, 0);
                if (t0 == null) return null;
                sum = t0;
                sumAbs = abs(t0);
            }
            for (int side = -1; side <= 1; side += 2) {
                for (int k = 1; ; k += level == 0 ? 1 : 2) {
                    double t = side * k * h;
                    Complex term = node(f, a, b, ia, ib, t);
                    if (term == null || Math.abs(t) > 7) {
                        // the end of the range was reached before the terms became negligible
                        return null;
                    }
                    sum = add(sum, term);
                    sumAbs += abs(term);
                    // A side ends when a term is below 1e-18 of the running absolute sum, but only
                    // beyond |t| = 1.
                    if (abs(term) <= 1e-18 * sumAbs && Math.abs(t) > 1) break;
                }
            }
            Complex estimate = scale(sum, h);
            // From level 3, the result is accepted when the change falls below 1e-11 of h·sumAbs,
            // which estimates the integral of |f|.
            if (last != null && level >= 3 && abs(subtract(estimate, last)) <= 1e-11 * h * sumAbs) {
                return estimate;
            }
            last = estimate;
        }
        return null;
    }

    /** The weighted value at t, or null past the end of the range or where f is not finite. */
    private Complex node(Node f, Complex a, Complex b, boolean ia, boolean ib, double t) {
        // v = (π/2)·sinh t and c = dv/dt, so each weight w is dx/dt for its substitution.
        double v = Math.PI / 2 * Math.sinh(t), c = Math.PI / 2 * Math.cosh(t);
        Complex x, w;
        if (ia) {
            double s = Math.sinh(v);
            x = num(s);
            w = num(c * Math.cosh(v));
        } else if (ib) {
            // Half line: x = a ± e^v, and the sign in s gives the weight the direction toward b.
            double s = Math.exp(v) * Math.signum(b.real);
            // e^v underflows or overflows far out; null then ends the whole integral.
            if (s == 0 || Double.isInfinite(s)) return null;
            x = add(a, num(s));
            w = num(c * s);
        } else {
            // distance to the nearer end as a fraction of b-a, kept exact near the ends
            double s = 1 / (1 + Math.exp(2 * Math.abs(v)));
            // Traced for [0, 1] at t = 0: v = 0, s = 1/2, x = 0.5 and w = 2·(π/2)·(1/4) = π/4.
            Complex span = subtract(b, a);
            // s underflows to 0 far out, where x would be the endpoint itself.
            if (s == 0) return null;
            x = t <= 0 ? add(a, scale(span, s)) : subtract(b, scale(span, s));
            w = scale(span, 2 * c * s * (1 - s));
        }
        if (!x.isFinite() || !w.isFinite()) return null;
        Complex y = multiply(ev(f, x), w);
        // A non-finite value makes the whole integral fail, not just the term.
        return y.isFinite() ? y : null;
    }

    private Complex sum(Node f, Complex a, Complex b, Node n) {
        // Only an upper bound of +∞ makes an infinite sum.
        if (b.real == Double.POSITIVE_INFINITY) return series(f, a, n);
        // sum(x, 1, 10) gives floor(9 + 1e-9) + 1 = 10 terms; the 1e-9 absorbs a difference just
        // under a whole number. b < a gives no terms and 0.
        double count = Math.floor(b.real - a.real + 1e-9) + 1;
        // Written as !(count < 1e10) so that a NaN count is also refused.
        if (!(count < 1e10)) return problem("sum has too many terms", n);
        Complex s = num(0);
        for (long k = 0; k < count; k++) {
            s = add(s, ev(f, add(a, num(k))));
        }
        return s;
    }

    /**
     * An infinite sum: terms until they are negligible; after 1000 terms the tail is the
     * integral from the next index less 1/2 (Euler-Maclaurin), or for alternating terms the
     * repeated mean of the last partial sums.
     */
    private Complex series(Node f, Complex a, Node n) {
        int many = 1000;
        Complex s = num(0);
        Complex[] partial = new Complex[many];
        double half = 0;
        // Stops early once a term is below 1e-17 of the sum, but only after 10 terms.
        for (int k = 0; k < many; k++) {
            Complex t = ev(f, add(a, num(k)));
            if (!t.isFinite()) return problem("sum diverges", n);
            s = add(s, t);
            partial[k] = s;
            if (k == many / 2) half = abs(t);
            if (k >= 10 && abs(t) <= 1e-17 * abs(s)) return s;
            // A final term no smaller than the term at index 500 is taken as divergence.
            if (k == many - 1 && abs(t) >= half && abs(t) > 0) return problem("sum diverges", n);
        }
        // m = a + 999.5: the next index, 1000 after a, less 1/2.
        Complex m = add(a, num(many - 0.5));
        Complex tail = integrate(f, m, Complex.INFINITY);
        if (tail != null) {
            // Midpoint Euler-Maclaurin: the sum from the next index ≈ ∫ from m to ∞ + f′(m)/24,
            // with f′ taken as a central difference with step 0.01.
            return add(add(s, tail), scale(slope(f, m, 1e-2), 1.0 / 24));
        }
        // The last 24 partial sums are averaged pairwise 23 times; for partial sums 1, 0, 1 the
        // averages are 0.5, 0.5 and then 0.5.
        Complex[] avg = Arrays.copyOfRange(partial, many - 24, many);
        Complex previous = null;
        for (int r = avg.length - 1; r > 0; r--) {
            // previous keeps the value from before the final round, so the test below compares the
            // last two rounds.
            previous = avg[0];
            for (int j = 0; j < r; j++) avg[j] = scale(add(avg[j], avg[j + 1]), 0.5);
        }
        if (abs(subtract(avg[0], previous)) <= 1e-12 * Math.max(1, abs(avg[0]))) return avg[0];
        return problem("sum diverges", n);
    }

    /**
     * Polynomial extrapolation of f(a+h) as h halves toward 0 from either side; toward ∞ f(1/u)
     * as u goes to 0. Both sides must agree.
     */
    private Complex limit(Node f, Complex a, Node n) {
        boolean inf = Double.isInfinite(a.real);
        // Toward ±∞ the samples are f(1/u) for u = ±0.125 halving, that is x = ±8, ±16, and so on;
        // then left is the same as right. Otherwise h = +0.125 and −0.125 approach a from each
        // side.
        Complex right = extrapolate(f, a, inf ? 0.125 * Math.signum(a.real) : 0.125, inf ? 2 : 1);
        Complex left = inf ? right : extrapolate(f, a, -0.125, 1);
        if (right == null || left == null || abs(subtract(right, left)) > 1e-7 * Math.max(1, abs(right))) {
            return problem("limit found no value at " + a, n);
        }
        Complex fa = inf ? null : ev(f, a);
        // When f(a) itself is finite and within 1e-9 of the limit, f(a) is returned, so limit(x²,
        // 3) gives exactly 9.
        if (fa != null && fa.isFinite() && abs(subtract(fa, right)) <= 1e-9 * Math.max(1, abs(right))) return fa;
        return right;
    }

    /**
     * Ridders' extrapolation to h = 0 of, by kind, the central difference of f at a (h shrinking
     * by 1.4), f(a+h) or f(1/h) (h halving). Null when the error estimate stays large.
     */
    private Complex extrapolate(Node f, Complex a, double h, int kind) {
        // The central difference's error shrinks with h², so q = 1.4² = 1.96; the f(a+h) and
        // f(1/h) samples shrink with h, so q = 2.
        double ratio = kind == 0 ? 1.4 : 2, q = kind == 0 ? 1.96 : 2, err = Double.MAX_VALUE;
        Complex[][] t = new Complex[12][];
        Complex best = null;
        for (int i = 0; i < t.length; i++, h /= ratio) {
            t[i] = new Complex[i + 1];
            // Row i starts from the sample at the i-th smaller step; the 12 rows go down to
            // h/1.4¹¹ or h/2¹¹.
            t[i][0] = kind == 0 ? slope(f, a, h) : ev(f, kind == 1 ? add(a, num(h)) : num(1 / h));
            // Any non-finite sample means no result.
            if (!t[i][0].isFinite()) return null;
            double fac = q;
            for (int j = 1; j <= i; j++, fac *= q) {
                // Column j removes the next error term with factor q^j. For f(a+h) = L + c·h: L +
                // c·h/2 + (−c·h/2)/(2−1) = L.
                t[i][j] = add(t[i][j - 1], scale(subtract(t[i][j - 1], t[i - 1][j - 1]), 1 / (fac - 1)));
                // The error estimate is the larger change against the entry to the left and the
                // entry above-left; best keeps the entry with the smallest one.
                double e = Math.max(abs(subtract(t[i][j], t[i][j - 1])), abs(subtract(t[i][j], t[i - 1][j - 1])));
                if (e <= err) {
                    err = e;
                    best = t[i][j];
                }
            }
            // Stops once the diagonal changes by twice the best error, since further rows then
            // only add noise.
            if (i > 1 && abs(subtract(t[i][i], t[i - 1][i - 1])) >= 2 * err) break;
        }
        // The best entry is accepted only when its error is within 1e-7 relative to max(1,
        // |best|).
        return best != null && err <= 1e-7 * Math.max(1, abs(best)) ? best : null;
    }
}
