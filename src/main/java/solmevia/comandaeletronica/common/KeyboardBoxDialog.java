/*
 * Shows a modal keypad dialog for typing a number and hands the result to an OnClickListenerPlus.
 * Callers run setConfig first, then show(), which inflates the keypad layout, creates the dialog,
 * wires the title, text box and buttons, and maps each key view to a character code. Every key
 * press goes through processKeyCode, which edits the text at the cursor under the length and comma
 * rules of the input type and copies the text into retorno. Confirm checks retorno, asks the
 * optional validator, passes on the value and closes only if validation passed. Cancel always
 * passes on an empty string and closes.
 */
package solmevia.comandaeletronica.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.ui.components.KeyboardInputType;

import java.util.HashMap;

public class KeyboardBoxDialog implements View.OnClickListener {

    private Context context;
    private String title;
    private EditText textInputBox;
    private OnClickListenerPlus clickCallback;
    private InputBoxValidator validatorCallback;

    private AlertDialog dialog;

    /**
     * Negative, so it cannot clash with the character codes stored in keyCodeMap.
     */
    private int CODE_BACKSPACE = -1;
    private int CODE_OK = -2;

    private View customView;
    private TextView textInfo;
    private Button btnConfirmar;
    private Button btnCancelar;

    /**
     * Numeric until setConfig supplies the caller's type.
     */
    private KeyboardInputType inputType = KeyboardInputType.Numeric;

    public void setConfig(Context context, String title, final KeyboardInputType type, final OnClickListenerPlus callback){
        setConfig(context, title, type, callback, null);
    }

    /**
     * Must run before show(), which reads context, title and inputType. The validator may be null,
     * and confirm then treats the input as valid.
     */
    public void setConfig(Context context, String title, final KeyboardInputType type, final OnClickListenerPlus callback, InputBoxValidator callbackValidator){
        this.context = context;
        this.title = title;
        this.clickCallback = callback;
        this.inputType = type;
        this.validatorCallback = callbackValidator;
    }

    /**
     * The dialog must exist before bindComponents, which sets its window's soft-input mode. The
     * no-title feature is requested before any content is shown.
     */
    public final void show(){
        LayoutInflater inflater = LayoutInflater.from(context);
        customView = inflater.inflate(R.layout.teclado, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(255));
        dialog.setView(customView, 0, 0, 0, 0);
        dialog.setCancelable(false);
        bindComponents();
        bindKeys();
        dialog.show();
    }

    /**
     * Maps each key view id to the code processKeyCode inserts. Built in bindKeys, so it is empty
     * until show() runs.
     */
    private HashMap<Integer, Integer> keyCodeMap;

