/*
 * Shows one product in a full-screen dialog where the user picks options and a quantity, then adds
 * the item to the host activity's shopping cart. onCreateView binds the layout, shows the cart
 * summary and builds one section per top-level option group. Radio groups store their pick in
 * arrOrderItemOptions by group index, while checkbox groups and nested child groups collect into
 * selectedOptions. Choosing an option that has child groups fetches that option from the server
 * and draws its groups into the section's nested container. Each group keeps a validation text in
 * message or messageChild, and the add button refuses until all are empty, then checks store and
 * branch opening before building the OrderItem.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.Category;
import com.selnenix.core.model.Menu;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.AddItemListener;
import evnelia.com.evnelia.util.Util;

/**
 * Cart, branch, company and language are read from and written to the host MainActivity, so the
 * dialog must be shown from that activity; onCreateView casts getActivity() to it and every later
 * step uses that reference.
 */
public class AddItemDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Product shown and added; when it is null, getItem only shows an alert and builds nothing
     * else.
     */
    private Product product;
    /**
     * Supplies the language slots that are compared with the activity language to pick name1,
     * name2 or name3 texts, and the branch id used by the change-store check on add.
     */
    private Menu menu;
    private Category category;
    private int groupPosition;
    private int childPosition;

    private MainActivity activity;
    private FrameLayout frTitle;
    private ImageView imgBack;
    private ImageView imgBasket;
    private ImageView imgProduct;
    private TextView tvBasket;
    private LinearLayout lnBasket;
    private TextView tvAmountBasket;
    private TextView tvName;
    private TextView tvDesciptions;
    private TextView tvPrice;
    private TextView tvQuantity;
    private ImageView imgMinus;
    private ImageView imgPlus;
    private LinearLayout lnQuantity;
    private EditText edtInstructions;
    private LinearLayout lnContainer;
    private LinearLayout lnContainer2;
    private Button btnAddToCart;
    /**
     * Units of the product to add; it starts at 1 and the minus button never lets it fall below 1.
     */
    private int quantity = 1;
    private ProgressDialog mProgressBar;

    /**
     * Filled and handed to the cart by addBasket, which runs once just before the dialog closes.
     */
    private OrderItem orderItem = new OrderItem();
    /**
     * Replaced by createOrderItemOptions with the sorted list of picks it builds for the cart
     * item.
     */
    private Collection<OrderItemOption> orderItemOptions = new LinkedList<OrderItemOption>();
    /**
     * Picks from top-level checkbox groups, which have parentOption left null, and from child
     * groups, which have parentOption set to the option that owns the group. removeChildOptions
     * and the uncheck handlers rely on that difference to tell child picks apart.
     */
    private Collection<OrderItemOption> selectedOptions = new LinkedList<OrderItemOption>();

    /**
     * One slot per top-level option group, indexed like product.getOptionGroups(). A radio pick
     * stores its OrderItemOption here; checkbox groups get an empty OrderItemOption with no option
     * so the null scans in the handlers pass, and the option collectors skip such empties.
     */
    private OrderItemOption[] arrOrderItemOptions;
    /**
     * Set once any top-level group is drawn with checkboxes; from then on a radio pick keeps
     * isChooseOption false while selectedOptions is empty.
     */
    private boolean hasCheckOptions = false;
    /**
     * Scratch value rebuilt at the start of each click handler; the anonymous handlers write to
     * this field rather than a local, so its value is that of the last click.
     */
    private OrderItemOption orderItemOption = new OrderItemOption();

    /**
     * Count of checked boxes per top-level group, compared with the group's min and max choice to
     * decide the group's message.
     */
    private int[] numChoose;
    /**
     * Sized by the child groups of the option last expanded, with each slot reset to zero as its
     * group is drawn.
     */
    private int[] numChooseChild;
    /**
     * Set by the handlers to whether every required pick looks made; the add button itself decides
     * from message and messageChild.
     */
    private boolean isChooseOption = false;

    /**
     * One validation text per top-level group; an empty string means the group is satisfied. The
     * add button shows the first non-empty entry in group order.
     */
    private String[] message;
    /**
     * Index of the top-level group whose child groups were loaded last; -1 before any fetch
     * succeeds.
     */
    private int positionOpition = -1;
    // Each entry ends with the index of the parent option group it belongs to.
    private ArrayList<String> messageChild = new ArrayList<>();
    /**
     * Snapshot of messageChild, so entries can be removed from messageChild while the copy is
     * looped over.
     */
    ArrayList<String> messageChildCopy = new ArrayList<String>();

    /**
     * Price of the radio option picked in each top-level group, seeded with zero for every group.
     */
    private BigDecimal[] choicePrices;
    /**
     * Base product price; it stays zero when the product's price reads 0.00 and it has option
     * groups, so only option prices add to the cost.
     */
    private BigDecimal price = BigDecimal.ZERO;
    /**
     * Prices of checked top-level checkbox options, one entry per checked non-zero option;
     * unchecking removes one equal value. BigDecimal.equals also compares scale, so 1.5 and 1.50
     * do not match each other.
     */
    private Collection<BigDecimal> checkPrices = new LinkedList<BigDecimal>();
    /**
     * Same bookkeeping as checkPrices, for checkboxes inside child groups.
     */
    private Collection<BigDecimal> subCheckPrices = new LinkedList<BigDecimal>();
    /**
     * Prices of radio picks inside child groups, added when a priced child option is picked.
     */
    private Collection<BigDecimal> subChoicePrices = new LinkedList<BigDecimal>();
    /**
     * One vertical container per top-level group holding the child groups of the option chosen
     * there; it sits below that group's last option row.
     */
    private LinearLayout[] linears;

    /**
     * Id of the option whose child groups were fetched last; unchecking that checkbox option
     * clears its child section and child messages.
     */
    private int parentOptionIdCheckBox = -1;
    /**
     * Reset to an empty list on view creation and after each child fetch; getlinearChild2 uses its
     * own local of the same name.
     */
    private Collection<Option> options;
    /**
     * Options of the top-level group being drawn, or of the group last clicked in a radio handler.
     */
    private Collection<Option> parentOptions;

    /**
     * No-arg constructor, which the framework uses when it recreates the fragment; the fields set
     * by the other constructor are then left unset.
     */
    public AddItemDialog() {
    }
    /**
     * Stores the menu, product and their context before the dialog is shown; nothing is read from
     * them until onCreateView runs.
     */
    public AddItemDialog(Menu menu,int groupPosition, int childPosition, Category category, Product product) {
        this.menu = menu;
        this.groupPosition = groupPosition;
        this.childPosition = childPosition;
        this.category = category;
        this.product = product;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle takes effect only before the dialog is created, which is why it runs here in
        // onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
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
        // getDialog() is null when the fragment is shown embedded instead of as a dialog, so the
        // fade animation is set only when a window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // A fresh list each time the view is built, so a recreated view starts without earlier
        // options.
        options = new LinkedList<Option>();
        activity = (MainActivity) getActivity();

        View rootView = inflater.inflate(R.layout.dialog_add_item, container, false);
        // Order matters: init binds the views that setBasket and getItem then write to, and
        // getItem builds the option sections into them.
        init(rootView);
        setBasket();
        getItem();

        return rootView;
    }

    /**
     * Shows the number of units in the cart and its formatted total; for example, items with
     * quantities 2 and 3 show 5 next to the basket icon.
     */
    private void setBasket() {
        int amountItem = 0;
        for (OrderItem item : activity.shoppingCart.getItems()) {
            amountItem += item.getQuantity();
        }
        tvAmountBasket.setText(amountItem + "");
        tvBasket.setText(Util.convertStringCurrencyFomatter(activity, activity.company, activity.shoppingCart.getValue()));
    }

    /**
     * Fills the product header and builds the option sections; the price branch taken decides
     * whether option groups are drawn and whether price holds the base price.
     */
    private void getItem() {
        if (product == null) {
            // Without a product nothing is drawn; the alert cannot be cancelled and its OK button
            // closes this dialog.
            new AlertDialog.Builder(activity)
                    .setMessage(getResources().getString(R.string.select_product_null))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismiss();
                        }
                    })
                    .create()
                    .show();
            return;
        }

        /**
         * image product
         */
        if (product.getProductPhotoUrl()!=null) {
            String productPhotoUrl = product.getProductPhotoUrl();
            // Only a non-empty URL is loaded; Picasso fits and crops the image into the view and
            // shows no_image while loading or on error, and without a URL the view is hidden.
            if (!productPhotoUrl.isEmpty() && productPhotoUrl.length() > 0) {
                imgProduct.setVisibility(View.VISIBLE);
                Picasso.with(activity)
                        .load(productPhotoUrl)
                        .fit()
                        .centerCrop()
                        .placeholder(R.drawable.no_image)
                        .error(R.drawable.no_image)
                        .into(imgProduct);
            } else {
                imgProduct.setVisibility(View.GONE);
            }
        }else{
            imgProduct.setVisibility(View.GONE);
        }


        // Texts come from the slot whose menu language equals the activity language, falling back
        // to name1 and the plain description; a null or empty description hides its view.
        if (activity.languageCountry.equals(menu.getLanguage2())) {
            tvName.setText(product.getName2() + "");
            if (product.getDescription2() != null && !product.getDescription2().equals("")) {
                tvDesciptions.setText(product.getDescription2() + "");
            } else {
                tvDesciptions.setVisibility(View.GONE);
            }
        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
            tvName.setText(product.getName3() + "");
            if (product.getDescription3() != null && !product.getDescription3().equals("")) {
                tvDesciptions.setText(product.getDescription3() + "");
            } else {
                tvDesciptions.setVisibility(View.GONE);
            }
        } else {
            tvName.setText(product.getName1() + "");
            if (product.getDescription() != null && !product.getDescription().equals("")) {
                tvDesciptions.setText(product.getDescription() + "");
            } else {
                tvDesciptions.setVisibility(View.GONE);
            }
        }
        tvQuantity.setText(quantity + "");

        if (product.getOptionGroups()!=null) {
            // String.valueOf on a BigDecimal keeps its scale, so only a zero written with two
            // decimals matches 0.00, while a 0 with scale 0 reads as 0 and takes the priced
            // branch. A zero-priced product with groups hides the price line and leaves price at
            // zero.
            if (String.valueOf(product.getPrice()).equals("0.00") && product.getOptionGroups().size() > 0) {
                tvPrice.setVisibility(View.GONE);
                lnContainer.setVisibility(View.VISIBLE);
                // Draws every group; arrOrderItemOptions, message, numChoose, choicePrices and
                // linears are sized there to the group count.
                getlinearChild(product);
            } else {
                tvPrice.setVisibility(View.VISIBLE);
                tvPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, product.getPrice()));
                price = product.getPrice();
                // A product with an empty group list needs no choices: both containers are hidden
                // and arrOrderItemOptions becomes an empty array, so createOrderItemOptions adds
                // nothing from it.
                if (product.getOptionGroups().size() < 1) {
                    isChooseOption = true;
                    lnContainer.setVisibility(View.GONE);
                    lnContainer2.setVisibility(View.GONE);
                    orderItemOption = new OrderItemOption();
                    Option option1 = new Option();
                    option1.setPrice(product.getPrice());
                    orderItemOption.setOption(option1);
                    arrOrderItemOptions = new OrderItemOption[0];
                } else {
                    lnContainer.setVisibility(View.VISIBLE);
                    lnContainer2.setVisibility(View.GONE);
                    getlinearChild(product);
                }
            }
        }else{
            // With no group list at all, arrOrderItemOptions and message stay null; the add button
            // treats a null message as nothing pending.
            if (String.valueOf(product.getPrice()).equals("0.00")){
                tvPrice.setVisibility(View.GONE);
            }else{
                tvPrice.setVisibility(View.VISIBLE);
                tvPrice.setText(Util.convertStringCurrencyFomatter(activity, activity.company, product.getPrice()));
            }
        }
        setPriceTotal();
    }


    /**
     * Draws the child option groups of parentOption into linears[finalI], where finalI is the
     * index of the top-level group parentOptionGroup. Each child group gets a header, a
     * please-choose entry in messageChild tagged with finalI as its last character, and one row
     * per option, using radios for groups with max 1 and min not 0 and checkboxes otherwise. Picks
     * go to selectedOptions with parentOption set, so later removals can find them.
     */
    private void getlinearChild2(final Option parentOption, final OptionGroup parentOptionGroup, final int finalI) {
        // Clears any child groups drawn for an earlier pick of this top-level group before drawing
        // the new ones.
        linears[finalI].removeAllViews();
        numChooseChild = new int[parentOption.getOptionGroups().size()];
        for (int a = 0; a < parentOption.getOptionGroups().size(); a++) {

            // Collections are indexed through toArray, so the order follows the collection's
            // iteration order.
            final OptionGroup optionGroup = (OptionGroup) parentOption.getOptionGroups().toArray()[a];
            final Collection<Option> options = optionGroup.getOptions();

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout linear1 = new LinearLayout(activity);
            linear1.setLayoutParams(params1);

            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tvText = new TextView(activity);
            tvText.setLayoutParams(params2);
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                tvText.setText(getResources().getString(R.string.choose) + " " + optionGroup.getName2());
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                tvText.setText(getResources().getString(R.string.choose) + " " + optionGroup.getName3());
            } else {
                tvText.setText(getResources().getString(R.string.choose) + " " + optionGroup.getName1());
            }
            tvText.setTextSize(16);
            tvText.setPadding(30, 10, 10, 10);
            tvText.setTextColor(activity.getResources().getColor(R.color.nameOption));
            tvText.setBackgroundColor(activity.getResources().getColor(R.color.bg_basket));
            linear1.addView(tvText);
            linears[finalI].addView(linear1);

            // On the first child group, every messageChild entry whose last character equals
            // finalI is dropped, removing messages left by an earlier expanded option of the same
            // top-level group. The k loop repeats that removal once per option of the parent
            // group; later passes find nothing left to remove.
            messageChildCopy = new ArrayList<String>(messageChild);
            for (int k = 0; k < parentOptionGroup.getOptions().size(); k++) {
                if ((((OptionGroup) parentOption.getOptionGroups().toArray()[0]).getId().toString()).equals(optionGroup.getId().toString())) {
                    for (int s = 0; s < messageChildCopy.size(); s++) {
                        String str = messageChildCopy.get(s);
                        String substring = str.substring(str.length() - 1, str.length());
                        if (substring.equals(String.valueOf(finalI))) {
                            messageChild.remove(str);
                        }

                    }
                }
            }

            // Adds the child group's pending message once; for example, with finalI 1 and a group
            // named Sauce the entry is the please-choose text, a space, then Sauce1. Radio picks
            // and checkbox rows remove it again.
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                if (!messageChild.contains(getResources().getString(R.string.please_choose) + " " + optionGroup.getName2()+finalI)) {
                    messageChild.add(getResources().getString(R.string.please_choose) + " " + optionGroup.getName2()+finalI);
                }
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                if (!messageChild.contains(getResources().getString(R.string.please_choose) + " " + optionGroup.getName3()+finalI)) {
                    messageChild.add(getResources().getString(R.string.please_choose) + " " + optionGroup.getName3()+finalI);
                }
            } else {
                if (!messageChild.contains(getResources().getString(R.string.please_choose) + " " + optionGroup.getName1()+finalI)) {
                    messageChild.add(getResources().getString(R.string.please_choose) + " " + optionGroup.getName1()+finalI);
                }
            }

            numChooseChild[a] = 0;

            // Controls of this child group only, so a radio click unchecks siblings within the
            // same child group.
            final Collection<RadioButton> radios = new LinkedList<RadioButton>();
            final Collection<AppCompatCheckBox> checks = new LinkedList<AppCompatCheckBox>();

            for (int i = 0; i < options.size(); i++) {

                final Option option = (Option) options.toArray()[i];

                LinearLayout.LayoutParams lnRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lnRowParams.setMargins(30, 10, 10, 10);

                LinearLayout lnRow = new LinearLayout(activity);
                lnRow.setOrientation(LinearLayout.HORIZONTAL);
                lnRow.setLayoutParams(lnRowParams);
                // Row and radio share id i, letting a click on either find the matching radio by
                // comparing ids.
                lnRow.setId(i);

                int sizeLine = Util.dpAsPixels(activity, 1);

                LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3);
                LinearLayout.LayoutParams tvParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f);
                LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sizeLine);
                tvParams2.setMargins(10, 0, 0, 0);
                viewParams.setMargins(10, 0, 10, 0);

                final TextView tvNameOption = new TextView(activity);
                tvNameOption.setLayoutParams(tvParams);
                if (activity.languageCountry.equals(menu.getLanguage2())) {
                    tvNameOption.setText(option.getName2() + "");
                } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                    tvNameOption.setText(option.getName3() + "");
                } else {
                    tvNameOption.setText(option.getName1() + "");
                }
                tvNameOption.setTextSize(14);
                tvNameOption.setTextColor(activity.getResources().getColor(R.color.black));
                tvNameOption.setPadding(0, 0, 0, 5);
                // Option names are aligned to the end when the device's default locale displays
                // its language under that Arabic name.
                if (Locale.getDefault().getDisplayLanguage().equals("العربية")){
                    tvNameOption.setGravity(Gravity.END);
                }

                TextView tvPriceOption = new TextView(activity);
                tvPriceOption.setLayoutParams(tvParams2);
                // Zero-priced options show no price text beside their name.
                if (!String.valueOf(option.getPrice()).equals("0.00")) {
                    tvPriceOption.setText(Util.convertStringCurrencyFomatter(activity, activity.company, option.getPrice()));
                }
                tvPriceOption.setTextSize(14);
                tvPriceOption.setTextColor(activity.getResources().getColor(R.color.green));
                tvPriceOption.setGravity(Gravity.END);

                // Required single-choice groups use radios; every other combination of min and max
                // uses checkboxes.
                if (optionGroup.getMaxChoice() == 1 && optionGroup.getMinChoice() != 0) {
                    final AppCompatRadioButton rbnOption = new AppCompatRadioButton(activity);
                    rbnOption.setLayoutParams(imgParams);
                    rbnOption.setId(i);
                    radios.add(rbnOption);

                    lnRow.addView(tvNameOption);
                    lnRow.addView(tvPriceOption);
                    lnRow.addView(rbnOption);

                    rbnOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            int id = v.getId();

                            // Built before the loop so the checked branch can add it.
                            // parentOptionGroup is the top-level group, which places child picks
                            // next to their parent's pick when createOrderItemOptions sorts by
                            // group id.
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(option);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);

                            for (int j = 0; j < radios.size(); j++) {
                                RadioButton radio = (RadioButton) radios.toArray()[j];
                                if (radio.getId() == id) {
                                    radio.setChecked(true);
                                    if (!String.valueOf(option.getPrice()).equals("0.00")) {
                                        subChoicePrices.add(option.getPrice());
                                        BigDecimal totalPrice = price;
                                        for (BigDecimal choice : choicePrices) {
                                            totalPrice = totalPrice.add(choice);
                                        }
                                        for (BigDecimal check : checkPrices) {
                                            totalPrice = totalPrice.add(check);
                                        }
                                        for (BigDecimal check : subCheckPrices) {
                                            totalPrice = totalPrice.add(check);
                                        }
                                        for (BigDecimal check : subChoicePrices) {
                                            totalPrice = totalPrice.add(check);
                                        }
                                    }
                                    // New picks carry parentOption so they are recognized as
                                    // children of the expanded option. contains depends on
                                    // OrderItemOption equality, since a new instance is built on
                                    // every click.
                                    if (!selectedOptions.contains(orderItemOption)) {
                                        orderItemOption.setParentOption(parentOption);
                                        selectedOptions.add(orderItemOption);
                                    }
                                    // Choosing any option satisfies this child group, so its
                                    // pending message for this top-level group is removed.
                                    if (activity.languageCountry.equals(menu.getLanguage2())) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName2()+finalI);
                                    } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName3()+finalI);
                                    } else {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName1()+finalI);
                                    }
                                } else {
                                    // Each other radio is unchecked, and every selected entry for
                                    // an option of this child group other than the clicked one is
                                    // dropped, leaving at most the new pick from this group.
                                    radio.setChecked(false);
                                    subChoicePrices.remove(option.getPrice());
                                    List<OrderItemOption> orderItemOptions = new ArrayList<OrderItemOption>(selectedOptions);
                                    for (Option option1 : options) {
                                        if (!option1.getId().toString().equals(option.getId().toString())) {
                                            for (OrderItemOption orderItemOption : orderItemOptions) {
                                                if (orderItemOption.getOption().getId().toString().equals(option1.getId().toString())) {
                                                    selectedOptions.remove(orderItemOption);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            setPriceTotal();
                        }
                    });


                    // Tapping the row runs the same steps as tapping its radio, matched through
                    // the shared id.
                    lnRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            int id = v.getId();


                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(option);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);

                            for (int j = 0; j < radios.size(); j++) {
                                RadioButton radio = (RadioButton) radios.toArray()[j];
                                if (radio.getId() == id) {

                                    radio.setChecked(true);
                                    if (!String.valueOf(option.getPrice()).equals("0.00")) {
                                        subChoicePrices.add(option.getPrice());
                                        BigDecimal totalPrice = price;
                                        for (BigDecimal choicePrice : choicePrices) {
                                            totalPrice = totalPrice.add(choicePrice);
                                        }
                                        for (BigDecimal checkPrice : checkPrices) {
                                            totalPrice = totalPrice.add(checkPrice);
                                        }
                                        for (BigDecimal checkPrice : subCheckPrices) {
                                            totalPrice = totalPrice.add(checkPrice);
                                        }
                                        for (BigDecimal checkPrice : subChoicePrices) {
                                            totalPrice = totalPrice.add(checkPrice);
                                        }
                                    }
                                    if (!selectedOptions.contains(orderItemOption)) {
                                        orderItemOption.setParentOption(parentOption);
                                        selectedOptions.add(orderItemOption);
                                    }
                                    if (activity.languageCountry.equals(menu.getLanguage2())) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName2()+finalI);
                                    } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName3()+finalI);
                                    } else {
                                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName1()+finalI);
                                    }
                                } else {
                                    radio.setChecked(false);
                                    subChoicePrices.remove(option.getPrice());
                                    List<OrderItemOption> orderItemOptions = new ArrayList<OrderItemOption>(selectedOptions);
                                    for (Option option1 : options) {
                                        if (!option1.getId().toString().equals(option.getId().toString())) {
                                            for (OrderItemOption orderItemOption : orderItemOptions) {
                                                if (orderItemOption.getOption().getId().toString().equals(option1.getId().toString())) {
                                                    selectedOptions.remove(orderItemOption);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            setPriceTotal();
                        }
                    });
                } else {

                    // Checkbox child groups do not block the add: their pending message is removed
                    // as soon as the rows are drawn.
                    final AppCompatCheckBox chkOption = new AppCompatCheckBox(activity);
                    chkOption.setLayoutParams(imgParams);
                    checks.add(chkOption);

                    lnRow.addView(tvNameOption);
                    lnRow.addView(tvPriceOption);
                    lnRow.addView(chkOption);

                    if (activity.languageCountry.equals(menu.getLanguage2())) {
                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName2()+finalI);
                    } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName3()+finalI);
                    } else {
                        messageChild.remove(getResources().getString(R.string.please_choose) + " " + optionGroup.getName1()+finalI);
                    }

                    // The row click toggles the checkbox itself, so the state tested is the one
                    // before the tap.
                    lnRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(option);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);

                            int id = v.getId();

                            if (chkOption.isChecked()) {
                                chkOption.setChecked(false);
                                // Removal from selectedOptions uses OrderItemOption equality
                                // against the freshly built instance.
                                selectedOptions.remove(orderItemOption);
                                if (!String.valueOf(option.getPrice()).equals("0.00")) {
                                    subCheckPrices.remove(option.getPrice());
                                    BigDecimal totalPrice = price;
                                    for (BigDecimal choicePrice : choicePrices) {
                                        totalPrice = totalPrice.add(choicePrice);
                                    }
                                    for (BigDecimal checkPrice : checkPrices) {
                                        totalPrice = totalPrice.add(checkPrice);
                                    }
                                    for (BigDecimal checkPrice : subCheckPrices) {
                                        totalPrice = totalPrice.add(checkPrice);
                                    }
                                }

                            } else {
                                chkOption.setChecked(true);
                                if (!selectedOptions.contains(orderItemOption)) {
                                    orderItemOption.setParentOption(parentOption);
                                    selectedOptions.add(orderItemOption);
                                }
                                if (!String.valueOf(option.getPrice()).equals("0.00")) {
                                    subCheckPrices.add(option.getPrice());
                                    BigDecimal totalPrice = price;
                                    for (BigDecimal choicePrice : choicePrices) {
                                        totalPrice = totalPrice.add(choicePrice);
                                    }
                                    for (BigDecimal checkPrice : checkPrices) {
                                        totalPrice = totalPrice.add(checkPrice);
                                    }
                                    for (BigDecimal checkPrice : subCheckPrices) {
                                        totalPrice = totalPrice.add(checkPrice);
                                    }
                                }
                            }
                            setPriceTotal();
                        }
                    });

                    // A CompoundButton toggles before its click listener runs, so isChecked here
                    // is already the new state and the setChecked calls leave it as it is.
                    chkOption.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            orderItemOption = new OrderItemOption();
                            orderItemOption.setOption(option);
                            orderItemOption.setParentOptionGroup(parentOptionGroup);
                            if (chkOption.isChecked()) {
                                chkOption.setChecked(true);
                                if (!selectedOptions.contains(orderItemOption)) {
                                    orderItemOption.setParentOption(parentOption);
                                    selectedOptions.add(orderItemOption);
                                }
                                if (!String.valueOf(option.getPrice()).equals("0.00")) {
                                    subCheckPrices.add(option.getPrice());
                                    BigDecimal totalPrice = price;
                                    for (BigDecimal choicePrice : choicePrices) {
                                        totalPrice = totalPrice.add(choicePrice);
                                    }
                                    for (BigDecimal checkPrice : checkPrices) {
                                        totalPrice = totalPrice.add(checkPrice);
                                    }
                                    for (BigDecimal checkPrice : subCheckPrices) {
                                        totalPrice = totalPrice.add(checkPrice);
                                    }
                                }
                            } else {
                                chkOption.setChecked(false);
                                selectedOptions.remove(orderItemOption);
                                if (!String.valueOf(option.getPrice()).equals("0.00")) {
                                    subCheckPrices.remove(option.getPrice());
                                    BigDecimal totalPrice = price;
                                    for (BigDecimal choicePrice : choicePrices) {
                                        totalPrice = totalPrice.add(choicePrice);
                                    }
                                    for (BigDecimal checkPrice : checkPrices) {
                                        totalPrice = totalPrice.add(checkPrice);
                                    }
                                    for (BigDecimal checkPrice : subCheckPrices) {
                                        totalPrice = totalPrice.add(checkPrice);
                                    }
                                }
                            }
                            setPriceTotal();
                        }
                    });
                }

                View view = new View(activity);
                view.setLayoutParams(viewParams);
                view.setBackgroundColor(activity.getResources().getColor(R.color.layout_transparent));

                // Each row is followed by a one-dp separator inside the group's nested container.
                linears[finalI].addView(lnRow);
                linears[finalI].addView(view);
            }
        }
    }
    /**
     * Builds the top-level option sections into lnContainer: a header, one row per option and the
     * nested linears[i] container for each group. It sizes the per-group arrays to the group count
     * and seeds message with a please-choose text that radio picks clear and checkbox counts
     * recompute from min and max. When a picked option has child groups, the handlers fetch it
     * through findOptionById.
     */
    private void getlinearChild(final Product product) {
        arrOrderItemOptions = new OrderItemOption[product.getOptionGroups().size()];
        message = new String[product.getOptionGroups().size()];
        numChoose = new int[product.getOptionGroups().size()];
        choicePrices = new BigDecimal[product.getOptionGroups().size()];
        linears = new LinearLayout[product.getOptionGroups().size()];

        for (int i = 0; i < product.getOptionGroups().size(); i++) {
            // Starts at zero so the sums over choicePrices never meet a null entry.
            choicePrices[i] = BigDecimal.ZERO;

            final OptionGroup parentOptionGroup = (OptionGroup) product.getOptionGroups().toArray()[i];
            parentOptions = parentOptionGroup.getOptions();

            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linears[i] = new LinearLayout(activity);
            linears[i].setOrientation(LinearLayout.VERTICAL);
            linears[i].setLayoutParams(params1);

            LinearLayout.LayoutParams lnHeaderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            LinearLayout lnHeader = new LinearLayout(activity);
            lnHeader.setLayoutParams(lnHeaderParams);

            LinearLayout.LayoutParams tvHeaderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            TextView tvText = new TextView(activity);
            tvText.setLayoutParams(tvHeaderParams);
            tvText.setAllCaps(true);
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                tvText.setText(getResources().getString(R.string.choose) + " " + parentOptionGroup.getName2());
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                tvText.setText(getResources().getString(R.string.choose) + " " + parentOptionGroup.getName3());
            } else {
                tvText.setText(getResources().getString(R.string.choose) + " " + parentOptionGroup.getName1());
            }
            tvText.setTextSize(18);
            tvText.setPadding(10, 20, 10, 10);
            tvText.setTextColor(activity.getResources().getColor(R.color.nameOption));
            lnHeader.setBackgroundColor(activity.getResources().getColor(R.color.bg_basket));

            // Every group starts unsatisfied; groups with min 0 drawn with checkboxes clear their
            // text below.
            if (activity.languageCountry.equals(menu.getLanguage2())) {
                message[i] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName2();
            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                message[i] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName3();
            } else {
                message[i] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName1();
            }

            numChoose[i] = 0;
            lnHeader.addView(tvText);
            lnContainer.addView(lnHeader);

            final Collection<RadioButton> radios = new LinkedList<RadioButton>();
            final Collection<AppCompatCheckBox> checks = new LinkedList<AppCompatCheckBox>();

            if (parentOptions != null) {
                for (int j = 0; j < parentOptions.size(); j++) {

                    final Option parentOption = (Option) parentOptions.toArray()[j];

                    LinearLayout.LayoutParams lnRowParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lnRowParams.setMargins(10, 10, 10, 10);

                    LinearLayout lnRow = new LinearLayout(activity);
                    lnRow.setOrientation(LinearLayout.HORIZONTAL);
                    lnRow.setLayoutParams(lnRowParams);
                    lnRow.setBackgroundColor(activity.getResources().getColor(R.color.white));
                    // Row id j pairs the row with the radio of the same id inside this group.
                    lnRow.setId(j);

                    int sizeLine = Util.dpAsPixels(activity, 1);

                    LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3.0f);
                    LinearLayout.LayoutParams tvParams2 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.1f);
                    LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, sizeLine);
                    tvParams2.setMargins(10, 0, 10, 0);
                    viewParams.setMargins(10, 0, 10, 0);

                    TextView tvNameOption = new TextView(activity);
                    tvNameOption.setLayoutParams(tvParams);
                    tvNameOption.setPadding(0, 0, 0, 5);
                    if (activity.languageCountry.equals(menu.getLanguage2())) {
                        tvNameOption.setText(parentOption.getName2() + "");
                    } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                        tvNameOption.setText(parentOption.getName3() + "");
                    } else {
                        tvNameOption.setText(parentOption.getName1() + "");
                    }
                    tvNameOption.setTextSize(16);
                    tvNameOption.setTextColor(activity.getResources().getColor(R.color.black));

                    TextView tvPriceOption = new TextView(activity);
                    tvPriceOption.setLayoutParams(tvParams2);
                    if (!String.valueOf(parentOption.getPrice()).equals("0.00")) {
                        tvPriceOption.setText(Util.convertStringCurrencyFomatter(activity, activity.company, parentOption.getPrice()));
                    }
                    tvPriceOption.setTextSize(16);
                    tvPriceOption.setTextColor(activity.getResources().getColor(R.color.green));
                    tvPriceOption.setGravity(Gravity.END);

                    // Required single-choice groups get radios; all other groups get checkboxes
                    // with counted limits.
                    if (parentOptionGroup.getMaxChoice() == 1 && parentOptionGroup.getMinChoice() != 0) {
                        final AppCompatRadioButton rbnOption = new AppCompatRadioButton(activity);
                        rbnOption.setLayoutParams(imgParams);
                        rbnOption.setId(j);
                        radios.add(rbnOption);

                        lnRow.addView(tvNameOption);
                        lnRow.addView(tvPriceOption);
                        lnRow.addView(rbnOption);

                        if (parentOptionGroup.getMinChoice() == 0) {
                            message[i] = "";
                            arrOrderItemOptions[i] = new OrderItemOption();
                        }

                        // Copies of the loop indexes, since the anonymous listeners may only
                        // capture effectively final values.
                        final int finalJ = j;
                        final int finalI = i;
                        rbnOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                System.out.println("ID = " + finalJ);

                                int id = v.getId();

                                // Checks the radio whose id matches the clicked view and unchecks
                                // the rest, so one option per group stays checked.
                                for (int i = 0; i < radios.size(); i++) {
                                    RadioButton radio = (RadioButton) radios.toArray()[i];
                                    if (radio.getId() == id) {

                                        radio.setChecked(true);

                                        if (!String.valueOf(parentOption.getPrice()).equals("0.00")) {
                                            choicePrices[finalI] = parentOption.getPrice();
                                            BigDecimal totalPrice = price;
                                            for (BigDecimal choicePrice : choicePrices) {
                                                totalPrice = totalPrice.add(choicePrice);
                                            }
                                            for (BigDecimal checkPrice : checkPrices) {
                                                totalPrice = totalPrice.add(checkPrice);
                                            }
                                            for (BigDecimal checkPrice : subCheckPrices) {
                                                totalPrice = totalPrice.add(checkPrice);
                                            }
                                            for (BigDecimal checkPrice : subChoicePrices) {
                                                totalPrice = totalPrice.add(checkPrice);
                                            }
                                        }

                                        // The pick fills slot finalI, replacing an earlier pick of
                                        // this group, and clears its message. isChooseOption ends
                                        // true only when no slot is null and, if checkbox groups
                                        // exist, selectedOptions is not empty.
                                        orderItemOption = new OrderItemOption();
                                        orderItemOption.setOption(parentOption);
                                        orderItemOption.setParentOptionGroup(parentOptionGroup);
                                        arrOrderItemOptions[finalI] = orderItemOption;
                                        isChooseOption = true;
                                        message[finalI] = "";
                                        for (OrderItemOption oio : arrOrderItemOptions) {
                                            if (oio == null) {
                                                isChooseOption = false;
                                                break;
                                            }
                                        }

                                        if (selectedOptions.size() < 1 && hasCheckOptions) {
                                            isChooseOption = false;
                                        }

                                    } else {
                                        radio.setChecked(false);
                                    }
                                }
                                // Re-reads the clicked group's options into the shared
                                // parentOptions field.
                                OptionGroup optionGroup = (OptionGroup) product.getOptionGroups().toArray()[finalI];
                                parentOptions = optionGroup.getOptions();

                                // Drops the child picks made under the previous choice in this
                                // group, then its pending child messages, whose last character is
                                // finalI.
                                removeChildOptions(parentOptionGroup);

                                messageChildCopy = new ArrayList<String>(messageChild);
                                for (int s = 0; s < messageChildCopy.size(); s++) {
                                    String str = messageChildCopy.get(s);
                                    String substring = str.substring(str.length() - 1, str.length());
                                    if (substring.equals(String.valueOf(finalI))) {
                                        messageChild.remove(str);
                                    }

                                }

                                setPriceTotal();

                                // An option with child groups is fetched and drawn into
                                // linears[finalI]; isChoice true clears the old child views once
                                // the fetch succeeds. Without child groups the section is emptied
                                // at once.
                                if (parentOption.getHasOptionGroups()) {
                                    findOptionById(parentOption.getId(),parentOptionGroup,finalI,true);
                                } else {
                                    linears[finalI].removeAllViews();
                                }

                            }
                        });


                        // Same steps as the radio listener, for taps anywhere on the row.
                        lnRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                int id = v.getId();

                                for (int i = 0; i < radios.size(); i++) {
                                    RadioButton radio = (RadioButton) radios.toArray()[i];
                                    if (radio.getId() == id) {
                                        radio.setChecked(true);
                                        if (!String.valueOf(parentOption.getPrice()).equals("0.00")) {
                                            choicePrices[finalI] = parentOption.getPrice();
                                            BigDecimal totalPrice = price;
                                            for (BigDecimal choicePrice : choicePrices) {
                                                totalPrice = totalPrice.add(choicePrice);
                                            }
                                            for (BigDecimal checkPrice : checkPrices) {
                                                totalPrice = totalPrice.add(checkPrice);
                                            }
                                            for (BigDecimal checkPrice : subCheckPrices) {
                                                totalPrice = totalPrice.add(checkPrice);
                                            }
                                            for (BigDecimal checkPrice : subChoicePrices) {
                                                totalPrice = totalPrice.add(checkPrice);
                                            }
                                        }

                                        orderItemOption = new OrderItemOption();
                                        orderItemOption.setOption(parentOption);
                                        orderItemOption.setParentOptionGroup(parentOptionGroup);
                                        arrOrderItemOptions[finalI] = orderItemOption;
                                        isChooseOption = true;
                                        message[finalI] = "";
                                        for (OrderItemOption oio : arrOrderItemOptions) {
                                            if (oio == null) {
                                                isChooseOption = false;
                                                break;
                                            }
                                        }
                                        if (selectedOptions.size() < 1 && hasCheckOptions) {
                                            isChooseOption = false;
                                        }
                                    } else {
                                        radio.setChecked(false);
                                    }
                                }

                                OptionGroup optionGroup = (OptionGroup) product.getOptionGroups().toArray()[finalI];
                                parentOptions = optionGroup.getOptions();

                                removeChildOptions(parentOptionGroup);

                                messageChildCopy = new ArrayList<String>(messageChild);
                                for (int s = 0; s < messageChildCopy.size(); s++) {
                                    String str = messageChildCopy.get(s);
                                    String substring = str.substring(str.length() - 1, str.length());
                                    if (substring.equals(String.valueOf(finalI))) {
                                        messageChild.remove(str);
                                    }

                                }

                                setPriceTotal();

                                if (parentOption.getHasOptionGroups()) {
                                    findOptionById(parentOption.getId(),parentOptionGroup,finalI,true);
                                } else {
                                    linears[finalI].removeAllViews();
                                }

                            }
                        });


                    } else {
                        // Min and max of the group, captured for the count checks in both
                        // listeners.
                        final int maxChoose = parentOptionGroup.getMaxChoice();
                        final int minChoose = parentOptionGroup.getMinChoice();

                        // Placeholder with no option so the null scans over arrOrderItemOptions
                        // pass; the collectors skip it because its option is null.
                        arrOrderItemOptions[i] = new OrderItemOption();

                        hasCheckOptions = true;
                        final AppCompatCheckBox chkOption = new AppCompatCheckBox(activity);
                        chkOption.setLayoutParams(imgParams);
                        checks.add(chkOption);

                        lnRow.addView(tvNameOption);
                        lnRow.addView(tvPriceOption);
                        lnRow.addView(chkOption);

                        // A group with min 0 starts satisfied, so nothing blocks the add until too
                        // many are checked.
                        if (parentOptionGroup.getMinChoice() == 0) {
                            message[i] = "";
                            arrOrderItemOptions[i] = new OrderItemOption();
                        }

                        final int finalI = i;
                        // Row taps toggle the checkbox here, so the branch is chosen by the state
                        // before the tap.
                        lnRow.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                orderItemOption = new OrderItemOption();
                                orderItemOption.setOption(parentOption);
                                orderItemOption.setParentOptionGroup(parentOptionGroup);

                                if (!chkOption.isChecked()) {
                                    chkOption.setChecked(true);

                                    if (!String.valueOf(parentOption.getPrice()).equals("0.00")) {
                                        checkPrices.add(parentOption.getPrice());
                                        BigDecimal totalPrice = price;
                                        for (BigDecimal choicePrice : choicePrices) {
                                            totalPrice = totalPrice.add(choicePrice);
                                        }
                                        for (BigDecimal checkPrice : checkPrices) {
                                            totalPrice = totalPrice.add(checkPrice);
                                        }
                                        for (BigDecimal checkPrice : subCheckPrices) {
                                            totalPrice = totalPrice.add(checkPrice);
                                        }
                                    }
                                    isChooseOption = true;
                                    message[finalI] = "";
                                    // Counts the check and compares the count with min and max;
                                    // for example, with min 2 and max 3 the first check gives a
                                    // min-choose text naming 2, the second clears it, and a fourth
                                    // gives a max-choose text naming 3.
                                    numChoose[finalI] = numChoose[finalI] + 1;

                                    if (numChoose[finalI] < minChoose) {
                                        isChooseOption = false;
                                        if (activity.languageCountry.equals(menu.getLanguage2())) {
                                            message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName2();
                                        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                            message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName3();
                                        } else {
                                            message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName1();
                                        }
                                    } else if (numChoose[finalI] > maxChoose) {
                                        isChooseOption = false;
                                        if (activity.languageCountry.equals(menu.getLanguage2())) {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName2();
                                        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName3();
                                        } else {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName1();
                                        }
                                    }

                                    // Top-level checkbox picks are added without parentOption,
                                    // which keeps removeChildOptions from dropping them.
                                    if (!selectedOptions.contains(orderItemOption)) {
                                        selectedOptions.add(orderItemOption);
                                    }

                                    for (OrderItemOption oio : arrOrderItemOptions) {
                                        if (oio == null) {
                                            isChooseOption = false;
                                            break;
                                        }
                                    }

                                    if (selectedOptions.size() < 1) {
                                        isChooseOption = false;
                                    }

                                    // Fetches the option's child groups with isChoice false;
                                    // getlinearChild2 still clears the section before drawing, so
                                    // only the last expanded option's child groups are shown.
                                    if (parentOption.getHasOptionGroups()) {
                                        findOptionById(parentOption.getId(),parentOptionGroup,finalI,false);
                                    }

                                } else {
                                    chkOption.setChecked(false);
                                    if (!String.valueOf(parentOption.getPrice()).equals("0.00")) {
                                        checkPrices.remove(parentOption.getPrice());
                                        BigDecimal totalPrice = price;
                                        for (BigDecimal choicePrice : choicePrices) {
                                            totalPrice = totalPrice.add(choicePrice);
                                        }
                                        for (BigDecimal checkPrice : checkPrices) {
                                            totalPrice = totalPrice.add(checkPrice);
                                        }
                                        for (BigDecimal checkPrice : subCheckPrices) {
                                            totalPrice = totalPrice.add(checkPrice);
                                        }
                                    }

                                    // The child section and its messages are cleared only when
                                    // this option is the one whose child groups are shown.
                                    if (parentOptionIdCheckBox==parentOption.getId()){
                                        linears[finalI].removeAllViews();
                                        messageChildCopy = new ArrayList<String>(messageChild);
                                        for (int s = 0; s < messageChildCopy.size(); s++) {
                                            String str = messageChildCopy.get(s);
                                            String substring = str.substring(str.length() - 1, str.length());
                                            if (substring.equals(String.valueOf(finalI))) {
                                                messageChild.remove(str);
                                            }

                                        }
                                    }
                                    // Removes the pick, then every selected child pick whose
                                    // parentOption id equals this option's id; a copy is iterated
                                    // so removal does not disturb the loop.
                                    numChoose[finalI] = numChoose[finalI] - 1;
                                    selectedOptions.remove(orderItemOption);

                                    if (selectedOptions.size() < 1) {
                                        isChooseOption = false;
                                    }

                                    Collection<OrderItemOption> orderItemOptions1 = new LinkedList<OrderItemOption>();
                                    orderItemOptions1.addAll(selectedOptions);
                                    for(int z = 0; z < orderItemOptions1.size(); z++){
                                        OrderItemOption or = (OrderItemOption) orderItemOptions1.toArray()[z];
                                        if (or.getOption() != null && or.getParentOption()!= null) {
                                            if (or.getParentOption().getId().toString().equals(orderItemOption.getOption().getId().toString())) {
                                                selectedOptions.remove(or);
                                            }
                                        }
                                    }

                                    // Recomputes the text from the new count: zero gives
                                    // please-choose when min is not 0, a count within min to max
                                    // clears it, otherwise the min or max text is set. For
                                    // example, with min 1 and max 2, unchecking from 3 to 2 clears
                                    // it and from 1 to 0 restores please-choose.
                                    if (numChoose[finalI] == 0) {
                                        if (minChoose != 0) {
                                            if (activity.languageCountry.equals(menu.getLanguage2())) {
                                                message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName2();
                                            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                                message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName3();
                                            } else {
                                                message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName1();
                                            }
                                        } else {
                                            message[finalI] = "";
                                        }

                                    } else if (numChoose[finalI] <= maxChoose && numChoose[finalI] >= minChoose ) {
                                        message[finalI] = "";

                                    } else if (numChoose[finalI] < minChoose) {
                                            isChooseOption = false;
                                            if (activity.languageCountry.equals(menu.getLanguage2())) {
                                                message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName2();
                                            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                                message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName3();
                                            } else {
                                                message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName1();
                                            }

                                    } else if (numChoose[finalI] > maxChoose) {
                                        isChooseOption = false;
                                        if (activity.languageCountry.equals(menu.getLanguage2())) {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName2();
                                        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName3();
                                        } else {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName1();
                                        }
                                    }
                                }

                                setPriceTotal();
                            }
                        });

                        // The checkbox toggles before this listener, so isChecked is the state
                        // after the tap; both branches follow the row listener's steps.
                        chkOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                orderItemOption = new OrderItemOption();
                                orderItemOption.setOption(parentOption);
                                orderItemOption.setParentOptionGroup(parentOptionGroup);
                                if (chkOption.isChecked()) {
                                    chkOption.setChecked(true);

                                    if (!String.valueOf(parentOption.getPrice()).equals("0.00")) {
                                        checkPrices.add(parentOption.getPrice());
                                        BigDecimal totalPrice = price;
                                        for (BigDecimal choicePrice : choicePrices) {
                                            totalPrice = totalPrice.add(choicePrice);
                                        }
                                        for (BigDecimal checkPrice : checkPrices) {
                                            totalPrice = totalPrice.add(checkPrice);
                                        }
                                    }
                                    isChooseOption = true;
                                    message[finalI] = "";
                                    numChoose[finalI] = numChoose[finalI] + 1;
                                    if (numChoose[finalI] < minChoose) {
                                        isChooseOption = false;
                                        if (activity.languageCountry.equals(menu.getLanguage2())) {
                                            message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName2();
                                        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                            message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName3();
                                        } else {
                                            message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName1();
                                        }
                                    } else if (numChoose[finalI] > maxChoose) {
                                        isChooseOption = false;
                                        if (activity.languageCountry.equals(menu.getLanguage2())) {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName2();
                                        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName3();
                                        } else {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName1();
                                        }
                                    }
                                    if (!selectedOptions.contains(orderItemOption)) {
                                        selectedOptions.add(orderItemOption);
                                    }
                                    for (OrderItemOption oio : arrOrderItemOptions) {
                                        if (oio == null) {
                                            isChooseOption = false;
                                            break;
                                        }
                                    }
                                    if (selectedOptions.size() < 1) {
                                        isChooseOption = false;
                                    }

                                    if (parentOption.getHasOptionGroups()) {
                                        findOptionById(parentOption.getId(),parentOptionGroup,finalI,false);
                                    }

                                } else {
                                    chkOption.setChecked(false);
                                    if (!String.valueOf(parentOption.getPrice()).equals("0.00")) {
                                        checkPrices.remove(parentOption.getPrice());
                                        BigDecimal totalPrice = price;
                                        for (BigDecimal choicePrice : choicePrices) {
                                            totalPrice = totalPrice.add(choicePrice);
                                        }
                                        for (BigDecimal checkPrice : checkPrices) {
                                            totalPrice = totalPrice.add(checkPrice);
                                        }
                                    }

                                    if (parentOptionIdCheckBox==parentOption.getId()){
                                        linears[finalI].removeAllViews();
                                        messageChildCopy = new ArrayList<String>(messageChild);
                                        for (int s = 0; s < messageChildCopy.size(); s++) {
                                            String str = messageChildCopy.get(s);
                                            String substring = str.substring(str.length() - 1, str.length());
                                            if (substring.equals(String.valueOf(finalI))) {
                                                messageChild.remove(str);
                                            }

                                        }
                                    }

                                    numChoose[finalI] = numChoose[finalI] - 1;
                                    selectedOptions.remove(orderItemOption);

                                    if (selectedOptions.size() < 1) {
                                        isChooseOption = false;
                                    }

                                    Collection<OrderItemOption> orderItemOptions1 = new LinkedList<OrderItemOption>();
                                    orderItemOptions1.addAll(selectedOptions);
                                    for(int z = 0; z < orderItemOptions1.size(); z++){
                                        OrderItemOption or = (OrderItemOption) orderItemOptions1.toArray()[z];
                                        if (or.getOption() != null && or.getParentOption()!= null) {
                                            if (or.getParentOption().getId().toString().equals(orderItemOption.getOption().getId().toString())) {
                                                selectedOptions.remove(or);
                                            }
                                        }
                                    }

                                    if (numChoose[finalI] == 0) {
                                        if (minChoose != 0) {
                                            if (activity.languageCountry.equals(menu.getLanguage2())) {
                                                message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName2();
                                            } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                                message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName3();
                                            } else {
                                                message[finalI] = getResources().getString(R.string.please_choose) + " " + parentOptionGroup.getName1();
                                            }
                                        } else {
                                            message[finalI] = "";
                                        }

                                    } else if (numChoose[finalI] <= maxChoose && numChoose[finalI] >= minChoose ) {
                                        message[finalI] = "";

                                    } else if (numChoose[finalI] < minChoose) {
                                        isChooseOption = false;
                                        if (activity.languageCountry.equals(menu.getLanguage2())) {
                                            message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName2();
                                        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                            message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName3();
                                        } else {
                                            message[finalI] = getResources().getString(R.string.min_choose) + " " + minChoose + " " + parentOptionGroup.getName1();
                                        }

                                    } else if (numChoose[finalI] > maxChoose) {
                                        isChooseOption = false;
                                        if (activity.languageCountry.equals(menu.getLanguage2())) {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName2();
                                        } else if (activity.languageCountry.equals(menu.getLanguage3())) {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName3();
                                        } else {
                                            message[finalI] = getResources().getString(R.string.max_choose) + " " + maxChoose + " " + parentOptionGroup.getName1();
                                        }
                                    }
                                }

                                setPriceTotal();
                            }
                        });
                    }


                    // Separator after each row inside lnContainer.
                    View view = new View(activity);
                    view.setLayoutParams(viewParams);
                    view.setBackgroundColor(activity.getResources().getColor(R.color.layout_transparent));

                    lnContainer.addView(lnRow);
                    lnContainer.addView(view);
                    // A view can have only one parent, so linears[i] is detached and re-added
                    // after each row; when the loop ends it sits below the group's last option.
                    // For example, with 3 options it is added after row 0 and moved after rows 1
                    // and 2.
                    if (linears[i].getParent() != null) {
                        ((ViewGroup) linears[i].getParent()).removeView(linears[i]);
                    }
                    lnContainer.addView(linears[i]);
                }
            }
        }
    }

    /** Drops the chosen child options of the group's previous choice. */
    private void removeChildOptions(OptionGroup parentOptionGroup) {
        // Iterates a copy so entries can be removed. Only entries with a parentOption, which marks
        // child picks, and whose parentOptionGroup id equals the given group's id are removed.
        for (OrderItemOption or : new ArrayList<OrderItemOption>(selectedOptions)) {
            if (or.getParentOption() != null && or.getParentOptionGroup().getId().toString().equals(parentOptionGroup.getId().toString())) {
                selectedOptions.remove(or);
            }
        }
    }

    /**
     * Loads the option with the given id off the main thread and draws its child groups for
     * top-level group finalI. A non-cancelable progress dialog blocks input until onPostExecute.
     * isChoice true, passed by radio groups, clears the group's child section before redrawing.
     */
    private void findOptionById(int id, final OptionGroup optionGroup, final int finalI, boolean isChoice) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final OptionService optionService = new OptionService();
        // A new RestTemplate is set on each call, and the service is used only inside this task.
        optionService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Option>() {
            @Override
            protected Option doInBackground(Void... voids) {
                // Any exception becomes a null result, which onPostExecute shows as an error toast
                // after closing the progress dialog.
                try {
                    return optionService.findOptionByID(id);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Option result) {
                if (result != null) {
                    if (isChoice){
                        linears[finalI].removeAllViews();
                    }
                    mProgressBar.cancel();
                    // When the fetched option has child groups, its id is remembered for the
                    // uncheck handlers, lnContainer2 is emptied, the groups are drawn and the
                    // group index is stored; otherwise only the progress dialog closes, plus the
                    // clearing done for isChoice.
                    if (result.getOptionGroups()!=null && result.getOptionGroups().size()>0) {
                        parentOptionIdCheckBox = result.getId();
                        options = new LinkedList<Option>();
                        lnContainer2.removeAllViews();
                        getlinearChild2(result, optionGroup, finalI);
                        positionOpition = finalI;
                    }

                } else {
                    mProgressBar.cancel();
                    Toast.makeText(getActivity(), "Reponse Error",
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }


    /**
     * Binds the layout's views to fields and routes the back, basket, minus, plus and add buttons
     * to this fragment's onClick.
     */
    private void init(View rootView) {
        frTitle = (FrameLayout) rootView.findViewById(R.id.fr_title);
        imgBack = (ImageView) rootView.findViewById(R.id.img_back);
        imgBasket = (ImageView) rootView.findViewById(R.id.img_basket);
        imgProduct = (ImageView) rootView.findViewById(R.id.img_product);
        tvBasket = (TextView) rootView.findViewById(R.id.tv_basket);
        lnBasket = (LinearLayout) rootView.findViewById(R.id.ln_basket);
        tvAmountBasket = (TextView) rootView.findViewById(R.id.tv_amount_basket);
        tvName = (TextView) rootView.findViewById(R.id.tv_name);
        tvDesciptions = (TextView) rootView.findViewById(R.id.tv_description);
        tvPrice = (TextView) rootView.findViewById(R.id.tv_price);
        tvQuantity = (TextView) rootView.findViewById(R.id.tv_quantity);
        imgMinus = (ImageView) rootView.findViewById(R.id.img_minus);
        imgPlus = (ImageView) rootView.findViewById(R.id.img_plus);
        lnQuantity = (LinearLayout) rootView.findViewById(R.id.ln_quantity);
        edtInstructions = (EditText) rootView.findViewById(R.id.edt_instruction);
        lnContainer = (LinearLayout) rootView.findViewById(R.id.ln_container);
        lnContainer2 = rootView.findViewById(R.id.ln_container2);
        btnAddToCart = (Button) rootView.findViewById(R.id.btn_add_to_cart);

        imgBack.setOnClickListener(this);
        lnBasket.setOnClickListener(this);
        imgMinus.setOnClickListener(this);
        imgPlus.setOnClickListener(this);
        btnAddToCart.setOnClickListener(this);

        // The floating button starts hidden; when shown and tapped it opens the chat activity.
        FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        fab.hide();
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(activity, ZopimChatActivity.class));
            }
        });
    }

    /**
     * Dispatches by comparing the clicked view with the bound fields.
     */
    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == lnBasket) {
            // Opens the cart as a child dialog over this one, using the activity's cart.
            new BasketDialog(activity.shoppingCart).show(getChildFragmentManager(), "");
        } else if (v == imgMinus) {
            // Quantity floor is 1; a tap at 1 does nothing.
            if (quantity > 1) {
                quantity -= 1;
                tvQuantity.setText("" + quantity);
                BigDecimal totalPrice = price;
                if (choicePrices != null) {
                    for (BigDecimal choicePrice : choicePrices) {
                        totalPrice = totalPrice.add(choicePrice);
                    }
                }
                for (BigDecimal checkPrice : subCheckPrices) {
                    totalPrice = totalPrice.add(checkPrice);
                }

                setPriceTotal();

            }
        } else if (v == imgPlus) {
            quantity += 1;
            tvQuantity.setText("" + quantity);

            BigDecimal totalPrice = price;

            if (choicePrices != null) {
                for (BigDecimal choicePrice : choicePrices) {
                    totalPrice = totalPrice.add(choicePrice);
                }
            }
            for (BigDecimal checkPrice : subCheckPrices) {
                totalPrice = totalPrice.add(checkPrice);
            }

            setPriceTotal();
        } else if (v == btnAddToCart) {
            // Blocks the add while any top-level group has a pending text, showing the first one
            // in group order.
            String msg = "";
            if (message != null) {
                for (String s : message) {
                    if (!s.equals("")) {
                        msg = s;
                        break;
                    }
                }
            }

            // The first pending child message is shown only when no top-level message is pending.
            String msgChild = "";
            if (messageChild != null) {
                for (String s : messageChild) {
                    if (!s.equals("")){
                        // Drop the trailing option group index
                        msgChild = s.substring(0, s.length() - 1);
                        break;
                    }
                }
            }


            if (!msg.equals("")) {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }else if (!msgChild.equals("")) {
                Toast.makeText(activity, msgChild, Toast.LENGTH_LONG).show();
            } else {
                // Except for GROCERYPORTAL companies, a cart holding items from a branch other
                // than the menu's asks to change store; otherwise a branch with any active
                // pre-ordering service adds at once and any other branch is checked for opening
                // first.
                if (!activity.company.getCompanyType().equals("GROCERYPORTAL")) {
                    // branchId -1 means no branch has been recorded yet; addBasket records it on
                    // the first add.
                    if (activity.branchId != -1 && activity.branchId != menu.getBranchId() && activity.shoppingCart.getItemCount() != 0) {
                        showDialogChangeStore();
                    } else {
                        boolean isPreOrder = false;
                        for (Service service : activity.branch.getServices()){
                            if (service.isActive()) {
                                if (service.getHasPreOrdering()) {
                                    isPreOrder = true;
                                }
                            }
                        }
                        if (!isPreOrder) {
                            checkBranchOpen(activity.branch);
                        } else {
                            addBasket();
                        }
                    }
                } else {
                    // For GROCERYPORTAL the recorded branch is compared with activity.branch
                    // itself, and opening is checked before every add.
                    if (activity.branchId != -1 && activity.branchId != activity.branch.getId() && activity.shoppingCart.getItemCount() != 0) {
                        showDialogChangeStore();
                    } else {
                        checkBranchOpen(activity.branch);
                    }
                }
            }
        }
    }



    /**
     * Adds the item when any active service is serving now, or when any active service allows
     * pre-ordering and either has pre-order settings or is serving; otherwise shows the
     * shop-closed toast. An empty collection counts as closed.
     */
    private void setOpenStatuses(Collection<Service> services) {
        boolean isOpen = false;
        boolean isOrdering = false;
        for (Service service : services) {
            if (service.isActive()) {
                if (service.isServingNow()) {
                    isOpen = true;
                }
                if (service.getHasPreOrdering()) {
                    if (service.getHasPreOrderSettings() || service.isServingNow()) {
                        isOrdering = true;
                    }
                }
            }
        }

        if (isOpen) {
            addBasket();
        } else {
            if (isOrdering) {
                addBasket();
            } else {
                Toast.makeText(activity, getResources().getString(R.string.shop_is_closed), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the branch's services in the background, passing its id and time zone, and hands
     * them to setOpenStatuses; a failed call yields null and an error toast. The non-cancelable
     * progress dialog stays up until the result arrives.
     */
    private void checkBranchOpen(final Branch branch) {
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final ServiceService serviceService = new ServiceService();
        serviceService.setRestTemplate(new RestTemplate());

        new AsyncTask<Void, Void, Collection<Service>>() {
            @Override
            protected Collection<Service> doInBackground(Void... voids) {
                try {
                    return serviceService.findServices(0, 10, branch.getId(), null, branch.getTimeZone());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<Service> result) {
                if (result != null) {
                    mProgressBar.cancel();
                    setOpenStatuses(result);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Reponse Error",
                            Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }



    private void setPriceTotal() {
    }

    /**
     * Builds a separate OrderItem from the current quantity, instructions and picks, ordered the
     * same way as createOrderItemOptions orders them, and returns the subtotal OrderItem computes
     * for it; no field of the dialog is changed.
     */
    private BigDecimal totalPrice() {
        OrderItem orderItem1 = new OrderItem();
        orderItem1.setOrderItemId(generateRandomString());
        orderItem1.setProduct(product);
        orderItem1.setForWho("");
        orderItem1.setInstructions(edtInstructions.getText().toString());
        orderItem1.setQuantity(quantity);
        Collection<OrderItemOption> orderItemOptions = new LinkedList<OrderItemOption>();
        // Null slots and empty placeholders are skipped, so only real radio picks join the
        // checkbox and child picks.
        if (arrOrderItemOptions != null) {
            for (int i = 0; i < arrOrderItemOptions.length; i++) {
                if (arrOrderItemOptions[i] != null && arrOrderItemOptions[i].getOption()!=null) {
                    orderItemOptions.add(arrOrderItemOptions[i]);
                }
            }
        }

        orderItemOptions.addAll(selectedOptions);

        // Order the options by parent option group id
        for(int a = 0; a<orderItemOptions.size();a++){
            // Each pair a before b is compared and swapped when a's group id is larger, giving
            // ascending ids; for example, ids 5, 2, 3 become 2, 5, 3 and then 2, 3, 5. The cast
            // works because the list is a LinkedList, and every entry needs a parentOptionGroup.
            int second = a+1;
            for(int b = second; b<=orderItemOptions.size()-1; b++){
                OrderItemOption orderOption1 = (OrderItemOption) orderItemOptions.toArray()[a];
                OrderItemOption orderOption2 = (OrderItemOption) orderItemOptions.toArray()[b];
                if(orderOption1.getParentOptionGroup().getId()>orderOption2.getParentOptionGroup().getId()){
                    Collections.swap((List<?>) orderItemOptions, a, b);
                }
            }
        }

        orderItem1.setOrderItemOptions(orderItemOptions);
        return orderItem1.getPurchaseSubTotal();
    }

    /**
     * Records the branch and menu on the activity, which the next add's store check compares
     * against, then fills orderItem, hands it to the cart, notifies the AddItemListener singleton
     * and closes the dialog.
     */
    private void addBasket() {

        activity.branchId = activity.branch.getId();
        activity.menuId = menu.getId();
        activity.branchIdMenu = menu.getBranchId();

        // Each cart item gets a new random 8-character id from generateRandomString.
        orderItem.setOrderItemId(generateRandomString());
        orderItem.setProduct(product);
        orderItem.setForWho("");
        orderItem.setInstructions(edtInstructions.getText().toString());
        orderItem.setQuantity(quantity);
        orderItem.setOrderItemOptions(createOrderItemOptions(orderItem));

        activity.addBasket(orderItem);
        // The success toast and listener notification come after the cart is updated, so listeners
        // see the new contents.
        Toast.makeText(activity, activity.getResources().getString(R.string.add_complete), Toast.LENGTH_LONG).show();
        AddItemListener.getIntance().setBasket();
        dismiss();
    }

    /**
     * Asks before switching the cart to the current branch. OK clears the whole cart and then
     * follows the same pre-order or opening check as the add button; Cancel leaves the cart and
     * this dialog as they are.
     */
    private void showDialogChangeStore() {
        new AlertDialog.Builder(activity)
                .setMessage(getResources().getString(R.string.change_store))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.alert_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.clearAllBasket();
                        boolean isPreOrder = false;
                        for (Service service : activity.branch.getServices()){
                            if (service.isActive()) {
                                if (service.getHasPreOrdering()) {
                                    isPreOrder = true;
                                }
                            }
                        }
                        if (!isPreOrder) {
                            checkBranchOpen(activity.branch);
                        } else {
                            addBasket();
                        }
                    }
                })
                .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    /**
     * Builds an 8-character id from 26 lowercase letters and 10 digits, giving 36 to the power 8,
     * about 2.8 trillion, possible values; a new Random is created on each call.
     */
    private String generateRandomString() {
        Random random = new Random();
        int targetStringLength = 8;
        StringBuilder buffer = new StringBuilder(targetStringLength);
        for (int i = 0; i < targetStringLength; i++) {
            buffer.append("abcdefghijklmnopqrstuvwxyz0123456789"
                    .charAt(random.nextInt("abcdefghijklmnopqrstuvwxyz0123456789".length())));
        }
        String generatedString = buffer.toString();
        return generatedString;
    }

    /**
     * Collects the real radio picks from arrOrderItemOptions and all of selectedOptions, sorts
     * them by parentOptionGroup id, stores the sorted list in orderItemOptions and returns a copy
     * in which each entry has quantity 1 and purchase subtotal set to the product's base price.
     * The orderItem argument supplies that product.
     */
    private Collection<OrderItemOption> createOrderItemOptions(OrderItem orderItem) {
        Collection<OrderItemOption> orderItemOptions1 = new LinkedList<OrderItemOption>();

        Collection<OrderItemOption> orderItemOptions2 = new LinkedList<OrderItemOption>();
        if (arrOrderItemOptions != null) {
            for (int i = 0; i < arrOrderItemOptions.length; i++) {
                if (arrOrderItemOptions[i] != null && arrOrderItemOptions[i].getOption()!=null) {
                    orderItemOptions2.add(arrOrderItemOptions[i]);
                }
            }
        }

        for (OrderItemOption orderItemOption : selectedOptions) {
            orderItemOptions2.add(orderItemOption);
        }

        // Order the options by parent option group id
        for(int a = 0; a<orderItemOptions2.size();a++){
            // Same pairwise ascending swap as in totalPrice, so radio, checkbox and child picks of
            // one top-level group end up next to each other.
            int second = a+1;
            for(int b = second; b<=orderItemOptions2.size()-1; b++){
                OrderItemOption orderOption1 = (OrderItemOption) orderItemOptions2.toArray()[a];
                OrderItemOption orderOption2 = (OrderItemOption) orderItemOptions2.toArray()[b];
                if(orderOption1.getParentOptionGroup().getId()>orderOption2.getParentOptionGroup().getId()){
                    Collections.swap((List<?>) orderItemOptions2, a, b);
                }
            }
        }

        this.orderItemOptions = orderItemOptions2;


        // Entries are the same objects held in selectedOptions and arrOrderItemOptions, so these
        // setters change them there too.
        for (int i = 0; i < this.orderItemOptions.size(); i++) {
            OrderItemOption orderItemOption = (OrderItemOption) this.orderItemOptions.toArray()[i];
            orderItemOption.setQuantity(1);
            orderItemOption.setPurchaseSubTotal(orderItem.getProduct().getPrice());
            orderItemOptions1.add(orderItemOption);
        }

        return orderItemOptions1;
    }
}
