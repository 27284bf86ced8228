/*
 * Shows a five-page tutorial, titled "How it works", that the user swipes through, with an action
 * bar menu whose finish item opens MainActivity. onCreate attaches a private pager adapter that
 * builds one tutorial fragment per page index. onStart and onStop report the activity's visible
 * span to Draveza in matching pairs.
 */
package com.dranotia.dressn;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import io.draveza.service.Draveza;

public class activity_viewpager extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewpager);
        setTitle("How it works");

        ViewPager pager = (ViewPager)findViewById(R.id.pager);
        adapter pagerAdapter = new adapter(getSupportFragmentManager());
        pager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Draveza.activityStart(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        Draveza.activityStop(this);

    }


    /**
     * Maps page indices 0 to 4 to FragmentHowto through FragmentHowto5. MAX_PAGE bounds both
     * getCount and the range check in getItem.
     */
    private class adapter extends FragmentPagerAdapter {
        /**
         * Holds the fragment built by the most recent getItem call.
         */
        Fragment cur_fragment;
        @Override
        public Fragment getItem(int position){
            // Any index outside 0 to MAX_PAGE - 1, such as -1 or 5, yields null instead of a page.
            if(position >= 0 && MAX_PAGE > position) {
                switch (position) {
                    case 0:
                        cur_fragment = new FragmentHowto();
                        break;
                    case 1:
                        cur_fragment = new FragmentHowto2();
                        break;
                    case 2:
                        cur_fragment = new FragmentHowto3();
                        break;
                    case 3:
                        cur_fragment = new FragmentHowto4();
                        break;
                    case 4:
                        cur_fragment = new FragmentHowto5();
                        break;
                }
                return cur_fragment;
            }
            else
                return null;
        }

        @Override
        public int getCount(){
            return MAX_PAGE;
        }

        /**
         * Raising this count also needs a matching case in getItem. Without one, an index that has
         * no case returns whatever cur_fragment held before.
         */
        int MAX_PAGE = 5;

        public adapter(FragmentManager fm) {
            super(fm);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_viewpager, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is reported as handled and nothing else happens.
            return true;
        }
        else if (id == R.id.finish) {
            // Opens MainActivity to leave the tutorial. The item is then still passed to the
            // superclass, and its result is returned.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }

        return super.onOptionsItemSelected(item);
    }
}