    private void bindKeys(){
        keyCodeMap = new HashMap<Integer, Integer>();
        // 48 to 57 are the character codes of '0' to '9', and 44 is ','. processKeyCode casts them
        // straight to char.
        keyCodeMap.put(R.id.key_0, 48);
        keyCodeMap.put(R.id.key_1, 49);
        keyCodeMap.put(R.id.key_2, 50);
        keyCodeMap.put(R.id.key_3, 51);
        keyCodeMap.put(R.id.key_4, 52);
        keyCodeMap.put(R.id.key_5, 53);
        keyCodeMap.put(R.id.key_6, 54);
        keyCodeMap.put(R.id.key_7, 55);
        keyCodeMap.put(R.id.key_8, 56);
        keyCodeMap.put(R.id.key_9, 57);
        keyCodeMap.put(R.id.key_comma, 44);
        keyCodeMap.put(R.id.key_backspace, CODE_BACKSPACE);


        key_0 = customView.findViewById(R.id.key_0);
        // Every key passes its own view id to processKeyCode, which finds the code through
        // keyCodeMap.
        key_0.setOnClickListener(v -> processKeyCode(v.getId()));
        key_1 = customView.findViewById(R.id.key_1);
        key_1.setOnClickListener(v -> processKeyCode(v.getId()));
        key_2 = customView.findViewById(R.id.key_2);
        key_2.setOnClickListener(v -> processKeyCode(v.getId()));
        key_3 = customView.findViewById(R.id.key_3);
        key_3.setOnClickListener(v -> processKeyCode(v.getId()));
        key_4 = customView.findViewById(R.id.key_4);
        key_4.setOnClickListener(v -> processKeyCode(v.getId()));
        key_5 = customView.findViewById(R.id.key_5);
        key_5.setOnClickListener(v -> processKeyCode(v.getId()));
        key_6 = customView.findViewById(R.id.key_6);
        key_6.setOnClickListener(v -> processKeyCode(v.getId()));
        key_7 = customView.findViewById(R.id.key_7);
        key_7.setOnClickListener(v -> processKeyCode(v.getId()));
        key_8 = customView.findViewById(R.id.key_8);
        key_8.setOnClickListener(v -> processKeyCode(v.getId()));
        key_9 = customView.findViewById(R.id.key_9);
        key_9.setOnClickListener(v -> processKeyCode(v.getId()));
        key_comma = customView.findViewById(R.id.key_comma);
        key_comma.setOnClickListener(v -> processKeyCode(v.getId()));
        key_backspace = customView.findViewById(R.id.key_backspace);
        key_backspace.setOnClickListener(v -> processKeyCode(v.getId()));

        // The comma key is hidden for every type except Decimal, so only decimal input can receive
        // a comma.
        if (inputType != KeyboardInputType.Decimal) {
            key_comma.setVisibility(View.GONE);
        }
    }

    /**
     * Latest text after a key press. Confirm reads this field, not the EditText. It stays null
     * until the first key press, so confirming right away reports "Nenhum valor informado!".
     */
    private String retorno;

    /**
     * Only called with ids registered in bindKeys, so the map lookup always finds a code to unbox.
     */
    private void processKeyCode(int id){
        int keyCode = keyCodeMap.get(id);
        EditText edittext = (EditText)dialog.findViewById(R.id.tecladonumerico_input);
        if (edittext == null)
            return;

        Editable editable = edittext.getText();
        // Edits happen at the selection start, and an insert never replaces a selection.
        int start = edittext.getSelectionStart();
        if (keyCode == CODE_BACKSPACE) {
            // Backspace removes the character before the cursor and does nothing at position 0.
            if (editable != null && start > 0) {
                editable.delete(start - 1, start);
            }
        } else {
            if(inputType == KeyboardInputType.Numeric) {
                // Numeric input is capped at 15 characters; presses beyond that are ignored.
                if (editable.toString().length() < 15)
                    editable.insert(start, Character.toString ((char) keyCode));
            }
            else if(inputType == KeyboardInputType.Decimal){
                // Decimal input is capped at 8 characters, comma included. A comma is accepted
                // only once and only when the text is not blank. For example, "12" followed by ','
                // gives "12,", and a second ',' is ignored.
                if (editable.toString().length() < 8) {
                    String textoAtual = editable.toString();
                    if (keyCode == (int) ',') {
                        if (!textoAtual.contains(",") && textoAtual != null && textoAtual.trim().length() > 0)
                            editable.insert(start, Character.toString ((char) keyCode));
                    } else
                        editable.insert(start, Character.toString ((char) keyCode));
                }
            }
        }

        retorno = editable.toString();
    }

