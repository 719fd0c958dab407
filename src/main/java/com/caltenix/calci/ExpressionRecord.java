/*
 * Holds one calculation as its expression text and result string, and is Serializable so it can
 * pass through Java object serialization such as PreferenceStore's.
 */
package com.caltenix.calci;

import java.io.Serializable;

/**
 *  Store the history of calculation
 */

class ExpressionRecord implements Serializable{
    String text;
    String result;

    ExpressionRecord(String text, String result){
        this.text = text;
        this.result = result;
    }

    @Override
    public String toString() {
        return "ExpressionRecord{" +
                "text='" + text + '\'' +
                ",result='" + result + '\'' +
                '}';
    }
}
