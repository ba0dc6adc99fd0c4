/*
 * Parses one input by recursive descent (sum → product → unary → postfix → primary → number) into
 * a tree of Node objects, then evaluate walks it with eval, carrying the current x. The calculus
 * functions re-evaluate their first argument's tree many times at chosen points. Settings (prec,
 * base, color) are applied instead of evaluated and must stand alone. Each accepted result is
 * pushed onto the shared static results list that ans and reg read, and errors are CalcException
 * carrying the character span to mark. pos and xDepth belong to one parse; running and cancelled
 * are volatile so they can be read and set from another thread.
 */
package calc;

import android.graphics.Color;

import com.tencent.expression.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * One input text. The constructor only finds the bracket groups, for highlighting; evaluate()
 * parses and computes it, and may run long, until it ends or cancel() is called.
 */
public class Calculator {
    public final String text;
    /** Per character: the index of the group's '(' for its brackets and commas, else -1. */
    public final int[] groupStart;
    /** Per character: the next member of its group ('(' → ',' … → ')'), -1 at the last. */
    public final int[] nextInGroup;
    /**
     * True only inside evaluate; the finally clause clears it even when an error is thrown.
     */
    public volatile boolean running = false;
    /**
     * Never reset, so after cancel() every later eval on this object stops at its first node.
     */
    private volatile boolean cancelled = false;
    /** Set by evaluate() when the input was a setting; its answer is then an info line. */
    public boolean setting = false;

    /** Earlier results, newest first: ans and reg(n). */
    static final LinkedList<CalcResult> results = new LinkedList<CalcResult>();

    /**
     * Message texts of CalcException, shown as they stand.
     */
    static final String UNKNOWN = "未知的名称或符号", ARGUMENTS = "参数个数不对",
            BRACKETS = "括号不匹配", OPERAND = "缺少运算数", EMPTY = "输入为空",
            DIGIT = "数字超出进制", X_OUTSIDE = "x 只能用在 eval fzero diff integ sum limit 的第一个参数中",
            RANGE = "超出范围", NO_NUMBER = "结果不是数", SETTING_ALONE = "设置须单独输入";

    /** The names, longest match first; the first six are constants, the others take ARITY arguments. */
    private static final String[] NAMES = {"e", "\u03c0", "i", "\u221e", "ans", "x",
            "exp", "ln", "sin", "cos", "tan", "arcsin", "arccos", "arctan", "re", "im", "conj",
            "norm", "arg", "\u0393", "floor", "round", "rand", "reg", "prec", "base",
            "perm", "comb", "eval", "fzero", "diff", "limit", "integ", "sum", "color"};
    /**
     * Parallel to NAMES by index: exp at 6 up to base at 25 take one argument; perm, comb, eval,
     * fzero, diff and limit take two; integ, sum and color take three. primary also treats every
     * index below 6 as a constant, so both arrays must change together.
     */
    private static final int[] ARITY = {0, 0, 0, 0, 0, 0,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            2, 2, 2, 2, 2, 2, 3, 3, 3};
    /** The functions whose first argument is an expression in x. */
    private static final String CALCULUS = " eval fzero diff integ sum limit ";

    /**
     * Five-point Gauss–Legendre nodes on [−1, 1], paired by index with GAUSS_WEIGHT; integrate
     * maps them onto each panel.
     */
    private static final double[] GAUSS_NODE = {0, 0.5384693101056831, -0.5384693101056831,
            0.9061798459386640, -0.9061798459386640};
    private static final double[] GAUSS_WEIGHT = {0.5688888888888889, 0.4786286704993665,
            0.4786286704993665, 0.2369268850561891, 0.2369268850561891};

    /**
     * start and end are inclusive character indices of text to mark; a null message marks a
     * cancelled run.
     */
    public static class CalcException extends RuntimeException {
        public final int start, end;

        CalcException(String message, int start, int end) {
            super(message);
            this.start = start;
            this.end = end;
        }
    }

    /** A parsed part of text: an operator, a name or a number, over text[start..end]. */
    private static class Node {
        /**
         * op is the operator character, "neg", "num" or a name from NAMES; value is set only for
         * "num", and args holds the operands in order.
         */
        final String op;
        final Node[] args;
        final CalcResult value;
        final int start, end;

