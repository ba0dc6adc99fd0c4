/*
 * Complex arithmetic on doubles: every operation returns a new value built from the final re and
 * im, and real inputs take shortcuts straight to Math so they stay exactly real. Powers, inverse
 * trigonometry and gamma are built from ln, exp, sqrt, mul and div, so they inherit the
 * zero-factor rule of times and the principal branches of ln and sqrt. toString and format print a
 * value with the static numberBase and precision, which a setting changes for every later result.
 */
package calc;

import com.tencent.expression.MainActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * A complex value and the output settings that print it: numberBase is the radix, precision the
 * number of significant digits shown.
 */
public class CalcResult {
    /**
     * Read by format on each call; there is no range check here, and Calculator.applySetting
     * allows 2 to 16 for the base and 1 to 16 for precision.
     */
    public static int numberBase = 10;
    public static int precision = 10;

    /**
     * Shared instances, which works because re and im are final.
     */
    static final CalcResult ZERO = new CalcResult(0, 0), ONE = new CalcResult(1, 0);

    final double re, im;

    CalcResult(double re, double im) {
        this.re = re;
        this.im = im;
    }

    public static void setNumberBase(int base) {
        numberBase = base;
    }

    boolean isReal() {
        return im == 0;
    }

    boolean isNaN() {
        return Double.isNaN(re) || Double.isNaN(im);
    }

    double abs() {
        return Math.hypot(re, im);
    }

    /** A product in which a zero factor gives 0 even against ∞, so that ∞·i stays ∞i. */
    private static double times(double a, double b) {
        // Example: times(0, ∞) is 0 where 0 * ∞ is NaN, so ∞ times i gives (∞·0 − 0·1) + (∞·1 +
        // 0·0)i = ∞i.
        return a == 0 || b == 0 ? 0 : a * b;
    }

    CalcResult add(CalcResult b) {
        return new CalcResult(re + b.re, im + b.im);
    }

    CalcResult sub(CalcResult b) {
        return new CalcResult(re - b.re, im - b.im);
    }

    CalcResult scale(double k) {
        return new CalcResult(times(re, k), times(im, k));
    }

    CalcResult mul(CalcResult b) {
        // (a + bi)(c + di) = (ac − bd) + (ad + bc)i.
        return new CalcResult(times(re, b.re) - times(im, b.im), times(re, b.im) + times(im, b.re));
    }

    /** Division by zero gives ∞ in each non-zero part, and 0/0 is no number. */
    CalcResult div(CalcResult b) {
        if (b.re == 0 && b.im == 0) {
            if (re == 0 && im == 0) return new CalcResult(Double.NaN, 0);
            // A zero part stays 0 instead of 0/0 = NaN: (3 − 2i)/0 = ∞ − ∞i, and 5i/0 = ∞i.
            return new CalcResult(re == 0 ? 0 : re / 0.0, im == 0 ? 0 : im / 0.0);
        }
        // A real divisor divides each part directly, skipping the squared modulus, which would
        // overflow for divisors above about 1e154.
        if (b.isReal()) return new CalcResult(re / b.re, im / b.re);
        // Otherwise it multiplies by the conjugate: (a + bi)/(c + di) = ((ac + bd) + (bc −
        // ad)i)/(c² + d²).
        double d = b.re * b.re + b.im * b.im;
        return new CalcResult((times(re, b.re) + times(im, b.im)) / d,
                              (times(im, b.re) - times(re, b.im)) / d);
    }

    CalcResult pow(CalcResult w) {
        boolean integer = w.isReal() && w.re == Math.rint(w.re);
        // These are the real cases Math.pow answers with a real value: a non-negative base, or a
        // whole exponent. So (−2)^3 = −8 stays real, while (−8)^(1/3) falls through to the
        // logarithm and gives the complex principal root 1 + 1.732i.
        if (isReal() && w.isReal() && (re >= 0 || integer)) return new CalcResult(Math.pow(re, w.re), 0);
        if (integer && Math.abs(w.re) <= 1024) {
            CalcResult result = ONE, square = this;
            // Square-and-multiply over the bits of |w|: for z^5 (binary 101) result takes z, then
            // z⁴, giving z·z⁴; the 1024 bound keeps it to at most 11 rounds.
            for (long n = (long) Math.abs(w.re); n > 0; n >>= 1, square = square.mul(square))
                if ((n & 1) == 1) result = result.mul(square);
            // A negative exponent inverts the product, e.g. i^−1 = 1/i = −i.
            return w.re < 0 ? ONE.div(result) : result;
        }
        // General case: the principal value exp(w·ln z).
        return w.mul(ln()).exp();
    }

