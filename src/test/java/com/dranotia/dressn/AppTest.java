/*
 * Robolectric tests of the main activity's navigation. Each test launches MainActivity through
 * Host, then checks which fragment sits in the container, the action bar title, the logged screen
 * views and the intents the activity starts. The shown helper idles the main looper before it
 * reads the container. Login state comes from the default shared preferences, so a test that needs
 * a signed-in user must write them before launch. The last test clears library and sync singletons
 * with Host.newProcess and binds the service before it builds the how-it-works activity.
 */
package com.dranotia.dressn;

import static com.dranotia.dressn.Host.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import android.support.v4.view.ViewPager;

import com.dranotia.dressn.ui.ArticlesFragment;

import io.draveza.service.main.DravezaMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Fragment transactions from a launch or a drawer click only land after the main looper runs.
     * Reading the container without idling would return the previous fragment.
     */
    private static Object shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void launchLoggedOutShowsSignIn() {
        // No login is saved here, so launch takes the signed-out branch. screenViewSent matches a
        // log line under the tag Tracker that ends in ": Sign in".
        MainActivity activity = launch();
        assertTrue(shown(activity) instanceof FragmentSignin);
        assertEquals("Sign in", activity.getSupportActionBar().getTitle());
        assertTrue(Host.screenViewSent("Sign in"));
    }

    @Test
    public void launchLoggedInShowsScreenshots() {
        // The preferences must be written before launch, so the activity sees a token and picks
        // the screenshots list.
        Host.saveLogin("token", "1");
        MainActivity activity = launch();
        assertTrue(shown(activity) instanceof ArticlesFragment);
        assertEquals("Screenshots", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void drawerOpensEverySection() {
        MainActivity activity = launch();
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_drawer);
        // The drawer has five entries. Positions 1 to 4 are clicked below, and position 2 starts
        // another activity instead of swapping the fragment.
        assertEquals(5, drawer.getCount());

        // A null view is enough here, because performItemClick only passes position and id on to
        // the list's item click listener.
        drawer.performItemClick(null, 1, 1);
        assertTrue(shown(activity) instanceof FragmentEmail);
        assertTrue(Host.screenViewSent("Join"));

        drawer.performItemClick(null, 3, 3);
        assertTrue(shown(activity) instanceof FragmentContact);
        assertEquals("Contact", activity.getSupportActionBar().getTitle());

        drawer.performItemClick(null, 2, 2);
        // Position 2 leaves the container as it was and instead records a start intent for
        // activity_viewpager.
        assertEquals(activity_viewpager.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void termsOpenTheTermsPageFromDrawerAndSignUp() {
        MainActivity activity = launch();
        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, 4, 4);
        // The terms entry both shows its fragment and starts an ACTION_VIEW intent for the terms
        // page, which is checked next.
        assertTrue(shown(activity) instanceof FragmentTermsCondition);
        assertEquals("Terms and Condition", activity.getSupportActionBar().getTitle());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.site.example/terms/", browser.getDataString());

        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, 1, 1);
        // Idling lets the join fragment's view, with its terms link, exist before findViewById
        // looks for it.
        shown(activity);
        // The terms link on the join screen leads to the same fragment and the same browser intent
        // as the drawer entry.
        activity.findViewById(R.id.TermsConditions).performClick();
        assertTrue(shown(activity) instanceof FragmentTermsCondition);
        assertEquals("http://www.site.example/terms/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void howItWorksShowsFivePagesStartsAnalyticsAndFinishes() throws Exception {
        // Robolectric keeps static singletons between tests, so they are reset before the library
        // is started again here.
        Host.newProcess();
        Host.bindDraveza();
        // setup runs create, start, resume and visible. isInitialized is expected to be true
        // afterwards, so the activity's start is what brings the library up.
        activity_viewpager activity = Robolectric.buildActivity(activity_viewpager.class).setup().get();
        assertEquals(5, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertTrue(Host.screenViewSent("How it works_1"));
        assertTrue(DravezaMain.isInitialized());
        // The finish menu item leads back to MainActivity, as the recorded start intent shows.
        shadowOf(activity).clickMenuItem(R.id.finish);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
