/*
 * Lists the customer's delivery addresses in a full-screen dialog and lets the user open one for
 * editing, delete one after a yes/no prompt, or ask MainActivity to add a new one. The list loads
 * in the background 300 ms after the view is built. Each successful load or post-delete reload
 * writes the returned collection into both MainActivity.customer and this dialog's customer, then
 * stores that customer as JSON in default shared preferences. Open dialogs sit in a static list
 * from onCreate until onDetach or onDestroy, so outside code can reach them and push a newly added
 * address in through addAddress. Row text is assembled from the company's address field rules.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Customer;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.service.api.v1.AddressService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.ordertiger.R;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.util.CheckConnectInternet;

public class DeliveryAddressDialog extends DialogFragment implements View.OnClickListener{
    /**
     * Static, so it is shared by every instance and holds references to them; removal happens in
     * onDetach and again in onDestroy, and removing an absent item from a List simply returns
     * false.
     */
    private static List<DeliveryAddressDialog> instances = new ArrayList<>();
    private MainActivity activity;
    private DeliveryAddressAdapter adapter;
    private ProgressDialog mProgressBar;
    private CheckConnectInternet checkConnectInternet;
    /**
     * Kept as a field so a rebuilt view or onDetach can cancel a first load that has not yet
     * fired.
     */
    private CountDownTimer orderCountDownTimer;

    private FrameLayout frTitle;
    private ListView listView;
    private ImageView imgBack;
    private Button btnAddNewAddress;
    private RelativeLayout layoutLoading;

    private Customer customer;

    public DeliveryAddressDialog(){}
    public DeliveryAddressDialog(Customer customer){
        this.customer = customer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.DialogStyle);
        instances.add(this);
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
        if(orderCountDownTimer != null){
            orderCountDownTimer.cancel();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null)
        {
            getDialog().getWindow().setWindowAnimations
                    (R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window setup: resize for the soft keyboard, no title bar, transparent background,
        // full-screen size; requestWindowFeature has to run before content is added, which
        // onCreateView precedes.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        activity = (MainActivity) getActivity();

        View view = inflater.inflate(R.layout.dialog_delivery_address,container, false);
        frTitle = view.findViewById(com.onesignal.R.id.title);
        listView = view.findViewById(R.id.list_view);
        imgBack = view.findViewById(R.id.img_back);
        btnAddNewAddress = view.findViewById(R.id.btn_add_new_address);
        layoutLoading = view.findViewById(R.id.layout_loading);
        checkConnectInternet = new CheckConnectInternet(activity);

        imgBack.setOnClickListener(this);
        btnAddNewAddress.setOnClickListener(this);

        // If the view is rebuilt, the earlier pending load is cancelled so only one
        // findAddressList is scheduled.
        if(orderCountDownTimer != null){
            orderCountDownTimer.cancel();
        }
        // A 300 ms total with a 1000 ms interval finishes without any tick, so onFinish simply
        // runs findAddressList once on the main thread after 300 ms.
        orderCountDownTimer = new CountDownTimer(300,1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                findAddressList();
            }
        }.start();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Maps row i to the i-th element of customer's addresses in iteration order; this
                // matches the adapter because the load, add and reload paths all set both from the
                // same collection, and updateAddressList keeps its order.
                EditAddressDialog editAddressDialog = new EditAddressDialog((Address) customer.getAddresses().toArray()[i]);
                editAddressDialog.show(activity.getSupportFragmentManager(),"");

                // Row clicks are blocked for 2000 ms, so a quick second tap cannot open another
                // edit dialog on top of the first.
                listView.setEnabled(false);
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.setEnabled(true);
                    }
                },2000);
            }
        });

        // The chat button is hidden with GONE; its listener would start the chat activity.
        FloatingActionButton fab = view.findViewById(R.id.fab);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ZopimChatActivity.class);
                startActivity(intent);
            }
        });


        return view;
    }

    /**
     * The progress dialog cannot be cancelled and stays up until the result arrives; the request
     * uses the fixed arguments 0 and 20 with this dialog's customer id. Success replaces the
     * adapter, and failure (null) shows a short error toast.
     */
    public void findAddressList() {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Address>>() {
            @Override
            protected Collection<Address> doInBackground(Void... voids) {
                try {
                    return addressService.findAddresses(0,20,customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Collection<Address> addresses) {
                if(addresses != null){
                    mProgressBar.cancel();
                    // Both copies are updated so the activity-wide customer and this dialog agree;
                    // addAddress and findAddresses later read from activity.customer.
                    activity.customer.setAddresses(addresses);
                    customer.setAddresses(addresses);
                    saveSharedPreferences(customer);

                    adapter = new DeliveryAddressAdapter(addresses);
                    listView.setAdapter(adapter);
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity,"Response Error",Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View view) {
        if(view == imgBack){
            dismiss();
        }else if(view == btnAddNewAddress){
            activity.openAddNewAddress();
        }
    }

    /**
     * Called from outside after a new address is saved in activity.customer; if the first load
     * has not finished, the adapter is created here.
     */
    public void addAddress(){
        Collection<Address> addresses = activity.customer.getAddresses();
        customer.setAddresses(addresses);
        // In the first-load branch the adapter wraps the activity's collection itself, whereas
        // updateAddressList stores a copy.
        if(adapter == null){
            adapter = new DeliveryAddressAdapter(addresses);
            listView.setAdapter(adapter);
        } else {
            adapter.updateAddressList(addresses);
        }
    }

    /**
     * Returns the live static list itself, not a copy, so callers see later additions and
     * removals.
     */
    public static List<DeliveryAddressDialog> getInstances(){
        return instances;
    }

    /**
     * The progress dialog opened here is only cancelled here for a non-204 code or an exception;
     * on 204, findAddresses takes it over and cancels it after the reload.
     */
    private void deleteAddress(final Address item){
        mProgressBar = new ProgressDialog(getActivity());
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_delete));
        mProgressBar.show();

        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... voids) {
                try {
                    return addressService.deleteAddressByID(item.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Integer success) {
                if(success != null){
                    if(success == 204) {
                        findAddresses();
                    } else{
                        Toast.makeText(activity,activity.getString(R.string.alert_delete_error),Toast.LENGTH_LONG).show();
                        mProgressBar.cancel();
                    }
                } else {
                    Toast.makeText(activity,"REPONSE ERROR",Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Re-queries with activity.customer's id and calls adapter.updateAddressList without a null
     * check, which holds because a delete can only start from a row the adapter has drawn.
     */
    private void findAddresses(){
        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Address>>() {
            @Override
            protected Collection<Address> doInBackground(Void... voids) {
                try {
                    return addressService.findAddresses(0,20,activity.customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
            @Override
            protected void onPostExecute(Collection<Address> addresses) {
                if(addresses != null){

                    activity.customer.setAddresses(addresses);
                    customer.setAddresses(addresses);

                    adapter.updateAddressList(addresses);
                    saveSharedPreferences(customer);

                    // The "deleted" toast comes only after the reload succeeds; if the reload
                    // fails, the user sees just "Response Error" even though the delete returned
                    // 204.
                    Toast.makeText(activity,activity.getString(R.string.alert_deleted),Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity,"Response Error",Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Serialises the whole customer with Gson under the key "customer", replacing any earlier
     * value; commit writes synchronously on the main thread, since it is called from
     * onPostExecute.
     */
    private void saveSharedPreferences(Customer customer){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json = gson.toJson(customer);
        prefsEditor.putString("customer", json);
        prefsEditor.commit();
    }

    private class DeliveryAddressAdapter extends BaseAdapter {
        private Collection<Address> addresses;
        public DeliveryAddressAdapter(Collection<Address> addresses) {
            this.addresses = addresses;
        }
        class ViewHolder {
            LinearLayout lnContainer;
            TextView tvName;
            TextView tvPostCode;
            ImageView imgDelete;
        }

        @Override
        public int getCount() {
            // A null collection shows as an empty list rather than throwing.
            return (addresses == null) ? 0 : addresses.size();
        }

        @Override
        public Address getItem(int i) {
            // Copies the collection to an array on each call, so a position means the n-th element
            // in iteration order.
            return (Address) addresses.toArray()[i];
        }

        public void updateAddressList(Collection<Address> addresses){
            // Stores its own LinkedList copy, so later changes to the caller's collection do not
            // reach the adapter until the next update.
            this.addresses = new LinkedList<>();
            this.addresses.addAll(addresses);

            notifyDataSetChanged();
        }
        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // Recycled rows reuse the ViewHolder kept in the tag, saving repeated findViewById
            // calls.
            if(view == null){
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(activity);
                view = inflater.inflate(R.layout.item_delivery_address,viewGroup,false);

                holder.lnContainer = view.findViewById(R.id.ln_container);
                holder.tvName = view.findViewById(R.id.tv_address_name);
                holder.tvPostCode = view.findViewById(R.id.tv_post_code);
                holder.imgDelete = view.findViewById(R.id.img_delete_address);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Collection<AddressFieldRule> addressFieldRules = activity.company.getAddressFieldRules();
            String addressName = "";
            String postCode = "";
            // Rules are visited in order and index a counts hidden rules too. Example: rules [zip,
            // city, street], all shown, with fields zip=1010, city=Vienna, street=Main St, gives
            // postCode "1010, Vienna" and addressName "Main St".
            for(int a = 0; a < addressFieldRules.size(); a++){
                AddressFieldRule addressFieldRule = (AddressFieldRule) addressFieldRules.toArray()[a];
                if(addressFieldRule.isDisplay()){
                    // Takes the first field whose name matches the rule ignoring case; the break
                    // also fires when that value is empty, so a later field with the same name is
                    // never used.
                    for(AddressField addressField : getItem(position).getAddressFields()){
                        if(addressField.getFieldName().toLowerCase().equals(addressFieldRule.getFieldName().toLowerCase())){
                            if(addressField.getFieldValue() != null && !addressField.getFieldValue().equals("")){
                                // the first two rules make up the post code line, the rest the address name
                                if(a == 0 || a == 1){
                                    if(postCode.equals("")){
                                        postCode = addressField.getFieldValue();
                                    }else{
                                        postCode += ", " + addressField.getFieldValue();
                                    }
                                }else{
                                    if(addressName.equals("")){
                                        addressName = addressField.getFieldValue();
                                    }else{
                                        addressName += ", " + addressField.getFieldValue();
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }

            if(!addressName.equals("")){
                holder.tvName.setVisibility(View.VISIBLE);
                // Plain substring replacement, so these English words are swapped for localised
                // text wherever they occur in the joined name.
                holder.tvName.setText((addressName.replace("Home",getResources().getString(R.string.home))
                        .replace("Apartment",getResources().getString(R.string.apartment))
                        .replace("Office",getResources().getString(R.string.office))));
            }else{
                holder.tvName.setVisibility(View.GONE);
            }
            if(!postCode.equals("")){
                holder.tvPostCode.setVisibility(View.VISIBLE);
                holder.tvPostCode.setText(postCode);
            }else{
                holder.tvPostCode.setVisibility(View.GONE);
            }

            // A fresh listener is set on each bind, capturing the current position, so a recycled
            // row deletes the item it now shows. The prompt cannot be cancelled: YES runs
            // deleteAddress, NO just closes it.
            holder.imgDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(activity)
                            .setMessage(getResources().getString(R.string.delete_address))
                            .setCancelable(false)
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    deleteAddress(getItem(position));
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogBox, int id) {
                                }
                            })
                            .create().show();
                }
            });
            return view;
        }
    }
}
