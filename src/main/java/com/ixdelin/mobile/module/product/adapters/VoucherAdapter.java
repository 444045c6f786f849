/*
 * Shows vouchers as rows with their value, name, spending condition and latest end date, plus a
 * checkbox that reflects each voucher's checked flag. The checked state lives on the MemberVoucher
 * objects themselves, so the caller's list carries the selection out of the adapter. A tap on a
 * row flips that flag. When batchUse is false and the tap checks a voucher, every voucher in the
 * list is cleared first, so at most one stays checked. The whole list is then redrawn.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.models.MemberVoucher;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The member's vouchers that an order can use: value, name, the spending it needs and until when
 * it is valid. A tap checks or unchecks one; unless several may be used together (batch use),
 * checking one unchecks the others.
 */
public class VoucherAdapter extends RecyclerView.Adapter<VoucherAdapter.ViewHolder> {
    private final Context context;
    private final List<MemberVoucher> vouchers;
    /**
     * False by default, which means single selection.
     */
    private boolean batchUse;

    public VoucherAdapter(Context context, List<MemberVoucher> vouchers) {
        this.context = context;
        this.vouchers = vouchers;
    }

    /**
     * Changes the rule only for later taps. Vouchers that are already checked stay checked, and
     * nothing is redrawn.
     */
    public void setBatchUse(boolean batchUse) {
        this.batchUse = batchUse;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.mproduct_item_order_voucher, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final MemberVoucher voucher = vouchers.get(position);
        holder.value.setText(String.format(context.getString(R.string.activity_my_order_product_price),
                ScreenUtils.formatPrice(voucher.getVoucherFaceValue())));
        holder.name.setText(voucher.getVoucherName());
        // Sort 1 shows the minimum spend from getManJianMoney. Any other sort shows the
        // no-condition text.
        holder.condition.setText(voucher.getVoucherSort() == 1
                ? String.format(context.getString(R.string.voucher_condition_min), ScreenUtils.formatPrice(voucher.getManJianMoney()))
                : context.getString(R.string.voucher_condition_none));
        // The latest end across all effective periods is shown; for example, periods ending at
        // 1000 and 5000 show 5000. A null or empty list, or ends that are all 0 or below, leave
        // end at 0 and the text empty.
        long end = 0;
        if (voucher.getVoucherEffectiveTimes() != null) {
            for (MemberVoucher.VoucherEffectiveTime time : voucher.getVoucherEffectiveTimes()) {
                end = Math.max(end, time.getEnd());
            }
        }
        // End is read as milliseconds since the epoch. A fixed US locale is used, so the date text
        // does not follow the device language.
        holder.validity.setText(end > 0 ? String.format(context.getString(R.string.voucher_valid_until),
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(end))) : "");
        holder.checkBox.setChecked(voucher.isChecked());
        holder.itemView.setSelected(voucher.isChecked());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener captures this voucher object rather than the position, so it acts
                // on the item it was bound to.
                boolean check = !voucher.isChecked();
                // Unchecking never touches other vouchers. Checking in single mode clears all of
                // them, this one included, and then sets this one below.
                if (check && !batchUse) {
                    for (MemberVoucher other : vouchers) {
                        other.setChecked(false);
                    }
                }
                voucher.setChecked(check);
                // A full redraw is used because, in single mode, any other row may have just been
                // unchecked.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return vouchers.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView value;
        final TextView name;
        final TextView condition;
        final TextView validity;
        final CheckBox checkBox;

        ViewHolder(View itemView) {
            super(itemView);
            value = (TextView) itemView.findViewById(R.id.voucher_value);
            name = (TextView) itemView.findViewById(R.id.voucher_name);
            condition = (TextView) itemView.findViewById(R.id.voucher_condition);
            validity = (TextView) itemView.findViewById(R.id.voucher_validity);
            checkBox = (CheckBox) itemView.findViewById(R.id.voucher_check);
        }
    }
}
