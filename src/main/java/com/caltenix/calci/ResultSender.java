/*
 * Runs one calculator evaluation as a Runnable and posts the outcome through MainActivity's
 * message filter handler. The message has what 1 on success and 0 otherwise, with the result
 * value's text and the expression in its bundle.
 */
package com.caltenix.calci;

import android.os.Bundle;
import android.os.Message;
import app.complex.CalcState;
import app.complex.Calculator;

public class ResultSender implements Runnable{

    private Calculator calculator;

    ResultSender(Calculator calculator){
        this.calculator = calculator;
    }

    @Override
    public void run() {
        CalcState retValue = calculator.evaluate();

        // Send result to ui thread
        Message message = new Message();
        if (calculator.success) {
            message.what = 1;
        } else {
            message.what = 0;
        }

        // The success flag is read before reset(); the expression put in the bundle is read after
        // it.
        calculator.reset();

        Bundle data = new Bundle();
        data.putString("info", retValue.value.toString());
        data.putString("expression", calculator.expression);
        message.setData(data);

        // Codes 1 and 0 take the filter's default branch and reach handleOutput unthrottled, on
        // the handler's looper thread.
        MainActivity.instance.messageFilter.handler.sendMessage(message);
    }
}
