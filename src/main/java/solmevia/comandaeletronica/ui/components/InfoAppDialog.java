/*
 * Shows a dialog that, once created, fills four text views with the device id from
 * Global.getConfig() and with the IP address, version name and publish date from
 * Global.Configuracoes.getCore(). The values are read once, in onCreate. The back key is ignored,
 * so the confirm button is the only way to close it.
 */
package solmevia.comandaeletronica.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Global;

public class InfoAppDialog extends Dialog implements View.OnClickListener {

	private final Context activity;

	private TextView txtId;
	private TextView txtIp;
	private TextView txtVersion;
	private TextView txtPublishDate;

	private Button btnConfirmar;

	public InfoAppDialog(Context activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_info_app);
		// Binding has to run before refreshData, because refreshData writes into the views that
		// bindComponents finds.
		bindComponents();
		refreshData();
	}

	/**
	 * Left empty so the back key does not close the dialog.
	 */
	@Override
	public void onBackPressed() {
	}

	private void bindComponents() {
		txtId = (TextView) findViewById(R.id.dialog_info_app_id);
		txtIp = (TextView) findViewById(R.id.dialog_info_app_ip);
		txtVersion = (TextView) findViewById(R.id.dialog_info_app_version);
		txtPublishDate =
				(TextView) findViewById(R.id.dialog_info_app_publish);

		btnConfirmar = (Button) findViewById(R.id.dialog_info_app_confirmar);
		btnConfirmar.setOnClickListener(this);
	}

	/**
	 * Preenche os campos com o id do PDA, o ip, a versao e a data de publicacao
	 */
	private void refreshData() {
		// String.valueOf turns the id into text, so setText shows the number itself rather than
		// reading a number as a resource id.
		txtId.setText(String.valueOf(Global.getConfig().IdPDA));
		txtIp.setText(Global.Configuracoes.getCore().getIpAddress());
		txtVersion.setText(
				Global.Configuracoes.getCore().getVersionName()
		);
		txtPublishDate.setText(
				Global.Configuracoes.getCore().getPublishDate()
		);
	}

	@Override
	public void onClick(View v) {
		// Only the confirm button is given this listener, so any click that reaches here closes
		// the dialog.
		dismiss();
	}
}
