/*
 * Shows a two-button confirmation dialog for camera permission, built from the qr_confirm_dialog
 * style and layout. Cancel and confirm both close the dialog first and then report BUTTON_NEGATIVE
 * or BUTTON_POSITIVE to the listener, passing the dialog itself as the DialogInterface. The
 * listener field is public, so it can be replaced after construction.
 */
package com.ss.android.qrscan.barcodescanner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.ss.android.qrscan.R;

public class CameraPermissionDialog extends Dialog {
    public DialogInterface.OnClickListener mOnClickListener;

    public CameraPermissionDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        super(context, R.style.qr_confirm_dialog);
        this.mOnClickListener = onClickListener;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The findViewById calls below find the buttons only after this layout is set; run earlier
        // they would return null and setOnClickListener would throw.
        setContentView(R.layout.qr_confirm_dialog_layout);
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // cancel() also fires any cancel listener registered on the dialog before it is
                // dismissed.
                CameraPermissionDialog.this.cancel();
                if (CameraPermissionDialog.this.mOnClickListener != null) {
                    // The click listener is optional and is skipped when null.
                    CameraPermissionDialog.this.mOnClickListener.onClick(CameraPermissionDialog.this, DialogInterface.BUTTON_NEGATIVE);
                }
            }
        });
        findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraPermissionDialog.this.cancel();
                if (CameraPermissionDialog.this.mOnClickListener != null) {
                    // The dialog is already cancelled when the listener runs.
                    CameraPermissionDialog.this.mOnClickListener.onClick(CameraPermissionDialog.this, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
    }
}
