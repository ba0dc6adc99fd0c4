/*
 * Shows the help list for one calculator key and can hand an example back to the caller. onCreate
 * turns the view id in the launching Intent into its resource entry name, folds the digit and
 * hex-digit keys onto shared names, and loads the string array of that name into a plain list.
 * Tapping the first item does nothing; tapping any later one finishes with RESULT_OK and that
 * example's text.
 */
package com.tencent.expression;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The help of the key whose view id is the extra "index": the string-array named after the key
 * (the digits share one, and so do the hex digits), its description first, then examples. A
 * tapped example returns as "expression".
 */
public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without an "index" extra, the equals key's help is shown.
        String name = getResources().getResourceEntryName(getIntent().getIntExtra("index", R.id.button_eq));
        // e.g. button_7 becomes button_digit, and button_hexC becomes button_hex_digit.
        if (name.matches("button_\\d")) name = "button_digit";
        else if (name.matches("button_hex[A-F]")) name = "button_hex_digit";
        // final so the click listener can read it.
        final String[] help = getResources().getStringArray(getResources().getIdentifier(name, "array", getPackageName()));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, help));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) return;
                setResult(RESULT_OK, new Intent().putExtra("expression", help[position]));
                finish();
            }
        });
        setContentView(list);
    }
}
