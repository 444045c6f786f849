/*
 * Shows five review filter tabs for one product and puts a ReviewListFragment for the chosen
 * filter into the child container. When the view is created it asks for the per-type review
 * counts; the answer labels the tabs and opens the unfiltered list with the all tab selected, and
 * an unreadable answer opens that list without labels. A tap clears every tab's selected state,
 * selects the tapped one and replaces the child list. Counts and lists use the same type codes:
 * 100 for all, 3 for pictures, 2 good, 1 normal and 0 bad.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.api.ProductApi2;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentTabFragment extends Fragment implements View.OnClickListener {
    private View rootView;
    private String productId;
    private TextView allTab, picTab, goodTab, normalTab, badTab;
    /**
     * Kept from onCreateView to read the label format strings in showCounts.
     */
    private FragmentActivity activity;

    public static CommentTabFragment newInstance(String id) {
        CommentTabFragment fragment = new CommentTabFragment();
        Bundle args = new Bundle();
        args.putString("productId", id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            productId = bundle.getString("productId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view is inflated on every call, and the count request is sent again each time.
        rootView = inflater.inflate(R.layout.mproduct_fragment_product_comment, container, false);
        activity = getActivity();
        loadCommentCount();
        initTabs();
        return rootView;
    }

    private void initTabs() {
        allTab = (TextView) rootView.findViewById(R.id.all);
        picTab = (TextView) rootView.findViewById(R.id.pic);
        goodTab = (TextView) rootView.findViewById(R.id.good);
        normalTab = (TextView) rootView.findViewById(R.id.normal);
        badTab = (TextView) rootView.findViewById(R.id.bad);
        allTab.setOnClickListener(this);
        picTab.setOnClickListener(this);
        goodTab.setOnClickListener(this);
        normalTab.setOnClickListener(this);
        badTab.setOnClickListener(this);
    }

    /**
     * Leaves no tab selected, so the tap handler can select exactly one.
     */
    private void resetTabs() {
        allTab.setSelected(false);
        picTab.setSelected(false);
        goodTab.setSelected(false);
        normalTab.setSelected(false);
        badTab.setSelected(false);
    }

    @Override
    public void onClick(View view) {
        resetTabs();
        // Each branch passes its tab's type code to a new list fragment; commitAllowingStateLoss
        // lets the replacement commit even after the activity's state was saved.
        if (view.getId() == R.id.all){
            allTab.setSelected(true);
            getChildFragmentManager().beginTransaction().replace(R.id.container, ReviewListFragment.newInstance(productId, 100)).commitAllowingStateLoss();
        } else if (view.getId() == R.id.pic){
            picTab.setSelected(true);
            getChildFragmentManager().beginTransaction().replace(R.id.container, ReviewListFragment.newInstance(productId, 3)).commitAllowingStateLoss();
        } else if (view.getId() == R.id.good){
            goodTab.setSelected(true);
            getChildFragmentManager().beginTransaction().replace(R.id.container, ReviewListFragment.newInstance(productId, 2)).commitAllowingStateLoss();
        } else if (view.getId() == R.id.normal){
            normalTab.setSelected(true);
            getChildFragmentManager().beginTransaction().replace(R.id.container, ReviewListFragment.newInstance(productId, 1)).commitAllowingStateLoss();
        } else if (view.getId() == R.id.bad){
            badTab.setSelected(true);
            getChildFragmentManager().beginTransaction().replace(R.id.container, ReviewListFragment.newInstance(productId, 0)).commitAllowingStateLoss();
        }
    }

    private void loadCommentCount() {
        // Asks with type 100; the body is then read as a JSON object keyed by the type codes as
        // strings.
        ProductApi2.getInstance().getCommentCount(productId, 100, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody model) {
                // The screen may have been left before the answer came; a detached fragment has no
                // child fragment manager to show the list in.
                if (!isAdded()) return;
                try {
                    JSONObject jsonObject = new JSONObject(new String(model.bytes()));
                    ToastUtil.log("fetchCommentNum jsonObject : " + jsonObject);
                    // optInt yields 0 for a missing key, so an answer like {"2":5,"1":2,"3":4}
                    // gives all 7, pic 4 and bad 0.
                    int pic = jsonObject.optInt(String.valueOf(3));
                    int good = jsonObject.optInt(String.valueOf(2));
                    int normal = jsonObject.optInt(String.valueOf(1));
                    int bad = jsonObject.optInt(String.valueOf(0));
                    // The total counts rated comments only; picture comments are counted separately
                    int all = good + normal + bad;
                    showCounts(all, pic, good, normal, bad);
                } catch (IOException e) {
                    e.printStackTrace();
                    onClick(allTab);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onClick(allTab);
                }
            }

            @Override
            public void onFail(Throwable e) {
            }
        });
    }

    /**
     * Each string resource is used as a format filled with its count. The last two steps do what a
     * tap on the all tab does, without clearing the other tabs first.
     */
    private void showCounts(int all, int pic, int good, int normal, int bad) {
        allTab.setText(String.format(activity.getString(R.string.mproduct_activity_review_all), all));
        picTab.setText(String.format(activity.getString(R.string.mproduct_activity_review_pic), pic));
        goodTab.setText(String.format(activity.getString(R.string.activity_review_greate), good));
        normalTab.setText(String.format(activity.getString(R.string.activity_review_normal), normal));
        badTab.setText(String.format(activity.getString(R.string.activity_review_bad), bad));
        allTab.setSelected(true);
        getChildFragmentManager().beginTransaction().replace(R.id.container, ReviewListFragment.newInstance(productId, 100)).commitAllowingStateLoss();
    }
}
