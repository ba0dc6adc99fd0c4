/*
 * Robolectric tests for the calc package: each builds a fresh Calculator per text and compares
 * evaluate's string, or catches CalcException and checks its message and the inclusive range it
 * blames. Static precision, number base, radix mode and the results list are reset around every
 * test, so test order does not matter.
 */
package calc;

import com.tencent.expression.MainActivity;
import com.tencent.expression.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    /**
     * Runs both before and after each test, so static settings a test changes never leak into the
     * next one.
     */
    @Before
    @After
    public void defaults() {
        CalcResult.precision = 10;
        CalcResult.setNumberBase(10);
        MainActivity.radixIoMode = true;
        Calculator.results.clear();
    }

    private static void results(String... pairs) {
        for (int k = 0; k < pairs.length; k += 2) assertEquals(pairs[k], pairs[k + 1], new Calculator(pairs[k]).evaluate());
    }

    /** Each row: text, message, start and end of the part at fault. */
    private static void errors(Object... rows) {
        for (int k = 0; k < rows.length; k += 4) {
            try {
                fail(rows[k] + " gave " + new Calculator((String) rows[k]).evaluate());
            } catch (Calculator.CalcException e) {
                assertEquals(rows[k] + "", rows[k + 1] + " " + rows[k + 2] + "-" + rows[k + 3],
                             e.getMessage() + " " + e.start + "-" + e.end);
            }
        }
    }

    @Test
    public void bracketGroupsLinkTheirMembers() {
        Calculator c = new Calculator("f(a,(b),c))(,");
        // Index 1 opens the outer group: the commas at 3 and 7 and the close at 9 all point back
        // to 1, and nextInGroup chains 1 to 3 to 7 to 9. The inner pair at 4 and 6 forms its own
        // chain. The stray ) at 10, the unclosed ( at 11 and the comma after it keep -1.
        assertArrayEquals(new int[]{-1, 1, -1, 1, 4, -1, 4, 1, -1, 1, -1, -1, -1}, c.groupStart);
        assertArrayEquals(new int[]{-1, 3, -1, 7, 6, -1, -1, 9, -1, -1, -1, -1, -1}, c.nextInGroup);
        // Unbalanced or empty texts must be built without throwing.
        for (String odd : new String[]{"", ")", "(", ",", "((", "~~", "(,)("}) new Calculator(odd);
    }

    @Test
    public void operatorsBindAsWritten() {
        // Power binds tighter than unary minus and groups right to left, so 2^3^2 is 2^9. A number
        // before a bracket or function multiplies, and 1/0 gives signed infinity.
        results("1+2*3", "7", "-2^2", "-4", "2^3^2", "512", "2^-1", "0.5", "7%3", "1", "√16", "4",
                "√(-4)", "2i", "sin(30\u00b0)", "0.5", "2\u03c0", "6.283185307", "3(1+2)", "9",
                "2sin(\u03c0/2)", "2", "1/0", "\u221e", "-1/0", "-\u221e", "~~1+1", "2");
    }

    @Test
    public void namesAreReadLongestFirst() {
        // exp is read as one name, not e times x times p. ex and xe are not names, so they split
        // into e and x: at x = 2, xe is 2e.
        results("exp(0)", "1", "eval(ex,1)", "2.718281828", "eval(xe,2)", "5.436563657", "integ(1,0,1)", "1");
    }

    @Test
    public void functionsComputeOnComplexNumbers() {
        results("\u0393(5)", "24", "\u0393(0.5)^2", "3.141592654", "\u0393(-0.5)", "-3.544907702",
                "perm(5,2)", "20", "comb(5,2)", "10", "floor(-2.5)", "-3", "round(2.5)", "3",
                "ln(-1)", "3.141592654i", "exp(i\u03c0)", "-1", "(1+2i)(3-i)", "5+5i", "conj(3+4i)", "3-4i",
                "norm(3+4i)", "5", "arg(i)", "1.570796327", "re(3+4i)+im(3+4i)", "7",
                "arcsin(2)", "1.570796327-1.316957897i", "arctan(1)", "0.7853981634", "arccos(-1)", "3.141592654");
        double r = Double.parseDouble(new Calculator("rand(2)").evaluate());
        assertTrue(r >= 0 && r < 2);
        // The expected values fit ans as the latest result and reg(n) as the n-th latest. 20 + 10
        // gives 30, and after 30 the third latest is 10 again.
        results("10", "10", "20", "20", "ans+reg(2)", "30", "reg(3)", "10");
    }

    @Test
    public void calculusRunsOnTheExpressionInX() {
        results("eval(x^2,3)", "9", "fzero(x^2-2,1)", "1.414213562", "fzero(x^2+1,i)", "1i",
                "diff(x^3,2)", "12", "diff(sin(x),0)", "1", "integ(x^2,0,1)", "0.3333333333",
                "integ(sin(x),0,\u03c0)", "2", "integ(\u221ax,0,1)", "0.6666666667", "sum(x,1,100)", "5050",
                "limit(sin(x)/x,0)", "1", "limit((1+1/x)^x,\u221e)", "2.718281828", "limit(e^-x,\u221e)", "0",
                "eval(diff(x*x,x),3)", "6");
    }

    @Test
    public void outputIsRoundedAndReadsBack() {
        // Output keeps ten significant digits and drops trailing zeros: 2^100 to ten digits is
        // 1.267650600*10^30, printed 1.2676506*10^30.
        results("1/3", "0.3333333333", "2^100", "1.2676506*10^30", "1/2^30", "9.313225746*10^-10",
                "0.000012345", "0.000012345", "12345678901", "1.23456789*10^10", "1+10^-20i", "1");
        CalcResult.precision = 3;
        // prec(10) returns only a setting text, yet the ten-digit hex lines below show that it
        // took effect.
        results("2/3", "0.667", "prec(10)", "Setting:: Precision = 10");
        CalcResult.setNumberBase(16);
        results("255.5", "FF.8\u2081\u2086", "-1/3-i", "-0.5555555555\u2081\u2086-1\u2081\u2086i", "2^100", "1\u2081\u2086*16^25");
        MainActivity.radixIoMode = false;
        results("255", "FF~16", "FF~16*16^25", "F.F~16*16^26");
        // Each output must evaluate to itself, so printing and parsing agree.
        for (String text : new String[]{"2^0.5", "-1/7+3.25i", "\u03c0*10^40"})
            results(new Calculator(text).evaluate(), new Calculator(text).evaluate());
    }

    @Test
    public void errorsNameTheirPart() {
        // Ranges are inclusive indices into the text. In 2sqrt(4), 1-4 covers sqrt; in 1~17, 1-3
        // covers the out-of-range base.
        errors("q", Calculator.UNKNOWN, 0, 0, "2sqrt(4)", Calculator.UNKNOWN, 1, 4, "1.2.3", Calculator.UNKNOWN, 3, 3,
               "sin(1,2)", Calculator.ARGUMENTS, 0, 7, "eval(x)", Calculator.ARGUMENTS, 0, 6, "sin", Calculator.ARGUMENTS, 0, 2,
               "(1+2", Calculator.BRACKETS, 0, 0, "1)", Calculator.BRACKETS, 1, 1,
               "1+", Calculator.OPERAND, 1, 1, "*2", Calculator.OPERAND, 0, 0, "()", Calculator.OPERAND, 0, 1,
               "", Calculator.EMPTY, 0, 0, "~~", Calculator.EMPTY, 0, 1,
               "12A", Calculator.DIGIT, 2, 2, "102\u2082", Calculator.DIGIT, 2, 2, "1~17", Calculator.RANGE, 1, 3,
               "x+1", Calculator.X_OUTSIDE, 0, 0, "eval(1,x)", Calculator.X_OUTSIDE, 7, 7,
               "prec(17)", Calculator.RANGE, 5, 6, "base(1.5)", Calculator.RANGE, 5, 7, "color(0,256,0)", Calculator.RANGE, 8, 10,
               "1+prec(3)", Calculator.SETTING_ALONE, 2, 8,
               "0/0", Calculator.NO_NUMBER, 0, 2, "1+fzero(x^2+1,1)", Calculator.NO_NUMBER, 2, 15);
        assertTrue(Calculator.results.isEmpty());
    }

    @Test
    public void settingsChangeTheirValueOnly() {
        results("base(2)", "Setting:: Number Base = 2", "color(255,0,0)", "Setting:: Color = (255, 0, 0)");
        assertEquals(2, CalcResult.numberBase);
        assertTrue(Calculator.results.isEmpty());
    }

    @Test
    public void cancelStopsALongRun() throws Exception {
        final Calculator c = new Calculator("sum(x,1,10^12)");
        new Thread() {
            @Override
            public void run() {
                while (!c.running) Thread.yield();
                c.cancel();
            }
        }.start();
        try {
            fail(c.evaluate());
        } catch (Calculator.CalcException e) {
            // A cancelled run throws with a null message, which is what sets it apart from an
            // error.
            assertNull(e.getMessage());
        }
        assertTrue(!c.running);
    }

    @Test
    public void everyHelpExampleEvaluates() throws Exception {
        for (Field field : R.array.class.getFields()) {
            String[] help = RuntimeEnvironment.getApplication().getResources().getStringArray(field.getInt(null));
            assertTrue(field.getName(), help.length > 1);
            for (int k = 1; k < help.length; k++) new Calculator(help[k]).evaluate();
        }
    }
}
