/*
 * Drives the app's dialogs through Robolectric's ShadowDialog. Every helper acts on the most
 * recently shown dialog, so each call must come right after the step that opened the box it is
 * meant for.
 */
package solmevia.comandaeletronica;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Works the app's dialogs the way a user does: the keypad of KeyboardBoxDialog and the message boxes.
 */
public class Teclado {

    /**
     * Reads the keypad dialog's title view, such as the prompt shown before a quantity is typed.
     */
    public static String titulo() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tecladonumerico_title)).getText().toString();
    }

    /** Types on the keypad of the open input box and confirms. */
    public static void digita(String texto) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] teclas = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
        // A comma presses key_comma, and any other character picks its digit key by offset: '7' -
        // '0' = 7 gives key_7.
        for (char c : texto.toCharArray())
            dialog.findViewById(c == ',' ? R.id.key_comma : teclas[c - '0']).performClick();
        dialog.findViewById(R.id.tecladonumerico_confirmar).performClick();
        // Runs the main looper's pending work, so whatever the confirmation posts has happened
        // before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    public static String mensagem() {
        // Casts the latest dialog, so it must be an AlertDialog message box and not the keypad.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        View message = alert.findViewById(android.R.id.message);
        return ((TextView) message).getText().toString();
    }

    /** Presses a button (BUTTON_POSITIVE, BUTTON_NEGATIVE) of the open message box. */
    public static void responde(int botao) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(botao).performClick();
        ShadowLooper.idleMainLooper();
    }
}
