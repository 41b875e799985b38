/*
 * Shows a full-screen store dialog for one branch: a pager with a store-info page and, when the
 * branch has reviews, a reviews page, plus a back button and a basket bar built from the host
 * activity's shopping cart. onCreateView inflates the layout, and init wires up the pager, its
 * adapter and the tab strip. onViewCreated then fills the basket bar and links pager and tabs so
 * that each follows the other. Each created dialog sits in a static list from onCreate until it is
 * destroyed or detached, and getInstances returns that list itself.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.OrderItem;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.List;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.fragment.FragmentInfoStore;
import evnelia.com.evnelia.fragment.FragmentReviewStore;
import evnelia.com.evnelia.util.Util;

public class InfoDialog extends DialogFragment implements View.OnClickListener {

    private Branch branch;
    private ImageView imgBack;
    private LinearLayout lnBasket;
    private TextView tvBasket;
    private MainActivity activity;
    private InfoAdapter infoAdapter;
    private FragmentTabHost mTabHost;
    private ViewPager viewPage;
    private TextView tvAmountBasket;
    /**
     * Shared by all instances in the process. Each dialog adds itself in onCreate and removes
     * itself in both onDestroy and onDetach; the second removal does nothing, because List.remove
     * on an absent element just returns false.
     */
    private static List<InfoDialog> instances = new ArrayList<InfoDialog>();
    /**
     * Review count and star rating, passed straight to the reviews page; both stay null when the
     * one-argument or no-argument constructor is used.
     */
    private Integer count;
    private Double numberStar;

    /**
     * Used when the framework recreates the fragment. Branch is then null, so the pager has one
     * page and the tab strip is hidden.
     */
    public InfoDialog() {

    }

    @SuppressLint("ValidFragment")
    public InfoDialog(Branch branch) {
        this.branch = branch;
    }

    @SuppressLint("ValidFragment")
    public InfoDialog(Branch branch, Integer count, Double numberStar) {
        this.branch = branch;
        this.count = count;
        this.numberStar = numberStar;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        instances.add(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, or the cast throws. setBasket, the tab titles and both
        // pages all read from this field.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_info, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setBasket();
        changePage();
    }

    /**
     * Counts units, not lines: items with quantities 2 and 3 show "5". It is public and can be run
     * again to refresh the bar, but only after onCreateView has set activity and the views.
     */
    public void setBasket() {
        int q = 0;
        for (OrderItem oi : activity.shoppingCart.getItems()) {
            q += oi.getQuantity();
        }
        tvAmountBasket.setText(q + "");
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
    }

    private void init(View view) {
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);

        infoAdapter = new InfoAdapter(getChildFragmentManager());

        viewPage = (ViewPager) view.findViewById(R.id.pager);
        // The same branch-has-reviews test appears here, at the second tab and in getCount. All
        // three must stay in step so that tab indexes match pager positions.
        if (branch != null && branch.getHasReviews()) {
            viewPage.setOffscreenPageLimit(1);
        } else {
            viewPage.setOffscreenPageLimit(0);
        }
        viewPage.setAdapter(infoAdapter);
        viewPage.setCurrentItem(0);
        mTabHost = (FragmentTabHost) view.findViewById(R.id.tabs);
        // Each tab registers plain Fragment.class as its content. The visible pages come from the
        // ViewPager, and the tabs serve as indicators that changePage keeps in step.
        mTabHost.setup(getActivity(), getChildFragmentManager());

        mTabHost.addTab(
                mTabHost.newTabSpec("tab1").setIndicator(getTabIndicator(
                        mTabHost.getContext(),
                        activity.getResources().getString(R.string.store_info))), Fragment.class, null);
        if (branch != null && branch.getHasReviews()) {
            mTabHost.addTab(
                    mTabHost.newTabSpec("tab2").setIndicator(getTabIndicator(
                            mTabHost.getContext(),
                            activity.getResources().getString(R.string.store_reviews))), Fragment.class, null);
        } else {
            // With one page there is nothing to switch to, so the whole tab strip is hidden.
            mTabHost.setVisibility(View.GONE);
        }
        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            this.dismiss();
        } else if (view == lnBasket) {
            BasketDialog basketDialog = new BasketDialog(activity.shoppingCart);
            basketDialog.show(getChildFragmentManager(), "");
        }
    }

    /**
     * Inflated without a parent because the tab host attaches it. The size is 14 sp, the unit that
     * TextView.setTextSize(float) uses.
     */
    private View getTabIndicator(Context context, String title) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        tv.setTextSize(14);
        return view;
    }

    private void changePage() {
        // Page swipes move the tab and tab taps move the pager. Each listener calls the other
        // side, which only fires again when the index actually changes, so the pair stops after
        // one round.
        viewPage.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                mTabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                int pos = mTabHost.getCurrentTab();
                viewPage.setCurrentItem(pos);
            }
        });
    }

    private class InfoAdapter extends FragmentPagerAdapter {

        public InfoAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 1 is requested only when getCount returns 2, so the null return is reached
            // only for positions outside the count.
            switch (position) {
                case 0:
                    FragmentInfoStore f1 = new FragmentInfoStore(branch, activity.company);
                    return f1;

                case 1:
                    FragmentReviewStore f2 = new FragmentReviewStore(branch, activity.company, count, numberStar);
                    return f2;
            }
            return null;
        }

        @Override
        public int getCount() {
            if (branch != null && branch.getHasReviews()) {
                return 2;
            } else {
                return 1;
            }
        }
    }

    public static List<InfoDialog> getInstances() {
        return instances;
    }
}
