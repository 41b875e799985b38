/*
 * Lets the current customer held by MainActivity enter a new delivery address in a dialog, check
 * it against the company's delivery-zone type and address-field rules, save it through the address
 * service, then reload the customer's addresses and select the last one. onCreateView inflates the
 * layout and calls setUI, which picks the visible sections from the company's deliveryZoneType
 * and, when a LatLng was passed in, pre-fills the first line and postcode by reverse geocoding. A
 * tap on submit runs submitAddress, which validates and then either checks the postcode remotely
 * with checkisFullPostCode or goes straight to newAddress; a successful save continues into
 * findAddresses. The network steps run in AsyncTasks whose callbacks share mProgressBar, which is
 * shown before each chain and cancelled at its end or on failure. City and area arrive through the
 * public setCity and setArea, and each instance sits in a static list from onCreate until it is
 * detached or destroyed.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Area;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.service.PostCodeAnywhereService;
import com.selnenix.core.service.api.v1.AddressService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.CustomSpinnerAdapter;
import evnelia.com.evnelia.listener.ChooseAddressListener;
import evnelia.com.evnelia.util.Util;

/**
 * The class is its own click listener, so onClick tells the back image, city and area labels,
 * submit button and address-type row apart by comparing references.
 */
public class AddNewAddressDialog extends DialogFragment implements View.OnClickListener{
    /**
     * Static registry of instances, filled in onCreate and emptied in both onDetach and onDestroy.
     * Removing an instance that is already gone does nothing, so the second removal has no effect.
     * getInstances returns this list object itself, not a copy.
     */
    private static List<AddNewAddressDialog> instances = new ArrayList<>();
    /**
     * Host activity, cast in onCreateView. Its company, customer and intLanguage fields drive the
     * layout, the request bodies and the label language, so every method that reads it needs
     * onCreateView to have run first.
     */
    private MainActivity activity;

    private FrameLayout frTitle;
    private LinearLayout lnZipcode,lnCityArea,lnAddress,lnCountry9,lnAddressType;
    private TextInputLayout tilAddressLine1,tilAddressLine2,tilPostCode,tilStreet,tilBuildingName,tilFloor,tilNo,tilDirection,tilCoordinates;
    private EditText edtAddressLine1,edtAddressLine2,edtPostcode,edtStreet,edtBuildingName,edtFloor,edtNo,edtDirection,edtCoordinates;
    private TextView tvCity,tvArea,tvAddressType;
    private ImageView imgBack;
    private Button btnSubmit;
    private Spinner spinAddressType;

    private ProgressDialog mProgressBar;

    /**
     * Copy of the company's zone type, taken in setUI and compared against the literals
     * "CITYAREA", "CITYPOLYGON", "POLYGON", "RADIUS_KILOMETRES" and "RADIUS_MILES". While it is
     * still empty, submitAddress and newAddress take their non-CITYAREA branch.
     */
    private String deliveryZoneType="";
    /**
     * city and area stay null until setCity and setArea are called. setCity clears area, so an
     * area picked under an earlier city is dropped. The CITYAREA submit path needs area to be
     * non-null before it continues, and the request builders read both values.
     */
    private City city;
    private Area area;
    /**
     * Labels for the spinner. onItemSelected maps the picked label to a fixed addressType of
     * Apartment, Home or Office, and newAddressCountry9 uses that value to build field names.
     */
    private String[] strAddressTypes={"Apartment","Home","Office"};
    private String addressType="";
    /**
     * Optional map position from the second constructor, null with the no-argument one. When set,
     * it pre-fills the form in setUI and, for the polygon and radius zone types, newAddress sends
     * it as a coordinates field.
     */
    private LatLng latLng;
    /**
     * No-argument constructor, the one the fragment framework calls when it recreates the dialog;
     * latLng then stays null.
     */
    public AddNewAddressDialog() {}

