/*
 * Shows a list of branches as store cards in a RecyclerView and opens the chosen store's menu.
 * Binding reads each branch's services, metadata entries, payment methods, discount rules, cuisine
 * types or address, and logo URL to set the row's status badge, rating, icons, offer label,
 * subtitle and minimum order. A tap finds the row's branch. If the basket holds items from a
 * different branch, the user is asked to confirm first; the full branch is then fetched on a
 * background task. The fetched branch is stored on the host activity and shown in a menu dialog.
 * The activity's basket, branch ids and fragment manager are state that the adapter both reads and
 * changes.
 */
package evnelia.com.evnelia.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Service;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.service.api.v1.BranchService;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.dialog.MenuDialog;
import evnelia.com.evnelia.util.Util;

public class NewSelectStoreAdapter extends RecyclerView.Adapter<NewSelectStoreAdapter.MyViewHolder> {
    /**
     * Row positions map to this collection's iteration order through toArray, so the collection
     * must keep the same order between binding a row and a later tap on it. A null collection
     * gives zero rows.
     */
    private Collection<Branch> branches;
    private Context context;
    private MainActivity activity;
    /**
     * Holds the most recent waiting dialog. Each fetch replaces it, and a fetch's completion
     * dismisses whichever dialog the field holds at that moment.
     */
    private ProgressDialog mProgressBar;
    private Company company;
    private String postCodeSearch = "";
    private String strCity = "";
    private String strArea = "";
    /**
     * A scratch field reused by every bind. It holds the logo URL of the row bound last and
     * carries no per-row meaning between calls.
     */
    private String locationWebLogoUrl;
    /**
     * One shared transformation for every logo load. Corners with index 0 and 1 get a 10 dp
     * radius, the remaining corners keep a zero radius, and there is no border and no oval crop.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.BLACK)
            .borderWidthDp(0)
            .cornerRadiusDp(1, 10)
            .cornerRadiusDp(0, 10)
            .oval(false)
            .build();
    /**
     * When true, each row's open, closed or pre-order badge is set to GONE, although its text and
     * background are still set during binding.
     */
    private boolean hasBannerOpen = false;
    /**
     * In collection mode the minimum-order line is hidden, and the flag is passed on to the menu
     * dialog.
     */
    private boolean isOrderCollection = false;

    /**
     * Leaves isOrderCollection at false, so rows may show the minimum order.
     */
    public NewSelectStoreAdapter(Context context, Collection<Branch> branches, Company company, String postCodeSearch, String strCity, String strArea, MainActivity activity, boolean hasBannerOpen) {
        this.context = context;
        this.branches = branches;
        this.company = company;
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
        this.activity = activity;
        this.hasBannerOpen = hasBannerOpen;
    }

    /**
     * Same as the other constructor, with the collection flag given explicitly.
     */
    public NewSelectStoreAdapter(Context context, Collection<Branch> branches, Company company, String postCodeSearch, String strCity, String strArea, MainActivity activity, boolean hasBannerOpen, boolean isOrderCollection) {
        this.context = context;
        this.branches = branches;
        this.company = company;
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;
        this.activity = activity;
        this.hasBannerOpen = hasBannerOpen;
        this.isOrderCollection = isOrderCollection;
    }

