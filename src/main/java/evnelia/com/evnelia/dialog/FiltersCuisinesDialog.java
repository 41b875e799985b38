/*
 * Shows a dialog that lists the cuisine types found across a given collection of branches and lets
 * the user tick single rows or an "all" checkbox; on apply it asks the branch service for branches
 * that match the chosen cuisine names. onCreateView inflates the layout and wires the views in
 * init, then builds the merged cuisine list in getCuisines only when branches were supplied. The
 * ticked row positions are kept in the host MainActivity's listPosition, so they outlive a single
 * opening of the dialog. The apply button joins the chosen names with commas and hands them to
 * getBranches, which sends a non-empty result to FiltersCuisinesListener and closes the dialog.
 */
package evnelia.com.evnelia.dialog;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.selnenix.core.model.Branch;
import com.selnenix.core.model.CuisineType;
import com.selnenix.core.service.api.v1.BranchService;
import com.google.android.gms.maps.model.LatLng;
import com.ordertiger.R;

import java.util.Collection;
import java.util.LinkedList;

import org.springframework.web.client.RestTemplate;

import evnelia.com.evnelia.activity.MainActivity;
import evnelia.com.evnelia.adapter.CuisinesAdapter;
import evnelia.com.evnelia.listener.FiltersCuisinesListener;
import com.selnenix.evnelia.util.Constants;

public class FiltersCuisinesDialog extends DialogFragment implements View.OnClickListener {

    private MainActivity activity;
    private FrameLayout frTitle;
    private ImageView imgBack;
    private Button btnApply;
    private ListView listView;
    /**
     * Merged list with one entry per cuisine id; its iteration order is the row order, so
     * positions stored in activity.listPosition index into it through toArray.
     */
    private Collection<CuisineType> cuisineTypes = new LinkedList<>();
    /**
     * Branches whose cuisines are listed; null after the no-arg constructor, in which case
     * getCuisines is skipped and the list stays empty.
     */
    private Collection<Branch> branches;
    /**
     * Passed unchanged as the location argument of the branch lookup; it stays null when either
     * the one-argument or the no-argument constructor is used.
     */
    private LatLng latLng;
    private ProgressDialog mProgressBar;
    private CuisinesAdapter cuisinesAdapter;
    private CheckBox ckAll;
    private LinearLayout lnContainer;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; a dialog
     * recreated this way has no branches and shows no cuisines.
     */
    public FiltersCuisinesDialog() {

    }

    public FiltersCuisinesDialog(LatLng latLng, Collection<Branch> branches) {
        this.latLng = latLng;
        this.branches = branches;
    }

    public FiltersCuisinesDialog(Collection<Branch> branches) {
        this.branches = branches;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is built, so the theme is applied here in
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
        if (getDialog() != null) {
            // The dialog window exists only from this point, so the fade animation is set here
            // rather than in onCreate.
            getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be MainActivity, whose listPosition, company, city and
        // area fields are read later.
        activity = (MainActivity) getActivity();
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_filters_cuisines,container,false);
        init(v);
        if(branches != null){
            getCuisines();
        }
        return v;
    }

    /**
     * Each stored entry's number ends up as the count of branches that list that cuisine id.
     * Example: branches A with cuisines 1 and 2 and B with cuisine 2 give entry 1 with number 1
     * and entry 2 with number 2. The CuisineType objects of the first branch to list an id are the
     * ones stored and mutated.
     */
    private void getCuisines() {
        CuisineType all = new CuisineType();
        all.setName("All Cuisines");
        all.setNumber(1);
        // Merge the cuisine types of all branches, counting how many branches offer each one
        for(Branch b: branches){
            if(b.getCuisineTypes() != null){
                for(CuisineType c : b.getCuisineTypes()){
                    // The count restarts at 1 on every object seen, so a cuisine object shared
                    // between branches does not carry over a count from a previous call.
                    c.setNumber(1);
                    if(cuisineTypes.isEmpty())
                        cuisineTypes.add(c);
                    else{
                        boolean add = true;
                        for(CuisineType c1: cuisineTypes){
                            // A match increments the stored entry and clears add, so the duplicate
                            // object c is not added.
                            if(c1.getId() == c.getId()){
                                c1.setNumber(c1.getNumber() +1);
                                add = false;
                            }
                        }
                        if(add){
                            c.setNumber(1);
                            cuisineTypes.add(c);
                        }
                    }
                }
            }
        }
        // The "all" checkbox is handed to the adapter along with the merged list.
        cuisinesAdapter = new CuisinesAdapter(activity, cuisineTypes, ckAll);
        listView.setAdapter(cuisinesAdapter);
    }

