/*
 * Runs a calculator screen. Custom on-screen keys edit an expression in a text field whose system
 * keyboard is suppressed, and the equals keys hand that text to a Calculator and start a thread
 * with a ResultSender for it. handleOutput takes result messages: it appends final lines to the
 * answer view and to the front of the static history list, and progress lines can highlight a
 * range of the input. Static fields are shared by the UI callbacks, the static background handler
 * and the worker threads; these include instance, settings, history, hintFlags, highlightColor and
 * the touch state. onCreate must run first because it assigns instance, binds the views and loads
 * settings; the first window focus then applies the background and starts the hint rotation, and
 * pause, back and destroy write the settings back.
 */
package com.caltenix.calci;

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
import android.widget.TextView;
import android.widget.Toast;

import app.complex.CalcState;
import app.complex.Calculator;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate and refreshed on every window focus; the static helpers applyBackground and
     * scaleDrawable reach the activity's views and resources through it.
     */
    public static MainActivity instance;

    EditText input;
    Button[] keys;
    TextView answerView;
    KeyboardFlipper keyboardFlipper;
    ScrollView ansScroll, numberScroll;
    /**
     * Pulses the equals keys while a calculation is pending; a new one replaces it on every equals
     * press.
     */
    BreathLoop breathLoop;
    HintRotator hintRotator;
    /**
     * Guards the one-time work in onWindowFocusChanged, which can fire many times for one
     * activity.
     */
    private boolean focusHandled = false;

    public MessageFilter messageFilter;
    Calculator currentCalc;
    /**
     * Newest record first, since handleOutput adds at index 0; loaded from and written back to
     * settings under "history".
     */
    static List<ExpressionRecord> history;
    /**
     * Number of calculations started but not yet reported finished; startCalculation raises it and
     * what-0 and what-1 messages in handleOutput lower it. It is volatile because BreathLoop reads
     * it on its own thread to decide when to stop pulsing.
     */
    private static volatile int pendingCount;
    static PreferenceStore settings;
    /**
     * hintFlags is a bit set of gestures the user has tried: 1 equals long-press help, 2 an
     * expression returned from help or history, 4 history opened, 8 clear by long press, 0x10
     * cursor swipe. When all five are set (31), the hint rotation is not started.
     */
    static int hintFlags, highlightColor;
    /**
     * 0 means a transparent keyboard background and 1 the bg01 image; message -2 toggles it.
     */
    static int backgroundImage;
    public static final int defaultColor = 0xFF50a0be;
    /**
     * True when every subscript digit glyph renders, and decides whether the radix keys write
     * subscripts or "~" notation. detectSubscriptSupport sets it, and startCalculation can turn it
     * off again.
     */
    public static boolean subscriptSupported = false;
    /**
     * Indexes into keys whose heights the layout listener forces to the standard height: digits 0,
     * 2, 5 and 8, hex A, hex D and the binary key.
     */
    private static final int[] fixedHeightKeys = {0, 2, 5, 8, 60, 63, 66};
    /**
     * Height of the first equals key (keys[19]), measured on each global layout.
     */
    private static int standardHeight;

    /**
     * Shared by every key. It maps the clicked view's id to an edit of the input text at the
     * cursor, then reruns the highlighting so the bracket group next to the new cursor lights up.
     */
    View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                //Numbers
                case R.id.button_0:
                    insertText("0");
                    break;
                case R.id.button_1:
                    insertText("1");
                    break;
                case R.id.button_2:
                    insertText("2");
                    break;
                case R.id.button_3:
                    insertText("3");
                    break;
                case R.id.button_4:
                    insertText("4");
                    break;
                case R.id.button_5:
                    insertText("5");
                    break;
                case R.id.button_6:
                    insertText("6");
                    break;
                case R.id.button_7:
                    insertText("7");
                    break;
                case R.id.button_8:
                    insertText("8");
                    break;
                case R.id.button_9:
                    insertText("9");
                    break;

                //Specials
                case R.id.button_bs:
                case R.id.button_bs2:
                case R.id.button_bs3:
                    deleteChar();
                    break;

                case R.id.button_eq:
                case R.id.button_eq2:
                case R.id.button_eq3:
                    // Only one BreathLoop pulses at a time, so the previous one is told to stop
                    // before a new one starts.
                    if(breathLoop != null){
                        breathLoop.stop();
                    }
                    // startCalculation raises pendingCount before the new BreathLoop thread
                    // starts, so the loop's condition holds on its first check.
                    startCalculation();
                    breathLoop = new BreathLoop();
                    new Thread(breathLoop).start();
                    break;

                // Chooses between "(", ")" and "()" from the bracket balance. bracketOut ends as
                // the balance of the whole text, and depthNow as the balance of the characters
                // before the cursor (0 when the cursor is at the start).
                case R.id.button_bra:
                    String inputString = input.getText().toString();
                    int cursorPosition = input.getSelectionStart();
                    int bracketOut = 0;
                    int depthNow = 0;
                    for(int i = 0; i < inputString.length(); i++){
                        char c = inputString.charAt(i);
                        if(c == '(')    bracketOut ++;
                        if(c == ')')    bracketOut --;
                        if(i == cursorPosition - 1)  depthNow = bracketOut;
                    }
                    // More closers than openers overall adds an opener. Unclosed brackets with the
                    // cursor inside one adds a closer, so "sin(2" with the cursor at the end gives
                    // "sin(2)". Otherwise a pair is inserted and the cursor stepped back into it,
                    // so "2" becomes "2()" with the cursor between the brackets.
                    if(bracketOut < 0)  insertText("(");
                    else if(bracketOut > 0 && depthNow > 0) insertText(")");
                    else {
                        insertText("()");
                        moveCursor(-1);
                    }
                    break;

                case R.id.button_comma:
                    insertText(",");
                    break;
                case R.id.button_dot:
                    // Pressing dot right after a dot turns the pair into "~"; a dot at the very
                    // start of the text is inserted as is.
                    int p = input.getSelectionStart();
                    if(p > 0){
                        String str = input.getText().toString();
                        if(str.charAt(p-1) == '.'){         //'..' -> '~'
                            deleteChar();
                            insertText("~");
                            break;
                        }
                    }
                    insertText(".");
                    break;

                case R.id.button_div:
                    // Same doubling rule as the dot key: a second slash replaces the first with
                    // "%".
                    int position = input.getSelectionStart();
                    if(position > 0){
                        String str = input.getText().toString();
                        if(str.charAt(position-1) == '/'){         //'//' -> '%'
                            deleteChar();
                            insertText("%");
                            break;
                        }
                    }
                    insertText("/");
                    break;

                case R.id.button_mul:
                    insertText("*");
                    break;

                case R.id.button_pow:
                    insertText("^");
                    break;

                case R.id.button_add:
                    insertText("+");
                    break;

                case R.id.button_sub:
                    insertText("-");
                    break;

                case R.id.button_sqrt:
                    insertText("√");

                    break;


                //Constants
                case R.id.button_e:
                    insertText("e");
                    break;

                case R.id.button_pi:
                    insertText("π");
                    break;

                case R.id.button_i:
                    insertText("i");
                    break;

                case R.id.button_inf:
                    insertText("∞");
                    break;


                //Variable and Defintions

                case R.id.button_x:
                    insertText("x");
                    break;

                case R.id.button_eval:
                    insertFunction("eval", 2);
                    break;

                case R.id.button_fzero:
                    insertFunction("fzero", 2);
                    break;

                case R.id.button_integ:
                    insertFunction("integ", 3);
                    break;

                case R.id.button_sum:
                    insertFunction("sum", 3);
                    break;

                case R.id.button_limit:
                    insertFunction("limit", 2);
                    break;

                case R.id.button_diff:
                    insertFunction("diff", 2);
                    break;


                //Algebra functions


                case R.id.button_ln:
                    insertFunction("ln", 1);
                    break;

                case R.id.button_exp:
                    insertFunction("exp", 1);
                    break;

                case R.id.button_re:
                    insertFunction("re", 1);
                    break;

                case R.id.button_im:
                    insertFunction("im", 1);
                    break;

                case R.id.button_arg:
                    insertFunction("arg", 1);
                    break;

                case R.id.button_conj:
                    insertFunction("conj", 1);
                    break;

                case R.id.button_norm:
                    insertFunction("norm", 1);
                    break;


                //Triangular functions


                case R.id.button_sin:
                    insertFunction("sin", 1);
                    break;

                case R.id.button_cos:
                    insertFunction("cos", 1);
                    break;

                case R.id.button_tan:
                    insertFunction("tan", 1);
                    break;

                case R.id.button_deg:
                    insertText("°");
                    break;

                case R.id.button_asin:
                    insertFunction("arcsin", 1);
                    break;

                case R.id.button_acos:
                    insertFunction("arccos", 1);
                    break;

                case R.id.button_atan:
                    insertFunction("arctan", 1);
                    break;

                //Other functions


                case R.id.button_gamma:
                    insertFunction("Γ", 1);
                    break;

                case R.id.button_floor:
                    insertFunction("floor", 1);
                    break;

                case R.id.button_round:
                    insertFunction("round", 1);
                    break;

                case R.id.button_rand:
                    insertFunction("rand", 1);
                    break;

                case R.id.button_npr:
                    insertFunction("perm", 2);
                    break;

                case R.id.button_ncr:
                    insertFunction("comb", 2);
                    break;

                case R.id.button_color:
                    insertFunction("color", 3);
                    break;

                case R.id.button_prec:
                    insertFunction("prec", 1);
                    break;

                case R.id.button_base:
                    insertFunction("base", 1);
                    break;

                case R.id.button_reg:
                    insertFunction("reg", 1);
                    break;

                //Radix keys: "~" notation without subscript glyphs, cycling subscripts otherwise
                case R.id.button_bin:
                case R.id.button_oct:
                case R.id.button_hex:
                    // Without subscript glyphs, the three keys append their radix in "~" notation
                    // and nothing cycles.
                    if(!subscriptSupported){
                        switch (id){
                            case R.id.button_bin:
                                insertText("~2");
                                break;
                            case R.id.button_oct:
                                insertText("~8");
                                break;
                            case R.id.button_hex:
                                insertText("~16");
                                break;
                        }
                        break;
                    }
                    // With subscripts, a subscript digit before the cursor is stepped to the next
                    // radix whichever radix key was pressed. ₂ to ₉ step by one, ₉ jumps to ₁₁, ₁₁
                    // to ₁₅ step by one, and ₁₆ or higher wraps back to ₂. For "₁₅", the
                    // before-last char is ₁ and digit 5 is under 6, so ₅ becomes ₆ and gives ₁₆;
                    // pressing again sees ₁ and digit 6 and replaces both with ₂.
                    int n = input.getSelectionStart();
                    if(n > 0){
                        String str = input.getText().toString();
                        char last = str.charAt(n - 1);
                        // indexOf returns the first match, so ₀ gives 0 and fails the test below;
                        // only ₁ to ₉ are stepped, and a lone ₁ becomes ₂.
                        int digit = "₀₁₂₃₄₅₆₇₈₉₀".indexOf(last);
                        if(digit > 0) {
                            if(n > 1){
                                char beforeLast = str.charAt(n-2);
                                if(beforeLast == '₁' && digit >= 6){       //₁₆ wraps back to ₂
                                    deleteChar();
                                    deleteChar();
                                    insertText("₂");
                                    break;
                                }
                            }
                            if(last == '₉'){
                                deleteChar();
                                insertText("₁₁");
                            }
                            else {
                                deleteChar();
                                // digit is 1 to 8 here because ₉ is handled above, so digit+1
                                // stays inside the string.
                                insertText("₀₁₂₃₄₅₆₇₈₉₀".charAt(digit+1) + "");
                            }
                            break;
                        }
                    }
                    // With no subscript digit before the cursor, the pressed key's own radix is
                    // written.
                    switch (id){
                        case R.id.button_bin:
                            insertText("₂");
                            break;
                        case R.id.button_oct:
                            insertText("₈");
                            break;
                        case R.id.button_hex:
                            insertText("₁₆");
                            break;
                    }
                    break;
                //Hex Digits
                case R.id.button_hexA:
                    insertText("A");
                    break;
                case R.id.button_hexB:
                    insertText("B");
                    break;
                case R.id.button_hexC:
                    insertText("C");
                    break;
                case R.id.button_hexD:
                    insertText("D");
                    break;
                case R.id.button_hexE:
                    insertText("E");
                    break;
                case R.id.button_hexF:
                    insertText("F");
                    break;
            }
            // Runs after every key, including ids with no matching case.
            refreshHighlight();
        }
    };

    /**
     * Static handler for app-wide requests. Message -2 toggles the keyboard background between the
     * image and transparent, and saves the choice at once because the lifecycle save methods do
     * not write background_image.
     */
    public static Handler backgroundHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                case -2:        //change background image
                    backgroundImage = 1 - backgroundImage;
                    MainActivity.settings.writeInt("background_image", backgroundImage);
                    if(backgroundImage == 1)    applyBackground(R.drawable.bg01);
                    else                        applyBackground(0);
                    break;
            }
        }
    };

    /**
     * The keyboardLayout must already have a size, because scaleDrawable divides by its width; the
     * call from onWindowFocusChanged comes after the layout has been measured.
     */
    private static void applyBackground(int id){
        FrameLayout l = (FrameLayout) instance.findViewById(R.id.keyboardLayout);
        if(id == 0)  l.setBackgroundColor(Color.TRANSPARENT);
        else{
            Drawable d = loadDrawable(instance, id);
            Log.i("BG", "W=" + l.getWidth() + " H=" + l.getHeight());
            l.setBackground(scaleDrawable(d, l.getWidth(), l.getHeight()));
        }
    }
    /**
     * Crops the image from its top at full width to the target's aspect ratio instead of
     * stretching it, using imageHeight = imageWidth / width * height. A 1080-wide image for a 540
     * x 800 layout gives a 1080 x 1600 crop; the source must be at least that tall, or
     * Bitmap.createBitmap throws.
     */
    static Drawable scaleDrawable(Drawable image, int width, int height) {
        int imageWidth = image.getIntrinsicWidth();
        int imageHeight = image.getIntrinsicHeight();

        int originY = 0;
        imageHeight = (int) ((double) imageWidth / width * height);

        Bitmap map = Bitmap.createBitmap(drawableToBitmap(image), 0, originY,
                imageWidth, imageHeight, null, false);

        return new BitmapDrawable(instance.getResources(), map);
    }

    /**
     * Renders the drawable at its intrinsic size. ARGB_8888 keeps transparency, and RGB_565, at
     * half the memory, is used only when the drawable reports itself opaque.
     */
    static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(
                width,
                height,
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
    /**
     * Uses ContextCompat on Lollipop and later; older releases use the Resources getDrawable
     * overload that takes only an id.
     */
    public static Drawable loadDrawable(Context context, int id){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  return ContextCompat.getDrawable(context, id);
        else{
            return context.getResources().getDrawable(id);
        }
    }

    /**
     * Recolours the whole input. With a range start to end (inclusive), that range takes
     * highlightColor; with -1, -1, the bracket or comma group next to the cursor does. Other
     * characters are black, with operators and separators in half-transparent black.
     */
    private void highlightRange(int startScope, int endScope){

        int[] colors;
        String str = input.getText().toString();
        // Empty input returns early and leaves the text and selection untouched.
        if(str.length() == 0)      return;

        // Alpha 0x80 over black, so operators and separators read lighter than operands.
        int gray = Color.parseColor("#80000000");
        colors = new int[str.length()];

        for(int i = 0; i < str.length(); i ++){
            colors[i] = Color.BLACK;
            String specials = "/+-*^=√(,)";
            if(specials.indexOf(str.charAt(i)) >= 0)    colors[i] = gray;
        }


        int groupMember = -1;
        int scrollIndex = 0;
        if(startScope >= 0 && endScope >= 0){
            scrollIndex = startScope;
            for(int i = startScope; i <= endScope; i ++){
                colors[i] = highlightColor;
            }
        }
        else{
            // Parses the current text only to read its bracket grouping. groupOf maps a position
            // to a position in the same chain, which is used directly as a character index, and
            // nextInGroup links each member to the next until -1.
            Calculator c = new Calculator(str);

            // The character before the cursor wins over the one after it, so with the cursor
            // between ")" and "(", the closing bracket's group is lit.
            scrollIndex = input.getSelectionStart();
            char before = 0, ahead = 0;
            if(scrollIndex > 0) before = str.charAt(scrollIndex - 1);
            if (scrollIndex < str.length())    ahead = str.charAt(scrollIndex);
            // highlight the bracket/comma group next to the cursor
            if (before == ',' || before == ')' || before == '(') groupMember = c.groupOf[scrollIndex - 1];
            else if (ahead == ',' || ahead == ')' || ahead == '(') groupMember = c.groupOf[scrollIndex];
            else groupMember = -1;

            if (groupMember >= 0) {
                // Walks the chain and colours each member; the last member, whose next is -1, is
                // coloured after the loop.
                while (groupMember >= 0 && c.nextInGroup[groupMember] >= 0) {
                    colors[groupMember] = highlightColor;
                    groupMember = c.nextInGroup[groupMember];
                }
                colors[groupMember] = highlightColor;
            }
        }

        SpannableString span = new SpannableString(str);
        for(int i = 0; i < str.length(); i ++){
            span.setSpan(new ForegroundColorSpan(colors[i]), i, i + 1, 0);
        }

        // setText replaces the text and its selection, so the cursor is restored afterwards. It
        // goes after the highlighted range, or to the text end when the range ends there, or back
        // to where it was when no range was given.
        input.setText(span);
        if(startScope >= 0 && endScope >= 0){
            if(endScope + 1 > str.length()){
                if(endScope <= str.length())    input.setSelection(endScope);
            }
            else    input.setSelection(endScope+1);
        }
        else    input.setSelection(scrollIndex);
    }

    /**
     * The -1, -1 pair selects cursor-based group highlighting.
     */
    private void refreshHighlight(){
        highlightRange(-1, -1);
    }

    /**
     * Inserts the name, "(", neededArguments-1 commas and ")", then puts the cursor just after the
     * opening bracket, so "integ" with 3 on an empty input gives "integ(,,)" with the cursor at 6.
     * If a "(" already follows the cursor, only the name is inserted: "(x)" with the cursor at 0
     * becomes "sin(x)" with the cursor at 4, after the existing bracket.
     */
    private void insertFunction(String functionName, int neededArguments){
        int position = input.getSelectionStart();
        String s = input.getText().toString();
        String insert = functionName + "(";
        boolean bracketAlreadyExists = false;
        if(s.length() > position && s.charAt(position) == '(')   bracketAlreadyExists = true;
        if(bracketAlreadyExists)    insert = functionName;
        else{
            for(int i = 0; i < neededArguments - 1; i ++){
                insert += ",";
            }
            insert += ")";
        }
        String result = s.substring(0, position) + insert + s.substring(position, s.length());
        input.setText(result);
        input.setSelection(position + functionName.length() + 1);
    }

    /**
     * Request 1 comes from help and replaces the whole input with the returned expression. Request
     * 2 comes from history and inserts it at the selection end, in brackets when the input is not
     * empty, so "2*" with "1+1" gives "2*(1+1)". A null intent changes nothing, and both requests
     * set hint bit 2.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && data != null){
            String expression = data.getStringExtra("expression");
            input.setText(expression);
            input.setSelection(expression.length());
            hintFlags |= 2;
            refreshHighlight();
        }
        else if(requestCode == 2 && data != null){
            String add = data.getStringExtra("expression");
            String s = input.getText().toString();
            if(s.length() > 0)  add = "(" + add + ")";
            int p = input.getSelectionEnd();
            String result = s.substring(0, p) + add + s.substring(p, s.length());
            input.setText(result);
            input.setSelection(p + add.length());
            hintFlags |= 2;
            refreshHighlight();
        }
    }

    /**
     * Inserts at the selection start and leaves the cursor right after the insert; a selected
     * range is not replaced.
     */
    private void insertText(String s){
        int position = input.getSelectionStart();
        String text = input.getText().toString();
        String result = text.substring(0, position) + s + text.substring(position, text.length());
        input.setText(result);
        input.setSelection(position + s.length());
    }

    /**
     * Takes effect at the next highlight, info line or breath pulse, which all read
     * highlightColor.
     */
    public static void setHighlightColor(int color){
        highlightColor = color;
    }

    /**
     * Starts by assuming support and clears the flag at the first subscript digit that fails
     * isGlyphSupported; the loop bound skips the trailing ₀, which repeats the first.
     */
    private void detectSubscriptSupport(){
        String subscripts = "₀₁₂₃₄₅₆₇₈₉₀";
        subscriptSupported = true;
        for(int i = 0; i < subscripts.length() - 1; i ++){
            if(!isGlyphSupported(subscripts.charAt(i))){
                subscriptSupported = false;
                break;
    }}}

    // a glyph is supported if it renders differently from a non-character
    public boolean isGlyphSupported(char c){
        // Both glyphs are drawn into same-sized bitmaps and compared byte by byte. The check runs
        // per call, so startCalculation also uses it on an expression's first character.
        Bitmap m1 = renderGlyph(c + "");
        Bitmap m2 = renderGlyph("\ufffe");
        return !Arrays.equals(bitmapToBytes(m1), bitmapToBytes(m2));
    }
    /**
     * Draws the glyph at 16 px with its baseline at y=12 into an 8 x 16 ALPHA_8 bitmap. Only
     * coverage matters, so one byte per pixel is enough, and anything wider than 8 px is cut off.
     */
    public Bitmap renderGlyph(String glyph){
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(16);
        Bitmap b = Bitmap.createBitmap(8, 16, Bitmap.Config.ALPHA_8);
        Canvas c = new Canvas(b);
        c.drawText(glyph, 0, 12, p);
        return b;
    }
    public byte[] bitmapToBytes(Bitmap bitmap)
    {
        // getByteCount gives 128 bytes for the 8 x 16 ALPHA_8 glyph bitmap, and copyPixelsToBuffer
        // fills them row by row.
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }
    /**
     * Wires up the layout and touch handling, then calls bindButtons, so keys is filled before the
     * first layout pass fires the listener below.
     */
    private void setUpListeners(){
        keyboardFlipper = (KeyboardFlipper)findViewById(R.id.keyboardFlipper);
        keyboardFlipper.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // keys[19] is the first equals key and serves as the reference height.
                if(keys[19]==null)  return;
                int newHeight = keys[19].getHeight();
                standardHeight = newHeight;
                Log.i("keyboard", "Standard Height =  " + standardHeight);
                // Acts only when the zero key is off by more than 1 px. Setting the heights causes
                // another layout, and once the keys match this test fails, so the listener does
                // not keep relaying out. The number keyboard is made seven standard rows tall.
                if(Math.abs(keys[0].getHeight()-newHeight) > 1){
                    findViewById(R.id.keyboard_number).getLayoutParams().height = 7 * standardHeight;
                    for (int i = 0; i < fixedHeightKeys.length; i++) {
                        keys[fixedHeightKeys[i]].setHeight(standardHeight);
                    }
                    // After resizing, the number scroll is re-snapped to the end it was closer to;
                    // past half its height goes to the bottom. post defers the scroll until the
                    // new layout is done.
                    if (numberScroll.getScrollY() * 2 > numberScroll.getHeight()) {
                        numberScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                numberScroll.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                    else {
                        numberScroll.post(new Runnable() {
                            @Override
                            public void run() {
                                numberScroll.fullScroll(ScrollView.FOCUS_UP);
                            }
                        });
                    }
                }
            }
        });


        // The answer area doubles as a gesture pad. The touch state fields are static and shared
        // with the number scroll listener below, and returning false leaves scrolling to the
        // ScrollView.
        ansScroll = (ScrollView)findViewById(R.id.ansView);
        ansScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                double x1 = event.getX(0), y1 = event.getY(0);
                long tm = event.getEventTime();
                int action = event.getAction();
                switch (action){
                    // A second DOWN within 400 ms that lands within 1/16 of the view width in both
                    // x and y (50 px for an 800 px view) opens history with request 2.
                    // historyOpened stops a third quick tap from opening it again; any other DOWN
                    // clears it and starts a fresh gesture.
                    case MotionEvent.ACTION_DOWN:
                        // double tap opens the history
                        if(!swiped && !historyOpened && tm - lastTouchTime <= 400 && Math.abs(x1 - lastTouchX) * 16 <= ansScroll.getWidth() && Math.abs(y1 - lastTouchY) * 16 <= ansScroll.getWidth()){
                            historyOpened = true;
                            Intent intent = new Intent(MainActivity.instance, HistoryActivity.class);
                            startActivityForResult(intent, 2);
                            hintFlags |= 4;
                        }
                        else historyOpened = false;
                        swipeSteps = 0;
                        swiped = false;
                        lastTouchX = x1; lastTouchY = y1; lastTouchTime = tm;
                        break;
                    // A press held longer than 400 ms, without swiping or moving past the same
                    // tolerance, inserts "ans" and flashes the answer area.
                    case MotionEvent.ACTION_UP:
                        // long press and release inserts the last answer
                        if(!swiped && !historyOpened && tm - lastTouchTime > 400 && Math.abs(x1 - lastTouchX) * 16 <= ansScroll.getWidth() && Math.abs(y1 - lastTouchY) * 16 <= ansScroll.getWidth()){
                            insertText("ans");
                            ansFlashHandler.sendEmptyMessage(0);
                            refreshHighlight();
                        }
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;

                    // Horizontal movement is measured from the DOWN point, and each eighth of the
                    // view width is one cursor step, so width 800 and dx 250 gives round(2.5) = 3
                    // steps. Only the difference from steps already taken is applied. swipeSteps
                    // advances only when moveCursor succeeds, so at a text end the step is retried
                    // rather than recorded.
                    case MotionEvent.ACTION_MOVE:
                        // horizontal swipe moves the cursor
                        if (Math.abs(x1 - lastTouchX) > Math.abs(y1 - lastTouchY)) {
                            int totalStep = (int)Math.round((8 * (x1 - lastTouchX)) / ansScroll.getWidth());
                            if(totalStep != swipeSteps){
                                if(moveCursor(totalStep - swipeSteps)){
                                    refreshHighlight();
                                    swipeSteps = totalStep;
                                    swiped = true;
                                    hintFlags |= 0x10;
                                }
                            }
                        }
                }
                return false;
            }
        });

        // Tracks vertical velocity in px per ms between touch events, so that release can snap the
        // number keys to one end.
        numberScroll = (ScrollView)findViewById(R.id.keyboard_number_scroll);
        numberScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action){
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        double x1 = event.getX(0), y1 = event.getY(0);
                        long tm = event.getEventTime();
                        scrollVelocity = (y1 - lastTouchY) / (tm - lastTouchTime);
                        lastTouchX = x1; lastTouchY = y1; lastTouchTime = tm;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // snap to the top or bottom depending on position and velocity
                        double midY = numberScroll.getScrollY() - (double)numberScroll.getHeight() / 2;
                        if(100 * scrollVelocity < midY){
                            numberScroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    numberScroll.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                        }
                        else {
                            numberScroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    numberScroll.fullScroll(ScrollView.FOCUS_UP);
                                }
                            });
                        }
                        break;
                }
                return false;
            }
        });
        bindButtons();
    }

    /**
     * Looks up every key into keys and attaches click and long-click handlers. Slots follow pages
     * of 20: 18, 38 and 58 are backspace keys and 19, 39 and 59 equals keys, which breathHandler
     * and the layout listener rely on. Slots 60 to 68 hold the hex and radix keys, and 69 stays
     * empty.
     */
    private void bindButtons(){
        input = (EditText)findViewById(R.id.inputBox);
        answerView = (TextView)findViewById(R.id.ansBox);
        // Suppresses the system keyboard so that only the custom keys edit the field.
        disableSoftInput(input);
        keys = new Button[70];
        keys[0] =   (Button)findViewById(R.id.button_0);
        keys[1] =   (Button)findViewById(R.id.button_1);
        keys[2] =   (Button)findViewById(R.id.button_2);
        keys[3] =   (Button)findViewById(R.id.button_3);
        keys[4] =   (Button)findViewById(R.id.button_4);
        keys[5] =   (Button)findViewById(R.id.button_5);
        keys[6] =   (Button)findViewById(R.id.button_6);
        keys[7] =   (Button)findViewById(R.id.button_7);
        keys[8] =   (Button)findViewById(R.id.button_8);
        keys[9] =   (Button)findViewById(R.id.button_9);

        keys[10] =   (Button)findViewById(R.id.button_add);
        keys[11] =   (Button)findViewById(R.id.button_sub);
        keys[12] =   (Button)findViewById(R.id.button_mul);
        keys[13] =   (Button)findViewById(R.id.button_div);
        keys[14] =   (Button)findViewById(R.id.button_bra);
        keys[15] =   (Button)findViewById(R.id.button_sqrt);
        keys[16] =   (Button)findViewById(R.id.button_pow);
        keys[17] =   (Button)findViewById(R.id.button_dot);
        keys[18] =   (Button)findViewById(R.id.button_bs);
        keys[19] =   (Button)findViewById(R.id.button_eq);


        keys[60] =   (Button)findViewById(R.id.button_hexA);
        keys[61] =   (Button)findViewById(R.id.button_hexB);
        keys[62] =   (Button)findViewById(R.id.button_hexC);
        keys[63] =   (Button)findViewById(R.id.button_hexD);
        keys[64] =   (Button)findViewById(R.id.button_hexE);
        keys[65] =   (Button)findViewById(R.id.button_hexF);
        keys[66] =   (Button)findViewById(R.id.button_bin);
        keys[67] =   (Button)findViewById(R.id.button_oct);
        keys[68] =   (Button)findViewById(R.id.button_hex);

        keys[20] =   (Button)findViewById(R.id.button_e);
        keys[21] =   (Button)findViewById(R.id.button_pi);
        keys[22] =   (Button)findViewById(R.id.button_i);
        keys[23] =   (Button)findViewById(R.id.button_inf);
        keys[24] =   (Button)findViewById(R.id.button_conj);
        keys[25] =   (Button)findViewById(R.id.button_exp);
        keys[26] =   (Button)findViewById(R.id.button_ln);
        keys[27] =   (Button)findViewById(R.id.button_base);
        keys[28] =   (Button)findViewById(R.id.button_sin);
        keys[29] =   (Button)findViewById(R.id.button_cos);
        keys[30] =   (Button)findViewById(R.id.button_tan);
        keys[31] =   (Button)findViewById(R.id.button_re);
        keys[32] =   (Button)findViewById(R.id.button_im);
        keys[33] =   (Button)findViewById(R.id.button_asin);
        keys[34] =   (Button)findViewById(R.id.button_acos);
        keys[35] =   (Button)findViewById(R.id.button_atan);
        keys[36] =   (Button)findViewById(R.id.button_norm);
        keys[37] =   (Button)findViewById(R.id.button_arg);
        keys[38] =   (Button)findViewById(R.id.button_bs2);
        keys[39] =   (Button)findViewById(R.id.button_eq2);

        keys[40] =   (Button)findViewById(R.id.button_x);
        keys[41] =   (Button)findViewById(R.id.button_comma);
        keys[42] =   (Button)findViewById(R.id.button_eval);
        keys[43] =   (Button)findViewById(R.id.button_fzero);
        keys[44] =   (Button)findViewById(R.id.button_diff);
        keys[45] =   (Button)findViewById(R.id.button_integ);
        keys[46] =   (Button)findViewById(R.id.button_sum);
        keys[47] =   (Button)findViewById(R.id.button_limit);
        keys[48] =   (Button)findViewById(R.id.button_gamma);
        keys[49] =   (Button)findViewById(R.id.button_floor);
        keys[50] =   (Button)findViewById(R.id.button_deg);
        keys[51] =   (Button)findViewById(R.id.button_round);
        keys[52] =   (Button)findViewById(R.id.button_npr);
        keys[53] =   (Button)findViewById(R.id.button_ncr);
        keys[54] =   (Button)findViewById(R.id.button_color);
        keys[55] =   (Button)findViewById(R.id.button_reg);
        keys[56] =   (Button)findViewById(R.id.button_prec);
        keys[57] =   (Button)findViewById(R.id.button_rand);
        keys[58] =   (Button)findViewById(R.id.button_bs3);
        keys[59] =   (Button)findViewById(R.id.button_eq3);

        // Null slots, such as 69, are skipped.
        for(int i=0; i < keys.length; i++){
            if(keys[i] != null){
                keys[i].setOnClickListener(keyClickListener);
                keys[i].setSingleLine(true);
                // A long press on a backspace clears the input and sets hint bit 8.
                if(i % 20 == 18){
                    keys[i].setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            input.setText("");
                            input.setSelection(0);
                            hintFlags |= 8;
                            return true;
                        }
                    });
                }
                else if(i % 20 == 19){
                    keys[i].setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if(pendingCount > 0){
                                currentCalc.cancel();
                                Toast.makeText(MainActivity.this, "计算被取消", Toast.LENGTH_SHORT).show();
                            }
                            else{
                                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                                intent.putExtra("index", R.id.button_eq);
                                startActivityForResult(intent, 1);
                                hintFlags |= 1;
                            }
                            return true;
                        }
                    });
                }
                else    keys[i].setOnLongClickListener(new HelpLongClickListener(keys[i].getId()));
            }
        }
        // Tapping the field moves the cursor, so the group highlight is recomputed for the new
        // position.
        input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshHighlight();
            }
        });
    }

    /**
     * Uses request 1, so an expression chosen in help replaces the input through onActivityResult.
     */
    void openHelp(int id){
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtra("index", id);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getSupportActionBar() comes from the support base class. The bar is hidden only when it
        // returns non-null.
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        // The views must exist before setUpListeners looks them up. instance is set before
        // anything static uses it, and pendingCount is reset because, being static, it can outlive
        // an earlier activity.
        setContentView(R.layout.activity_main);
        instance = this;
        pendingCount = 0;
        setUpListeners();

        // A readInt result of -1 is treated as never stored, and the default is written back;
        // otherwise the stored value is applied to CalcState or the static fields.
        settings = new PreferenceStore(getSharedPreferences("calci_settings", Context.MODE_PRIVATE));
        int radix = settings.readInt("number_base");
        if(radix == -1)     settings.writeInt("number_base", CalcState.radix);
        else CalcState.setRadix(radix);
        int precision = settings.readInt("precision");
        if(precision == -1) settings.writeInt("precision", CalcState.smallDigits);
        else    CalcState.smallDigits = precision;
        highlightColor = settings.readInt("color");
        if(highlightColor == -1){
            highlightColor = defaultColor;
            settings.writeInt("color", defaultColor);
        }
        backgroundImage = settings.readInt("background_image");
        if(backgroundImage == -1){
            backgroundImage = 0;
            settings.writeInt("background_image", 0);
        }
        hintFlags = settings.readInt("hint");
        if(hintFlags == -1){
            hintFlags = 0;
            settings.writeInt("hint", 0);
        }
        Log.i("Experience", "now tag = " + hintFlags);
        // A stored value of another type falls back to an empty list, and so does a missing one
        // (null).
        try{
            history = (LinkedList<ExpressionRecord>)settings.readObject("history");
        }catch(ClassCastException e){
            history = new LinkedList<>();
        }
        if(history == null) history = new LinkedList<ExpressionRecord>();

        // Runs last, since it only renders glyphs and does not need the settings.
        detectSubscriptSupport();
    }
    /**
     * instance is refreshed on each focus gain. On the first gain the layout has been measured, so
     * the background can be scaled to it; the hint rotation starts then too, unless all five hint
     * bits are set.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        if(hasFocus){
            instance = MainActivity.this;
            if(!focusHandled){
                focusHandled = true;
                if(backgroundImage == 1)    applyBackground(R.drawable.bg01);
                else                        applyBackground(0);
                if((hintFlags & 31) != 31){
                    hintRotator = new HintRotator();
                    new Thread(hintRotator).start();
                }
            }
        }
    }
    /**
     * Saves the same values as onPause and onBackPressed, and also stops the hint thread so that
     * it stops posting ticks.
     */
    @Override
    protected void onDestroy(){
        settings.writeObject("history", history);
        settings.writeInt("hint", hintFlags);
        settings.writeInt("color", highlightColor);
        settings.writeInt("precision", CalcState.smallDigits);
        settings.writeInt("number_base", CalcState.radix);
        if(hintRotator != null)     hintRotator.stop();
        super.onDestroy();
    }
    @Override
    public void onPause(){
        // onPause runs on every departure from the screen, including opening help or history, so
        // the values are saved each time.
        settings.writeObject("history", history);
        settings.writeInt("hint", hintFlags);
        settings.writeInt("color", highlightColor);
        settings.writeInt("precision", CalcState.smallDigits);
        settings.writeInt("number_base", CalcState.radix);
        super.onPause();
    }
    @Override
    public void onBackPressed(){
        // The settings are written before super, which may finish the activity.
        settings.writeObject("history", history);
        settings.writeInt("hint", hintFlags);
        settings.writeInt("color", highlightColor);
        settings.writeInt("precision", CalcState.smallDigits);
        settings.writeInt("number_base", CalcState.radix);
        super.onBackPressed();
    }

    /**
     * Hides any keyboard already shown, then turns off show-on-focus through reflection. Before
     * Ice Cream Sandwich, or when the method is missing, the input type is set to TYPE_NULL
     * instead; other reflection failures are only logged.
     */
    public void disableSoftInput(EditText input) {
        InputMethodManager imm =(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

        int currentapiVersion = Build.VERSION.SDK_INT;
        String methodName = null;
        if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) {
            methodName = "setShowSoftInputOnFocus";
        } else if (currentapiVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            methodName = "setSoftInputShownOnFocus";
        }
        if (methodName == null) {
            input.setInputType(InputType.TYPE_NULL);
        } else {
            try {
                Method setShowSoftInputOnFocus = EditText.class.getMethod(methodName, boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(input, false);
            } catch (NoSuchMethodException e) {
                input.setInputType(InputType.TYPE_NULL);
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Message what values: 0 ends a calculation with no result line, 1 ends it with a final line,
     * and 2 is an info line. The text colour is reset to opaque black each time, which undoes any
     * hint fade alpha.
     */
    void handleOutput(final Message msg){
        String info = msg.getData().getString("info");
        answerView.setTextColor(Color.BLACK);
        switch (msg.what){
            case 0:
                // Both 0 and 1 lower pendingCount, which ends BreathLoop's pulsing once none
                // remain; outputCount resets for the next run.
                pendingCount --;
                outputCount = 0;
                break;
            case 1:
                answerView.append(info + "\n");
                String s1 = msg.getData().getString("expression");
                // Only runs with a non-empty expression enter history, newest first.
                if(s1 != null && !s1.equals("")) {
                    history.add(0, new ExpressionRecord(s1, info));
                    Log.d("output Handler", "text");
                }
                pendingCount --;
                outputCount = 0;
                break;
            case 2:
                String line = info + "\n";
                SpannableString span = new SpannableString(line);
                // Info lines are drawn at 70% size in the highlight colour.
                span.setSpan(new RelativeSizeSpan(0.70f), 0, line.length(), 0);
                span.setSpan(new ForegroundColorSpan(highlightColor), 0, line.length(), 0);
                // Only the first info line of a run may highlight the input, and only while the
                // input still matches the expression being calculated, so start and end still
                // index the right characters.
                if(outputCount == 0) {
                    String str = input.getText().toString();
                    if(currentCalc.expression.equals(str))  highlightRange(msg.getData().getInt("start"), msg.getData().getInt("end"));
                }
                outputCount++;
                answerView.append(span);
                break;
        }
    }
    /**
     * Number of info lines received since the last what-0 or what-1 message.
     */
    private int outputCount = 0;
    /**
     * Created with the activity on the main thread, so BreathLoop's messages are handled there.
     * Each message fades the three equals keys (19, 39, 59) in a highlight-colour background from
     * alpha 0 to 255 over 750 ms and back, 1.5 s in all, so the 1600 ms tick leaves a short gap
     * between pulses.
     */
    Handler breathHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            final int duration = 750;
            for(int k = 19; k < 60; k += 20) {
                keys[k].getBackground().setAlpha(0);
                keys[k].setBackgroundColor(highlightColor);
            }
            final ValueAnimator animator = ValueAnimator.ofInt(0, 255);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    for(int k = 19; k < 60; k += 20){
                        keys[k].getBackground().setAlpha((Integer)animation.getAnimatedValue());
                    }
                }
            });
            animator.setDuration(duration);
            animator.setRepeatCount(1);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }
    };
    /**
     * Worker that posts one pulse every 1.6 s while calculations are pending and it has not been
     * stopped; running is volatile because stop is called from the UI thread.
     */
    class BreathLoop implements Runnable{
        volatile boolean running = false;
        void stop(){
            running = false;
        }
        @Override
        public void run() {
            running = true;
            try {
                while (pendingCount > 0 && running) {
                    Log.i("Breath Handler", "Send Message");
                    breathHandler.sendEmptyMessage(0);
                    Thread.sleep(1600);
                }
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Hint fade state: the last alpha value and the sign of the last non-zero change, used to find
     * the bottom of each fade.
     */
    int lastAlpha = 64;
    int lastAlphaDelta = 0;
    int hintIndex = 0;
    /**
     * Static gesture state shared by the answer and number scroll listeners.
     */
    static double lastTouchX = -1, lastTouchY = -1;
    static long lastTouchTime = 0;
    static double scrollVelocity = 0;
    static boolean historyOpened = false;
    static boolean swiped = false;
    static int swipeSteps = 0;



    /**
     * Ten hints that hintHandler shows in order, wrapping back to the first.
     */
    static final String[] hintTexts = {"欢迎使用Calci ~", "有疑问？先长按 = 键试试吧", "在键盘上左右滑动切换功能", "< 在此区域左右滑动移动光标 >", "长按此处并松开以使用上一结果 (ans)", "双击这里可以查看历史计算", "长按 << 键可以清空输入", "计算耗时太长？长按 = 键中断", "在输入框长按以选择·复制·粘贴", "长按任何键得到对应帮助！"};
    /**
     * Fades from alpha 64 to 0; the reverse repeat fades back to 64.
     */
    ValueAnimator hintAnimator = ValueAnimator.ofInt(64, 0);

    /**
     * Returns whether the cursor moved. A step of 0, or one ending outside 0 to the text length,
     * leaves the cursor in place and returns false.
     */
    boolean moveCursor(int step){
        boolean moved = false;
        if(step != 0){
            int position = input.getSelectionStart();
            String s = input.getText().toString();
            int next = position + step;
            if(next >= 0 && next <= s.length()){
                input.setSelection(next);
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Removes the character before the cursor; at position 0 nothing happens.
     */
    void deleteChar(){
        int position = input.getSelectionStart();
        if(position != 0){
            String s = input.getText().toString();
            String result = s.substring(0, position - 1) + s.substring(position, s.length());
            input.setText(result);
            input.setSelection(position - 1);
        }
    }

    /**
     * Worker that posts a hint tick every 4 s until stopped.
     */
    class HintRotator implements Runnable{
        private volatile boolean running = false;

        /**
         * Nulling hintAnimator turns any tick already queued in hintHandler into a no-op.
         */
        void stop(){
            if(hintAnimator != null){
                hintAnimator.cancel();
                hintAnimator = null;
            }
            running = false;
        }
        @Override
        public void run() {
            running = true;
            try{
                while(running) {
                    hintHandler.sendEmptyMessage(0);
                    Thread.sleep(4000);
                }
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Created on the main thread; each tick runs one 1.5 s fade out and back in on the answer
     * view's text colour.
     */
    Handler hintHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(hintAnimator != null){
                // Each 4 s tick replaces the previous tick's listener.
                hintAnimator.removeAllUpdateListeners();
                hintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int i = (int) animation.getAnimatedValue();
                        answerView.setTextColor(Color.argb(i, 0, 0, 0));
                        // The text is swapped at the turn from falling to rising alpha, while it
                        // is invisible. With values 40, 10, 0, 0, 12, the zero change keeps
                        // lastAlphaDelta at -10, so at 12 the sign flips and the next hint is set.
                        int delta = i - lastAlpha;
                        // switch to the next hint when the fade turns back in
                        if(lastAlphaDelta < 0 && delta > 0){
                            answerView.setText(hintTexts[hintIndex]);
                            hintIndex ++;
                            if(hintIndex >= hintTexts.length)   hintIndex = 0;
                        }
                        lastAlpha = i;
                        if(delta != 0)  lastAlphaDelta = delta;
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
     * One-shot 400 ms ramp of the answer area background from transparent to alpha-32 black,
     * marking the "ans" insert; with no reverse it stays at 32.
     */
    Handler ansFlashHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            ValueAnimator animator = ValueAnimator.ofInt(0, 32);
            final FrameLayout l = (FrameLayout)findViewById(R.id.ansLayout);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    int alpha = (int)animation.getAnimatedValue();
                    l.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
                }
            });
            animator.setDuration(400);
            animator.setRepeatCount(0);
            animator.setInterpolator(new LinearInterpolator());
            animator.start();
        }
    };

    /**
     * Holds the key's view id and passes it to openHelp as the help index.
     */
    class HelpLongClickListener implements View.OnLongClickListener{
        int helpIndex;
        public HelpLongClickListener(int index){
            helpIndex = index;
            Log.d("HelpListener", "INDEX = " + helpIndex);
        }
        @Override
        public boolean onLongClick(View v) {
            openHelp(helpIndex);
            return true;
        }
    }

    /**
     * Runs on an equals press. The hint rotation stops for good because the field is nulled, and
     * pendingCount rises before any cancel. A calculation still running is cancelled with a toast,
     * the answer view is cleared, and a fresh Calculator and MessageFilter are made for this text.
     */
    private void startCalculation(){
        if(hintRotator != null){
            hintRotator.stop();
            hintRotator = null;
        }
        pendingCount ++;
        if(currentCalc != null && currentCalc.running){
            currentCalc.cancel();
            Toast.makeText(this, "上一个计算被取消", Toast.LENGTH_SHORT).show();
        }
        String expression = input.getText().toString();
        answerView.setText("");
        currentCalc = new Calculator(expression);
        messageFilter = new MessageFilter();
        // If the expression's first character does not render, or the text starts with "~~", radix
        // I/O switches to "~" notation and an info line goes through the new filter's handler with
        // range 0 to 1.
        if(expression.length() > 0){
            char ch = expression.charAt(0);
            boolean supported = isGlyphSupported(ch);
            Log.i("expression", "glyph " + ch + " supported=" + supported);
            if(!supported || expression.startsWith("~~")){      //基数输出不可用
                subscriptSupported = false;
                Message msg = new Message();
                msg.what = 2;
                Bundle data = new Bundle();
                data.putString("info", "Setting:: Start Compatible Radix IO Mode");
                data.putInt("start", 0);
                data.putInt("end", 1);
                msg.setData(data);
                this.messageFilter.handler.sendMessage(msg);
            }
        }
        new Thread(new ResultSender(currentCalc)).start();
    }
}
