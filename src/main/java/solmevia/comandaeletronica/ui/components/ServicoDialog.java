/*
 * Shows a dialog for editing the quantity of one service in the current sale. The constructor
 * stores the item from Util.Clone in a static field and sets its quantity to the sum already
 * recorded for that service in VendaFacade's order. The plus and minus buttons change that item's
 * quantity. Confirm and cancel dismiss the dialog and report RESULT_OK or RESULT_CANCEL to the
 * listener. The edited item is not written back here; callers read it through getPedidoServico.
 */
package solmevia.comandaeletronica.ui.components;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.Util;
import solmevia.comandaeletronica.listeners.IDialogResultListener;
import solmevia.comandaeletronica.models.EnumNaoSim;
import solmevia.comandaeletronica.models.PedidoItem;
import solmevia.comandaeletronica.uibl.VendaFacade;

public class ServicoDialog extends Dialog implements View.OnClickListener {

	public static final int RESULT_OK = 0;
	public static final int RESULT_CANCEL = 1;

	private final Activity activity;
	private final IDialogResultListener listener;
	/**
	 * Static, so every instance shares it and the most recently built dialog overwrites it;
	 * getPedidoServico returns that item.
	 */
	private static PedidoItem pedidoServico;
	private LinearLayout layEdicaoQuantidade;
	private TextView txtCaption;
	private TextView txtQuantidade;

	private FrameLayout btnDiminuiQuantidade;
	private FrameLayout btnAdicionaQuantidade;

	private Button btnConfirmar;
	private Button btnCancelar;

	public ServicoDialog(Activity activity, PedidoItem servico, IDialogResultListener listener) {
		super(activity);
		this.activity = activity;
		this.listener = listener;
		ServicoDialog.pedidoServico = Util.Clone(servico);

		// Reset to 0 before summing, so the starting quantity comes only from the loop below.
		pedidoServico.setQuantidade(0);

		// Soma a quantidade ja lancada deste servico no pedido
		for (PedidoItem pi : VendaFacade.getPedido().getServicos()) {
			// Every order line with the same service id adds in; for example, lines of 2 and 1
			// give a starting quantity of 3.
			if (pi.getServico().getId() == pedidoServico.getServico().getId()) {
				pedidoServico.setQuantidade(pedidoServico.getQuantidade() + pi.getQuantidade());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_servico_editor);
		bindComponents();
	}

	/**
	 * Left empty, so the back key cannot close the dialog; only confirm or cancel do.
	 */
	@Override
	public void onBackPressed() {
	}

	public static PedidoItem getPedidoServico() {
		return pedidoServico;
	}

	private void bindComponents() {
		// Layout
		layEdicaoQuantidade =
				(LinearLayout) findViewById(R.id.dialog_servico_editor_quantidade_layout);
		// TextViews
		txtCaption = (TextView) findViewById(R.id.dialog_servico_editor_caption);
		txtQuantidade = (TextView) findViewById(R.id.dialog_servico_editor_quantidade_value);
		txtQuantidade.setText(String.format("%d", (long) pedidoServico.getQuantidade()));

		// When the service does not ask for a quantity, the plus and minus row is hidden.
		if (pedidoServico.getServico().getPedeQuantidade() == EnumNaoSim.Nao) {
			layEdicaoQuantidade.setVisibility(View.GONE);
		}

		// Caption
		txtCaption.setText(pedidoServico.getServico().getDescricao());

		// Botoes
		btnAdicionaQuantidade =
				(FrameLayout) findViewById(R.id.dialog_servico_editor_add);
		btnDiminuiQuantidade =
				(FrameLayout) findViewById(R.id.dialog_servico_editor_minus);

		// OnClick dos botoes
		btnAdicionaQuantidade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				pedidoServico.setQuantidade(pedidoServico.getQuantidade() + 1);
				refreshData();
			}
		});

		btnDiminuiQuantidade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The minus button only decreases a quantity above 1; at 1, or at a starting 0,
				// the value stays as it is.
				if (pedidoServico.getQuantidade() > 1)
					pedidoServico.setQuantidade(pedidoServico.getQuantidade() - 1);
				refreshData();
			}
		});

		// Confirmar
		btnConfirmar = (Button) findViewById(R.id.dialog_servico_editor_confirmar);
		btnConfirmar.setOnClickListener(this);
		// Cancelar
		btnCancelar = (Button) findViewById(R.id.dialog_servico_editor_cancelar);
		btnCancelar.setOnClickListener(this);
	}

	private void refreshData() {
		// Whole values show without decimals and others with two, e.g. 3.0 shows "3" and 2.5 shows
		// "2.50".
		if (pedidoServico.getQuantidade() == (long) pedidoServico.getQuantidade()) {
			txtQuantidade.setText(String.format("%d", (long) pedidoServico.getQuantidade()));
		} else {
			txtQuantidade.setText(String.format("%.2f", pedidoServico.getQuantidade()));
		}
	}

	@Override
	public void onClick(View view) {
		// The dialog is dismissed before the listener is called, so the listener runs with the
		// dialog already closed.
		dismiss();
		int id = view.getId();
		if (id == R.id.dialog_servico_editor_confirmar) {
			if (listener != null) {
				listener.onChoice(RESULT_OK);
			}
		} else if (id == R.id.dialog_servico_editor_cancelar) {
			if (listener != null) {
				listener.onChoice(RESULT_CANCEL);
			}
		}
	}
}
