package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.models.Item;

import java.math.BigDecimal;

/**
 * Screen sizes and the app's price texts. Prices are cents (long); they are shown as yuan with two
 * decimals, e.g. 1250 as "12.50", after the currency sign R.string.money_unit that the format
 * strings carry ("¥").
 */
public class ScreenUtils {
    /** The sign that the format strings write; replaceMoneyUnit swaps in R.string.money_unit. */
    private static final String DEFAULT_MONEY_SIGN = "¥";
    private static final float SMALL_PART = 0.75f;

    /** Marks the size spans that the price style adds, so a second styling replaces them. */
    private static class PriceSizeSpan extends RelativeSizeSpan {
        PriceSizeSpan() {
            super(SMALL_PART);
        }
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : dpToPx(context, 24);
    }

    /** The action bar height of the theme, 56 dp when the theme has none. */
    public static int getToolbarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return dpToPx(context, 56);
    }

    /** Cents as yuan text with two decimals: 1250 gives "12.50", 5 gives "0.05". */
    public static String formatPrice(long cents) {
        return BigDecimal.valueOf(cents, 2).toPlainString();
    }

    /** Cents as a yuan amount, for "%.2f" formats: 1050 gives 10.5. */
    public static double centsToYuan(long cents) {
        return cents / 100.0;
    }

    /** Swaps the format strings' currency sign for the app's R.string.money_unit. */
    public static String replaceMoneyUnit(Context context, String text) {
        if (text == null) {
            return "";
        }
        String unit = context.getString(R.string.money_unit);
        return text.replace(DEFAULT_MONEY_SIGN, unit).replace("￥", unit);
    }

    /**
     * Swaps the default product unit (R.string.product_unit_default) that a count format writes
     * for the given unit, e.g. "Tea x2 pcs," with unit "boxes" gives "Tea x2 boxes,".
     */
    public static String replaceUnit(Context context, String text, String unit) {
        if (text == null) {
            return "";
        }
        String defaultUnit = context.getString(R.string.product_unit_default);
        if (TextUtils.isEmpty(defaultUnit) || unit == null) {
            return text;
        }
        return text.replace(defaultUnit, unit);
    }

    /** Appends the product unit to a count label, e.g. "5" and "pcs" give "5 pcs". */
    public static void appendUnit(TextView view, String unit) {
        if (!TextUtils.isEmpty(unit)) {
            view.append(" " + unit);
        }
    }

    /**
     * The price style: in the view's text the currency sign and the decimals of the amount after it
     * are drawn smaller than the whole yuan. Spans already on the text (colours) are kept.
     */
    public static void highlightPrice(TextView view) {
        view.setText(stylePrice(view.getContext(), view.getText()));
    }

    /** A money text (e.g. a deposit "¥50.00") with the price style. */
    public static CharSequence styleReserveMoney(Context context, String text) {
        return stylePrice(context, text == null ? "" : text);
    }

    public static void strikeThrough(TextView view) {
        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * A total that may include points: with points, " + N points" is appended; the amount from the
     * currency sign on is coloured with colorRes and gets the price style.
     */
    public static void setTotalPriceStyle(TextView view, int colorRes, boolean hasIntegral, int integral, long price) {
        Context context = view.getContext();
        String text = view.getText().toString();
        if (hasIntegral && integral > 0) {
            text = text + String.format(context.getString(R.string.price_integral_suffix), integral);
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        int start = signIndex(context, text);
        builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(colorRes)),
                Math.max(start, 0), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(stylePrice(context, builder));
    }

    /** The price of an order line: its points are shown when the line is an integral-shop one. */
    public static void applyPriceColor(TextView view, int colorRes, boolean shopFlag, Item item) {
        setTotalPriceStyle(view, colorRes, shopFlag, item.getIntegralShopAmount(), item.getPrice());
    }

    private static int signIndex(Context context, String text) {
        String unit = context.getString(R.string.money_unit);
        int index = TextUtils.isEmpty(unit) ? -1 : text.indexOf(unit);
        if (index < 0) {
            index = text.indexOf(DEFAULT_MONEY_SIGN);
        }
        if (index < 0) {
            index = text.indexOf("￥");
        }
        return index;
    }

    private static CharSequence stylePrice(Context context, CharSequence source) {
        SpannableStringBuilder builder = new SpannableStringBuilder(source);
        for (PriceSizeSpan span : builder.getSpans(0, builder.length(), PriceSizeSpan.class)) {
            builder.removeSpan(span);
        }
        String text = builder.toString();
        int sign = signIndex(context, text);
        if (sign < 0) {
            return builder;
        }
        String unit = text.startsWith(context.getString(R.string.money_unit), sign)
                ? context.getString(R.string.money_unit) : text.substring(sign, sign + 1);
        int signEnd = sign + unit.length();
        builder.setSpan(new PriceSizeSpan(), sign, signEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        int i = signEnd;
        while (i < text.length() && (text.charAt(i) == ' ' || text.charAt(i) == '-')) {
            i++;
        }
        while (i < text.length() && Character.isDigit(text.charAt(i))) {
            i++;
        }
        if (i < text.length() && text.charAt(i) == '.') {
            int end = i + 1;
            while (end < text.length() && Character.isDigit(text.charAt(end))) {
                end++;
            }
            builder.setSpan(new PriceSizeSpan(), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