        Node(String op, int start, int end, CalcResult value, Node... args) {
            this.op = op;
            this.start = start;
            this.end = end;
            this.value = value;
            this.args = args;
        }
    }

    /**
     * Index of the next unread character, advanced by the parse methods as they consume text.
     */
    private int pos;
    /** Above 0 while the first argument of a calculus function is parsed: x is allowed. */
    private int xDepth;

    public Calculator(String text) {
        this.text = text;
        int n = text.length();
        groupStart = new int[n];
        nextInGroup = new int[n];
        Arrays.fill(groupStart, -1);
        Arrays.fill(nextInGroup, -1);
        // open[d] and last[d] hold, for each open depth d, the '(' index and the latest member of
        // its group; depth never exceeds n, so length n suffices.
        int[] open = new int[n], last = new int[n];
        int depth = 0;
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (c == '(') {
                open[depth] = last[depth] = i;
                depth++;
            } else if ((c == ',' || c == ')') && depth > 0) {
                // A ',' or ')' with no open bracket is skipped; otherwise the previous member of
                // the group is linked to it.
                nextInGroup[last[depth - 1]] = i;
                last[depth - 1] = i;
                if (c == ')') {
                    depth--;
                    // On ')' the finished chain is walked from its '(' so every member learns the
                    // group start: in f(a,(b)) the inner walk marks 4 and 6, and the outer one 1,
                    // 3 and 7.
                    for (int j = open[depth]; j >= 0; j = nextInGroup[j]) groupStart[j] = open[depth];
                }
            }
        }
        // A '(' that is never closed makes no group
        for (int d = 0; d < depth; d++)
            for (int j = open[d], next; j >= 0; j = next) {
                // groupStart is set only on ')', so the members of a '(' left open stay -1 once
                // their links are cleared here; closed groups inside it keep their own.
                next = nextInGroup[j];
                nextInGroup[j] = -1;
            }
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Returns the result as text, or for a setting the "Setting:: …" line; throws CalcException
     * for an error, and with no message when cancelled. A text that starts with ~~ is evaluated
     * from after it.
     */
    public String evaluate() {
        running = true;
        try {
            // A leading ~~ is skipped; error spans still index into the full text.
            int from = text.startsWith("~~") ? 2 : 0;
            // Empty input: "" marks index 0 and "~~" marks index 1.
            if (from == text.length()) throw new CalcException(EMPTY, 0, Math.max(0, from - 1));
            // Only this exact spelling, checked before parsing, sends message -2 to
            // MainActivity.backgroundHandler.
            if (text.substring(from).equals("color(,,)")) {
                setting = true;
                MainActivity.backgroundHandler.sendEmptyMessage(-2);
                return "Setting:: Background Image Switched";
            }
            pos = from;
            // -1 means no operator precedes the whole expression.
            Node root = sum(-1);
            // The parse stops at anything it cannot continue with, so leftover text is an error;
            // 2)3, for example, reports a bracket error at ')'.
            if (pos < text.length()) throw unexpected(-1);
            // Only a setting at the root is applied; one inside a larger expression reaches eval
            // and raises SETTING_ALONE.
            if (" prec base color ".contains(" " + root.op + " ")) return applySetting(root);
            CalcResult result = eval(root, null);
            // A NaN result is refused and not stored.
            if (result.isNaN()) throw new CalcException(NO_NUMBER, from, text.length() - 1);
            // Stored before returning, so ans and reg(1) give this result in the next input.
            results.addFirst(result);
            return result.toString();
        } finally {
            running = false;
        }
    }

    private String applySetting(Node root) {
        setting = true;
        int[] v = new int[root.args.length];
        // Allowed ranges: base 2–16, prec 1–16, and 0–255 for each color channel.
        int low = root.op.equals("base") ? 2 : root.op.equals("prec") ? 1 : 0;
        int high = root.op.equals("color") ? 255 : 16;
        for (int k = 0; k < v.length; k++) {
            CalcResult r = eval(root.args[k], null);
            // Every argument must be a whole real within range: base(17) or prec(2.5) marks that
            // argument with RANGE. The argument count was already checked by the parser through
            // ARITY.
            if (!r.isReal() || r.re != Math.rint(r.re) || r.re < low || r.re > high)
                throw new CalcException(RANGE, root.args[k].start, root.args[k].end);
            v[k] = (int) r.re;
        }
        switch (root.op) {
            case "prec":
                CalcResult.precision = v[0];
                return "Setting:: Precision = " + v[0];
            case "base":
                CalcResult.setNumberBase(v[0]);
                return "Setting:: Number Base = " + v[0];
            default:
                MainActivity.setColor(Color.rgb(v[0], v[1], v[2]));
                return "Setting:: Color = (" + v[0] + ", " + v[1] + ", " + v[2] + ")";
        }
    }

