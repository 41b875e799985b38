/*
 * Shows a five-page landing carousel. An inner FragmentPagerAdapter fills a ViewPager by creating
 * one landing fragment per position, and each fragment is given this activity. nextViewPager is
 * public, so any holder of this activity, including those fragments, can advance the pager by one
 * page.
 */
package evnelia.com.evnelia.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ordertiger.R;

import evnelia.com.evnelia.fragment.FragmentLandingPage1;
import evnelia.com.evnelia.fragment.FragmentLandingPage2;
import evnelia.com.evnelia.fragment.FragmentLandingPage3;
import evnelia.com.evnelia.fragment.FragmentLandingPage4;
import evnelia.com.evnelia.fragment.FragmentLandingPage5;

public class LandingPageActivity extends AppCompatActivity implements View.OnClickListener {

    private ViewPager viewPage;
    private LandingPageAdapter registerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing_page);

        viewPage = (ViewPager) findViewById(R.id.view_pager);

        registerAdapter=new LandingPageAdapter(getSupportFragmentManager());
        viewPage.setAdapter(registerAdapter);

        // Always start on the first page
        viewPage.setCurrentItem(0);

    }

    public void nextViewPager(){
        // On page 2 this moves to 3; on the last page (4) it asks for 5, which lies outside the
        // adapter's 5 pages, and ViewPager clamps that to the last index.
        int viewPagerCount=viewPage.getCurrentItem();
        viewPagerCount++;
        viewPage.setCurrentItem(viewPagerCount);
    }

    @Override
    public void onClick(View v) {

    }

    private class LandingPageAdapter extends FragmentPagerAdapter {

        public LandingPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 4 map to landing pages 1 to 5. Any other position returns null, so
            // getCount must stay equal to the number of cases.
            switch(position){
                case 0:
                    return new FragmentLandingPage1(LandingPageActivity.this);
                case 1:
                    return new FragmentLandingPage2(LandingPageActivity.this);
                case 2:
                    return new FragmentLandingPage3(LandingPageActivity.this);
                case 3:
                    return new FragmentLandingPage4(LandingPageActivity.this);
                case 4:
                    return new FragmentLandingPage5(LandingPageActivity.this);
            }

            return null;
        }

        @Override
        public int getCount() {
            // Must match the switch in getItem; raising it without adding a case makes the adapter
            // return null for the new page.
            return 5;
        }
    }
}
