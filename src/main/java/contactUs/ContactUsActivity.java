package contactUs;

import Utils.Fonts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jalneren.capitan.R;

/**
 * Shows how to reach the app's team; the email address in the text is a link.
 */
public class ContactUsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_activity_layout);

        TextView title = (TextView) findViewById(R.id.contact_us_title);
        // Typefaces are applied after setContentView, because findViewById returns null until the
        // layout is inflated.
        title.setTypeface(Fonts.get_iran_sans_bold_font(this));

        // The body text uses the regular weight, while the title above uses bold.
        TextView text = (TextView) findViewById(R.id.contact_us_text);
        text.setTypeface(Fonts.get_iran_sans_font(this));
    }
}