    /**
     * Looks up each child view once, when the row is inflated, so binding a recycled row only
     * updates values.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imgLogo, imgDelivery, imgCollection, imgCard, imgCash, imgDisclosure;
        View viewPaymentMethod;
        TextView tvName, tvAddress, tvDeliveryFee, tvMinOrder, tvPostCode, tvIsOpen, tvStartOrder, tvCountReviews;
        LinearLayout lnReviews, lnMinOrder;
        RatingBar ratingBar;

        public MyViewHolder(View itemView) {
            super(itemView);
            imgLogo = (ImageView) itemView.findViewById(R.id.img_picture);
            imgDelivery = (ImageView) itemView.findViewById(R.id.img_delivery);
            imgCollection = (ImageView) itemView.findViewById(R.id.img_collection);
            imgCard = (ImageView) itemView.findViewById(R.id.img_card);
            imgCash = (ImageView) itemView.findViewById(R.id.img_cash);
            viewPaymentMethod = (View) itemView.findViewById(R.id.view_paymentMethod);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
            tvAddress = (TextView) itemView.findViewById(R.id.tv_address);
            tvDeliveryFee = (TextView) itemView.findViewById(R.id.tv_delivery_fee);
            tvMinOrder = (TextView) itemView.findViewById(R.id.tv_min_order);
            tvPostCode = (TextView) itemView.findViewById(R.id.tv_post_code);
            tvIsOpen = (TextView) itemView.findViewById(R.id.tv_is_open);
            tvStartOrder = (TextView) itemView.findViewById(R.id.tv_start_order);
            imgDisclosure = (ImageView) itemView.findViewById(R.id.img_disclosure);
            lnReviews = (LinearLayout) itemView.findViewById(R.id.ln_reviews);
            lnMinOrder = (LinearLayout) itemView.findViewById(R.id.ln_min_order);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rate_num_star);
            tvCountReviews = (TextView) itemView.findViewById(R.id.tv_count_reviews);

            // The listener finds the branch at tap time through getAdapterPosition, so a recycled
            // holder acts on the row it currently shows rather than the one it was created for.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    Branch branch = (Branch) branches.toArray()[getAdapterPosition()];
                    // Confirmation is needed only when all of these hold: both activity ids are
                    // set (not -1), the tapped branch differs from branchIdMenu, and the basket
                    // has items. For example, with branchIdMenu 7 and two items in the basket, a
                    // tap on branch 9 asks first. A tap on branch 7, or any tap while the basket
                    // is empty, fetches at once.
                    if (activity.branchId != -1 && activity.branchIdMenu != -1 && branch.getId().intValue() != activity.branchIdMenu && activity.shoppingCart.getItemCount() != 0) {
                        showDialogChangeStore(view, branch);
                    } else {
                        findBranchByID(branch);
                        // The row is disabled for 3000 ms, so repeated taps within that time do
                        // not start more fetches or stack more menu dialogs.
                        view.setEnabled(false);
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.setEnabled(true);
                            }
                        }, 3000);
                    }
                }
            });
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_new_select_store, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Every visibility below is set in both branches because holders are recycled and may
        // still carry a previous row's state.
        if (!hasBannerOpen) {
            holder.tvIsOpen.setVisibility(View.VISIBLE);
        } else {
            holder.tvIsOpen.setVisibility(View.GONE);
        }
        // The badge has three states, and open wins. Any active service serving now means open.
        // Otherwise, any active service with pre-ordering that also has pre-order settings or is
        // serving now means pre-order. Anything else means closed, and inactive services are
        // ignored. For example, one active service that is not serving now but has pre-ordering
        // and settings gives pre-order.
        boolean isOpen = false;
        boolean isNextOpen = false;
        for (Service service : getItem(position).getServices()) {
            if (service.isActive()) {
                if (service.isServingNow()) {
                    isOpen = true;
                }
                if (service.getHasPreOrdering() && (service.getHasPreOrderSettings() || service.isServingNow())) {
                    isNextOpen = true;
                }
            }
        }
        if (isOpen) {
            holder.tvIsOpen.setText(context.getResources().getString(R.string.store_open));
            holder.tvIsOpen.setBackgroundResource(R.drawable.border_tv_open);
        } else {
            if (isNextOpen) {
                holder.tvIsOpen.setText(context.getResources().getString(R.string.pre_order));
                holder.tvIsOpen.setBackgroundResource(R.drawable.border_tv_pre_order);
            } else {
                holder.tvIsOpen.setText(context.getResources().getString(R.string.store_close));
                holder.tvIsOpen.setBackgroundResource(R.drawable.border_tv_close);
            }
        }

        // The review count and average score come from name/value metadata pairs. A later entry
        // with the same name overwrites an earlier one, and a value that is not a number makes
        // valueOf throw NumberFormatException during binding.
        Integer countReviews = null;
        Double scoreReviews = null;
        Collection<LocationMetaData> locationMetaDatas = getItem(position).getLocationMetaDatas();
        if (locationMetaDatas != null) {
            for (LocationMetaData item : locationMetaDatas) {
                if (item.getParamName().equals("reviewCount")) {
                    countReviews = Integer.valueOf(item.getParamValue());
                }
                if (item.getParamName().equals("averageReviewScore")) {
                    scoreReviews = Double.valueOf(item.getParamValue());
                }
            }
        }

        // The rating row needs both values and the branch's review flag, so a missing count or
        // score hides it even when reviews are enabled. Appending "" turns the count into text,
        // because setText with an int would be read as a resource id.
        if (countReviews != null && scoreReviews != null && getItem(position).getHasReviews()) {
            holder.lnReviews.setVisibility(View.VISIBLE);
            holder.ratingBar.setRating(scoreReviews.floatValue());
            holder.tvCountReviews.setText(countReviews + "");
        } else {
            holder.lnReviews.setVisibility(View.GONE);
        }

        // Order types and payment types are gathered as distinct strings across all payment
        // methods, and each icon shows only if its exact uppercase value occurs. For example, the
        // methods (DELIVERY, CARD) and (DELIVERY, CASH) give order types [DELIVERY] and payment
        // types [CARD, CASH], so the collection icon is hidden.
        Collection<PaymentMethod> paymentMethods = getItem(position).getPaymentMethods();
        ArrayList<String> listOrderType = new ArrayList<String>();
        ArrayList<String> listPaymentType = new ArrayList<String>();

        if (paymentMethods != null) {
            for (int i = 0; i < paymentMethods.size(); i++) {
                PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[i];
                String orderType = paymentMethod.getOrderType();
                String paymentType = paymentMethod.getPaymentType();
                if (!listOrderType.contains(orderType)) {
                    listOrderType.add(orderType);
                }
                if (!listPaymentType.contains(paymentType)) {
                    listPaymentType.add(paymentType);
                }
            }
        }

        if (!listOrderType.contains("DELIVERY")) {
            holder.imgDelivery.setVisibility(View.GONE);
        } else {
            holder.imgDelivery.setVisibility(View.VISIBLE);
        }
        if (!listOrderType.contains("COLLECTION")) {
            holder.imgCollection.setVisibility(View.GONE);
        } else {
            holder.imgCollection.setVisibility(View.VISIBLE);
        }
        if (!listPaymentType.contains("CARD")) {
            holder.imgCard.setVisibility(View.GONE);
        } else {
            holder.imgCard.setVisibility(View.VISIBLE);
        }
        if (!listPaymentType.contains("CASH")) {
            holder.imgCash.setVisibility(View.GONE);
        } else {
            holder.imgCash.setVisibility(View.VISIBLE);
        }
        // The icon container is hidden only when both lists are empty, meaning no payment methods
        // or a null collection. Unrecognised type strings still keep it visible, even if none of
        // the four icons shows.
        if (listOrderType.size() == 0 && listPaymentType.size() == 0) {
            holder.viewPaymentMethod.setVisibility(View.GONE);
        } else {
            holder.viewPaymentMethod.setVisibility(View.VISIBLE);
        }

        // Defaults come first (offer label hidden, disclosure arrow shown) so a recycled row from
        // a discounted branch does not keep its label.
        holder.tvStartOrder.setVisibility(View.GONE);
        holder.imgDisclosure.setVisibility(View.VISIBLE);
        if (getItem(position).getOrderDiscountRules() != null && getItem(position).getOrderDiscountRules().size() > 0) {
            holder.tvStartOrder.setVisibility(View.VISIBLE);
            holder.imgDisclosure.setVisibility(View.GONE);
            holder.tvStartOrder.setTextColor(context.getResources().getColor(R.color.white));
            holder.tvStartOrder.setBackground(context.getResources().getDrawable(R.drawable.box_red));
            // Only the first rule in the collection's iteration order is shown. Charge mode 1
            // formats the discount as a currency amount. Any other mode reads it as a fraction:
            // 0.15 becomes Math.round(15.0f) = 15, so the label reads 15% OFF, and 0.125 gives
            // 12.5, which rounds to 13.
            OrderDiscountRule orderDiscountRule = ((OrderDiscountRule) getItem(position).getOrderDiscountRules().toArray()[0]);
            if (orderDiscountRule.getChargeMode() == 1) {
                holder.tvStartOrder.setText(Util.convertStringCurrencyFomatter(context, company, orderDiscountRule.getDiscount()) + " OFF");
            } else {
                int discountPercent = Math.round(orderDiscountRule.getDiscount().floatValue() * 100);
                holder.tvStartOrder.setText(discountPercent + "% OFF");
            }
        }

        // The subtitle depends on the company type. PORTAL lists the branch's cuisines and
        // RESTAURANT shows its street address. Any other type, or a PORTAL branch whose cuisine
        // types are null, leaves the subtitle empty.
        StringBuffer sbAddress = new StringBuffer();
        if (company.getCompanyType().equals("PORTAL") && getItem(position).getCuisineTypes() != null) {
            Collection<CuisineType> cuisineTypes = getItem(position).getCuisineTypes();
            // Known cuisine codes map to localized strings, any other name is appended as given,
            // and a comma separator goes between entries but not after the last. For example,
            // [PIZZA, TAPAS] gives the localized pizza text followed by ", TAPAS".
            for (int i = 0; i < cuisineTypes.size(); i++) {
                CuisineType cuisineType = (CuisineType)cuisineTypes.toArray()[i];

                if (cuisineType.getName().equals("CHINESE")) {
                    sbAddress.append(context.getResources().getString(R.string.CHINESE));
                } else if (cuisineType.getName().equals("PIZZA")) {
                    sbAddress.append(context.getResources().getString(R.string.PIZZA));
                } else if (cuisineType.getName().equals("THAI")) {
                    sbAddress.append(context.getResources().getString(R.string.THAI));
                } else if (cuisineType.getName().equals("INDIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.INDIAN));
                } else if (cuisineType.getName().equals("BURGERS")) {
                    sbAddress.append(context.getResources().getString(R.string.BURGERS));
                } else if (cuisineType.getName().equals("MALAYSIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.MALAYSIAN));
                } else if (cuisineType.getName().equals("JAPANESE")) {
                    sbAddress.append(context.getResources().getString(R.string.JAPANESE));
                } else if (cuisineType.getName().equals("LEBANESE")) {
                    sbAddress.append(context.getResources().getString(R.string.LEBANESE));
                } else if (cuisineType.getName().equals("SUSHI")) {
                    sbAddress.append(context.getResources().getString(R.string.SUSHI));
                } else if (cuisineType.getName().equals("PAKISTANI")) {
                    sbAddress.append(context.getResources().getString(R.string.PAKISTANI));
                } else if (cuisineType.getName().equals("AMERICAN")) {
                    sbAddress.append(context.getResources().getString(R.string.AMERICAN));
                } else if (cuisineType.getName().equals("ITALIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.ITALIAN));
                } else if (cuisineType.getName().equals("MEXICAN")) {
                    sbAddress.append(context.getResources().getString(R.string.MEXICAN));
                } else if (cuisineType.getName().equals("BAKERY")) {
                    sbAddress.append(context.getResources().getString(R.string.BAKERY));
                } else if (cuisineType.getName().equals("HALAL")) {
                    sbAddress.append(context.getResources().getString(R.string.HALAL));
                } else if (cuisineType.getName().equals("BANGLADESHI")) {
                    sbAddress.append(context.getResources().getString(R.string.BANGLADESHI));
                } else if (cuisineType.getName().equals("FISH&CHIPS")) {
                    sbAddress.append(context.getResources().getString(R.string.FISH_CHIPS));
                } else if (cuisineType.getName().equals("KEBAB")) {
                    sbAddress.append(context.getResources().getString(R.string.KEBAB));
                } else if (cuisineType.getName().equals("CANTONESE")) {
                    sbAddress.append(context.getResources().getString(R.string.CANTONESE));
                } else if (cuisineType.getName().equals("VEGETERIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.VEGETERIAN));
                } else if (cuisineType.getName().equals("HEALTHY")) {
                    sbAddress.append(context.getResources().getString(R.string.HEALTHY));
                } else if (cuisineType.getName().equals("SANDWICHES")) {
                    sbAddress.append(context.getResources().getString(R.string.SANDWICHES));
                } else if (cuisineType.getName().equals("CHICKEN")) {
                    sbAddress.append(context.getResources().getString(R.string.CHICKEN));
                } else if (cuisineType.getName().equals("CURRY")) {
                    sbAddress.append(context.getResources().getString(R.string.CURRY));
                } else if (cuisineType.getName().equals("BREAKFAST")) {
                    sbAddress.append(context.getResources().getString(R.string.BREAKFAST));
                } else if (cuisineType.getName().equals("FROZEN")) {
                    sbAddress.append(context.getResources().getString(R.string.FROZEN));
                } else if (cuisineType.getName().equals("LUNCH")) {
                    sbAddress.append(context.getResources().getString(R.string.LUNCH));
                } else if (cuisineType.getName().equals("SALADS")) {
                    sbAddress.append(context.getResources().getString(R.string.SALADS));
                } else if (cuisineType.getName().equals("DOUGHNUTS")) {
                    sbAddress.append(context.getResources().getString(R.string.DOUGHNUTS));
                } else if (cuisineType.getName().equals("BRITISHMEALS")) {
                    sbAddress.append(context.getResources().getString(R.string.BRITISHMEALS));
                } else if (cuisineType.getName().equals("GROCERY")) {
                    sbAddress.append(context.getResources().getString(R.string.GROCERY));
                } else if (cuisineType.getName().equals("COFFEE")) {
                    sbAddress.append(context.getResources().getString(R.string.COFFEE));
                } else if (cuisineType.getName().equals("SWEETS")) {
                    sbAddress.append(context.getResources().getString(R.string.SWEETS));
                } else if (cuisineType.getName().equals("AFRO-CARIBBEAN")) {
                    sbAddress.append(context.getResources().getString(R.string.AFRO_CARIBBEAN));
                } else if (cuisineType.getName().equals("MEDITERRANEAN")) {
                    sbAddress.append(context.getResources().getString(R.string.MEDITERRANEAN));
                } else if (cuisineType.getName().equals("GOURMET")) {
                    sbAddress.append(context.getResources().getString(R.string.GOURMET));
                } else if (cuisineType.getName().equals("BBQ")) {
                    sbAddress.append(context.getResources().getString(R.string.BBQ));
                } else if (cuisineType.getName().equals("FASTFOOD")) {
                    sbAddress.append(context.getResources().getString(R.string.FASTFOOD));
                } else if (cuisineType.getName().equals("STEAKS")) {
                    sbAddress.append(context.getResources().getString(R.string.STEAKS));
                } else if (cuisineType.getName().equals("CONVENIENCE")) {
                    sbAddress.append(context.getResources().getString(R.string.CONVENIENCE));
                } else if (cuisineType.getName().equals("GROCERIES")) {
                    sbAddress.append(context.getResources().getString(R.string.GROCERIES));
                } else if (cuisineType.getName().equals("BUTCHERS")) {
                    sbAddress.append(context.getResources().getString(R.string.BUTCHERS));
                } else if (cuisineType.getName().equals("CAKES")) {
                    sbAddress.append(context.getResources().getString(R.string.CAKES));
                } else if (cuisineType.getName().equals("NEWSAGENTS")) {
                    sbAddress.append(context.getResources().getString(R.string.NEWSAGENTS));
                } else if (cuisineType.getName().equals("VEGAN")) {
                    sbAddress.append(context.getResources().getString(R.string.VEGAN));
                } else if (cuisineType.getName().equals("INTERNATIONAL")) {
                    sbAddress.append(context.getResources().getString(R.string.INTERNATIONAL));
                } else if (cuisineType.getName().equals("EGYPTIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.EGYPTIAN));
                } else if (cuisineType.getName().equals("AFGHANI")) {
                    sbAddress.append(context.getResources().getString(R.string.AFGHANI));
                } else if (cuisineType.getName().equals("ARABIC")) {
                    sbAddress.append(context.getResources().getString(R.string.ARABIC));
                } else if (cuisineType.getName().equals("ALGERIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.ALGERIAN));
                } else if (cuisineType.getName().equals("ETHIOPIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.ETHIOPIAN));
                } else if (cuisineType.getName().equals("BOSNIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.BOSNIAN));
                } else if (cuisineType.getName().equals("INDONESIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.INDONESIAN));
                } else if (cuisineType.getName().equals("IRAQI")) {
                    sbAddress.append(context.getResources().getString(R.string.IRAQI));
                } else if (cuisineType.getName().equals("YEMENI")) {
                    sbAddress.append(context.getResources().getString(R.string.YEMENI));
                } else if (cuisineType.getName().equals("LEVANTINE")) {
                    sbAddress.append(context.getResources().getString(R.string.LEVANTINE));
                } else if (cuisineType.getName().equals("MOROCCAN")) {
                    sbAddress.append(context.getResources().getString(R.string.MOROCCAN));
                } else if (cuisineType.getName().equals("NIGERIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.NIGERIAN));
                } else if (cuisineType.getName().equals("PERSIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.PERSIAN));
                } else if (cuisineType.getName().equals("SUDANESE")) {
                    sbAddress.append(context.getResources().getString(R.string.SUDANESE));
                } else if (cuisineType.getName().equals("SYRIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.SYRIAN));
                } else if (cuisineType.getName().equals("TURKISH")) {
                    sbAddress.append(context.getResources().getString(R.string.TURKISH));
                } else if (cuisineType.getName().equals("TUNISIAN")) {
                    sbAddress.append(context.getResources().getString(R.string.TUNISIAN));
                } else if (cuisineType.getName().equals("UZBEKI")) {
                    sbAddress.append(context.getResources().getString(R.string.UZBEKI));
                } else {
                    sbAddress.append(cuisineType.getName());
                }

                if (i != (cuisineTypes.size() - 1)) {
                    sbAddress.append(", ");
                }

            }
        } else if (company.getCompanyType().equals("RESTAURANT")) {
            if (getItem(position) != null && getItem(position).getAddressLine2() != null && !getItem(position).getAddressLine2().equals("")) {
                sbAddress.append(getItem(position).getAddressLine1() + ", " + getItem(position).getAddressLine2() + ", " + getItem(position).getPostCode());
            } else {
                sbAddress.append(getItem(position).getAddressLine1() + ", " + getItem(position).getPostCode());
            }
        }

        // When the logo URL is null, any pending load for the row is cancelled. A null or empty
        // URL hides the view but keeps its space (INVISIBLE).
        if (getItem(position).getLocationWebLogoUrl() != null) {
            locationWebLogoUrl = getItem(position).getLocationWebLogoUrl();
            if (locationWebLogoUrl.isEmpty() || locationWebLogoUrl.length() <= 0) {
                holder.imgLogo.setVisibility(View.INVISIBLE);
            } else {
                holder.imgLogo.setVisibility(View.VISIBLE);
                // Picasso scales the image to the view (fit with centerCrop), rounds it with the
                // shared transformation, and shows no_image while loading and on failure. Loading
                // into the same ImageView replaces any earlier request for that recycled view.
                Picasso.with(context).load(locationWebLogoUrl).fit().transform(transformation).placeholder(R.drawable.no_image).centerCrop().error(R.drawable.no_image).into(holder.imgLogo);
            }
        } else {
            Picasso.with(context).cancelRequest(holder.imgLogo);
            holder.imgLogo.setVisibility(View.INVISIBLE);
        }

        // String.valueOf shows a null name as the text null instead of throwing.
        holder.tvName.setText(String.valueOf(getItem(position).getName()));
        holder.tvAddress.setText(sbAddress);
        // The minimum order also comes from metadata (minDeliveryAmount, where the last match
        // wins). It is shown only for non-PORTAL companies outside collection mode.
        // BigDecimal.valueOf uses the double's shortest decimal string, so 10.5 stays exactly 10.5
        // before currency formatting.
        Double minOrder = null;
        if (locationMetaDatas != null) {
            for (LocationMetaData meta : locationMetaDatas) {
                if (meta.getParamName().equals("minDeliveryAmount")) {
                    minOrder = Double.valueOf(meta.getParamValue());
                }
            }
        }

        if (minOrder != null && !company.getCompanyType().equals("PORTAL") && !isOrderCollection) {
            holder.tvMinOrder.setText(Util.convertStringCurrencyFomatter(context, company, BigDecimal.valueOf(minOrder.doubleValue())));
            holder.lnMinOrder.setVisibility(View.VISIBLE);
        } else {
            holder.lnMinOrder.setVisibility(View.GONE);
        }
    }

    /**
     * Compares zip codes ignoring case and returns the last matching zone, or null when none
     * match. For example, "ab1 2cd" matches a zone stored as "AB1 2CD". Spaces are compared as
     * they are.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String postCode) {
        DeliveryZone found = null;
        for (DeliveryZone zone : branch.getDeliveryZones()) {
            if (zone.getZipCode().toLowerCase().equals(postCode.toLowerCase())) {
                found = zone;
            }
        }
        return found;
    }

    /**
     * A zone must match both area and city, ignoring case. The last zone matching both wins, and a
     * branch with no zone collection gives null.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String strCity, String strArrea) {
        Collection<DeliveryZone> deliveryZones = branch.getDeliveryZones();
        DeliveryZone found = null;
        if (deliveryZones != null) {
            for (DeliveryZone zone : branch.getDeliveryZones()) {
                if (zone.getArea().toLowerCase().equals(strArrea.toLowerCase()) && zone.getCity().toLowerCase().equals(strCity.toLowerCase())) {
                    found = zone;
                }
            }
        }
        return found;
    }

    /**
     * Drops the last three characters, then removes spaces. For example, "SW1A 1AA" (8 characters)
     * keeps "SW1A " and returns "SW1A", and "SW1A1AA" also gives "SW1A". Null or empty input gives
     * an empty string, and one or two characters make substring throw.
     */
    private String getOutCodeFromPostCode(String strPostCode) {
        if (strPostCode != null && !strPostCode.equals("")) {
            return strPostCode.substring(0, strPostCode.length() - 3).replace(" ", "");
        } else {
            return "";
        }
    }

