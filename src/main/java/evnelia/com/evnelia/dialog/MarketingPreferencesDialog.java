/*
 * Lets a customer turn email, SMS and, where the company allows it, push-notification promotions
 * on or off. init shows the customer's saved flags on the switches before wiring up listeners.
 * After that, any switch change calls updateCustomer, which copies every switch into the customer,
 * sends the whole profile to the server in the background and, on success, stores the returned
 * customer in default shared preferences. The customer and company come from the two-argument
 * constructor; the no-argument one leaves them null.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.service.api.v1.CustomerService;
import com.google.gson.Gson;
import com.ordertiger.R;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;

public class MarketingPreferencesDialog extends DialogFragment implements View.OnClickListener {

    /**
     * The caller's object, changed in place by updateCustomer, so the new switch values are on it
     * even if the server call fails.
     */
    private Customer customer;
    private Company company;

    private MainActivity activity;
    private FrameLayout frTitle;
    private ImageView imgBack;

    private LinearLayout lnPushNotification;
    private SwitchCompat swEmail;
    private SwitchCompat swSMS;
    private SwitchCompat swNotification;
    private ProgressDialog mProgressBar;

    public MarketingPreferencesDialog() {

    }

    @SuppressLint("ValidFragment")
    public MarketingPreferencesDialog(Customer customer, Company company) {
        this.customer = customer;
        this.company = company;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_marketing_preferences, container, false);
        init(view);
        return view;
    }

    private void init(View view) {
        frTitle = (FrameLayout) view.findViewById(R.id.fr_title);
        imgBack = (ImageView) view.findViewById(R.id.img_back);
        lnPushNotification = (LinearLayout) view.findViewById(R.id.ln_push_notification);
        swEmail = (SwitchCompat) view.findViewById(R.id.sw_email);
        swSMS = (SwitchCompat) view.findViewById(R.id.sw_sms_text_message);
        swNotification = (SwitchCompat) view.findViewById(R.id.sw_app_push_notification);

        imgBack.setOnClickListener(this);

        // Each switch ends up checked exactly when its flag is true.
        swEmail.setChecked(customer.getPromotionEmail() ? customer.getPromotionEmail() : false);
        swSMS.setChecked(customer.getPromotionSms() ? customer.getPromotionSms() : false);

        // A null company shows the push row; otherwise the company's setting decides. The switch
        // in a hidden row is left unchanged.
        if (company == null || company.isClientSendPushNotification()) {
            lnPushNotification.setVisibility(View.VISIBLE);
            swNotification.setChecked(customer.getReceivePushNotification() ? customer.getReceivePushNotification() : false);
        } else {
            lnPushNotification.setVisibility(View.GONE);
        }

        // Listeners are attached after the initial setChecked calls, so loading the saved flags
        // does not send an update. From here on, every toggle sends one request with its own
        // progress dialog.
        swEmail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateCustomer();
            }
        });

        swSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateCustomer();
            }
        });

        swNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                updateCustomer();
            }
        });
    }

    private void updateCustomer() {

        customer.setPromotionEmail(swEmail.isChecked());
        customer.setPromotionSms(swSMS.isChecked());

        // When the company does not send push notifications, the customer's push flag keeps its
        // existing value rather than taking the hidden switch's.
        if (company.isClientSendPushNotification()) {
            customer.setReceivePushNotification(swNotification.isChecked());
        }

        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        CustomerService customerService = new CustomerService();
        customerService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Customer>() {

            @Override
            protected Customer doInBackground(Void... params) {
                Customer cust;
                try {
                    // Exceptions are printed and turned into null, which the callback treats as a
                    // failed update.
                    cust = customerService.updateCustomerProfile(customer);
                    return cust;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Customer customer) {
                // A dialog that has left its activity (the screen was turned) is not touched, but
                // the saved choices still reach the screen that took its place.
                if (!isAdded()) {
                    // Saving still works here because saveSharedPreferences uses the activity
                    // field captured in onCreateView.
                    if (customer != null) {
                        saveSharedPreferences(customer);
                        for (MainActivity main : MainActivity.getInstances()) {
                            main.setUserDetail();
                        }
                    }
                    return;
                }
                if (customer != null) {
                    // What gets saved is the returned customer, which shadows the field. On
                    // failure only a toast reports it, and the switches keep the state the user
                    // set.
                    saveSharedPreferences(customer);
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.update_success), Toast.LENGTH_LONG).show();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, getResources().getString(R.string.update_error), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    private void saveSharedPreferences(Customer customer) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(customer);

        // Only the "customer" key is replaced; the other login keys written by LoginDialog are
        // left as they are, and commit writes synchronously.
        editor.putString("customer", json);

        editor.commit();
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            this.dismiss();
        }
    }
}
