package evnelia.com.evnelia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.LanguageLocale;
import com.selnenix.core.model.Service;
import com.selnenix.evnelia.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class Util {

    /**
     * Formats an amount in the company's currency and locale, e.g. "£12.50" for en_GB.
     */
    public static String convertStringCurrencyFomatter(Context context, Company company, BigDecimal amount) {
        // The currency symbol comes from the locale's country, not from any currency field of the
        // company.
        return NumberFormat.getCurrencyInstance(getCompanyLocale(company)).format(amount);
    }

    /**
     * The company's default language locale (e.g. en_GB), or Constants.LOCALE when it has none.
     */
    public static Locale getCompanyLocale(Company company) {
        if (company != null && company.getLanguageLocales() != null) {
            for (LanguageLocale languageLocale : company.getLanguageLocales()) {
                // Boolean.TRUE.equals also covers a null flag. The first default entry wins. With
                // no default, or no company, the result is Constants.LOCALE.
                if (Boolean.TRUE.equals(languageLocale.getIsDefault())) {
                    return new Locale(languageLocale.getLanguage(), languageLocale.getCountry());
                }
            }
        }
        return Constants.LOCALE;
    }

    /**
     * ISO 4217 code of the company's currency, e.g. "GBP".
     */
    public static String getCompanyCurrency(Company company) {
        // Currency.getInstance needs a locale with a supported country code; a locale without one
        // makes it throw IllegalArgumentException.
        return Currency.getInstance(getCompanyLocale(company)).getCurrencyCode();
    }

    /**
     * Open means an active service is serving now, as the "open" badge of the store lists.
     */
    public static boolean checkBranchOpen(Branch branch) {
        // getServices must not be null. A branch with no services counts as closed.
        for (Service service : branch.getServices()) {
            if (service.isActive() && service.isServingNow()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The number in value, or null when value is null or not a number.
     */
    public static Double convertToDouble(String value) {
        if (value == null) {
            return null;
        }
        try {
            // Double.valueOf trims surrounding whitespace and also accepts forms such as "1e3",
            // "NaN" and "Infinity".
            return Double.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Downloads and decodes an image; null when it cannot be read. Not for the UI thread.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            // Blocking network call. A malformed URL is also an IOException, so it returns null as
            // well.
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            InputStream input = connection.getInputStream();
            try {
                // decodeStream gives null when the bytes are not an image it can decode.
                return BitmapFactory.decodeStream(input);
            } finally {
                input.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the list's height to the sum of its rows, so it shows (and lays out) every row inside
     * a scrolling parent. The list's adapter must be set.
     */
    public static void setListViewHeightBasedOnItems(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(
                listView.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.AT_MOST);
        // An UNSPECIFIED height lets each row report its natural height. The width is capped at
        // the screen width.
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a new view for every row on each call.
            View item = adapter.getView(i, null, listView);
            item.measure(widthSpec, heightSpec);
            totalHeight += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Example: 3 rows of 50 px, a 2 px divider and 8 px padding on top and bottom give 150 + 4
        // + 16 = 170. The max keeps an empty list from getting a negative divider total.
        params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
                + listView.getPaddingTop() + listView.getPaddingBottom();
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * dp to pixels on this screen, rounded.
     */
    public static int dpAsPixels(Context context, int dp) {
        // Adding 0.5 before truncation rounds non-negative values to the nearest pixel, e.g. 5 dp
        // at density 2.75 is 13.75 and becomes 14.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * dp to pixels, as dpAsPixels (used for paddings and margins).
     */
    public static int toDp(Context context, int dp) {
        return dpAsPixels(context, dp);
    }

    /**
     * Reads the whole stream as UTF-8 text; the caller closes it.
     */
    public static String StreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        // Decoding only once at the end keeps a multi-byte UTF-8 character intact when it is split
        // across two 4096-byte reads.
        return out.toString("UTF-8");
    }

}
