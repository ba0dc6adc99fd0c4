/*
 * Lists MainActivity.history as expression and result lines and returns the tapped expression to
 * the caller. Rows are built once in history order, so a list position is also a history index,
 * which the click handler uses to look the entry up again.
 */
package com.tencent.expression;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MainActivity.history, newest first. A tapped entry returns its expression as "expression".
 */
public class HistoryActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (ExpressionRecord record : MainActivity.history) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("expression", record.expression);
            row.put("result", record.result);
            rows.add(row);
        }
        ListView list = new ListView(this);
        // SimpleAdapter puts each row's expression and result keys on the two text lines of the
        // platform layout.
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"expression", "result"}, new int[]{android.R.id.text1, android.R.id.text2}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads history again at tap time, so its order must not change while this screen
                // is open.
                setResult(RESULT_OK, new Intent().putExtra("expression", MainActivity.history.get(position).expression));
                finish();
            }
        });
        setContentView(list);
    }
}
