package com.bravetro;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ViewPagerAdapter extends FragmentStatePagerAdapter 
{        
	/**
	 * The length sets getCount(), and the order must match the positions used in getItem().
	 */
	CharSequence Titles[]={"Camera","Faces"};      		// The titles of the tabs in order
	
	TabCamera tabCamera; 		// The two fragments
	TabFaces tabFaces;
    
    // Build a ViewPagerAdapter
    public ViewPagerAdapter(FragmentManager fm, MainActivity MA) 
    {
        super(fm);
        
        // Both fragments are created once, so getItem() always hands back the same instances.
        // TabCamera gets MA here.
        tabCamera = new TabCamera();
        tabCamera.MA = MA;
        tabFaces = new TabFaces();
    }

    @Override
    public CharSequence getPageTitle(int position) 
    {
        return Titles[position];
    }

    @Override
    public Fragment getItem(int position) 
    {    	
        if(position == 0) // if the position is 0 we are returning the First tab
            return tabCamera;       
        else // Otherwise we are returning the second tab
            return tabFaces;     
    }
    
    @Override
    public int getCount() 
    {
        return Titles.length;
    }
}