    private void bindComponents(){
        textInfo = (TextView)customView.findViewById(R.id.tecladonumerico_title);
        textInfo.setText(title);

        textInputBox = (EditText)customView.findViewById(R.id.tecladonumerico_input);
        textInputBox.setVisibility(View.VISIBLE);
        // Switching to TYPE_NULL for one event lets a touch move the cursor without raising the
        // system keyboard. Restoring the type afterwards keeps the field's configuration, and
        // returning true consumes the touch.
        textInputBox.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                int inType = textInputBox.getInputType(); // backup the input type
                textInputBox.setInputType(InputType.TYPE_NULL); // disable soft input
                textInputBox.onTouchEvent(event); // call native handler
                textInputBox.setInputType(inType); // restore input type
                return true; // consume touch even
            }
        });

        btnConfirmar = (Button)customView.findViewById(R.id.tecladonumerico_confirmar);
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Global.VibraTecla();
                try {
                    // Any exception thrown in this block is caught below and shown with
                    // MostraMensagemErro, and the keypad stays open for another try.
                    if (retorno == null || retorno.trim().length() <= 0 )
                        throw new Exception("Nenhum valor informado!");
                    if(inputType == KeyboardInputType.Decimal) {
                        try {
                            // Since only one comma can be typed, a trailing comma is the only
                            // comma, and removing it turns "12," into "12". The EditText still
                            // shows the comma.
                            if(retorno.endsWith(","))
                                retorno = retorno.replace(",", "");
                            // The comma becomes a dot so parseDouble accepts it ("3,5" is parsed
                            // as "3.5"). The parsed value is discarded; only the failure matters,
                            // and the callback still gets the comma form.
                            Double.parseDouble(retorno.replace(",", "."));
                        } catch (NumberFormatException e) {
                            throw new Exception("Valor inválido!");
                        }
                    }

                    // The callback receives the value whatever the validator returns. The result
                    // only decides below whether the keypad closes.
                    boolean retValidate = true;
                    if(validatorCallback != null)
                        retValidate = validatorCallback.Validate(dialog, DialogInterface.BUTTON_POSITIVE, retorno);
                    clickCallback.onClick(null, DialogInterface.BUTTON_POSITIVE, retorno);
                    if(retValidate)
                        dialog.dismiss();
                }
                catch(Exception e) {
                    Dialogs.MostraMensagemErro(context, e);
                }
            }
        });

        btnCancelar = (Button)customView.findViewById(R.id.tecladonumerico_cancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel skips all checks, always passes BUTTON_NEGATIVE with an empty string, and
                // closes the dialog.
                clickCallback.onClick(null, DialogInterface.BUTTON_NEGATIVE, "");
                Global.VibraTecla();
                    dialog.dismiss();
            }
        });

        // Keeps the system keyboard hidden when the dialog opens, so input comes only from the
        // on-screen keys.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onClick(View view){
        dialog.dismiss();
    }

    private View key_0;
    private View key_1;
    private View key_2;
    private View key_3;
    private View key_4;
    private View key_5;
    private View key_6;
    private View key_7;
    private View key_8;
    private View key_9;
    private View key_backspace;
    private View key_comma;

    private KeyboardView.OnKeyboardActionListener mOnKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override public void onKey(int primaryCode, int[] keyCodes) {

            View focusCurrent = dialog.getWindow().getCurrentFocus();
            if( focusCurrent!=null && focusCurrent.getClass()==EditText.class ){
                EditText edittext = (EditText) focusCurrent;
                Editable editable = edittext.getText();
                int start = edittext.getSelectionStart();
                if( primaryCode==CODE_BACKSPACE ){
                    if( editable!=null && start>0 ) editable.delete(start - 1, start);
                }
                else{
                    if(inputType == KeyboardInputType.Numeric) {
                        if (editable.toString().length() < 15)
                            editable.insert(start, Character.toString ((char) primaryCode));
                    }
                    else if(inputType == KeyboardInputType.Decimal){
                        if(editable.toString().length() < 8) {
                            String textoAtual = editable.toString();
                            if (primaryCode == (int) ',') {
                                if (!textoAtual.contains(",") && textoAtual != null && textoAtual.trim().length() > 0)
                                editable.insert(start, Character.toString ((char) primaryCode));
                            }
                            else
                                editable.insert(start, Character.toString ((char) primaryCode));
                        }
                    }
                }
                retorno = editable.toString();
            }
        }

        @Override public void onPress(int arg0) {
        }

        @Override public void onRelease(int primaryCode) {
        }

        @Override public void onText(CharSequence text) {
        }

        @Override public void swipeDown() {
        }

        @Override public void swipeLeft() {
        }

        @Override public void swipeRight() {
        }

        @Override public void swipeUp() {
        }
    };
}
