// Small replacement for blankj's CommonDialogContent (from its sample "common" module, which no registry serves):
// a dialog with a title, a text and two buttons, each of which closes it and calls its own listener.
package com.blankj.common.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.View;

public class CommonDialogContent {
    private AlertDialog dialog;

    public void init(Activity activity, CharSequence title, CharSequence content,
                     Pair<CharSequence, View.OnClickListener> positive, Pair<CharSequence, View.OnClickListener> negative) {
        dialog = new AlertDialog.Builder(activity).setTitle(title).setMessage(content).setCancelable(false).create();
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positive.first, (d, w) -> positive.second.onClick(dialog.getButton(w)));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negative.first, (d, w) -> negative.second.onClick(dialog.getButton(w)));
    }

    public void show() {
        dialog.show();
    }
}
