/*
 * Called by KeyboardBoxDialog on confirm; its result decides whether the keypad closes, not
 * whether the value reaches the caller's callback.
 */
package solmevia.comandaeletronica.common;

import android.content.DialogInterface;

public interface InputBoxValidator {
    /**
     * Validates de input made by the user
     *
     * @param dialog - dialog used to perform the request.
     * @param which - the code of button that was clicked.
     * @param textInput - the input string made by the user.
     *
     */
    public boolean Validate(DialogInterface dialog, int which, String textInput);
}
