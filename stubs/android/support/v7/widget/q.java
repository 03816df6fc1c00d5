// Stand-in for the support library's shrunk image view class (android.support.v7.widget.q), which
// no registry serves: a plain platform ImageView.
package android.support.v7.widget;

import android.content.Context;
import android.widget.ImageView;

public class q extends ImageView {
    public q(Context context) {
        super(context);
    }
}
