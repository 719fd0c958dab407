/*
 * Shows help for one calculator key. The caller passes a view id as the "index" extra, onCreate
 * maps it to an XML resource, and a pull parser turns that resource's title, text and example tags
 * into the heading and a column of TextViews. Tapping an example hands its expression back to the
 * caller as the result and closes the screen. The static density set here also feeds dpToPx, which
 * HistoryActivity calls too. When the id is R.id.ansView, no XML is read and only a blank spacer
 * line is shown.
 */
package com.caltenix.calci;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

public class HelpActivity extends AppCompatActivity {

    /**
     * Display density used by dpToPx. It stays 1.0 until onCreate here copies it from the display
     * metrics, so calls made before any HelpActivity has been created scale by 1.
     */
    static float density = 1.0F;

    /**
     * Converts dp to pixels, adding 0.5 before the int cast to round to nearest: at density 2.75,
     * 10dp gives 0.5 + 27.5 = 28.
     */
    static int dpToPx(float dp) {
        return (int) (.5F + density*dp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Must be requested before setContentView takes effect; the support action bar is hidden
        // as well.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(getSupportActionBar()!=null) getSupportActionBar().hide();

        setContentView(R.layout.activity_help);

        // Set before the first dpToPx call below, so the margin uses this screen's density.
        density = this.getResources().getDisplayMetrics().density;

        Bundle extras = getIntent().getExtras();
        // Id of the key the help is for, matched against R.id values in the switch below.
        int index = extras.getInt("index");

        TextView titleView = (TextView) findViewById(R.id.title);
        LinearLayout helpBlock = (LinearLayout)findViewById(R.id.helptext);

        // Select content file

        int id = R.xml.global;

        // Any id without a case, including ansView, keeps the global help resource; keys that
        // share one page fall through to a single assignment.
        switch (index) {

            case R.id.button_0:
            case R.id.button_1:
            case R.id.button_2:
            case R.id.button_3:
            case R.id.button_4:
            case R.id.button_5:
            case R.id.button_6:
            case R.id.button_7:
            case R.id.button_8:
            case R.id.button_9: id = R.xml.number; break;

            case R.id.button_hexA:
            case R.id.button_hexB:
            case R.id.button_hexC:
            case R.id.button_hexD:
            case R.id.button_hexE:
            case R.id.button_hexF: id = R.xml.hexnum; break;

            case R.id.button_bra: id = R.xml.bracket; break;

            case R.id.button_add: id = R.xml.add; break;
            case R.id.button_sub: id = R.xml.sub; break;
            case R.id.button_mul: id = R.xml.mul; break;
            case R.id.button_div: id = R.xml.div; break;

            case R.id.button_dot: id = R.xml.dot; break;
            case R.id.button_i: id = R.xml.i; break;

            case R.id.button_e: id = R.xml.e; break;
            case R.id.button_pi: id = R.xml.pi; break;
            case R.id.button_inf: id = R.xml.inf; break;

            case R.id.button_sqrt: id = R.xml.sqrt; break;
            case R.id.button_pow: id = R.xml.power; break;
            case R.id.button_exp: id = R.xml.exp; break;
            case R.id.button_ln: id = R.xml.ln; break;

            case R.id.button_deg: id = R.xml.deg; break;

            case R.id.button_sin: id = R.xml.sin; break;
            case R.id.button_cos: id = R.xml.cos; break;
            case R.id.button_tan: id = R.xml.tan; break;

            case R.id.button_asin: id = R.xml.arcsin; break;
            case R.id.button_acos: id= R.xml.arccos; break;
            case R.id.button_atan: id = R.xml.arctan; break;

            case R.id.button_re: id = R.xml.re; break;
            case R.id.button_im: id = R.xml.im; break;
            case R.id.button_conj: id = R.xml.conj; break;
            case R.id.button_norm: id = R.xml.norm; break;
            case R.id.button_arg: id = R.xml.arg; break;

            case R.id.button_hex:
            case R.id.button_bin:
            // Base-prefix help comes in two variants, picked by whether MainActivity reports
            // subscript support.
            case R.id.button_oct:   id = MainActivity.subscriptSupported ? R.xml.basechar : R.xml.basechar_compat; break;

            case R.id.button_x: id = R.xml.x; break;

            case R.id.button_eval: id = R.xml.eval; break;
            case R.id.button_fzero: id = R.xml.fzero; break;

            case R.id.button_diff: id = R.xml.diff; break;
            case R.id.button_integ: id = R.xml.integ; break;
            case R.id.button_sum: id = R.xml.sum; break;
            case R.id.button_limit: id = R.xml.limit; break;

            case R.id.button_gamma: id = R.xml.gamma; break;
            case R.id.button_floor: id = R.xml.floor; break;
            case R.id.button_round: id = R.xml.round; break;

            case R.id.button_rand: id = R.xml.rand; break;
            case R.id.button_npr: id = R.xml.perm; break;
            case R.id.button_ncr: id = R.xml.comb; break;

            case R.id.button_comma:
                id = R.xml.comma;
                break;

            case R.id.button_color:
                id = R.xml.color;
                break;

            case R.id.button_base:
                id = R.xml.baseoutput;
                break;

            case R.id.button_prec:
                id = R.xml.prec;
                break;

            case R.id.button_reg:
                id = R.xml.memory;
                break;
        }

        XmlResourceParser xpp = getResources().getXml(id);

        int margin = dpToPx(10);

        // Every view below gets this 10dp bottom margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, margin);

        try {

            // For the answer view no XML is walked, so only the spacer below is added.
            if(index!=R.id.ansView) {
                // Walks parser events to the end of the document; only start tags are acted on,
                // and any tag name other than the three below is ignored.
                while (xpp.getEventType() != XmlPullParser.END_DOCUMENT) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        String tag = xpp.getName();

                        if (tag.equals("example")) {
                            // The attribute holds the expression returned on tap, which can differ
                            // from the visible text read next.
                            String code = xpp.getAttributeValue(null, "expression");

                            TextView textView = new TextView(this);
                            // nextText reads the element's text and leaves the parser on its end
                            // tag, so the next() at the loop's end moves past it.
                            textView.setText(xpp.nextText());
                            textView.setOnClickListener(new ExpressionClickListener(code));
                            textView.setTextSize(18);
                            textView.setBackgroundColor(Color.parseColor("#D0D0D0"));
                            textView.setLayoutParams(params);

                            helpBlock.addView(textView);
                        }

                        if (tag.equals("title")) {
                            String en = xpp.getAttributeValue(null, "en");
                            // Element text becomes the main heading and the en attribute a smaller
                            // grey suffix; a later title tag replaces an earlier one.
                            String zh = xpp.nextText();

                            SpannableString zhText = new SpannableString(zh);
                            SpannableString enText = new SpannableString(" (" + en + ")");
                            // Span covers the whole suffix: two characters for the space and
                            // opening bracket, the name, and one for the closing bracket, so for
                            // "add" it spans 0 to 6.
                            enText.setSpan(new RelativeSizeSpan(0.7f), 0, en.length() + 3, 0);
                            enText.setSpan(new ForegroundColorSpan(Color.parseColor("#A0A0A0")), 0, en.length() + 3, 0);

                            titleView.setText(zhText);
                            titleView.append(enText);
                        }

                        if (tag.equals("text")) {
                            TextView textView = new TextView(this);
                            textView.setText(xpp.nextText());
                            textView.setTextSize(18);
                            textView.setLayoutParams(params);

                            helpBlock.addView(textView);
                        }
                    }
                    xpp.next();
                }
            }

            // Add empty line for spacing
            {
                // Reached after the parse loop or directly for ansView; an exception thrown while
                // parsing skips this spacer.
                TextView textView = new TextView(this);
                textView.setText(" ");
                textView.setTextSize(18);
                textView.setLayoutParams(params);

                helpBlock.addView(textView);
            }

        }

        catch (Exception e) {
            // A parse or resource failure is only logged, leaving whatever views were added before
            // it.
            e.printStackTrace();
        }
    }

    /**
     * Returns the stored expression as the "expression" extra with RESULT_OK and closes this
     * screen.
     */
    private class ExpressionClickListener implements View.OnClickListener{
        String expression;

        ExpressionClickListener(String expression) {
            this.expression = expression;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent();
            intent.putExtra("expression", expression);

            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
