package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.models.ProductOrderCustomAttr;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Draws a list of custom order fields into a container, either to fill in (mode 0: a text input,
 * or a choice of the field's options) or to read (mode 1), checks the required ones and collects
 * the values keyed by field key. A field with several values is collected as a JSON array text,
 * one with a single value as that text.
 */
public class CustomFieldManager {
    public static final int MODE_EDIT = 0;
    public static final int MODE_SHOW = 1;
    private static final int TYPE_CHOICE = 1;

    private final Activity activity;
    private final List<ProductOrderCustomAttr> fields = new ArrayList<>();
    /** The input of each field in edit mode (EditText or Spinner); null for a field shown read-only. */
    private final List<View> inputs = new ArrayList<>();

    public CustomFieldManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param mode             MODE_EDIT or MODE_SHOW
     * @param userEditOnly     in edit mode, only the fields the user may edit after ordering
     *                         (allowUserEdit) take input; the others show their value
     * @param showConsoleFields also show the fields that only the shop fills in (read-only); without
     *                         it they are left out
     */
    public void bindFields(LinearLayout container, ArrayList<ProductOrderCustomAttr> attrs, int mode,
                           boolean userEditOnly, boolean showConsoleFields) {
        container.removeAllViews();
        fields.clear();
        inputs.clear();
        if (attrs == null) {
            return;
        }
        for (ProductOrderCustomAttr attr : attrs) {
            if (attr.isOnlyConsoleFillInSwitch() && !showConsoleFields) {
                continue;
            }
            boolean editable = mode == MODE_EDIT && !attr.isOnlyConsoleFillInSwitch()
                    && (!userEditOnly || attr.isAllowUserEdit());
            View row = activity.getLayoutInflater().inflate(R.layout.mcommon_item_custom_field, container, false);
            TextView label = (TextView) row.findViewById(R.id.custom_field_name);
            TextView valueText = (TextView) row.findViewById(R.id.custom_field_value);
            EditText input = (EditText) row.findViewById(R.id.custom_field_input);
            Spinner choice = (Spinner) row.findViewById(R.id.custom_field_choice);
            label.setText(attr.isRequired() && editable
                    ? activity.getString(R.string.custom_field_required_label, attr.getName()) : attr.getName());
            String current = joinValue(attr.getValue());
            View inputView = null;
            if (!editable) {
                valueText.setVisibility(View.VISIBLE);
                valueText.setText(current);
            } else if (attr.getType() == TYPE_CHOICE && attr.getOptions() != null && !attr.getOptions().isEmpty()) {
                List<String> options = new ArrayList<>();
                options.add(activity.getString(R.string.custom_field_choose));
                options.addAll(attr.getOptions());
                ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, options);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                choice.setAdapter(adapter);
                choice.setSelection(Math.max(0, options.indexOf(current)));
                choice.setVisibility(View.VISIBLE);
                inputView = choice;
            } else {
                input.setText(current);
                input.setHint(attr.getName());
                input.setVisibility(View.VISIBLE);
                inputView = input;
            }
            fields.add(attr);
            inputs.add(inputView);
            container.addView(row);
        }
    }

    /** False (with a toast naming the field) when a required field that takes input is empty. */
    public boolean validate(Activity activity) {
        for (int i = 0; i < fields.size(); i++) {
            if (inputs.get(i) != null && fields.get(i).isRequired() && TextUtils.isEmpty(inputValue(i))) {
                ToastUtil.show(activity, activity.getString(R.string.custom_field_empty, fields.get(i).getName()));
                return false;
            }
        }
        return true;
    }

    /** The values by field key: the input for fields that take one, the saved value for the others. */
    public LinkedHashMap<String, String> collectFields() {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < fields.size(); i++) {
            ProductOrderCustomAttr attr = fields.get(i);
            if (inputs.get(i) != null) {
                values.put(attr.getKey(), inputValue(i));
            } else if (attr.getValue() != null && !attr.getValue().isEmpty()) {
                values.put(attr.getKey(), attr.getValue().size() == 1
                        ? attr.getValue().get(0) : new Gson().toJson(attr.getValue()));
            }
        }
        return values;
    }

    /**
     * Results of screens a field opened. The text and choice fields open none, so no result is
     * theirs: answers false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private String inputValue(int index) {
        View view = inputs.get(index);
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            return spinner.getSelectedItemPosition() > 0 ? String.valueOf(spinner.getSelectedItem()) : "";
        }
        return ((EditText) view).getText().toString().trim();
    }

    private static String joinValue(List<String> value) {
        return value == null || value.isEmpty() ? "" : TextUtils.join(", ", value);
    }
}
