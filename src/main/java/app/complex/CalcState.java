/*
 * Holds one calculation result: a Complex with error code 0, or a nonzero code with a NaN value.
 * Its static radix and digit counts drive Complex formatting, and setValue and sendStep return
 * this for chaining.
 */
package app.complex;

import static java.lang.Math.floor;
import static java.lang.Math.log;

import android.os.Bundle;
import android.os.Message;

import com.caltenix.calci.MainActivity;

public class CalcState {
    public int errorCode;
    public Complex value;

    public static int smallDigits;
    public static int radix;
    public static int doubleDigits;

    static{
        smallDigits = 10;
        radix = 10;
        doubleDigits = 15;
    }

    /**
     * Codes below -1 also notify the background handler; only code 0, a computed value, is
     * valid.
     */
    public CalcState(int code){
        if (code < -1){
            MainActivity.backgroundHandler.sendEmptyMessage(code);
        }

        errorCode = code;
        value = new Complex(Double.NaN, Double.NaN);
    }

    public CalcState(Complex z){
        value = z;
        errorCode = 0;
    }

    /**
     * Digit counts scale with the radix: for r = 10, floor(35·0.30103) = 10 and floor(52·0.30103)
     * = 15, matching the static defaults; for r = 16 they become 8 and 13.
     */
    public static void setRadix(int r) {
        radix = r;
        smallDigits = (int) floor(35 * log(2) / log(r));
        doubleDigits = (int) floor(52 * log(2) / log(r));
    }

    public CalcState setValue(Complex z){
        value = z;
        return this;
    }

    /**
     * Posts the topic and info text with a start/end range to the activity's handler as message 2.
     */
    public CalcState sendStep(String topic, String info, int begin, int end){
        Message msg = new Message();
        msg.what = 2;

        Bundle data = new Bundle();
        data.putString("info", topic + ":: " + info);

        data.putInt("start", begin);
        data.putInt("end", end);

        msg.setData(data);

        MainActivity.instance.messageFilter.handler.sendMessage(msg);
        return this;
    }

    boolean isValid(){
        return errorCode == 0;
    }
}
