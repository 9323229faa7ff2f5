package com.miberio.photocutfree.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.miberio.photocutfree.R;

public final class HorizontalProgressDialog extends Dialog {
    public ProgressBar progressBar;

    public HorizontalProgressDialog(Context context) {
        // Opens a modal dialog styled as SimpleProgressDialog whose horizontal progress bar is
        // exposed for callers to update; back press and taps outside cannot dismiss it.
        super(context, R.style.SimpleProgressDialog);
        setContentView(R.layout.progress_dialog);
        progressBar = (ProgressBar) findViewById(R.id.plsProgressDialogHorizontalProgressBar);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }
}
