// Stand-in for the support library's shrunk edit text class (android.support.v7.widget.m), which no
// registry serves: a plain platform EditText.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class m extends EditText {
    public m(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
