/*
 * Keeps a filter choice across openings of a bottom dialog. The choice draws on tag groups fetched
 * once through AddressApi and on categories gathered from search results per keyword. fillSections
 * rebuilds the dialog's sections from these fields on every chip tap and on Reset, so the fields,
 * not the views, hold the choice. Confirm reads categoryId and checkedTags and reports them to the
 * listener. init() should run before show(), because tag groups exist only once its asynchronous
 * load succeeds; categories appear only after updateProducts.
 */
package com.ixdelin.mobile.module.common.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.TagGroup;
import com.ixdelin.mobile.module.common.widget.AutoNextLineLayout;
import com.ixdelin.mobile.module.product.models.ProductTag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The product filter dialog: the product tag groups (loaded by init()) with checkable tags, and,
 * for a search, the categories of the products found (given by updateProducts). Confirm hands the
 * choice to the listener: the chosen category's id and level (0 and 0 for none) and the checked
 * tag names; Reset clears the choice. The choice is kept between openings.
 */
public class FilterDialogHelper {

    /**
     * Receives the confirmed choice. tagNames is a fresh copy in the order the tags were checked,
     * and categoryId and level are both 0 when no category is chosen.
     */
    public interface FilterListener {
        void onFilterChanged(int categoryId, ArrayList<String> tagNames, int level);
    }

    private final Context context;
    private final boolean singleChoice;
    private final FilterListener listener;
    /**
     * Holds only groups that have at least one tag, in response order; the list is replaced whole
     * on each successful load.
     */
    private final List<TagGroup> tagGroups = new ArrayList<>();
    /**
     * Categories by id in first-seen order, so chips follow the order the products listed them; an
     * id seen again keeps its first object.
     */
    private final Map<Integer, Product.Category> categories = new LinkedHashMap<>();
    /**
     * Stores names, not tag objects, so tags with the same name in two groups share one check and
     * both show as checked.
     */
    private final Set<String> checkedTags = new LinkedHashSet<>();
    /**
     * The keyword the categories belong to; it is null until the first updateProducts.
     */
    private String keyword;
    /**
     * The chosen category id, 0 for none. updateProducts skips ids of 0 or less, so 0 never
     * clashes with a real category.
     */
    private int categoryId;
    /**
     * The last dialog built. show() makes a new one whenever none is showing, and Confirm
     * dismisses it.
     */
    private Dialog dialog;

    /**
     * @param singleChoice true when at most one tag of each group may be checked
     */
    public FilterDialogHelper(Context context, boolean singleChoice, FilterListener listener) {
        this.context = context;
        this.singleChoice = singleChoice;
        this.listener = listener;
    }

    /** Loads the tag groups that have tags; a failure leaves the dialog with none. */
    public void init() {
        // Asynchronous: tagGroups stays as it was until the callback runs. A dialog opened
        // meanwhile has no tag sections, and a dialog already open is not refreshed when the
        // groups arrive.
        AddressApi.getInstance().getTagGroups(new ApiCallbacks.ApiCallback<MaxResponse<TagGroup>>() {
            @Override
            public void onSuccess(MaxResponse<TagGroup> response) {
                // Cleared only on success, so a failed reload keeps the groups already loaded.
                tagGroups.clear();
                if (response != null && response.getResults() != null) {
                    for (TagGroup group : response.getResults()) {
                        if (group.getProductTagEntities() != null && !group.getProductTagEntities().isEmpty()) {
                            tagGroups.add(group);
                        }
                    }
                }
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.log("filter tag groups: " + e);
            }
        });
    }

    /**
     * The products found for a keyword: their categories become choices. A new keyword starts the
     * category list (and the category choice) afresh; more pages of the same keyword add to it.
     */
    public void updateProducts(String keyword, List<Product> products) {
        // TextUtils.equals treats two nulls as equal. For example, "shoe" followed by "shoe" (page
        // 2) adds categories, while "shoe" followed by "bag" starts over and drops the chosen
        // category but keeps the checked tags.
        if (!TextUtils.equals(this.keyword, keyword)) {
            this.keyword = keyword;
            categories.clear();
            categoryId = 0;
        }
        // A null list still applies the keyword change above.
        if (products == null) {
            return;
        }
        for (Product product : products) {
            if (product.getCategories() == null) {
                continue;
            }
            for (Product.Category category : product.getCategories()) {
                // Ids of 0 or less are skipped, which keeps 0 free to mean no category.
                if (category.getId() > 0 && !categories.containsKey(category.getId())) {
                    categories.put(category.getId(), category);
                }
            }
        }
    }

