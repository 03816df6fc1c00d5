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

/* Displays the EULA */

public class TermsPage extends LinearLayout {

    public TermsPage(Context context) {
        super(context);
        setup();
    }

    private void setup() {
        try {
            // Inflate markup
            if (findViewById(R.id.page_base) == null) {
                // Skipped when a view with id page_base is already present, so the layout isn't
                // added twice.
                addView(LayoutInflater.from(getContext()).inflate(R.layout.page_terms, this, false));
            }
            // Show text, containing the EULA
            TextView textView = findViewById(R.id.page_terms_eula);
            // The string holds HTML markup, which fromHtml renders as styled text.
            textView.setText(Html.fromHtml(getContext().getString(R.string.page_terms_eula)));
            // Setup button to agree with EULA
            findViewById(R.id.page_terms_button).setOnClickListener(this::onAcceptClicked);
        } catch (Exception e) {
            // Errors are only logged, so the page can appear without the EULA or a working accept
            // button.
            AppUtils.logError(e);
        }
    }

    // When the EULA is accepted, switch to the user data page
    private void onAcceptClicked(View v) {
        ((MainActivity)getContext()).setCurrentPage(new UserDataPage(getContext()));
    }
}
