/*
 * Binds a mixed list of date header strings and Fixture objects into a RecyclerView, and picks
 * each row's layout from the item's runtime type. A fixture row shows team names, logos, predicted
 * and actual scores, icons for the last five results, and a middle area that depends on status:
 * the start time, the live minute, or the score with the winner highlighted. Tapping the row's
 * divider goes through onPredictClick to a prediction dialog or to a sign-up/profile dialog.
 * Submitting a prediction sends a POST for a new forecast or a PATCH for an existing one, through
 * a Volley queue created on first use. A successful response writes the scores back into the
 * shared Fixture, stores them through DatabaseController, logs an analytics event and rebinds the
 * row, so binding and network callbacks both read and change the same Fixture objects held in
 * items.
 */
package adapters;

import Predict.Fixture;
import Predict.Team;

import Utils.CustomUtils;
import Utils.Fonts;
import Utils.Server;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.jalneren.capitan.R;
import com.github.stephenvinouze.materialnumberpickercore.MaterialNumberPicker;
import com.google.firebase.analytics.FirebaseAnalytics;

import database.DatabaseController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import profile.editProfile.EditProfileActivity;

import register.RegisterActivity;
import register.UserSession;

/**
 * Items must be Fixture or String; getItemViewType treats every non-Fixture as a date row, and
 * onBindViewHolder then casts it to String.
 */
