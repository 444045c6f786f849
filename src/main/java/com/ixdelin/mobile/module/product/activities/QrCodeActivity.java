/*
 * Shows an order's bill number as text together with a QR code and a barcode of it, keeping the
 * screen on while shown. Each image is rendered by its own AsyncTask, holding the activity only
 * through a weak reference. Both tasks deliver results on the main thread and share the loaded
 * flag, so whichever finishes second hides the progress bar.
 */
package com.ixdelin.mobile.module.product.activities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.BarcodeUtils;
import com.ixdelin.mobile.module.product.R;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.lang.ref.WeakReference;

public class QrCodeActivity extends BaseProductActivity {
    /**
     * Set to true by the first task to finish; the second task finds it true and hides the
     * progress bar.
     */
    private boolean loaded = false;
    private ImageView qrCodeView;
    private ImageView lineCodeView;
    private TextView orderIdView;
    private ProgressBar progressBar;
    private String billNum;
    private View codeArea;

    private QrCodeTask qrTask;
    private BarcodeTask barTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_qrcode);
        // Keeps the display awake for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        loadCodes();
    }

    private void loadCodes() {
        initToolbar();
        billNum = getIntent().getStringExtra("bill_num");
        orderIdView = (TextView) findViewById(R.id.vip_tel);
        orderIdView.setText(getString(R.string.pro_qrcode_order_id) + billNum);
        qrCodeView = (ImageView) findViewById(R.id.vip_qr_code_view);
        lineCodeView = (ImageView) findViewById(R.id.vip_line_code_view);
        progressBar = (ProgressBar) findViewById(R.id.vip_progress_bar);
        codeArea = findViewById(R.id.vip_code_area);
        progressBar.setVisibility(View.VISIBLE);
        // Makes sure the code area is visible before the images arrive.
        if (codeArea.getVisibility() != View.VISIBLE) {
            codeArea.setVisibility(View.VISIBLE);
        }
        qrTask = new QrCodeTask(this);
        // Passing a String[] as the varargs array makes params that same array, so the cast to
        // String[] in doInBackground holds.
        qrTask.execute(new String[]{billNum});
        barTask = new BarcodeTask(this);
        barTask.execute(new String[]{billNum});
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pro_qrcode_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private static class QrCodeTask extends AsyncTask {
        /**
         * A weak reference keeps a running task from holding on to a closed activity; if the
         * reference is cleared, the result is dropped.
         */
        private WeakReference<QrCodeActivity> activityRef;

        public QrCodeTask(QrCodeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return createQrCode((String[]) params);
        }

        protected Bitmap createQrCode(String... bill) {
            // Renders bill[0] as a 300 by 300 QR image.
            return CodeUtils.createImage(bill[0], 300, 300, null);
        }

        @Override
        protected void onPostExecute(Object object) {
            showQrCode((Bitmap) object);
        }

        protected void showQrCode(Bitmap bitmap) {
            // Calls AsyncTask's own onPostExecute before updating the views.
            super.onPostExecute(bitmap);
            QrCodeActivity activity = activityRef.get();
            if (activity == null) return;
            activity.qrCodeView.setImageBitmap(bitmap);
            if (activity.loaded) {
                activity.progressBar.setVisibility(View.GONE);
            } else {
                activity.loaded = true;
            }
        }
    }

    private static class BarcodeTask extends AsyncTask {
        /**
         * Same weak-reference rule as QrCodeTask: a cleared activity means the barcode is
         * discarded.
         */
        private WeakReference<QrCodeActivity> activityRef;

        public BarcodeTask(QrCodeActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return createBarcode((String[]) params);
        }

        protected Bitmap createBarcode(String... bill) {
            // Renders bill[0] as a barcode 500 wide by 120 high.
            return BarcodeUtils.createBarcode(bill[0], 500, 120);
        }

        @Override
        protected void onPostExecute(Object object) {
            showBarcode((Bitmap) object);
        }

        protected void showBarcode(Bitmap bitmap) {
            QrCodeActivity activity = activityRef.get();
            if (activity == null) return;
            activity.lineCodeView.setImageBitmap(bitmap);
            if (activity.loaded) {
                activity.progressBar.setVisibility(View.GONE);
            } else {
                activity.loaded = true;
            }
        }
    }

}
