/*
 * Feeds a spinner from a fixed string array: each position's id is its index, and both the closed
 * view and the drop-down rows are built as fresh black TextViews, the closed one centred, a little
 * smaller and carrying an anchor drawable on its right.
 */
package evnelia.com.evnelia.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.ordertiger.R;

public class CustomSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private final Context activity;
    /**
     * The array reference is stored as given, so getCount and every view read the caller's array
     * directly.
     */
    private String[] asr;

    public CustomSpinnerAdapter(Context context, String[] asr) {
        this.asr = asr;
        activity = context;
    }

    @Override
    public int getCount() {
        return asr.length;
    }

    @Override
    public Object getItem(int i) {
        return asr[i];
    }

    @Override
    public long getItemId(int i) {
        // The id is simply the position, so ids are 0 to length minus 1.
        return i;
    }

    @Override
    public View getDropDownView(int position, View view, ViewGroup parent) {

        // convertView is ignored, so each call builds a new row. Padding is in pixels and text
        // size in sp.
        TextView txt = new TextView(activity);
        txt.setPadding(16, 16, 16, 16);
        txt.setTextSize(18);
        txt.setGravity(Gravity.CENTER_VERTICAL);
        txt.setText(asr[position]);

        txt.setTextColor(Color.parseColor("#000000"));
        return txt;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        TextView txt = new TextView(activity);
        txt.setGravity(Gravity.CENTER);
        txt.setPadding(16, 16, 16, 16);
        txt.setTextSize(16);
        // The fourth slot puts the drawable on the right of the closed spinner; drop-down rows
        // have none.
        txt.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.bg_spinner_anchor, 0);
        txt.setText(asr[i]);

        txt.setTextColor(Color.parseColor("#000000"));
        return txt;
    }
}
