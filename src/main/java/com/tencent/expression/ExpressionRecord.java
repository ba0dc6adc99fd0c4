/*
 * An immutable pair of an expression and the result text it gave; HistoryActivity reads both
 * fields directly.
 */
package com.tencent.expression;

import java.io.Serializable;

/** One history entry: an evaluated expression and its result. */
public class ExpressionRecord implements Serializable {
    final String expression;
    final String result;

    public ExpressionRecord(String expression, String result) {
        this.expression = expression;
        this.result = result;
    }
}
