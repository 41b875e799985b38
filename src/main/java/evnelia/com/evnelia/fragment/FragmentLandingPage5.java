/*
 * Last onboarding page: inflates its layout, and a tap on its btn_next view finishes the hosting
 * LandingPageActivity instead of calling nextViewPager as the earlier pages do.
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
 * Onboarding page 5 of 5.
 */
public class FragmentLandingPage5 extends Fragment {

    private LandingPageActivity activity;

    /**
     * Android recreates fragments through this public no-argument constructor; activity is set in
     * onCreateView.
     */
    public FragmentLandingPage5() {
    }

    public FragmentLandingPage5(LandingPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Takes the current host over any constructor argument, so finish closes the activity that
        // shows this page; the cast needs a LandingPageActivity.
        activity = (LandingPageActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_landing_page5, container, false);
        view.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Last page: close the walkthrough; MainActivity started it and is underneath.
                activity.finish();
            }
        });
        return view;
    }
}
