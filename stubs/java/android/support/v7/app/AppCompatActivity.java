// Stands in for the Android support library class android.support.v7.app.AppCompatActivity, built on the
// framework class android.app.Activity and its fragment manager.
package android.support.v7.app;

import android.app.Activity;
import android.support.v4.app.FragmentManager;

public class AppCompatActivity extends Activity {
    public FragmentManager getSupportFragmentManager() {
        return new FragmentManager(getFragmentManager());
    }
}
