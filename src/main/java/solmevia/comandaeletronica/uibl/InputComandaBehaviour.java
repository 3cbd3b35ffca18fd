package solmevia.comandaeletronica.uibl;

import android.app.Activity;

import solmevia.comandaeletronica.listeners.IActionNotifyListener;
import solmevia.comandaeletronica.listeners.ProgressListener;
import solmevia.comandaeletronica.models.Comanda;
import solmevia.comandaeletronica.models.EnumOrigemComanda;

/**
 * Subclasses override the package-private hooks; ComandaFacade calls validacaoInicial before
 * solicitaoNumeroComanda, so an exception from the first skips the second. By default every hook
 * does nothing.
 */
public abstract class InputComandaBehaviour {

	protected EnumOrigemComanda origem;
	protected ProgressListener progressListener;
	protected IActionNotifyListener actionNotifyListener;
	protected Activity activity;
	
	/**
	 * Construtor padrão
	 */
	public InputComandaBehaviour(Activity activity, EnumOrigemComanda origem, ProgressListener progressListener, IActionNotifyListener actionNotifyListener) {
		super();

		this.activity = activity;
		this.origem = origem;
		this.progressListener = progressListener;
		this.actionNotifyListener = actionNotifyListener;
	}

	/**
	 * Método responsável por realizar a validação inicial para
	 * informação da comanda.
	 */
	void validacaoInicial(long numeroComanda) throws Exception{
	}
	
	/**
	 * Método responsável por requisitar o número da comanda
	 * do usuário de acordo com os tratamentos definidos em 
	 * tela.
	 * @param NoComanda Número da comanda que foi informado.
	 * @throws Exception 
	 */
	void solicitaoNumeroComanda(long NoComanda) throws Exception{
	}
	
	/**
	 * Método responsável por requisitar o número da comanda
	 * do usuário de acordo com os tratamentos definidos em 
	 * tela.
	 * @param comanda Comanda que foi informada.
	 * @throws Exception 
	 */
	void solicitaoNumeroComanda(Comanda comanda) throws Exception{
		
	}
	
	/**
	 * The progress listener may be null; each notify method then does nothing.
	 */
	protected final void notifyPreExecute(String message){
		if(this.progressListener != null){
			this.progressListener.onPreExecute(message);
		}
	}
	
	protected final void notifyFinished(String message){
		if(this.progressListener != null){
			this.progressListener.onFinished(message);
		}
	}

	/**
	 * total is passed to the listener unchanged.
	 */
	protected final void notifyProgress(String message, long total){
		if(this.progressListener != null){
			this.progressListener.onProgressUpdate(message, total);
		}
	}
}