    /**
     * Null or empty input returns an empty string rather than reaching the substring call.
     */
    private String getSecondPartCodeFromPostCode(String strPostCode) {
        if (strPostCode != null && !strPostCode.equals("")) {
            // After spaces are removed, this returns the first of the last three characters. For
            // example "SW1A1AA" gives "1". An input with fewer than three non-space characters
            // throws.
            String code = strPostCode.replace(" ", "");
            return code.substring(code.length() - 3, code.length() - 2);
        } else {
            return "";
        }
    }

    @Override
    public int getItemCount() {
        // A null collection counts as no rows.
        return branches == null ? 0 : branches.size();
    }

    /**
     * Builds a new array from the collection on each call and indexes it, so position n is the
     * n-th element in iteration order. An out-of-range position throws
     * ArrayIndexOutOfBoundsException.
     */
    public Branch getItem(int position) {
        return (Branch) branches.toArray()[position];
    }

    /**
     * Asks before switching stores. The dialog cannot be dismissed with back or an outside touch,
     * so one of its buttons must be chosen. OK empties the basket before the fetch starts, so the
     * basket is already empty even if the fetch then fails.
     */
    private void showDialogChangeStore(final View view, final Branch branch) {
        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
        dlgAlert.setMessage(context.getResources().getString(R.string.change_store));
        dlgAlert.setCancelable(false);
        dlgAlert.setPositiveButton(context.getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.clearAllBasket();
                findBranchByID(branch);
                // Applies the same 3000 ms tap lock as the direct path, to the tapped row.
                view.setEnabled(false);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 3000);
            }
        });

        dlgAlert.setNegativeButton(context.getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog: the current store and basket stay.
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dlgAlert.create().show();
    }

    /**
     * Shows a waiting dialog the user cannot dismiss, then fetches the full branch on an
     * AsyncTask, using a new service and RestTemplate for each call. The result is handled on the
     * main thread in onPostExecute.
     */
    private void findBranchByID(final Branch branch) {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Branch>() {
            @Override
            protected Branch doInBackground(Void... voids) {
                try {
                    // Any exception from the call is printed and turned into a null result, which
                    // onPostExecute reports as an error.
                    Branch result = branchService.findBranchByID(false, branch.getId());
                    return result;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Branch result) {
                // Returns before any UI work, so no toast or dialog fragment is added to an
                // activity that is going away.
                if (activity.isFinishing()) {
                    return;
                }
                if (result != null) {
                    mProgressBar.cancel();
                    // The fetched branch becomes the current store.
                    activity.branch = result;
                    // Branches with reviews enabled pass the parsed count and score to the dialog;
                    // either may still be null if its metadata entry is missing. Other branches
                    // use the constructor without review data.
                    if (result.getHasReviews()) {
                        Integer countReviews = null;
                        Double scoreReviews = null;
                        Collection<LocationMetaData> locationMetaDatas = result.getLocationMetaDatas();
                        if (locationMetaDatas != null) {
                            for (LocationMetaData item : locationMetaDatas) {
                                if (item.getParamName().equals("reviewCount")) {
                                    countReviews = Integer.valueOf(item.getParamValue());
                                }
                                if (item.getParamName().equals("averageReviewScore")) {
                                    scoreReviews = Double.valueOf(item.getParamValue());
                                }
                            }
                        }
                        MenuDialog menuDialogActivity = new MenuDialog(result, countReviews, scoreReviews, isOrderCollection);
                        // commitAllowingStateLoss lets the dialog be added even after the activity
                        // has saved its state, where commit would throw IllegalStateException. The
                        // tag store_dialog names the added fragment.
                        activity.getSupportFragmentManager().beginTransaction().add(menuDialogActivity, "store_dialog").commitAllowingStateLoss();
                    } else {
                        MenuDialog menuDialogActivity = new MenuDialog(result, isOrderCollection);
                        activity.getSupportFragmentManager().beginTransaction().add(menuDialogActivity, "store_dialog").commitAllowingStateLoss();
                    }
                } else {
                    // A failed fetch leaves activity.branch unchanged and only reports the error.
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

}
