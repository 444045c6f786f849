/*
 * Form for one address, working on a single Address object held for the whole screen. onCreate
 * fills the inputs from the passed address, or makes an empty one, then loadZones fetches the zone
 * list asynchronously and preselects the address's zone. save validates the form, writes it into
 * that object and then adds or updates it. On success it refreshes the stored user info, and
 * returnSaved fetches the address again by id to hand back.
 */
package com.ixdelin.mobile.module.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.Address;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * Adds an address of the member, or edits the one passed as intent_address_key (one with an id is
 * updated, one without, e.g. built from the current location, fills the form of a new one). The
 * saved address, as the server keeps it, goes back as intent_address_key. With
 * INTENT_KEY_SHOW_SAVE_AND_USE the button reads "Save and use".
 */
public class AddAddressActivity extends BaseActivity {
    private EditText nameInput;
    private EditText telInput;
    private EditText streetInput;
    private EditText streetNumInput;
    private EditText buildingInput;
    private Spinner zoneSpinner;
    private Button saveButton;
    /**
     * Never null once onCreate has run. The form is written into it before each request, and an
     * add stores the new server id on it.
     */
    private Address address;
    /**
     * These two lists run in parallel and are indexed by spinner position. Index 0 holds the hint
     * with code 0, and the zone at children[i] sits at index i+1.
     */
    private final List<Integer> zoneCodes = new ArrayList<>();
    private final List<String> zoneNames = new ArrayList<>();
    /**
     * Read once here and used by every address request on this screen.
     */
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcommon_activity_add_address);
        userId = LocalStore.getInstance().getUserId(this);
        address = (Address) getIntent().getSerializableExtra("intent_address_key");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The edit title needs a non-empty id as well as an address, so a passed address without
        // an id counts as new.
        toolbar.setTitle(address != null && !TextUtils.isEmpty(address.getId())
                ? R.string.address_edit_title : R.string.address_add_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameInput = (EditText) findViewById(R.id.address_name);
        telInput = (EditText) findViewById(R.id.address_tel);
        zoneSpinner = (Spinner) findViewById(R.id.address_zone);
        streetInput = (EditText) findViewById(R.id.address_street);
        streetNumInput = (EditText) findViewById(R.id.address_street_num);
        buildingInput = (EditText) findViewById(R.id.address_building);
        saveButton = (Button) findViewById(R.id.save_button);
        saveButton.setText(getIntent().getBooleanExtra("INTENT_KEY_SHOW_SAVE_AND_USE", false)
                ? R.string.address_save_and_use : R.string.address_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        // The zone is not set here because the spinner has no entries until loadZones returns.
        if (address != null) {
            nameInput.setText(address.getName());
            telInput.setText(address.getTel());
            streetInput.setText(address.getStreet());
            streetNumInput.setText(address.getStreetNum());
            buildingInput.setText(address.getBuilding());
        } else {
            // An empty Address gives save and the zone callback an object to use without null
            // checks.
            address = new Address();
        }
        // Called last, after address is non-null, because the callback compares each zone id with
        // address.getZoneCode().
        loadZones();
    }

    /** The zones to choose from: the children of the top district. */
    private void loadZones() {
        AddressApi.getInstance().getDistricts(0, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                try {
                    JSONArray children = new JSONObject(body.string()).getJSONArray("children");
                    // The hint row goes first with code 0, and save rejects position 0 as "no zone
                    // chosen".
                    zoneNames.add(getString(R.string.address_zone_hint));
                    zoneCodes.add(0);
                    // Stays 0, the hint, when no zone matches. For example, with children [A id
                    // 11, B id 12] and zone code 12, zoneCodes becomes [0, 11, 12] and the
                    // selection is 2.
                    int selection = 0;
                    for (int i = 0; i < children.length(); i++) {
                        JSONObject zone = children.getJSONObject(i);
                        zoneCodes.add(zone.getInt("id"));
                        zoneNames.add(zone.getString("name"));
                        if (zone.getInt("id") == address.getZoneCode()) {
                            selection = i + 1;
                        }
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(AddAddressActivity.this,
                            android.R.layout.simple_spinner_item, zoneNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    zoneSpinner.setAdapter(adapter);
                    zoneSpinner.setSelection(selection);
                } catch (Exception e) {
                    onFail(e);
                }
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(AddAddressActivity.this, e);
            }
        });
    }

    private void save() {
        // Checks run in the order name, phone, zone, street. The first failure shows its toast and
        // nothing is sent.
        String name = nameInput.getText().toString().trim();
        String tel = telInput.getText().toString().trim();
        String street = streetInput.getText().toString().trim();
        int zonePosition = zoneSpinner.getSelectedItemPosition();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.show(this, R.string.address_name_empty);
            return;
        }
        // matches needs the whole string to fit: an optional leading "+" and then 5 to 20 digits.
        // So "+12345" passes, while "1234" (four digits) and "123-4567" (a hyphen) fail.
        if (!tel.matches("\\+?\\d{5,20}")) {
            ToastUtil.show(this, R.string.address_tel_invalid);
            return;
        }
        // Rejects the hint (0), no selection (-1, when zones failed to load) and any position past
        // the loaded zones.
        if (zonePosition <= 0 || zonePosition >= zoneCodes.size()) {
            ToastUtil.show(this, R.string.address_zone_empty);
            return;
        }
        if (TextUtils.isEmpty(street)) {
            ToastUtil.show(this, R.string.address_street_empty);
            return;
        }
        // The form is written into the shared object before sending, so after a failed request it
        // already holds the edited values. Street number and building are optional and may be
        // empty.
        address.setName(name);
        address.setTel(tel);
        address.setZoneCode(zoneCodes.get(zonePosition));
        address.setZoneAddress(zoneNames.get(zonePosition));
        address.setStreet(street);
        address.setStreetNum(streetNumInput.getText().toString().trim());
        address.setBuilding(buildingInput.getText().toString().trim());
        // Blocks a second request while one is pending. Only onFail enables it again, since
        // success closes the screen.
        saveButton.setEnabled(false);
        ApiCallbacks.ApiCallback<ResponseBody> callback = new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                try {
                    // Only an add reads an id from the response's "id". An update keeps its id and
                    // leaves the body unread.
                    if (TextUtils.isEmpty(address.getId())) {
                        address.setId(new JSONObject(body.string()).getString("id"));
                    }
                } catch (Exception e) {
                    // If an add response can't be read, the address keeps no id, so pressing save
                    // again sends another add.
                    onFail(e);
                    return;
                }
                LocalStore.getInstance().refreshUserInfo(AddAddressActivity.this);
                returnSaved();
            }

            @Override
            public void onFail(Throwable e) {
                saveButton.setEnabled(true);
                ToastUtil.showError(AddAddressActivity.this, e);
            }
        };
        // Add or update is chosen by whether the object has an id at send time.
        if (TextUtils.isEmpty(address.getId())) {
            AddressApi.getInstance().addAddress(userId, address, callback);
        } else {
            AddressApi.getInstance().updateAddress(userId, address, callback);
        }
    }

    /** Hands back the address as the server now keeps it (with its full detail text). */
    private void returnSaved() {
        // The screen returns RESULT_OK either way. If this fetch fails, the local object goes back
        // instead, and its detail text is not rebuilt from the new form values.
        AddressApi.getInstance().getAddress(userId, address.getId(), new ApiCallbacks.ApiCallback<Address>() {
            @Override
            public void onSuccess(Address saved) {
                setResult(RESULT_OK, new Intent().putExtra("intent_address_key", saved));
                finish();
            }

            @Override
            public void onFail(Throwable e) {
                setResult(RESULT_OK, new Intent().putExtra("intent_address_key", address));
                finish();
            }
        });
    }
}
