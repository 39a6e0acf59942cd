package se.tormevik.stadsbiljetten.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages and titles match by index. When titles is not null, it needs an entry for every fragment.
 */
public class TabPagerAdapter extends FragmentPagerAdapter
{
    private String     titles[];
    private ArrayList<Fragment> fragments;

    public TabPagerAdapter(String tabTitles[], FragmentManager fm, ArrayList<Fragment> fragments)
    {
        super(fm);

        this.titles = tabTitles;
        // Holds the given array and list themselves; nothing is copied.
        this.fragments = fragments;
    }

    // Fragment shown on the page at the given position
    @Override
    public Fragment getItem(int position)
    {
        return fragments.get(position);
    }

    // Number of pages
    @Override
    public int getCount()
    {
        return fragments.size();
    }

    // Title of the page at the given position
    @Override
    public CharSequence getPageTitle(int position)
    {
        return titles[position];
    }

    // Without titles, the first and last pages are slightly narrower
    @Override
    public float getPageWidth(int position) {
        // With three pages and no titles, pages 0 and 2 get 0.97 of the width and page 1 the full
        // width. A single page gets 0.97.
        if(titles == null && (position == 0 || position == fragments.size() - 1)){
            return(0.97f);
        } else{
            return(1f);
        }
    }
}
