/*
 * Backs a ListView of branches. Each row shows the branch's open, pre-order or closed status, its
 * review stars, order-type and payment icons, a discount badge, a logo, a minimum order and either
 * a cuisine list or an address. Which text fills the address slot depends on the company's type.
 * getView pulls every value from the Branch at the row's position, and rows are recycled, so each
 * visual element is set on both branches of its condition. Tapping a row goes through the
 * activity's shared state (branchId, branchIdMenu, shoppingCart). It either asks before switching
 * stores and clearing the basket, or calls the activity's findBranch directly. The delivery-zone
 * and postcode helpers at the end take a Branch or postcode string and return a lookup result.
 */
package evnelia.com.evnelia.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.LocationMetaData;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Service;
import com.selnenix.core.rule.OrderDiscountRule;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.Util;

public class SelectStoreAdapter extends BaseAdapter {

    /**
     * Shared object.
     */
    private Context context;
    /**
     * Rows are drawn in this collection's iteration order; null means an empty list.
     */
    private Collection<Branch> branches;
    /**
     * Its company type picks cuisine text or address text for each row, and it is passed to the
     * currency formatter for the offer and minimum-order amounts.
     */
    private Company company;
    /**
     * Supplies the selection and cart state read on click, and receives findBranch and
     * clearAllBasket calls.
     */
    private MainActivity activity;
    private ProgressDialog mProgressBar;

    private ListView listView;

    private String postCodeSearch = "";
    private String strCity = "";
    private String strArea = "";

    /**
     * Scratch value overwritten on each getView call; it holds no per-row state between calls.
     */
    private String locationWebLogoUrl;
    /**
     * Built once in the constructor and reused for every logo load.
     */
    private Transformation transformation;
    /**
     * Adapter-wide flag: when true the open/closed label is hidden on every row.
     */
    private boolean hasBannerOpen = false;

    /**
     * Public constructor.
     * @param context
     */
    public SelectStoreAdapter(Context context,Collection<Branch> branches,Company company,String postCodeSearch, String strCity, String strArea,
                              MainActivity activity, ListView listView, boolean hasBannerOpen) {
        // Rounded-rectangle corners of 10dp, with a border width of 0, applied to each logo
        // Picasso loads.
        this.transformation = new RoundedTransformationBuilder()
                .borderColor(Color.BLACK)
                .borderWidthDp(0)
                .cornerRadiusDp(10)
                .oval(false)
                .build();
        this.context = context;
        this.branches = branches;
        this.company = company;
        this.postCodeSearch = postCodeSearch;
        this.strCity = strCity;
        this.strArea = strArea;

        this.activity = activity;
        this.listView = listView;
        this.hasBannerOpen = hasBannerOpen;
    }

    @Override
    public int getCount() {
        // A null collection yields zero rows, so the adapter can be built before data arrives, and
        // getItem is not reached for it.
        return (branches == null) ? 0 : branches.size();
    }

