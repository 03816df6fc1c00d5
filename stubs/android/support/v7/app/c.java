// Stand-in for the support library's shrunk activity base class (android.support.v7.app.c), which
// no registry serves: a plain platform Activity.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {
}
