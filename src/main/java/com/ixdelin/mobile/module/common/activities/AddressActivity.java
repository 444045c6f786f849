/*
 * Lists the member's addresses from getAddressList in a shared list that AddressAdapter reads
 * directly. A row tap either hands the address back (choose mode) or opens it in
 * AddAddressActivity, and each row also has edit and delete buttons. Adding and editing both go
 * through REQUEST_EDIT. When one returns, choose mode passes the saved address straight back to
 * its own caller, while otherwise the list reloads from the server. A delete needs confirmation,
 * then refreshes the user info and reloads, so every change is shown by a full reload rather than
 * a local edit.
 */
package com.ixdelin.mobile.module.common.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.Address;
import com.ixdelin.mobile.module.common.models.AddressList;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * The member's saved addresses: add, edit and delete them, or, opened to choose one
 * (intent_choose_key), tap one to hand it back as intent_address_key. With intent_show_selected
 * the address intent_selected_address_id is marked.
 */
public class AddressActivity extends BaseActivity {
    /**
     * The one request code for both add and edit. onActivityResult ignores any other code.
     */
    private static final int REQUEST_EDIT = 1;

    /**
     * Filled in place with clear and addAll, so the adapter always reads this same list.
     */
    private final List<Address> addresses = new ArrayList<>();
    private AddressAdapter adapter;
    private TextView emptyView;
    /**
     * Also passed to AddAddressActivity, where it switches the save button's text.
     */
    private boolean chooseMode;
    /**
     * Stays null unless intent_show_selected is set, and then no row is marked.
     */
    private String selectedId;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcommon_activity_address);
        chooseMode = getIntent().getBooleanExtra("intent_choose_key", false);
        if (getIntent().getBooleanExtra("intent_show_selected", false)) {
            selectedId = getIntent().getStringExtra("intent_selected_address_id");
        }
        userId = LocalStore.getInstance().getUserId(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(chooseMode ? R.string.address_choose_title : R.string.address_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        emptyView = (TextView) findViewById(R.id.empty);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AddressAdapter();
        recyclerView.setAdapter(adapter);
        findViewById(R.id.add_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                edit(null);
            }
        });
        // The only load at start-up. Later reloads come from edit results and deletes, not from
        // onResume.
        loadAddresses();
    }

    private void loadAddresses() {
        AddressApi.getInstance().getAddressList(userId, new ApiCallbacks.ApiCallback<AddressList>() {
            @Override
            public void onSuccess(AddressList result) {
                // Cleared first, so a null result or null results leave an empty list and show the
                // empty view.
                addresses.clear();
                if (result != null && result.getResults() != null) {
                    addresses.addAll(result.getResults());
                }
                emptyView.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(AddressActivity.this, e);
                // On failure the list keeps its last rows, and the empty view shows only if
                // nothing was ever loaded.
                emptyView.setVisibility(addresses.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }

    private void choose(Address address) {
        setResult(RESULT_OK, new Intent().putExtra("intent_address_key", address));
        finish();
    }

    /**
     * A null address opens a new, empty form, because AddAddressActivity creates its own Address
     * when the extra is missing.
     */
    private void edit(Address address) {
        Intent intent = new Intent(this, AddAddressActivity.class);
        intent.putExtra("intent_address_key", address);
        intent.putExtra("INTENT_KEY_SHOW_SAVE_AND_USE", chooseMode);
        startActivityForResult(intent, REQUEST_EDIT);
    }

    private void delete(final Address address) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.address_delete_confirm)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The request is sent only after OK, and cancel does nothing. The deleted
                        // row stays on screen until the reload returns.
                        AddressApi.getInstance().deleteAddress(userId, address.getId(), new ApiCallbacks.ApiCallback<ResponseBody>() {
                            @Override
                            public void onSuccess(ResponseBody body) {
                                LocalStore.getInstance().refreshUserInfo(AddressActivity.this);
                                loadAddresses();
                            }

                            @Override
                            public void onFail(Throwable e) {
                                ToastUtil.showError(AddressActivity.this, e);
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Leaving the form without saving gives RESULT_CANCELED, so nothing reloads.
        if (requestCode != REQUEST_EDIT || resultCode != RESULT_OK) {
            return;
        }
        Address saved = data == null ? null : (Address) data.getSerializableExtra("intent_address_key");
        // In choose mode, a newly added or edited address closes this screen too and goes to its
        // caller. Otherwise, or if no address came back, the list reloads to show the change.
        if (chooseMode && saved != null) {
            choose(saved);
        } else {
            loadAddresses();
        }
    }

    private class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> {

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(AddressActivity.this).inflate(R.layout.mcommon_item_address, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Captured for the listeners below, which are set again on every bind because holders
            // are recycled.
            final Address address = addresses.get(position);
            holder.name.setText(address.getName());
            holder.tel.setText(address.getTel());
            holder.detail.setText(address.getDetailAddress());
            // The empty check stops a null or empty selectedId from marking a row whose id is also
            // empty.
            boolean selected = !TextUtils.isEmpty(selectedId) && selectedId.equals(address.getId());
            holder.selected.setVisibility(selected ? View.VISIBLE : View.GONE);
            holder.itemView.setSelected(selected);
            // Only the row tap depends on the mode. The edit button always edits, even while
            // choosing.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chooseMode) {
                        choose(address);
                    } else {
                        edit(address);
                    }
                }
            });
            holder.edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit(address);
                }
            });
            holder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    delete(address);
                }
            });
        }

        @Override
        public int getItemCount() {
            return addresses.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView tel;
            final TextView detail;
            final View selected;
            final View edit;
            final View delete;

            ViewHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.address_name);
                tel = (TextView) itemView.findViewById(R.id.address_tel);
                detail = (TextView) itemView.findViewById(R.id.address_detail);
                selected = itemView.findViewById(R.id.address_selected);
                edit = itemView.findViewById(R.id.address_edit);
                delete = itemView.findViewById(R.id.address_delete);
            }
        }
    }
}
