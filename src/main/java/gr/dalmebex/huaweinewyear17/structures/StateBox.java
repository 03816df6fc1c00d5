/*
 * A square image tile with four states, each shown as a background color from resources. open()
 * sets OPENED and shows the image id stored by setImageResId. close() sets CLOSED and clears the
 * image. SUCCESS and ERROR change only the color, through setState. onMeasure forces the height to
 * equal the measured width and pads the image by a tenth of it.
 */
package gr.dalmebex.huaweinewyear17.structures;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.AppCompatImageView;
import android.widget.ImageView;

import gr.dalmebex.huaweinewyear17.R;

public class StateBox extends AppCompatImageView {

    public StateBox(Context context) {
        super(context);
        initScaleType();
    }

    private void initScaleType() {
        setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public BoxState state=BoxState.CLOSED;
    /**
     * Zero means no image, so calling open() before setImageResId shows only the color.
     */
    public int imageResource=0;

    public void open() {
        setState(BoxState.OPENED);
        setImageResource(imageResource);
    }

    public void setImageResId(int res) {
        imageResource = res;
    }

    public void setState(BoxState boxState) {
        state = boxState;
        Resources resources = getResources();
        int color;
        switch (boxState) {
            case OPENED:
                color = resources.getColor(R.color.box_opened);
                break;
            case ERROR:
                color = resources.getColor(R.color.box_error);
                break;
            case SUCCESS:
                color = resources.getColor(R.color.box_success);
                break;
            case CLOSED:
            default:
                color = resources.getColor(R.color.box_closed);
        }
        setBackgroundColor(color);
    }

    public void close() {
        setState(BoxState.CLOSED);
        setImageResource(0);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int w = getMeasuredWidth();
        setMeasuredDimension(w, w);

        // For example, a width of 200 px gives 20 px of padding on each side.
        final int p = w / 10;
        setPadding(p, p, p, p);
    }

    public enum BoxState {
        CLOSED,
        OPENED,
        SUCCESS,
        ERROR
    }
}
