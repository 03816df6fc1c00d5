/*
 * A TextView, inflated from XML, that switches to the myriad.ttf font from assets; if the font
 * fails to load, the error is ignored and the default typeface stays.
 */
package gr.dalmebex.huaweinewyear17.structures;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewApp extends AppCompatTextView {
    public TextViewApp(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTypeface(context);
    }

    private void applyTypeface(Context context) {
        try {
            // Each instance builds its own Typeface from the asset.
            Typeface tf = Typeface.createFromAsset(context.getAssets(), "myriad.ttf");
            setTypeface(tf);
        } catch (Exception ignored) { }
    }
}
