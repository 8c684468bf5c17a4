/*
 * Builds the four-page registration flow: the adapter gets the contact, one-time password, profile
 * and final pages in that order, and the pager from the layout shows them. The pages are not
 * swiped; the first page moves this pager itself by looking it up through this activity by id.
 */
package register;

import Utils.NoneSwipableViewPager;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.jalneren.capitan.R;

import favorites.FavoritesPagerAdapter;

/**
 * Sign-up / log-in in four pages moved only by the pages' own buttons: contact, one-time password,
 * profile and done.
 */
public class RegisterActivity extends AppCompatActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity_layout);

        FavoritesPagerAdapter adapter = new FavoritesPagerAdapter(getSupportFragmentManager());
        // Titles are null because no tab strip is attached. The order of these four calls fixes
        // the page indexes, and the first page jumps to index 1, which it expects to be the
        // password page.
        adapter.addFragment(new RegisterStepOneFragment(), null);
        adapter.addFragment(new RegisterPasswordFragment(), null);
        adapter.addFragment(new RegisterStepThreeFragment(), null);
        adapter.addFragment(new RegisterFinalStepFragment(), null);

        NoneSwipableViewPager viewPager = (NoneSwipableViewPager) findViewById(R.id.register_view_pager);
        viewPager.setAdapter(adapter);
    }
}
