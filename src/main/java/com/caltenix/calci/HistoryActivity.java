/*
 * Lists the shared calculation history in MainActivity.history as pairs of lines: the expression,
 * then its larger, highlighted result. Tapping either line returns that string to the caller as
 * the "expression" extra with RESULT_OK and closes the screen. The clear action empties the shared
 * list itself, removes the rows and closes without setting a result, so the caller receives
 * RESULT_CANCELED.
 */
package com.caltenix.calci;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if(getSupportActionBar()!=null) getSupportActionBar().hide();

        setContentView(R.layout.activity_history);

        TextView titleView = (TextView) findViewById(R.id.titleHistory);

        TextView cleanHistoryText = (TextView) findViewById(R.id.cleanHistoryText);

        final LinearLayout historyBlock = (LinearLayout)findViewById(R.id.historyBlock);

        // Scales by HelpActivity.density, which is 1.0 until a HelpActivity has set it.
        int margin = HelpActivity.dpToPx(10);

        // Expression lines get no margin so each sits tight against its result; results get twice
        // the 10dp margin below to separate entries.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,0, 0);

        LinearLayout.LayoutParams paramsResult = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsResult.setMargins(0,0,0, margin*2);

        // Heading built like HelpActivity's title: the escaped main string plus a smaller grey "
        // (History)" suffix, whose span length is the word plus three bracket and space
        // characters.
        SpannableString zhText = new SpannableString("\u5386\u53f2\u8ba1\u7b97");
        SpannableString enText = new SpannableString(" (" + "History" + ")");
        enText.setSpan(new RelativeSizeSpan(0.7f), 0, "History".length() + 3, 0);
        enText.setSpan(new ForegroundColorSpan(Color.parseColor("#A0A0A0")), 0, "History".length() + 3, 0);

        titleView.setText(zhText);
        titleView.append(enText);

        cleanHistoryText.setText("\u6e05\u9664");
        cleanHistoryText.setTextColor(MainActivity.highlightColor);
        cleanHistoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the list object MainActivity holds, so the history is gone for the caller
                // too, not just on this screen.
                MainActivity.history.clear();

                LinearLayout historyBlock = (LinearLayout)findViewById(R.id.historyBlock);

                int count = historyBlock.getChildCount();
                // Removes children from the last index backwards, re-reading the count each time
                // until it reaches zero.
                while (count > 0) { historyBlock.removeViewAt(count-1); count = historyBlock.getChildCount(); }

                finish();
            }
        });

        // Entries are shown in list order, two views per record.
        for(int i=0;i<MainActivity.history.size();i++) {
            String expression = MainActivity.history.get(i).text;
            String result = MainActivity.history.get(i).result;

            Log.i("History","Get History " + result);

            TextView textView = new TextView(this);
            textView.setText(expression);
            textView.setOnClickListener(new ExpressionClickListener(expression));
            textView.setTextSize(20);
            textView.setLayoutParams(params);

            historyBlock.addView(textView);

            textView = new TextView(this);
            textView.setText(result);
            // The result string is handed back the same way as an expression, so it can be reused
            // as input.
            textView.setOnClickListener(new ExpressionClickListener(result));
            textView.setTextSize(26);
            textView.setTextColor(MainActivity.highlightColor);
            textView.setLayoutParams(paramsResult);

            historyBlock.addView(textView);
        }
    }

    /**
     * Returns the given string as the "expression" extra with RESULT_OK and finishes this screen.
     */
    class ExpressionClickListener implements View.OnClickListener{
        String expression;

        public ExpressionClickListener(String expression) {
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
