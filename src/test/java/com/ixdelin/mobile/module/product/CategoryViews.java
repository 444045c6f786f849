package com.ixdelin.mobile.module.product;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import com.ixdelin.mobile.module.AppTestSupport;

/** Test help for the category screens: tapping shown texts, the current page, added products. */
public final class CategoryViews {
    private CategoryViews() {
    }

    /** The first shown TextView with exactly this text, or null. */
    public static TextView find(View root, String text) {
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the shown text as a user does: the nearest clickable view around it. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("not shown: " + text + " in " + AppTestSupport.texts(root), view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /** The view of the pager's current page. */
    public static View page(ViewPager pager) {
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    /** The titles (R.id.title) of all rows of a list, in order, each bound by the list's adapter. */
    @SuppressWarnings("unchecked")
    public static List<String> titles(RecyclerView list) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View title = holder.itemView.findViewById(R.id.title);
            if (title instanceof TextView) {
                titles.add(((TextView) title).getText().toString());
            }
        }
        return titles;
    }

    /** The entries of a drop-down list. */
    public static List<String> entries(ListView list) {
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return entries;
    }

    /** Taps the entry of a drop-down list that shows this text. */
    public static void pick(ListView list, String text) {
        int position = entries(list).indexOf(text);
        assertNotEquals("no entry " + text + " in " + entries(list), -1, position);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Lets the list settle, then scrolls it to its end, where the refresh layout asks for the next page. */
    public static void scrollToEnd(RecyclerView list) throws InterruptedException {
        AppTestSupport.settle(300);
        list.scrollBy(0, 100000);
    }

    /** Adds products to the backend's catalog under one category: "Extra 1".. at 1.00, 2.00 ... */
    public static void addProducts(int categoryId, int count) throws Exception {
        List<JsonObject> products = AppTestSupport.server().getStore().list("products");
        for (int i = 1; i <= count; i++) {
            JsonObject product = new JsonObject();
            product.addProperty("id", String.valueOf(9000 + i));
            product.addProperty("title", "Extra " + i);
            product.addProperty("price", 100 * i);
            product.addProperty("originalPrice", 100 * i);
            JsonArray ids = new JsonArray();
            ids.add(categoryId);
            product.add("categoryIds", ids);
            product.add("tags", new JsonArray());
            product.addProperty("totalSale", i);
            product.addProperty("priorOrder", 20);
            product.addProperty("onlineTime", 1700000000000L + i);
            products.add(product);
        }
    }
}
