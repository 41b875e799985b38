/*
 * Lets the user edit an item already in the shopping cart. It shows the product's photo, localized
 * name, description and price, the item's quantity and instructions, and one row per option with a
 * radio button or checkbox, preticking the options the item already holds. Choosing an option that
 * has its own option groups fetches that option on an AsyncTask and draws nested rows under its
 * group. Selections gather in arrOrderItemOptions (one slot per top-level group) and
 * arrOrderItemOptions2 (checkbox and nested picks), and message and messageChild hold unmet rules.
 * On update the item is rewritten and handed to MainActivity.updateBasket, sometimes after a
 * server check of the branch's services.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Option;
import com.selnenix.core.model.OptionGroup;
import com.selnenix.core.model.OrderItem;
import com.selnenix.core.model.OrderItemOption;
import com.selnenix.core.model.Product;
import com.selnenix.core.model.Service;
import com.selnenix.core.service.api.v1.OptionService;
import com.selnenix.core.service.api.v1.ServiceService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ordertiger.R;
import com.squareup.picasso.Picasso;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

/**
 * The selection state lives in fields shared by every listener that getlinearChild and
 * getlinearChild2 attach. Each tap mutates these fields in place, and onClick reads them only when
 * the update button is pressed, so the listeners must keep the arrays, lists and messages
 * consistent with what is ticked on screen.
 */
public class UpdateBasketDialog extends DialogFragment implements View.OnClickListener {

    private FrameLayout frTitle;
    private ImageView imgBack;
    private MainActivity activity;
    private ImageView imgProduct;
    private ImageView imgBasket;
    private TextView tvBasket;
    private LinearLayout lnBasket;
    private TextView tvAmountBasket;
    private TextView tvName;
    private TextView tvDesciptions;
    private TextView tvPrice;
    /**
     * Starts at 1, but init overwrites it with the cart item's quantity. The minus button can
     * lower it to 0, and the update button then removes the item instead of updating it.
     */
    private int quantity = 1;
    private TextView tvQuantity;
    private ImageView imgMinus;
    private ImageView imgPlus;
    private LinearLayout lnQuantity;
    private EditText edtInstructions;
    private LinearLayout lnContainer;
    private LinearLayout lnContainer2;
    private Button btnAddToCart;
    private Product product;
    /**
     * Replaced by the sorted list that createOrderItemOptions builds just before the item is
     * saved.
     */
    private Collection<OrderItemOption> orderItemOptions = new LinkedList<>();
    /**
     * Holds every checkbox pick and every nested pick, each an OrderItemOption with its option and
     * parent group, and with a parent option for nested picks. The contains/remove calls on it
     * depend on OrderItemOption.equals, because listeners always compare against a freshly built
     * object.
     */
    private Collection<OrderItemOption> arrOrderItemOptions2 = new LinkedList<>();
    /**
     * Tracks the same entries as arrOrderItemOptions2 as they are added. Nested radio listeners
     * read it to find and drop sibling picks of the same nested group.
     */
    private Collection<OrderItemOption> arrOrderItemOptionsChild = new LinkedList<>();
    /**
     * Set to true as soon as any top-level checkbox group is drawn. After that, radio handlers
     * treat an empty arrOrderItemOptions2 as an incomplete selection.
     */
    private boolean isArrOrderItemOptions2 = false;
    /**
     * Holds one slot per top-level option group, in the order of product.getOptionGroups(). A
     * radio group's slot stays null until an option is chosen. A checkbox group's slot gets a bare
     * OrderItemOption at build time so that the null scan passes.
     */
    private OrderItemOption[] arrOrderItemOptions;
    /**
     * Holds the most recently built selection. Every listener replaces it before use, so it is
     * only valid within a single click.
     */
    private OrderItemOption orderItemOption = new OrderItemOption();
    /**
     * Recomputed on each radio or checkbox tap: it is set true and then cleared if any group slot
     * is still null or if a checkbox group has no picks. onClick does not read it; the update
     * button relies on message and messageChild instead.
     */
    private boolean isChooseOption = false;
    private Collection<Option> options;
    /**
     * This is the cart entry being edited. It is mutated in place by addBasket, and its existing
     * options decide which rows start ticked.
     */
    private OrderItem orderItem;
    /**
     * Index of the item in activity.shoppingCart.getItems(). It is passed to updateBasket, and it
     * is used to find the item again when the quantity reaches 0.
     */
    private int position;
    /**
     * Holds one validation text per top-level group. An empty string means the group is satisfied,
     * and onClick shows the first non-empty entry as a toast.
     */
    private String[] message;
    /**
     * Holds the price of the chosen radio option for each top-level group. It starts at ZERO for
     * every group, so unselected groups add nothing.
     */
    private BigDecimal price2[];
    /**
     * Holds one vertical container per top-level group. Nested option rows fetched for that
     * group's chosen option are drawn in it, directly below the group's own rows.
     */
    private LinearLayout linears[];
    /**
     * Holds the number of ticked checkboxes for each top-level group. It is compared against the
     * group's minChoice and maxChoice after every tap.
     */
    private int numChoose[];
    private int numChooseChild[];
    /**
     * Set to the group index whose nested rows were most recently drawn; it starts at -1 when none
     * have been drawn.
     */
    private int positionOpition = -1;
    /**
     * Holds the "please choose" texts for nested groups. Each text ends with the top-level group
     * index, so that all texts belonging to one group can be found and dropped together. For
     * example, a nested group under top-level group 2 is stored as the prompt text followed by
     * "2".
     */
    private ArrayList<String> messageChild = new ArrayList<>();
    /**
     * A snapshot of messageChild. Loops iterate over this copy while removing from the live list,
     * which avoids a ConcurrentModificationException.
     */
    private ArrayList<String> messageChildCopy = new ArrayList<>();
    private Collection<Option> parentOptions;
    /**
     * Holds the product's base price. It stays ZERO when the product's own price is "0.00" and it
     * has option groups.
     */
    private BigDecimal price = BigDecimal.ZERO;
    /**
     * Holds the prices of ticked top-level checkbox options. Entries are added on tick and removed
     * one at a time on untick.
     */
    private Collection<BigDecimal> price3 = new LinkedList<>();
    /**
     * Holds the prices of ticked nested options. It is reset whenever a top-level radio choice
     * changes, because that choice also discards the nested rows.
     */
    private Collection<BigDecimal> price4 = new LinkedList<>();
    /**
     * True while a fetch was started by a tap and shows a progress dialog; false for fetches made
     * while preticking existing options.
     */
    private boolean isShowProcess = false;
    private ProgressDialog mProgressBar;
    /**
     * Holds the id of the last option whose nested groups were drawn, or -1 before any. Unticking
     * that same checkbox option clears the nested rows and their messages.
     */
    private int parentOptionIdCheckBox = -1;

    public UpdateBasketDialog() {
    }

