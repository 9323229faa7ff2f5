package com.miberio.photocutfree.callback;

import android.content.DialogInterface;

/**
 * A dialog button that only closes its dialog.
 */
public final class EmptyClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Which button was pressed makes no difference: each one only dismisses the dialog.
        dialog.dismiss();
    }
}
