/*
 * Activity registered as a CustomHandlerListener whose onReceiveMessage is empty, so every message
 * is ignored.
 */
package solmevia.comandaeletronica.activities;

import solmevia.comandaeletronica.common.BaseActivity;
import solmevia.comandaeletronica.data.CustomHandlerListener;
import solmevia.comandaeletronica.data.CustomMessageHandler;

public class ReservaDividirComandas_Backup extends BaseActivity implements CustomHandlerListener {
	
	@Override
	public void onReceiveMessage(CustomMessageHandler message) {
			
	}
}
