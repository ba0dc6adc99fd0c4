// Stand-in for the support library's action bar, under its shrunk name: b() hides the bar.
package android.support.v7.a;

public abstract class a {
    public abstract void b();
}
