/*
 * Shows a short confirmation that entry or exit was allowed, then closes itself. Callers set the
 * static checkIn flag through setIsCheckIn before starting the screen, and onCreate picks the text
 * from it.
 */
package solmevia.comandaeletronica.activities.portaria;

import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;

public class LobbyMessage extends BaseActivity {

    /**
     * Milliseconds the confirmation stays on screen before it closes.
     */
    private static int SHOW_TIMEOUT = 1250;

    private TextView txtInfo;

    private RelativeLayout layLobbyCheck;

    /**
     * Static, so the last value set by any caller stays in effect for later launches until it is
     * changed.
     */
    private static boolean checkIn = false;

    public static void setIsCheckIn(boolean isChecking) {
        checkIn = isChecking;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lobby_check_ok);

        txtInfo = findViewById(R.id.lblLobbyMessageOK);
        layLobbyCheck = findViewById(R.id.layLobbyCheck);

        if (checkIn) {
            txtInfo.setText("ENTRADA LIBERADA!");
        } else {
            txtInfo.setText("SAÍDA LIBERADA!");
        }

        // Closes after SHOW_TIMEOUT with RESULT_CANCELED and needs no user input; the no-argument
        // Handler binds to the main looper that onCreate runs on.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_CANCELED);
                finish();
            }
        }, SHOW_TIMEOUT);
    }


    private void animation(boolean checkIn) {
        Animation mAnimation = new AlphaAnimation(1, 0);
        mAnimation.setDuration(100);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);
        layLobbyCheck.startAnimation(mAnimation);
    }
}
