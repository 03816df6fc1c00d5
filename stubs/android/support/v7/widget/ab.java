// Stand-in for the support library's shrunk text view class (android.support.v7.widget.ab), which
// no registry serves: a plain platform TextView.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ab extends TextView {
    public ab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
