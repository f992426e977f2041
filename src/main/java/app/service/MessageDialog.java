/*
 * Builds a dialog with a title, a message and one positive button that can't be cancelled with
 * back or an outside touch. A press on the button is forwarded to the listener field.
 */
package app.service;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A title, a message and one button; the button tells the listener, which decides what closes.
 */
public class MessageDialog extends AlertDialog {
    public DialogListener listener;

    public MessageDialog(Context context, String title, String message) {
        super(context);
        setTitle(title);
        setMessage(message);
        setCancelable(false);
        // The lambda reads listener when the button is pressed, not when the dialog is built. So
        // the field may be assigned after the constructor returns, as long as it is set before the
        // press.
        setButton(DialogInterface.BUTTON_POSITIVE, "確定", (dialog, which) -> listener.onDismiss());
    }

    public interface DialogListener {
        void onDismiss();
    }
}
