/*
 * Turns one evaluation into Handler messages whose Bundle carries text. Message 1 holds the info
 * and expression keys. Message 2 holds info plus the start and end of the characters it concerns.
 */
package com.tencent.expression;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import calc.Calculator;

/**
 * Evaluates on a worker thread and reports to the evaluator that was current when it was made:
 * a result (1), or info lines (2) followed by Done (0).
 */
public class ResultNotifier implements Runnable {
    private final Calculator expression;
    private final Handler handler;

    public ResultNotifier(Calculator expression) {
        this.expression = expression;
        // The handler is taken when the object is built, so later messages go to it even if the
        // activity's evaluator changes before run.
        handler = MainActivity.instance.evaluator.handler;
    }

    @Override
    public void run() {
        try {
            String info = expression.evaluate();
            if (!expression.setting) {
                Message message = handler.obtainMessage(1);
                message.getData().putString("info", info);
                message.getData().putString("expression", expression.text);
                handler.sendMessage(message);
                // Returning here skips the what-0 message, so a plain result is never followed by
                // Done.
                return;
            }
            // A setting's info spans the whole text: for "prec(10)" that is 0 to 7.
            sendInfo(info, 0, expression.text.length() - 1);
        } catch (Calculator.CalcException e) {
            // A cancelled run has no message: it only ends
            if (e.getMessage() != null) sendInfo(e.getMessage(), e.start, e.end);
        }
        handler.sendEmptyMessage(0);
    }

    private void sendInfo(String info, int start, int end) {
        Message message = handler.obtainMessage(2);
        Bundle data = message.getData();
        data.putString("info", info);
        data.putInt("start", start);
        data.putInt("end", end);
        handler.sendMessage(message);
    }
}
