/*
 * Shows the prediction game's rules screen, with the bold font from Fonts on the title and the
 * regular one on the body text.
 */
package forecastRules;

import Utils.Fonts;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.jalneren.capitan.R;

/**
 * Shows the rules of the prediction game.
 */
public class ForecastRulesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, otherwise they return null.
        setContentView(R.layout.forecast_rules_activity_layout);

        TextView title = (TextView) findViewById(R.id.forecast_rules_title);
        title.setTypeface(Fonts.get_iran_sans_bold_font(this));

        TextView text = (TextView) findViewById(R.id.forecast_rules_text);
        text.setTypeface(Fonts.get_iran_sans_font(this));
    }
}