    public AddNewAddressDialog(LatLng latLng) {
        this.latLng = latLng;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run before the dialog is built in onCreateDialog, so the theme is
        // applied here in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL,R.style.DialogStyle);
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
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog returns null when the fragment is not shown as a dialog, so the fade animation
        // is set only when a dialog exists.
        if (getDialog() != null)
        {
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The cast assumes the host is MainActivity; any other host throws ClassCastException
        // here.
        activity = (MainActivity) getActivity();
        View view=inflater.inflate(R.layout.dialog_add_new_address, container, false);
        frTitle=(FrameLayout) view.findViewById(R.id.fr_title);
        lnZipcode=(LinearLayout) view.findViewById(R.id.ln_zipcode);
        lnCityArea=(LinearLayout) view.findViewById(R.id.ln_city_area);
        lnAddress=(LinearLayout) view.findViewById(R.id.ln_container_address);
        lnCountry9=(LinearLayout) view.findViewById(R.id.ln_country9);
        lnAddressType=(LinearLayout) view.findViewById(R.id.ln_address_type);
        tilAddressLine1=(TextInputLayout) view.findViewById(R.id.text_input_address_line1);
        tilAddressLine2=(TextInputLayout) view.findViewById(R.id.text_input_address_line2);
        tilPostCode=(TextInputLayout) view.findViewById(R.id.text_input_post_code);
        tilStreet=(TextInputLayout) view.findViewById(R.id.text_input_street);
        tilBuildingName=(TextInputLayout) view.findViewById(R.id.text_input_building_name);
        tilFloor=(TextInputLayout) view.findViewById(R.id.text_input_floor);
        tilNo=(TextInputLayout) view.findViewById(R.id.text_input_no);
        tilDirection=(TextInputLayout) view.findViewById(R.id.text_input_directions);
        tilCoordinates=(TextInputLayout) view.findViewById(R.id.text_input_coordinates);
        edtAddressLine1=(EditText) view.findViewById(R.id.edt_address_line1);
        edtAddressLine2=(EditText) view.findViewById(R.id.edt_address_line2);
        edtPostcode=(EditText) view.findViewById(R.id.edt_post_code);
        spinAddressType=(Spinner) view.findViewById(R.id.spin_address_type);
        tvAddressType=(TextView) view.findViewById(R.id.edt_address_type);
        edtStreet=(EditText) view.findViewById(R.id.edt_street);
        edtBuildingName=(EditText) view.findViewById(R.id.edt_building_name);
        edtFloor=(EditText) view.findViewById(R.id.edt_floor);
        edtNo=(EditText) view.findViewById(R.id.edt_no);
        edtDirection=(EditText) view.findViewById(R.id.edt_directions);
        edtCoordinates=(EditText) view.findViewById(R.id.edt_coordinates);
        tvCity=(TextView) view.findViewById(R.id.tv_city);
        tvArea=(TextView) view.findViewById(R.id.tv_area);
        imgBack=(ImageView) view.findViewById(R.id.img_back);
        btnSubmit=(Button) view.findViewById(R.id.btn_submit);

        // setUI runs only after every lookup above, because it changes visibility, enabled state
        // and text on these views.
        setUI();

        imgBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        tvCity.setOnClickListener(this);
        tvArea.setOnClickListener(this);
        // The whole address-type row forwards its taps to the spinner in onClick, so a tap
        // anywhere on the row opens the spinner.
        lnAddressType.setOnClickListener(this);
        return view;
    }

    /**
     * Chooses the layout from deliveryZoneType. For "CITYAREA" the city/area pickers and the
     * address block show and the Country9 block hides; the postcode row shows only if some rule is
     * named "postCode". Any other type hides city/area and shows the postcode row. For the polygon
     * and radius types the postcode is disabled, so the user cannot type in it and it holds only
     * what the geocoder filled in.
     */
    private void setUI(){
        Company company=activity.company;

        deliveryZoneType=company.getDeliveryZoneType();
        if (deliveryZoneType.equals("CITYAREA")){
            lnCityArea.setVisibility(View.VISIBLE);
            lnZipcode.setVisibility(View.GONE);

            lnAddress.setVisibility(View.VISIBLE);
            lnCountry9.setVisibility(View.GONE);
            // Stops at the first rule named "postCode"; rules with other names leave the postcode
            // row hidden.
            for (AddressFieldRule addressFieldRule : company.getAddressFieldRules()){
                if (addressFieldRule.getFieldName().equals("postCode")){
                    lnZipcode.setVisibility(View.VISIBLE);
                    break;
                }
            }
        } else {
            lnCityArea.setVisibility(View.GONE);
            lnZipcode.setVisibility(View.VISIBLE);
            if (company.getDeliveryZoneType().equals("CITYPOLYGON") || company.getDeliveryZoneType().equals("POLYGON") || company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || company.getDeliveryZoneType().equals("RADIUS_MILES")){
                edtPostcode.setEnabled(false);
            } else {
                edtPostcode.setEnabled(true);
            }
        }

        // Both lookups call the Geocoder on the calling thread, here the main thread during view
        // creation, once for the address lines and once for the postcode.
        if (latLng != null){
            edtAddressLine1.setText(getCompleteAddressString(latLng.latitude,latLng.longitude));
            edtPostcode.setText(getPostCode(latLng.latitude,latLng.longitude));
        }
    }

    /**
     * Reverse-geocodes to at most one Address and joins its lines with a newline after each one,
     * so two lines "A" and "B" give "A\nB\n". A null list skips the join and returns "". An empty
     * list makes get(0) throw, and the catch prints the error and also returns "".
     */
    private String getCompleteAddressString(double latitude, double longitude) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                // getMaxAddressLineIndex is the last valid index, hence the <=. It is -1 when the
                // address has no lines, so the loop body never runs and the result is "".
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append("\n");
                }
                strAdd = strReturnedAddress.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strAdd;
    }

    /**
     * Same single-result lookup as getCompleteAddressString, but it returns only the postal code.
     * A null or empty list throws inside the try and yields "". An address with no postal code
     * yields null from getPostalCode, which TextView.setText shows as empty.
     */
    private String getPostCode(double latitude, double longitude){
        String postalCode ="";
        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(
                    latitude,longitude,1);

            Address address = addresses.get(0);
            postalCode = address.getPostalCode();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return postalCode;
    }

    @Override
    public void onClick(View view) {
        if (view == imgBack){
            dismiss();
        } else if (view == tvCity){
            new SelectCityDialog(true).show(getFragmentManager(),"");
        } else if (view == tvArea){
            if (city != null){
                new SelectAreaDialog(city.getId(),true).show(getFragmentManager(),"");
            } else {
                // The literal 1 is the value of Toast.LENGTH_LONG.
                Toast.makeText(activity,getResources().getString(R.string.city_required),1).show();
            }
        } else if (view == btnSubmit){
            submitAddress();
        } else if (view == lnAddressType){
            spinAddressType.performClick();
        }
    }

    /**
     * Binds the three labels to the spinner and installs eventSpinAddressType, which sets
     * addressType and field visibility. Until this runs the spinner has no adapter, so a tap on
     * the row shows no choices.
     */
    private void chooseAddressType(){
        CustomSpinnerAdapter customSpinnerAdapter=new CustomSpinnerAdapter(activity,strAddressTypes);
        spinAddressType.setAdapter(customSpinnerAdapter);
        spinAddressType.setOnItemSelectedListener(new eventSpinAddressType());
    }

    /**
     * Validates and branches before any network call. On the CITYAREA path, checkValidateCityArea
     * must pass and an area must be chosen; a visible postcode row then leads to the remote
     * postcode check, and a hidden one leads to a direct save behind a new progress dialog. Other
     * zone types run checkValidate and then always the postcode check, which shows its own
     * progress dialog. Each branch that reaches the network leaves mProgressBar showing for the
     * callbacks to cancel.
     */
    private void submitAddress(){
        // Clears errors from the previous attempt so that only this attempt's failures stay
        // marked.
        resetTil();
        if (deliveryZoneType.equals("CITYAREA")){
            if (checkValidateCityArea()){
                if (area != null){
                    if (lnZipcode.getVisibility() == View.VISIBLE){
                        checkisFullPostCode();
                    } else {
                        // The progress dialog cannot be cancelled by the user, so it stays up
                        // until an AsyncTask callback cancels it.
                        mProgressBar=new ProgressDialog(activity);
                        mProgressBar.setCancelable(false);
                        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
                        mProgressBar.show();

                        newAddress();
                    }

                } else {
                    Toast.makeText(activity,getResources().getString(R.string.area_required),1).show();
                }
            }
        } else {
            if (checkValidate()){
                checkisFullPostCode();
            }
        }
    }

    private void resetTil(){
        tilAddressLine1.setErrorEnabled(false);
        tilAddressLine2.setErrorEnabled(false);
        tilPostCode.setErrorEnabled(false);
        tilStreet.setErrorEnabled(false);
        tilBuildingName.setErrorEnabled(false);
        tilFloor.setErrorEnabled(false);
        tilNo.setErrorEnabled(false);
        tilDirection.setErrorEnabled(false);
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure: address type, street,
     * then building name and floor while their fields are visible (they are hidden for Home), then
     * the number, then coordinates when that input is shown. A value counts as empty when it is ""
     * or only whitespace, since removing every \s+ run from it leaves "".
     */
    private boolean checkValidateCompany9(){
        if (tvAddressType.getText().toString().equals("") || tvAddressType.getText().toString().replaceAll("\\s+","").equals("")){
            Toast.makeText(activity,getResources().getString(R.string.alert_select_address_type),1).show();
            return false;
        } else {
            if (edtStreet.getText().toString().equals("") || edtStreet.getText().toString().replaceAll("\\s+","").equals("")){
                tilStreet.setErrorEnabled(true);
                tilStreet.setError(getResources().getString(R.string.alert_enter_street));
                return false;
            } else {
                if (edtBuildingName.getText().toString().equals("") || edtBuildingName.getText().toString().replaceAll("\\s+","").equals("")){
                    if (edtBuildingName.getVisibility() == View.VISIBLE){
                        tilBuildingName.setErrorEnabled(true);
                        tilBuildingName.setError(getResources().getString(R.string.alert_enter_building_name));
                        return false;
                    }
                }
                if (edtFloor.getText().toString().equals("") || edtFloor.getText().toString().replaceAll("\\s+","").equals("")){
                    if (edtFloor.getVisibility() == View.VISIBLE){
                        tilFloor.setErrorEnabled(true);
                        tilFloor.setError(getResources().getString(R.string.alert_enter_floor));
                        return false;
                    }
                }
                if (edtNo.getText().toString().equals("") || edtNo.getText().toString().replaceAll("\\s+","").equals("")){
                    tilNo.setErrorEnabled(true);
                    // The error message is the generic "enter" prompt followed by the number
                    // field's current hint.
                    tilNo.setError(getResources().getString(R.string.alert_enter) + " " + edtNo.getHint());
                    return false;
                }else {
                    if (tilCoordinates.getVisibility() == View.VISIBLE){
                        if (edtCoordinates.getText().toString().equals("") || edtCoordinates.getText().toString().replaceAll("\\s+","").equals("")){
                            tilCoordinates.setErrorEnabled(true);
                            tilCoordinates.setError(getResources().getString(R.string.alert_enter_coordinates));
                            return false;
                        }
                    }

                }
            }
        }
        return true;
    }

    /**
     * Returns false only when the first address line is empty or blank, after putting an error on
     * that field.
     */
    private boolean checkValidateCityArea(){
        if (edtAddressLine1.getText().toString().equals("") || edtAddressLine1.getText().toString().replaceAll("\\s+","").equals("")){
            tilAddressLine1.setErrorEnabled(true);
            tilAddressLine1.setError(getResources().getString(R.string.address_line1_empty));
            return false;
        } else {
            if ((lnZipcode.getVisibility() == View.VISIBLE && edtPostcode.getText().toString().equals("")) || edtPostcode.getText().toString().replaceAll("\\s+","").equals("")){
                tilPostCode.setErrorEnabled(true);
                tilPostCode.setError(getResources().getString(R.string.address_postcode_empty));
            }
        }
        return true;
    }

    /**
     * The first rule named "zipCode" or "postCode" decides, through its isRequired flag, whether a
     * postcode is needed; with no such rule the postcode is optional. The first line must then be
     * non-blank, and a required postcode must not be empty.
     */
    private boolean checkValidate(){
        boolean postcode = false;
        for (AddressFieldRule addressFieldRule : activity.company.getAddressFieldRules()){
            if (addressFieldRule.getFieldName().equals("zipCode") || addressFieldRule.getFieldName().equals("postCode")){
                postcode = addressFieldRule.isRequired();
                break;
            }
        }
        if (edtAddressLine1.getText().toString().equals("") || edtAddressLine1.getText().toString().replaceAll("\\s+","").equals("")){
            tilAddressLine1.setErrorEnabled(true);
            tilAddressLine1.setError(getResources().getString(R.string.address_line1_empty));
            return false;
        } else {
            if (postcode){
                if (edtPostcode.getText().toString().equals("")){
                    tilPostCode.setErrorEnabled(true);
                    tilPostCode.setError(getResources().getString(R.string.address_postcode_empty));
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds the address for the city/area layout with typed house details. Fields go in this
     * order: city, area, addressType, a field named after the lowercased type with an empty value,
     * street, then buildingName and floor unless the type is Home, then the number and directions.
     * For example, addressType "Office" gives field names "office" and "officeNo.", and the
     * number's label is "officenumber".
     */
    private void newAddressCountry9(){
        com.selnenix.core.model.Address address=new com.selnenix.core.model.Address();
        Collection<AddressField> addressFields=new LinkedList<>();
        AddressField addressField=new AddressField();
        addressField.setFieldName("city");
        addressField.setLabel("city");
        // Reads city and area directly, so both must already be set through setCity and setArea
        // when this runs.
        addressField.setFieldValue(city.getCity());

        AddressField addressField1=new AddressField();
        addressField1.setFieldName("area");
        addressField1.setLabel("area");
        addressField1.setFieldValue(area.getArea());

        AddressField addressField2=new AddressField();
        addressField2.setFieldName("addressType");
        addressField2.setLabel("addresstype");
        addressField2.setFieldValue(addressType);

        AddressField addressField3=new AddressField();
        addressField3.setFieldName(addressType.toLowerCase());
        addressField3.setLabel(addressType.toLowerCase());
        addressField3.setFieldValue("");

        AddressField addressField4=new AddressField();
        addressField4.setFieldName("street");
        addressField4.setLabel("street");
        addressField4.setFieldValue(edtStreet.getText().toString());

        AddressField addressField5=new AddressField();
        addressField5.setFieldName("buildingName");
        addressField5.setLabel("buildingname");
        addressField5.setFieldValue(edtBuildingName.getText().toString());

        AddressField addressField6=new AddressField();
        addressField6.setFieldName("floor");
        addressField6.setLabel("floor");
        addressField6.setFieldValue(edtFloor.getText().toString());

        AddressField addressField7=new AddressField();
        addressField7.setFieldName(addressType.toLowerCase() + "No.");
        addressField7.setLabel(addressType.toLowerCase() + "number");
        addressField7.setFieldValue(edtNo.getText().toString());

        AddressField addressField8=new AddressField();
        addressField8.setFieldName("additionalDirections");
        addressField8.setLabel("additionaldirections");
        addressField8.setFieldValue(edtDirection.getText().toString());

        addressFields.add(addressField);
        addressFields.add(addressField1);
        addressFields.add(addressField2);
        addressFields.add(addressField3);
        addressFields.add(addressField4);
        if (!addressType.equals("Home")){
            addressFields.add(addressField5);
            addressFields.add(addressField6);
        }
        addressFields.add(addressField7);
        addressFields.add(addressField8);

        // Adds a coordinates field from the typed text only when the company has a rule with that
        // name. The loop stops at the first match, so at most one such field is added.
        for (AddressFieldRule addressFieldRule : activity.company.getAddressFieldRules()){
            if (addressFieldRule.getFieldName().equals("coordinates")){
                AddressField addressField9=new AddressField();
                addressField9.setFieldName("coordinates");
                addressField9.setLabel("coordinates");
                addressField9.setFieldValue(edtCoordinates.getText().toString());
                addressFields.add(addressField9);
                break;
            }
        }

        address.setAddressFields(addressFields);
        address.setArchive(false);
        address.setIsDefault(false);
        address.setCustomerId(activity.customer.getId());
        // Each request gets a new service with its own RestTemplate; nothing is shared with the
        // other network calls in this class.
        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        // createAddress runs off the main thread, and any exception turns into a null result.
        // onPostExecute treats null as failure: it closes the progress dialog and shows a toast. A
        // non-null result does not update the local list; findAddresses reloads it from the
        // server.
        new AsyncTask<Void, Void, com.selnenix.core.model.Address>(){
            @Override
            protected com.selnenix.core.model.Address doInBackground(Void... voids) {
                try{
                    return addressService.createAddress(address);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(com.selnenix.core.model.Address addressResponse) {
                if (addressResponse != null){
                    findAddresses();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    private void newAddress(){
        com.selnenix.core.model.Address address=new com.selnenix.core.model.Address();
        Collection<AddressField> addressFields = new LinkedList<>();
        AddressField addressLine1=new AddressField();
        addressLine1.setFieldName("addressLine1");
        addressLine1.setLabel("addressline1");
        addressLine1.setFieldValue(edtAddressLine1.getText().toString());

        AddressField addressLine2=new AddressField();
        addressLine2.setFieldName("addressLine2");
        addressLine2.setLabel("addressline2");
        addressLine2.setFieldValue(edtAddressLine2.getText().toString());

        if (!deliveryZoneType.equals("CITYAREA")){
            AddressField addressZipcode= new AddressField();
            boolean zipCode = false;
            for (AddressFieldRule addressFieldRule : activity.company.getAddressFieldRules()){
                if (addressFieldRule.getFieldName().equals("zipCode")){
                    zipCode= true;
                    break;
                }
            }
            // Only the name and label change between the two cases; the value is always the
            // postcode field's text.
            if (zipCode){
                addressZipcode.setFieldName("zipCode");
                addressZipcode.setLabel("zipcode");
            } else {
                addressZipcode.setFieldName("postCode");
                addressZipcode.setLabel("postcode");
            }
            addressZipcode.setFieldValue(edtPostcode.getText().toString());
            addressFields.add(addressLine1);
            addressFields.add(addressLine2);
            addressFields.add(addressZipcode);
            if (latLng != null){
                if (deliveryZoneType.equals("CITYPOLYGON") || deliveryZoneType.equals("POLYGON") || deliveryZoneType.equals("RADIUS_KILOMETRES") || deliveryZoneType.equals("RADIUS_MILES")){
                    AddressField addressCoordinates=new AddressField();
                    addressCoordinates.setFieldName("coordinates");
                    addressCoordinates.setLabel("coordinates");
                    addressCoordinates.setFieldValue(latLng.latitude + "," + latLng.longitude);
                    addressFields.add(addressCoordinates);
                }

            }
        } else {
            AddressField addressField=new AddressField();
            addressField.setFieldName("city");
            addressField.setLabel("city");
            addressField.setFieldValue(city.getCity());

            AddressField addressField1=new AddressField();
            addressField1.setFieldName("area");
            addressField1.setLabel("area");
            addressField1.setFieldValue(area.getArea());

            addressFields.add(addressLine1);
            addressFields.add(addressLine2);
            addressFields.add(addressField);
            addressFields.add(addressField1);

            if (lnZipcode.getVisibility() == View.VISIBLE){
                AddressField postcode=new AddressField();
                postcode.setFieldName("postCode");
                postcode.setLabel("postcode");
                postcode.setFieldValue(edtPostcode.getText().toString());
                addressFields.add(postcode);
            }
        }

        // The new address is sent as neither archived nor default and is tied to the current
        // customer's id.
        address.setAddressFields(addressFields);
        address.setArchive(false);
        address.setIsDefault(false);
        address.setCustomerId(activity.customer.getId());
        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        // A null result, including one caused by an exception, closes the progress dialog and
        // shows an error toast. Success hands over to findAddresses with the progress dialog still
        // showing.
        new AsyncTask<Void, Void, com.selnenix.core.model.Address>(){
            @Override
            protected com.selnenix.core.model.Address doInBackground(Void... voids) {
                try{
                    return addressService.createAddress(address);
                } catch (Exception e){
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(com.selnenix.core.model.Address addressResponse) {
                // The response arrives on the main thread after the network call; when the
                // fragment has already left its activity the result is dropped so no dialog or
                // toast is touched without a host.
                if (!isAdded()){
                    return;
                }
                if (addressResponse != null){
                    findAddresses();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Fetches the customer's addresses with arguments 0 and 20. On success it replaces the
     * customer's list, selects the last entry through ChooseAddressListener, saves the customer to
     * preferences, then dismisses the dialog, closes the progress dialog and shows a success
     * toast. The selection uses size() - 1, so five returned addresses select index 4.
     */
    private void findAddresses(){
        final AddressService addressService=new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<com.selnenix.core.model.Address>>(){
            @Override
            protected Collection<com.selnenix.core.model.Address> doInBackground(Void... voids) {
                try {
                    return addressService.findAddresses(0,20,activity.customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Collection<com.selnenix.core.model.Address> addresses) {
                // Same isAdded guard as the save callback, so neither the activity nor the dialog
                // is used once the fragment has left its host.
                if (!isAdded()){
                    return;
                }
                if (addresses != null){
                    activity.customer.setAddresses(addresses);
                    ChooseAddressListener.getIntance().chooseAddress(addresses.size() - 1);
                    saveSharedPreferences(activity.customer);

                    dismiss();
                    mProgressBar.cancel();
                    // The success text comes from the activity's resources, after dismiss has
                    // already been called on this fragment.
                    Toast.makeText(activity,activity.getResources().getString(R.string.add_address_success),Toast.LENGTH_SHORT).show();

                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Shows a new progress dialog and reads the postcode text, then asks the postcode service,
     * with the company's locale, whether it is a full postcode. True continues to newAddress with
     * the dialog still showing. False, or a failed call that returns null, closes the dialog and
     * shows a toast.
     */
    private void checkisFullPostCode(){
        mProgressBar=new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        // The text is read into a final local on the main thread, so the background task never
        // touches the EditText.
        final String postcode = edtPostcode.getText().toString();

        final PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();
        postCodeAnywhereService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>(){
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Returning the Boolean object lets null stand for a failed call, kept apart
                    // from a definite false.
                    return postCodeAnywhereService.isFullPostCode(Util.getCompanyLocale(activity.company), postcode.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Boolean isFullPostCode) {
                // Same guard as the save callbacks: a slow postcode check must not continue
                // into newAddress once the fragment has left its activity.
                if (!isAdded()) {
                    return;
                }
                if (isFullPostCode != null) {
                    if (isFullPostCode) {
                        newAddress();
                    } else {
                        Toast.makeText(activity, "Please enter Full Postcode", Toast.LENGTH_LONG).show();
                        mProgressBar.cancel();
                    }
                } else {
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                    mProgressBar.cancel();
                }
            }
        }.execute();
    }

    /**
     * Appends the given address to the customer's existing collection object, or to a new
     * LinkedList when the customer has none. It then selects the last index, saves the customer
     * and dismisses the dialog, without any network call.
     */
    private void setAddress(com.selnenix.core.model.Address address){
        Collection<com.selnenix.core.model.Address> activeAddress=new LinkedList<>();
        if (activity.customer.getAddresses() != null){
            activeAddress = activity.customer.getAddresses();
        }
        activeAddress.add(address);

        activity.customer.setAddresses(activeAddress);
        ChooseAddressListener.getIntance().chooseAddress(activeAddress.size() - 1);
        saveSharedPreferences(activity.customer);
        dismiss();
    }

    /**
     * Serialises the whole customer to JSON with Gson and stores it under the key "customer" in
     * the default preferences. commit writes synchronously on the calling thread, which in
     * findAddresses is the main thread inside onPostExecute.
     */
    private void saveSharedPreferences(Customer customer){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson=new Gson();
        editor.putString("customer", gson.toJson(customer));
        editor.commit();
    }

    public static List<AddNewAddressDialog> getInstances() {
        return instances;
    }

    /**
     * Stores the city and clears any earlier area. It shows the city's name in the language set by
     * activity.intLanguage: 2 uses name2, 3 uses name3, and any other value uses name1. It then
     * resets the area label to its prompt text and colour. It touches views and the activity, so
     * it needs onCreateView to have run.
     */
    public void setCity(City city){
        this.city=city;
        area=null;
        if (activity.intLanguage == 2){
            tvCity.setText(city.getName2());
        } else if (activity.intLanguage == 3){
            tvCity.setText(city.getName3());
        } else {
            tvCity.setText(city.getName1());
        }
        tvCity.setTextColor(activity.getResources().getColor(R.color.black));
        tvArea.setText(getResources().getString(R.string.select_area));
        tvArea.setTextColor(activity.getResources().getColor(R.color.namememotos));
    }

    /**
     * Uses the same language choice as setCity. It does not check that the area belongs to the
     * current city.
     */
    public void setArea(Area area){
        this.area=area;
        if (activity.intLanguage == 2){
            tvArea.setText(area.getName2());
        } else if (activity.intLanguage == 3){
            tvArea.setText(area.getName3());
        } else {
            tvArea.setText(area.getName1());
        }
        tvArea.setTextColor(activity.getResources().getColor(R.color.black));
    }

    /**
     * Turns a spinner pick into addressType and adjusts the house-detail fields. The raw label is
     * stored first and is replaced by a fixed value only when it matches the localized home,
     * apartment or office string. A label that matches none of them is kept as it is, and then no
     * visibility or hint changes.
     */
    public class eventSpinAddressType implements AdapterView.OnItemSelectedListener{
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            addressType=strAddressTypes[i];
            if (strAddressTypes[i].equals(getResources().getString(R.string.home))){
                addressType="Home";
            } else if (strAddressTypes[i].equals(getResources().getString(R.string.apartment))){
                addressType="Apartment";
            } else if (strAddressTypes[i].equals(getResources().getString(R.string.office))){
                addressType="Office";
            }
            tvAddressType.setText(strAddressTypes[i]);
            // Apartment and Office show building name and floor, and Home hides them.
            // checkValidateCompany9 skips hidden fields, so this choice also decides which fields
            // are required. Each type sets its own hint on the number field.
            if (addressType.equals("Apartment")){
                tilBuildingName.setVisibility(View.VISIBLE);
                edtBuildingName.setVisibility(View.VISIBLE);
                tilFloor.setVisibility(View.VISIBLE);
                edtFloor.setVisibility(View.VISIBLE);
                tilNo.setHint(getResources().getString(R.string.apartment_no));
            } else if (addressType.equals("Home")){
                tilBuildingName.setVisibility(View.GONE);
                edtBuildingName.setVisibility(View.GONE);
                tilFloor.setVisibility(View.GONE);
                edtFloor.setVisibility(View.GONE);
                tilNo.setHint(getResources().getString(R.string.home_no));
            } else if (addressType.equals("Office")){
                tilBuildingName.setVisibility(View.VISIBLE);
                edtBuildingName.setVisibility(View.VISIBLE);
                tilFloor.setVisibility(View.VISIBLE);
                edtFloor.setVisibility(View.VISIBLE);
                tilNo.setHint(getResources().getString(R.string.office_no));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }
}
