package gr.dalmebex.huaweinewyear17.pages;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gr.dalmebex.huaweinewyear17.R;
import gr.dalmebex.huaweinewyear17.activities.MainActivity;
import gr.dalmebex.huaweinewyear17.utils.AppUtils;

/* Page that displays instructions to the player */

public class InstructionsPage extends LinearLayout {

    public InstructionsPage(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        try {
            // Inflate markup
            if (findViewById(R.id.page_base) == null) {
                // Skipped when a view with id page_base is already present, so the layout isn't
                // added twice.
                addView(LayoutInflater.from(getContext()).inflate(R.layout.page_instructions, this, false));
            }
            // Show text, containing information on max level time
            TextView textView = findViewById(R.id.page_instructions_text);
            // 20000L is the level 1 round length in milliseconds from GamePage.startLevel; keep
            // the two in step.
            textView.setText(Html.fromHtml(getContext().getString(R.string.page_instructions_text).replace("#MAX_LEVEL_TIME#", String.valueOf(20000L))));
            // Setup button to start game
            findViewById(R.id.page_instructions_button).setOnClickListener(this::onStartClicked);
        } catch (Exception e) {
            // Errors are only logged, so the page can appear without text or a working button.
            AppUtils.logError(e);
        }
    }

    // When button to start game is clicked, switch to game page
    private void onStartClicked(View v) {
        ((MainActivity)getContext()).setCurrentPage(new GamePage(getContext()));
    }
}