    private char peek() {
        // 0 stands for the end of text; primary treats it as a missing operand.
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private static boolean startsOperand(char c) {
        // Characters that begin an operand; product reads one that follows an operand as implied
        // multiplication, as in 2π, 3(4) or 2√9.
        return Character.isLetterOrDigit(c) || "(.\u221a\u221e".indexOf(c) >= 0;
    }

    /** The error for what stands at pos when an operator or ')' was wanted. */
    private CalcException unexpected(int open) {
        // The first branch serves an unclosed '(' and marks it; evaluate passes -1 only when text
        // remains, so it never reaches that branch.
        if (pos >= text.length()) return new CalcException(BRACKETS, open, open);
        char c = peek();
        return new CalcException(c == ')' ? BRACKETS : c == ',' ? ARGUMENTS : UNKNOWN, pos, pos);
    }

    /** op is the index of the operator or bracket before this operand, -1 at the start. */
    private Node sum(int op) {
        Node left = product(op);
        for (char c; (c = peek()) == '+' || c == '-'; ) {
            // at is the operator's index, so a missing right operand is marked there; the loop
            // makes + and − left-associative: 1−2−3 = (1−2)−3.
            int at = pos++;
            Node right = product(at);
            left = new Node(c + "", left.start, right.end, null, left, right);
        }
        return left;
    }

    private Node product(int op) {
        Node left = unary(op);
        while (true) {
            char c = peek();
            Node right;
            if (c == '*' || c == '/' || c == '%') {
                int at = pos++;
                right = unary(at);
            } else if (startsOperand(c)) {
                // Juxtaposition has the same precedence as * and /, so 6/2(3) = (6/2)·3 = 9 and
                // 2π/2 = π, while ^ binds tighter: 2x^2 = 2·(x^2).
                c = '*';
                right = unary(pos);
            } else return left;
            left = new Node(c + "", left.start, right.end, null, left, right);
        }
    }

    /** A leading sign binds looser than ^, which is right-associative: -2^2 = -4, 2^3^2 = 2^9. */
    private Node unary(int op) {
        char c = peek();
        if (c == '-' || c == '+') {
            int at = pos++;
            Node operand = unary(at);
            // A leading + makes no node.
            return c == '+' ? operand : new Node("neg", at, operand.end, null, operand);
        }
        Node base = postfix(op);
        if (peek() != '^') return base;
        int at = pos++;
        // The exponent is parsed by unary, so it may carry its own sign and chains to the right:
        // 2^-1 = 0.5.
        Node exponent = unary(at);
        return new Node("^", base.start, exponent.end, null, base, exponent);
    }

    private Node postfix(int op) {
        Node n = primary(op);
        // Each ° wraps the node so far and extends its span to the sign, so 90°° converts twice.
        for (; peek() == '\u00b0'; pos++) n = new Node("\u00b0", n.start, pos, null, n);
        return n;
    }

    private Node primary(int op) {
        int at = pos;
        char c = peek();
        if (c == '(') {
            pos++;
            Node inner = sum(at);
            if (peek() != ')') throw unexpected(at);
            pos++;
            // No node is kept for the brackets; the inner node's span excludes them.
            return inner;
        }
        if (c == '\u221a') {
            pos++;
            // √ takes one postfix operand, so √4^2 = (√4)^2 = 4 and √2*8 = (√2)·8.
            Node operand = postfix(at);
            return new Node("\u221a", at, operand.end, null, operand);
        }
        // Upper-case A–F always start a number; no name begins with them.
        if (c == '.' || Character.isDigit(c) || c >= 'A' && c <= 'F') return number();
        String name = null;
        // The longest name at pos wins, so exp is not read as e followed by xp, and reg is not
        // read as re.
        for (String candidate : NAMES)
            if (text.startsWith(candidate, pos) && (name == null || candidate.length() > name.length()))
                name = candidate;
        if (name == null) {
            // Nothing stands where an operand belongs: the span runs from the operator before it,
            // so 2+ marks the '+' at index 1.
            if (c == 0 || "+-*/%^),".indexOf(c) >= 0)
                throw new CalcException(OPERAND, op >= 0 ? op : pos, Math.min(pos, text.length() - 1));
            // A run of letters is marked as one unknown word, e.g. foo(2) marks 0 to 2.
            while (pos + 1 < text.length() && Character.isLetter(text.charAt(pos + 1))
                   && Character.isLetter(c)) pos++;
            throw new CalcException(UNKNOWN, at, pos);
        }
        pos += name.length();
        int index = Arrays.asList(NAMES).indexOf(name);
        // The first six names are constants and take no brackets.
        if (index < 6) {
            if (name.equals("x") && xDepth == 0) throw new CalcException(X_OUTSIDE, at, at);
            return new Node(name, at, pos - 1, null);
        }
        // A function needs '(' right after its name, so sin 2 is an argument error.
        if (peek() != '(') throw new CalcException(ARGUMENTS, at, pos - 1);
        int open = pos++;
        boolean ofX = CALCULUS.contains(" " + name + " ");
        List<Node> args = new ArrayList<Node>();
        // xDepth is a counter raised only around the first argument, so x stays allowed in nested
        // calculus calls and in any argument inside an outer first argument.
        if (ofX) xDepth++;
        args.add(sum(open));
        if (ofX) xDepth--;
        while (peek() == ',') args.add(sum(pos++));
        if (peek() != ')') throw unexpected(open);
        pos++;
        // Arity is checked after the closing bracket, so the whole call is marked.
        if (args.size() != ARITY[index]) throw new CalcException(ARGUMENTS, at, pos - 1);
        return new Node(name, at, pos - 1, null, args.toArray(new Node[0]));
    }

    /** Digits 0-9 and A-F with at most one point, then a base as subscript digits or ~n. */
    private Node number() {
        int at = pos, point = -1;
        for (char c = peek(); c == '.' || Character.isDigit(c) || c >= 'A' && c <= 'F'; c = peek()) {
            // A second point is an error at that point.
            if (c == '.' && point >= 0) throw new CalcException(UNKNOWN, pos, pos);
            if (c == '.') point = pos;
            pos++;
        }
        int digitsEnd = pos, base = 10;
        int suffix = pos;
        boolean tilde = peek() == '~';
        if (tilde) pos++;
        // A base suffix is either subscript digits or ~ followed by decimal digits, e.g. FF₁₆ or
        // FF~16.
        if (tilde || CalcResult.SUBSCRIPTS.indexOf(peek()) >= 0) {
            base = 0;
            for (char c; tilde ? Character.isDigit(c = peek()) : CalcResult.SUBSCRIPTS.indexOf(c = peek()) >= 0; pos++)
                base = base * 10 + (tilde ? c - '0' : CalcResult.SUBSCRIPTS.indexOf(c));
            // A bare ~ leaves base 0 and is marked as out of range.
            if (base < 2 || base > 16) throw new CalcException(RANGE, suffix, Math.max(suffix, pos - 1));
        }
        double value = 0, scale = 1;
        // Digits are checked only now, once the base is known: 19~8 fails at the 9, and A without
        // a suffix fails in base 10. A.8~16 gives value 168 and scale 16, so 10.5.
        for (int k = at; k < digitsEnd; k++) {
            if (k == point) continue;
            int digit = Character.digit(text.charAt(k), 16);
            if (digit >= base) throw new CalcException(DIGIT, k, k);
            value = value * base + digit;
            if (point >= 0 && k > point) scale *= base;
        }
        // The node's span also covers the suffix.
        return new Node("num", at, pos - 1, new CalcResult(value / scale, 0));
    }

    private CalcResult eval(Node n, CalcResult x) {
        // Checked at every node, so even the long calculus loops stop soon after cancel().
        if (cancelled) throw new CalcException(null, 0, 0);
        switch (n.op) {
            case "num": return n.value;
            // x is null outside a calculus first argument; the parser lets x appear only where an
            // enclosing call supplies it.
            case "x": return x;
            case "e": return new CalcResult(Math.E, 0);
            case "\u03c0": return new CalcResult(Math.PI, 0);
            case "i": return new CalcResult(0, 1);
            case "\u221e": return new CalcResult(Double.POSITIVE_INFINITY, 0);
            case "ans": return results.isEmpty() ? CalcResult.ZERO : results.getFirst();
            // The second argument is evaluated with the outer x, and its value then becomes x for
            // the first.
            case "eval": return eval(n.args[0], eval(n.args[1], x));
            case "fzero": return fzero(n, eval(n.args[1], x));
            case "diff": return diff(n.args[0], eval(n.args[1], x));
            case "integ": return integrate(n.args[0], eval(n.args[1], x), eval(n.args[2], x));
            case "sum": return sum(n.args[0], eval(n.args[1], x), eval(n.args[2], x));
            case "limit": return limit(n.args[0], eval(n.args[1], x));
            case "prec": case "base": case "color": throw new CalcException(SETTING_ALONE, n.start, n.end);
            default: break;
        }
        // Operands are evaluated before dispatch; b is null for one-argument functions.
        CalcResult a = eval(n.args[0], x), b = n.args.length > 1 ? eval(n.args[1], x) : null;
        switch (n.op) {
            case "+": return a.add(b);
            case "-": return a.sub(b);
            case "*": return a.mul(b);
            case "/": return a.div(b);
            // a − b·floor(a/b), so the sign follows b: 7 % −3 = 7 − (−3)(−3) = −2.
            case "%": return a.sub(b.mul(a.div(b).floor()));
            case "^": return a.pow(b);
            case "neg": return a.scale(-1);
            case "\u221a": return a.sqrt();
            // Degrees to radians: 180° = π.
            case "\u00b0": return a.scale(Math.PI / 180);
            case "exp": return a.exp();
            case "ln": return a.ln();
            case "sin": return a.sin();
            case "cos": return a.cos();
            case "tan": return a.sin().div(a.cos());
            case "arcsin": return a.asin();
            case "arccos": return a.acos();
            case "arctan": return a.atan();
            case "re": return new CalcResult(a.re, 0);
            case "im": return new CalcResult(a.im, 0);
            case "conj": return new CalcResult(a.re, -a.im);
            case "norm": return new CalcResult(a.abs(), 0);
            case "arg": return new CalcResult(Math.atan2(a.im, a.re), 0);
            case "\u0393": return a.gamma();
            case "floor": return a.floor();
            case "round": return a.round();
            // rand(a) scales a by a uniform value from [0, 1).
            case "rand": return a.scale(Math.random());
            case "reg":
                int k = (int) a.re;
                // reg(1) is the newest result; the index is truncated, and anything outside 1 to
                // the list size gives 0.
                return k >= 1 && k <= results.size() ? results.get(k - 1) : CalcResult.ZERO;
            case "perm": return perm(a, b);
            default: // comb
                // comb(n, k) = perm(n, k)/k!, since perm(k, k) is k!.
                return perm(a, b).div(perm(b, b));
        }
    }

    /** n(n-1)…(n-k+1) for a whole k ≥ 0, else Γ(n+1)/Γ(n-k+1). */
    private static CalcResult perm(CalcResult n, CalcResult k) {
        // A non-whole, negative or complex k goes through Γ(n + 1)/Γ(n − k + 1).
        if (!k.isReal() || k.re < 0 || k.re != Math.rint(k.re))
            return n.add(CalcResult.ONE).gamma().div(n.sub(k).add(CalcResult.ONE).gamma());
        CalcResult product = CalcResult.ONE;
        // Whole k: perm(5, 2) = 5·4 = 20, and k = 0 gives 1.
        for (int j = 0; j < k.re; j++) product = product.mul(n.sub(new CalcResult(j, 0)));
        return product;
    }

    /** Newton's method from start, with a central difference for the derivative. */
    private CalcResult fzero(Node n, CalcResult start) {
        CalcResult z = start;
        // At most 200 steps; a NaN iterate, from a zero slope for example, ends the loop and
        // becomes an error.
        for (int k = 0; k < 200 && !z.isNaN(); k++) {
            CalcResult fz = eval(n.args[0], z);
            if (fz.abs() == 0) return z;
            // The step size is relative to |z| but never below 1e-7.
            CalcResult h = new CalcResult(1e-7 * Math.max(1, z.abs()), 0);
            CalcResult slope = eval(n.args[0], z.add(h)).sub(eval(n.args[0], z.sub(h))).div(h.scale(2));
            CalcResult step = fz.div(slope);
            z = z.sub(step);
            // Converged when the step is below 1e-13 of |z|, or of 1 when |z| is smaller.
            if (step.abs() <= 1e-13 * Math.max(1, z.abs())) return z;
        }
        throw new CalcException(NO_NUMBER, n.start, n.end);
    }

    /** Central differences at h and h/2, combined by Richardson's extrapolation. */
    private CalcResult diff(Node f, CalcResult a) {
        // h scales with |a|, like fzero's step.
        double h = 1e-3 * Math.max(1, a.abs());
        CalcResult[] d = new CalcResult[2];
        for (int k = 0; k < 2; k++, h /= 2) {
            CalcResult step = new CalcResult(h, 0);
            d[k] = eval(f, a.add(step)).sub(eval(f, a.sub(step))).scale(0.5 / h);
        }
        // (4·d(h/2) − d(h))/3 cancels the h² error term of the central difference.
        return d[1].scale(4).sub(d[0]).scale(1 / 3.0);
    }

    /** Five-point Gauss-Legendre on n panels, n doubling until two estimates agree. */
    private CalcResult integrate(Node f, CalcResult a, CalcResult b) {
        CalcResult last = null;
        for (long n = 1; ; n *= 2) {
            // width is the panel width (b − a)/n, complex when the ends are, so the path is the
            // straight segment from a to b.
            CalcResult width = b.sub(a).scale(1.0 / n), total = CalcResult.ZERO;
            double size = 0;
            for (long k = 0; k < n; k++)
                for (int j = 0; j < GAUSS_NODE.length; j++) {
                    // A node t in [−1, 1] maps to a + width·(k + 1/2 + t/2); width/2 is the
                    // panel's scale factor.
                    CalcResult y = eval(f, a.add(width.scale(k + 0.5 + GAUSS_NODE[j] / 2)))
                            .mul(width).scale(GAUSS_WEIGHT[j] / 2);
                    total = total.add(y);
                    // size sums absolute contributions, so the tolerance stays meaningful when
                    // positive and negative parts cancel.
                    size += y.abs();
                }
            // At least two rounds run; a NaN total returns at once and becomes an error in
            // evaluate.
            if (total.isNaN() || last != null && total.sub(last).abs() <= 1e-11 * size) return total;
            last = total;
        }
    }

    private CalcResult sum(Node f, CalcResult a, CalcResult b) {
        CalcResult total = CalcResult.ZERO;
        // Steps of 1 from a up to b inclusive by real part: sum(x, 1, 3) = 1 + 2 + 3 = 6, and a.re
        // > b.re gives 0.
        for (CalcResult x = a; x.re <= b.re; x = x.add(CalcResult.ONE)) total = total.add(eval(f, x));
        return total;
    }

    /**
     * f(a + h), or f(±1/h) at a = ±∞, for h = 0.01/2^k, extrapolated to h = 0 by Neville's
     * scheme; a value below 10^-7 of the largest sample counts as 0.
     */
    private CalcResult limit(Node f, CalcResult a) {
        CalcResult[] t = new CalcResult[8];
        double largest = 0;
        for (int k = 0; k < t.length; k++) {
            // h runs 0.01, 0.005, … down to 0.01/128; at ±∞ the samples are taken at ±100 up to
            // ±12800.
            double h = 0.01 / (1 << k);
            t[k] = eval(f, Double.isInfinite(a.re) ? new CalcResult(Math.signum(a.re) / h, 0)
                                                   : a.add(new CalcResult(h, 0)));
            largest = Math.max(largest, t[k].abs());
            // Neville's update: after sample k, t[j] combines estimates j to k. For k = 1, t[0]
            // becomes 2t₁ − t₀, removing the error linear in h, and t[0] ends as the most
            // extrapolated value.
            for (int j = k - 1; j >= 0; j--)
                t[j] = t[j + 1].add(t[j + 1].sub(t[j]).scale(1.0 / ((1 << (k - j)) - 1)));
        }
        // A limit that is tiny next to the samples is snapped to 0, e.g. sin(x) at 0.
        return t[0].abs() < 1e-7 * largest ? CalcResult.ZERO : t[0];
    }
}
