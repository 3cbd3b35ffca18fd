/*
 * Shows an error message and a detail line passed in the launching intent, and closes on any
 * touch.
 */
package solmevia.comandaeletronica.activities.portaria;

import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;

public class LobbyMessageError extends BaseActivity {

    /**
     * Extra keys for the main message and the detail line; callers put strings under these keys.
     */
    public static String MESSAGE_INFO = "com.solmevia.comandaeletronica.lobbymessageerror.message_info";
    public static String MESSAGE_INFO_DETAIL = "com.solmevia.comandaeletronica.lobbymessageerror.message_info_detail";

    private TextView txtInfo;
    private TextView txtInfoDetail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobby_inconsistencia);

        txtInfo = findViewById(R.id.lblLobbyMessageError);
        txtInfoDetail = findViewById(R.id.lblLobbyMessageErrorDetail);

        String message = "ERRO DESCONHECIDO!";

        String messageDetail = "";

        Bundle extras = getIntent().getExtras();

        // When any extras exist, both texts come from them even if a key is missing, so the
        // default message shows only for an intent without extras.
        if (extras != null) {
            message = extras.getString(MESSAGE_INFO);
            messageDetail = extras.getString(MESSAGE_INFO_DETAIL);
        }

        txtInfo.setText(message);
        txtInfoDetail.setText(messageDetail);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The first touch event of any kind closes the screen with RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        finish();
        return super.onTouchEvent(event);
    }
}