    public void show() {
        // A second show() while the dialog is open does nothing. Otherwise a fresh dialog and
        // views are built, drawing the kept choice.
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new Dialog(context);
        // Must come before setContentView, because a window feature cannot be requested once
        // content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(buildContent());
        Window window = dialog.getWindow();
        if (window != null) {
            // Full width and pinned to the bottom of the screen.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
        }
        dialog.show();
    }

    private View buildContent() {
        int padding = ScreenUtils.dpToPx(context, 12);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        ScrollView scrollView = new ScrollView(context);
        final LinearLayout sections = new LinearLayout(context);
        sections.setOrientation(LinearLayout.VERTICAL);
        sections.setPadding(padding, padding, padding, padding);
        scrollView.addView(sections);
        // The scroll area is fixed at half the screen height whatever its content holds, so the
        // buttons stay in view.
        root.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ScreenUtils.getScreenHeight(context) / 2));
        fillSections(sections);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button reset = new Button(context);
        reset.setText(R.string.filter_dialog_reset);
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset clears the choice but keeps the dialog open and reports nothing; the
                // listener hears of it only on Confirm.
                checkedTags.clear();
                categoryId = 0;
                fillSections(sections);
            }
        });
        Button confirm = new Button(context);
        confirm.setText(R.string.filter_dialog_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A categoryId of 0 finds no category and reports 0 for both id and level. For
                // example, a chosen id 12 at level 2 reports (12, tags, 2).
                Product.Category category = categories.get(categoryId);
                if (listener != null) {
                    listener.onFilterChanged(category == null ? 0 : categoryId, new ArrayList<>(checkedTags),
                            category == null ? 0 : category.getLevel());
                }
            }
        });
        buttons.addView(reset, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(confirm, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);
        return root;
    }

    private void fillSections(final LinearLayout sections) {
        // Every section is rebuilt from the fields on each call, which is how one tap repaints the
        // checked state of all chips.
        sections.removeAllViews();
        if (!categories.isEmpty()) {
            sections.addView(header(context.getString(R.string.filter_dialog_category)));
            AutoNextLineLayout line = new AutoNextLineLayout(context);
            for (final Product.Category category : categories.values()) {
                line.addView(chip(category.getName(), category.getId() == categoryId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping the chosen category unchooses it and tapping another replaces
                        // it, so at most one category is chosen.
                        categoryId = category.getId() == categoryId ? 0 : category.getId();
                        fillSections(sections);
                    }
                }));
            }
            sections.addView(line);
        }
        for (final TagGroup group : tagGroups) {
            sections.addView(header(group.getName()));
            AutoNextLineLayout line = new AutoNextLineLayout(context);
            for (ProductTag tag : group.getProductTagEntities()) {
                final String name = tag.getName();
                line.addView(chip(name, checkedTags.contains(name), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a checked tag unchecks it in either mode.
                        if (checkedTags.contains(name)) {
                            checkedTags.remove(name);
                        } else {
                            // In single-choice mode every tag of this group is unchecked before
                            // the new one is added; other groups keep theirs. Because checks are
                            // by name, a tag of the same name in another group is cleared too.
                            if (singleChoice) {
                                for (ProductTag other : group.getProductTagEntities()) {
                                    checkedTags.remove(other.getName());
                                }
                            }
                            checkedTags.add(name);
                        }
                        fillSections(sections);
                    }
                }));
            }
            sections.addView(line);
        }
    }

    private TextView header(String text) {
        TextView header = new TextView(context);
        header.setText(text);
        header.setPadding(0, ScreenUtils.dpToPx(context, 8), 0, ScreenUtils.dpToPx(context, 4));
        return header;
    }

    private TextView chip(String text, boolean checked, View.OnClickListener onClick) {
        TextView chip = new TextView(context);
        chip.setText(text);
        chip.setSelected(checked);
        // The same colour draws both the text and the border, so the checked state shows in both.
        int color = context.getResources().getColor(checked ? R.color.filter_tag_checked : R.color.filter_tag_normal);
        chip.setTextColor(color);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(ScreenUtils.dpToPx(context, 4));
        background.setStroke(ScreenUtils.dpToPx(context, 1), color);
        chip.setBackground(background);
        int h = ScreenUtils.dpToPx(context, 10);
        int v = ScreenUtils.dpToPx(context, 4);
        chip.setPadding(h, v, h, v);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Right and bottom margins of twice v space the chips apart in the wrapping line.
        params.setMargins(0, 0, v * 2, v * 2);
        chip.setLayoutParams(params);
        chip.setOnClickListener(onClick);
        return chip;
    }
}
