/*
 * Runs a calculator screen in which on-screen keys edit an expression in a text field at the
 * cursor, and any of the three = keys hands that text to a Calculator run on a separate thread
 * through ResultNotifier. Result and info messages come back as Messages that handleOutput appends
 * to the answer box, adding results to a newest-first history list. Settings, history and the hint
 * bitmask live in static fields: onCreate loads them from a PrefsStore, and onPause, onBackPressed
 * and onDestroy write them back. Gestures on the answer area open the history on a double tap,
 * move the cursor on a horizontal swipe and insert "ans" on a long press. The first window focus
 * applies the keyboard background and starts the rotating hints. While a calculation is active,
 * the = keys pulse in the current color.
 */
package com.tencent.expression;

import calc.CalcResult;
import calc.Calculator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Views are looked up in bindListeners and bindKeys, which onCreate calls right after
 * setContentView, so every view field is null before onCreate.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Calculator for the latest evaluation, replaced on each = press. A long press on = cancels
     * it, and handleOutput compares its text with the input field before highlighting anything.
     */
    Calculator expression;
    /**
     * A new MessageFilter is created per evaluation; startEvaluation posts the compatibility-mode
     * notice to its handler.
     */
    public MessageFilter evaluator;
    /**
     * Set in onCreate and again on each window focus gain. The static helpers
     * setKeyboardBackground and scaleDrawable reach views and resources through it, so they need a
     * created activity.
     */
    public static MainActivity instance;
    EditText inputField;
    /**
     * Has 70 slots, filled 0..68 by bindKeys, so slot 69 stays null. On the three function pages,
     * index mod 20 equal to 18 is a backspace key (18, 38, 58) and 19 is an = key (19, 39, 59).
     * The radix keys sit at 60..68.
     */
    Button[] keys;
    /**
     * onCreate treats -1 from getInt as "no stored value" and writes a default in that case.
     */
    static PrefsStore prefs;
    /**
     * Newest entry first, because handleOutput inserts at index 0. It is saved whole under
     * "history".
     */
    static List<ExpressionRecord> history;

    /**
     * Raised by startEvaluation and lowered when handleOutput receives what 0 or 1. BreathTask
     * keeps pulsing while it is positive, and a long press on = cancels rather than opening help
     * while it is positive.
     */
    private volatile static int activeCalcCount;
    public static final int defaultColor = Color.parseColor("#50a0be");
    /**
     * Used for range and bracket highlighting, for the = key pulse and for the text color of info
     * lines.
     */
    static int color;
    // Indices into keys whose height is forced to the standard key height
    private static final int[] fixedHeightKeys = new int[]{
            0, 2, 5, 8, 60, 63, 66,
    };
    /**
     * Measured from keys[19] in the global layout listener; stays 0 until the first layout.
     */
    private static int standardKeyHeight = 0;
    /**
     * Per instance, so a recreated activity reruns the background and hint setup on its first
     * focus.
     */
    private boolean initialized = false;

    /**
     * Written by both the answer-area and number-pad touch listeners, so a touch on either one
     * moves the reference point the other compares against.
     */
    static double lastTouchX = -1.0, lastTouchY = -1.0;
    static long lastTouchTime = 0;
    /**
     * Vertical finger speed in pixels per millisecond, taken from the last two DOWN or MOVE events
     * on the number pad.
     */
    static double flingVelocity = 0.0;
    /**
     * Set when a double tap launches the history. The next DOWN clears it, and while it is set the
     * lift that follows cannot insert "ans".
     */
    static boolean historyOpened = false;
    /**
     * Set once a swipe has actually moved the cursor, so the next DOWN is not taken as the second
     * tap of a double tap.
     */
    static boolean swipingHorizontally = false;
    static boolean dragging = false;
    /**
     * Recomputed on each DOWN as one sixteenth of the answer area width. For example, a width of
     * 1080 gives 67 px, and one cursor step then needs 134 px of horizontal travel.
     */
    static int swipeThreshold = 0;
    /**
     * Cursor steps already applied in the current swipe; new moves apply only the difference.
     */
    static int lastSwipeStep = 0;
    /**
     * On a message with what -2, flips backgroundImage between 0 and 1, stores it and redraws the
     * keyboard background at once.
     */
    public static Handler backgroundHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case -2: // Background change
                    backgroundImage = 1 - backgroundImage; // Switch backgroundImage
                    // Writing at once keeps the choice even if the activity is killed before its
                    // next save.
                    prefs.putInt("background_image", backgroundImage);
                    // Goes through instance, so it needs an activity whose keyboard layout is
                    // already measured.
                    if (backgroundImage == 1) setKeyboardBackground(R.drawable.bg01);
                    else setKeyboardBackground(0);
                default:
                    break;
            }
        }
    };

    /**
     * answerScroll carries the gesture listener; numberScroll is the number pad that snaps fully
     * up or down.
     */
    ScrollView answerScroll, numberScroll;

    /**
     * Shown one at a time in array order by the hint animation, wrapping back to the first.
     */
    final static String[] hints = new String[]{
        "欢迎使用Box ~",
        "有疑问？先长按 = 键试试吧",
        "在键盘上左右滑动切换功能",
        "< 在此区域左右滑动移动光标 >",
        "长按此处并松开以使用上一结果 (ans)",
        "双击这里可以查看历史计算",
        "长按 << 键可以清空输入",
        "计算耗时太长？长按 = 键中断",
        "在输入框长按以选择·复制·粘贴",
        "长按任何键得到对应帮助！"
    };

    /**
     * Bitmask of features the user has tried: 1 long-press = help, 2 an expression taken back from
     * help or history, 4 double-tap history, 8 long-press clear, 0x10 swipe the cursor. Once all
     * five bits (0x1F) are set, the hint rotation is no longer started.
     */
    static int hintFlags = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, since window features cannot be requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        setContentView(R.layout.activity_main);

        // Assigned before bindListeners so that listeners and static helpers can use it.
        instance = this;
        // The field is static and outlives an earlier instance, so it is reset here rather than
        // carried over.
        activeCalcCount = 0;


        // Runs before prefs is created, so nothing in the binding may read prefs. The listeners it
        // registers only run later.
        bindListeners();

        prefs = new PrefsStore(getSharedPreferences("Box_settings", Context.MODE_PRIVATE));
        // For each stored setting, -1 means absent: the current CalcResult default is written,
        // otherwise the stored value is applied. The base goes through setNumberBase, while
        // precision is assigned directly.
        int readNumberBase = prefs.getInt("number_base");
        if (readNumberBase == -1) prefs.putInt("number_base", CalcResult.numberBase );
        else CalcResult.setNumberBase(readNumberBase);
        int readPrecision = prefs.getInt("precision");
        if (readPrecision == -1) prefs.putInt("precision", CalcResult.precision );
        else CalcResult.precision = readPrecision;
        // color is also -1 when unset, so the stored color can never be the int -1 itself. That
        // value is read as absent and replaced by defaultColor.
        color = prefs.getInt("color");
        if (color == -1){
            color = defaultColor;
            prefs.putInt("color", defaultColor);
        }
        backgroundImage = prefs.getInt("background_image");
        if (backgroundImage == -1){
            backgroundImage = 0;
            prefs.putInt("background_image", 0);
        }
        hintFlags = prefs.getInt("hint");
        if (hintFlags == -1){
            hintFlags = 0;
            prefs.putInt("hint", 0);
        }
        Log.i("Experience", "now tag = " + hintFlags);

        // A stored object of another type throws ClassCastException and a missing one yields null;
        // both cases start an empty history.
        try {
            history = (LinkedList<ExpressionRecord>) prefs.getObject("history");
        } catch (ClassCastException e){
            history = new LinkedList<ExpressionRecord>();
        }
        if (history == null) history = new LinkedList<ExpressionRecord>();

        // Sets radixIoMode by testing whether subscript digits render, before any key is pressed.
        checkRadixSupport();
    }

    @Override
    protected void onDestroy(){
        // Saves the same keys as onPause and onBackPressed. Cancelling hintTask ends its loop and
        // drops the hint animator.
        prefs.putObject("history", history);
        prefs.putInt("hint", hintFlags);
        prefs.putInt("color", color);
        prefs.putInt("precision", CalcResult.precision);
        prefs.putInt("number_base", CalcResult.numberBase);
        if (hintTask != null) hintTask.cancel();
        super.onDestroy();
    }

    /**
     * Draws the drawable at its intrinsic size into a new bitmap, with alpha when the drawable is
     * not opaque and RGB_565 otherwise. The intrinsic width and height must be positive, because
     * createBitmap rejects sizes of zero or less.
     */
    static Bitmap toBitmap(Drawable drawable){

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height,
                drawable.getOpacity() != PixelFormat.OPAQUE ?
                        Bitmap.Config.ARGB_8888 :
                        Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * On Lollipop and newer it goes through ContextCompat, and older systems use the resources
     * lookup with no theme argument.
     */
    public static Drawable loadDrawable(Context context, int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return ContextCompat.getDrawable(context, id);
        } else {
            return context.getResources().getDrawable(id);
        }
    }

    /**
     * The view width must be positive, and the view must not be relatively taller than the image,
     * because the crop height is taken from the top of the bitmap.
     */
    static Drawable scaleDrawable(Drawable drawable, int viewWidth, int viewHeight){
        // Crop the image to the view's aspect ratio at the image's own width
        final double bw = drawable.getIntrinsicWidth(),
                     bh = drawable.getIntrinsicHeight();
        Bitmap bitmap = toBitmap(drawable);
        int realw = (int)bw;
        // Height that gives the view's aspect ratio at the image's full width. For a 1000x2000
        // image and a 500x400 view this is 1000/500*400 = 800, so the top 1000x800 is kept.
        int realh = (int)(bw/viewWidth*viewHeight);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, realw, realh,
                                     null, false);
        // Uses instance for resources, so an activity must exist.
        return new BitmapDrawable(instance.getResources(), bitmap);
    }

    /**
     * Recolors the input text by characters and rebuilds it as spans. With l and r both
     * non-negative it colors positions l..r, which must lie inside the text because each index is
     * written into colors. With -1, -1 it colors the bracket-and-comma group next to the cursor.
     */
    private void highlightRange(int l, int r) {
        String text = inputField.getText().toString();
        // An empty field returns early, leaving the text and cursor untouched.
        if (text.length() == 0) return;
        // Operators, brackets and commas are drawn half-transparent black, and everything else
        // black.
        int gray = Color.parseColor("#80000000");
        int [] colors = new int[text.length()];
        for (int i = 0; i < text.length(); i++) {
            colors[i] = Color.BLACK;
            if ("/+-*^=√(,)".indexOf(text.charAt(i)) >= 0) colors[i] = gray;
        }
        int x, y;
        if (l >= 0 && r >= 0){
            for (y = l; y <= r; y++) colors[y] = color;
            // The cursor position is not needed in range mode; x only has to be assigned for the
            // compiler.
            x = 0;
        } else {
            // Parses the text into a fresh Calculator only to read its groupStart and nextInGroup
            // arrays, which are indexed by character position.
            Calculator expression = new Calculator(text);
            x = inputField.getSelectionStart();
            char left = (x > 0 ? text.charAt(x - 1) : 0);
            char right = (x < text.length() ? text.charAt(x) : 0);
            // A bracket or comma just before the cursor wins over one just after it. For example,
            // in "sin(2)" with the cursor at 4, the '(' at 3 is used and y = groupStart[3].
            if (left == ',' || left == ')' || left == '(')
                y = expression.groupStart[x - 1];
            else if (right == ',' || right == ')' || right == '(')
                y = expression.groupStart[x];
            else y = -1;
            if (y >= 0) {
                // Follows nextInGroup from the group start, coloring each member, until a negative
                // link ends the chain. The last member is colored after the loop.
                for (; expression.nextInGroup[y] >= 0; y = expression.nextInGroup[y])
                    colors[y] = color;
                colors[y] = color;
            }
        }
        SpannableString spanStr = new SpannableString(text);
        // One span per character. setText then replaces the content and moves the cursor, which is
        // why the selection is set again afterwards.
        for (int i = 0; i < text.length(); i++)
            spanStr.setSpan(new ForegroundColorSpan(colors[i]), i, i + 1, 0);
        inputField.setText(spanStr);
        // In range mode the cursor lands just after r when that is within the text, otherwise at
        // r; in bracket mode the user's cursor is restored.
        if (l >= 0 && r >= 0){
            if (r+1 > text.length()){
                if (r <= text.length()) inputField.setSelection(r);
            } else inputField.setSelection(r+1);
        } else {
            inputField.setSelection(x);
        }

    }

    /**
     * If the character at the cursor is already '(', only the name is inserted, reusing that
     * bracket. Otherwise it inserts name, '(' , count-1 commas and ')'. Either way the cursor ends
     * just after '('. For example, integ with 3 on an empty field gives "integ(,,)" with the
     * cursor at 6, and sin before "(2)" gives "sin(2)" with the cursor at 4.
     */
    private void insertFunction(String name, int count) {
        int x = inputField.getSelectionStart();
        String str = inputField.getText().toString();
        String text;
        if (str.length() > x && str.charAt(x) == '(') text = name;
        else {
            text = name + "(";
            for (int i = 0; i < count - 1; i++) text += ",";
            text += ")";
        }
        // Inserts at the selection start without removing any selected text.
        text = str.substring(0, x) + text + str.substring(x, str.length());
        inputField.setText(text);
        inputField.setSelection(x + name.length() + 1);
    }

    /**
     * Spans already shown keep their old color until the next highlight refresh.
     */
    public static void setColor(int newColor){
        color = newColor;
    }

    /**
     * Inserts at the selection start and puts the cursor after the inserted text. setText drops
     * the colored spans, so callers refresh the highlight afterwards.
     */
    private void insertText(String s) {
        int x = inputField.getSelectionStart();
        String str = inputField.getText().toString();

        str = str.substring(0, x) + s + str.substring(x, str.length());
        inputField.setText(str);
        inputField.setSelection(x + s.length());
    }

    /**
     * 0 means a transparent keyboard and 1 means the bg01 image, as persisted under
     * "background_image".
     */
    static int backgroundImage;

    /**
     * An id of 0 clears to transparent. Any other id is loaded and cropped to the keyboard's
     * current size, so the keyboard must already be laid out with a non-zero width.
     */
    private static void setKeyboardBackground(int backgroundId){
        FrameLayout keyboard = (FrameLayout) instance.findViewById(R.id.keyboardLayout);
        if (backgroundId == 0) keyboard.setBackgroundColor(Color.parseColor("#00000000"));
        else {
            Drawable originalImage = loadDrawable(instance, backgroundId);
            Log.i("BG", "W=" + keyboard.getWidth() + " H=" + keyboard.getHeight());
            Drawable newImage = scaleDrawable(originalImage, keyboard.getWidth(), keyboard.getHeight());
            keyboard.setBackground(newImage);
        }
    }

    /**
     * When true, the radix keys insert subscript digits; when false, they insert "~2", "~8" or
     * "~16". checkRadixSupport sets it at start, and startEvaluation may turn it off for the rest
     * of the activity's life.
     */
    public static boolean radixIoMode = false;
    private void checkRadixSupport(){
        // The loop stops one character short, so only the first ten characters are checked and the
        // trailing repeat of the first is not.
        final String possibleChars = "₀₁₂₃₄₅₆₇₈₉₀";
        radixIoMode = true;
        for (int i = 0; i < possibleChars.length() - 1; i++)
            if (!isGlyphSupported(possibleChars.charAt(i))) {
                radixIoMode = false;
                break;
            }
    }

    KeyboardFlipper keyboardFlipper;

    /**
     * Registers the layout and touch listeners and then calls bindKeys. The layout listener reads
     * keys, which bindKeys creates, but it only fires at layout time, after binding is done.
     */
    private void bindListeners(){
        keyboardFlipper = (KeyboardFlipper) findViewById(R.id.keyboardFlipper);
        keyboardFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The first-page = key is the height reference for the whole keyboard.
                if (keys[19] != null) {
                    standardKeyHeight = keys[19].getHeight();
                    Log.i("keyboard", "Standard Height =  " + standardKeyHeight);
                    // Acts only when key 0 differs from the reference by more than 1 px. The
                    // resize triggers another layout, and once the heights match the condition
                    // fails, which ends the cycle.
                    if (Math.abs(keys[0].getHeight() - standardKeyHeight) > 1) {
                        TableLayout numbers = (TableLayout) findViewById(R.id.keyboard_number);
                        // Sets the number pad table to seven standard key heights and gives every
                        // key listed in fixedHeightKeys that same height.
                        numbers.getLayoutParams().height = standardKeyHeight * 7;
                        for (int i = 0; i < fixedHeightKeys.length; i++)
                            keys[fixedHeightKeys[i]].setHeight(standardKeyHeight);
                        // Adjust Numeric Scrollview View
                        if (numberScroll.getScrollY() * 2 > numberScroll.getHeight())
                            numberScroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    numberScroll.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        else numberScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                numberScroll.fullScroll(ScrollView.FOCUS_UP);
                            }
                        });
                    }
                }
            }
        });

        answerScroll = (ScrollView)findViewById(R.id.ansView);
        // Always returns false, so the ScrollView still scrolls normally while these gestures are
        // tracked alongside.
        answerScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                double thisTouchX, thisTouchY; long thisTouchTime;
                thisTouchX = event.getX(0);
                thisTouchY = event.getY(0);
                thisTouchTime = event.getEventTime();
                switch (event.getAction()){
                    case (MotionEvent.ACTION_DOWN):
                        swipeThreshold = answerScroll.getWidth() / 16;
                        // A DOWN counts as the second tap of a double tap only if the previous
                        // gesture was no swipe, history was not just opened, and it comes within
                        // 400 ms and within swipeThreshold on both axes of the last recorded DOWN.
                        // For example, with a threshold of 67, two taps 300 ms and 20 px apart
                        // open the history.
                        if (swipingHorizontally || historyOpened || // Check swipe active
                                thisTouchTime - lastTouchTime > 400 || // Check time limit
                                Math.abs(thisTouchX - lastTouchX) > swipeThreshold || // Check same place
                                Math.abs(thisTouchY - lastTouchY) > swipeThreshold) {
                            historyOpened = false;
                        }
                        else {
                            // Double tap detected; direct to the History's page
                            Intent intent = new Intent(instance, HistoryActivity.class);
                            historyOpened = true;
                            startActivityForResult(intent, 2);
                            hintFlags |= 4;
                        }
                        // Resets the gesture state and records this DOWN as the origin, so MOVE
                        // distances and the long-press time are measured from it.
                        lastSwipeStep = 0;
                        swipingHorizontally = false;
                        dragging = false;
                        lastTouchX = thisTouchX;
                        lastTouchY = thisTouchY;
                        lastTouchTime = thisTouchTime;
                        break;
                    case (MotionEvent.ACTION_MOVE):
                        // Only a mostly horizontal drag moves the cursor, one step per two
                        // thresholds of travel, rounded. For example, with a threshold of 67 and
                        // dx = 300, round(300/134) = 2, so the cursor moves 2 from the last
                        // applied step.
                        if (Math.abs(thisTouchX - lastTouchX) > Math.abs(thisTouchY - lastTouchY)){
                            int newSwipeStep = (int)Math.round( ((thisTouchX - lastTouchX)) / (swipeThreshold * 2) );
                            if (newSwipeStep != lastSwipeStep) {
                                // If the move would leave the text, nothing is recorded, and the
                                // full difference is tried again on the next MOVE.
                                if (moveCursor(newSwipeStep - lastSwipeStep)) {
                                    refreshHighlight();
                                    lastSwipeStep = newSwipeStep;
                                    swipingHorizontally = true;
                                    hintFlags |= 0x10; // Use swipe once
                                }
                            }
                        }
                        // Any travel beyond the threshold marks a drag, which stops the lift from
                        // inserting "ans".
                        if (Math.abs(thisTouchX - lastTouchX) > swipeThreshold ||
                            Math.abs(thisTouchY - lastTouchY) > swipeThreshold){
                            dragging = true;
                        }
                        break;
                    case (MotionEvent.ACTION_UP):
                        // A lift with no drag and no history launch, more than 400 ms after its
                        // DOWN, inserts "ans" at the cursor and flashes the answer area.
                        if (!dragging && !historyOpened && thisTouchTime - lastTouchTime > 400) {
                            insertText("ans");
                            ansFlashHandler.sendEmptyMessage(0);
                            refreshHighlight();
                        }
                        break;
                    default:

                }
                return false;
            }
        });

        numberScroll = (ScrollView)findViewById(R.id.keyboard_number_scroll);
        // Tracks the finger speed and, on release or cancel, snaps the pad fully to the top or the
        // bottom. Returning false leaves normal scrolling intact.
        numberScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                double thisTouchX, thisTouchY; long thisTouchTime;
                switch (event.getAction()) {
                    case (MotionEvent.ACTION_DOWN):
                    case (MotionEvent.ACTION_MOVE):
                        thisTouchX = event.getX(0);
                        thisTouchY = event.getY(0);
                        thisTouchTime = event.getEventTime();
                        // The division is done in double, so a zero time step gives infinity or
                        // NaN instead of an exception. On a DOWN the previous point may belong to
                        // another gesture or view; the next MOVE overwrites it.
                        flingVelocity = (thisTouchY - lastTouchY) / (thisTouchTime - lastTouchTime);
                        lastTouchX = thisTouchX;
                        lastTouchY = thisTouchY;
                        lastTouchTime = thisTouchTime;
                        break;
                    case (MotionEvent.ACTION_UP):
                    case (MotionEvent.ACTION_CANCEL):
                        // Distance of the scroll offset past the pad's midpoint. Scaled velocity
                        // below it snaps down, otherwise up. For example, with a height of 800 and
                        // scrollY of 500 the displacement is 100, and a speed of 0.5 gives 50 <
                        // 100, so the pad snaps to the bottom.
                        double displacement = numberScroll.getScrollY()
                                - numberScroll.getHeight() / 2.0;
                        // Snap to the bottom or the top depending on position and fling speed
                        if (flingVelocity * 100 < displacement) {
                            numberScroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    numberScroll.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        } else
                            numberScroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    numberScroll.fullScroll(ScrollView.FOCUS_UP);
                                }
                            });
                    default:
                        break;
                }
                return false;
            }
        });

        bindKeys();
    }

    /**
     * Draws the glyph and the noncharacter U+FFFE into identical small bitmaps and compares their
     * raw pixels. The glyph counts as supported when any pixel differs.
     */
    public boolean isGlyphSupported(char glyph){
        Bitmap test = renderGlyph(glyph + "");
        Bitmap testWrong = renderGlyph("\ufffe"); // Noncharacter
        return !Arrays.equals(toByteArray(test), toByteArray(testWrong));
    }

    TextView answerBox;

    /**
     * Binds the views, keeps the soft keyboard away from the input field and attaches click and
     * long-click listeners to every present key.
     */
    private void bindKeys() {

        inputField = (EditText) findViewById(R.id.inputBox);
        answerBox = (TextView) findViewById(R.id.ansBox);
        suppressSoftKeyboard(inputField);

        keys = new Button[70];
        keys[0] = (Button) findViewById(R.id.button_0);
        keys[1] = (Button) findViewById(R.id.button_1);
        keys[2] = (Button) findViewById(R.id.button_2);
        keys[3] = (Button) findViewById(R.id.button_3);
        keys[4] = (Button) findViewById(R.id.button_4);
        keys[5] = (Button) findViewById(R.id.button_5);
        keys[6] = (Button) findViewById(R.id.button_6);
        keys[7] = (Button) findViewById(R.id.button_7);
        keys[8] = (Button) findViewById(R.id.button_8);
        keys[9] = (Button) findViewById(R.id.button_9);
        keys[10] = (Button) findViewById(R.id.button_add);
        keys[11] = (Button) findViewById(R.id.button_sub);
        keys[12] = (Button) findViewById(R.id.button_mul);
        keys[13] = (Button) findViewById(R.id.button_div);
        keys[14] = (Button) findViewById(R.id.button_bra);
        keys[15] = (Button) findViewById(R.id.button_sqrt);
        keys[16] = (Button) findViewById(R.id.button_pow);
        keys[17] = (Button) findViewById(R.id.button_dot);
        keys[18] = (Button) findViewById(R.id.button_bs);
        keys[19] = (Button) findViewById(R.id.button_eq);

        keys[60] = (Button) findViewById(R.id.button_hexA);
        keys[61] = (Button) findViewById(R.id.button_hexB);
        keys[62] = (Button) findViewById(R.id.button_hexC);
        keys[63] = (Button) findViewById(R.id.button_hexD);
        keys[64] = (Button) findViewById(R.id.button_hexE);
        keys[65] = (Button) findViewById(R.id.button_hexF);
        keys[66] = (Button) findViewById(R.id.button_bin);
        keys[67] = (Button) findViewById(R.id.button_oct);
        keys[68] = (Button) findViewById(R.id.button_hex);

        keys[20] = (Button) findViewById(R.id.button_e);
        keys[21] = (Button) findViewById(R.id.button_pi);
        keys[22] = (Button) findViewById(R.id.button_i);
        keys[23] = (Button) findViewById(R.id.button_inf);
        keys[24] = (Button) findViewById(R.id.button_conj);
        keys[25] = (Button) findViewById(R.id.button_exp);
        keys[26] = (Button) findViewById(R.id.button_ln);
        keys[27] = (Button) findViewById(R.id.button_base);
        keys[28] = (Button) findViewById(R.id.button_sin);
        keys[29] = (Button) findViewById(R.id.button_cos);
        keys[30] = (Button) findViewById(R.id.button_tan);
        keys[31] = (Button) findViewById(R.id.button_re);
        keys[32] = (Button) findViewById(R.id.button_im);
        keys[33] = (Button) findViewById(R.id.button_asin);
        keys[34] = (Button) findViewById(R.id.button_acos);
        keys[35] = (Button) findViewById(R.id.button_atan);
        keys[36] = (Button) findViewById(R.id.button_norm);
        keys[37] = (Button) findViewById(R.id.button_arg);
        keys[38] = (Button) findViewById(R.id.button_bs2);
        keys[39] = (Button) findViewById(R.id.button_eq2);

        keys[40] = (Button) findViewById(R.id.button_x);
        keys[41] = (Button) findViewById(R.id.button_comma);
        keys[42] = (Button) findViewById(R.id.button_eval);
        keys[43] = (Button) findViewById(R.id.button_fzero);
        keys[44] = (Button) findViewById(R.id.button_diff);
        keys[45] = (Button) findViewById(R.id.button_integ);
        keys[46] = (Button) findViewById(R.id.button_sum);
        keys[47] = (Button) findViewById(R.id.button_limit);
        keys[48] = (Button) findViewById(R.id.button_gamma);

        keys[49] = (Button) findViewById(R.id.button_floor);
        keys[50] = (Button) findViewById(R.id.button_deg);
        keys[51] = (Button) findViewById(R.id.button_round);
        keys[52] = (Button) findViewById(R.id.button_npr);
        keys[53] = (Button) findViewById(R.id.button_ncr);
        keys[54] = (Button) findViewById(R.id.button_color);
        keys[55] = (Button) findViewById(R.id.button_reg);
        keys[56] = (Button) findViewById(R.id.button_prec);
        keys[57] = (Button) findViewById(R.id.button_rand);
        keys[58] = (Button) findViewById(R.id.button_bs3);
        keys[59] = (Button) findViewById(R.id.button_eq3);

        // Null slots are skipped. Long press clears the field on backspace keys, cancels or opens
        // help on = keys, and opens help for the key's own id on all others.
        for (int i = 0; i < keys.length; i++)
            if (keys[i] != null) {
                keys[i].setOnClickListener(keyClickListener);
                keys[i].setSingleLine(true);
                if (i % 20 == 18) keys[i].setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Clears the whole input and records bit 8.
                        inputField.setText("");
                        inputField.setSelection(0);
                        hintFlags |= 8;
                        return true;
                    }
                });
                else if (i % 20 == 19) keys[i].setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // While a calculation is counted as active, a long press cancels the
                        // current Calculator instead of opening help.
                        if (activeCalcCount > 0) {
                            expression.cancel();
                            Toast.makeText(MainActivity.this, "计算被取消", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                            // All three = keys open the same help page, because the id passed is
                            // always that of the first one.
                            intent.putExtra("index", R.id.button_eq);
                            startActivityForResult(intent, 1);
                            hintFlags |= 1;
                        }
                        return true;
                    }
                });
                else keys[i].setOnLongClickListener(new HelpLongClickListener(keys[i].getId()));
            }
        // A tap moves the cursor, so the bracket group next to it is highlighted again.
        inputField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshHighlight();
            }
        });

    }

    private void refreshHighlight(){
        highlightRange(-1, -1);
    }

    /**
     * Stops the hint rotation, counts one more active evaluation, cancels a still-running previous
     * Calculator and starts a new one on its own thread. The UI thread returns at once, and
     * results arrive later as messages.
     */
    private void startEvaluation() {
        // Stop the rotating hints
        if (hintTask != null) {
            hintTask.cancel();
            hintTask = null;
        }

        activeCalcCount++;
        if (expression != null && expression.running) {
            expression.cancel();
            Toast.makeText(this, "上一个计算被取消", Toast.LENGTH_SHORT).show();
        }
        String text = inputField.getText().toString();
        // Clears earlier results and any hint text before new output arrives.
        answerBox.setText("");
        expression = new Calculator(text);
        evaluator = new MessageFilter();
        // An empty input skips the glyph test, so the compatibility notice is never sent for it.
        if (text.length() > 0) {
            char testChar = text.charAt(0);
            boolean isCharSupported = isGlyphSupported(testChar);
            Log.i("expression", "glyph " + testChar + " supported=" + isCharSupported);
            // If the first character does not render, or the text starts with "~~", radix output
            // switches to the "~n" form for the rest of this activity's life. The switch is
            // reported as an info message on characters 0..1 (on 0 alone in a one-character text).
            if (!isCharSupported || text.startsWith("~~")) {
                radixIoMode = false;
                Message message = new Message();
                message.what = 2;
                Bundle bundle = new Bundle();
                bundle.putString("info", "Setting:: Start Compatible Radix IO Mode");
                bundle.putInt("start", 0);
                bundle.putInt("end", Math.min(1, text.length() - 1));
                message.setData(bundle);
                evaluator.handler.sendMessage(message);
            }
        }
        // ResultNotifier gets the same Calculator instance that the cancel paths act on.
        new Thread(new ResultNotifier(expression)).start();
    }

    /**
     * Renders text at size 16 with its baseline at y = 12 into an 8x16 alpha-only bitmap. Anything
     * wider than 8 px is clipped.
     */
    public Bitmap renderGlyph(String glyph){
        Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG); // Anti-aliasing
        myPaint.setTextSize(16.0f);
        Bitmap imageBitmap = Bitmap.createBitmap(8, 16, Bitmap.Config.ALPHA_8);
        Canvas imageCanvas = new Canvas(imageBitmap);
        imageCanvas.drawText(glyph, 0, 12, myPaint);
        return imageBitmap;
    }

    /**
     * Copies the raw pixel bytes. For the ALPHA_8 bitmaps from renderGlyph this is one byte per
     * pixel.
     */
    public byte[] toByteArray(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }

    /**
     * Counts what 2 messages since the last completion. Only the first of them may highlight a
     * range in the input.
     */
    private int outputCount = 0;

    /**
     * what 1 appends a result line and, if the message carries a non-empty expression, records it
     * at the head of history before ending the calculation. what 0 only ends it. what 2 appends a
     * small colored info line and may highlight its start..end range.
     */
    void handleOutput(Message message) {
        String info = message.getData().getString("info");
        int currentColor = color;
        // Resets the text color, because the hint animation may have left the box translucent.
        answerBox.setTextColor(Color.BLACK);
        switch (message.what) {
            case 1: // info -- can be captured
                answerBox.append(info + "\n");
                String expressionRecord = message.getData().getString("expression");
                if(expressionRecord != null && !expressionRecord.equals(""))
                {
                    history.add(0, new ExpressionRecord(expressionRecord, info));
                    Log.d("output Handler","text");
                }
                // falls through: a result also ends the calculation
            case 0: // Done
                // Pairs with the increment in startEvaluation, and clears the info counter for the
                // next run.
                activeCalcCount--;
                outputCount = 0;
                break;
            case 2: // info -- no history record capture
                int left;
                info += "\n";
                SpannableString output = new SpannableString(info);

                // Info lines are drawn at 70% size in the color current when the message arrived.
                output.setSpan(new RelativeSizeSpan(0.7f),
                        0, info.length(), 0);
                output.setSpan(new ForegroundColorSpan(currentColor),
                        0, info.length(), 0);

                if (outputCount == 0) {
                    String inputString = inputField.getText().toString();
                    // Highlights only when the input still equals the evaluated text, so the
                    // positions in start and end still point at the same characters.
                    if (expression.text.equals(inputString)) {
                        left = message.getData().getInt("start");
                        int right = message.getData().getInt("end");
                        highlightRange(left, right);
                    }
                }
                outputCount++;
                answerBox.append(output);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the soft keyboard now and stops it from showing on focus. The hook is found by name
     * through reflection: setShowSoftInputOnFocus on Jelly Bean and newer,
     * setSoftInputShownOnFocus on Ice Cream Sandwich. Older systems, or a missing method, fall
     * back to TYPE_NULL input. Other reflection failures are only printed.
     */
    public  void suppressSoftKeyboard(EditText editText) {

        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(editText.getWindowToken(),0);

        int sdkInt = Build.VERSION.SDK_INT;
        String methodName = null;
        if (sdkInt >= Build.VERSION_CODES.JELLY_BEAN) {
            methodName = "setShowSoftInputOnFocus";
        } else if(sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            methodName = "setSoftInputShownOnFocus";
        }
        if (methodName == null){
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            Method setShowSoftInputOnFocus;
            try {
                setShowSoftInputOnFocus = EditText.class.getMethod(methodName, boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editText, false);
            } catch (NoSuchMethodException e) {
                editText.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Dispatches on view id, and each key edits the text at the cursor. Every click ends with a
     * highlight refresh, because text changes drop the spans.
     */
    View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case (R.id.button_add):
                    insertText("+");
                    break;
                case (R.id.button_sub):
                    insertText("-");
                    break;
                case (R.id.button_mul):
                    insertText("*");
                    break;
                case (R.id.button_div):
                    // A second / right after a / turns it into %. For example, "8/" with the
                    // cursor at 2 becomes "8%".
                    int i = inputField.getSelectionStart();
                    if (i > 0 && inputField.getText().toString().charAt(i - 1) == '/') {
                        deleteChar();
                        insertText("%");
                    } else insertText("/");
                    break;
                case (R.id.button_bs):
                case (R.id.button_bs2):
                case (R.id.button_bs3):
                    deleteChar();
                    break;
                case (R.id.button_pow):
                    insertText("^");
                    break;
                case (R.id.button_sqrt):
                    insertText("\u221a");
                    break;
                // count is the bracket balance of the whole text, and countPos is the balance up
                // to the character before the cursor (0 when the cursor is at 0). More ')' than
                // '(' inserts '('. An unclosed '(' before the cursor inserts ')'. Otherwise "()"
                // is inserted and the cursor steps inside. For example, "sin(2" with the cursor at
                // 5 gives count 1 and countPos 1, so ')' is inserted.
                case (R.id.button_bra):
                    String str = inputField.getText().toString();
                    int k, count = 0, countPos;
                    countPos = k = inputField.getSelectionStart();
                    count = 0;
                    for (i = 0; i < str.length(); i++) {
                        if (str.charAt(i) == '(') count++;
                        if (str.charAt(i) == ')') count--;
                        if (i == k - 1) countPos = count;
                    }
                    if (count < 0) insertText("(");
                    else if (count > 0 && countPos > 0) insertText(")");
                    else {
                        insertText("()");
                        moveCursor(-1);
                    }
                    break;
                case (R.id.button_7):
                    insertText("7");
                    break;
                case (R.id.button_8):
                    insertText("8");
                    break;
                case (R.id.button_9):
                    insertText("9");
                    break;
                case (R.id.button_4):
                    insertText("4");
                    break;
                case (R.id.button_5):
                    insertText("5");
                    break;
                case (R.id.button_6):
                    insertText("6");
                    break;
                case (R.id.button_1):
                    insertText("1");
                    break;
                case (R.id.button_2):
                    insertText("2");
                    break;
                case (R.id.button_3):
                    insertText("3");
                    break;
                case (R.id.button_0):
                    insertText("0");
                    break;
                case (R.id.button_dot):
                    // A second dot right after a dot turns into ~.
                    i = inputField.getSelectionStart();
                    if (i > 0 && inputField.getText().toString().charAt(i - 1) == '.') {
                        deleteChar();
                        insertText("~");
                    } else insertText(".");
                    break;

                case (R.id.button_bin):
                case (R.id.button_oct):
                case (R.id.button_hex):
                    // In compatibility mode the base is typed as ~ and digits, and the inner break
                    // leaves the outer case.
                    if (!radixIoMode) {
                        switch (v.getId()) {
                            case R.id.button_bin:
                                insertText("~2");
                                break;
                            case R.id.button_oct:
                                insertText("~8");
                                break;
                            case R.id.button_hex:
                                insertText("~16");
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // A subscript digit 1..9 just before the cursor is advanced to the next base
                    // instead of inserting a new one, whichever radix key is pressed. Traced: ₂
                    // goes to ₃ and on to ₉, ₉ goes to ₁₁, ₁₁ goes to ₁₂ and on to ₁₆, and ₁₆ goes
                    // back to ₂. A preceding ₀, which indexOf finds at 0, inserts the key's own
                    // base.
                    i = inputField.getSelectionStart();
                    if (i > 0) {
                        str = inputField.getText().toString();
                        char last = str.charAt(i - 1);
                        String numbers = "₀₁₂₃₄₅₆₇₈₉₀";
                        k = numbers.indexOf(last);
                        if (k > 0) {
                            if (i > 1 && str.charAt(i - 2) == '₁' && k >= 6) {
                                deleteChar();
                                deleteChar();
                                insertText("₂");
                            } else if (last == '₉') {
                                deleteChar();
                                insertText("₁₁");
                            } else {
                                deleteChar();
                                insertText(numbers.charAt(k + 1) + "");
                            }
                        } else
                            switch (v.getId()) {
                                case R.id.button_bin:
                                    insertText("₂");
                                    break;
                                case R.id.button_oct:
                                    insertText("₈");
                                    break;
                                case R.id.button_hex:
                                    insertText("₁₆");
                                default:
                                    break;
                            }
                    } else
                        switch (v.getId()) {
                            case R.id.button_bin:
                                insertText("₂");
                                break;
                            case R.id.button_oct:
                                insertText("₈");
                                break;
                            case R.id.button_hex:
                                insertText("₁₆");
                                break;
                            default:
                                break;
                        }
                    break;

                case (R.id.button_hexA):
                    insertText("A");
                    break;
                case (R.id.button_hexB):
                    insertText("B");
                    break;
                case (R.id.button_hexC):
                    insertText("C");
                    break;
                case (R.id.button_hexD):
                    insertText("D");
                    break;
                case (R.id.button_hexE):
                    insertText("E");
                    break;
                case (R.id.button_hexF):
                    insertText("F");
                    break;
                case (R.id.button_e):
                    insertText("e");
                    break;
                case (R.id.button_pi):
                    insertText("\u03c0");
                    break;
                case (R.id.button_i):
                    insertText("i");
                    break;
                case (R.id.button_inf):
                    insertText("\u221e");
                    break;
                case (R.id.button_exp):
                    // Functions are inserted with as many empty argument slots as the count. For
                    // example, a count of 2 yields "name(,)".
                    insertFunction("exp", 1);
                    break;
                case (R.id.button_ln):
                    insertFunction("ln", 1);
                    break;
                case (R.id.button_deg):
                    insertText("\u00b0");
                    break;
                case (R.id.button_norm):
                    insertFunction("norm", 1);
                    break;
                case (R.id.button_arg):
                    insertFunction("arg", 1);
                    break;
                case (R.id.button_sin):
                    insertFunction("sin", 1);
                    break;
                case (R.id.button_cos):
                    insertFunction("cos", 1);
                    break;
                case (R.id.button_tan):
                    insertFunction("tan", 1);
                    break;
                case (R.id.button_re):
                    insertFunction("re", 1);
                    break;
                case (R.id.button_im):
                    insertFunction("im", 1);
                    break;
                case (R.id.button_asin):
                    insertFunction("arcsin", 1);
                    break;
                case (R.id.button_acos):
                    insertFunction("arccos", 1);
                    break;
                case (R.id.button_atan):
                    insertFunction("arctan", 1);
                    break;
                case (R.id.button_conj):
                    insertFunction("conj", 1);
                    break;
                case (R.id.button_x):
                    insertText("x");
                    break;
                case (R.id.button_comma):
                    insertText(",");
                    break;
                case (R.id.button_eval):
                    // eval is given two argument slots.
                    insertFunction("eval", 2);
                    break;
                case (R.id.button_fzero):
                    insertFunction("fzero", 2);
                    break;
                case (R.id.button_diff):
                    insertFunction("diff", 2);
                    break;
                case (R.id.button_integ):
                    // integ is given three argument slots.
                    insertFunction("integ", 3);
                    break;
                case (R.id.button_sum):
                    insertFunction("sum", 3);
                    break;
                case (R.id.button_limit):
                    insertFunction("limit", 2);
                    break;
                case (R.id.button_gamma):
                    insertFunction("\u0393", 1);
                    break;
                case (R.id.button_floor):
                    insertFunction("floor", 1);
                    break;
                case (R.id.button_round):
                    insertFunction("round", 1);
                    break;
                case (R.id.button_rand):
                    insertFunction("rand", 1);
                    break;
                case (R.id.button_npr):
                    insertFunction("perm", 2);
                    break;
                case (R.id.button_ncr):
                    insertFunction("comb", 2);
                    break;
                case (R.id.button_color):
                    // color is given three argument slots.
                    insertFunction("color", 3);
                    break;
                case (R.id.button_prec):
                    insertFunction("prec", 1);
                    break;
                case (R.id.button_base):
                    insertFunction("base", 1);
                    break;
                case (R.id.button_reg):
                    insertFunction("reg", 1);
                    break;
                case (R.id.button_eq):
                case (R.id.button_eq2):
                case (R.id.button_eq3):
                    // Evaluates first, so the restarted = key pulse finds the counter raised.
                    startEvaluation();
                    // Stops an earlier pulse loop so that only one thread drives the = key
                    // animation.
                    if (breathTask != null) {
                        breathTask.stop();
                    }
                    // Started after startEvaluation has raised the counter, so its loop condition
                    // holds on the first check.
                    breathTask = new BreathTask();
                    new Thread(breathTask).start();
                    break;
                default:
                    break;
            }
            // Recolors after every key, including = and keys that changed nothing.
            refreshHighlight();
        }
    };

    /**
     * Sends one pulse message every 1600 ms while any evaluation is counted as active and the task
     * has not been stopped. The counter is checked before each send, so a finished calculation
     * ends the loop within one period.
     */
    class BreathTask implements Runnable {
        BreathTask(){}
        volatile boolean running = false;
        void stop(){
            running=false;
        }
        @Override
        public void run(){
            running = true;
            try {
                while (activeCalcCount > 0 && running) {
                    Log.i("Breath Handler", "Send Message");
                    breathHandler.sendEmptyMessage(0);
                    Thread.sleep(1600);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    BreathTask breathTask;

    /**
     * Created on the UI thread as a field, so pulses run there. Each of the three = keys (19, 39,
     * 59) gets the current color, and its alpha then runs 0 to 255 and back, 750 ms each way,
     * which fits within the 1600 ms period.
     */
    Handler breathHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Reset alpha to 0 before fading in
            for (int i = 19; i < 60; i += 20) {
                keys[i].getBackground().setAlpha(0);
                keys[i].setBackgroundColor(color);
            }
            ValueAnimator va = ValueAnimator.ofInt(0, 255);
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    for (int i = 19; i < 60; i += 20) {
                        keys[i].getBackground().setAlpha((Integer) animator.getAnimatedValue());
                    }
                }
            });
            va.setDuration(750);
            va.setRepeatCount(1);
            va.setRepeatMode(ValueAnimator.REVERSE);
            va.setInterpolator(new LinearInterpolator());
            va.start();
        }
    };

    /**
     * Last animated hint alpha, compared with each new frame to detect when fading out turns into
     * fading in.
     */
    int hintAlpha = 64;
    int hintAlphaDirection = 0; // negative if getting smaller
    int hintIndex = 0;
    /**
     * Runs 64 to 0 and then reverses to 64, 750 ms each way. HintTask.cancel sets it to null,
     * after which hint messages do nothing.
     */
    ValueAnimator hintAnimator = ValueAnimator.ofInt(64, 0);
    /**
     * The same animator is restarted every tick, so old listeners are removed first. Otherwise
     * each leftover listener would advance hintIndex again.
     */
    Handler hintHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (hintAnimator != null) {
                hintAnimator.removeAllUpdateListeners();
                hintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animator) {
                        int newAlpha = (Integer) animator.getAnimatedValue();
                        answerBox.setTextColor(Color.argb(newAlpha, 0, 0, 0));
                        int diff = newAlpha - hintAlpha;
                        // Start change direction
                        if (hintAlphaDirection < 0 && diff > 0) {
                            answerBox.setText(hints[hintIndex]);
                            hintIndex++;
                            if (hintIndex >= hints.length) hintIndex = 0;
                        }
                        hintAlpha = newAlpha;
                        // Frames with no change keep the previous direction, so a repeated 0 does
                        // not hide the turn.
                        if (diff != 0) hintAlphaDirection = diff;
                    }
                });
                hintAnimator.setDuration(750);
                hintAnimator.setRepeatCount(1);
                hintAnimator.setRepeatMode(ValueAnimator.REVERSE);
                hintAnimator.setInterpolator(new LinearInterpolator());
                hintAnimator.start();
            }
        }
    };

    /**
     * Asks for one hint cycle every 4000 ms until cancelled. cancel also stops and drops the
     * animator, so hints do not come back for this activity instance.
     */
    class HintTask implements Runnable {
        HintTask(){}
        private volatile boolean running = false;
        void cancel(){
            if (hintAnimator != null) {
                hintAnimator.cancel();
                hintAnimator = null;
            }
            running = false;
        }
        @Override
        public void run(){
            running = true;
            try {
                while (running) {
                    hintHandler.sendEmptyMessage(0);
                    Thread.sleep(4000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    HintTask hintTask;

    /**
     * Darkens the answer area background from alpha 0 to 32 over 400 ms as feedback for the
     * inserted "ans".
     */
    Handler ansFlashHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            ValueAnimator ansAnimator = ValueAnimator.ofInt(0, 32);
            final FrameLayout ansLayout = (FrameLayout)findViewById(R.id.ansLayout);
            ansAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ansLayout.setBackgroundColor(Color.argb((int)animation.getAnimatedValue(), 0, 0, 0));
                }
            });
            ansAnimator.setDuration(400);
            ansAnimator.setRepeatCount(0);
            ansAnimator.setInterpolator(new LinearInterpolator());
            ansAnimator.start();
        }
    };

    /**
     * Request code 1; the help screen's returned expression replaces the whole input.
     */
    void showHelp(int keyId) {
        Intent intent = new Intent(MainActivity.this, HelpActivity.class);
        intent.putExtra("index", keyId);
        startActivityForResult(intent, 1);
    }

    /**
     * All or nothing: an offset of zero, or one that would move the cursor outside 0..length,
     * changes nothing and returns false. For example, with a length of 5 and the cursor at 4, an
     * offset of 2 is refused.
     */
    boolean moveCursor(int offset){
        boolean acted = false;
        if (offset != 0) {
            int pos = inputField.getSelectionStart();
            String str = inputField.getText().toString();
            if (pos + offset >= 0 && pos + offset <= str.length()) {
                inputField.setSelection(pos + offset);
                acted = true;
            }
        }
        return acted;
    }

    /**
     * Removes the one character before the selection start. At position 0 it does nothing, and
     * selected text is not removed as a range.
     */
    void deleteChar() {
        int i = inputField.getSelectionStart();
        if (i == 0) return;
        String str = inputField.getText().toString();
        str = str.substring(0, i - 1) + str.substring(i, str.length());
        inputField.setText(str);
        inputField.setSelection(i - 1);
    }

    /**
     * Keeps the key's view id and passes it to showHelp as the help page index.
     */
    class HelpLongClickListener implements View.OnLongClickListener {
        int keyId;
        public HelpLongClickListener(int id) {
            super();
            keyId = id;
            Log.d("HelpListener", "INDEX = " + keyId);
        }

        @Override
        public boolean onLongClick(View v) {
            showHelp(keyId);
            return true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes need the "expression" extra; code 1 reads its length and code 2 wraps
        // it, so a result without it fails.
        if (requestCode == 1 && data != null) {
            String question = data.getStringExtra("expression");
            inputField.setText(question);
            inputField.setSelection(question.length());
            hintFlags |= 2;
            refreshHighlight();
        } else if (requestCode == 2 && data != null) {
            String expression = data.getStringExtra("expression");
            String inputText = inputField.getText().toString();
            // Inserts at the selection end, wrapped in parentheses when the field is not empty.
            // For example, "2*" with the cursor at 2 and a history result of "1+3" gives "2*(1+3)"
            // with the cursor at 7.
            if (inputText.length() > 0) expression = '(' + expression + ')';
            int where = inputField.getSelectionEnd();
            inputText = inputText.substring(0, where) + expression +
                        inputText.substring(where);
            inputField.setText(inputText);
            inputField.setSelection(where + expression.length());
            hintFlags |= 2;
            refreshHighlight();
        }
    }

    @Override
    public void onBackPressed() {
        // Saves the same settings as onPause before the default back handling finishes the
        // activity.
        prefs.putObject("history", history);
        prefs.putInt("hint", hintFlags);
        prefs.putInt("color", color);
        prefs.putInt("precision", CalcResult.precision);
        prefs.putInt("number_base", CalcResult.numberBase);
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // Saves history and settings on every pause, so they survive if the process is killed
        // afterwards.
        prefs.putObject("history", history);
        prefs.putInt("hint", hintFlags);
        prefs.putInt("color", color);
        prefs.putInt("precision", CalcResult.precision);
        prefs.putInt("number_base", CalcResult.numberBase);
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Reclaims instance in case another instance of this activity set it meanwhile.
            instance = this;
            if (!initialized) {
                // The first focus comes after layout, so the keyboard has its real size for
                // background scaling. Hints start unless all five feature bits in hintFlags are
                // set.
                initialized = true;
                // Resize background
                if (backgroundImage == 1) setKeyboardBackground(R.drawable.bg01);
                else setKeyboardBackground(0);
                // Activate Hint
                if ((hintFlags & 0x1F) != 0x1F){
                    hintTask = new HintTask();
                    new Thread(hintTask).start();
                }
            }
        }
    }

}
