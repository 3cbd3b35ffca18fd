/*
 * Static helpers that build and show the app's modal dialogs: messages, error messages, yes/no
 * questions, multi-choice lists with optional text, a keypad input through KeyboardBoxDialog, a
 * progress indicator and the app info dialog. Results go back through the caller's listener or,
 * for the multi-choice list, a Handler message. Each dialog is logged with Logger.Write before it
 * appears. On large and extra-large screens the message and button text is enlarged after show(),
 * because the dialog's views only exist once it has been shown. The progress dialog is the only
 * state kept between calls.
 */
package solmevia.comandaeletronica.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import solmevia.comandaeletronica.ui.components.InfoAppDialog;
import solmevia.comandaeletronica.ui.components.KeyboardInputType;

import java.util.ArrayList;

public class Dialogs {
    /**
     * The single progress dialog shared by MostraAguarde and FechaAguarde. It is reused while
     * callers pass the same context and replaced when the context changes.
     */
    private static ProgressDialog dialog = null;

    /**
     * Copies each item's text and checked flag into parallel arrays for the builder. The items'
     * own checked state is never updated. On Ok, the handler receives message what 1 whose obj is
     * a MultiChoiceDialogReturn holding the checked items in their original order. InputText is
     * set only when the text box was shown. Closing the dialog any other way sends nothing.
     */
    public static void MultiChoiceDialog(Context context, String title, final ArrayList<CheckBoxItemBase> items, final boolean ShowEditText, String SetEditText, final Handler callback) {
        String itms[] = new String[items.size()];
        final boolean selec[] = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            itms[i] = items.get(i).getText();
            selec[i] = items.get(i).getChecked();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMultiChoiceItems(itms, selec, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                Global.VibraTecla();
                // selec is the same array the Ok handler reads, so toggles made here decide which
                // items are returned.
                selec[which] = isChecked;
            }
        });


        // Created in every case so the Ok handler can reference it, but it is only added to the
        // dialog when ShowEditText is true.
        final EditText input = new EditText(context);
        if (ShowEditText) {
            input.setLines(2);
            builder.setView(input);
            input.setText(SetEditText);
        }

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Global.VibraTecla();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    ArrayList<CheckBoxItemBase> selectedItems = new ArrayList<>();
                    for (int i = 0; i < items.size(); i++)
                        if (selec[i])
                            selectedItems.add(items.get(i));

                    MultiChoiceDialogReturn ret = new MultiChoiceDialogReturn(selectedItems, null);
                    if (ShowEditText)
                        ret.InputText = input.getText().toString();
                    // obtainMessage ties the message to this Handler, so the result is handled on
                    // that Handler's thread, not inside the click.
                    callback.sendMessage(callback.obtainMessage(1, ret));
                }
            }
        });

        builder.show();

    }
    /**
     * Plain list with no text box.
     */
    public static void MultiChoiceDialog(Context context, String title, final ArrayList<CheckBoxItemBase> items, final Handler callback) {
        MultiChoiceDialog(context, title, items, false, "", callback);
    }
    /**
     * The text box, if shown, starts empty.
     */
    public static void MultiChoiceDialog(Context context, String title, final ArrayList<CheckBoxItemBase> items, final boolean ShowEditText, final Handler callback) {
        MultiChoiceDialog(context, title, items, ShowEditText, "", callback);
    }

    /**
     * Defaults to the numeric keypad with no validator.
     */
    public static void InputBox(Context contexto, String sText, final OnClickListenerPlus callback) {
        InputBox(contexto, sText, KeyboardInputType.Numeric, callback);
    }
    public static void InputBox(Context contexto, String sText, final OnClickListenerPlus callback, InputBoxValidator callbackValidator) {
        InputBox(contexto, sText, KeyboardInputType.Numeric, callback, callbackValidator);
    }
    public static void InputBox(final Context contexto, final String sText, final KeyboardInputType type, final OnClickListenerPlus callback) {
        Dialogs.InputBox(contexto, sText, type, callback, null);
    }
    /**
     * A new KeyboardBoxDialog is built on every call, so no keypad state carries over between
     * inputs.
     */
    public static void InputBox(final Context contexto, final String sText, final KeyboardInputType type, final OnClickListenerPlus callback, InputBoxValidator callbackValidator) {
        Logger.Write("[INPUT BOX TESTE] > " + sText);
        KeyboardBoxDialog kbDialog = new KeyboardBoxDialog();
        kbDialog.setConfig(contexto, sText, type, callback, callbackValidator);
        kbDialog.show();

    }

    /**
     * Falls back to toString() when getMessage() is null, so an exception with no message still
     * shows its class name. The log line may then record "null".
     */
    public static void MostraMensagemErro(Context context, Exception e) {
        final String title = "Comanda Eletrônica";
        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setTitle(title);
        alert.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface v, int buttonId)
            {
                Global.VibraTecla();
            }
        });
        Logger.Write("[MENSAGEM ERRO] > " + e.getMessage());
        alert.show();
        // Runs after show() because findViewById and getButton only return the dialog's views once
        // it has been shown. setTextSize(25) is in scaled pixels.
        if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen== Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            alert.getWindow().getAttributes();
            TextView tv = (TextView) alert.findViewById(android.R.id.message);
            tv.setTextSize(25);
            Button btn1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            btn1.setTextSize(25);
        }
    }


    public static void MostraMensagem(Context context, String msg) {
        final String title = "Comanda Eletrônica";
        MostraMensagem(context, msg, title);
    }
    public static void MostraMensagem(Context context, String msg, final DialogInterface.OnClickListener callback) {
        final String title = "Comanda Eletrônica";
        MostraMensagem(context, msg, title, callback);
    }
    public static void MostraMensagem(final Context context, String msg, final String title)  {
        MostraMensagem(context, msg, title, null);
    }
    /**
     * Non-cancelable, so the user can close it only with Ok. When Global.isEmpty reports msg as
     * empty, a generic error text is shown instead. The optional callback is always called with
     * BUTTON_POSITIVE after the vibration.
     */
    public static void MostraMensagem(final Context context, String msg, final String title, final DialogInterface.OnClickListener callback )
    {
        if (Global.isEmpty(msg))
            msg = "Ocorreu um erro interno, tente novamente.";

        final AlertDialog alert = new AlertDialog.Builder(context).create();
        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setMessage(msg);
        alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface v, int buttonId)
            {
                Global.VibraTecla();
                if (callback != null)
                {
                    callback.onClick(v, DialogInterface.BUTTON_POSITIVE);
                }
            }
        });
        Logger.Write("[MENSAGEM] > " + msg);
        alert.show();
        if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen== Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            alert.getWindow().getAttributes();
            TextView tv = (TextView) alert.findViewById(android.R.id.message);
            tv.setTextSize(25);
            Button btn1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            btn1.setTextSize(25);
        }
    }
    public static void MostraMensagemErro(Context context, Excecao e) {
        // The cast selects the Exception overload; passing e uncast would resolve to this same
        // method.
        Dialogs.MostraMensagemErro(context, (Exception) e);
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument:
     * BUTTON_POSITIVE for "Sim", BUTTON_NEGATIVE for "Não".
     */
    public static void MostraPergunta(Context context, String msg, DialogInterface.OnClickListener callback ) {
        String title = "Comanda Eletrônica";
        MostraPergunta(context, msg, title, callback);
    }
    public static void MostraPergunta(Context context, String msg, String title, DialogInterface.OnClickListener callback )
    {
        android.app.AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
        alertbox.setTitle(title);
        alertbox.setMessage(msg);
        alertbox.setPositiveButton("Sim", callback);
        alertbox.setNegativeButton("Não", callback);
        AlertDialog alert = alertbox.create();
        Logger.Write("[PERGUNTA] > " + msg);
        alert.show();
        if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen== Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            alert.getWindow().getAttributes();
            TextView tv = (TextView) alert.findViewById(android.R.id.message);
            tv.setTextSize(25);
            Button btn1 = alert.getButton(DialogInterface.BUTTON_POSITIVE);
            btn1.setTextSize(25);
            // Unlike the message dialogs, both buttons are enlarged here.
            Button btn2 = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
            btn2.setTextSize(25);
        }
    }

    /**
     * Reuses the existing dialog when it was built for this context; otherwise it closes the old
     * one and builds a new one. Calling again while the dialog is shown just replaces its message.
     */
    public static void MostraAguarde(Context context, String texto) {
        if (dialog==null)
            dialog = new ProgressDialog(context);
        //Caso o na tela atual o dialog não foi criado
        else if (!dialog.getContext().equals(context)) {
            //verifica se o dialog está aberto, se estiver, fecha
            FechaAguarde();
            //reinstancia o dialog na tela atual
            dialog = new ProgressDialog(context);
        }

        dialog.setCancelable(false);
        dialog.setMessage(texto);
        Logger.Write("[AGUARDE] > " + texto);
        dialog.show();
        if (Global.LayoutScreen == Configuration.SCREENLAYOUT_SIZE_LARGE || Global.LayoutScreen== Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            dialog.getWindow().getAttributes();
            TextView tv = (TextView) dialog.findViewById(android.R.id.message);
            // The message view is looked up defensively, and its size is only changed when it is
            // found.
            if (tv != null)
                tv.setTextSize(25);
        }
    }
    /**
     * Only dismisses, keeping the instance so the next MostraAguarde on the same screen can reuse
     * it.
     */
    public static void FechaAguarde() {
        if (dialog!=null)
            if (dialog.isShowing())
                dialog.dismiss();
    }
    public static void MostraAguarde(Context context) {
        Dialogs.MostraAguarde(context, "Aguarde...");
    }

    public static void MostraInfoApp(Context context) {
        InfoAppDialog dialogRegister = new InfoAppDialog(context);
        // A transparent window background lets only the InfoAppDialog's own layout show.
        dialogRegister.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogRegister.show();
    }


}
