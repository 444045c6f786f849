/*
 * Shows a list of vouchers held by reference, binding each row's texts and receive button from the
 * voucher's own flags. A tap on the button either sends a guest to sign in or asks AddressApi to
 * receive the voucher. On success the same Voucher object is marked received and every row is
 * rebound, so that row's button becomes the disabled received label.
 */
package com.ixdelin.mobile.module.business.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.Voucher;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.LoginHelper;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;

import java.util.List;

import okhttp3.ResponseBody;

/**
 * The voucher centre's vouchers: face value, title, the order amount they need, and a button to
 * receive one (guests sign in first); received or sold-out vouchers show so instead.
 */
public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.ViewHolder> {
    private final List<Voucher> vouchers;

    public VoucherAdapter(List<Voucher> vouchers) {
        this.vouchers = vouchers;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mbusiness_item_voucher_center, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Context context = holder.itemView.getContext();
        final Voucher voucher = vouchers.get(position);
        holder.value.setText(context.getString(R.string.money_unit) + ScreenUtils.formatPrice(voucher.getPrice()));
        holder.title.setText(voucher.getTitle());
        // A condition price of zero or less means no minimum order: 0 shows the no-condition text,
        // while 50 is formatted by ScreenUtils.formatPrice into the condition string.
        holder.condition.setText(voucher.getConditionPrice() > 0
                ? String.format(context.getString(R.string.voucher_condition), ScreenUtils.formatPrice(voucher.getConditionPrice()))
                : context.getString(R.string.voucher_no_condition));
        // The button is enabled only when the voucher is neither received nor sold out; the label
        // checks received first, so a voucher that is both shows as received.
        holder.receive.setEnabled(!voucher.isReceived() && !voucher.isSoldOut());
        holder.receive.setText(voucher.isReceived() ? R.string.voucher_received
                : voucher.isSoldOut() ? R.string.voucher_sold_out : R.string.voucher_receive);
        // The listener is set on every bind because holders are reused for other rows; it captures
        // this bind's voucher, not its position.
        holder.receive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guests get the login screen and no request is made.
                if (LocalStore.getInstance().isGuest(context)) {
                    LoginHelper.startLogin(context);
                    return;
                }
                receive(context, voucher);
            }
        });
    }

    private void receive(final Context context, final Voucher voucher) {
        AddressApi.getInstance().receiveVoucher(voucher.getId(), new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                // Marks the voucher object inside the list itself, then rebinds every row so the
                // change shows wherever that voucher now sits.
                voucher.setReceived(true);
                notifyDataSetChanged();
                ToastUtil.show(context, R.string.voucher_receive_success);
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(context, e);
            }
        });
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView value;
        final TextView title;
        final TextView condition;
        final TextView receive;

        ViewHolder(View itemView) {
            super(itemView);
            value = (TextView) itemView.findViewById(R.id.voucher_value);
            title = (TextView) itemView.findViewById(R.id.voucher_title);
            condition = (TextView) itemView.findViewById(R.id.voucher_condition);
            receive = (TextView) itemView.findViewById(R.id.btn_receive_voucher);
        }
    }
}
