/*
 * Lets the user edit one saved delivery address and send the change to the server. The layout
 * depends on the company's delivery zone type. For "CITYAREA" it shows city and area pickers, plus
 * a postcode only when a postCode rule exists; for any other type it shows a postcode box. After
 * the view is built, setData copies the address fields into the form by position, and in CITYAREA
 * mode getCity and then getArea turn the stored names into City and Area objects. On submit the
 * form is validated, the postcode may be checked for completeness, updateAddress writes the values
 * back into the same address fields and sends them, and findAddresses reloads and caches the
 * customer's addresses before notifying a listener and closing. One progress dialog field is
 * shared by these chained background tasks, and each step either leaves it showing for the next
 * step or cancels it.
 */
package evnelia.com.evnelia.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Address;
import com.selnenix.core.model.AddressField;
import com.selnenix.core.model.Area;
import com.selnenix.core.model.City;
import com.selnenix.core.model.Company;
import com.selnenix.core.model.Customer;
import com.selnenix.core.rule.AddressFieldRule;
import com.selnenix.core.service.PostCodeAnywhereService;
import com.selnenix.core.service.api.v1.AddressService;
import com.selnenix.core.service.api.v1.AreaService;
import com.selnenix.core.service.api.v1.CityService;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.ordertiger.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.CustomSpinnerAdapter;
import evnelia.com.evnelia.listener.ChooseAddressListener;
import evnelia.com.evnelia.listener.EditAddressListener;
import evnelia.com.evnelia.util.Util;
import com.selnenix.evnelia.util.Constants;

/**
 * Implements the click listener itself, so one onClick handles the back, submit, city, area and
 * address-type taps by comparing the tapped view with the stored references.
 */
public class EditAddressDialog extends DialogFragment implements View.OnClickListener {

    private TextView tvTitle, tvAddressType, tvCity, tvArea;
    private EditText edtAddressLine1, edtAddressLine2, edtPostcode, edtStreet, edtBuildingName, edtFloor, edtNo, edtDirection, edtCoordinates;
    private ProgressDialog mProgressBar;
    private FrameLayout frTitle;
    private Button btnSubmit;
    private ImageView imgBack;

    /**
     * Wrappers whose error state carries the validation messages; resetTil clears most of them
     * before each submit.
     */
    private TextInputLayout tilAddressLine1, tilAddressLine2, tilPostCode, tilStreet, tilBuildingName, tilFloor, tilNo, tilDirection, tilCoordinates;
    /**
     * Sections shown or hidden by setUI. lnZipcode's visibility is read again by setData,
     * validation, submitAddress and updateAddress to decide whether a postcode is read, checked or
     * written.
     */
    private LinearLayout lnZipcode, lnCityArea, lnAddress, lnCountry9, lnAddressType;

    private Spinner spinAddressType;

    /**
     * Set in setUI from the company. Every later choice between the city/area form and the
     * postcode form compares this value with "CITYAREA".
     */
    private String deliveryZoneType = "";
    /**
     * City and area names as stored on the address. getCity and getArea match server records
     * against them, and an empty value means there is nothing to match.
     */
    private String strCity = "", strArea = "";

    private MainActivity activity;
    /**
     * Chosen records that updateAddress needs in CITYAREA mode. area is only set after city, by
     * getArea or by setArea behind the city check in onClick, and setCity clears area, so a
     * non-null area implies a non-null city.
     */
    private City city;
    private Area area;

    /**
     * Static registry of dialogs from onCreate until onDetach or onDestroy, exposed through
     * getInstances.
     */
    private static List<EditAddressDialog> instances = new ArrayList<>();

    /**
     * Set only by the four-argument constructor. When true, findAddresses refreshes adapter and
     * reports positionSelect instead of firing the edit listener.
     */
    private boolean isCheckout = false;
    private int positionSelect = 0;

    /**
     * English type keys. eventSpinAddressType maps localized labels back to these keys.
     */
    private String[] strAddressTypes = {"Apartment", "Home", "Office"};
    private String addressType = "";
    private String addressTypeFirst = "";

    /**
     * Edited in place: setData reads its fields by index, and updateAddress overwrites those same
     * AddressField objects before sending the address.
     */
    private Address address;
    private AddressBookDialog.AddressBookAdapter adapter;

    /**
     * No-argument constructor that the framework uses when it recreates the fragment; address then
     * stays null.
     */
    public EditAddressDialog() {

    }

    @SuppressLint("ValidFragment")
    public EditAddressDialog(Address inputAddress) {
        address = inputAddress;
    }

