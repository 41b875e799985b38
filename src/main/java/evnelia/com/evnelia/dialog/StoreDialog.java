/*
 * Shows one branch as a full-screen dialog: a header with open status, order-type and payment
 * icons, address, rating, discount offers and delivery fee, plus a basket summary and a swipeable
 * menu, reviews and info section. Android calls onCreate, onCreateView and onViewCreated in that
 * order. onCreateView binds every view through init, and onViewCreated then fills them, so any
 * method that touches a view must run after init. Most data is read from public fields of the host
 * MainActivity (company, shoppingCart, postCode, city, area, latLngPicker), while the branch and
 * the optional review figures come through the constructor. Discount lines come from the branch's
 * order discount rules, and mergeOrderDiscountRules picks a mode that decides which rules collapse
 * into one shorter line. Delivery fee and minimum order are fetched off the main thread and
 * written back when the request returns.
 */
package evnelia.com.evnelia.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTabHost;
import androidx.viewpager.widget.ViewPager;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.DeliveryZone;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.PaymentMethod;
import com.selnenix.core.model.Service;
import com.selnenix.core.rule.OrderDiscountRule;
import com.selnenix.core.service.api.v1.DeliveryZoneService;
import com.selnenix.core.util.DateUtil;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.makeramen.roundedimageview.RoundedTransformationBuilder;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.fragment.FragmentInfoStore;
import evnelia.com.evnelia.fragment.FragmentMenuStore;
import evnelia.com.evnelia.fragment.FragmentReviewStore;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

/**
 * Acts as the click listener for its own back button and basket row, so onClick tells the two
 * apart by comparing view references.
 */