    CalcResult sqrt() {
        if (isReal() && re >= 0) return new CalcResult(Math.sqrt(re), 0);
        // Half-angle form of the principal root: a = √((|z| + re)/2), b = √((|z| − re)/2), with
        // the sign of im given to b. For 3 + 4i, |z| = 5, a = 2 and b = 1, so the root is 2 + i;
        // −4 gives 2i.
        double r = abs(), a = Math.sqrt((r + re) / 2), b = Math.sqrt((r - re) / 2);
        return new CalcResult(a, im < 0 ? -b : b);
    }

    CalcResult exp() {
        double m = Math.exp(re);
        // Euler's formula e^(x+iy) = e^x(cos y + i sin y).
        return isReal() ? new CalcResult(m, 0) : new CalcResult(m * Math.cos(im), m * Math.sin(im));
    }

    CalcResult ln() {
        // Principal logarithm; atan2 puts the angle in (−π, π], so ln(−1) = πi.
        return new CalcResult(Math.log(abs()), Math.atan2(im, re));
    }

    CalcResult sin() {
        if (isReal()) return new CalcResult(Math.sin(re), 0);
        // sin(x + iy) = sin x cosh y + i cos x sinh y; cos below uses cos x cosh y − i sin x sinh
        // y.
        return new CalcResult(Math.sin(re) * Math.cosh(im), Math.cos(re) * Math.sinh(im));
    }

    CalcResult cos() {
        if (isReal()) return new CalcResult(Math.cos(re), 0);
        return new CalcResult(Math.cos(re) * Math.cosh(im), -Math.sin(re) * Math.sinh(im));
    }

    CalcResult asin() {
        // Only real arguments within [−1, 1] take Math.asin; asin(2), for instance, goes through
        // the complex formula.
        if (isReal() && Math.abs(re) <= 1) return new CalcResult(Math.asin(re), 0);
        // -i ln(iz + √(1 - z²))
        CalcResult i = new CalcResult(0, 1);
        return i.mul(this).add(ONE.sub(mul(this)).sqrt()).ln().mul(new CalcResult(0, -1));
    }

    CalcResult acos() {
        if (isReal() && Math.abs(re) <= 1) return new CalcResult(Math.acos(re), 0);
        // arccos z = π/2 − arcsin z, so its branch follows asin.
        return new CalcResult(Math.PI / 2, 0).sub(asin());
    }

    CalcResult atan() {
        if (isReal()) return new CalcResult(Math.atan(re), 0);
        // i/2 ln((i + z) / (i - z))
        CalcResult i = new CalcResult(0, 1);
        return i.add(this).div(i.sub(this)).ln().mul(new CalcResult(0, 0.5));
    }

    private static final double[] LANCZOS = {0.99999999999980993, 676.5203681218851,
            -1259.1392167224028, 771.32342877765313, -176.61502916214059, 12.507343278686905,
            -0.13857109526572012, 9.9843695780195716e-6, 1.5056327351493116e-7};

    /** Lanczos' approximation (g = 7), with the reflection formula left of 1/2. */
    CalcResult gamma() {
        // Γ has poles at 0, −1, −2, …; the NaN returned there is reported by Calculator as not a
        // number.
        if (isReal() && re <= 0 && re == Math.rint(re)) return new CalcResult(Double.NaN, 0);
        if (re < 0.5) {
            CalcResult pi = new CalcResult(Math.PI, 0);
            // Reflection Γ(z) = π/(sin(πz)·Γ(1 − z)); 1 − z has real part above 1/2, so the
            // recursion ends after one step.
            return pi.div(pi.mul(this).sin().mul(ONE.sub(this).gamma()));
        }
        // z is the argument minus 1; sum becomes c₀ + Σ c_k/(z + k) over the nine coefficients.
        CalcResult z = sub(ONE), sum = new CalcResult(LANCZOS[0], 0);
        for (int k = 1; k < LANCZOS.length; k++)
            sum = sum.add(new CalcResult(LANCZOS[k], 0).div(z.add(new CalcResult(k, 0))));
        // t = z + g + 1/2 with g = 7.
        CalcResult t = z.add(new CalcResult(7.5, 0));
        // √(2π) t^(z+1/2) e^(-t), taken through logarithms so that large values do not overflow
        return z.add(new CalcResult(0.5, 0)).mul(t.ln()).sub(t).exp().mul(sum).scale(Math.sqrt(2 * Math.PI));
    }

