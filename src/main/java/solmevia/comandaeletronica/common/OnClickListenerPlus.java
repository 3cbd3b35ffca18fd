package solmevia.comandaeletronica.common;

import android.content.DialogInterface;

/**
 * A dialog button click that also carries the text the user typed.
 */
public interface OnClickListenerPlus {
    void onClick(DialogInterface dialog, int buttonId, String inputText);
}