public class StoreDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Host activity, cast in onCreateView, so it is null until the view is created and every
     * method that reads it relies on that ordering.
     */
    private MainActivity activity;
    private ImageView imgDelivery, imgLogo, imgCollection, imgCard, imgBack, imgBasket, imgCash;
    /**
     * Null when Android recreates the dialog through the no-argument constructor; onViewCreated,
     * init and the pager adapter then skip or shrink the branch-dependent parts.
     */
    private Branch branch;
    private TextView tvName, tvAddress, tvIsOpen, tvPostCode;
    private TextView tvBasket, tvDeliveryFee, tvMinOrder, tvAmountBasket;
    private LinearLayout lnBasket, lnOff, lnDeliveryFee, lnMinOrder, lnReviews;
    /**
     * Tab strip kept in step with viewPage. Its tabs are only headers, and the pages themselves
     * come from storeDialogAdapter.
     */
    private FragmentTabHost mTabHost;
    private View viewPaymentMethod;
    /**
     * One-second timer that delays the change-store prompt. It is held here so a new check or
     * onDestroy can cancel a pending prompt.
     */
    private CountDownTimer countDownTimer;
    private RatingBar ratingBar;
    private TextView tvCountReviews;
    private FrameLayout frTitle;
    private StoreDialogAdapter storeDialogAdapter;
    private ViewPager viewPage;
    /**
     * Shared by every instance. Entries are added in onCreate and removed in onDestroy and
     * onDetach, so outside code reading getInstances sees dialogs that are created and not yet
     * detached or destroyed.
     */
    private static List<StoreDialog> instances = new ArrayList<>();
    /**
     * Rounded-corner transformation for the Picasso logo load: 10 dp corners, no border width and
     * not oval. It is built once per dialog and reused.
     */
    private Transformation transformation = new RoundedTransformationBuilder()
            .borderColor(Color.BLACK)
            .borderWidthDp(0f)
            .cornerRadiusDp(10)
            .oval(false)
            .build();
    /**
     * Review count and average stars, set only by the three-argument constructor. The rating row
     * is shown only when both are non-null, and both are also passed on to the reviews page.
     */
    private Integer count = null;
    private Double numberStar = null;

    /**
     * Needed because Android recreates fragments through a no-argument constructor; in that case
     * branch, count and numberStar stay null.
     */
    public StoreDialog() {}

    public StoreDialog(Branch branch) {
        this.branch = branch;
    }

    public StoreDialog(Branch branch, Integer count, Double numberStar) {
        this.branch = branch;
        this.count = count;
        this.numberStar = numberStar;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the dialog theme. This must happen in onCreate, before the dialog window is
        // built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        instances.add(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps the change-store prompt from firing a second after the dialog is
        // gone, when getResources and the activity would no longer be usable.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // List removal by identity is harmless if onDetach already removed this entry.
        instances.remove(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        instances.remove(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog is null when the fragment is shown embedded rather than as a dialog, so the
        // fade animation is set only when a window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Throws ClassCastException if the host is any other activity; the rest of the class
        // depends on MainActivity's fields.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_store, container, false);
        init(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Discount lines and store details need a branch. Basket, page syncing and the
        // store-change check still run without one, since they use only activity state.
        if(branch != null) {
            checkOrderDiscount();
            setStoreDetail();
        }
        setBasket();
        changePage();
        checkChangedStore();
    }

    /**
     * The prompt is scheduled only when the activity has a branch id other than -1, the activity's
     * current branch has a different id, and the cart holds items. Any of those three conditions
     * leaves the empty first branch and does nothing.
     */
    private void checkChangedStore () {

        if (activity.branchId == -1 || activity.branchId == activity.branch.getId().intValue() ||
                activity.shoppingCart.getItemCount() == 0)
        {
        }
        else {
            // Cancelling a pending timer first means repeated calls schedule one prompt, not
            // several.
            if(countDownTimer != null) {
                countDownTimer.cancel();
            }
            // A 1000 ms timer with 1000 ms ticks fires onFinish once after one second. That delay
            // lets the dialog appear before the alert stacks on top of it.
            countDownTimer = new CountDownTimer(1000, 1000) {
                public void onTick(long millisUntilFinished) {
                }
                public void onFinish() {
                    showDialogChangeStore();
                }
            };

            countDownTimer.start();
        }
    }


    private void showDialogChangeStore() {
        // Not cancelable, so the user can leave only through OK, which empties the basket and
        // refreshes the basket listeners.
        new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.change_store))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        activity.clearAllBasket();
                        // Clearing the activity basket alone would leave other basket views stale,
                        // so the shared listener singleton is told to redraw.
                        AddItemListener.getIntance().setBasket();
                    }
                })
                .create().show();
    }

    /**
     * Builds one text per rule and adds it to lnOff. The mode from mergeOrderDiscountRules decides
     * which rules are shown in full, which are shortened, and which are suppressed after the first
     * of a matching group. Amount discounts read as currency plus the off-when-spend phrase and
     * threshold, and chargeMode 2 shows a percentage. The order-type and payment-type words are
     * added only where the mode needs them to tell rules apart. A chargeMode other than 1 or 2
     * leaves the text empty, so that rule is skipped.
     */
    private void checkOrderDiscount() {
        // The mode is computed once from all rules before the loop. mergeOrderDiscountRules
        // returns 1 to 4 when rules match by order type and 5 to 9 otherwise.
        int checkMode = mergeOrderDiscountRules(branch.getOrderDiscountRules());

        // LinkedList keeps insertion order, which the later duplicate check relies on because it
        // only compares neighbours.
        Collection<String> collection = new LinkedList();
        // These flags record that the first rule of a merged group has already produced its line.
        // They are set whether or not that rule later passes the active and expiry checks.
        boolean hasDeliveryRule = false;
        boolean hasCollectionRule = false;
        boolean hasCashRule = false;
        boolean hasCardRule = false;
        for (OrderDiscountRule orderDiscountRule : branch.getOrderDiscountRules()) {
            int chargeMode = orderDiscountRule.getChargeMode();
            String discountText = "";
            String paymentType = "";
            String orderType = "";
            if( orderDiscountRule.getPaymentType().equals("CASH")) {
                paymentType = getResources().getString(R.string.cash);
            }
            else {
                paymentType = getResources().getString(R.string.card);
            }
            if( orderDiscountRule.getOrderType().equals("DELIVERY")) {
                orderType = getResources().getString(R.string.storeinfo_delivery);
            }
            else {
                orderType = getResources().getString(R.string.storeinfo_collection);
            }
            if( checkMode == 0) {   // rule1, rule2 - different

                if( chargeMode == 1) {
                    discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                }
                else if( chargeMode == 2) {
                    // The discount is a fraction turned into a whole percent. For example, 0.15
                    // becomes 0.15 × 100 = 15, which rounds to 15 and reads "15% …". A value like
                    // 0.125 rounds to 13.
                    int ratio = Math.round(orderDiscountRule.getDiscount().floatValue() * 100);
                    discountText = ratio + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                }
            }
            else if( checkMode == 1) {  // same DELIVERY rules
                // Mode 1 means the two DELIVERY rules carry the same discount and threshold.
                // Collection rules still get full text with their payment type, while the delivery
                // pair collapses into one line without a payment type.
                if( !orderDiscountRule.getOrderType().equals("DELIVERY")) {
                    if( chargeMode == 1) {
                        discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }
                    else if( chargeMode == 2) {
                        discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }
                }
                else if( !hasDeliveryRule) {
                    if( chargeMode == 1) {
                        discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                    }
                    else if( chargeMode == 2) {
                        discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                    }
                    hasDeliveryRule = true;
                }
            }
            else if( checkMode == 2) {  // same COLLECTION rules
                // Mode 2 mirrors mode 1: the first COLLECTION rule gives one line without a
                // payment type, and delivery rules keep full text.
                if( orderDiscountRule.getOrderType().equals("COLLECTION")) {
                    if( !hasCollectionRule) {
                        if( chargeMode == 1) {
                            discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }
                        else if( chargeMode == 2) {
                            discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }
                        hasCollectionRule = true;
                    }
                }
                else {      // DELIVERY
                    if( chargeMode == 1) {
                        discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }
                    else if( chargeMode == 2) {
                        discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }
                }
            }
            else if( checkMode == 3) {  // same per orderType, different between them
                // Mode 3 means each order type has a matching pair but the two types differ. Only
                // the first delivery rule and the first collection rule produce text, naming the
                // order type but not the payment type, so at most two lines result.
                if( orderDiscountRule.getOrderType().equals("DELIVERY")) {
                    if( !hasDeliveryRule) {
                        if( chargeMode == 1) {
                            discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }
                        else if( chargeMode == 2) {
                            discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }
                        hasDeliveryRule = true;
                    }
                }
                if( orderDiscountRule.getOrderType().equals("COLLECTION")) {
                    if( !hasCollectionRule) {
                        if( chargeMode == 1) {
                            discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }
                        else if( chargeMode == 2) {
                            discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType;
                        }
                        hasCollectionRule = true;
                    }
                }
            }
            else if( checkMode == 4) {      // same for all order types
                // Mode 4 means all four rules match, so only the first rule in the loop produces
                // text, with no order or payment type. Both flags then suppress every later rule.
                if( !hasDeliveryRule && !hasCollectionRule) {
                    if( chargeMode == 1) {
                        discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                    }
                    else if( chargeMode == 2) {
                        discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                    }
                    hasDeliveryRule = true;
                    hasCollectionRule = true;
                }
            }
            else if( checkMode == 5) {  // no matching rules
                // Mode 5 means no pair matched, so every rule is spelled out with both order type
                // and payment type.
                if( chargeMode == 1) {
                    discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                }
                else if( chargeMode == 2) {
                    discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                }
            }
            else if( checkMode == 6) {  // same CASH - different orderType
                if( orderDiscountRule.getPaymentType().equals("CASH")) {
                    if( !hasCashRule) {
                        if( chargeMode == 1) {
                            discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                        }
                        else if( chargeMode == 2) {
                            discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                        }
                        hasCashRule = true;
                    }
                }
                else {
                    if( chargeMode == 1) {
                        discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }
                    else if( chargeMode == 2) {
                        discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }
                }
            }
            else if( checkMode == 7) {  // same CARD - different orderType
                if( orderDiscountRule.getPaymentType().equals("CARD")) {
                    if( !hasCardRule) {
                        if( chargeMode == 1) {
                            discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                        }
                        else if( chargeMode == 2) {
                            discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                        }
                        hasCardRule = true;
                    }
                }
                else {
                    if( chargeMode == 1) {
                        discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }
                    else if( chargeMode == 2) {
                        discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + orderType + " " + getResources().getString(R.string.and) + " " + paymentType;
                    }
                }
            }
            else if( checkMode == 8) {  // set diff per paymentType, not check orderType
                // Mode 8 means each payment type has a matching pair but the types differ, so the
                // first cash rule and the first card rule each give one line naming only the
                // payment type.
                if( orderDiscountRule.getPaymentType().equals("CASH")) {
                    if( !hasCashRule) {
                        if( chargeMode == 1) {
                            discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                        }
                        else if( chargeMode == 2) {
                            discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                        }
                        hasCashRule = true;
                    }
                }
                if( orderDiscountRule.getPaymentType().equals("CARD")) {
                    if( !hasCardRule) {
                        if( chargeMode == 1) {
                            discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                        }
                        else if( chargeMode == 2) {
                            discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal()) + " " + paymentType;
                        }
                        hasCardRule = true;
                    }
                }
            }
            else if( checkMode == 9) {  // same diff for whole paymentType, not check orderType
                // Mode 9 means cash and card pairs all match, so only the first rule yields one
                // line with no qualifiers.
                if( !hasCashRule && !hasCardRule) {
                    if( chargeMode == 1) {
                        discountText = Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getDiscount()) + " " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                    }
                    else if( chargeMode == 2) {
                        discountText = Math.round(orderDiscountRule.getDiscount().floatValue() * 100) + "% " + getResources().getString(R.string.off_when_spend) + " " + Util.convertStringCurrencyFomatter(activity, activity.company, orderDiscountRule.getSubTotal());
                    }
                    hasCashRule = true;
                    hasCardRule = true;
                }
            }
            // 정보 추가
            if (discountText.length() > 0 && orderDiscountRule.getActive() && !orderDiscountRule.getArchive()) {
                // Reached only for non-empty text of an active, unarchived rule. A rule with no
                // expiry date is compared against today and so always passes. Today is taken in
                // the branch's time zone, so the check follows the store's calendar day rather
                // than the device's.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date d1 = new Date();
                Date d2 = new Date();

                try {
                    // A parse failure is printed and the comparison goes ahead with the Date
                    // objects created above.
                    d1 = sdf.parse( (orderDiscountRule.getExpiryDate() != null) ? orderDiscountRule.getExpiryDate() : DateUtil.getCurrentDate(branch.getTimeZone()));
                    d2 = sdf.parse(DateUtil.getCurrentDate(branch.getTimeZone()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Keeps rules whose expiry day is today or later. Equal days compare as 0, so a
                // rule expiring today still shows. Single-use rules get the first-time suffix.
                if (d1.compareTo(d2) >= 0) {
                    if (!orderDiscountRule.isUseOnceOnly())
                        collection.add(discountText);
                    else
                        collection.add(discountText + " " + getResources().getString(R.string.first_time));
                }
            }
        }

        // Each kept text becomes a centred white 14 sp TextView in lnOff. The padding call repeats
        // each pass but only matters once, so with no texts lnOff gets no padding at all.
        for( int i = 0; i < collection.size(); i++) {
            lnOff.setPadding(0, 10, 0, 10);
            if( i > 0) {
                // Skips a text equal to the one just before it, so only neighbouring duplicates
                // collapse. For example, texts A, A, B show A and B, but A, B, A show all three.
                if( collection.toArray()[i].equals(collection.toArray()[i-1])) continue;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView tvDiscount = new TextView(activity);
                tvDiscount.setLayoutParams(params);
                tvDiscount.setTextSize(14);
                tvDiscount.setGravity(Gravity.CENTER);
                tvDiscount.setTextColor(activity.getResources().getColor(R.color.white));
                tvDiscount.setText(collection.toArray()[i].toString());
                lnOff.addView(tvDiscount);
            }
            else {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                TextView tvDiscount = new TextView(activity);
                tvDiscount.setLayoutParams(params);
                tvDiscount.setTextSize(14);
                tvDiscount.setGravity(Gravity.CENTER);
                tvDiscount.setTextColor(activity.getResources().getColor(R.color.white));
                tvDiscount.setText(collection.toArray()[i].toString());
                lnOff.addView(tvDiscount);
            }

        }
    }

    /**
     * Returns the display mode used by checkOrderDiscount. Rules are grouped by order type, and a
     * group counts as matching only when it holds exactly two rules with equal discount and equal
     * subtotal. A delivery match alone gives 1 and a collection match alone gives 2. When both
     * match, the result is 4 if the first delivery rule also equals the first collection rule, and
     * 3 otherwise. If neither order type matches, the same test runs on CASH and CARD groups and
     * the result is shifted by 5, giving 5 to 9.
     */
    private int mergeOrderDiscountRules(Collection<OrderDiscountRule> rules) {
        Collection<OrderDiscountRule> deliveryRules = new LinkedList();
        Collection<OrderDiscountRule> collectionRules = new LinkedList();

        for( OrderDiscountRule rule : rules) {
            // Two independent ifs, so a rule whose order type is neither DELIVERY nor COLLECTION
            // lands in no group.
            if( rule.getOrderType().equals("DELIVERY")) {
                deliveryRules.add(rule);
            }
            if( rule.getOrderType().equals("COLLECTION")) {
                collectionRules.add(rule);
            }
        }

        boolean isSameRule = false;
        int sameRuleCount = 0;

        // Exactly two is required. One rule or three rules of a type never count as matching, and
        // that type falls through to the payment-type test.
        if( deliveryRules.size() == 2 ) {
            OrderDiscountRule rule1 = (OrderDiscountRule)deliveryRules.toArray()[0];
            OrderDiscountRule rule2 = (OrderDiscountRule)deliveryRules.toArray()[1];

            // Values are compared as doubles, so 10 and 10.00 count as equal. For example, two
            // delivery rules both with discount 2 and subtotal 15 set the mode to 1.
            if( rule1.getDiscount().doubleValue() == rule2.getDiscount().doubleValue() &&
                    rule1.getSubTotal().doubleValue() == rule2.getSubTotal().doubleValue()) {
                isSameRule = true;
                sameRuleCount = 1;  // check mode same DELIVERY
            }
        }

        if( collectionRules.size() == 2 ) {
            OrderDiscountRule rule1 = (OrderDiscountRule)collectionRules.toArray()[0];
            OrderDiscountRule rule2 = (OrderDiscountRule)collectionRules.toArray()[1];

            if( rule1.getDiscount().doubleValue() == rule2.getDiscount().doubleValue() &&
                    rule1.getSubTotal().doubleValue() == rule2.getSubTotal().doubleValue()) {

                // Check when there are 2 rules both DELIVERY and COLLECTION
                if( !isSameRule) {
                    sameRuleCount = 2;  // check mode same COLLECTION
                }
                else {
                    if( deliveryRules.size() == 2) {
                        // Compares the first rule of each order type to decide whether all four
                        // rules agree. For example, delivery 2 off 15 and collection 2 off 15 give
                        // 4, while collection 3 off 20 gives 3.
                        OrderDiscountRule rule3 = (OrderDiscountRule)deliveryRules.toArray()[0];
                        OrderDiscountRule rule4 = (OrderDiscountRule)collectionRules.toArray()[0];

                        if( rule3.getDiscount().doubleValue() == rule4.getDiscount().doubleValue() &&
                                rule3.getSubTotal().doubleValue() == rule4.getSubTotal().doubleValue()) {
                            sameRuleCount = 4;
                        }
                        else {
                            sameRuleCount = 3;  // check mode diff DELIVERY; COLLECTION
                        }
                    }
                    else {
                        sameRuleCount = 3;  // check mode diff DELIVERY; COLLECTION
                    }

                }
            }
        }

        int checkMode;
        // Payment types are examined only when no order type matched, so an order-type match
        // always wins over a payment-type match.
        if( sameRuleCount == 0) {   // no order type has a matching pair of rules
            Collection<OrderDiscountRule> cashRules = new LinkedList();
            Collection<OrderDiscountRule> cardRules = new LinkedList();

            for (OrderDiscountRule rule : rules) {
                if (rule.getPaymentType().equals("CASH")) {
                    cashRules.add(rule);
                }
                if (rule.getPaymentType().equals("CARD")) {
                    cardRules.add(rule);
                }
            }

            boolean isSamePMRules = false;
            int sameCashCardCount = 0;

            // Same exactly-two test as for order types. Two CASH rules with equal discount and
            // subtotal set the count to 1.
            if( cashRules.size() == 2 ) {
                OrderDiscountRule rule1 = (OrderDiscountRule)cashRules.toArray()[0];
                OrderDiscountRule rule2 = (OrderDiscountRule)cashRules.toArray()[1];

                if( rule1.getDiscount().doubleValue() == rule2.getDiscount().doubleValue() &&
                        rule1.getSubTotal().doubleValue() == rule2.getSubTotal().doubleValue()) {
                    isSamePMRules = true;
                    sameCashCardCount = 1;      // check mode same CASH
                }
            }

            if( cardRules.size() == 2 ) {
                OrderDiscountRule rule1 = (OrderDiscountRule)cardRules.toArray()[0];
                OrderDiscountRule rule2 = (OrderDiscountRule)cardRules.toArray()[1];

                if( rule1.getDiscount().doubleValue() == rule2.getDiscount().doubleValue() &&
                        rule1.getSubTotal().doubleValue() == rule2.getSubTotal().doubleValue()) {

                    // Check when there are 2 rules both CASH and CARD
                    if( !isSamePMRules) {
                        sameCashCardCount = 2;  // check mode same CARD
                    }
                    else {
                        if( cashRules.size() == 2) {
                            OrderDiscountRule rule3 = (OrderDiscountRule)cashRules.toArray()[0];
                            // The first cash rule is compared with the first card rule. Equal
                            // values give 4, meaning all payment rules agree, and unequal values
                            // give 3.
                            OrderDiscountRule rule4 = (OrderDiscountRule)cardRules.toArray()[0];

                            if( rule3.getDiscount().doubleValue() == rule4.getDiscount().doubleValue() &&
                                    rule3.getSubTotal().doubleValue() == rule4.getSubTotal().doubleValue()) {
                                sameCashCardCount = 4;  // check mode same CASH CARD
                            }
                            else {
                                sameCashCardCount = 3;  // check mode diff CASH CARD
                            }
                        }
                        else {
                            sameCashCardCount = 3;  // check mode diff CASH CARD
                        }
                    }
                }
            }

            // Shifts the payment result into 5 to 9, so that 0 (no payment match) becomes mode 5
            // and stays distinct from the order-type modes 1 to 4.
            checkMode = sameCashCardCount + 5;
        }
        else {
            checkMode = sameRuleCount;
        }

        return checkMode;
    }

    /**
     * Writes one status badge from the active services: open takes priority over pre-order, and
     * pre-order over closed. An active service counts as open when it is serving now. It counts
     * toward pre-order when pre-ordering is enabled and it either has pre-order settings or is
     * serving. Inactive services are ignored, and an empty list shows closed.
     */
    private void getOpenStatuses(Collection<Service> services) {
        boolean isOpen = false;
        boolean isWillOpen = false;

        for( Service service : services) {
            if( service.isActive()) {
                if( service.isServingNow()) {
                    isOpen = true;
                }
                if( service.getHasPreOrdering()) {
                    if( service.getHasPreOrderSettings() || service.isServingNow()) {
                        isWillOpen = true;
                    }
                }
            }
        }

        if(isOpen) {
            tvIsOpen.setText(activity.getResources().getString(R.string.store_open));
            tvIsOpen.setBackgroundColor(activity.getResources().getColor(R.color.open_retaurant));
        }
        else {
            if(isWillOpen) {
                tvIsOpen.setText(activity.getResources().getString(R.string.pre_order));
                tvIsOpen.setBackgroundColor(activity.getResources().getColor(R.color.pre_order_retaurant));
            }
            else {
                tvIsOpen.setText(activity.getResources().getString(R.string.store_close));
                tvIsOpen.setBackgroundColor(activity.getResources().getColor(R.color.closed_retaurant));
            }

        }


    }

    /**
     * Fills the header from the branch and the activity's company, then starts the delivery-zone
     * fetch for the known zone types. It must run after init because it writes into the bound
     * views, and it assumes activity.company and its delivery zone type are non-null.
     */
    private void setStoreDetail() {
        getOpenStatuses(branch.getServices());

        Collection<PaymentMethod> paymentMethods = branch.getPaymentMethods();
        boolean hasCollection = false;
        boolean hasDelivery = false;
        boolean hasCASH = false;
        boolean hasCARD = false;
        boolean hasMPESA = false;

        if( paymentMethods != null) {
            // Each pass rebuilds the array from the collection to read one element. The loop only
            // sets flags, so order does not matter.
            for (int i = 0; i < paymentMethods.size(); i++) {
                PaymentMethod paymentMethod = (PaymentMethod) paymentMethods.toArray()[i];
                String orderType = paymentMethod.getOrderType();
                String paymentType = paymentMethod.getPaymentType();

                if( "DELIVERY".equals(orderType)) hasDelivery = true;
                if( "COLLECTION".equals(orderType)) hasCollection = true;

                if( "CASH".equals(paymentType)) hasCASH = true;
                if( "CARD".equals(paymentType)) hasCARD = true;
                if( "MPESA".equals(paymentType)) hasMPESA = true;

            }
        }

        // Icons start visible in the layout and are only ever hidden here. A missing order type or
        // payment type hides its icon, and the cash icon stays if either CASH or MPESA is offered.
        if( !hasDelivery) {
            imgDelivery.setVisibility(View.GONE);
        }
        if( !hasCollection) {
            imgCollection.setVisibility(View.GONE);
        }
        if( !hasCARD) {
            imgCard.setVisibility(View.GONE);
        }
        if( !(hasCASH || hasMPESA)) {
            imgCash.setVisibility(View.GONE);
        }
        // A null or empty payment list hides the whole payment row, not only its icons.
        if( paymentMethods == null || paymentMethods.isEmpty()) {
            viewPaymentMethod.setVisibility(View.GONE);
        }

        StringBuffer sAddress = new StringBuffer();
        if(branch.getAddressLine2() != null) {
            if(branch.getAddressLine2().equals("")) {
                sAddress.append(branch.getAddressLine1() + ", " + branch.getPostCode());
            }
            else {
                sAddress.append(branch.getAddressLine1() + ", " + branch.getAddressLine2() + ", " + branch.getPostCode());
            }
        }
        // Restaurant-type companies never show a logo. For other types, a null URL leaves the logo
        // at its layout default, and an empty URL hides it.
        if(activity.company != null && activity.company.getCompanyType() != null && activity.company.getCompanyType().equals("RESTAURANT")) {
            imgLogo.setVisibility(View.GONE);
        }
        else {
            if(branch != null && branch.getLocationWebLogoUrl() != null) {
                String url = branch.getLocationWebLogoUrl();
                if (!url.isEmpty() && url.length() > 0) {
                    imgLogo.setVisibility(View.VISIBLE);
                    // fit() scales the image to the ImageView's measured size, and the no_image
                    // drawable covers both loading and failure.
                    Picasso.with(activity).load(url).fit().transform(transformation)
                            .placeholder(R.drawable.no_image)
                            .error(R.drawable.no_image)
                            .into(imgLogo);
                } else {
                    imgLogo.setVisibility(View.GONE);
                }
            }
        }
        tvName.setText(String.valueOf(branch.getName()));
        tvAddress.setText(sAddress);
        if(sAddress.toString().equals("")) {
            // INVISIBLE rather than GONE keeps the address's space in the header layout.
            tvAddress.setVisibility(View.INVISIBLE);
        }

        // Both values must be present. A dialog built with only a branch, or recreated by the
        // system, hides the rating row.
        if(count != null && numberStar != null) {
            ratingBar.setRating(numberStar.floatValue());
            tvCountReviews.setText("(" + count + ")");
        }
        else {
            lnReviews.setVisibility(View.GONE);
        }

        // Delivery fee and minimum order are hidden when every service is COLLECTION. An empty
        // service list also leaves isCollection true and hides them. A later delivery-zone result
        // sets lnMinOrder visible again.
        if(branch.getServices() != null) {
            boolean isCollection = true;
            for( Service ser : branch.getServices()) {
                if( ser.getOrderType().equals("COLLECTION")) {

                }
                else {
                    isCollection = false;
                    break;
                }
            }
            if( isCollection) {
                lnDeliveryFee.setVisibility(View.INVISIBLE);
                lnMinOrder.setVisibility(View.GONE);
            }
        }
        // The zone type decides how the postcode label looks. ZIPCODE2 shows only the outward
        // part, CITYAREA hides it, and the others show the full postcode. Any other zone type
        // starts no fetch, so fee and minimum keep their layout text.
        if(activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
            String outCode = getOutCodeFromPostCode(branch.getPostCode());
            tvPostCode.setText(outCode);
            findDeliveryZones();
        }
        else if(activity.company.getDeliveryZoneType().equals("CITYAREA")) {
            tvPostCode.setVisibility(View.GONE);
            findDeliveryZones();
        }
        else if(activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
            tvPostCode.setText(branch.getPostCode());
            findDeliveryZones();
        }
        else if(activity.company.getDeliveryZoneType().equals("CITYPOLYGON") ||
                activity.company.getDeliveryZoneType().equals("POLYGON") ||
                activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") ||
                activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
            tvPostCode.setText(branch.getPostCode());
            findDeliveryZones();
        }
    }

    /**
     * Looks up the delivery zones that apply to the user's location, then shows the fee and
     * minimum order of one chosen zone. The network call runs in doInBackground and the views are
     * updated in onPostExecute on the main thread. The zone type is read again in the background
     * rather than passed in, so it is assumed not to change while the request runs.
     */
    private void findDeliveryZones() {
        DeliveryZoneService deliveryZoneService = new DeliveryZoneService();
        // A new service and RestTemplate are made per call, so no connection state is shared
        // between dialogs.
        deliveryZoneService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<DeliveryZone>>() {

            @Override
            protected Collection<DeliveryZone> doInBackground(Void... params) {
                Collection<DeliveryZone> deliveryZones = new LinkedList<>();
                try {
                    // Each zone type fills a different argument slot of the service call. Polygon
                    // and radius types pass the picker's latitude and longitude as strings,
                    // ZIPCODE2 passes the activity postcode in the last slot, CITYAREA passes city
                    // and area when set, and ZIPCODE passes the postcode in the fifth slot.
                    if(activity.company.getDeliveryZoneType().equals("CITYPOLYGON") ||
                            activity.company.getDeliveryZoneType().equals("POLYGON") ||
                            activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") ||
                            activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                        deliveryZones = deliveryZoneService.findDeliveryZones(null, null, null, branch.getId(), null,
                                String.valueOf(activity.latLngPicker.latitude), String.valueOf(activity.latLngPicker.longitude), null, null, null, null, null, null, null, null, null);
                    }
                    else if(activity.company.getDeliveryZoneType().equals("ZIPCODE2")) {
                        deliveryZones = deliveryZoneService.findDeliveryZones(null, null, null, branch.getId(), null, null, null, null, null, null, null, null, null, null, null, activity.postCode);
                    }
                    else if(activity.company.getDeliveryZoneType().equals("CITYAREA")) {
                        deliveryZones = deliveryZoneService.findDeliveryZones(null, null, null, branch.getId(), null, null, null, activity.city != null ? activity.city.getCity() : null,
                                null, null, null, activity.area != null ? activity.area.getArea() : null, null, null, null, null);
                    }
                    else if(activity.company.getDeliveryZoneType().equals("ZIPCODE")) {
                        deliveryZones = deliveryZoneService.findDeliveryZones(null, null, null, branch.getId(), activity.postCode, null, null, null,
                                null, null, null, null, null, null, null, null);
                    }
                }
                catch (Exception e) {
                    // Any failure is printed and the empty list from above is returned, so
                    // onPostExecute falls back to the branch's stored zones.
                    e.printStackTrace();
                }
                return deliveryZones;
            }

            @Override
            protected void onPostExecute(Collection<DeliveryZone> deliveryZones) {
                DeliveryZone deliveryZone = null;
                if(deliveryZones != null) {
                    if(deliveryZones.size() > 0) {
                        // Radius types use the zone with the smallest radius. The comparison is
                        // strictly smaller, so ties keep the earlier zone. For example, radii 5, 3
                        // and 8 select the zone with radius 3. Other types take the first result.
                        if(activity.company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || activity.company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                            deliveryZone = (DeliveryZone) deliveryZones.toArray()[0];
                            BigDecimal radius = deliveryZone.getRadius();
                            for(DeliveryZone dz : deliveryZones) {
                                if(dz.getRadius().compareTo(radius) < 0) {
                                    radius = dz.getRadius();
                                    deliveryZone = dz;
                                }
                            }
                        }
                        else {
                            deliveryZone = (DeliveryZone) deliveryZones.toArray()[0];
                        }
                    }
                    else {
                        // With no zones returned, the first zone stored on the branch is used. If
                        // that is also absent, the fee and minimum views are left unchanged.
                        if(branch.getDeliveryZones() != null && branch.getDeliveryZones().size() > 0) {
                            deliveryZone = (DeliveryZone) branch.getDeliveryZones().toArray()[0];
                        }
                    }
                }
                else {
                    if(branch.getDeliveryZones() != null && branch.getDeliveryZones().size() > 0) {
                        deliveryZone = (DeliveryZone) branch.getDeliveryZones().toArray()[0];
                    }
                }

                if(deliveryZone != null) {
                    String fee = "";
                    BigDecimal deliveryFee = BigDecimal.ZERO;
                    deliveryFee = deliveryZone.getDeliveryFee();
                    // compareTo ignores scale, so both 0 and 0.00 display as FREE rather than a
                    // formatted zero amount.
                    if(deliveryFee.compareTo(BigDecimal.ZERO) == 0) {
                        fee = "FREE";
                    }
                    else {
                        fee = Util.convertStringCurrencyFomatter(activity, activity.company, deliveryFee);
                    }
                    tvDeliveryFee.setText(fee);

                    BigDecimal minimumDelivery = BigDecimal.ZERO;
                    minimumDelivery = deliveryZone.getMinimumDelivery();
                    String minOrder = Util.convertStringCurrencyFomatter(activity, activity.company, minimumDelivery);
                    tvMinOrder.setText(minOrder);
                    // Re-shows the minimum order row, which setStoreDetail may have hidden
                    // earlier.
                    lnMinOrder.setVisibility(View.VISIBLE);
                }
            }

        }.execute();
    }

    /**
     * Case-insensitive zip code match over the branch's zones. The loop does not stop at a hit, so
     * with duplicates the last matching zone wins, and null comes back when nothing matches.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String postCode) {
        DeliveryZone deliveryZone = null;

        for( DeliveryZone deliveryZone1 : branch.getDeliveryZones()) {
            if(deliveryZone1.getZipCode().toLowerCase().equals(postCode.toLowerCase())) {
                deliveryZone = deliveryZone1;
            }
        }
        return deliveryZone;
    }

    /**
     * Same approach as the postcode lookup, but both area and city must match case-insensitively,
     * and the last match is returned.
     */
    private DeliveryZone getDeliveryZone(Branch branch, String city, String area) {

        DeliveryZone deliveryZone = null;

        for( DeliveryZone deliveryZone1 : branch.getDeliveryZones()) {
            if(deliveryZone1.getArea().toLowerCase().equals(area.toLowerCase()) &&
                    deliveryZone1.getCity().toLowerCase().equals(city.toLowerCase())) {
                deliveryZone = deliveryZone1;
            }
        }
        return deliveryZone;
    }

    /**
     * Returns the formatted minimum order of the first zone whose first zip part equals firstPart,
     * ignoring case. A null first part counts as an empty string. With no match the result is a
     * formatted zero.
     */
    private String getMinDeliveryAmount(String firstPart, Collection<DeliveryZone> deliveryZones) {
        BigDecimal minimumDelivery = BigDecimal.ZERO;
        for (DeliveryZone deliveryZone : deliveryZones) {
            String postCode = deliveryZone.getFirstPartZipCode() != null ? deliveryZone.getFirstPartZipCode() : "";
            if (postCode.toLowerCase().equals(firstPart.toLowerCase())) {
                minimumDelivery = deliveryZone.getMinimumDelivery();
                break;
            }
        }
        return Util.convertStringCurrencyFomatter(activity, activity.company, minimumDelivery);
    }

    /**
     * Tries an exact match on both zip parts first, then falls back to the first zone matching
     * only the first part. A zero fee or no match at all gives FREE.
     */
    private String getDeliveryCharge(String firstPart, String secondPart, Collection<DeliveryZone> deliveryZones) {
        BigDecimal deliveryFee = BigDecimal.ZERO;
        String fee = "";
        boolean chk = false;

        for( DeliveryZone deliveryZone : deliveryZones) {
            String first = deliveryZone.getFirstPartZipCode() != null ? deliveryZone.getFirstPartZipCode() : "";
            String second = deliveryZone.getSecondPartZipCode() != null ? deliveryZone.getSecondPartZipCode() : "";
            if(first.toLowerCase().equals(firstPart.toLowerCase()) &&
                    second.toLowerCase().equals(secondPart.toLowerCase())) {
                deliveryFee = deliveryZone.getDeliveryFee();
                chk = true;
                break;
            }
        }

        if(!chk) {
            for(DeliveryZone deliveryZone : deliveryZones) {
                if(deliveryZone.getFirstPartZipCode().toLowerCase().equals(firstPart.toLowerCase())) {
                    deliveryFee = deliveryZone.getDeliveryFee();
                    break;
                }
            }
        }

        if(deliveryFee.compareTo(BigDecimal.ZERO) == 0) {
            fee = "FREE";
        }
        else {
            fee = Util.convertStringCurrencyFomatter(activity, activity.company, deliveryFee);
        }

        return fee;
    }

    /**
     * Removes the last three characters and then strips spaces, so a seven-character value with a
     * space before its final three characters keeps its first three. The input must have at least
     * three characters, or substring throws.
     */
    private String getOutCodeFromPostCode(String postCode) {
        String outCode = "";
        if( postCode == null || postCode.equals("")) return "";
        outCode = postCode.substring(0, postCode.length() - 3).replace(" ", "");
        return outCode;
    }

    private String getSecondPartCodeFromPostCode(String postCode) {
        String secondPartCode = "";
        if( postCode == null || postCode.equals("")) return "";
        // Spaces are stripped first, and then the first of the last three characters is taken.
        // For example, "SW1A 1AA" becomes "SW1A1AA" and yields "1". Inputs shorter than three
        // characters throw.
        secondPartCode = postCode.replace(" ", "");
        secondPartCode = secondPartCode.substring(secondPartCode.length() - 3, secondPartCode.length() - 2);
        return secondPartCode;
    }

    /**
     * Public so other code can refresh the basket bar. The badge shows the sum of item quantities,
     * not the number of lines, so two lines of 3 and 1 show 4. The price shows the cart's value
     * formatted for the company.
     */
    public void setBasket() {
        int amount = 0;
        for(OrderItem item : activity.shoppingCart.getItems())
        {
            amount += item.getQuantity();
        }
        tvAmountBasket.setText("" + amount);
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
    }

    /**
     * Binds every view field and sets up the pager and tab strip. It must run before any fill
     * method, and tabs must be added in the same order as the adapter's pages: menu, then reviews
     * when the branch has reviews, then info.
     */
    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);

        imgLogo = (ImageView) view.findViewById(R.id.img_picture);
        imgDelivery = (ImageView) view.findViewById(R.id.img_delivery);
        imgCollection = (ImageView) view.findViewById(R.id.img_collection);
        imgCard = (ImageView) view.findViewById(R.id.img_card);
        imgCash = (ImageView) view.findViewById(R.id.img_cash);
        viewPaymentMethod = (View) view.findViewById(R.id.view_paymentMethod);
        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvAddress = (TextView) view.findViewById(R.id.tv_address);
        tvDeliveryFee = (TextView) view.findViewById(R.id.tv_delivery_fee);
        tvMinOrder = (TextView) view.findViewById(R.id.tv_min_order);
        tvPostCode = (TextView) view.findViewById(R.id.tv_post_code);
        tvIsOpen = (TextView) view.findViewById(R.id.tv_is_open);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        imgBasket = (ImageView) view.findViewById(R.id.img_basket);

        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        lnOff = (LinearLayout) view.findViewById(R.id.ln_off);
        lnDeliveryFee = (LinearLayout) view.findViewById(R.id.ln_delivery_fee);
        lnMinOrder = (LinearLayout) view.findViewById(R.id.ln_min_order);
        lnReviews = (LinearLayout) view.findViewById(R.id.ln_reviews);
        ratingBar = (RatingBar) view.findViewById(R.id.rate_num_star);
        tvCountReviews = (TextView) view.findViewById(R.id.tv_count_reviews);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);

        // The child fragment manager makes the page fragments belong to this dialog rather than
        // the activity, so they go away with it.
        storeDialogAdapter = new StoreDialogAdapter(getChildFragmentManager());

        viewPage = (ViewPager) view.findViewById(R.id.pager);
        // With reviews there are three pages, and a limit of 2 keeps both other pages alive from
        // any position. Without reviews the limit of 1 does the same for two pages.
        if(branch != null && branch.getHasReviews()) {
            viewPage.setOffscreenPageLimit(2);
        }
        else {
            viewPage.setOffscreenPageLimit(1);
        }
        viewPage.setAdapter(storeDialogAdapter);
        viewPage.setCurrentItem(0);

        mTabHost = (FragmentTabHost) view.findViewById(R.id.tabs);
        // Tabs are registered with the plain Fragment class and no arguments. They act as headers
        // only, and the real content lives in the ViewPager.
        mTabHost.setup(getActivity(), getChildFragmentManager());
        mTabHost.addTab(mTabHost.newTabSpec("tab1").setIndicator(
                getTabIndicator(mTabHost.getContext(), activity.getResources().getString(R.string.store_menu).toUpperCase(), true)), Fragment.class, null);
        if(branch != null && branch.getHasReviews()) {
            mTabHost.addTab(mTabHost.newTabSpec("tab2").setIndicator(
                    getTabIndicator(mTabHost.getContext(), activity.getResources().getString(R.string.store_reviews).toUpperCase(), false)), Fragment.class, null);
        }
        mTabHost.addTab(mTabHost.newTabSpec("tab3").setIndicator(
                getTabIndicator(mTabHost.getContext(), activity.getResources().getString(R.string.store_info).toUpperCase(), false)), Fragment.class, null);

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab);
        // The chat button starts hidden, but its click listener stays wired to open the chat SDK's
        // activity if the button is shown.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });

        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
    }

    /**
     * Inflates one tab header, with yellow text when chk marks the selected tab and black
     * otherwise.
     */
    private View getTabIndicator(Context context, String title, boolean chk) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.textView);
        tv.setText(title);
        if(chk) {
            tv.setTextColor(activity.getResources().getColor(R.color.yellow));
        } else {
            tv.setTextColor(activity.getResources().getColor(R.color.black));
        }
        return view;
    }

    /**
     * Links pager and tabs in both directions: a swipe selects the matching tab, and a tab tap
     * moves the pager and recolours the headers. The two listeners do not loop, because each side
     * ignores a request for the position it already shows.
     */
    private void changePage() {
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

                // Every header is reset to black first, so only the current tab ends up yellow.
                // This relies on each tab header being inflated from tab_layout with a textView
                // id.
                for(int i = 0; i < mTabHost.getTabWidget().getChildCount(); i++) {
                    TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(i).findViewById(R.id.textView);
                    tv.setTextColor(activity.getResources().getColor(R.color.black));
                }

                TextView tv = (TextView) mTabHost.getTabWidget().getChildAt(mTabHost.getCurrentTab()).findViewById(R.id.textView);
                tv.setTextColor(activity.getResources().getColor(R.color.yellow));
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack) {
            this.dismiss();
        } else if (view == lnBasket) {
            // The basket dialog opens under this dialog's child fragment manager with the
            // activity's shared cart, so changes there affect the same cart this dialog sums in
            // setBasket.
            new BasketDialog(activity.shoppingCart).show(getChildFragmentManager(), "");
        }
    }

    /**
     * Returns the live static list itself, so callers see later additions and removals and can
     * change it.
     */
    public static List<StoreDialog> getInstances() {
        return instances;
    }

    /**
     * Supplies the pager's pages, and its order must match the tabs added in init. Page 1 is
     * reviews when the branch has reviews and info otherwise.
     */
    private class StoreDialogAdapter extends FragmentPagerAdapter {

        public StoreDialogAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            switch (i){
                case 0:
                    // The menu page gets the branch even when it is null after recreation.
                    return new FragmentMenuStore(branch, activity.company);
                case 1:
                    if(branch != null && branch.getHasReviews()) {
                        return new FragmentReviewStore(branch, activity.company, count, numberStar);
                    }
                    else {
                        return new FragmentInfoStore(branch, activity.company);
                    }
                case 2:
                    return new FragmentInfoStore(branch, activity.company);
            }
            // Reached only for positions outside getCount, which the pager never requests.
            return null;
        }

        @Override
        public int getCount() {
            // Three pages with reviews and two without. This count must agree with the number of
            // tabs added in init, or page and tab indexes drift apart.
            if(branch != null && branch.getHasReviews()) {
                return 3;
            }
            else {
                return 2;
            }
        }
    }
}
