/*
 * Builds the drawer's five-entry list and turns a tap, or a direct call to selectItem, into the
 * matching screen. selectItem uses both the list and the drawer layout, so setUp must run after
 * the list view exists and before any selection; the activity's onCreate calls setUp and then
 * selectItem(0). Every position except 2 replaces the fragment in R.id.container, while position 2
 * opens a separate activity.
 */
package com.dranotia.dressn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dranotia.dressn.ui.ArticlesFragment;
import com.dranotia.dressn.util.AccountUtils;

/**
 * The drawer listing the five sections; a tap opens the section in R.id.container, or starts the
 * how-to pages.
 */
public class NavigationDrawerFragment extends Fragment {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The order of this list fixes the positions that selectItem switches on, so an entry
        // added or moved here must be matched there.
        mDrawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1, android.R.id.text1,
                new String[]{"Screenshots", "Join", "How it works", "Contact", "Terms and Condition"}));
        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return mDrawerListView;
    }

    /** Ties the drawer to the action bar's home button. */
    public void setUp(DrawerLayout drawerLayout) {
        mDrawerLayout = drawerLayout;
        // Without this, the fragment is not offered the home-button presses that
        // onOptionsItemSelected passes to the toggle.
        setHasOptionsMenu(true);
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Brings the home indicator in line with whether the drawer is open right now.
        mDrawerToggle.syncState();
    }

    public void selectItem(int position) {
        // The entry is marked checked even for position 2, which leaves the container unchanged.
        mDrawerListView.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(GravityCompat.START);
        Fragment fragment;
        switch (position) {
            case 0:
                // This is decided at each call, so once sign-in has saved a token, the same entry
                // shows the articles instead of the sign-in form.
                fragment = AccountUtils.isLoggedIn(getActivity()) ? new ArticlesFragment() : FragmentSignin.newInstance();
                break;
            case 1:
                fragment = FragmentEmail.newInstance();
                break;
            case 2:
                startActivity(new Intent(getActivity(), activity_viewpager.class));
                return;
            case 3:
                fragment = FragmentContact.newInstance();
                break;
            // Position 4 and any other value land here.
            default:
                fragment = FragmentTermsCondition.newInstance();
                break;
        }
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes the home button to open or close the drawer; any other item goes on
        // to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