    @Override
    public Branch getItem(int position) {
        // Copies the collection to a fresh array on each call and indexes it, so position follows
        // iteration order. An out-of-range position throws ArrayIndexOutOfBoundsException. getView
        // calls this many times per row.
        return (Branch) branches.toArray()[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the collection changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View convertViewFinal;
        ViewHolder holder;
        // Holder pattern: a new row is inflated and its child views cached once, and a recycled
        // row reuses the holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating with attachToRoot false leaves attachment to the ListView; passing parent
            // still applies the layout's params.
            convertViewFinal = convertView = LayoutInflater.from(context).inflate(R.layout.item_select_store, parent, false);
            holder.imgLogo = (ImageView) convertView.findViewById(R.id.img_picture);
            holder.imgDelivery = (ImageView) convertView.findViewById(R.id.img_delivery);
            holder.imgCollection = (ImageView) convertView.findViewById(R.id.img_collection);
            holder.imgCard = (ImageView) convertView.findViewById(R.id.img_card);
            holder.imgCash = (ImageView) convertView.findViewById(R.id.img_cash);
            holder.viewPaymentMethod = (View) convertView.findViewById(R.id.view_paymentMethod);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tvAddress = (TextView) convertView.findViewById(R.id.tv_address);
            holder.tvDeliveryFee = (TextView) convertView.findViewById(R.id.tv_delivery_fee);
            holder.tvMinOrder = (TextView) convertView.findViewById(R.id.tv_min_order);
            holder.tvPostCode = (TextView) convertView.findViewById(R.id.tv_post_code);
            holder.tvIsOpen = (TextView) convertView.findViewById(R.id.tv_is_open);
            holder.tvStartOrder = (TextView) convertView.findViewById(R.id.tv_start_order);
            holder.imgDisclosure = (ImageView) convertView.findViewById(R.id.img_disclosure);

            holder.lnReviews =(LinearLayout)convertView.findViewById(R.id.ln_reviews);
            holder.lnMinOrder =(LinearLayout)convertView.findViewById(R.id.ln_min_order);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rate_num_star);
            holder.tvCountReviews = (TextView) convertView.findViewById(R.id.tv_count_reviews);
            // Stores the holder so later binds of this recycled view skip every findViewById
            // lookup.
            convertView.setTag(holder);
        } else {
            convertViewFinal = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // Set on both paths because a recycled row keeps whatever visibility its previous bind
        // left.
        if(hasBannerOpen){
            holder.tvIsOpen.setVisibility(View.GONE);
        }else{
            holder.tvIsOpen.setVisibility(View.VISIBLE);
        }

        // Only active services count. "Open" needs one serving now. "Pre-order" needs one with
        // pre-ordering that either has pre-order settings or is serving now.
        boolean isAWebServiceOpen = false;
        boolean hasPreOrderService = false;
        for (Service service : getItem(position).getServices()) {
            if(service.isActive()){
                if(service.isServingNow()){
                    isAWebServiceOpen = true;
                }
                if(service.getHasPreOrdering() && (service.getHasPreOrderSettings() || service.isServingNow())){
                    hasPreOrderService = true;
                }
            }
        }

        // Precedence is open, then pre-order, then closed. Example: the only active service is not
        // serving now but has pre-ordering and settings, giving the pre_order text on the
        // pre-order colour.
        if(isAWebServiceOpen){
            holder.tvIsOpen.setText(context.getResources().getString(R.string.store_open));
            holder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.green));
        }else{
            if(hasPreOrderService){
                holder.tvIsOpen.setText(context.getResources().getString(R.string.pre_order));
                holder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.pre_order_retaurant));
            }else{
                holder.tvIsOpen.setText(context.getResources().getString(R.string.store_close));
                holder.tvIsOpen.setBackgroundColor(context.getResources().getColor(R.color.red));
            }
        }

        //reviews
        Integer reviewCount = null;
        // Read from string key/value metadata. For each key the last matching entry wins, and a
        // non-numeric value throws NumberFormatException while parsing.
        Double averageReviewScore = null;
        Collection<LocationMetaData> metaDatas = getItem(position).getLocationMetaDatas();
        for(LocationMetaData metaData : metaDatas){
            if(metaData.getParamName().equals("reviewCount")){
                reviewCount = Integer.valueOf(metaData.getParamValue());
            }
            if(metaData.getParamName().equals("averageReviewScore")){
                averageReviewScore = Double.valueOf(metaData.getParamValue());
            }
        }
        // All three must hold to show reviews. For example, reviewCount "12" and
        // averageReviewScore "4.5" with reviews enabled give 4.5 stars and "(12)". A missing key
        // hides the block.
        if(reviewCount != null && averageReviewScore !=null && getItem(position).getHasReviews()){
            holder.lnReviews.setVisibility(View.VISIBLE);
            holder.ratingBar.setRating(averageReviewScore.floatValue());
            holder.tvCountReviews.setText("("+reviewCount+")");
        }else{
            holder.lnReviews.setVisibility(View.GONE);
        }

        //payment Method
        Collection<PaymentMethod> paymentMethods = getItem(position).getPaymentMethods();
        // Both lists keep each distinct string once, in first-seen order, and the icon checks
        // below only test membership.
        ArrayList<String> orderType = new ArrayList<>();
        ArrayList<String> paymentType = new ArrayList<>();
        if(paymentMethods !=null){
            for(int i = 0; i < paymentMethods.size();i++){
                // Indexes a new array copy of the collection on each pass to reach the i-th
                // method.
                PaymentMethod paymentMethod = (PaymentMethod)paymentMethods.toArray()[i];
                String strOrderType = paymentMethod.getOrderType();
                String strPaymentType = paymentMethod.getPaymentType();

                if(!orderType.contains(strOrderType)){
                    orderType.add(strOrderType);
                }
                if(!paymentType.contains(strPaymentType)){
                    paymentType.add(strPaymentType);
                }
            }
        }

        // Each icon depends on one literal type string; any type other than DELIVERY, COLLECTION,
        // CARD or CASH shows no icon.
        if(!orderType.contains("DELIVERY")){
            holder.imgDelivery.setVisibility(View.GONE);
        }else{
            holder.imgDelivery.setVisibility(View.VISIBLE);
        }

        if(!orderType.contains("COLLECTION")){
            holder.imgCollection.setVisibility(View.GONE);
        }else{
            holder.imgCollection.setVisibility(View.VISIBLE);
        }

        if(paymentType.contains("CARD")){
            holder.imgCard.setVisibility(View.VISIBLE);
        }else{
            holder.imgCard.setVisibility(View.GONE);
        }

        if(!paymentType.contains("CASH")){
            holder.imgCash.setVisibility(View.GONE);
        }else{
            holder.imgCash.setVisibility(View.VISIBLE);
        }

        // The whole strip is hidden only when both lists are empty, as happens when the branch has
        // null or no payment methods.
        if(orderType.size() == 0 && paymentType.size() == 0){
            holder.viewPaymentMethod.setVisibility(View.GONE);
        }else{
            holder.viewPaymentMethod.setVisibility(View.VISIBLE);
        }

        // logic display for offer
        holder.tvStartOrder.setVisibility(View.GONE);
        holder.imgDisclosure.setVisibility(View.VISIBLE);
        if(getItem(position).getOrderDiscountRules() != null && getItem(position).getOrderDiscountRules().size() > 0){
            holder.tvStartOrder.setVisibility(View.VISIBLE);
            holder.imgDisclosure.setVisibility(View.GONE);
            holder.tvStartOrder.setTextColor(context.getResources().getColor(R.color.white));
            holder.tvStartOrder.setBackground(context.getResources().getDrawable(R.drawable.box_red));
            // Only the first rule in the collection's iteration order is shown.
            OrderDiscountRule offer = (OrderDiscountRule)getItem(position).getOrderDiscountRules().toArray()[0];
            int chargeMode = offer.getChargeMode();
            // Charge mode 1 shows the discount as a currency amount. Any other mode treats it as a
            // fraction.
            if(chargeMode == 1){//value
                holder.tvStartOrder.setText(Util.convertStringCurrencyFomatter(context, company, offer.getDiscount()) + " OFF");
            }else{//percentage
                // Fraction to whole percent: 0.15 becomes 15.0 and shows "15% OFF". 0.125 becomes
                // 12.5, which Math.round takes up to 13.
                float strDiscount = offer.getDiscount().floatValue()*100.0F;
                String discountRound = String.valueOf(Math.round(strDiscount)) + "% OFF";
                holder.tvStartOrder.setText(discountRound);
            }
        }

        //getAddress
        StringBuffer stringBuffer = new StringBuffer();
        // PORTAL companies show the branch's cuisines and RESTAURANT companies show its street
        // address. Any other type leaves the text empty.
        if(company.getCompanyType().equals("PORTAL")){
            Collection<CuisineType> cuisineTypes = getItem(position).getCuisineTypes();
            // Each cuisine name with a matching case maps to its localized string resource, joined
            // with ", ". For example, CHINESE then THAI gives the two resource strings separated
            // by a comma.
            for (int i=0;i < cuisineTypes.size();i++){
                CuisineType cuisineType = (CuisineType) cuisineTypes.toArray()[i];
                if(cuisineType.getName().equals("CHINESE")){
                    stringBuffer.append(context.getResources().getString(R.string.CHINESE));
                }else if(cuisineType.getName().equals("PIZZA")){

                    stringBuffer.append(context.getResources().getString(R.string.PIZZA));
                }else if(cuisineType.getName().equals("THAI")){

                    stringBuffer.append(context.getResources().getString(R.string.THAI));
                }else if(cuisineType.getName().equals("INDIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.INDIAN));
                }else if(cuisineType.getName().equals("BURGERS")){

                    stringBuffer.append(context.getResources().getString(R.string.BURGERS));
                }else if(cuisineType.getName().equals("MALAYSIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.MALAYSIAN));
                }else if(cuisineType.getName().equals("JAPANESE")){

                    stringBuffer.append(context.getResources().getString(R.string.JAPANESE));
                }else if(cuisineType.getName().equals("LEBANESE")){

                    stringBuffer.append(context.getResources().getString(R.string.LEBANESE));
                }else if(cuisineType.getName().equals("SUSHI")){

                    stringBuffer.append(context.getResources().getString(R.string.SUSHI));
                }else if(cuisineType.getName().equals("PAKISTANI")){

                    stringBuffer.append(context.getResources().getString(R.string.PAKISTANI));
                }else if(cuisineType.getName().equals("AMERICAN")){

                    stringBuffer.append(context.getResources().getString(R.string.AMERICAN));
                }else if(cuisineType.getName().equals("ITALIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.ITALIAN));
                }else if(cuisineType.getName().equals("MEXICAN")){

                    stringBuffer.append(context.getResources().getString(R.string.MEXICAN));
                }else if(cuisineType.getName().equals("BAKERY")){

                    stringBuffer.append(context.getResources().getString(R.string.BAKERY));
                }else if(cuisineType.getName().equals("HALAL")){

                    stringBuffer.append(context.getResources().getString(R.string.HALAL));
                }else if(cuisineType.getName().equals("BANGLADESHI")){

                    stringBuffer.append(context.getResources().getString(R.string.BANGLADESHI));
                }else if(cuisineType.getName().equals("FISH&CHIPS")){

                    // The name's "&" cannot appear in a resource name, so it maps to FISH_CHIPS;
                    // AFRO-CARIBBEAN likewise maps to an underscore name.
                    stringBuffer.append(context.getResources().getString(R.string.FISH_CHIPS));
                }else if(cuisineType.getName().equals("KEBAB")){

                    stringBuffer.append(context.getResources().getString(R.string.KEBAB));
                }else if(cuisineType.getName().equals("CANTONESE")){

                    stringBuffer.append(context.getResources().getString(R.string.CANTONESE));
                }else if(cuisineType.getName().equals("VEGETERIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.VEGETERIAN));
                }else if(cuisineType.getName().equals("HEALTHY")){

                    stringBuffer.append(context.getResources().getString(R.string.HEALTHY));
                }else if(cuisineType.getName().equals("SANDWICHES")){

                    stringBuffer.append(context.getResources().getString(R.string.SANDWICHES));
                }else if(cuisineType.getName().equals("CHICKEN")){

                    stringBuffer.append(context.getResources().getString(R.string.CHICKEN));
                }else if(cuisineType.getName().equals("CURRY")){

                    stringBuffer.append(context.getResources().getString(R.string.CURRY));
                }else if(cuisineType.getName().equals("BREAKFAST")){

                    stringBuffer.append(context.getResources().getString(R.string.BREAKFAST));
                }else if(cuisineType.getName().equals("FROZEN")){

                    stringBuffer.append(context.getResources().getString(R.string.FROZEN));
                }else if(cuisineType.getName().equals("LUNCH")){

                    stringBuffer.append(context.getResources().getString(R.string.LUNCH));
                }else if(cuisineType.getName().equals("SALADS")){

                    stringBuffer.append(context.getResources().getString(R.string.SALADS));
                }else if(cuisineType.getName().equals("DOUGHNUTS")){

                    stringBuffer.append(context.getResources().getString(R.string.DOUGHNUTS));
                }else if(cuisineType.getName().equals("BRITISHMEALS")){

                    stringBuffer.append(context.getResources().getString(R.string.BRITISHMEALS));
                }else if(cuisineType.getName().equals("GROCERY")){

                    stringBuffer.append(context.getResources().getString(R.string.GROCERY));
                }else if(cuisineType.getName().equals("COFFEE")){

                    stringBuffer.append(context.getResources().getString(R.string.COFFEE));
                }else if(cuisineType.getName().equals("SWEETS")){

                    stringBuffer.append(context.getResources().getString(R.string.SWEETS));
                }else if(cuisineType.getName().equals("AFRO-CARIBBEAN")){

                    stringBuffer.append(context.getResources().getString(R.string.AFRO_CARIBBEAN));
                }else if(cuisineType.getName().equals("MEDITERRANEAN")){

                    stringBuffer.append(context.getResources().getString(R.string.MEDITERRANEAN));
                }else if(cuisineType.getName().equals("GOURMET")){

                    stringBuffer.append(context.getResources().getString(R.string.GOURMET));
                }else if(cuisineType.getName().equals("BBQ")){

                    stringBuffer.append(context.getResources().getString(R.string.BBQ));
                }else if(cuisineType.getName().equals("FASTFOOD")){

                    stringBuffer.append(context.getResources().getString(R.string.FASTFOOD));
                }else if(cuisineType.getName().equals("STEAKS")){

                    stringBuffer.append(context.getResources().getString(R.string.STEAKS));
                }else if(cuisineType.getName().equals("CONVENIENCE")){

                    stringBuffer.append(context.getResources().getString(R.string.CONVENIENCE));
                }else if(cuisineType.getName().equals("GROCERIES")){

                    stringBuffer.append(context.getResources().getString(R.string.GROCERIES));
                }else if(cuisineType.getName().equals("BUTCHERS")){

                    stringBuffer.append(context.getResources().getString(R.string.BUTCHERS));
                }else if(cuisineType.getName().equals("CAKES")){

                    stringBuffer.append(context.getResources().getString(R.string.CAKES));
                }else if(cuisineType.getName().equals("NEWSAGENTS")){

                    stringBuffer.append(context.getResources().getString(R.string.NEWSAGENTS));
                }else if(cuisineType.getName().equals("VEGAN")){

                    stringBuffer.append(context.getResources().getString(R.string.VEGAN));
                }else if(cuisineType.getName().equals("INTERNATIONAL")){

                    stringBuffer.append(context.getResources().getString(R.string.INTERNATIONAL));
                }else if(cuisineType.getName().equals("EGYPTIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.EGYPTIAN));
                }else if(cuisineType.getName().equals("AFGHANI")){

                    stringBuffer.append(context.getResources().getString(R.string.AFGHANI));
                }else if(cuisineType.getName().equals("ARABIC")){

                    stringBuffer.append(context.getResources().getString(R.string.ARABIC));
                }else if(cuisineType.getName().equals("ALGERIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.ALGERIAN));
                }else if(cuisineType.getName().equals("ETHIOPIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.ETHIOPIAN));
                }else if(cuisineType.getName().equals("BOSNIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.BOSNIAN));
                }else if(cuisineType.getName().equals("INDONESIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.INDONESIAN));
                }else if(cuisineType.getName().equals("IRAQI")){

                    stringBuffer.append(context.getResources().getString(R.string.IRAQI));
                }else if(cuisineType.getName().equals("YEMENI")){

                    stringBuffer.append(context.getResources().getString(R.string.YEMENI));
                }else if(cuisineType.getName().equals("LEVANTINE")){

                    stringBuffer.append(context.getResources().getString(R.string.LEVANTINE));
                }else if(cuisineType.getName().equals("MOROCCAN")){

                    stringBuffer.append(context.getResources().getString(R.string.MOROCCAN));
                }else if(cuisineType.getName().equals("NIGERIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.NIGERIAN));
                }else if(cuisineType.getName().equals("PERSIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.PERSIAN));
                }else if(cuisineType.getName().equals("SUDANESE")){

                    stringBuffer.append(context.getResources().getString(R.string.SUDANESE));
                }else if(cuisineType.getName().equals("SYRIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.SYRIAN));
                }else if(cuisineType.getName().equals("TURKISH")){

                    stringBuffer.append(context.getResources().getString(R.string.TURKISH));
                }else if(cuisineType.getName().equals("TUNISIAN")){

                    stringBuffer.append(context.getResources().getString(R.string.TUNISIAN));
                }else if(cuisineType.getName().equals("UZBEKI")){

                    stringBuffer.append(context.getResources().getString(R.string.UZBEKI));
                }else{

                    // Names without a matching branch are shown as given, uppercase codes
                    // included.
                    stringBuffer.append(cuisineType.getName());
                }
                // The separator is skipped only after the last entry, so a single cuisine has no
                // trailing comma.
                if(i != cuisineTypes.size() - 1){
                    stringBuffer.append(", ");
                }
            }
        }else if(company.getCompanyType().equals("RESTAURANT")){
            // An empty second line is left out: "1 High St, AB1 2CD" rather than "1 High St, , AB1
            // 2CD".
            if(getItem(position).getAddressLine2().equals("")){
                stringBuffer.append(getItem(position).getAddressLine1()+", "
                        + getItem(position).getPostCode());
            }else{
                stringBuffer.append(getItem(position).getAddressLine1()+", "
                        +getItem(position).getAddressLine2()+", "
                        + getItem(position).getPostCode());

            }
        }

        // A null or empty logo URL hides the image view but keeps its space.
        if (getItem(position).getLocationWebLogoUrl() != null) {
            locationWebLogoUrl = getItem(position).getLocationWebLogoUrl();
            if (!locationWebLogoUrl.isEmpty() && locationWebLogoUrl.length() > 0) {
                    holder.imgLogo.setVisibility(View.VISIBLE);
                    // fit() waits until the ImageView is measured and scales to its size. Because
                    // Picasso tracks requests per target view, a recycled row's earlier load is
                    // replaced by this one.
                    Picasso.with(context)
                            .load(locationWebLogoUrl)
                            .fit()
                            .transform(transformation)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .into(holder.imgLogo);
            } else {
                holder.imgLogo.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.imgLogo.setVisibility(View.INVISIBLE);
        }

        // String.valueOf turns a null name into the text "null" instead of throwing.
        holder.tvName.setText(String.valueOf(getItem(position).getName()));
        holder.tvAddress.setText(stringBuffer);

        // Scans the same metadata as the reviews. The last minDeliveryAmount entry wins.
        Double minDeliveryAmount = null;
        for(LocationMetaData metaData : metaDatas){
            if(metaData.getParamName().equals("minDeliveryAmount")){
                minDeliveryAmount = Double.valueOf(metaData.getParamValue());
            }
        }
        // Shown only when the amount exists and the company is not a PORTAL. The double is turned
        // into a BigDecimal through its canonical string, so 10.0 stays 10.0, not a long binary
        // expansion.
        if(minDeliveryAmount != null && !company.getCompanyType().equals("PORTAL")){
            holder.tvMinOrder.setText(Util.convertStringCurrencyFomatter(context,company,BigDecimal.valueOf(minDeliveryAmount)));
            holder.lnMinOrder.setVisibility(View.VISIBLE);
        }else{
            holder.lnMinOrder.setVisibility(View.GONE);
        }

        final View finalView =  convertView;
        // Replaced on every bind, so a recycled row acts on its current position rather than the
        // one it was first created for.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Asks first only when the activity has a branch and a menu branch, the tapped
                // branch differs from the menu branch, and the cart is not empty. Example: menu
                // branch 5, tapped branch 7, two items in the cart gives the dialog. With an empty
                // cart, the new branch is opened straight away.
                if(activity.branchId != -1 && activity.branchIdMenu != -1 && getItem(position).getId().intValue() != activity.branchIdMenu
                        &&activity.shoppingCart.getItemCount() != 0){
                    showDialogChangeStore(v,getItem(position));
                }else{
                    findBranchByID(getItem(position));
                    // The row ignores taps for 3000 ms after starting the branch load, so repeat
                    // taps do not trigger several findBranch calls.
                    finalView.setEnabled(false);
                    finalView.postDelayed(new Runnable() {
                        public void run() {
                            finalView.setEnabled(true);
                        }
                    }, 3000);

                }


            }
        });
        return convertViewFinal;
    }

    /**
     * Built on the activity because a dialog needs an activity window. setCancelable(false) blocks
     * back and outside taps, so the user must pick a button.
     */
    private void showDialogChangeStore(final View v, final Branch branch){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        AlertDialog alert = builder
                .setMessage(context.getResources().getString(R.string.change_store))
                .setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.alert_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The basket is cleared before the new branch is loaded, so the
                                // old branch's items are not carried into it.
                                activity.clearAllBasket();
                                findBranchByID(branch);
                                v.setEnabled(false);
                                // Same 3000 ms tap lock as the direct path, applied to the row
                                // that opened the dialog.
                                v.postDelayed(new Runnable() {
                                    public void run() {
                                        v.setEnabled(true);
                                    }
                                }, 3000);
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.alert_cancel),new DialogInterface.OnClickListener() {
                    // Cancel leaves cart and branch untouched; the dialog just closes.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        alert.show();
    }

    /**
     * Routes every branch selection through the activity; with no activity it does nothing.
     */
    private void findBranchByID(Branch branch){
        if(activity!=null){
            activity.findBranch(branch);
        }
    }

    /**
     * Caches one row's child views, stored in the row's tag by getView.
     */
    class ViewHolder {
        TextView tvName;
        TextView tvAddress;
        TextView tvDeliveryFee;
        TextView tvMinOrder;
        TextView tvPostCode;
        TextView tvIsOpen;
        TextView tvStartOrder;
        ImageView imgLogo;
        ImageView imgCard;
        ImageView imgCash;
        ImageView imgDelivery;
        ImageView imgCollection;
        ImageView imgDisclosure;
        View viewPaymentMethod;
        RatingBar ratingBar;
        TextView tvCountReviews;
        LinearLayout lnReviews;
        LinearLayout lnMinOrder;
    }

    /**
     * Case-insensitive match on the whole zip string, so spaces must match: "ab1 2cd" matches "AB1
     * 2CD" but "AB12CD" does not. The last matching zone wins, and null is returned when none
     * match.
     */
    private DeliveryZone getDeliveryZone(Branch storeInfo, String zipCode) {
        DeliveryZone deliveryZone = null;
        for (DeliveryZone deliveryZone1 : storeInfo.getDeliveryZones()) {
            if (deliveryZone1.getZipCode().toLowerCase().equals(zipCode.toLowerCase())) {
                deliveryZone = deliveryZone1;
            }
        }
        return deliveryZone;
    }

    /**
     * Both city and area must match, ignoring case, and the last matching zone wins. A null zone
     * collection or no match returns null.
     */
    private DeliveryZone getDeliveryZone(Branch storeInfo, String city, String area) {
        Collection<DeliveryZone> mDeliveryZone = storeInfo.getDeliveryZones();
        DeliveryZone deliveryZone = null;
        if (mDeliveryZone != null)
            for (DeliveryZone deliveryZone1 : storeInfo.getDeliveryZones()) {
                if (deliveryZone1.getArea().toLowerCase().equals(area.toLowerCase()) && deliveryZone1.getCity().toLowerCase().equals(city.toLowerCase())) {
                    deliveryZone = deliveryZone1;
                }
            }
        return deliveryZone;
    }

    /**
     * Drops the last three characters, then removes spaces: "AB1 2CD" gives "AB1" and "SW1A1AA"
     * gives "SW1A". Null or empty gives "". One or two characters make substring throw
     * StringIndexOutOfBoundsException, for example "AB" gives an end index of -1.
     */
    private String getOutCodeFromPostCode(String postCode) {
        String strOutCode = "";
        if (postCode == null || postCode.equals("")) {

        } else {
            strOutCode = postCode.substring(0, postCode.length() - 3).replace(" ", "");
        }
        return strOutCode;
    }

    /**
     * Strips spaces first, then keeps the first of the last three characters, so "AB1 2CD" gives
     * "2" and "SW1A 1AA" gives "1". Fewer than three non-space characters makes substring throw;
     * null or empty gives "".
     */
    private String getSecondPartCodeFromPostCode(String postCode) {
        String strSecondCode = "";
        if (postCode == null || postCode.equals("")) {

        } else {
            strSecondCode = postCode.replace(" ", "");
            strSecondCode = strSecondCode.substring(strSecondCode.length() - 3, strSecondCode.length() - 2);
        }
        return strSecondCode;
    }
}
