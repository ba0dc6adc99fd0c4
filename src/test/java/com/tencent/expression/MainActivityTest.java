/*
 * Drives MainActivity under Robolectric through clicks, long clicks and raw touch sequences. It
 * then checks the input text, cursor, colour spans, answer box, history and settings. press waits
 * on Launch.settle so worker results are handled first, while await polls without running the main
 * looper, leaving handler messages queued. pick builds the screens the activity opens for a result
 * and hands their result back. Static state outlives each activity.
 */
package com.tencent.expression;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import calc.CalcResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Gesture times only grow, since MainActivity keeps the last touch in static fields. */
    private static long clock = 1_000_000;
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        // start runs before each test and again in the restart test, so these defaults are in
        // place before the activity restores anything it saved.
        CalcResult.precision = 10;
        CalcResult.setNumberBase(10);
        // setup runs create, start and resume; focus is then given to the window.
        controller = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        main = controller.get();
    }

    private void press(int... ids) throws Exception {
        for (int id : ids) {
            main.findViewById(id).performClick();
            // Waiting after each click lets a calculation started by equals report before the next
            // key.
            Launch.settle();
        }
    }

    /** Waits for a worker, without running the main looper. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    private String input() {
        return main.inputField.getText().toString();
    }

    private String answer() {
        return main.answerBox.getText().toString();
    }

    private void type(String text) {
        main.inputField.setText(text);
        main.inputField.setSelection(text.length());
    }

    private int colorAt(int index) {
        Spanned text = main.inputField.getText();
        // Takes the first span covering the index. An index with no span fails with an array index
        // exception.
        return text.getSpans(index, index + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    private void touch(View view, int action, long time, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /** Opens the screen that main asked for, taps a row there and hands its result back. */
    private void pick(int requestCode, int position) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // Request code 1 means the help screen; any other code is taken as history.
        Class<? extends Activity> type = requestCode == 1 ? HelpActivity.class : HistoryActivity.class;
        Activity screen = Robolectric.buildActivity(type, request.intent).setup().get();
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, 0);
        // The picked screen's result code and intent are delivered back to main, as its result
        // callback would see them.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test
    public void startsWithHintsAndAClearKeyboard() {
        assertNotNull(main.hintTask);
        assertEquals(0, ((ColorDrawable) main.findViewById(R.id.keyboardLayout).getBackground()).getColor());
        assertEquals("", input());
    }

    @Test
    public void keysTypeAtTheCursor() throws Exception {
        // Two presses of the division key end as one %, and two of the dot key as one ~.
        press(R.id.button_1, R.id.button_div, R.id.button_div, R.id.button_dot, R.id.button_dot);
        assertEquals("1%~", input());
        // The two backspaces remove ~ and %. The bracket key yields a closed pair, and F with its
        // hex subscript goes inside it.
        press(R.id.button_bs, R.id.button_bs, R.id.button_bra, R.id.button_hexF, R.id.button_hex);
        assertEquals("1(F\u2081\u2086)", input());
        press(R.id.button_bin, R.id.button_oct);
        assertEquals("1(F\u2083)", input());
        press(R.id.button_bra, R.id.button_pi, R.id.button_sqrt, R.id.button_pow, R.id.button_deg);
        assertEquals("1(F\u2083(\u03c0\u221a^\u00b0))", input());
        type("2");
        press(R.id.button_integ, R.id.button_x);
        // Cursor 8 is right after the x, between "integ(" and the two empty argument slots.
        assertEquals("2integ(x,,)", input());
        assertEquals(8, main.inputField.getSelectionStart());
    }

    @Test
    public void equalsShowsTheResultAndRecordsIt() throws Exception {
        press(R.id.button_1, R.id.button_add, R.id.button_2, R.id.button_eq);
        // The answer box ends each result with a newline.
        assertEquals("3\n", answer());
        assertEquals("1+2", MainActivity.history.get(0).expression);
        assertEquals("3", MainActivity.history.get(0).result);
    }

    @Test
    public void anErrorShowsItsMessageAndHighlightsItsPart() throws Exception {
        press(R.id.button_1, R.id.button_add, R.id.button_eq);
        assertTrue(answer(), answer().contains("缺少运算数"));
        // Index 1 is the + that the error blames, drawn in MainActivity.color; the 1 before it
        // stays opaque black.
        assertEquals(MainActivity.color, colorAt(1));
        assertEquals(0xff000000, colorAt(0));
        assertTrue(MainActivity.history.isEmpty());
    }

    @Test
    public void longPressOnEqualsCancelsARunningCalculation() throws Exception {
        type("1+");
        main.findViewById(R.id.button_eq).performClick();
        // The looper is not run, so this Done message stays queued on the handler.
        await(() -> main.evaluator.handler.hasMessages(0));
        // The error of the run that the next one replaces never shows
        type("sum(x,1,10^9)");
        main.findViewById(R.id.button_eq2).performClick();
        // Waiting on the worker's flag ensures the long run is under way before the cancel.
        await(() -> main.expression.running);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only the RGB bits are compared: key 19 takes the highlight colour while the long run is
        // active, whatever its alpha.
        assertEquals(MainActivity.color & 0xffffff, ((ColorDrawable) main.keys[19].getBackground()).getColor() & 0xffffff);
        main.findViewById(R.id.button_eq3).performLongClick();
        assertEquals("计算被取消", ShadowToast.getTextOfLatestToast());
        Launch.settle();
        assertEquals("", answer());
        assertTrue(MainActivity.history.isEmpty());
        main.findViewById(R.id.button_eq).performLongClick();
        // A long press on equals opens a screen for a result and passes the pressed view's id as
        // index.
        assertEquals(R.id.button_eq, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("index", 0));
    }

    @Test
    public void aHelpExampleReplacesTheInput() throws Exception {
        type("5");
        main.findViewById(R.id.button_sin).performLongClick();
        // Request code 1 is help. Row 1 of the sin help replaces the typed 5 with its example
        // instead of inserting it.
        pick(1, 1);
        assertEquals("sin(30\u00b0)", input());
        press(R.id.button_eq);
        assertEquals("0.5\n", answer());
    }

    @Test
    public void aDoubleTapOpensHistoryAndAnEntryIsInserted() throws Exception {
        press(R.id.button_1, R.id.button_add, R.id.button_2, R.id.button_eq);
        type("2*");
        clock += 10000;
        touch(main.answerScroll, MotionEvent.ACTION_DOWN, clock, 50, 50);
        touch(main.answerScroll, MotionEvent.ACTION_UP, clock + 50, 50, 50);
        // A second down 200 ms after the first and 2 px away counts as a double tap and opens
        // history.
        touch(main.answerScroll, MotionEvent.ACTION_DOWN, clock + 200, 52, 50);
        pick(2, 0);
        // The history entry goes in at the cursor wrapped in brackets, so 2* becomes 2*(1+2).
        assertEquals("2*(1+2)", input());
    }

    @Test
    public void theAnswerAreaMovesTheCursorAndInsertsAns() {
        type("123");
        clock += 10000;
        // One cursor step per 2 * width / 16 px
        touch(main.answerScroll, MotionEvent.ACTION_DOWN, clock, 200, 50);
        // Dragging 80 px left moves the cursor from 3 to 1, two steps.
        touch(main.answerScroll, MotionEvent.ACTION_MOVE, clock + 100, 120, 50);
        touch(main.answerScroll, MotionEvent.ACTION_UP, clock + 150, 120, 50);
        assertEquals(1, main.inputField.getSelectionStart());
        clock += 10000;
        touch(main.answerScroll, MotionEvent.ACTION_DOWN, clock, 100, 50);
        // Holding for 500 ms without moving inserts ans at the cursor.
        touch(main.answerScroll, MotionEvent.ACTION_UP, clock + 500, 100, 50);
        assertEquals("1ans23", input());
    }

    @Test
    public void backspaceDeletesAndALongPressClears() throws Exception {
        press(R.id.button_7, R.id.button_8, R.id.button_bs3);
        assertEquals("7", input());
        main.findViewById(R.id.button_bs2).performLongClick();
        assertEquals("", input());
    }

    @Test
    public void theBracketGroupBesideTheCursorIsHighlighted() throws Exception {
        press(R.id.button_1, R.id.button_npr);
        assertEquals("1perm(,)", input());
        // Indexes 5 to 7 are the brackets and comma of perm's group; the function name at 1 is not
        // coloured.
        for (int i : new int[]{5, 6, 7}) assertEquals(MainActivity.color, colorAt(i));
        assertEquals(0xff000000, colorAt(1));
    }

    @Test
    public void aSwipeTurnsThePageAndTheNumberPageSnaps() {
        View flipper = main.keyboardFlipper;
        float[][] swipes = {{300, 20}, {20, 300}, {20, 300}};
        // From page 0, a right-to-left swipe goes to 1 and one back returns to 0. Another one back
        // wraps round to page 2.
        int[] pages = {1, 0, 2};
        for (int k = 0; k < pages.length; k++) {
            clock += 10000;
            touch(flipper, MotionEvent.ACTION_DOWN, clock, swipes[k][0], 100);
            touch(flipper, MotionEvent.ACTION_MOVE, clock + 50, (swipes[k][0] + swipes[k][1]) / 2, 100);
            touch(flipper, MotionEvent.ACTION_UP, clock + 100, swipes[k][1], 100);
            assertEquals(pages[k], main.keyboardFlipper.getDisplayedChild());
        }
        ScrollView numbers = main.numberScroll;
        // bottom is the greatest scroll offset: content height less viewport height.
        int bottom = numbers.getChildAt(0).getHeight() - numbers.getHeight();
        assertTrue(bottom > 0);
        // A quick flick up ends at the bottom; a drag down that rests before the release snaps to the top
        for (int direction : new int[]{-1, 1}) {
            clock += 10000;
            for (int k = 0; k <= 4; k++)
                touch(numbers, k == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, clock + 10 * k, 50, 150 + direction * 20 * k);
            // For the downward drag, this extra move holds at 230 for 260 ms, so the release
            // carries no speed.
            if (direction > 0) touch(numbers, MotionEvent.ACTION_MOVE, clock + 300, 50, 230);
            touch(numbers, MotionEvent.ACTION_UP, clock + 310, 50, 150 + direction * 80);
            // Robolectric draws nothing, so the scroll animation is stepped here
            for (int k = 0; k < 40; k++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                numbers.computeScroll();
            }
            assertEquals(direction < 0 ? bottom : 0, numbers.getScrollY());
        }
    }

    @Test
    public void settingsHistoryAndHintsLastAcrossRestarts() throws Exception {
        // Each setting is entered as its own calculation. 1/3 afterwards shows three hex digits,
        // which proves that the precision and base both took effect.
        for (String setting : new String[]{"prec(3)", "base(16)", "color(255,0,0)", "color(,,)", "1/3"}) {
            type(setting);
            press(R.id.button_eq);
            assertTrue(answer(), answer().startsWith(setting.equals("1/3") ? "0.555\u2081\u2086\n" : "Setting:: "));
        }
        // The long press on backspace turns the keyboard background into a bitmap, which must
        // survive the restart too.
        main.findViewById(R.id.button_bs).performLongClick();
        assertTrue(main.findViewById(R.id.keyboardLayout).getBackground() instanceof BitmapDrawable);
        // The activity is torn down and every static it restores is cleared, so the checks below
        // can pass only from stored values.
        controller.pause().stop().destroy();
        CalcResult.precision = 10;
        CalcResult.setNumberBase(10);
        MainActivity.color = 0;
        MainActivity.hintFlags = 0;
        MainActivity.history = new LinkedList<ExpressionRecord>();
        start();
        assertEquals(3, CalcResult.precision);
        assertEquals(16, CalcResult.numberBase);
        assertEquals(0xffff0000, MainActivity.color);
        assertEquals(8, MainActivity.hintFlags);
        assertEquals("1/3", MainActivity.history.get(0).expression);
        assertTrue(main.findViewById(R.id.keyboardLayout).getBackground() instanceof BitmapDrawable);
        // Reset again, because statics outlive the test.
        CalcResult.precision = 10;
        CalcResult.setNumberBase(10);
    }

    @Test
    public void radixOutputUsesSubscriptsUntilTildeTildeSwitchesToTilde() throws Exception {
        assertTrue(MainActivity.radixIoMode);
        for (String text : new String[]{"base(16)", "255", "~~255", "255"}) {
            type(text);
            press(R.id.button_eq);
        }
        assertEquals("FF~16\n", answer());
        // History is newest first: entry 2 is the first 255, still with subscripts, and entry 1 is
        // the ~~255 run.
        assertEquals("FF\u2081\u2086", MainActivity.history.get(2).result);
        assertEquals("FF~16", MainActivity.history.get(1).result);
        // A single character that the font cannot draw also switches, and its info marks that character
        type("\ue000");
        press(R.id.button_eq);
        assertTrue(answer(), answer().startsWith("Setting:: Start Compatible Radix IO Mode"));
        // The info range covers the single character at index 0.
        assertEquals(MainActivity.color, colorAt(0));
        CalcResult.setNumberBase(10);
    }
}