    CalcResult floor() {
        return new CalcResult(Math.floor(re), Math.floor(im));
    }

    CalcResult round() {
        // Halves round up in each part: 2.5 → 3 and −2.5 → −2.
        return new CalcResult(Math.floor(re + 0.5), Math.floor(im + 0.5));
    }

    /** a+bi, a-bi or bi; a part smaller than 10^-14 of the other one counts as 0. */
    @Override
    public String toString() {
        // The cut-off is relative: for 1 + 1e-16i the imaginary part is below 1e-14, so only 1 is
        // printed.
        double tiny = Math.max(Math.abs(re), Math.abs(im)) * 1e-14;
        double a = Math.abs(re) < tiny ? 0 : re, b = Math.abs(im) < tiny ? 0 : im;
        if (b == 0) return format(a);
        if (a == 0) return format(b) + "i";
        return format(a) + (b < 0 ? "-" : "+") + format(Math.abs(b)) + "i";
    }

    /**
     * precision significant digits in numberBase, trailing zeros dropped, and the base as
     * subscript digits (or ~n without radixIoMode). Very large or small values read m*base^k,
     * with base and k in decimal.
     */
    static String format(double v) {
        // Zero is handled first because the logarithm below has no value there.
        if (v == 0) return "0";
        String sign = v < 0 ? "-" : "";
        v = Math.abs(v);
        if (Double.isInfinite(v)) return sign + "\u221e";
        // Read once, so the loop and the base suffix agree.
        int base = numberBase, p = precision;
        // The exact binary value of v, so rounding happens only once, in the chosen base.
        BigDecimal exact = new BigDecimal(v), radix = BigDecimal.valueOf(base);
        // First guess of the leading digit's position; the floating logarithm can miss by one,
        // which the loop corrects.
        int e = (int) Math.floor(Math.log(v) / Math.log(base));
        // Example: 255 in base 16 at precision 3 guesses e = 1, scales by 16^1 to 4080, prints FF0
        // with three digits, and keeps e. 9.9999999999 at precision 10 first rounds to 11 digits,
        // so e rises to 1 and the second round gives 1000000000.
        String digits;
        // e is the position of the leading digit: p digits from there, one more when rounding carries
        while ((digits = (e - p + 1 <= 0
                ? exact.multiply(radix.pow(p - 1 - e)).setScale(0, RoundingMode.HALF_UP)
                : exact.divide(radix.pow(e - p + 1), 0, RoundingMode.HALF_UP))
                .toBigInteger().toString(base).toUpperCase()).length() != p)
            e += digits.length() > p ? 1 : -1;
        // Plain notation covers e from −6 to p − 1, e.g. 0.000001 at e = −6.
        boolean scientific = e >= p || e < -6;
        int point = scientific ? 1 : e + 1;
        // Values below 1 get leading zeros: 0.001 at precision 10 has e = −3, so three zeros are
        // prepended and the text becomes 0.001000000000 before the trailing zeros go.
        if (point <= 0) {
            digits = "0".repeat(1 - point) + digits;
            point = 1;
        }
        // A point is always inserted, so the pattern strips only zeros after it and then a bare
        // point: 1200000000. becomes 1200000000, and 12.50 becomes 12.5.
        String s = (digits.substring(0, point) + "." + digits.substring(point)).replaceAll("\\.?0*$", "");
        // The base marker follows the mantissa, before any exponent part.
        if (base != 10) s += MainActivity.radixIoMode ? subscript(base) : "~" + base;
        // Example: 2^40 in base 10 at precision 10 prints 1.099511628*10^12.
        return sign + s + (scientific ? "*" + base + "^" + e : "");
    }

    /**
     * Indexed by digit value, so indexOf turns a subscript back into its digit; Calculator.number
     * parses with it.
     */
    static final String SUBSCRIPTS = "\u2080\u2081\u2082\u2083\u2084\u2085\u2086\u2087\u2088\u2089";

    static String subscript(int n) {
        String s = "";
        // e.g. 16 → ₁₆.
        for (char c : Integer.toString(n).toCharArray()) s += SUBSCRIPTS.charAt(c - '0');
        return s;
    }
}
