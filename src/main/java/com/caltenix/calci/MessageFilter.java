/*
 * Forwards Handler messages to MainActivity.instance.handleOutput and throttles debug messages,
 * those with what 2, by their text. Each debug text is forwarded only the first time it is seen.
 * After 100 distinct texts, one notice message is sent in place of the next new text, and every
 * debug message after that is dropped. Messages with any other what value pass through unfiltered.
 */
package com.caltenix.calci;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Limit the number of debug messages to 100
 *
 */


public class MessageFilter {

    private List<String> messages = new ArrayList<>();
    private int count = 0;

    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * constructs the filter.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // Output debug information
                case 2:
                    String newOutput = msg.getData().getString("info");

                    if(count<=100) {
                        if (!messages.contains(newOutput)) {

                            // Trace: new texts pass while count is 0 to 99. The 101st new text
                            // arrives at count 100 and is swapped for this notice, count becomes
                            // 101, and the outer test then rejects everything later.
                            if (count == 100) {
                                msg = new Message();
                                msg.what = 2;

                                Bundle data = new Bundle();
                                data.putString("info", "MessageFilter:: Over 100 messages. The following will be discarded.");
                                data.putInt("start", -1);
                                data.putInt("end", -1);
                                msg.setData(data);
                            }

                            count++;
                            messages.add(newOutput);
                            MainActivity.instance.handleOutput(msg);
                        }
                    } else {
                        // Returning here also skips super.handleMessage, unlike the duplicate
                        // case, which breaks out.
                        return;
                    }
                    break;

                default:
                    MainActivity.instance.handleOutput(msg);
                    break;
            }

            super.handleMessage(msg);
        }
    };

    MessageFilter() {
    }
}