public class PredictMatchesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder; TYPE_DATE is the fallback for anything that is not a Fixture.
     */
    private static final int TYPE_DATE = 0;
    private static final int TYPE_FIXTURE = 1;
    /**
     * Kept as the caller's list reference; the forecast callbacks call indexOf on it to find which
     * row to rebind, so a Fixture must still be in this list for its row to refresh.
     */
    private ArrayList<Object> items;
    private Context context;
    /**
     * Used only by logFixtureAnalytics, once per successful forecast POST or PATCH.
     */
    private FirebaseAnalytics analytics;
    /**
     * Length of the slide animation in translateViews when a row's drawer opens or closes.
     */
    private static final long ANIMATION_DURATION_MS = 600;
    /**
     * Stays null until getRequestQueue first needs it, so an adapter that never sends a forecast
     * never creates a queue.
     */
    private RequestQueue requestQueue;

    /**
     * Fetches the analytics instance once, so later forecasts reuse it instead of looking it up on
     * every event.
     */
    public PredictMatchesAdapter(Context context, ArrayList<Object> items) {
        this.items = items;
        this.context = context;

        analytics = FirebaseAnalytics.getInstance(this.context);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The choice is made by instanceof alone; a String, or any other object, falls through to
        // the date type.
        if (items.get(position) instanceof Fixture) {
            return TYPE_FIXTURE;
        }

        return TYPE_DATE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only the two constants can arrive here, because getItemViewType returns nothing else;
        // the null default is never reached through this adapter.
        switch (viewType) {
            case TYPE_DATE:
                return new DateViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.predict_matches_date_item, parent, false));

            case TYPE_FIXTURE:
                return new FixtureViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.predict_matches_game_content, parent, false));

            default:
                return null;
        }
    }

    @NonNull
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Switches on the holder's type rather than re-checking the item, which relies on
        // getItemViewType and onCreateViewHolder having paired the holder with an item of the same
        // kind.
        switch (holder.getItemViewType()) {
            case TYPE_DATE:
                final DateViewHolder dateViewHolder = (DateViewHolder) holder;
                // A date row's item is shown as is, so the list builder must already have
                // formatted the header text.
                String item = (String) items.get(position);
                dateViewHolder.dateText.setText(item);
                break;
            case TYPE_FIXTURE:
                FixtureViewHolder fixtureViewHolder = (FixtureViewHolder) holder;
                // Declared final because the divider's click listener below captures it and passes
                // it to onPredictClick.
                final Fixture fixture = (Fixture) items.get(position);
                Team homeTeam = fixture.getLocalTeam();
                Team awayTeam = fixture.getVisitorTeam();

                // Set arrow -- open and close the drawer
                setArrowToggleListeners(fixtureViewHolder.drawer,
                        fixture, fixtureViewHolder.drawerButton,
                        fixtureViewHolder.drawer, fixtureViewHolder.drawerButton);

                // Missing values arrive as the literal text "null", so a translated name of "null"
                // falls back to the plain name; getTranslatedName must not return Java null or
                // equals throws.
                setLabel(fixtureViewHolder.team1Name,
                        homeTeam.getTranslatedName().equals("null") ?
                                homeTeam.getName() : homeTeam.getTranslatedName());
                setLabel(fixtureViewHolder.team2Name,
                        awayTeam.getTranslatedName().equals("null") ?
                                awayTeam.getName() : awayTeam.getTranslatedName());

                // loadTeamLogo applies the same "null"-text check and shows a fallback drawable
                // instead of calling Glide.
                loadTeamLogo(fixtureViewHolder.team1Logo, homeTeam.getLogo());
                loadTeamLogo(fixtureViewHolder.team2Logo, awayTeam.getLogo());

                // Both predicted scores show "?" unless both are non-null.
                setPredictedScores(new TextView[]{fixtureViewHolder.team1PredictedScore,
                                fixtureViewHolder.team2PredictedScore},
                        fixture,
                        new String[]{homeTeam.getPredictedScore(), awayTeam.getPredictedScore()});

                // Plain scores are written before the status switch so that FT_PEN and ET can
                // overwrite these texts with a penalty suffix or a combined total.
                setScoreText(fixtureViewHolder.team1Score, homeTeam.getScore());
                setScoreText(fixtureViewHolder.team2Score, awayTeam.getScore());

                // Only these six status strings change the middle area, arrows or score typefaces;
                // any other status leaves them as the holder's previous binding set them.
                switch (fixture.getStatus()) {
                    case "TBA":
                    case "NS":
                        showStartingTime(fixtureViewHolder, fixture);
                        break;
                    // The penalty count is appended in brackets, so a score of 1 with a penalty
                    // score of 4 reads "1 (4)"; a penalty value of "null" is shown as that text.
                    case "FT_PEN":
                        setTextValue(fixtureViewHolder.team1Score, homeTeam.getScore() +
                                " (" + homeTeam.getPenaltyScore() + ")");
                        setTextValue(fixtureViewHolder.team2Score, awayTeam.getScore() +
                                " (" + awayTeam.getPenaltyScore() + ")");

                        // Shows the score views but leaves the texts written just above, because
                        // showScoreViews changes visibility only.
                        showScoreViews(fixtureViewHolder);
                        highlightPenaltyResult(homeTeam, awayTeam,
                                fixture, fixtureViewHolder);
                        break;
                    case "FT":
                        showScoreViews(fixtureViewHolder);
                        highlightWinner(homeTeam, awayTeam,
                                fixtureViewHolder);
                        break;
                    // The live minute is shown first, then showFinalScore replaces the plain score
                    // texts; for example, a score of 1 with final score "2-1" shows 3 for home and
                    // 2 for away.
                    case "ET":
                        showLiveMinute(fixtureViewHolder, fixture);
                        showFinalScore(fixtureViewHolder, fixture);
                        highlightPenaltyResult(homeTeam, awayTeam,
                                fixture, fixtureViewHolder);
                        break;
                    case "LIVE":
                    case "HT":
                        // HT and LIVE share this branch, so both show the minute with the
                        // apostrophe and highlight whoever leads on the plain score.
                        showLiveMinute(fixtureViewHolder, fixture);
                        highlightWinner(homeTeam, awayTeam,
                                fixtureViewHolder);
                        break;
                }

                // Five icon views per team; setGameResultIcons fills them in reverse order of the
                // results array.
                setGameResultIcons(
                        new ImageView[]{
                                fixtureViewHolder.team1Game1, fixtureViewHolder.team1Game2,
                                fixtureViewHolder.team1Game3, fixtureViewHolder.team1Game4,
                                fixtureViewHolder.team1Game5},
                        homeTeam.getLastResults());

                setGameResultIcons(
                        new ImageView[]{
                                fixtureViewHolder.team2Game1, fixtureViewHolder.team2Game2,
                                fixtureViewHolder.team2Game3, fixtureViewHolder.team2Game4,
                                fixtureViewHolder.team2Game5},
                        awayTeam.getLastResults());


                // Only the divider opens the prediction flow; the drawer and its button get their
                // own toggle listener from setArrowToggleListeners.
                fixtureViewHolder.finalScoreDivider.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPredictClick(fixture);
                    }
                });
                break;
        }
    }

    /**
     * Shows the kick-off time in place of the scores; the score texts stay set but hidden, so a
     * later status binding only has to make them visible.
     */
    private void showStartingTime(FixtureViewHolder fixtureViewHolder,
                                  Fixture fixture) {

        // formatTime expects a "date time" string with a space, and cuts the time down to hours
        // and minutes.
        fixtureViewHolder.minuteOrStartingTime.setText(
                formatTime(fixture.getStartingAt()));
        fixtureViewHolder.minuteOrStartingTime.setVisibility(View.VISIBLE);
        fixtureViewHolder.finalScore.setVisibility(View.INVISIBLE);
        fixtureViewHolder.finalScoreArrowLayout.setVisibility(View.INVISIBLE);
        fixtureViewHolder.team1Score.setVisibility(View.INVISIBLE);
        fixtureViewHolder.team2Score.setVisibility(View.INVISIBLE);
    }

    /**
     * The minute text is cleared as well as hidden, so a holder recycled from a live row does not
     * keep the old minute.
     */
    private void showScoreViews(FixtureViewHolder fixtureViewHolder) {
        fixtureViewHolder.minuteOrStartingTime.setText("");
        fixtureViewHolder.minuteOrStartingTime.setVisibility(View.INVISIBLE);
        fixtureViewHolder.finalScore.setVisibility(View.VISIBLE);
        fixtureViewHolder.finalScoreArrowLayout.setVisibility(View.VISIBLE);
        fixtureViewHolder.team1Score.setVisibility(View.VISIBLE);
        fixtureViewHolder.team2Score.setVisibility(View.VISIBLE);
    }

    /**
     * Adds the two halves of the "a-b" final score string to the plain scores; the string must
     * hold two integers around a hyphen or parseInt throws, while null or "null" leaves the plain
     * scores unchanged.
     */
    private void showFinalScore(FixtureViewHolder fixtureViewHolder,
                                Fixture fixture) {
        int homeScore = fixture.getLocalTeam().getScore();
        int awayScore = fixture.getVisitorTeam().getScore();

        if (fixture.getFinalScore() != null &&
                !fixture.getFinalScore().equals("null")) {
            // A leading minus sign would produce an extra element, so only non-negative values
            // split into the two expected parts.
            String[] finalScoreArray = fixture.getFinalScore().split("-");
            int finalHomeScore = Integer.parseInt(finalScoreArray[0]);
            int finalAwayScore = Integer.parseInt(finalScoreArray[1]);

            setScoreText(fixtureViewHolder.team1Score, (homeScore + finalHomeScore));
            setScoreText(fixtureViewHolder.team2Score, (awayScore + finalAwayScore));
        } else {
            setScoreText(fixtureViewHolder.team1Score, homeScore);
            setScoreText(fixtureViewHolder.team2Score, awayScore);
        }
    }

    private void setTextValue(TextView textView, String value) {
        textView.setText(value);
    }

    /**
     * Appends an apostrophe to the minute, so 67 shows as "67'"; the arrow layout is shown while
     * the final score label stays hidden.
     */
    private void showLiveMinute(FixtureViewHolder fixtureViewHolder,
                                Fixture fixture) {
        String minute = fixture.getMinute() + "'";
        fixtureViewHolder.minuteOrStartingTime.setText(minute);
        fixtureViewHolder.minuteOrStartingTime.setVisibility(View.VISIBLE);
        fixtureViewHolder.finalScore.setVisibility(View.INVISIBLE);
        fixtureViewHolder.finalScoreArrowLayout.setVisibility(View.VISIBLE);
        fixtureViewHolder.team1Score.setVisibility(View.VISIBLE);
        fixtureViewHolder.team2Score.setVisibility(View.VISIBLE);
    }

    /**
     * Compares the plain int scores: the leader gets the arrow and the bold number typeface, and
     * the other side gets the regular one.
     */
    private void highlightWinner(Team homeTeam, Team awayTeam,
                                 FixtureViewHolder fixtureViewHolder) {
        if (homeTeam.getScore() > awayTeam.getScore()) {
            // HomeTeam Won
            fixtureViewHolder.team1ScoreArrow.setVisibility(View.VISIBLE);
            fixtureViewHolder.team2ScoreArrow.setVisibility(View.INVISIBLE);

            fixtureViewHolder.team2Score
                    .setTypeface(Fonts.get_iran_sans_fa_num_font(context));
            fixtureViewHolder.team1Score
                    .setTypeface(Fonts.get_iran_sans_fa_num_bold_font(context));
        } else if (homeTeam.getScore() < awayTeam.getScore()) {
            // AwayTeam Won
            fixtureViewHolder.team1ScoreArrow.setVisibility(View.INVISIBLE);
            fixtureViewHolder.team2ScoreArrow.setVisibility(View.VISIBLE);

            fixtureViewHolder.team2Score
                    .setTypeface(Fonts.get_iran_sans_fa_num_bold_font(context));
            fixtureViewHolder.team1Score
                    .setTypeface(Fonts.get_iran_sans_fa_num_font(context));
        } else {
            // Equal - no winner highlighted
            fixtureViewHolder.team1ScoreArrow.setVisibility(View.INVISIBLE);
            fixtureViewHolder.team2ScoreArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Decides the winner in three steps: the plain scores, then the "a-b" final score string, and
     * finally the two penalty scores, each step used only when the one before is level.
     */
    private void highlightPenaltyResult(Team homeTeam, Team awayTeam,
                                        Fixture fixture,
                                        FixtureViewHolder fixtureViewHolder) {
        if (homeTeam.getScore() > awayTeam.getScore()) {
            // Should bold text and add arrow for the home score!
            fixtureViewHolder.team1ScoreArrow.setVisibility(View.VISIBLE);
            fixtureViewHolder.team2ScoreArrow.setVisibility(View.INVISIBLE);

            fixtureViewHolder.team2Score
                    .setTypeface(Fonts.get_iran_sans_fa_num_font(context));
            fixtureViewHolder.team1Score
                    .setTypeface(Fonts.get_iran_sans_fa_num_bold_font(context));

        } else if (homeTeam.getScore() < awayTeam.getScore()) {
            // Should bold text and add arrow for the away score!
            fixtureViewHolder.team1ScoreArrow.setVisibility(View.INVISIBLE);
            fixtureViewHolder.team2ScoreArrow.setVisibility(View.VISIBLE);

            fixtureViewHolder.team2Score
                    .setTypeface(Fonts.get_iran_sans_fa_num_bold_font(context));
            fixtureViewHolder.team1Score
                    .setTypeface(Fonts.get_iran_sans_fa_num_font(context));
        } else {
            // scores are equal.
            // show who has won by the penalty winner key in the result
            // only if the main scores are equal!
            if (fixture.getFinalScore() == null ||
                    fixture.getFinalScore().equals("null")) {
                // just return it's not a reveal state!
                return;
            }

            // Same "a-b" parsing as showFinalScore, with the same rule that both parts must be
            // integers; for example "1-1" is level here and moves on to the penalty scores.
            String[] finalScoreSplit = fixture.getFinalScore().split("-");
            int finalScoreOne = Integer.parseInt(finalScoreSplit[0]);
            int finalScoreTwo = Integer.parseInt(finalScoreSplit[1]);

            if (finalScoreOne > finalScoreTwo) {
                // Should bold text and add arrow for the home score!
                fixtureViewHolder.team1ScoreArrow.setVisibility(View.VISIBLE);
                fixtureViewHolder.team2ScoreArrow.setVisibility(View.INVISIBLE);

                fixtureViewHolder.team2Score
                        .setTypeface(Fonts.get_iran_sans_fa_num_font(context));
                fixtureViewHolder.team1Score
                        .setTypeface(Fonts.get_iran_sans_fa_num_bold_font(context));
            } else if (finalScoreTwo > finalScoreOne) {
                // Should bold text and add arrow for the away score!
                fixtureViewHolder.team1ScoreArrow.setVisibility(View.INVISIBLE);
                fixtureViewHolder.team2ScoreArrow.setVisibility(View.VISIBLE);

                fixtureViewHolder.team2Score
                        .setTypeface(Fonts.get_iran_sans_fa_num_bold_font(context));
                fixtureViewHolder.team1Score
                        .setTypeface(Fonts.get_iran_sans_fa_num_font(context));
            } else {
                // scores are still equal!
                // The fucking penalty winner key!

                if (homeTeam.getPenaltyScore().equals("null")) {
                    // Sorry! can not help you!
                    return;
                }

                if (awayTeam.getPenaltyScore().equals("null")) {
                    // Sorry! can not help you!
                    return;
                }

                // Parsed as ints so that "10" beats "9", which a string comparison would not do.
                int homeScoreValue = Integer.parseInt(homeTeam.getPenaltyScore());
                int awayScoreValue = Integer.parseInt(awayTeam.getPenaltyScore());

                // Equal penalty scores fall through both branches and change nothing.
                if (homeScoreValue > awayScoreValue) {
                    // Should bold text and add arrow for the home score!
                    fixtureViewHolder.team1ScoreArrow.setVisibility(View.VISIBLE);
                    fixtureViewHolder.team2ScoreArrow.setVisibility(View.INVISIBLE);

                    fixtureViewHolder.team2Score
                            .setTypeface(Fonts.get_iran_sans_fa_num_font(context));
                    fixtureViewHolder.team1Score
                            .setTypeface(Fonts.get_iran_sans_fa_num_bold_font(context));

                } else if (awayScoreValue > homeScoreValue) {
                    // Should bold text and add arrow for the away score!
                    fixtureViewHolder.team1ScoreArrow.setVisibility(View.INVISIBLE);
                    fixtureViewHolder.team2ScoreArrow.setVisibility(View.VISIBLE);

                    fixtureViewHolder.team2Score
                            .setTypeface(Fonts.get_iran_sans_fa_num_bold_font(context));
                    fixtureViewHolder.team1Score
                            .setTypeface(Fonts.get_iran_sans_fa_num_font(context));
                }
            }
        }
    }

    /**
     * Gives every passed view the same toggle listener; onBindViewHolder passes the drawer and its
     * button, so tapping either one opens or closes the drawer.
     */
    private void setArrowToggleListeners(final ConstraintLayout drawer,
                                         final Fixture fixture,
                                         final ImageView button,
                                         View... views) {
        // The open state is read from and written to the Fixture, not the holder, so each tap
        // follows the flag of the fixture currently bound to the row.
        for (final View view : views) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closed means the drawer slides right by its own measured width and the arrow
                    // turns to point left; the open branch slides it back to zero.
                    if (!fixture.isDrawerOpen()) {
                        // drawer is closed
                        translateViews(drawer.getWidth(), ANIMATION_DURATION_MS,
                                button, drawer);
                        button.setImageResource(
                                R.drawable.ic_keyboard_arrow_left_white_24dp);
                        fixture.setDrawerOpen(true);

                    } else {
                        // drawer is open
                        translateViews(0, ANIMATION_DURATION_MS, button, drawer);
                        button.setImageResource(
                                R.drawable.ic_keyboard_arrow_right_white_24dp);
                        fixture.setDrawerOpen(false);
                    }
                }
            });
        }
    }

    /**
     * translationX sets an absolute offset from the layout position, not a relative step, so 0
     * always returns a view to its resting place and repeated opens do not add up.
     */
    private void translateViews(float value, long duration, View... views) {
        // Translates a view by value and with the duration provided.
        for (View view : views) {
            view.animate().translationX(value).setDuration(duration);
        }
    }

    /**
     * A URL of "null" means no logo and shows the app drawable; any other text goes to Glide, so
     * url must not be Java null.
     */
    private void loadTeamLogo(ImageView view, String url) {
        if (!url.equals("null")) {
            // load it!
            com.bumptech.glide.Glide.with(context)
                    .load(url)
                    .into(view);
        } else {
            view.setImageResource(R.drawable.icon);
        }
    }

    private void setScoreText(TextView view, int score) {
        view.setText(String.valueOf(score));
    }

    /**
     * Index 0 is the home team and index 1 the away team in both arrays; a "?" is shown unless
     * both scores are present.
     */
    private void setPredictedScores(TextView[] views, Fixture fixture, String[] scores) {
        if (hasScores(fixture)) {
            // the fixture has scores assigned
            views[0].setText(scores[0]);
            views[1].setText(scores[1]);
        } else {
            // no scores have been assigned!
            views[0].setText("?");
            views[1].setText("?");
        }
    }

    private void setTextViewTypeface(TextView view, Typeface typeface) {
        view.setTypeface(typeface);
    }

    private void setLabel(TextView view, String text) {
        view.setText(text);
    }

    /**
     * The results array is read from its last entry backwards, so views[0] gets gameResults[4] and
     * views[4] gets gameResults[0] when there are five views.
     */
    private void setGameResultIcons(ImageView[] views, String[] gameResults) {
        // 5 game results
        int gameNumber = views.length - 1;

        for (int i = 0; i < views.length; i++) {
            // A Java null entry is changed to "null" so the switch does not throw; that and every
            // value other than Win, Lose or Draw get the neutral icon.
            switch (
                    gameResults[gameNumber] == null ?
                            "null" : gameResults[gameNumber]) {
                case "Win":
                    views[i].setImageResource(R.drawable.win);
                    break;
                case "Lose":
                    views[i].setImageResource(R.drawable.loss);
                    break;
                case "Draw":
                    views[i].setImageResource(R.drawable.equal);
                    break;
                default:
                    views[i].setImageResource(R.drawable.equal2);
                    break;
            }
            // The array must hold at least as many entries as there are views, otherwise the first
            // read goes past its end.
            gameNumber--;
        }
    }

    /**
     * The tag lets cancelRequests cancel every request added under it at once.
     */
    private void addTaggedRequest(Request request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    /**
     * Keeps only the hour and minute of the time part, so "yyyy-MM-dd 18:30:00" becomes "18:30";
     * input without a space or a colon throws.
     */
    private String formatTime(String pureDate) {
        /* Formats time pureDate -> hh:mm */

        String[] splitDateAndTime = pureDate.split(" ");
        String timeString = splitDateAndTime[1];
        String[] time = timeString.split(":");

        return time[0] + ":" + time[1];
    }

    /**
     * Formats the current time and parses it back so that both values drop their milliseconds and
     * go through the same pattern and default time zone before they are compared.
     */
    private boolean isAfterNow(String pureDate) {
        Date currentDate = Calendar.getInstance().getTime(); // now!
        SimpleDateFormat fullDateFormat =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String stringDate = fullDateFormat.format(currentDate);

        // Compare between the two dates
        try {
            // A start time that fails this pattern reaches the catch below and returns false,
            // which closes prediction for that fixture.
            Date date = fullDateFormat.parse(pureDate);
            Date nowDate = fullDateFormat.parse(stringDate);

            return date.after(nowDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only Java null counts as missing here; a predicted score of the text "null" would count as
     * present.
     */
    private boolean hasScores(Fixture fixture) {
        String localScore = fixture.getLocalTeam().getPredictedScore();
        String visitorScore = fixture.getVisitorTeam().getPredictedScore();

        return localScore != null && visitorScore != null;
    }

    /**
     * Builds the prediction dialog: the team names, two number pickers, optional checkboxes for a
     * penalty winner, and a progress bar that takes the separator's place while the request runs.
     */
    private void showPredictDialog(final Fixture fixture) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.fixture_predict_dialog, null);
        builder.setView(view);

        TextView localTeamName = (TextView)
                view.findViewById(R.id.fixture_predict_dialog_local_team_name);
        TextView visitorTeamName = (TextView)
                view.findViewById(R.id.fixture_predict_dialog_visitor_team_name);
        TextView penWinner = (TextView) view.findViewById(R.id.penalty_winner);
        Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
        final Button submitPredictButton = (Button)
                view.findViewById(R.id.submit_predict_button);
        final CheckBox localTeamCheckBox = (CheckBox)
                view.findViewById(R.id.local_team_check_box);
        final CheckBox visitorTeamCheckBox = (CheckBox)
                view.findViewById(R.id.visitor_team_check_box);
        final MaterialNumberPicker localTeamPrediction = (MaterialNumberPicker)
                view.findViewById(R.id.local_team_number_picker);
        final MaterialNumberPicker visitorTeamPrediction = (MaterialNumberPicker)
                view.findViewById(R.id.visitor_team_number_picker);
        final ProgressBar predictionProgress = (ProgressBar)
                view.findViewById(R.id.fixture_predict_progress_bar);
        final View horizontalSeparator = view.findViewById(R.id.fixture_dialog_seperator);

        CustomUtils.changeProgressBarColor(predictionProgress, context, R.color.red);

        // Fixtures with no group, as null or "null", offer the penalty winner checkboxes; the
        // submit check below depends on the same condition.
        if (fixture.getGroup() == null ||
                (fixture.getGroup() != null &&
                        fixture.getGroup().equals("null"))) {
            localTeamCheckBox.setVisibility(View.VISIBLE);
            visitorTeamCheckBox.setVisibility(View.VISIBLE);
            penWinner.setVisibility(View.VISIBLE);
        } else {
            localTeamCheckBox.setVisibility(View.INVISIBLE);
            visitorTeamCheckBox.setVisibility(View.INVISIBLE);
            penWinner.setVisibility(View.GONE);
        }

        // Pre-checks the box that matches the stored penalty winner; getPenaltyWinner must not be
        // null here.
        if (fixture.getPenaltyWinner().equals("localteam")) {
            localTeamCheckBox.setChecked(true);
        } else if (fixture.getPenaltyWinner().equals("visitorteam")) {
            visitorTeamCheckBox.setChecked(true);
        }

        localTeamName.setText(fixture.getLocalTeam().getTranslatedName().equals("null") ?
                fixture.getLocalTeam().getName() : fixture.getLocalTeam().getTranslatedName());

        visitorTeamName.setText(fixture.getVisitorTeam().getTranslatedName().equals("null") ?
                fixture.getVisitorTeam().getName() : fixture.getVisitorTeam().getTranslatedName());

        // The two boxes are made mutually exclusive; unchecking the other box fires its listener
        // with false, which does nothing, so the two listeners cannot call each other in a loop.
        localTeamCheckBox.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (visitorTeamCheckBox.isChecked()) {
                        visitorTeamCheckBox.setChecked(false);
                    }
                }
            }
        });

        visitorTeamCheckBox.setOnCheckedChangeListener(new CompoundButton
                .OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (localTeamCheckBox.isChecked()) {
                        localTeamCheckBox.setChecked(false);
                    }
                }
            }
        });

        // The pickers are filled only when both predicted scores exist; each must be numeric text
        // or Integer.valueOf throws.
        if (hasScores(fixture)) {
            localTeamPrediction.setValue(
                    Integer.valueOf(fixture.getLocalTeam().getPredictedScore()));
            visitorTeamPrediction.setValue(
                    Integer.valueOf(fixture.getVisitorTeam().getPredictedScore()));
        }

        localTeamName.setTypeface(Fonts.get_iran_sans_font(context));
        visitorTeamName.setTypeface(Fonts.get_iran_sans_font(context));
        penWinner.setTypeface(Fonts.get_iran_sans_font(context));
        cancelButton.setTypeface(Fonts.get_iran_sans_font(context));
        submitPredictButton.setTypeface(Fonts.get_iran_sans_fa_num_font(context));

        // The dialog is shown before the button listeners are attached; the listeners capture this
        // final reference so they can dismiss it later.
        final AlertDialog dialog = builder.create();
        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        submitPredictButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The separator is swapped for the progress bar while the request runs. The
                // validation failure branch and a failed request swap them back.
                horizontalSeparator.setVisibility(View.INVISIBLE);
                predictionProgress.setVisibility(View.VISIBLE);

                // Reads the picker values at the moment of the tap, not when the dialog opened.
                int localTeamScore = localTeamPrediction.getValue();
                int visitorTeamScore = visitorTeamPrediction.getValue();
                String penaltyWinner = "null";

                // Passes when the fixture has a group, the predicted scores differ, or a penalty
                // winner is checked; for example, a fixture with no group predicted 1-1 with
                // neither box checked gets the toast instead.
                if ((fixture.getGroup() != null &&
                        !fixture.getGroup().equals("null")) ||
                        localTeamScore != visitorTeamScore ||
                        localTeamCheckBox.isChecked() || visitorTeamCheckBox.isChecked()) {

                    // A box checked with unequal scores is still sent as the penalty winner; with
                    // neither box checked the value stays the text "null".
                    if (localTeamCheckBox.isChecked()) {
                        penaltyWinner = "localteam";
                    } else if (visitorTeamCheckBox.isChecked()) {
                        penaltyWinner = "visitorteam";
                    }

                    // An existing pair of predicted scores means the forecast already exists, so
                    // it is updated by PATCH; otherwise a new one is created by POST.
                    boolean hasScores = hasScores(fixture);

                    try {
                        if (hasScores) {

                            // Nothing has changed, so the dialog closes without any request.
                            if (isSamePrediction(
                                    localTeamScore, visitorTeamScore,
                                    penaltyWinner, fixture)) {

                                // the state is still the same
                                // just dismiss the dialog .-.
                                dialog.dismiss();
                                return;
                            }

                            // If the fixture has any scores previously in it.
                            updateForecast(localTeamScore, visitorTeamScore, penaltyWinner,
                                    dialog, fixture);
                        } else {

                            postForecast(localTeamScore, visitorTeamScore, penaltyWinner,
                                    dialog, fixture);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The toast text comes from a string resource, and the separator and progress
                    // bar are switched back so the user can change the inputs and submit again.
                    Toast.makeText(context,
                            context.getString(R.string.penalty_winner),
                            Toast.LENGTH_SHORT).show();

                    horizontalSeparator.setVisibility(View.VISIBLE);
                    predictionProgress.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Compares the dialog's values with the fixture's stored prediction; the text "null" counts as
     * equal on both sides, so no winner before and none now is a match. Both stored scores must be
     * numeric text.
     */
    private boolean isSamePrediction(int localTeamScore,
                                     int visitorTeamScore,
                                     String penaltyWinner,
                                     Fixture fixture) {

        return (Integer.valueOf(fixture.getLocalTeam().getPredictedScore()) == localTeamScore &&
                Integer.valueOf(fixture.getVisitorTeam().getPredictedScore()) == visitorTeamScore &&
                fixture.getPenaltyWinner().equals(penaltyWinner));
    }

    /**
     * Sends a new forecast. On success the fixture, the local database and the row all get the new
     * values; on failure all requests tagged "Forecast" are cancelled and the dialog's progress
     * bar is replaced by the separator again.
     */
    private void postForecast(final int localTeamScore, final int visitorTeamScore,
                              final String penaltyWinner, final AlertDialog dialog,
                              final Fixture fixture) throws JSONException {
        // Shares its tag with updateForecast, so cancelling from the error path cancels pending
        // requests of either kind.
        final String tag = "Forecast";
        String url = Server.domain + Server.api + "/forecasts";

        JSONObject forecastWrapper =
                new JSONObject();
        // Only the create request names the fixture; an update addresses it through the forecast
        // id in the URL instead.
        forecastWrapper.put("fixture_id", fixture.getId());
        forecastWrapper.put("localteam_score", localTeamScore);
        forecastWrapper.put("visitorteam_score", visitorTeamScore);

        // The text "null" means no penalty winner, and the key is then left out of the body
        // altogether.
        if (!penaltyWinner.equals("null")) {
            // set the penalty winner value in the forecast
            forecastWrapper.put("penalty_winner", penaltyWinner);
        }

        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest(
                        Request.Method.POST, url, forecastWrapper,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // A response without forecast_id or message throws into the
                                    // catch below, so nothing is saved and the dialog stays open
                                    // with its progress bar visible.
                                    String forecastId = response.getString("forecast_id");
                                    Log.i("message", response.getString("message"));

                                    // Logged before the fixture is changed, but only after the
                                    // server has answered with both fields.
                                    logFixtureAnalytics(fixture);

                                    // save the same in the memory
                                    fixture.setForecastId(forecastId);
                                    // Writing the new values into the Fixture makes hasScores true
                                    // afterwards, so the next submission for this fixture goes
                                    // through updateForecast.
                                    fixture.getLocalTeam().setPredictedScore(String.valueOf(localTeamScore));
                                    fixture.getVisitorTeam().setPredictedScore(String.valueOf(visitorTeamScore));
                                    fixture.setPenaltyWinner(penaltyWinner);

                                    // Stored with the id the server returned; the database helper
                                    // is closed right after the single insert.
                                    DatabaseController db = new DatabaseController(context);
                                    db.insertForecast(
                                            fixture.getId(),
                                            forecastId,
                                            String.valueOf(localTeamScore),
                                            String.valueOf(visitorTeamScore),
                                            penaltyWinner);
                                    db.close();

                                    // Rebinding makes onBindViewHolder show the new predicted
                                    // scores in place of the earlier ones or "?".
                                    notifyItemChanged(items.indexOf(fixture));

                                    dialog.dismiss();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        cancelRequests(tag);
                        Server.errorHandler(context, error);
                        // The views are looked up through the dialog, which has them from the
                        // inflated layout, so the user can submit again after the error message.
                        dialog.findViewById(R.id.fixture_predict_progress_bar).setVisibility(View.INVISIBLE);
                        dialog.findViewById(R.id.fixture_dialog_seperator).setVisibility(View.VISIBLE);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        // Every forecast request carries the session's auth headers;
                        // updateForecast does the same.
                        return UserSession.getAuthHeaders(context);
                    }
                };
        addTaggedRequest(jsonObjectRequest, tag);
    }

    /**
     * Updates an existing forecast by PATCH at the fixture's stored forecast id, and on success
     * does the same fixture, database and analytics work as postForecast.
     */
    private void updateForecast(final int localTeamScore,
                                final int visitorTeamScore,
                                final String penaltyWinner,
                                final AlertDialog dialog, final Fixture fixture)
            throws
            JSONException {
        String tag = "Forecast";
        // Needs the forecast id saved by an earlier successful POST, or one loaded into the
        // fixture from elsewhere.
        String url = Server.domain + Server.api + "/forecasts/" + fixture.getForecastId();

        JSONObject forecastWrapper =
                new JSONObject();
        forecastWrapper.put("localteam_score", localTeamScore);
        forecastWrapper.put("visitorteam_score", visitorTeamScore);

        if (!penaltyWinner.equals("null")) {
            // set the penalty winner value in the forecast
            forecastWrapper.put("penalty_winner", penaltyWinner);
        }

        JsonObjectRequest updateRequest =
                new JsonObjectRequest(
                        Request.Method.PATCH, url, forecastWrapper,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    // The response's forecast_id replaces the stored one, and
                                    // insertForecast records the new values in the local database.
                                    String forecastId = response.getString("forecast_id");
                                    Log.i("message", response.getString("message"));

                                    logFixtureAnalytics(fixture);

                                    // save the same in the memory
                                    fixture.setForecastId(forecastId);
                                    fixture.getLocalTeam().setPredictedScore(String.valueOf(localTeamScore));
                                    fixture.getVisitorTeam().setPredictedScore(String.valueOf(visitorTeamScore));
                                    fixture.setPenaltyWinner(penaltyWinner);

                                    DatabaseController db = new DatabaseController(context);
                                    db.insertForecast(
                                            fixture.getId(),
                                            forecastId,
                                            String.valueOf(localTeamScore),
                                            String.valueOf(visitorTeamScore),
                                            penaltyWinner);
                                    db.close();

                                    dialog.dismiss();
                                    notifyItemChanged(items.indexOf(fixture));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    // Unlike postForecast, this path shows the error and switches the progress bar
                    // back without cancelling other tagged requests.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Server.errorHandler(context, error);
                        dialog.findViewById(R.id.fixture_predict_progress_bar).setVisibility(View.INVISIBLE);
                        dialog.findViewById(R.id.fixture_dialog_seperator).setVisibility(View.VISIBLE);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        return UserSession.getAuthHeaders(context);
                    }
                };

        addTaggedRequest(updateRequest, tag);
    }

    /**
     * Prediction is open only for fixtures with status NS or TBA whose start time is still in the
     * future; a complete profile gets the prediction dialog and an incomplete one the
     * sign-up/profile dialog.
     */
    private void onPredictClick(Fixture fixture) {
        /*
         * does a user click action!
         * */

        if ((fixture.getStatus().equals("NS") || fixture.getStatus().equals("TBA")) &&
                isAfterNow(fixture.getStartingAt())) {

            if (UserSession.isProfileComplete()) {
                // the user has access and can predict the fixture!
                // might be an update or new predict!

                showPredictDialog(fixture);
            } else {
                // the user has to sign up or complete the profile first
                showCompleteInfoDialog();
            }
        } else {
            // A fixed message is shown for every fixture that is past its start or already under
            // way.
            Toast.makeText(context, "مهلت پیش بینی پایان یافته است",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a prompt whose text and target depend on the session: not signed up leads to
     * RegisterActivity, anything else to EditProfileActivity.
     */
    private void showCompleteInfoDialog() {
        // Shows a complete info request dialog

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.complete_information_dialog, null);
        builder.setView(view);

        boolean isNotSignedUp = false;

        Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
        Button completeInformationButton =
                (Button) view.findViewById(R.id.complete_information_button);
        TextView textView = (TextView) view.findViewById(R.id.complete_information_text);

        // Only the exact status "notSignedUp" takes this branch; any other value is treated as
        // signed in with an incomplete profile.
        if (UserSession.signUpStatus.equals("notSignedUp")) {
            completeInformationButton.setText("ثبت نام/ورود");
            textView.setText("کاربر عزیز\nجهت پیش بینی بازی ها باید ثبت نام کنید یا وارد حساب کاربری خود شوید");

            isNotSignedUp = true;
        } else {
            final String honey = context.getResources().getString(R.string.honey);
            // A full name of "null" is replaced with a fixed word, so the coloured span below
            // always covers some text.
            final String userName = UserSession.fullName.equals("null") ?
                    "کاربر" : UserSession.fullName;
            final String fullText = userName + " " + honey + "\n" +
                    context.getResources().getString(R.string.complete_information_dialog_text);

            Spannable spannable = new SpannableString(fullText);
            // Colours characters 0 up to the name's length, which is exactly the name because
            // fullText starts with it; a five-letter name colours the first five characters.
            spannable.setSpan(
                    new ForegroundColorSpan(
                            ContextCompat.getColor(context, R.color.colorPrimary)
                    ), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            textView.setText(spannable, TextView.BufferType.SPANNABLE);
        }

        textView.setTypeface(Fonts.get_iran_sans_font(context));
        completeInformationButton.setTypeface(Fonts.get_iran_sans_font(context));
        cancelButton.setTypeface(Fonts.get_iran_sans_font(context));

        final AlertDialog dialog = builder.create();
        dialog.show();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Copied into a final local because the anonymous listener below can only capture
        // effectively final variables.
        final boolean finalIsNotSignedUp = isNotSignedUp;
        completeInformationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;

                if (!finalIsNotSignedUp) {
                    intent = new Intent(context, EditProfileActivity.class);
                } else {
                    intent = new Intent(context, RegisterActivity.class);
                }

                // Starts the activity from the adapter's context, and only then dismisses the
                // dialog.
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
    }

    private void slideViews(float value, long duration, View... views) {
        // Left empty.
    }

    /**
     * Logs the untranslated team names joined by a hyphen under the "forecasts" event.
     */
    private void logFixtureAnalytics(Fixture fixture) {
        Bundle bundle = new Bundle();
        bundle.putString("fixture_teams", fixture.getLocalTeam().getName() +
                "-" + fixture.getVisitorTeam().getName());
        analytics.logEvent("forecasts", bundle);
    }

    /**
     * Created on first use from the adapter's context and reused by every tagged request after
     * that.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null)
            requestQueue = Volley.newRequestQueue(context);
        return requestQueue;
    }

    /**
     * Cancels through the same queue the requests were added to, so the tags match.
     */
    private void cancelRequests(String tag) {
        getRequestQueue().cancelAll(tag);
    }

    /**
     * Inner rather than static so that it can reach the adapter's context to load the number
     * typeface once, when the holder is created.
     */
    private class DateViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText;

        DateViewHolder(View itemView) {
            super(itemView);

            dateText = (TextView) itemView.findViewById(R.id.predict_matches_date_text_view);
            dateText.setTypeface(Fonts.get_iran_sans_fa_num_font(context));
        }
    }

    /**
     * Looks up every row view once per holder and sets the base typefaces here; highlightWinner
     * and highlightPenaltyResult later change only the two score typefaces.
     */
    private class FixtureViewHolder extends RecyclerView.ViewHolder {

        ConstraintLayout drawer;
        ImageView drawerButton;
        TextView predict;
        TextView finalScore;
        TextView team1Name;
        TextView team2Name;
        ImageView team1Logo;
        ImageView team2Logo;
        TextView team1PredictedScore;
        TextView team2PredictedScore;
        TextView lastMatches;
        TextView team1Score;
        TextView team2Score;
        ImageView team1ScoreArrow;
        ImageView team2ScoreArrow;
        View finalScoreDivider;
        ConstraintLayout finalScoreArrowLayout;
        TextView minuteOrStartingTime;
        ImageView team1Game1;
        ImageView team1Game2;
        ImageView team1Game3;
        ImageView team1Game4;
        ImageView team1Game5;
        ImageView team2Game1;
        ImageView team2Game2;
        ImageView team2Game3;
        ImageView team2Game4;
        ImageView team2Game5;

        FixtureViewHolder(View itemView) {
            super(itemView);

            drawer = (ConstraintLayout) itemView.findViewById(R.id.predict_last_5_matches_drawer);
            drawerButton = (ImageView) itemView.findViewById(R.id.predict_matches_drawer_button);
            predict = (TextView) itemView.findViewById(R.id.predict);
            finalScore = (TextView) itemView.findViewById(R.id.final_score);
            team1Name = (TextView) itemView.findViewById(R.id.predict_matches_team1_name_text_view);
            team2Name = (TextView) itemView.findViewById(R.id.predict_matches_team2_name_text_view);
            team1Logo = (ImageView) itemView.findViewById(R.id.predict_matches_team1_image_view);
            team2Logo = (ImageView) itemView.findViewById(R.id.predict_matches_team2_image_view);
            team1PredictedScore = (TextView) itemView.findViewById(R.id.predict_matches_team1_predicted_score);
            team2PredictedScore = (TextView) itemView.findViewById(R.id.predict_matches_team2_predicted_score);
            lastMatches = (TextView) itemView.findViewById(R.id.predict_matches_last_5_matches_text_view);
            team1Score = (TextView) itemView.findViewById(R.id.predict_matches_team1_score);
            team2Score = (TextView) itemView.findViewById(R.id.predict_matches_team2_score);
            team1ScoreArrow = (ImageView) itemView.findViewById(R.id.predict_matches_team1_score_arrow);
            team2ScoreArrow = (ImageView) itemView.findViewById(R.id.predict_matches_team2_score_arrow);
            finalScoreDivider = itemView.findViewById(R.id.final_score_divider);
            finalScoreArrowLayout = (ConstraintLayout) itemView.findViewById(R.id.final_score_arrow_layout);
            minuteOrStartingTime = (TextView) itemView.findViewById(R.id.predict_matches_minute_or_starting_time);
            team1Game1 = (ImageView) itemView.findViewById(R.id.predict_matches_team1_game1);
            team1Game2 = (ImageView) itemView.findViewById(R.id.predict_matches_team1_game2);
            team1Game3 = (ImageView) itemView.findViewById(R.id.predict_matches_team1_game3);
            team1Game4 = (ImageView) itemView.findViewById(R.id.predict_matches_team1_game4);
            team1Game5 = (ImageView) itemView.findViewById(R.id.predict_matches_team1_game5);
            team2Game1 = (ImageView) itemView.findViewById(R.id.predict_matches_team2_game1);
            team2Game2 = (ImageView) itemView.findViewById(R.id.predict_matches_team2_game2);
            team2Game3 = (ImageView) itemView.findViewById(R.id.predict_matches_team2_game3);
            team2Game4 = (ImageView) itemView.findViewById(R.id.predict_matches_team2_game4);
            team2Game5 = (ImageView) itemView.findViewById(R.id.predict_matches_team2_game5);

            // Both typefaces are fetched once and shared by all the text views set below.
            final Typeface iran_sans = Fonts.get_iran_sans_font(context);
            final Typeface iran_sans_fa_num = Fonts.get_iran_sans_fa_num_font(context);

            setTextViewTypeface(predict, iran_sans);
            setTextViewTypeface(finalScore, iran_sans);

            setTextViewTypeface(lastMatches, iran_sans);

            setTextViewTypeface(team1Name, iran_sans);
            setTextViewTypeface(team2Name, iran_sans);

            // Scores and the minute or start time use the number typeface, while names and labels
            // use the plain one.
            setTextViewTypeface(team1PredictedScore, iran_sans_fa_num);
            setTextViewTypeface(team2PredictedScore, iran_sans_fa_num);
            setTextViewTypeface(team1Score, iran_sans_fa_num);
            setTextViewTypeface(team2Score, iran_sans_fa_num);

            setTextViewTypeface(minuteOrStartingTime, iran_sans_fa_num);
        }
    }
}
