/*
 * A full-screen dialog fragment lists a customer's saved addresses and lets the user pick one,
 * edit one, delete one or switch to adding a new one. The constructor supplies the address
 * collection and the preselected index. The inner adapter builds each row from the host's company
 * address field rules, reports a pick through ChooseAddressListener and then dismisses. A delete
 * runs two background tasks in sequence: the delete request, then, only on a 204 status, a reload
 * of the customer's addresses, which are stored in default shared preferences as JSON and pushed
 * back into the list.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Customer;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.service.api.v1.AddressService;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.Collection;
import java.util.Iterator;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.listener.ChooseAddressListener;

public class AddressBookDialog extends DialogFragment implements View.OnClickListener {

  private ListView listView;
  private AddressBookAdapter adapter;
  private TextView tvAddNewAddress;
  /**
   * Rows come from this collection in iteration order; it is replaced after each successful
   * reload, and when it is null the list shows zero rows.
   */
  private Collection<Address> addresses;
  private MainActivity activity;
  private ImageView tvBack;
  /**
   * Index of the row shown as selected; findAddresses shifts it after a deletion.
   */
  private int positionSelect;
  private ProgressDialog mProgressBar;

  /**
   * Leaves addresses null, so the adapter reports zero rows.
   */
  public AddressBookDialog() {
  }

  public AddressBookDialog(Collection<Address> addresses, int positionSelect) {
    this.addresses = addresses;
    this.positionSelect = positionSelect;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  @Override public void onDetach() {
    super.onDetach();
  }

  @Override public void onStart() {
    super.onStart();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The window fills the screen with a transparent background and no title, so the inflated
    // layout draws the whole dialog.
    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
    getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    getDialog().getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
    // The host must be MainActivity; its company, customer and navigation methods are used
    // throughout, and any other host fails this cast.
    activity = (MainActivity) getActivity();
    View view = inflater.inflate(R.layout.dialog_address_book, container, false);
    listView = view.findViewById(R.id.list_view);
    adapter = new AddressBookAdapter();
    listView.setAdapter(adapter);
    tvAddNewAddress = view.findViewById(R.id.tv_add_new_address);
    tvAddNewAddress.setOnClickListener(this);
    // Sized once here from the rows present at creation; the list is not resized after data
    // changes.
    setListViewHeightBasedOnItems(listView);
    return view;
  }

  /**
   * Sizes the ListView to show every row at once by measuring each row unconstrained and adding
   * the divider gaps. Example: three rows measuring 100px with 8px top and bottom padding and a
   * 2px divider give 3*(100+8+8) + 2*2 = 352.
   */
  private void setListViewHeightBasedOnItems(ListView listView) {
    ListAdapter listAdapter = listView.getAdapter();
    if (listAdapter != null) {
      int numberOfItems = listAdapter.getCount();
      // Get total height of all items.
      int totalItemsHeight = 0;
      for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
        // A null convertView forces a fresh row for each measurement, so every row is inflated and
        // bound here once just for sizing.
        View item = listAdapter.getView(itemPos, null, listView);
        item.measure(0, 0);
        totalItemsHeight += item.getMeasuredHeight() + item.getPaddingBottom() + item.getPaddingTop();
      }
      // Get total height of all item dividers.
      int totalDividersHeight = listView.getDividerHeight() * (numberOfItems - 1);
      // Set list height.
      ViewGroup.LayoutParams params = listView.getLayoutParams();
      params.height = totalItemsHeight + totalDividersHeight;
      listView.setLayoutParams(params);
      listView.requestLayout();
    }
  }

  @Override public void onClick(View view) {
    if (view == tvAddNewAddress) {
      // The dialog is dismissed first, then the host opens its add-address screen.
      dismiss();
      activity.openAddNewAddress();
    }
  }

  public class AddressBookAdapter extends BaseAdapter {
    private RadioButton mSelectedRB;
    /**
     * Position of the last row tapped in this adapter; -1 until the user taps.
     */
    private int mSelectedPosition = -1;

    @Override public int getCount() {
      return addresses == null ? 0 : addresses.size();
    }

    @Override public Address getItem(int position) {
      // Converts the collection to an array on every call; position must be below the collection
      // size.
      return (Address) addresses.toArray()[position];
    }

    @Override public long getItemId(int position) {
      return position;
    }

    @Override public View getView(final int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = LayoutInflater.from(activity).inflate(R.layout.item_address, parent, false);
        holder.lnContainer = convertView.findViewById(R.id.ln_container);
        holder.tvName = convertView.findViewById(R.id.tv_address_name);
        holder.tvPostCode = convertView.findViewById(R.id.tv_post_code);
        holder.radio = convertView.findViewById(R.id.radio);
        holder.imgDelete = convertView.findViewById(R.id.img_delete_address);
        holder.imgEdit = convertView.findViewById(R.id.img_edit_address);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      // Checks the preselected row early; the final checked state is settled again further down.
      if (position == positionSelect) {
        holder.radio.setChecked(true);
      }

      if (addresses.size() > 0) {
        Address address = getItem(position);
        Collection<AddressFieldRule> addressRules = activity.company.getAddressFieldRules();
        String name = "";
        String address1 = "";
        // The first two displayed rules form the second line, the rest form the name line.
        for (int i = 0; i < addressRules.size(); i++) {
          // Rule index i counts all rules, displayed or not, so only displayed rules at index 0 or
          // 1 reach the second line. Example: rules street, city, label with fields street "1
          // Main", city "Town", label "Home" give address1 "1 Main, Town" and name "Home".
          AddressFieldRule rule = (AddressFieldRule) addressRules.toArray()[i];
          if (rule.isDisplay()) {
            onFor:
            for (AddressField field : getItem(position).getAddressFields()) {
              if (field.getFieldName().toLowerCase().equals(rule.getFieldName().toLowerCase())) {
                if (field.getFieldValue() != null && !field.getFieldValue().equals("")) {
                  if (i == 0 || i == 1) {
                    if (address1.equals("")) {
                      address1 = field.getFieldValue();
                    } else {
                      address1 += ", " + field.getFieldValue();
                    }
                  } else {
                    if (name.equals("")) {
                      name = field.getFieldValue();
                    } else {
                      name += ", " + field.getFieldValue();
                    }
                  }
                }
                // The search stops at the first field whose name matches the rule without regard
                // to case, even when that field's value was empty or null.
                break onFor;
              }
            }
          }
        }

        if (!name.equals("")) {
          holder.tvName.setVisibility(View.VISIBLE);
          String addressName = name;
          // Plain substring replacements, applied in this order, swap the English label words for
          // localized strings.
          addressName = addressName.replace("Home", getResources().getString(R.string.home));
          addressName = addressName.replace("Apartment", getResources().getString(R.string.apartment));
          addressName = addressName.replace("Office", getResources().getString(R.string.office));
          holder.tvName.setText(addressName);
        } else {
          holder.tvName.setVisibility(View.GONE);
        }
        if (!address1.equals("")) {
          holder.tvPostCode.setVisibility(View.VISIBLE);
          holder.tvPostCode.setText(address1);
        } else {
          holder.tvPostCode.setVisibility(View.GONE);
        }
      }

      // A radio tap unchecks the radio recorded from an earlier tap, records this row and its
      // radio, passes the position to the listener and closes the dialog.
      holder.radio.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (position != mSelectedPosition && mSelectedRB != null) {
            mSelectedRB.setChecked(false);
          }

          mSelectedPosition = position;
          mSelectedRB = (RadioButton) v;
          ChooseAddressListener.getIntance().chooseAddress(position);
          dismiss();
        }
      });

      // A tap on the row body does the same, but does not record its radio button.
      holder.lnContainer.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (position != mSelectedPosition && mSelectedRB != null) {
            mSelectedRB.setChecked(false);
          }
          mSelectedPosition = position;
          ChooseAddressListener.getIntance().chooseAddress(position);
          dismiss();
        }
      });

      // Recycled rows may carry an old checked state, so each row is set here: checked if it was
      // tapped or is the preselected one. When a radio was already recorded, it is repointed to
      // this row's radio so a later tap unchecks the view now on screen.
      if (mSelectedPosition != position && position != positionSelect) {
        holder.radio.setChecked(false);
      } else {
        holder.radio.setChecked(true);
        if (mSelectedRB != null && holder.radio != mSelectedRB) {
          mSelectedRB = holder.radio;
        }
      }

      holder.imgDelete.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Deletion needs confirmation; "yes" deletes this row's address, and "no" only closes
          // the alert.
          AlertDialog dialog =
              new AlertDialog.Builder(activity).setMessage(getResources().getString(R.string.delete_address))
                  .setCancelable(false)
                  .setPositiveButton(getResources().getString(R.string.alert_yes), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                      deleteAddress(getItem(position), position);
                    }
                  })
                  .setNegativeButton(getResources().getString(R.string.alert_no), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {

                    }
                  })
                  .create();
          dialog.show();
        }
      });

      holder.imgEdit.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The edit dialog receives the address, this adapter and the selected index.
          EditAddressDialog editAddressDialog = new EditAddressDialog(getItem(position), adapter, positionSelect, true);
          editAddressDialog.show(activity.getSupportFragmentManager(), "");
        }
      });
      return convertView;
    }

    class ViewHolder {
      ImageView imgDelete;
      ImageView imgEdit;
      LinearLayout lnContainer;
      TextView tvName;
      TextView tvPostCode;
      RadioButton radio;
    }
  }

  /**
   * A progress dialog that cannot be cancelled blocks input while the delete runs off the main
   * thread. Only a 204 status continues to findAddresses, which closes the progress dialog itself;
   * any other status or an exception shows an error and closes it here.
   */
  private void deleteAddress(Address item, int position) {
    mProgressBar = new ProgressDialog(getActivity());
    mProgressBar.setCancelable(false);
    mProgressBar.setMessage(getResources().getString(R.string.alert_delete));
    mProgressBar.show();

    AddressService addressService = new AddressService();
    addressService.setRestTemplate(new RestTemplate());
    new AsyncTask<Void, Void, Integer>() {

      @Override protected Integer doInBackground(Void... params) {
        try {
          return addressService.deleteAddressByID(item.getId());
        } catch (Exception e) {
          e.printStackTrace();
          // A null result tells onPostExecute that the request threw rather than returned a
          // status.
          return null;
        }
      }

      @Override protected void onPostExecute(Integer integer) {
        if (integer != null) {
          if (integer == HttpStatus.NO_CONTENT.value()) {
            findAddresses(position);
          } else {
            Toast.makeText(activity, activity.getString(R.string.alert_delete_error), Toast.LENGTH_LONG).show();
            mProgressBar.cancel();
          }
        } else {
          Toast.makeText(activity, "REPONSE ERROR", Toast.LENGTH_LONG).show();
          mProgressBar.cancel();
        }
      }
    }.execute();
  }

  private void findAddresses(int position) {
    AddressService addressService = new AddressService();
    addressService.setRestTemplate(new RestTemplate());
    new AsyncTask<Void, Void, Collection<Address>>() {

      @Override protected Collection<Address> doInBackground(Void... params) {
        try {
          // Fetches page 0 with a page size of 20 for the host customer's id.
          return addressService.findAddresses(0, 20, activity.customer.getId());
        } catch (Exception e) {
          e.printStackTrace();
          return null;
        }
      }

      @Override protected void onPostExecute(Collection<Address> addresses) {
        if (addresses != null) {
          // The new collection replaces the list data and the customer's addresses, and the
          // customer is saved locally before the selection is adjusted.
          AddressBookDialog.this.addresses =
              addresses;
          activity.customer.setAddresses(addresses);
          saveSharedPreferences(activity.customer);

          // Keeps the selection on the same address after a removal: deleting the selected row
          // resets it to 0, and deleting an earlier row shifts it down. Example: with
          // positionSelect 3, deleting row 1 gives 2, and deleting row 5 leaves 3.
          if (position == AddressBookDialog.this.positionSelect) {
            AddressBookDialog.this.positionSelect = 0;
          } else if (position < AddressBookDialog.this.positionSelect) {
            AddressBookDialog.this.positionSelect--;
          }
          // The listener learns the adjusted index before the list redraws from the new data.
          ChooseAddressListener.getIntance().chooseAddress(positionSelect);
          adapter.notifyDataSetChanged();
          Toast.makeText(activity, activity.getString(R.string.alert_deleted), Toast.LENGTH_LONG).show();
          mProgressBar.cancel();
        } else {
          mProgressBar.cancel();
          Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
        }
      }
    }.execute();
  }

  /**
   * Serializes the whole customer with Gson under the key "customer"; commit writes synchronously
   * on the calling thread, here the main thread.
   */
  private void saveSharedPreferences(Customer customer) {
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
    Gson gson = new Gson();
    String json = gson.toJson(customer);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString("customer", json);
    editor.commit();
  }
}
