/*
 * Checks an operator's code and password against the local operador table, off the UI thread. On a
 * match it saves the code as the last user in the config. It also stores the operator's id, vendor
 * and privilege level in Global for the rest of the app. All failures are kept in error and
 * reported on the UI thread through the listener, in the same order as the other tasks:
 * onPreExecute, progress, onError or onSuccess, then onPostExecute.
 */
package solmevia.comandaeletronica.asynctasks;

import android.os.AsyncTask;

import solmevia.comandaeletronica.common.Criptografia;
import solmevia.comandaeletronica.common.Global;
import solmevia.comandaeletronica.listeners.HandlerListener;

import java.util.HashMap;

public class LoginTask extends AsyncTask<Void, String, Void> {
    private Exception error;
    private String codigoOperador;
    private String senha;
    private HandlerListener listener;

    public LoginTask(HandlerListener listener, String codigoOperador, String senha) {
        this.listener = listener;
        this.codigoOperador = codigoOperador;
        this.senha = senha;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.onPreExecute();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (listener != null) {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Blank checks run before any database access; whitespace-only input counts as empty.
            if ((codigoOperador == null) || (codigoOperador.trim().length() == 0)) {
                throw new Exception("Informe o código do operador!");
            }
            if ((senha == null) || (senha.trim().length() == 0)) {
                throw new Exception("Informe a senha!");
            }

            publishProgress("Verificando credenciais...");

            String[] campos = new String[]{
                    "idOperador", "opeSenha", "opeVendedor", "opePrivilegio"
            };

            // Looks up the operator row whose idOperador equals the typed code and returns the
            // listed columns by name, or null or empty when no row matches.
            HashMap<String, Object> ret = Global.getDB().GetValoresCampos("operador",
                    campos, "idOperador", this.codigoOperador);

            // An unknown code gets the same message as a wrong password, differing only in the
            // final punctuation.
            if ((ret == null) || ret.isEmpty()) {
                throw new Exception("Usuário e/ou senha inválidos.");
            }

            // String.valueOf turns a missing hash into the text "null" instead of throwing.
            String md5key = String.valueOf(ret.get("opeSenha"));
            String md5Senha = Criptografia.md5(this.senha);

            // The comparison ignores case, so a stored hex hash matches in either upper or lower
            // case.
            if (!md5key.equalsIgnoreCase(md5Senha)) {
                throw new Exception("Usuário e/ou senha inválidos!");
            } else {
                // The last user is saved and the Global operator fields are set before the vendor
                // check, so they stay set even when that check then fails the login.
                Global.getConfig().UltimoUsuario = codigoOperador;
                Global.ConfigSave();

                Global.OperadorAtual = Global.getInt(ret.get("idOperador"));
                Global.OperadorVendedor = Global.getInt(ret.get("opeVendedor"));
                Global.OperadorPrivilegio = Global.getInt(ret.get("opePrivilegio"));

                // A vendor value of 0 means no vendor is linked to the operator, and the login is
                // reported as an error.
                if (Global.OperadorVendedor == 0)
                    throw new Exception("Você deve vincular o vendedor ao operador," +
                            " no Cadastro de Operadores (SolmeviaSis).");
            }
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) {
            if (error != null) {
                listener.onError(error);
            } else {
                listener.onSuccess();
            }

            listener.onPostExecute();
        }
    }
}