    private void init(View v) {
        frTitle = (FrameLayout) v.findViewById(R.id.fr_title);
        listView = (ListView)v.findViewById(R.id.list_view);
        btnApply = (Button)v.findViewById(R.id.btn_apply);
        imgBack = (ImageView) v.findViewById(R.id.img_back);
        lnContainer = (LinearLayout) v.findViewById(R.id.ln_container);
        ckAll = (CheckBox) v.findViewById(R.id.checkboxAll);

        imgBack.setOnClickListener(this);
        btnApply.setOnClickListener(this);
        lnContainer.setOnClickListener(this);

        // A row selection kept in the activity from an earlier opening unticks "all", so those
        // rows stay in effect.
        if(activity.listPosition.size() > 0)
            ckAll.setChecked(false);

        ckAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ticking "all" drops the per-row selection kept in the activity and redraws the
                // list. Unticking leaves any row selection as it is.
                if(ckAll.isChecked()){
                    ckAll.setChecked(true);
                    activity.listPosition = new LinkedList<>();
                    cuisinesAdapter.notifyDataSetChanged();
                }
                else
                    ckAll.setChecked(false);
            }
        });


    }

    @Override
    public void onClick(View v) {
        if(v == imgBack){
            dismiss();
        }
        else if(v == lnContainer){
            // A tap on the row around the checkbox acts as a tap on the checkbox itself and runs
            // its listener.
            ckAll.performClick();
        }
        else if (v == btnApply){
            // The progress dialog cannot be cancelled by the user, so it stays up until the result
            // handler in getBranches cancels it.
            mProgressBar = new ProgressDialog(activity);
            mProgressBar.setCancelable(false);
            mProgressBar.setMessage(getResources().getString(R.string.alert_waiting));
            mProgressBar.show();
            // With "all" ticked, every cuisine name is sent in list order, for example
            // "Greek,Italian", and the row selection in the activity is then cleared.
            if(ckAll.isChecked()){
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("");
                for (int i =0; i < cuisineTypes.size(); i++){
                    CuisineType cuisineType = (CuisineType)cuisineTypes.toArray()[i];
                    if(i != 0)
                        stringBuffer.append("," + (cuisineType.getName()));
                    else
                        stringBuffer.append(cuisineType.getName());

                }
                getBranches(stringBuffer.toString());
                activity.listPosition = new LinkedList<>();
            }
            else {
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("");
                // Each stored position indexes cuisineTypes in its iteration order. The entry at
                // the first stored position gets no leading comma.
                for (Integer i : activity.listPosition) {
                    CuisineType cuisineType = (CuisineType) cuisineTypes.toArray()[i];
                    if (i != activity.listPosition.toArray()[0])
                        stringBuffer.append("," + (cuisineType.getName()));
                    else

                        stringBuffer.append(cuisineType.getName());
                }
                getBranches(stringBuffer.toString());
            }
        }
    }

    /**
     * Runs the cuisine-filtered branch lookup off the main thread, where string is the
     * comma-joined cuisine names. A failed call is logged and yields null.
     */
    private void getBranches(final String string) {
        final BranchService branchService = new BranchService();
        branchService.setRestTemplate(new RestTemplate());
        AsyncTask<Void, Void, Collection<Branch>> task = new AsyncTask<Void, Void, Collection<Branch>>() {
            @Override
            protected Collection<Branch> doInBackground(Void... voids) {
                Collection<Branch> branches = null;
                try {
                    // The company id is the same one ForgotLoginDialog passes to its customer
                    // lookup. Missing company, city or area values are sent as empty strings, not
                    // null.
                    branches = branchService.getBranchesWithCuisines(Constants.COMPANY_ID,
                            activity.company != null? activity.company.getDeliveryZoneType() : "",string,
                            activity.city !=null ? activity.city.getCity() : "",
                            activity.area != null ? activity.area.getArea() : "",latLng);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                return branches;
            }

            @Override
            protected void onPostExecute(Collection<Branch> branches) {
                // A fragment that has left its activity has no resources to build the toast from.
                // Its progress dialog went with that activity's windows.
                if(!isAdded()){
                    return;
                }
                // A non-empty result closes the dialog. An empty one keeps the dialog open with a
                // toast so the user can change the choice. A null result from a failed call shows
                // a response error.
                if(branches != null){
                    if (branches.size() > 0) {
                        FiltersCuisinesListener.getIntance().updateBranches(branches);
                        mProgressBar.cancel();
                        dismiss();
                    }
                    else {
                        Toast.makeText(activity, getResources().getString(R.string.no_restaurant_for_cuisines), Toast.LENGTH_SHORT).show();
                        mProgressBar.cancel();
                    }
                }
                else {
                    mProgressBar.cancel();
                    Toast.makeText(activity,"RESPONSE ERROR", Toast.LENGTH_SHORT).show();
                }

            }
        };
        task.execute();
    }
}
