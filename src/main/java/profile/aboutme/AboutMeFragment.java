/*
 * Fills the about-me page from UserSession's static fields, where a missing value is stored as the
 * text "null". onCreateView inflates the layout, keeps its context and styles the response
 * message. It then calls bindViews, which looks up every view, sets the fonts and picks one of
 * three outcomes. If all six values are missing, only the message is shown. If only one card's
 * three values are missing, that card is hidden whole. Otherwise each row's title, value and
 * separator are hidden wherever its own value is missing. The last row of each card has no
 * separator.
 */
package profile.aboutme;

import Utils.Fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalneren.capitan.R;

import register.UserSession;

public class AboutMeFragment extends Fragment
{
    /**
     * Taken from the inflated root view in onCreateView. bindViews needs it for the fonts, so
     * bindViews must run after it is set.
     */
    private Context context;
    /**
     * Made visible only when every profile value is missing. Its starting visibility comes from
     * the layout.
     */
    private TextView responseMessage;

    private void bindPersonalInfo(CardView personalInfoCard, TextView nameAndFamilyNameTitle, TextView nameAndFamilyName,
                                  View nameAndFamilyNameSeperator, TextView genderTitle, TextView gender, View genderSeperator,
                                  TextView birthDateTitle, TextView birthDate)
    {
        // This runs only when at least one of the six values is present. The card is therefore
        // hidden when just the user-info values are set.
        if (UserSession.fullName.equals("null") &&
                UserSession.gender.equals("null") &&
                UserSession.birthDate.equals("null"))
        {
            personalInfoCard.setVisibility(View.GONE);
            return;
        }

        bindName(nameAndFamilyNameTitle, nameAndFamilyName, nameAndFamilyNameSeperator);
        bindGender(genderTitle, gender, genderSeperator);
        bindBirthDate(birthDateTitle, birthDate);
    }

    private void bindBirthDate(TextView birthDateTitle, TextView birthDate)
    {
        if (UserSession.birthDate.equals("null"))
        {
            birthDateTitle.setVisibility(View.GONE);
            birthDate.setVisibility(View.GONE);
            return;
        }

        // Replaces every hyphen with a slash, so "a-b-c" becomes "a/b/c". replaceAll takes a
        // regex, and "-" is a literal character in it.
        birthDate.setText(UserSession.birthDate.replaceAll("-", "/"));
    }

    private void bindName(TextView nameAndFamilyNameTitle, TextView nameAndFamilyName, View nameAndFamilyNameSeperator)
    {
        // The title, value and separator are hidden together, so the row leaves no empty line or
        // extra divider.
        if (UserSession.fullName.equals("null"))
        {
            nameAndFamilyNameTitle.setVisibility(View.GONE);
            nameAndFamilyName.setVisibility(View.GONE);
            nameAndFamilyNameSeperator.setVisibility(View.GONE);
            return;
        }

        nameAndFamilyName.setText(UserSession.fullName);
    }

    private void bindUserInfo(CardView userInfoCard, TextView userNameTitle, TextView userName, View userNameSeperator,
                              TextView phoneNumberTitle, TextView phoneNumber, View phoneNumberSeperator,
                              TextView emailTitle, TextView email)
    {
        // As with the personal card, this is reached only when some of the six values exist. The
        // card hides when just the personal values are set.
        if (UserSession.userName.equals("null") &&
                UserSession.phone.equals("null") &&
                UserSession.email.equals("null"))
        {
            userInfoCard.setVisibility(View.GONE);
            return;
        }

        bindUserName(userNameTitle, userName, userNameSeperator);
        bindPhone(phoneNumberTitle, phoneNumber, phoneNumberSeperator);
        bindEmail(emailTitle, email);
    }

    private void bindEmail(TextView emailTitle, TextView email)
    {
        // Email is the last row of its card, so there is no separator to hide.
        if (UserSession.email.equals("null"))
        {
            emailTitle.setVisibility(View.GONE);
            email.setVisibility(View.GONE);

            return;
        }

        email.setText(UserSession.email);
    }

    private void bindGender(TextView genderTitle, TextView gender, View genderSeperator)
    {
        if (UserSession.gender.equals("null"))
        {
            genderTitle.setVisibility(View.GONE);
            gender.setVisibility(View.GONE);
            genderSeperator.setVisibility(View.GONE);
            return;
        }

        String genderText;
        // Only "male" and "female" map to string resources. Any other value, such as "other",
        // returns early: the title and separator stay visible, and the value keeps its layout
        // text.
        switch (UserSession.gender)
        {
            case "male":
                genderText = this.getResources().getString(R.string.male);
                break;

            case "female":
                genderText = this.getResources().getString(R.string.female);
                break;

            default:
                return;
        }


        gender.setText(genderText);
    }

    private void bindUserName(TextView userNameTitle, TextView userName, View userNameSeperator)
    {
        // A missing user name hides its whole row, including the separator before the phone row.
        if (UserSession.userName.equals("null"))
        {
            userNameTitle.setVisibility(View.GONE);
            userName.setVisibility(View.GONE);
            userNameSeperator.setVisibility(View.GONE);

            return;
        }
        userName.setText(UserSession.userName);
    }

