/*
 * Declares an empty activity that adds nothing to BaseActivity.
 */
package solmevia.comandaeletronica.activities;

import solmevia.comandaeletronica.common.BaseActivity;

public class ListaPedido_backup extends BaseActivity {
	
}