    /**
     * init and getItem both dereference orderItem, so the dialog has to be created with this
     * constructor rather than the empty one.
     */
    public UpdateBasketDialog(OrderItem orderItem, int position) {
        this.orderItem = orderItem;
        this.position = position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the app's dialog theme. setStyle only takes effect when called before the dialog
        // is created, which is why it sits in onCreate.
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() returns null when the fragment is shown embedded rather than as a dialog, so
        // the window animation is set only when a dialog exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Resets the option list on every view creation so that a rebuilt view starts from an
        // empty list.
        options = new LinkedList<>();
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_add_item, container, false);
        // The order matters: init binds the views and copies the quantity and instructions,
        // setBasket fills the basket summary, and getItem then builds the product and option rows,
        // which need lnContainer from init.
        init(view);
        setBasket();
        getItem();
        return view;
    }

    /**
     * Hides the basket shortcut. It still fills in the total number of units and the cart value,
     * so the shortcut is ready if it is shown again.
     */
    private void setBasket() {
        lnBasket.setVisibility(View.GONE);
        // This local variable shadows the quantity field. It sums the units of every cart line;
        // for example, lines of 2 and 3 show "5".
        int quantity = 0;
        for (OrderItem orderItem : activity.shoppingCart.getItems()) {
            quantity += orderItem.getQuantity();
        }
        // Concatenating with "" converts the int to a String, so setText(CharSequence) is used
        // rather than the resource-id overload.
        tvAmountBasket.setText("" + quantity);
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
    }

    /**
     * Fills the product header and decides whether option groups are shown. A price of "0.00"
     * combined with option groups hides the price line and builds the groups. A priced product
     * with no groups gets a single synthetic option carrying the product price. A priced product
     * with groups shows both.
     */
    private void getItem() {
        product = orderItem.getProduct();
        // The photo is shown only for a non-empty URL. Picasso scales it to fit the view with a
        // center crop and uses no_image both as the placeholder and when loading fails.
        if (product.getProductPhotoUrl() != null && product.getProductPhotoUrl() != null) {
            String url = product.getProductPhotoUrl();
            if (!url.isEmpty() && url.length() > 0) {
                imgProduct.setVisibility(View.VISIBLE);
                Picasso.with(activity).load(url).fit().centerCrop().placeholder(R.drawable.no_image).error(R.drawable.no_image).into(imgProduct);
            } else {
                imgProduct.setVisibility(View.GONE);
            }
        } else {
            imgProduct.setVisibility(View.GONE);
        }

        // intLanguage selects the localized fields: 2 uses the *2 fields, 3 uses the *3 fields,
        // and any other value uses name1 and description. The description view is hidden when the
        // chosen text is null or empty.
        if (activity.intLanguage == 2) {
            tvName.setText("" + product.getName2());
            if (product.getDescription2() != null && !product.getDescription2().equals("")) {
                tvDesciptions.setText("" + product.getDescription2());
            } else {
                tvDesciptions.setVisibility(View.GONE);
            }
        } else if (activity.intLanguage == 3) {
            tvName.setText("" + product.getName3());
            if (product.getDescription3() != null && !product.getDescription3().equals("")) {
                tvDesciptions.setText("" + product.getDescription3());
            } else {
                tvDesciptions.setVisibility(View.GONE);
            }
        } else {
            tvName.setText("" + product.getName1());
            if (product.getDescription() != null && !product.getDescription().equals("")) {
                tvDesciptions.setText("" + product.getDescription());
            } else {
                tvDesciptions.setVisibility(View.GONE);
            }
        }

        tvQuantity.setText("" + quantity);
        if (product.getOptionGroups() != null) {
            // The price counts as zero only when its string form is exactly "0.00". If it does and
            // the product has groups, the price line is hidden and the base price stays ZERO.
            if (String.valueOf(product.getPrice()).equals("0.00") && product.getOptionGroups().size() > 0) {
                tvPrice.setVisibility(View.GONE);
                lnContainer.setVisibility(View.VISIBLE);
                getlinearChild(product);
            } else {
                tvPrice.setVisibility(View.VISIBLE);
                tvPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, product.getPrice()));
                // Stores the product price as the base amount for all later price sums.
                price = product.getPrice();
                // With no option groups there is nothing to pick, so the item is marked complete
                // and both option containers are hidden.
                if (product.getOptionGroups().size() < 1) {
                    isChooseOption = true;
                    tvPrice.setVisibility(View.VISIBLE);
                    lnContainer.setVisibility(View.GONE);
                    lnContainer2.setVisibility(View.GONE);
                    // Wraps the product price in a stand-alone option held in orderItemOption. The
                    // empty array makes createOrderItemOptions contribute no top-level options.
                    orderItemOption = new OrderItemOption();
                    Option option = new Option();
                    option.setPrice(product.getPrice());
                    orderItemOption.setOption(option);
                    arrOrderItemOptions = new OrderItemOption[]{};
                } else {
                    tvPrice.setVisibility(View.VISIBLE);
                    lnContainer.setVisibility(View.VISIBLE);
                    lnContainer2.setVisibility(View.GONE);
                    getlinearChild(product);
                }
            }
        } else {
            // Covers products with no option-group collection at all. Only the price line is set,
            // and the option arrays stay null, which onClick and createOrderItemOptions check for.
            if (String.valueOf(product.getPrice()).equals("0.00")) {
                tvPrice.setVisibility(View.GONE);
            } else {
                tvPrice.setVisibility(View.VISIBLE);
                tvPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, product.getPrice()));
            }
        }
    }

    /**
     * Draws the nested option groups of a fetched option into linears[position]. Each nested group
     * gets a title, a "please choose" message tagged with position, and one row per option, with a
     * radio button when maxChoice is 1 and minChoice is not 0 and a checkbox otherwise. Nested
     * picks go into arrOrderItemOptions2 with this option as their parent, and their prices go
     * into price4.
     */
    private void getlinearChild2(Option option, OptionGroup parentOptionGroup, int position) {
        // Sized to the nested group count and reset on every redraw. It is zero-filled for each
        // group below.
        numChooseChild = new int[option.getOptionGroups().size()];
        for (int i = 0; i < option.getOptionGroups().size(); i++) {
            // Collections have no index access, so each group is taken from a fresh toArray() at
            // position i.
            OptionGroup optionGroup = (OptionGroup) option.getOptionGroups().toArray()[i];
            Collection<Option> listOption = optionGroup.getOptions();

            LinearLayout.LayoutParams lnContainersChild = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayoutContainer = new LinearLayout(activity);
            linearLayoutContainer.setLayoutParams(lnContainersChild);

            LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tvTitle = new TextView(activity);
            tvTitle.setLayoutParams(paramsTitle);
            if (activity.intLanguage == 2) {
                tvTitle.setText(activity.getResources().getString(R.string.choose) + " " + optionGroup.getName2());
            } else if (activity.intLanguage == 3) {
                tvTitle.setText(activity.getResources().getString(R.string.choose) + " " + optionGroup.getName3());
            } else {
                tvTitle.setText(activity.getResources().getString(R.string.choose) + " " + optionGroup.getName1());
            }
            tvTitle.setTextSize(16);
            tvTitle.setPadding(30, 10, 10, 10);
            tvTitle.setTextColor(activity.getResources().getColor(R.color.nameOption));
            tvTitle.setBackgroundColor(activity.getResources().getColor(R.color.bg_basket));
            linearLayoutContainer.addView(tvTitle);

            // The title goes into the top-level group's container, so the nested rows appear under
            // the group whose option opened them.
            linears[position].addView(linearLayoutContainer);

            // Child messages end with the index of their parent option group
            messageChildCopy = new ArrayList<>(messageChild);
            // Stale messages for this top-level group are cleared only while drawing the first
            // nested group. That way, messages added for later nested groups of the same option in
            // this call are kept. A message tagged "...2" is dropped when position is 2.
            for (int l = 0; l < parentOptionGroup.getOptions().size(); l++) {
                if (((OptionGroup) option.getOptionGroups().toArray()[0]).getId().toString().equals(optionGroup.getId().toString())) {
                    for (int k = 0; k < messageChildCopy.size(); k++) {
                        String ch = messageChildCopy.get(k);
                        String oq = ch.substring(ch.length() - 1, ch.length());
                        if (oq.equals(String.valueOf(position))) {
                            messageChild.remove(ch);
                        }
                    }
                }
            }
            // Adds this nested group's prompt with the top-level index appended, unless it is
            // already present. A tick below removes it again.
            if (activity.intLanguage == 2) {
                if (!messageChild.contains(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName2() + position)) {
                    messageChild.add(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName2() + position);
                }
            } else if (activity.intLanguage == 3) {
                if (!messageChild.contains(getResources().getString(R.string.please_choose) + " " + optionGroup.getName3() + position)) {
                    messageChild.add(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName3() + position);
                }
            } else {
                if (!messageChild.contains(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName1() + position)) {
                    messageChild.add(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName1() + position);
                }
            }

            // Each nested group's rows share one radios list and one checkBoxes list. Listeners
            // capture these lists, so unticking stays within the group.
            numChooseChild[i] = 0;
            Collection<RadioButton> radios = new LinkedList<>();
            Collection<CheckBox> checkBoxes = new LinkedList<>();
            int j = 0;
            while (j < listOption.size()) {
                Option option1 = (Option) listOption.toArray()[j];
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(30, 10, 10, 10);
                LinearLayout mLinearLayout = new LinearLayout(activity);
                mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                mLinearLayout.setLayoutParams(params);
                // The row id and the radio id are both j. A click on either view therefore maps to
                // the same radio through v.getId().
                mLinearLayout.setId(j);

                int ONE_DP = Util.dpAsPixels(activity, 1);

                LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
                LinearLayout.LayoutParams paramsTextView1 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f);
                LinearLayout.LayoutParams paramsRadio = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ONE_DP);

                paramsTextView1.setMargins(10, 0, 0, 0);
                paramsLine.setMargins(10, 0, 10, 0);

                TextView tvName = new TextView(activity);
                tvName.setLayoutParams(paramsTextView);
                if (activity.intLanguage == 2) {
                    tvName.setText("" + option1.getName2());
                } else if (activity.intLanguage == 3) {
                    tvName.setText("" + option1.getName3());
                } else {
                    tvName.setText("" + option1.getName1());
                }
                tvName.setTextSize(14);
                tvName.setTextColor(activity.getResources().getColor(R.color.black));
                tvName.setPadding(0, 0, 0, 5);

                // Right-aligns option names when the default locale's display language is Arabic.
                if (Locale.getDefault().getDisplayLanguage().equals("العربية")) {
                    tvName.setGravity(Gravity.END);
                }
                TextView tvPrice = new TextView(activity);
                tvPrice.setLayoutParams(paramsTextView1);
                // The price column stays blank for free options.
                if (!String.valueOf(option1.getPrice()).equals("0.00")) {
                    tvPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, option1.getPrice()));
                }
                tvPrice.setTextSize(14);
                tvPrice.setTextColor(activity.getResources().getColor(R.color.green));
                tvPrice.setGravity(Gravity.END);
                Option finalOption = option1;
                // A group allowing exactly one choice that is also required gets radio buttons.
                // Every other combination, including optional single-choice groups, gets
                // checkboxes.
                if (optionGroup.getMaxChoice() == 1 && optionGroup.getMinChoice() != 0) {
                    RadioButton radioButton = new AppCompatRadioButton(activity);
                    radioButton.setLayoutParams(paramsRadio);
                    // This id is what both click listeners compare against to find the tapped
                    // radio.
                    radioButton.setId(j);
                    radios.add(radioButton);
                    mLinearLayout.addView(tvName);
                    mLinearLayout.addView(tvPrice);
                    mLinearLayout.addView(radioButton);
                    // Pre-ticks the radio when the cart item already holds this option, matching
                    // by id string. It also records the pick as a nested child of option and
                    // clears the group's prompt so the update button is not blocked.
                    for (OrderItemOption oio : orderItem.getOrderItemOptions()) {
                        if (finalOption.getId().toString().equals(oio.getOption().getId().toString())) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(finalOption);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            radioButton.setChecked(true);
                            if (activity.intLanguage == 2) {
                                messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName2() + position);
                            } else if (activity.intLanguage == 3) {
                                messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName3() + position);
                            } else {
                                messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName1() + position);
                            }

                            // The preticked option's price is added to price4 even when it is
                            // zero.
                            price4.add(finalOption.getPrice());
                            if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                orderItemOption.setParentOption(option);
                                arrOrderItemOptions2.add(orderItemOption);
                                arrOrderItemOptionsChild.add(orderItemOption);
                            }
                        }
                    }
                    // Ticks the tapped radio and adds its pick. The loop unticks the other radios
                    // and removes from arrOrderItemOptions2 every child entry whose option belongs
                    // to this group but is not the chosen one, so only one nested pick per group
                    // remains.
                    radioButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int n = v.getId();
                            UpdateBasketDialog.this.orderItemOption = new OrderItemOption();
                            UpdateBasketDialog.this.orderItemOption.setOption(finalOption);
                            UpdateBasketDialog.this.orderItemOption.setParentOptionGroup(parentOptionGroup);
                            // The radios are visited in creation order. Only the one whose id
                            // equals the tapped view's id is ticked.
                            for (int i = 0; i < radios.size(); i++) {
                                RadioButton radioButton1 = (RadioButton) radios.toArray()[i];
                                if (radioButton1.getId() == n) {
                                    radioButton1.setChecked(true);
                                    if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                        BigDecimal aPrice = price;
                                        for (BigDecimal bigDecimal : price2) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                        for (BigDecimal bigDecimal : price3) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                        for (BigDecimal bigDecimal : price4) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                    }
                                    // The parent option is set only when the pick is new, just
                                    // before the pick is stored in both lists.
                                    if (!UpdateBasketDialog.this.arrOrderItemOptions2.contains(UpdateBasketDialog.this.orderItemOption)) {
                                        UpdateBasketDialog.this.orderItemOption.setParentOption(option);
                                        UpdateBasketDialog.this.arrOrderItemOptions2.add(orderItemOption);
                                        UpdateBasketDialog.this.arrOrderItemOptionsChild.add(orderItemOption);
                                    }
                                    if (activity.intLanguage == 2) {
                                        messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName2() + position);
                                    } else if (activity.intLanguage == 3) {
                                        messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName3() + position);
                                    } else {
                                        messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName1() + position);
                                    }
                                } else {
                                    // For each other radio in the group, every option of the group
                                    // except the chosen one is looked up in
                                    // arrOrderItemOptionsChild, and any match is removed from
                                    // arrOrderItemOptions2.
                                    radioButton1.setChecked(false);
                                    // arrOrderItemOptionsChild is only read here and is never
                                    // changed, so iterating over it while removing from
                                    // arrOrderItemOptions2 is allowed.
                                    for (Option opt : listOption) {
                                        if (!opt.getId().toString().equals(finalOption.getId().toString())) {
                                            for (OrderItemOption items : arrOrderItemOptionsChild) {
                                                if (items.getOption().getId().toString().equals(opt.getId().toString())) {
                                                    arrOrderItemOptions2.remove(items);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                    // Repeats the radio listener for taps on the row, which shares the radio's id
                    // j, so the whole row is clickable.
                    mLinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int id = v.getId();
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(finalOption);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            for (int i = 0; i < radios.size(); i++) {
                                RadioButton radioButton1 = (RadioButton) radios.toArray()[i];
                                if (radioButton1.getId() == id) {
                                    radioButton1.setChecked(true);
                                    if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                        BigDecimal aPrice = price;
                                        for (BigDecimal bigDecimal : price2) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                        for (BigDecimal bigDecimal : price3) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                        for (BigDecimal bigDecimal : price4) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                    }
                                    if (!UpdateBasketDialog.this.arrOrderItemOptions2.contains(UpdateBasketDialog.this.orderItemOption)) {
                                        UpdateBasketDialog.this.orderItemOption.setParentOption(option);
                                        UpdateBasketDialog.this.arrOrderItemOptions2.add(UpdateBasketDialog.this.orderItemOption);
                                        UpdateBasketDialog.this.arrOrderItemOptionsChild.add(UpdateBasketDialog.this.orderItemOption);
                                    }
                                    if (activity.intLanguage == 2) {
                                        messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName2() + position);
                                    } else if (activity.intLanguage == 3) {
                                        messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName3() + position);
                                    } else {
                                        messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName1() + position);
                                    }
                                } else {
                                    radioButton1.setChecked(false);
                                    for (Option opt : listOption) {
                                        if (!opt.getId().toString().equals(finalOption.getId().toString())) {
                                            for (OrderItemOption items : arrOrderItemOptionsChild) {
                                                if (items.getOption().getId().toString().equals(opt.getId().toString())) {
                                                    arrOrderItemOptions2.remove(items);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                } else {
                    // Optional or multi-choice nested groups use checkboxes and place no minimum
                    // or maximum on their picks.
                    CheckBox checkBox = new AppCompatCheckBox(activity);
                    checkBox.setLayoutParams(paramsRadio);
                    checkBoxes.add(checkBox);
                    mLinearLayout.addView(tvName);
                    mLinearLayout.addView(tvPrice);
                    mLinearLayout.addView(checkBox);
                    // Pre-ticks the checkbox when the cart item holds this option. Like the radio
                    // case, it stores the pick with option as parent and adds its price to price4.
                    for (OrderItemOption oio : orderItem.getOrderItemOptions()) {
                        if (finalOption.getId().toString().equals(oio.getOption().getId().toString())) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(finalOption);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            checkBox.setChecked(true);
                            price4.add(finalOption.getPrice());
                            if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                orderItemOption.setParentOption(option);
                                arrOrderItemOptions2.add(orderItemOption);
                                arrOrderItemOptionsChild.add(orderItemOption);
                            }
                        }
                    }
                    // The prompt is removed right after each checkbox row is drawn, so a nested
                    // checkbox group never blocks the update button.
                    if (activity.intLanguage == 2) {
                        messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName2() + position);
                    } else if (activity.intLanguage == 3) {
                        messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName3() + position);
                    } else {
                        messageChild.remove(activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName1() + position);
                    }
                    // The row's own click toggles the checkbox by hand, so the checkbox's current
                    // state is the state before the tap. Checked means the pick is removed and its
                    // price dropped from price4; unchecked means the pick is added and a non-zero
                    // price is added to price4.
                    mLinearLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(finalOption);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            int id = v.getId();
                            // The pick being removed is a new object. remove therefore finds the
                            // stored entry only through OrderItemOption.equals.
                            if (checkBox.isChecked()) {
                                checkBox.setChecked(false);
                                arrOrderItemOptions2.remove(orderItemOption);
                                arrOrderItemOptionsChild.remove(orderItemOption);
                                if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                    price4.remove(finalOption.getPrice());
                                    BigDecimal aPrice = price;
                                    for (BigDecimal bigDecimal : price2) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                    for (BigDecimal bigDecimal : price3) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                    for (BigDecimal bigDecimal : price4) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                }
                            } else {
                                checkBox.setChecked(true);
                                if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                    orderItemOption.setParentOption(option);
                                    arrOrderItemOptions2.add(orderItemOption);
                                    arrOrderItemOptionsChild.add(orderItemOption);
                                }

                                if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                    price4.add(finalOption.getPrice());
                                    BigDecimal aPrice = price;
                                    for (BigDecimal bigDecimal : price2) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                    for (BigDecimal bigDecimal : price3) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                    for (BigDecimal bigDecimal : price4) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                }
                            }
                        }
                    });
                    // A CompoundButton toggles itself before its OnClickListener runs. Here
                    // isChecked() therefore already gives the new state, the opposite of the row
                    // listener above.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(finalOption);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            // The tap has just ticked the box. The pick is stored with option as
                            // parent, and a non-zero price is added to price4.
                            if (checkBox.isChecked()) {
                                checkBox.setChecked(true);
                                if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                    orderItemOption.setParentOption(option);
                                    arrOrderItemOptions2.add(orderItemOption);
                                    arrOrderItemOptionsChild.add(orderItemOption);
                                }

                                if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                    price4.add(finalOption.getPrice());
                                    BigDecimal aPrice = price;
                                    for (BigDecimal bigDecimal : price2) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                    for (BigDecimal bigDecimal : price3) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                    for (BigDecimal bigDecimal : price4) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                }
                            } else {
                                checkBox.setChecked(false);
                                // The tap has just unticked the box. The pick and its price are
                                // removed. BigDecimal.equals compares scale, so 1.50 matches 1.50
                                // but not 1.5.
                                arrOrderItemOptions2.remove(UpdateBasketDialog.this.orderItemOption);
                                arrOrderItemOptionsChild.remove(UpdateBasketDialog.this.orderItemOption);
                                if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                    price4.remove(finalOption.getPrice());
                                    BigDecimal aPrice = price;
                                    for (BigDecimal bigDecimal : price2) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                    for (BigDecimal bigDecimal : price3) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                    for (BigDecimal bigDecimal : price4) {
                                        aPrice = aPrice.add(bigDecimal);
                                    }
                                }
                            }
                        }
                    });

                }

                View line = new View(activity);
                line.setLayoutParams(paramsLine);
                line.setBackgroundColor(activity.getResources().getColor(R.color.layout_transparent));

                // Rows are appended to the top-level group's container after that group's title,
                // each followed by a one-dp divider.
                linears[position].addView(mLinearLayout);
                linears[position].addView(line);

                j += 1;
            }

        }
    }

    /**
     * Builds the top-level option groups into lnContainer. Each group gets a title, a "please
     * choose" message, a row per option and an empty container for nested rows. Options already on
     * the cart item are preticked, and each tap updates the shared arrays, prices and messages.
     * Choosing an option with nested groups triggers findOptionById.
     */
    private void getlinearChild(Product mProduct) {
        // Without a product or its group collection nothing can be drawn. A toast is shown and the
        // arrays stay unallocated.
        if (mProduct == null || mProduct.getOptionGroups() == null) {
            Toast.makeText(getContext(), "Cannot init data, please try it later.", Toast.LENGTH_SHORT).show();
            return;
        }
        // All five arrays share one index: the group's position in product.getOptionGroups(). For
        // example, three groups give arrays of length 3.
        arrOrderItemOptions = new OrderItemOption[mProduct.getOptionGroups().size()];
        message = new String[mProduct.getOptionGroups().size()];
        numChoose = new int[mProduct.getOptionGroups().size()];
        price2 = new BigDecimal[mProduct.getOptionGroups().size()];
        linears = new LinearLayout[mProduct.getOptionGroups().size()];
        for (int i = 0; i < mProduct.getOptionGroups().size(); i++) {
            // Set to zero up front so that the price sums can add every slot without null checks.
            price2[i] = BigDecimal.ZERO;

            OptionGroup optionGroup = (OptionGroup) mProduct.getOptionGroups().toArray()[i];
            // This field is overwritten for each group and read by the row loop below. The radio
            // listeners reset it to the same group's options.
            parentOptions = optionGroup.getOptions();
            final OptionGroup parentOptionGroup = optionGroup;

            LinearLayout.LayoutParams lnContainers = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // This container starts empty. findOptionById later fills it with nested rows or
            // clears it.
            linears[i] = new LinearLayout(activity);
            linears[i].setOrientation(LinearLayout.VERTICAL);
            linears[i].setLayoutParams(lnContainers);

            LinearLayout.LayoutParams lnContainerTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout linearLayoutContainer = new LinearLayout(activity);
            linearLayoutContainer.setLayoutParams(lnContainerTitle);

            LinearLayout.LayoutParams paramsTitle = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tvTitle = new TextView(activity);
            tvTitle.setLayoutParams(paramsTitle);
            tvTitle.setAllCaps(true);
            if (activity.intLanguage == 2) {
                tvTitle.setText(activity.getResources().getString(R.string.choose) + " " + optionGroup.getName2());
            } else if (activity.intLanguage == 3) {
                tvTitle.setText(activity.getResources().getString(R.string.choose) + " " + optionGroup.getName3());
            } else {
                tvTitle.setText(activity.getResources().getString(R.string.choose) + " " + optionGroup.getName1());
            }
            tvTitle.setTextSize(18);
            tvTitle.setPadding(10, 20, 10, 10);
            tvTitle.setTextColor(activity.getResources().getColor(R.color.colorPrimary2));
            linearLayoutContainer.setBackgroundColor(activity.getResources().getColor(R.color.bg_basket));

            // Every group starts with its prompt. It stays until a pick is made, or until
            // minChoice is 0 for a checkbox group.
            if (activity.intLanguage == 2) {
                message[i] = activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName2();
            } else if (activity.intLanguage == 3) {
                message[i] = activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName3();
            } else {
                message[i] = activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName1();
            }
            int n = i;
            numChoose[n] = 0;

            linearLayoutContainer.addView(tvTitle);
            lnContainer.addView(linearLayoutContainer);

            Collection<RadioButton> radios = new LinkedList<>();
            Collection<CheckBox> checkBoxes = new LinkedList<>();

            // A group with no option collection gets a title only.
            if (parentOptions != null) {
                for (int j = 0; j < parentOptions.size(); j++) {
                    Option option = (Option) parentOptions.toArray()[j];
                    final Option finalOption = option;

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 10, 10, 10);
                    LinearLayout mLinearLayout = new LinearLayout(activity);
                    mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                    mLinearLayout.setLayoutParams(params);
                    mLinearLayout.setBackgroundColor(activity.getResources().getColor(R.color.white));
                    // Row ids restart at 0 in every group. Listeners only compare ids inside the
                    // group's own radios list, so reused ids do not clash.
                    mLinearLayout.setId(j);

                    int ONE_DP = Util.dpAsPixels(activity, 1);

                    LinearLayout.LayoutParams paramsTextView = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
                    LinearLayout.LayoutParams paramsTextView1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f);
                    LinearLayout.LayoutParams paramsRadio = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams paramsLine = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ONE_DP);

                    paramsTextView1.setMargins(10, 0, 10, 0);
                    paramsLine.setMargins(10, 0, 10, 0);

                    TextView tvName = new TextView(activity);
                    tvName.setLayoutParams(paramsTextView);
                    tvName.setPadding(0, 0, 0, 5);
                    if (activity.intLanguage == 2) {
                        tvName.setText("" + option.getName2());
                    } else if (activity.intLanguage == 3) {
                        tvName.setText("" + option.getName3());
                    } else {
                        tvName.setText("" + option.getName1());
                    }
                    tvName.setTextSize(16);
                    tvName.setTextColor(activity.getResources().getColor(R.color.black));

                    if (Locale.getDefault().getDisplayLanguage().equals("العربية")) {
                        tvName.setGravity(Gravity.END);
                    }

                    TextView tvPrice = new TextView(activity);
                    tvPrice.setLayoutParams(paramsTextView1);
                    if (!String.valueOf(option.getPrice()).equals("0.00")) {
                        tvPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, option.getPrice()));
                    }
                    tvPrice.setTextSize(16);
                    tvPrice.setTextColor(activity.getResources().getColor(R.color.green));
                    tvPrice.setGravity(Gravity.END);
                    // This is the same rule as for nested groups: a required single choice gets
                    // radios and everything else gets checkboxes.
                    if (optionGroup.getMaxChoice() == 1 && optionGroup.getMinChoice() != 0) {
                        RadioButton radioButton = new RadioButton(activity);
                        radioButton.setLayoutParams(paramsRadio);
                        radioButton.setId(j);
                        radios.add(radioButton);
                        mLinearLayout.addView(tvName);
                        mLinearLayout.addView(tvPrice);
                        mLinearLayout.addView(radioButton);
                        if (optionGroup.getMinChoice() == 0) {
                            message[i] = "";
                            arrOrderItemOptions[i] = new OrderItemOption();
                        }
                        // The first option whose id matches an option on the cart item is
                        // preticked. Its pick fills the group's slot, its price goes into
                        // price2[i] and its prompt is cleared. The break stops after one match,
                        // since a radio group holds one choice.
                        for (OrderItemOption oio : orderItem.getOrderItemOptions()) {
                            if (option.getId().toString().equals(oio.getOption().getId().toString())) {
                                radioButton.setChecked(true);
                                orderItemOption = new OrderItemOption();
                                orderItemOption.setOption(finalOption);
                                orderItemOption.setParentOptionGroup(parentOptionGroup);
                                arrOrderItemOptions[i] = orderItemOption;
                                isChooseOption = true;
                                message[i] = "";
                                price2[i] = finalOption.getPrice();

                                // The pick is complete only if no group slot is null. While the
                                // groups are first being built, later groups have not been filled
                                // yet, so the flag can still be false here.
                                for (OrderItemOption optionChoose : arrOrderItemOptions) {
                                    if (optionChoose == null) {
                                        isChooseOption = false;
                                        break;
                                    }
                                }
                                // Once a checkbox group exists, an empty arrOrderItemOptions2 also
                                // counts as incomplete.
                                if (arrOrderItemOptions2.size() < 1 && isArrOrderItemOptions2 == true) {
                                    isChooseOption = false;
                                }

                                parentOptions = ((OptionGroup) mProduct.getOptionGroups().toArray()[i]).getOptions();
                                // An option without nested groups clears the group's container. An
                                // option with nested groups has them fetched quietly, with no
                                // progress dialog, so the nested rows appear preticked once the
                                // fetch returns.
                                if (!finalOption.getHasOptionGroups()) {
                                    linears[i].removeAllViews();
                                } else {
                                    isShowProcess = false;
                                    findOptionById(finalOption.getId(), parentOptionGroup, i, true);
                                }
                                break;
                            }
                        }

                        // Copies i and j into final locals so that the anonymous listeners can
                        // capture them.
                        final int finalJ = j;
                        final int finalI = i;
                        // Selecting a radio ticks it, unticks the others and stores the pick in
                        // the group's slot. It then drops the group's nested messages and nested
                        // picks, and either fetches the new option's nested groups or clears the
                        // container. The price2 slot is updated only for non-zero prices.
                        radioButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                System.out.println("ID = " + finalJ);
                                int n = v.getId();
                                for (int i = 0; i < radios.size(); i++) {
                                    RadioButton radioButton1 = (RadioButton) radios.toArray()[i];
                                    if (radioButton1.getId() == n) {
                                        radioButton1.setChecked(true);
                                        // Nested prices are discarded because the nested rows
                                        // under this group are about to be removed or redrawn.
                                        price4 = new LinkedList<>();
                                        if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                            price2[finalI] = finalOption.getPrice();
                                            BigDecimal aPrice = price;
                                            for (BigDecimal bigDecimal : price2) {
                                                aPrice = aPrice.add(bigDecimal);
                                            }
                                            for (BigDecimal bigDecimal : price3) {
                                                aPrice = aPrice.add(bigDecimal);
                                            }
                                        }

                                        UpdateBasketDialog.this.orderItemOption = new OrderItemOption();
                                        UpdateBasketDialog.this.orderItemOption.setOption(finalOption);
                                        UpdateBasketDialog.this.orderItemOption.setParentOptionGroup(parentOptionGroup);
                                        // Putting the pick in slot finalI both completes the group
                                        // and clears its prompt below.
                                        arrOrderItemOptions[finalI] = orderItemOption;
                                        isChooseOption = true;
                                        message[finalI] = "";

                                        // The same completeness check as at build time: any group
                                        // still without a pick keeps the flag false.
                                        for (OrderItemOption optionChoose : arrOrderItemOptions) {
                                            if (optionChoose == null) {
                                                isChooseOption = false;
                                                break;
                                            }
                                        }
                                        if (arrOrderItemOptions2.size() < 1 && isArrOrderItemOptions2 == true) {
                                            isChooseOption = false;
                                        }

                                    } else {
                                        radioButton1.setChecked(false);
                                    }
                                }
                                OptionGroup optionGroup1 = (OptionGroup) mProduct.getOptionGroups().toArray()[finalI];
                                parentOptions = optionGroup1.getOptions();
                                // Drops every nested prompt tagged with this group's index. For
                                // example, with finalI 1, "…Sauce1" goes and "…Size0" stays.
                                messageChildCopy = new ArrayList<>(messageChild);
                                for (int k = 0; k < messageChildCopy.size(); k++) {
                                    String ch = messageChildCopy.get(k);
                                    String oq = ch.substring(ch.length() - 1, ch.length());
                                    if (oq.equals(String.valueOf(finalI))) {
                                        messageChild.remove(ch);
                                    }
                                }
                                // Removes the nested picks recorded under this group before the
                                // new choice redraws them.
                                removeChildOptions(parentOptionGroup);
                                // A choice with nested groups shows a non-cancelable progress
                                // dialog, which findOptionById closes when its fetch ends.
                                if (finalOption.getHasOptionGroups()) {
                                    isShowProcess = true;
                                    mProgressBar = new ProgressDialog(getActivity());
                                    mProgressBar.setCancelable(false);
                                    mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
                                    mProgressBar.show();
                                    findOptionById(finalOption.getId(), parentOptionGroup, finalI, true);
                                } else {
                                    linears[finalI].removeAllViews();
                                }
                            }
                        });

                        // Repeats the radio listener for taps on the row, which shares the radio's
                        // id j.
                        mLinearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                int n = v.getId();
                                for (int i = 0; i < radios.size(); i++) {
                                    RadioButton radioButton1 = (RadioButton) radios.toArray()[i];
                                    if (radioButton1.getId() == n) {
                                        radioButton1.setChecked(true);
                                        price4 = new LinkedList<>();
                                        if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                            price2[finalI] = finalOption.getPrice();
                                            BigDecimal aPrice = price;
                                            for (BigDecimal bigDecimal : price2) {
                                                aPrice = aPrice.add(bigDecimal);
                                            }
                                            for (BigDecimal bigDecimal : price3) {
                                                aPrice = aPrice.add(bigDecimal);
                                            }
                                        }
                                        UpdateBasketDialog.this.orderItemOption = new OrderItemOption();
                                        UpdateBasketDialog.this.orderItemOption.setOption(finalOption);
                                        UpdateBasketDialog.this.orderItemOption.setParentOptionGroup(parentOptionGroup);
                                        arrOrderItemOptions[finalI] = orderItemOption;
                                        isChooseOption = true;
                                        message[finalI] = "";

                                        for (OrderItemOption optionChoose : arrOrderItemOptions) {
                                            if (optionChoose == null) {
                                                isChooseOption = false;
                                                break;
                                            }
                                        }
                                        if (arrOrderItemOptions2.size() < 1 && isArrOrderItemOptions2 == true) {
                                            isChooseOption = false;
                                        }

                                    } else {
                                        radioButton1.setChecked(false);
                                    }
                                }
                                OptionGroup optionGroup1 = (OptionGroup) mProduct.getOptionGroups().toArray()[finalI];
                                parentOptions = optionGroup1.getOptions();
                                messageChildCopy = new ArrayList<>(messageChild);
                                for (int k = 0; k < messageChildCopy.size(); k++) {
                                    String ch = messageChildCopy.get(k);
                                    String oq = ch.substring(ch.length() - 1, ch.length());
                                    if (oq.equals(String.valueOf(finalI))) {
                                        messageChild.remove(ch);
                                    }
                                }
                                removeChildOptions(parentOptionGroup);
                                if (finalOption.getHasOptionGroups()) {
                                    isShowProcess = true;
                                    mProgressBar = new ProgressDialog(getActivity());
                                    mProgressBar.setCancelable(false);
                                    mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
                                    mProgressBar.show();
                                    findOptionById(finalOption.getId(), parentOptionGroup, finalI, true);
                                } else {
                                    linears[finalI].removeAllViews();
                                }
                            }
                        });
                    } else {
                        int maxChoose = optionGroup.getMaxChoice();
                        final int minChoose = optionGroup.getMinChoice();
                        // The placeholder keeps this checkbox group's slot non-null. The checkbox
                        // picks themselves go into arrOrderItemOptions2.
                        arrOrderItemOptions[i] = new OrderItemOption();
                        // Records that a checkbox group exists. From then on, radio handlers also
                        // require arrOrderItemOptions2 to be non-empty.
                        isArrOrderItemOptions2 = true;
                        CheckBox checkBox = new CheckBox(activity);
                        checkBox.setLayoutParams(paramsRadio);
                        checkBoxes.add(checkBox);
                        mLinearLayout.addView(tvName);
                        mLinearLayout.addView(tvPrice);
                        mLinearLayout.addView(checkBox);
                        if (optionGroup.getMinChoice() == 0) {
                            message[i] = "";
                            arrOrderItemOptions[i] = new OrderItemOption();
                        }

                        // Pre-ticks each checkbox whose option is on the cart item. Each match
                        // adds its price to price3 and counts toward numChoose[i]. If the count
                        // passes maxChoice, the max-choose message replaces the prompt; for
                        // example, a maxChoice of 2 with three matches shows the message.
                        for (OrderItemOption oio : orderItem.getOrderItemOptions()) {
                            if (option.getId().toString().equals(oio.getOption().getId().toString())) {
                                orderItemOption = new OrderItemOption();
                                orderItemOption.setOption(finalOption);
                                orderItemOption.setParentOptionGroup(parentOptionGroup);
                                checkBox.setChecked(true);
                                // Added even when the price is zero, unlike on taps, where only
                                // non-zero prices are tracked.
                                price3.add(finalOption.getPrice());
                                isChooseOption = true;
                                message[i] = "";
                                // Only the maximum is checked while preticking. A count below
                                // minChoice still has its prompt cleared.
                                numChoose[i]++;
                                if (numChoose[i] > maxChoose) {
                                    isChooseOption = false;
                                    if (activity.intLanguage == 2) {
                                        message[i] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName2();
                                    } else if (activity.intLanguage == 3) {
                                        message[i] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName3();
                                    } else {
                                        message[i] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName1();
                                    }
                                }
                                // Top-level checkbox picks get no parent option.
                                // removeChildOptions skips them because it only touches entries
                                // that have a parent option.
                                if (!arrOrderItemOptions2.contains(orderItemOption)) {
                                    arrOrderItemOptions2.add(orderItemOption);
                                    arrOrderItemOptionsChild.add(orderItemOption);
                                }
                                for (OrderItemOption optionChoose : arrOrderItemOptions) {
                                    if (optionChoose == null) {
                                        isChooseOption = false;
                                        break;
                                    }
                                }

                                if (arrOrderItemOptions2.size() < 1) {
                                    isChooseOption = false;
                                }
                                // Each preticked option that has nested groups is fetched without
                                // a progress dialog and without clearing the container, since
                                // isRadio is false.
                                if (finalOption.getHasOptionGroups()) {
                                    isShowProcess = false;
                                    findOptionById(finalOption.getId(), parentOptionGroup, i, false);
                                }
                            }
                        }
                        final int finalI = i;
                        // Toggles the checkbox by hand, so isChecked() gives the state before the
                        // tap. Ticking adds the pick, the price and the count, and checks the
                        // count against the minimum and maximum. Unticking reverses all of this,
                        // also drops the nested picks under the option and recomputes the group's
                        // message.
                        mLinearLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                orderItemOption = new OrderItemOption();
                                orderItemOption.setOption(finalOption);
                                orderItemOption.setParentOptionGroup(parentOptionGroup);
                                // Unchecked before the tap, so this tap ticks the box.
                                if (!checkBox.isChecked()) {
                                    checkBox.setChecked(true);
                                    if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                        price3.add(finalOption.getPrice());
                                        BigDecimal aPrice = price;
                                        for (BigDecimal bigDecimal : price2) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                        for (BigDecimal bigDecimal : price3) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                    }
                                    UpdateBasketDialog.this.isChooseOption = true;
                                    UpdateBasketDialog.this.message[finalI] = "";
                                    // The count is compared right after the increment. For
                                    // example, with min 2 and max 3, the first tick gives 1, which
                                    // is below 2 and shows the min message; the second gives 2 and
                                    // clears it; a fourth gives 4, above 3, and shows the max
                                    // message.
                                    numChoose[finalI]++;
                                    if (numChoose[finalI] < minChoose) {
                                        UpdateBasketDialog.this.isChooseOption = false;
                                        if (activity.intLanguage == 2) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName2();
                                        } else if (activity.intLanguage == 3) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName3();
                                        } else {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName1();
                                        }
                                    } else if (numChoose[finalI] > maxChoose) {
                                        UpdateBasketDialog.this.isChooseOption = false;
                                        if (activity.intLanguage == 2) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName2();
                                        } else if (activity.intLanguage == 3) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName3();
                                        } else {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName1();
                                        }
                                    }

                                    if (!UpdateBasketDialog.this.arrOrderItemOptions2.contains(orderItemOption)) {
                                        UpdateBasketDialog.this.arrOrderItemOptions2.add(UpdateBasketDialog.this.orderItemOption);
                                        arrOrderItemOptionsChild.add(UpdateBasketDialog.this.orderItemOption);
                                    }
                                    for (OrderItemOption optionChoose : arrOrderItemOptions) {
                                        if (optionChoose == null) {
                                            isChooseOption = false;
                                            break;
                                        }
                                    }

                                    if (arrOrderItemOptions2.size() < 1) {
                                        UpdateBasketDialog.this.isChooseOption = false;
                                    }


                                    // A ticked option with nested groups shows the progress dialog
                                    // and fetches them. isRadio is false, so the nested rows of
                                    // earlier checkbox picks are kept.
                                    if (finalOption.getHasOptionGroups()) {
                                        isShowProcess = true;
                                        mProgressBar = new ProgressDialog(getActivity());
                                        mProgressBar.setCancelable(false);
                                        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
                                        mProgressBar.show();
                                        findOptionById(finalOption.getId(), parentOptionGroup, finalI, false);
                                    }

                                } else {
                                    // Unticking reverses the tick. price3.remove drops only the
                                    // first equal price, so another option with the same price
                                    // keeps its entry.
                                    checkBox.setChecked(false);

                                    if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                        price3.remove(finalOption.getPrice());
                                        BigDecimal aPrice = price;
                                        for (BigDecimal bigDecimal : price2) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                        for (BigDecimal bigDecimal : price3) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                    }
                                    // The nested rows and nested prompts are cleared only when
                                    // this option is the last one whose nested groups were drawn.
                                    if (parentOptionIdCheckBox == finalOption.getId()) {
                                        linears[finalI].removeAllViews();
                                        messageChildCopy = new ArrayList<>(messageChild);
                                        for (int k = 0; k < messageChildCopy.size(); k++) {
                                            String ch = messageChildCopy.get(k);
                                            String oq = ch.substring(ch.length() - 1, ch.length());
                                            if (oq.equals(String.valueOf(finalI))) {
                                                messageChild.remove(ch);
                                            }
                                        }
                                    }
                                    // Decremented before the message is recomputed below. For
                                    // example, with min 2, going from 2 to 1 shows the min message
                                    // again.
                                    numChoose[finalI]--;

                                    arrOrderItemOptions2.remove(orderItemOption);
                                    arrOrderItemOptionsChild.remove(UpdateBasketDialog.this.orderItemOption);
                                    if (arrOrderItemOptions2.size() < 1) {
                                        isChooseOption = false;
                                    }

                                    // This local copy shadows the field. Removing the children
                                    // from arrOrderItemOptions2 while walking the copy avoids
                                    // changing the list being indexed.
                                    Collection<OrderItemOption> orderItemOptions = new LinkedList<>();

                                    orderItemOptions.addAll(arrOrderItemOptions2);

                                    // Drops every nested pick whose parent option has the unticked
                                    // option's id, so children cannot outlive their parent.
                                    for (int l = 0; l < orderItemOptions.size(); l++) {
                                        OrderItemOption option1 = (OrderItemOption) orderItemOptions.toArray()[l];
                                        if (option1.getOption() != null && option1.getParentOption() != null && option1.getParentOption().getId().toString().equals(UpdateBasketDialog.this.orderItemOption.getOption().getId().toString())) {
                                            arrOrderItemOptions2.remove(option1);
                                        }
                                    }


                                    // The group's message follows the new count. At 0 it returns
                                    // to the prompt, or to empty when minChoice is 0. Within [min,
                                    // max] it is empty, and outside that range it is the min or
                                    // max message.
                                    if (UpdateBasketDialog.this.numChoose[finalI] == 0) {
                                        if (minChoose != 0) {
                                            if (activity.intLanguage == 2) {
                                                UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName2();
                                            } else if (activity.intLanguage == 3) {
                                                UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName3();
                                            } else {
                                                UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName1();
                                            }
                                        } else {
                                            UpdateBasketDialog.this.message[finalI] = "";
                                        }
                                    } else if (UpdateBasketDialog.this.numChoose[finalI] <= maxChoose && UpdateBasketDialog.this.numChoose[finalI] >= minChoose) {
                                        UpdateBasketDialog.this.message[finalI] = "";
                                    } else if (UpdateBasketDialog.this.numChoose[finalI] < minChoose) {
                                        UpdateBasketDialog.this.isChooseOption = false;
                                        if (activity.intLanguage == 2) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName2();
                                        } else if (activity.intLanguage == 3) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName3();
                                        } else {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName1();
                                        }
                                    } else if (UpdateBasketDialog.this.numChoose[finalI] > maxChoose) {
                                        UpdateBasketDialog.this.isChooseOption = false;
                                        if (activity.intLanguage == 2) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName2();
                                        } else if (activity.intLanguage == 3) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName3();
                                        } else {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName1();
                                        }
                                    }

                                }
                            }
                        });
                        // A CompoundButton toggles itself before this listener runs, so
                        // isChecked() is the new state. Otherwise the branches match the row
                        // listener above: a tick adds and validates, and an untick removes, drops
                        // the nested picks and recomputes the message.
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                orderItemOption = new OrderItemOption();
                                orderItemOption.setOption(finalOption);
                                orderItemOption.setParentOptionGroup(parentOptionGroup);
                                // Already ticked by the click. The setChecked(true) call leaves
                                // that state unchanged.
                                if (checkBox.isChecked()) {
                                    checkBox.setChecked(true);
                                    if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                        price3.add(finalOption.getPrice());
                                        BigDecimal aPrice = price;
                                        for (BigDecimal bigDecimal : price2) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                        for (BigDecimal bigDecimal : price3) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                    }
                                    UpdateBasketDialog.this.isChooseOption = true;
                                    UpdateBasketDialog.this.message[finalI] = "";
                                    numChoose[finalI]++;
                                    if (numChoose[finalI] < minChoose) {
                                        UpdateBasketDialog.this.isChooseOption = false;
                                        if (activity.intLanguage == 2) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName2();
                                        } else if (activity.intLanguage == 3) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName3();
                                        } else {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName1();
                                        }
                                    } else if (numChoose[finalI] > maxChoose) {
                                        UpdateBasketDialog.this.isChooseOption = false;
                                        if (activity.intLanguage == 2) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName2();
                                        } else if (activity.intLanguage == 3) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName3();
                                        } else {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName1();
                                        }
                                    }
                                    if (!UpdateBasketDialog.this.arrOrderItemOptions2.contains(orderItemOption)) {
                                        UpdateBasketDialog.this.arrOrderItemOptions2.add(UpdateBasketDialog.this.orderItemOption);
                                        arrOrderItemOptionsChild.add(UpdateBasketDialog.this.orderItemOption);
                                    }
                                    for (OrderItemOption optionChoose : arrOrderItemOptions) {
                                        if (optionChoose == null) {
                                            isChooseOption = false;
                                            break;
                                        }
                                    }

                                    if (arrOrderItemOptions2.size() < 1) {
                                        UpdateBasketDialog.this.isChooseOption = false;
                                    }

                                    if (finalOption.getHasOptionGroups()) {
                                        isShowProcess = true;
                                        mProgressBar = new ProgressDialog(getActivity());
                                        mProgressBar.setCancelable(false);
                                        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
                                        mProgressBar.show();
                                        findOptionById(finalOption.getId(), parentOptionGroup, finalI, false);
                                    }

                                } else {
                                    // Already unticked by the click. The same reversal as the row
                                    // listener follows.
                                    checkBox.setChecked(false);

                                    if (!String.valueOf(finalOption.getPrice()).equals("0.00")) {
                                        price3.remove(finalOption.getPrice());
                                        BigDecimal aPrice = price;
                                        for (BigDecimal bigDecimal : price2) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                        for (BigDecimal bigDecimal : price3) {
                                            aPrice = aPrice.add(bigDecimal);
                                        }
                                    }
                                    if (parentOptionIdCheckBox == finalOption.getId()) {
                                        linears[finalI].removeAllViews();
                                        messageChildCopy = new ArrayList<>(messageChild);
                                        for (int k = 0; k < messageChildCopy.size(); k++) {
                                            String ch = messageChildCopy.get(k);
                                            String oq = ch.substring(ch.length() - 1, ch.length());
                                            if (oq.equals(String.valueOf(finalI))) {
                                                messageChild.remove(ch);
                                            }
                                        }
                                    }
                                    // Keeps numChoose[finalI] equal to the number of boxes ticked
                                    // in this group.
                                    numChoose[finalI]--;

                                    arrOrderItemOptions2.remove(orderItemOption);
                                    arrOrderItemOptionsChild.remove(UpdateBasketDialog.this.orderItemOption);
                                    if (arrOrderItemOptions2.size() < 1) {
                                        isChooseOption = false;
                                    }


                                    Collection<OrderItemOption> orderItemOptions = new LinkedList<>();

                                    orderItemOptions.addAll(arrOrderItemOptions2);

                                    // Walks a copy of arrOrderItemOptions2 by index and removes
                                    // the nested picks whose parent is the unticked option.
                                    for (int l = 0; l < orderItemOptions.size(); l++) {
                                        OrderItemOption option1 = (OrderItemOption) orderItemOptions.toArray()[l];
                                        if (option1.getOption() != null && option1.getParentOption() != null && option1.getParentOption().getId().toString().equals(UpdateBasketDialog.this.orderItemOption.getOption().getId().toString())) {
                                            arrOrderItemOptions2.remove(option1);
                                        }
                                    }

                                    // The same count-to-message mapping as the row listener. For
                                    // example, min 1 with count 0 shows "please choose" plus the
                                    // group name.
                                    if (UpdateBasketDialog.this.numChoose[finalI] == 0) {
                                        if (minChoose != 0) {
                                            if (activity.intLanguage == 2) {
                                                UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName2();
                                            } else if (activity.intLanguage == 3) {
                                                UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName3();
                                            } else {
                                                UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.please_choose) + " " + optionGroup.getName1();
                                            }
                                        } else {
                                            UpdateBasketDialog.this.message[finalI] = "";
                                        }
                                    } else if (UpdateBasketDialog.this.numChoose[finalI] <= maxChoose && UpdateBasketDialog.this.numChoose[finalI] >= minChoose) {
                                        UpdateBasketDialog.this.message[finalI] = "";
                                    } else if (UpdateBasketDialog.this.numChoose[finalI] < minChoose) {
                                        UpdateBasketDialog.this.isChooseOption = false;
                                        if (activity.intLanguage == 2) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName2();
                                        } else if (activity.intLanguage == 3) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName3();
                                        } else {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.min_choose) + " " + minChoose + " " + optionGroup.getName1();
                                        }
                                    } else if (UpdateBasketDialog.this.numChoose[finalI] > maxChoose) {
                                        UpdateBasketDialog.this.isChooseOption = false;
                                        if (activity.intLanguage == 2) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName2();
                                        } else if (activity.intLanguage == 3) {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName3();
                                        } else {
                                            UpdateBasketDialog.this.message[finalI] = activity.getResources().getString(R.string.max_choose) + " " + maxChoose + " " + optionGroup.getName1();
                                        }
                                    }

                                }
                            }
                        });
                    }

                    // A one-dp line separates rows. Its height comes from Util.dpAsPixels, so it
                    // scales with screen density.
                    View line = new View(activity);
                    line.setLayoutParams(paramsLine);
                    line.setBackgroundColor(activity.getResources().getColor(R.color.layout_transparent));

                    lnContainer.addView(mLinearLayout);
                    lnContainer.addView(line);

                    // A View can have only one parent, and addView throws if it already has one.
                    // Detaching and re-adding moves the group's nested container below the row
                    // just added, so after the loop it sits under the group's last row.
                    if (linears[i].getParent() != null) {
                        ((ViewGroup) linears[i].getParent()).removeView(linears[i]);
                    }
                    lnContainer.addView(linears[i]);
                }
            }
        }
    }

    /**
     * Removes every nested pick that belongs to the given top-level group from both lists. It
     * walks arrOrderItemOptions2 with an explicit iterator so that it.remove() can delete during
     * the loop.
     */
    private void removeChildOptions(OptionGroup parentOptionGroup) {
        for (Iterator<OrderItemOption> it = arrOrderItemOptions2.iterator(); it.hasNext(); ) {
            OrderItemOption oio = it.next();
            // Groups are compared by reference. Nested picks carry the same OptionGroup instance
            // taken from product.getOptionGroups(), so they match, while top-level picks are
            // skipped because they have no parent option.
            if (oio.getParentOption() != null && oio.getParentOptionGroup() == parentOptionGroup) {
                it.remove();
                arrOrderItemOptionsChild.remove(oio);
            }
        }
    }

    /**
     * Fetches the option with the given id and draws its nested groups into linears[index]. When
     * isRadio is true, the container is emptied first, replacing the previous choice's rows;
     * checkbox groups keep earlier rows. The request runs in doInBackground, and the UI work runs
     * in onPostExecute on the main thread.
     */
    private void findOptionById(int id, OptionGroup parentOptionGroup, int index, boolean isRadio) {
        // A new service and RestTemplate are created for each call.
        final OptionService optionService = new OptionService();
        optionService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Option> findOptionByIDTask = new AsyncTask<Void, Void, Option>() {

            @Override
            protected Option doInBackground(Void... params) {
                // Any exception becomes a null result, which onPostExecute reports with a toast.
                try {
                    return optionService.findOptionByID(id);
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Option option) {
                // If the fragment has been detached, no UI is touched, since the views and the
                // activity may be gone.
                if (isDetached()) {
                    return;
                }
                // Closes the progress dialog shown by the tap handlers. Quiet fetches made while
                // preticking show none.
                if (mProgressBar != null && mProgressBar.isShowing()) {
                    mProgressBar.cancel();
                }
                if (option != null) {
                    if (isRadio) {
                        linears[index].removeAllViews();
                    }
                    // An option whose nested group collection is empty or null draws nothing,
                    // although a radio container was already emptied above.
                    if (option.getOptionGroups() != null && option.getOptionGroups().size() > 0) {
                        // Recording the id lets a later untick of this checkbox option clear the
                        // rows drawn here.
                        parentOptionIdCheckBox = option.getId();
                        options = new LinkedList<>();
                        lnContainer2.removeAllViews();
                        // Draws into linears[index]. lnContainer2 stays cleared and hidden, as
                        // getItem set it.
                        getlinearChild2(option, parentOptionGroup, index);
                        positionOpition = index;
                    }
                } else {
                    // A null result means the fetch failed, and the user is told with a toast.
                    Toast.makeText(getActivity(), "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        };
        findOptionByIDTask.execute();
    }

    /**
     * Binds the layout views and wires the buttons to this dialog's onClick. It also retitles the
     * header and button for updating, and loads the cart item's quantity and instructions into the
     * editable fields.
     */
    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getString(R.string.update_cart));
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        imgBasket = (ImageView) view.findViewById(R.id.img_basket);
        imgProduct = (ImageView) view.findViewById(R.id.img_product);
        tvBasket = (TextView) view.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) view.findViewById(R.id.ln_basket);
        tvAmountBasket = (TextView) view.findViewById(R.id.tv_amount_basket);

        tvName = (TextView) view.findViewById(R.id.tv_name);
        tvDesciptions = (TextView) view.findViewById(R.id.tv_description);
        tvPrice = (TextView) view.findViewById(R.id.tv_price);
        tvQuantity = (TextView) view.findViewById(R.id.tv_quantity);
        imgMinus = (ImageView) view.findViewById(R.id.img_minus);
        imgPlus = (ImageView) view.findViewById(R.id.img_plus);
        lnQuantity = (LinearLayout) view.findViewById(R.id.ln_quantity);
        edtInstructions = (EditText) view.findViewById(R.id.edt_instruction);
        lnContainer = (LinearLayout) view.findViewById(R.id.ln_container);
        lnContainer2 = (LinearLayout) view.findViewById(R.id.ln_container2);
        btnAddToCart = (Button) view.findViewById(R.id.btn_add_to_cart);

        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgMinus.setOnClickListener(this);
        imgPlus.setOnClickListener(this);
        btnAddToCart.setOnClickListener(this);

        FloatingActionButton fab = view.findViewById(R.id.fab);
        // The chat button is hidden, but its listener stays wired to open ZopimChatActivity if it
        // is shown.
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ZopimChatActivity.class);
                startActivity(intent);
            }
        });

        // The cart item's quantity replaces the default of 1 before getItem shows it again.
        quantity = orderItem.getQuantity();
        tvQuantity.setText("" + quantity);
        // The instructions are copied as text; toString() requires them to be non-null.
        edtInstructions.setText(orderItem.getInstructions().toString());
        btnAddToCart.setText(getResources().getString(R.string.update_cart));
        tvPrice.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the header and the bottom controls. Back closes the dialog and the basket row opens
     * BasketDialog on the cart. Minus and plus change the quantity, with minus stopping at 0. The
     * update button either validates and saves, or removes the item from the cart when the
     * quantity is 0.
     */
    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            this.dismiss();
        } else if (v == lnBasket) {
            // Shown with the child fragment manager, so the basket dialog is tied to this dialog's
            // lifecycle.
            BasketDialog dialog = new BasketDialog(activity.shoppingCart);
            dialog.show(getChildFragmentManager(), "");
        } else if (v == imgMinus) {
            // Minus is accepted only from 1 upward, so the quantity bottoms out at 0. For example,
            // 1 becomes 0, which turns the update button into a removal.
            if (quantity >= 1) {
                quantity--;
                tvQuantity.setText("" + quantity);
                BigDecimal aPrice = price;
                if (price2 != null) {
                    for (BigDecimal bigDecimal : price2) {
                        aPrice = aPrice.add(bigDecimal);
                    }
                }
                for (BigDecimal bigDecimal : price4) {
                    aPrice = aPrice.add(bigDecimal);
                }
            }
        } else if (v == imgPlus) {
            // Plus has no upper bound.
            quantity++;
            tvQuantity.setText("" + quantity);
            BigDecimal aPrice = price;
            if (price2 != null) {
                for (BigDecimal bigDecimal : price2) {
                    aPrice = aPrice.add(bigDecimal);
                }
            }
            for (BigDecimal bigDecimal : price4) {
                aPrice = aPrice.add(bigDecimal);
            }
        } else if (v == btnAddToCart) {
            // A non-zero quantity means the item is validated and saved. A quantity of 0 removes
            // the cart line at position instead.
            if (quantity != 0) {
                int number = 0;

                String msg = "";
                // message is null when getlinearChild never ran. Otherwise the first non-empty
                // group message wins.
                if (message != null) {
                    for (String messa : message) {
                        if (!messa.equals("")) {
                            msg = messa;
                            break;
                        }
                    }
                }
                String msgChild = "";
                // The first nested prompt is shown without its trailing group index. For example,
                // "…Sauce1" is shown as "…Sauce".
                if (messageChild != null) {
                    for (String aMessageChild : messageChild) {
                        if (!aMessageChild.equals("")) {
                            // Drop the trailing option group index
                            msgChild = aMessageChild.substring(0, aMessageChild.length() - 1);
                            break;
                        }
                    }
                }
                // Top-level messages take priority over nested ones. Only when both are empty does
                // saving go ahead.
                if (!msg.equals("")) {
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                } else if (!msgChild.equals("")) {
                    Toast.makeText(activity, msgChild, Toast.LENGTH_LONG).show();
                } else {
                    // Counts the branch's active services that allow pre-ordering. If there are
                    // none, the branch's live status is fetched first; if there are any, the item
                    // is saved straight away.
                    for (Service service : activity.branch.getServices()) {
                        if (service.isActive() && service.getHasPreOrdering()) {
                            number++;
                        }
                    }
                    if (number == 0) {
                        checkBranchOpen(activity.branch);
                    } else {
                        addBasket();
                    }
                }
            } else {
                // Looks up the cart line by this dialog's position and calls decrementOrderItem
                // with its id. It then refreshes the basket listener and closes the dialog.
                OrderItem orderItem = (OrderItem) activity.shoppingCart.getItems().toArray()[this.position];
                activity.shoppingCart.decrementOrderItem(orderItem.getOrderItemId());
                AddItemListener.getIntance().setBasket();
                this.dismiss();
            }

        }
    }

    /**
     * Decides from the fetched services whether the item may be saved. It is saved if any active
     * service is serving now, or if any active service allows pre-ordering and has pre-order
     * settings or is serving now. Otherwise a shop-closed toast is shown.
     */
    private void getOpenStatuses(Collection<Service> services) {
        boolean isServingNow = false;
        boolean hasPreOrderSettings = false;
        for (Service service : services) {
            if (service.isActive()) {
                if (service.isServingNow()) {
                    isServingNow = true;
                }

                // Pre-ordering alone is not enough: the service must also have pre-order settings,
                // or be serving now.
                if (service.getHasPreOrdering() && (service.getHasPreOrderSettings() || service.isServingNow())) {
                    hasPreOrderSettings = true;
                }
            }
        }
        // For example, if every active service is closed and none has pre-order settings, both
        // flags stay false and the toast is shown.
        if (isServingNow) {
            addBasket();
        } else {
            if (hasPreOrderSettings) {
                addBasket();
            } else {
                Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog and fetches the branch's services in the background.
     * It hands them to getOpenStatuses, or shows a toast when the request fails.
     */
    private void checkBranchOpen(Branch branch) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(activity.getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final ServiceService serviceService = new ServiceService();
        serviceService.setRestTemplate(new RestTemplate());
        final AsyncTask<Void, Void, Collection<Service>> findBranchTask = new AsyncTask<Void, Void, Collection<Service>>() {

            @Override
            protected Collection<Service> doInBackground(Void... params) {
                try {
                    // Requests the first page of up to 10 services for this branch in the branch's
                    // time zone; the fourth filter is null.
                    return serviceService.findServices(0, 10, branch.getId(), null, branch.getTimeZone());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Service> services) {
                // The progress dialog is closed on both paths before the result is used.
                if (services != null) {
                    mProgressBar.cancel();
                    getOpenStatuses(services);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Reponse Error", Toast.LENGTH_LONG).show();
                }
            }
        };
        findBranchTask.execute();
    }

    /**
     * Writes the edited values back into the cart item in place and passes it with its position to
     * MainActivity.updateBasket. It then confirms with a toast, refreshes the basket listener and
     * closes the dialog.
     */
    private void addBasket() {
        orderItem.setProduct(product);
        orderItem.setForWho("");
        orderItem.setInstructions(edtInstructions.getText().toString());
        orderItem.setQuantity(quantity);
        // The options are rebuilt from the dialog's selections. Whatever the item held before is
        // replaced.
        orderItem.setOrderItemOptions(createOrderItemOptions(orderItem));
        activity.updateBasket(orderItem, position);
        Toast.makeText(activity, "Update Success", Toast.LENGTH_LONG).show();
        AddItemListener.getIntance().setBasket();
        this.dismiss();
    }

    /**
     * Gathers the top-level picks from arrOrderItemOptions, skipping entries without an option,
     * and all checkbox and nested picks from arrOrderItemOptions2. It sorts them by parent group
     * id and stamps each one with quantity 1 and the product price as its subtotal.
     */
    private Collection<OrderItemOption> createOrderItemOptions(OrderItem orderItem) {
        Collection<OrderItemOption> orderItemOptionsChild = new LinkedList<>();
        Collection<OrderItemOption> orderItemOptionsParent = new LinkedList<>();
        // arrOrderItemOptions is null when the product had no option-group collection. It is an
        // empty array for priced products without groups, so neither case adds anything.
        if (arrOrderItemOptions != null) {
            for (int i = 0; i < arrOrderItemOptions.length; i++) {
                // The bare placeholders of checkbox groups are skipped here only if they carry no
                // option. Their real picks come from arrOrderItemOptions2.
                if (arrOrderItemOptions[i].getOption() != null) {
                    orderItemOptionsParent.add(arrOrderItemOptions[i]);
                }
            }
        }
        for (OrderItemOption oio : arrOrderItemOptions2) {
            orderItemOptionsParent.add(oio);
        }
        // An exchange sort by parent group id, in ascending order. For example, ids 5, 3, 4 become
        // 3, 5, 4 after the first pass and 3, 4, 5 after the second. Every entry must have a
        // parent group, because getId() is called on each.
        for (int i = 0; i < orderItemOptionsParent.size(); i++) {
            for (int j = i + 1; j <= orderItemOptionsParent.size() - 1; j++) {
                OrderItemOption oio1 = (OrderItemOption) orderItemOptionsParent.toArray()[i];
                OrderItemOption oio2 = (OrderItemOption) orderItemOptionsParent.toArray()[j];
                if (oio1.getParentOptionGroup().getId() > oio2.getParentOptionGroup().getId()) {
                    // The cast works because the collection is a LinkedList, which implements
                    // List.
                    Collections.swap((List<?>) orderItemOptionsParent, i, j);
                }
            }
        }
        // The sorted list also replaces the field, so it still holds the last saved selection
        // afterwards.
        orderItemOptions = orderItemOptionsParent;

        for (int i = 0; i < orderItemOptions.size(); i++) {
            OrderItemOption orderItemOption1 = (OrderItemOption) orderItemOptions.toArray()[i];
            // Every option line gets quantity 1, and its subtotal is set to the product's price
            // rather than the option's own price.
            orderItemOption1.setQuantity(1);
            orderItemOption1.setPurchaseSubTotal(orderItem.getProduct().getPrice());
            orderItemOptionsChild.add(orderItemOption1);
        }
        return orderItemOptionsChild;
    }
}
