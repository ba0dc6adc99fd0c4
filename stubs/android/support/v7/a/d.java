// Stand-in for the support library's activity base class, kept under the short name that a shrunk
// build gives it: a plain Activity whose e() wraps the window's action bar (null where there is none).
package android.support.v7.a;

import android.app.ActionBar;
import android.app.Activity;

public class d extends Activity {
    public a e() {
        final ActionBar bar = getActionBar();
        return bar == null ? null : new a() {
            @Override
            public void b() {
                bar.hide();
            }
        };
    }
}
