package com.dranotia.dressn;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.dranotia.dressn.ui.ArticleAdapter;
import com.dranotia.dressn.ui.ArticlesFragment;
import com.dranotia.dressn.util.AccountUtils;

/**
 * Hosts the sections in R.id.container beside the navigation drawer. Sign-in keeps the token and user
 * id in the default shared preferences under KEY_NAME and KEY_USER_ID; PREF_NAME names that file.
 */
public class MainActivity extends ActionBarActivity {

    public static final String KEY_NAME = "token";
    public static final String KEY_USER_ID = "user_id";
    public static final String PREF_NAME = "com.dranotia.dressn_preferences";

    public static String mTitle;

    // The running activity, for longclick() to show the multi-select menu on.
    private static MainActivity sActivity;

    private NavigationDrawerFragment mNavigationDrawerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mNavigationDrawerFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout));
        if (savedInstanceState == null) {
            // Sign in while no token is saved, else the screenshots.
            mNavigationDrawerFragment.selectItem(0);
        }
    }

    public void onSectionAttached(int number) {
        switch (number) {
            case 0:
                mTitle = AccountUtils.isLoggedIn(this) ? "Screenshots" : "Sign in";
                break;
            case 1:
                mTitle = "Join";
                break;
            case 2:
                mTitle = "How it works";
                break;
            case 3:
                mTitle = "Contact";
                break;
            case 4:
                mTitle = "Terms and Condition";
                break;
        }
        setTitle(mTitle);
    }

    /** A long press on an article: multi-select, with delete and cancel in the options menu. */
    public static void longclick() {
        ArticleAdapter.multi();
        sActivity.supportInvalidateOptionsMenu();
        sActivity.reloadArticles();
    }

    private void reloadArticles() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof ArticlesFragment) {
            ((ArticlesFragment) fragment).reloadArticleData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_delete).setVisible(ArticleAdapter.check_mode);
        menu.findItem(R.id.action_cancel).setVisible(ArticleAdapter.check_mode);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_delete) {
            ArticleAdapter.del();
        } else if (id == R.id.action_cancel) {
            ArticleAdapter.cancel();
        } else {
            return super.onOptionsItemSelected(item);
        }
        supportInvalidateOptionsMenu();
        // The rebind deletes the checked rows (delete) or hides the check boxes (cancel).
        reloadArticles();
        return true;
    }
}
