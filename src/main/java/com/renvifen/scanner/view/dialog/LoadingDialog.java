package com.renvifen.scanner.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.renvifen.scanner.R;

/**
 * A small modal dialog with a spinner and a message.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String message) {
        super(context);
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.loading_text)).setText(message);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Dismisses the dialog if it is showing.
     */
    public void close() {
        if (isShowing()) {
            dismiss();
        }
    }
}