    private void bindPhone(TextView phoneNumberTitle, TextView phoneNumber, View phoneNumberSeperator)
    {
        // A missing phone hides its row and the separator that follows it, while the email row
        // below can still show.
        if (UserSession.phone.equals("null"))
        {
            phoneNumberTitle.setVisibility(View.GONE);
            phoneNumber.setVisibility(View.GONE);
            phoneNumberSeperator.setVisibility(View.GONE);

            return;
        }

        phoneNumber.setText(UserSession.phone);
    }

    private void bindViews(View rootView)
    {
        // One regular typeface is shared by most text. Birth date and phone get the separate
        // fa_num font from Fonts instead.
        Typeface typeface = Fonts.get_iran_sans_font(this.context);

        CardView personalInfoCard = (CardView) rootView.findViewById(R.id.about_me_personal_information_card_view);
        TextView personalInfoTitle = (TextView) rootView.findViewById(R.id.about_me_personal_information_title);

        TextView nameAndFamilyNameTitle = (TextView) rootView.findViewById(R.id.about_me_name_and_family_name_title);
        TextView nameAndFamilyName = (TextView) rootView.findViewById(R.id.about_me_name_and_family_name);
        View nameAndFamilyNameSeperator = rootView.findViewById(R.id.about_me_name_and_family_name_seperator);

        TextView genderTitle = (TextView) rootView.findViewById(R.id.about_me_gender_title);
        TextView gender = (TextView) rootView.findViewById(R.id.about_me_gender);

        View genderSeperator = rootView.findViewById(R.id.about_me_gender_seperator);

        TextView birthDateTitle = (TextView) rootView.findViewById(R.id.about_me_birth_date_title);
        TextView birthDate = (TextView) rootView.findViewById(R.id.about_me_birth_date);

        CardView userInfoCard = (CardView) rootView.findViewById(R.id.about_me_user_information_card_view);
        TextView userInfoTitle = (TextView) rootView.findViewById(R.id.about_me_user_information_title);

        TextView userNameTitle = (TextView) rootView.findViewById(R.id.about_me_user_name_title);
        TextView userName = (TextView) rootView.findViewById(R.id.about_me_user_name);
        View userNameSeperator = rootView.findViewById(R.id.about_me_user_name_seperator);

        TextView phoneNumberTitle = (TextView) rootView.findViewById(R.id.about_me_phone_number_title);
        TextView phoneNumber = (TextView) rootView.findViewById(R.id.about_me_phone_number);
        View phoneNumberSeperator = rootView.findViewById(R.id.about_me_phone_number_seperator);

        TextView emailTitle = (TextView) rootView.findViewById(R.id.about_me_email_title);
        TextView email = (TextView) rootView.findViewById(R.id.about_me_email);

        personalInfoTitle.setTypeface(typeface);

        nameAndFamilyNameTitle.setTypeface(typeface);
        nameAndFamilyName.setTypeface(typeface);

        genderTitle.setTypeface(typeface);
        gender.setTypeface(typeface);

        birthDateTitle.setTypeface(typeface);
        birthDate.setTypeface(Fonts.get_iran_sans_fa_num_font(this.context));

        userInfoTitle.setTypeface(typeface);

        userNameTitle.setTypeface(typeface);
        userName.setTypeface(typeface);

        phoneNumberTitle.setTypeface(typeface);
        phoneNumber.setTypeface(Fonts.get_iran_sans_fa_num_font(this.context));

        emailTitle.setTypeface(typeface);
        email.setTypeface(typeface);

        // Missing profile values are stored as the text "null"; with none set, only the message is shown.
        if (UserSession.fullName.equals("null") &&
                UserSession.gender.equals("null") &&
                UserSession.birthDate.equals("null") &&
                UserSession.userName.equals("null") &&
                UserSession.phone.equals("null") &&
                UserSession.email.equals("null"))
        {
            this.responseMessage.setVisibility(View.VISIBLE);
            personalInfoCard.setVisibility(View.GONE);
            userInfoCard.setVisibility(View.GONE);

        } else
        {
            // Each bind call may still hide its own card when that card's three values are all
            // missing.
            this.bindPersonalInfo(personalInfoCard, nameAndFamilyNameTitle, nameAndFamilyName, nameAndFamilyNameSeperator,
                    genderTitle, gender, genderSeperator, birthDateTitle, birthDate);

            this.bindUserInfo(userInfoCard, userNameTitle, userName, userNameSeperator,
                    phoneNumberTitle, phoneNumber, phoneNumberSeperator,
                    emailTitle, email);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.about_me_fragment_layout, container, false);
        this.context = rootView.getContext();

        this.responseMessage = (TextView) rootView.findViewById(R.id.about_me_response_message);
        this.responseMessage.setTypeface(Fonts.get_iran_sans_bold_font(this.context));

        // responseMessage must be assigned before bindViews, which may make it visible.
        this.bindViews(rootView);
        return rootView;
    }
}
