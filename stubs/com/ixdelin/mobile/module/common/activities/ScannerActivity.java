/*
 * Stand-in for the code scanner screen, which needs a camera device that this host does not have:
 * a plain screen that says so. It takes the caller's "fromWhere" extra and answers RESULT_CANCELED
 * (no code was scanned) when closed.
 */
package com.ixdelin.mobile.module.common.activities;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ScannerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setText("Scanner (stand-in): no camera on this host, so no code can be scanned");
        setContentView(message);
        setResult(RESULT_CANCELED);
    }
}
