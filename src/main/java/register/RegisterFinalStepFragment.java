/*
 * Inflates the last registration page, sets the shared font on its message and finish button, and
 * on a tap on finish starts the main screen.
 */
package register;

import Utils.Fonts;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalneren.capitan.MainActivity;
import com.jalneren.capitan.R;

/**
 * Last register page: says the sign-up is done and goes back to the main screen.
 */
public class RegisterFinalStepFragment extends Fragment {
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.register_step_4, container, false);

        TextView message = (TextView) rootView.findViewById(R.id.step4_message);
        message.setTypeface(Fonts.get_iran_sans_font(rootView.getContext()));

        TextView finish = (TextView) rootView.findViewById(R.id.step_four_finish_text_view);
        finish.setTypeface(Fonts.get_iran_sans_font(rootView.getContext()));
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext() here is the hosting activity, which is available because taps can
                // only arrive while this fragment's view is shown.
                Intent intent = new Intent(getContext(), MainActivity.class);
                // CLEAR_TOP closes every activity above an existing MainActivity in the task, so
                // going back from the main screen does not return to registration. If no
                // MainActivity is running, a new one is started.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        return rootView;
    }
}
