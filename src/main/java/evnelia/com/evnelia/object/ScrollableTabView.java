/*
 * Builds one TextView per title inside a single LinearLayout, the scroll view's only child, and
 * keeps one index highlighted. setTabTitles rebuilds the strip and selects the first tab, if any,
 * without calling the listener; a tap or setSelectedIndex selects a tab, scrolls it towards the
 * centre and reports its position to the TabListener.
 */
package evnelia.com.evnelia.object;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * Horizontally scrollable strip of tab titles with one selected tab.
 */
public class ScrollableTabView extends HorizontalScrollView {

    public interface TabListener {
        void onClick(int position);
    }

    private final LinearLayout strip;
    private TabListener tabListener;
    /**
     * -1 means no tab is selected, so any real index differs from it in setSelectedIndex.
     */
    private int selectedIndex = -1;

    public ScrollableTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        strip = new LinearLayout(context);
        addView(strip);
    }

    /**
     * Replaces the tabs and selects the first; rtl lays them out from the right.
     */
    public void setTabTitles(List<String> titles, boolean rtl) {
        strip.removeAllViews();
        strip.setLayoutDirection(rtl ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        // 12 dp in pixels, e.g. 24 on a screen of density 2.0.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < titles.size(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(titles.get(i));
            tab.setTextSize(16);
            tab.setPadding(padding, padding, padding, padding);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap reports its position even when that tab was already selected, unlike
                    // setSelectedIndex; the listener must be set before any tap.
                    select(position, true);
                    tabListener.onClick(position);
                }
            });
            strip.addView(tab);
        }
        // Stays -1 for an empty list; otherwise select marks tab 0 directly, without calling the
        // listener.
        selectedIndex = -1;
        if (!titles.isEmpty()) {
            select(0, false);
        }
    }

    public void setTabListener(TabListener tabListener) {
        this.tabListener = tabListener;
    }

    /**
     * Selects a tab from code and, when the selection changes, tells the listener.
     */
    public void setSelectedIndex(int index, boolean smoothScroll) {
        // Same index: no highlight, scroll or callback.
        if (index == selectedIndex) return;

        select(index, smoothScroll);
        tabListener.onClick(index);
    }

    /**
     * Highlights the tab and scrolls the strip to centre it.
     */
    private void select(int index, boolean smoothScroll) {
        selectedIndex = index;
        for (int i = 0; i < strip.getChildCount(); i++) {
            TextView tab = (TextView) strip.getChildAt(i);
            tab.setTextColor(i == index ? Color.BLACK : Color.GRAY);
            tab.setTypeface(null, i == index ? Typeface.BOLD : Typeface.NORMAL);
        }
        // index must name an existing tab, since its view is read without a check.
        View tab = strip.getChildAt(index);
        // Centres the tab: left 300 and width 100 in a 400-wide view give x = 300 - 150 = 150.
        int x = tab.getLeft() - (getWidth() - tab.getWidth()) / 2;
        if (smoothScroll) {
            smoothScrollTo(x, 0);
        } else {
            scrollTo(x, 0);
        }
    }
}