    /**
     * Values given here are kept only in fields, not in the fragment's argument bundle. Only this
     * constructor supplies the adapter used on the checkout path.
     */
    @SuppressLint("ValidFragment")
    public EditAddressDialog(Address inputAddress, AddressBookDialog.AddressBookAdapter inputAdapter, int inputPositionSelect, boolean inputCheckout) {
        address = inputAddress;
        adapter = inputAdapter;
        isCheckout = inputCheckout;
        positionSelect = inputPositionSelect;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogStyle);
        // Registered here and dropped in both onDetach and onDestroy. The second removal finds
        // nothing, and List.remove of an absent element just returns false.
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
        if (getDialog() != null) {
            // getDialog() is null when the fragment is shown as an embedded view instead of a
            // dialog, hence the guard.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast expects a MainActivity host. company, customer and intLanguage are read from it
        // throughout the class.
        activity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_add_new_address, container, false);
        frTitle = view.findViewById(R.id.fr_title);
        tvTitle = view.findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getString(R.string.edit_address));
        lnZipcode = view.findViewById(R.id.ln_zipcode);
        lnCityArea = view.findViewById(R.id.ln_city_area);
        lnAddress = view.findViewById(R.id.ln_container_address);
        lnCountry9 = view.findViewById(R.id.ln_country9);
        lnAddressType = view.findViewById(R.id.ln_address_type);
        tilAddressLine1 = view.findViewById(R.id.text_input_address_line1);
        tilAddressLine2 = view.findViewById(R.id.text_input_address_line2);
        tilPostCode = view.findViewById(R.id.text_input_post_code);
        edtAddressLine1 = view.findViewById(R.id.edt_address_line1);
        edtAddressLine2 = view.findViewById(R.id.edt_address_line2);
        edtPostcode = view.findViewById(R.id.edt_post_code);
        tilStreet = view.findViewById(R.id.text_input_street);
        tilBuildingName = view.findViewById(R.id.text_input_building_name);
        tilFloor = view.findViewById(R.id.text_input_floor);
        tilNo = view.findViewById(R.id.text_input_no);
        tilDirection = view.findViewById(R.id.text_input_directions);
        tilCoordinates = view.findViewById(R.id.text_input_coordinates);
        edtAddressLine1 = view.findViewById(R.id.edt_address_line1);
        edtAddressLine2 = view.findViewById(R.id.edt_address_line2);
        edtPostcode = view.findViewById(R.id.edt_post_code);

        spinAddressType = view.findViewById(R.id.spin_address_type);

        tvAddressType = view.findViewById(R.id.edt_address_type);
        edtStreet = view.findViewById(R.id.edt_street);
        edtBuildingName = view.findViewById(R.id.edt_building_name);
        edtFloor = view.findViewById(R.id.edt_floor);
        edtNo = view.findViewById(R.id.edt_no);
        edtDirection = view.findViewById(R.id.edt_directions);
        edtCoordinates = view.findViewById(R.id.edt_coordinates);

        tvCity = view.findViewById(R.id.tv_city);
        tvArea = view.findViewById(R.id.tv_area);
        imgBack = view.findViewById(R.id.img_back);
        btnSubmit = view.findViewById(R.id.btn_submit);
        btnSubmit.setText(getResources().getString(R.string.update_address));

        // setUI has to run before setData, because setData reads deliveryZoneType and the postcode
        // row's visibility, both of which setUI sets.
        setUI();

        // Fill the fields shortly after the view is created
        new CountDownTimer(300, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // Runs on the UI thread that started the timer, so setData may write to views. The
                // 1000 ms tick interval is longer than the 300 ms total, so only onFinish matters.
                setData();
            }
        }.start();
        imgBack.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        tvCity.setOnClickListener(this);
        tvArea.setOnClickListener(this);
        lnAddressType.setOnClickListener(this);

        return view;
    }

    /**
     * Picks the visible sections from the company's delivery zone type. Example: "CITYAREA" with a
     * rule named "postCode" shows city, area and postcode; "POLYGON" hides city and area and shows
     * a postcode box that cannot be edited.
     */
    private void setUI() {
        Company company = activity.company;
        deliveryZoneType = company.getDeliveryZoneType();
        if (deliveryZoneType.equals("CITYAREA")) {
            lnCityArea.setVisibility(View.VISIBLE);
            lnZipcode.setVisibility(View.GONE);
            lnAddress.setVisibility(View.VISIBLE);
            lnCountry9.setVisibility(View.GONE);

            // A rule named exactly "postCode" reveals the postcode row in CITYAREA mode; a
            // "zipCode" rule does not.
            for (AddressFieldRule addressFieldRule : company.getAddressFieldRules()) {
                if (addressFieldRule.getFieldName().equals("postCode")) {
                    lnZipcode.setVisibility(View.VISIBLE);
                    break;

                }
            }
        } else {
            lnCityArea.setVisibility(View.GONE);
            lnZipcode.setVisibility(View.VISIBLE);

            // For these four zone types the postcode box is shown but disabled, so the value that
            // setData loads cannot be changed.
            if (company.getDeliveryZoneType().equals("CITYPOLYGON") || company.getDeliveryZoneType().equals("POLYGON") ||
                    company.getDeliveryZoneType().equals("RADIUS_KILOMETRES") || company.getDeliveryZoneType().equals("RADIUS_MILES")) {
                edtPostcode.setEnabled(false);
            } else {
                edtPostcode.setEnabled(true);
            }
        }
    }

    /**
     * Copies address fields into the form by position in the collection's iteration order. It
     * relies on the layout that updateAddress writes: first line, second line, then city, area and
     * postcode in CITYAREA mode, or the postcode third otherwise. Indexes 0 and 1, and index 2
     * outside CITYAREA mode, are read without a size check, so the address must already have that
     * many fields.
     */
    private void setData() {
        Collection<AddressField> fields = address.getAddressFields();
        if (deliveryZoneType.equals("CITYAREA")) {
            AddressField fieldStreet, fieldBuilding;
            fieldStreet = (AddressField) fields.toArray()[0];
            fieldBuilding = (AddressField) fields.toArray()[1];

            AddressField fieldCity = new AddressField();
            AddressField fieldArea = new AddressField();
            // Indexes 2 and 3 are used only when they exist and are named "city" and "area".
            // Otherwise a fresh AddressField with no value is used, which makes the label fall
            // back to its select prompt below.
            if (fields.size() > 2) {
                fieldCity = (AddressField) fields.toArray()[2];
                if (!fieldCity.getFieldName().equals("city")) {
                    fieldCity = new AddressField();
                }
            }
            if (fields.size() > 3) {
                fieldArea = (AddressField) fields.toArray()[3];
                if (!fieldArea.getFieldName().equals("area")) {
                    fieldArea = new AddressField();
                }
            }
            edtAddressLine1.setText(fieldStreet.getFieldValue());
            edtAddressLine2.setText(fieldBuilding.getFieldValue());
            // A null value shows the select prompt and empties strCity, which later makes getCity
            // stop without loading areas.
            if (fieldCity.getFieldValue() != null) {
                tvCity.setText(fieldCity.getFieldValue());
                strCity = fieldCity.getFieldValue();
                tvCity.setTextColor(activity.getResources().getColor(R.color.black));
            } else {
                tvCity.setText(activity.getResources().getString(R.string.select_city));
                strCity = "";
                tvCity.setTextColor(activity.getResources().getColor(R.color.namememotos));
            }
            if (fieldArea.getFieldValue() != null) {
                tvArea.setText(fieldArea.getFieldValue());
                strArea = fieldArea.getFieldValue();
                tvArea.setTextColor(activity.getResources().getColor(R.color.black));
            } else {
                tvArea.setText(activity.getResources().getString(R.string.select_area));
                strArea = "";
                tvArea.setTextColor(activity.getResources().getColor(R.color.namememotos));
            }

            // Index 4 is read only while the postcode row is visible and the address has a fifth
            // field.
            if (lnZipcode.getVisibility() == View.VISIBLE) {
                if (fields.size() > 4) {
                    AddressField fieldpostCode = (AddressField) fields.toArray()[4];
                    edtPostcode.setText(fieldpostCode.getFieldValue());
                }
            }

            // Turns strCity, and then strArea, into City and Area objects. Without a match, area
            // stays null and submit asks for an area.
            getCity();

        } else {
            AddressField fieldStreet, fieldBuilding, fieldPostcode;
            fieldStreet = (AddressField) fields.toArray()[0];
            fieldBuilding = (AddressField) fields.toArray()[1];
            // Outside CITYAREA mode, index 2 is taken as the postcode slot whatever its name; the
            // name check below decides whether its value is kept.
            fieldPostcode = (AddressField) fields.toArray()[2];
            edtAddressLine1.setText(fieldStreet.getFieldValue());
            edtAddressLine2.setText(fieldBuilding.getFieldValue());
            edtPostcode.setText(fieldPostcode.getFieldValue());
            // A third field not named postCode or zipCode is not a postcode, so the box is emptied
            // right after being filled.
            if (!fieldPostcode.getFieldName().equals("postCode") && !fieldPostcode.getFieldName().equals("zipCode"))
                edtPostcode.setText("");
        }
    }

    /**
     * Loads the company's cities off the UI thread and looks for one whose getCity() equals
     * strCity. On a match the progress dialog stays up because getArea cancels it; every other
     * outcome cancels it here.
     */
    private void getCity() {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();

        final CityService cityService = new CityService();
        cityService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<City>>() {
            @Override
            protected Collection<City> doInBackground(Void... params) {
                try {
                    // Exceptions are logged and turned into null, which onPostExecute reports as a
                    // response error.
                    return cityService.getCitiesFromCompany(Constants.COMPANY_ID);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Collection<City> result) {
                if (result != null) {
                    if (result.size() > 0) {
                        // No stored city name means nothing to match, so city and area stay unset
                        // until the user picks them.
                        if (strCity == null || strCity.equals("")) {
                            mProgressBar.cancel();
                            return;
                        }
                        // i counts the cities checked. Reaching result.size() without a break
                        // means no match, so both labels return to their prompts. Example: with 3
                        // cities and no match, i becomes 3 on the last pass.
                        int i = 0;
                        for (City object : result) {
                            if (strCity.equals(object.getCity())) {
                                city = object;
                                getArea(city.getId());

                                break;
                            }
                            i++;
                            if (i == result.size()) {
                                mProgressBar.cancel();
                                tvCity.setText(activity.getResources().getString(R.string.select_city));
                                strCity = "";
                                tvCity.setTextColor(activity.getResources().getColor(R.color.namememotos));
                                tvArea.setText(activity.getResources().getString(R.string.select_area));
                                strArea = "";
                                tvArea.setTextColor(activity.getResources().getColor(R.color.namememotos));
                            }
                        }
                    } else {
                        // An empty list and a failed request (null) show the same error.
                        Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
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
     * Second step after getCity: loads the areas of cityId and keeps the one whose getArea()
     * equals strArea. If none matches, area stays null and the user must pick one before
     * submitting.
     */
    private void getArea(final int cityId) {
        final AreaService areaService = new AreaService();
        areaService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Area>>() {
            @Override
            protected Collection<Area> doInBackground(Void... params) {
                try {
                    return areaService.getAreasFromCity(cityId);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Collection<Area> result) {
                // Cancels the dialog that getCity left showing, whatever the outcome.
                mProgressBar.cancel();
                if (result != null) {
                    if (result.size() > 0) {

                        for (Area object : result) {
                            // strArea is either "" or a non-null stored value, so equals can be
                            // called on it directly; "" matches no area with a real name.
                            if (strArea.equals(object.getArea())) {
                                area = object;
                                break;
                            }
                        }
                    } else {
                        Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        if (v == imgBack) {
            dismiss();
        } else if (v == tvCity) {
            // The city picker needs no input. The area picker below needs city's id, so it is
            // refused until a city is chosen.
            new SelectCityDialog(true).show(getFragmentManager(), "");
        } else if (v == tvArea) {
            if (city != null) {
                new SelectAreaDialog(city.getId(), true).show(getFragmentManager(), "");
            } else {
                Toast.makeText(activity, getResources().getString(R.string.city_required), Toast.LENGTH_LONG).show();
            }
        } else if (v == btnSubmit) {
            submitAddress();
        } else if (v == lnAddressType) {
            // The address-type row passes its tap to the spinner, so tapping anywhere on the row
            // opens the list.
            spinAddressType.performClick();
        }
    }

    /**
     * Turns a spinner choice into an English key in addressType and shows or hides the building
     * and floor inputs. Home hides them; Apartment and Office show them; each type sets its own
     * hint on the number field.
     */
    public class eventSpinAddressType implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            addressType = strAddressTypes[position];
            // An entry equal to a localized label is normalized to its English key; otherwise the
            // array entry itself is kept.
            if (strAddressTypes[position].equals(getResources().getString(R.string.home)))
                addressType = "Home";
            else if (strAddressTypes[position].equals(getResources().getString(R.string.apartment)))
                addressType = "Apartment";
            else if (strAddressTypes[position].equals(getResources().getString(R.string.office)))
                addressType = "Office";

            tvAddressType.setText(strAddressTypes[position]);

            if (addressType.equals("Apartment")) {
                tilBuildingName.setVisibility(View.VISIBLE);
                edtBuildingName.setVisibility(View.VISIBLE);
                tilFloor.setVisibility(View.VISIBLE);
                edtFloor.setVisibility(View.VISIBLE);
                tilNo.setHint(getResources().getString(R.string.apartment_no));
            } else if (addressType.equals("Home")) {
                tilBuildingName.setVisibility(View.GONE);
                edtBuildingName.setVisibility(View.GONE);
                tilFloor.setVisibility(View.GONE);
                edtFloor.setVisibility(View.GONE);
                tilNo.setHint(getResources().getString(R.string.home_no));
            } else if (addressType.equals("Office")) {
                tilBuildingName.setVisibility(View.VISIBLE);
                edtBuildingName.setVisibility(View.VISIBLE);
                tilFloor.setVisibility(View.VISIBLE);
                edtFloor.setVisibility(View.VISIBLE);
                tilNo.setHint(getResources().getString(R.string.office_no));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private void chooseAddressType() {
        CustomSpinnerAdapter customSpinnerAdapter = new CustomSpinnerAdapter(activity, strAddressTypes);
        spinAddressType.setAdapter(customSpinnerAdapter);
        spinAddressType.setOnItemSelectedListener(new eventSpinAddressType());
    }

    /**
     * Validates the form, then picks the route to updateAddress. CITYAREA without a postcode row
     * shows its own progress dialog first, because updateAddress and findAddresses cancel
     * mProgressBar; the other routes go through checkisFullPostCode, which shows it.
     */
    private void submitAddress() {
        resetTil();
        if (deliveryZoneType.equals("CITYAREA")) {
            if (checkValidateCityArea()) {
                // Area is checked separately because checkValidateCityArea only looks at the text
                // fields.
                if (area != null) {
                    if (lnZipcode.getVisibility() == View.VISIBLE) {
                        checkisFullPostCode();
                    } else {
                        mProgressBar = new ProgressDialog(activity);
                        mProgressBar.setCancelable(false);
                        mProgressBar.setMessage(activity.getResources().getString(R.string.updating));
                        mProgressBar.show();
                        updateAddress();
                    }
                } else
                    Toast.makeText(activity, getResources().getString(R.string.area_required), Toast.LENGTH_LONG).show();
            }
        } else {
            tilAddressLine1.setErrorEnabled(false);
            tilAddressLine2.setErrorEnabled(false);
            tilPostCode.setErrorEnabled(false);

            if (checkValidate()) {
                checkisFullPostCode();
            }
        }

    }

    /**
     * Clears earlier error messages, so a field corrected since the last submit no longer shows
     * one.
     */
    private void resetTil() {
        tilAddressLine1.setErrorEnabled(false);
        tilAddressLine2.setErrorEnabled(false);
        tilPostCode.setErrorEnabled(false);
        tilStreet.setErrorEnabled(false);
        tilBuildingName.setErrorEnabled(false);
        tilFloor.setErrorEnabled(false);
        tilNo.setErrorEnabled(false);
        tilDirection.setErrorEnabled(false);
    }

    private boolean checkValidateCompany9() {
        if (tvAddressType.getText().toString().equals("") || (tvAddressType.getText().toString().replaceAll("\\s+", "").equals(""))) {
            Toast.makeText(activity, getResources().getString(R.string.alert_select_address_type), Toast.LENGTH_LONG).show();
            return false;
        } else if (edtStreet.getText().toString().equals("") || (edtStreet.getText().toString().replaceAll("\\s+", "").equals(""))) {
            tilStreet.setErrorEnabled(true);
            tilStreet.setError(getResources().getString(R.string.alert_enter_street));
            return false;
        } else if ((edtBuildingName.getText().toString().equals("") || (edtBuildingName.getText().toString().replaceAll("\\s+", "").equals("")))
                && (edtBuildingName.getVisibility() == View.VISIBLE)) {
            tilBuildingName.setErrorEnabled(true);
            tilBuildingName.setError(getResources().getString(R.string.alert_enter_building_name));
            return false;
        } else if ((edtFloor.getText().toString().equals("") || (edtFloor.getText().toString().replaceAll("\\s+", "").equals("")))
                && (edtFloor.getVisibility() == View.VISIBLE)) {
            tilFloor.setErrorEnabled(true);
            tilFloor.setError(getResources().getString(R.string.alert_enter_floor));
            return false;
        } else if (edtNo.getText().toString().equals("") || (edtNo.getText().toString().replaceAll("\\s+", "").equals(""))) {
            tilNo.setErrorEnabled(true);
            tilNo.setError(getResources().getString(R.string.alert_enter) + " " + edtNo.getHint());
            return false;
        } else if ((tilCoordinates.getVisibility() == View.VISIBLE) && (edtCoordinates.getText().toString().equals("") || (edtCoordinates.getText().toString().replaceAll("\\s+", "").equals("")))) {
            tilCoordinates.setErrorEnabled(true);
            tilCoordinates.setError(getResources().getString(R.string.alert_enter_coordinates));
            return false;
        }
        return true;
    }

    /**
     * Blank means empty or whitespace only, found by stripping all whitespace. Only a blank first
     * line makes this return false.
     */
    private boolean checkValidateCityArea() {
        if (edtAddressLine1.getText().toString().equals("") || (edtAddressLine1.getText().toString().replaceAll("\\s+", "").equals(""))) {
            tilAddressLine1.setErrorEnabled(true);
            tilAddressLine1.setError(getResources().getString(R.string.address_line1_empty));
            return false;
        }

        // A missing postcode only shows an error; it does not block the update
        if ((lnZipcode.getVisibility() == View.VISIBLE && edtPostcode.getText().toString().equals("")) || (edtPostcode.getText().toString().replaceAll("\\s+", "").equals(""))) {
            tilPostCode.setErrorEnabled(true);
            tilPostCode.setError(getResources().getString(R.string.address_postcode_empty));
        }
        return true;
    }

    /**
     * The first rule named zipCode or postCode decides whether a postcode is required; with no
     * such rule it is optional. Example: a required zipCode rule and an empty box return false and
     * show the postcode error.
     */
    private boolean checkValidate() {
        boolean isCheckZipCode = false;
        for (AddressFieldRule addressFieldRule : activity.company.getAddressFieldRules()) {
            if ((addressFieldRule.getFieldName().equals("zipCode")) || addressFieldRule.getFieldName().equals("postCode")) {
                isCheckZipCode = addressFieldRule.isRequired();
                break;
            }
        }

        if (edtAddressLine1.getText().toString().equals("") || (edtAddressLine1.getText().toString().replaceAll("\\s+", "").equals(""))) {
            tilAddressLine1.setErrorEnabled(true);
            tilAddressLine1.setError(getResources().getString(R.string.address_line1_empty));
            return false;
        }
        if (isCheckZipCode) {
            // Unlike the first line, only an exactly empty postcode fails here; a whitespace-only
            // value goes on to the full-postcode lookup.
            if ((edtPostcode.getText().toString().equals(""))) {
                tilPostCode.setErrorEnabled(true);
                tilPostCode.setError(getResources().getString(R.string.address_postcode_empty));
                return false;
            }
        }
        return true;
    }

    private void updateAddressCountry9() {
        Collection<AddressField> fields = address.getAddressFields();
        AddressField cityField = (AddressField) fields.toArray()[0];
        cityField.setFieldValue(city.getCity());
        AddressField areaField = (AddressField) fields.toArray()[1];
        areaField.setFieldValue(area.getArea());
        AddressField addressTypeField = (AddressField) fields.toArray()[2];
        addressTypeField.setFieldValue(addressType);
        AddressField addressTypeValueField = (AddressField) fields.toArray()[3];
        addressTypeValueField.setFieldName(addressType.toLowerCase());
        addressTypeValueField.setLabel(addressType.toLowerCase());

        AddressField fieldStreet, fieldBuildingName, fieldFloor, fieldApartment, fieldDirection, fieldCoordinates;
        fieldStreet = (AddressField) fields.toArray()[4];
        fieldStreet.setFieldValue(edtStreet.getText().toString());
        if (!addressTypeFirst.equals(getResources().getString(R.string.home))) {
            fieldBuildingName = (AddressField) fields.toArray()[5];
            fieldBuildingName.setFieldValue(edtBuildingName.getText().toString());
            fieldFloor = (AddressField) fields.toArray()[6];
            fieldFloor.setFieldValue(edtFloor.getText().toString());
            fieldApartment = (AddressField) fields.toArray()[7];
            fieldApartment.setFieldName(addressType.toLowerCase() + "No.");
            fieldApartment.setLabel(addressType.toLowerCase() + "number");
            fieldApartment.setFieldValue(edtNo.getText().toString());
            fieldDirection = (AddressField) fields.toArray()[8];
            fieldDirection.setFieldValue(edtDirection.getText().toString());
            if (tilCoordinates.getVisibility() == View.VISIBLE) {
                fieldCoordinates = (AddressField) fields.toArray()[9];
                fieldCoordinates.setFieldValue(edtCoordinates.getText().toString());
            }
        } else {
            fieldApartment = (AddressField) fields.toArray()[5];
            fieldApartment.setFieldName(addressType.toLowerCase() + "No.");
            fieldApartment.setLabel(addressType.toLowerCase() + "number");
            fieldApartment.setFieldValue(edtNo.getText().toString());
            fieldDirection = (AddressField) fields.toArray()[6];
            fieldDirection.setFieldValue(edtDirection.getText().toString());
            if (tilCoordinates.getVisibility() == View.VISIBLE) {
                fieldCoordinates = (AddressField) fields.toArray()[7];
                fieldCoordinates.setFieldValue(edtCoordinates.getText().toString());
            }
        }
        if (addressType.equals("Home") && !addressTypeFirst.equals(getResources().getString(R.string.home))) {
            AddressField field1 = (AddressField) fields.toArray()[5];
            AddressField field2 = (AddressField) fields.toArray()[6];
            fields.remove(field1);
            fields.remove(field2);
        }
        if (!addressType.equals("Home") && addressTypeFirst.equals(getResources().getString(R.string.home))) {
            AddressField field1 = new AddressField();
            field1.setFieldName("buildingName");
            field1.setLabel("buildingname");
            field1.setFieldValue(edtBuildingName.getText().toString());
            AddressField field2 = new AddressField();
            field2.setFieldName("floor");
            field2.setLabel("floor");
            field2.setFieldValue(edtFloor.getText().toString());

            fields.add(field1);
            fields.add(field2);

            // Move the appended building name and floor fields up behind the street field
            if (tilCoordinates.getVisibility() != View.VISIBLE) {
                Collections.swap((List<?>) fields, 5, 7);
                Collections.swap((List<?>) fields, 6, 8);
            } else {
                Collections.swap((List<?>) fields, 5, 8);
                Collections.swap((List<?>) fields, 6, 9);
                Collections.swap((List<?>) fields, 7, 8);
                Collections.swap((List<?>) fields, 8, 9);
            }
        }
        address.setAddressFields(fields);
        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    addressService.updateAddress(address);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Void object) {
                findAddresses();
            }
        }.execute();
    }

    /**
     * Writes the form values back into the address's existing AddressField objects by index, then
     * sends the address. Success chains into findAddresses; failure cancels the progress dialog
     * the caller showed. In CITYAREA mode city and area must be non-null, which submitAddress
     * ensures by checking area.
     */
    private void updateAddress() {
        Collection<AddressField> addressFields = address.getAddressFields();
        AddressField addressField;
        addressField = (AddressField) addressFields.toArray()[0];
        addressField.setFieldValue(edtAddressLine1.getText().toString());
        addressField = (AddressField) addressFields.toArray()[1];
        addressField.setFieldValue(edtAddressLine2.getText().toString());
        // Outside CITYAREA mode, index 2 holds the postcode and is renamed so its name follows the
        // company's rule.
        if (!deliveryZoneType.equals("CITYAREA")) {
            AddressField postcodeField = (AddressField) addressFields.toArray()[2];
            postcodeField.setFieldValue(edtPostcode.getText().toString());
            boolean isZipcode = false;
            // Any rule named zipCode makes the field zipCode; otherwise it becomes postCode.
            // Example: rules [street, zipCode] give the name zipCode and the label zipcode.
            for (AddressFieldRule addressFieldRule : activity.company.getAddressFieldRules()) {
                if (addressFieldRule.getFieldName().equals("zipCode")) {
                    isZipcode = true;
                    break;
                }
            }

            if (isZipcode) {
                postcodeField.setFieldName("zipCode");
                postcodeField.setLabel("zipcode");
            } else {
                postcodeField.setFieldName("postCode");
                postcodeField.setLabel("postcode");
            }
        } else {
            AddressField cityField;
            // Missing fields are appended so that indexes 2, 3 and 4 line up with what setData
            // reads. Example: an address with two fields gains city at 2, area at 3 and, when the
            // postcode row is visible, a postcode at 4.
            if (addressFields.size() > 2) {
                cityField = (AddressField) addressFields.toArray()[2];
            } else {
                cityField = new AddressField();
                addressFields.add(cityField);
            }
            // Stores city.getCity() rather than the localized display name; that is the value
            // getCity compares with on the next edit.
            cityField.setFieldValue(city.getCity());
            cityField.setFieldName("city");
            cityField.setLabel("city");

            if (addressFields.size() > 3) {
                // An existing fourth field only gets a new value; unlike the city field, its name
                // and label are not rewritten.
                AddressField areaField = (AddressField) addressFields.toArray()[3];
                areaField.setFieldValue(area.getArea());
            } else {
                AddressField areaField = new AddressField();

                areaField.setFieldName("area");
                areaField.setLabel("area");
                areaField.setFieldValue(area.getArea());

                addressFields.add(areaField);
            }

            if (lnZipcode.getVisibility() == View.VISIBLE) {
                // Index 4 exists only if the address already had a fifth field. Otherwise a
                // postcode field is appended there.
                AddressField postcodeField;
                if (addressFields.size() > 4) {
                    postcodeField = (AddressField) addressFields.toArray()[4];
                } else {
                    postcodeField = new AddressField();
                    postcodeField.setFieldName("postCode");
                    postcodeField.setLabel("postcode");
                    addressFields.add(postcodeField);
                }
                postcodeField.setFieldValue(edtPostcode.getText().toString());
            }

        }
        address.setAddressFields(addressFields);

        final AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // true only when updateAddress returns without throwing; any exception leads
                    // to false.
                    addressService.updateAddress(address);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return false;
            }

            @Override
            protected void onPostExecute(final Boolean updated) {
                if (updated) {
                    findAddresses();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "RESPONSE ERROR", Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }

    /**
     * Reloads up to 20 of the customer's addresses (page 0) after the update, caches the customer,
     * and notifies listeners. Errors from updateAddressCountry9 are only logged, so after that
     * update this reload runs even when the update failed.
     */
    private void findAddresses() {
        AddressService addressService = new AddressService();
        addressService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Collection<Address>>() {
            @Override
            protected Collection<Address> doInBackground(Void... params) {
                try {
                    return addressService.findAddresses(0, 20, activity.customer.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(final Collection<Address> object) {
                if (object != null) {
                    // Replaces the cached customer's addresses and saves the whole customer before
                    // notifying, so listeners see the reloaded list.
                    activity.customer.setAddresses(object);
                    saveSharedPreferences(activity.customer);
                    mProgressBar.cancel();

                    // adapter is set only by the four-argument constructor, which is also the only
                    // one that can set isCheckout, so this branch depends on that constructor.
                    if (isCheckout) {
                        adapter.notifyDataSetChanged();
                        ChooseAddressListener.getIntance().chooseAddress(positionSelect);
                    } else {
                        EditAddressListener.getIntance().editAddress();
                    }
                    Toast.makeText(activity, activity.getResources().getString(R.string.updated_address), Toast.LENGTH_SHORT).show();
                    dismiss();
                } else {
                    mProgressBar.cancel();
                    Toast.makeText(activity, "Response Error", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }

    /**
     * Serializes the whole customer with Gson into the default preferences under the key
     * "customer", replacing any earlier value. commit writes synchronously on the calling thread,
     * which is the UI thread here.
     */
    private void saveSharedPreferences(Customer customer) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        String customerString = new Gson().toJson(customer);
        editor.putString("customer", customerString);
        editor.commit();
    }

    /**
     * Asks the postcode service whether the typed postcode is complete for the company's locale.
     * On true the dialog stays up, because updateAddress runs next and its chain cancels it; false
     * and a failed call cancel it here. The text is read before the task starts, so the background
     * thread never touches the view.
     */
    private void checkisFullPostCode() {
        mProgressBar = new ProgressDialog(activity);
        mProgressBar.setCancelable(false);
        mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
        mProgressBar.show();
        final String postcode = edtPostcode.getText().toString();
        final PostCodeAnywhereService postCodeAnywhereService = new PostCodeAnywhereService();
        postCodeAnywhereService.setRestTemplate(new RestTemplate());
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    return postCodeAnywhereService.isFullPostCode(Util.getCompanyLocale(activity.company), postcode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // null rather than false marks a failed call, so onPostExecute can tell it apart
                // from an incomplete postcode.
                return null;
            }

            @Override
            protected void onPostExecute(Boolean isFullPostCode) {
                if (isFullPostCode != null) {
                    if (isFullPostCode == true) {
                        updateAddress();
                    } else {
                        Toast.makeText(activity, getResources().getString(R.string.full_postcode_required), Toast.LENGTH_LONG).show();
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
     * Returns the shared list itself, not a copy, so callers see later additions and removals.
     */
    public static List<EditAddressDialog> getInstances() {
        return instances;
    }

    /**
     * Takes a newly chosen city. area is cleared because it belonged to the previous city, and the
     * area label returns to its prompt. The city label uses name2 or name3 when intLanguage is 2
     * or 3, and name1 for any other value.
     */
    public void setCity(City inputCity) {
        city = inputCity;
        area = null;
        if (activity.intLanguage == 2)
            tvCity.setText(city.getName2());
        else if (activity.intLanguage == 3)
            tvCity.setText(city.getName3());
        else
            tvCity.setText(city.getName1());

        tvCity.setTextColor(activity.getResources().getColor(R.color.black));
        tvArea.setText(getResources().getString(R.string.select_area));
        tvArea.setTextColor(activity.getResources().getColor(R.color.namememotos));
    }

    /**
     * Stores the chosen area, which submitAddress requires in CITYAREA mode, and shows its name
     * using the same language rule as setCity.
     */
    public void setArea(Area inputArea) {
        area = inputArea;
        if (activity.intLanguage == 2)
            tvArea.setText(area.getName2());
        else if (activity.intLanguage == 3)
            tvArea.setText(area.getName3());
        else
            tvArea.setText(area.getName1());
        tvArea.setTextColor(activity.getResources().getColor(R.color.black));
    }

}
