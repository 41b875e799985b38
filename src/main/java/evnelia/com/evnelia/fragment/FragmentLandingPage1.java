/*
 * Inflates the first onboarding layout and passes a tap on its btn_next view to nextViewPager of
 * the hosting LandingPageActivity.
 */
package evnelia.com.evnelia.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.ordertiger.R;

import evnelia.com.evnelia.activity.LandingPageActivity;

/**
 * Onboarding page 1 of 5.
 */
public class FragmentLandingPage1 extends Fragment {

    private LandingPageActivity activity;

    /**
     * Android recreates fragments through this public no-argument constructor.
     */
    public FragmentLandingPage1() {
    }

    public FragmentLandingPage1(LandingPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Overwrites any activity passed to the constructor with the current host; the cast fails
        // unless a LandingPageActivity hosts the fragment.
        activity = (LandingPageActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_landing_page1, container, false);
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.nextViewPager();
            }
        });
        return view;
    }
}
