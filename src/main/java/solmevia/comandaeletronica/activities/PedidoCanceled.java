/*
 * Full-screen notice for a cancelled order that closes itself after SHOW_TIMEOUT milliseconds
 * (1000). A Handler created in onCreate posts the delayed finish on the thread that created the
 * activity. The animation method fades the blink panel in and out every 100 ms whenever it is
 * called.
 */
package solmevia.comandaeletronica.activities;

import android.os.Bundle;
import android.os.Handler;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import solmevia.comandaeletronica.R;
import solmevia.comandaeletronica.common.BaseActivity;

public class PedidoCanceled extends BaseActivity {

    /**
     * Display time in milliseconds before the screen finishes.
     */
    private static int SHOW_TIMEOUT = 1000;
    private RelativeLayout blinkLayout;



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.pedido_abort);

        blinkLayout = (RelativeLayout)findViewById(R.id.blinkPanel);

        // A Handler created in onCreate is tied to the main looper, so finish runs on the UI
        // thread.
        final Handler mHandler = new Handler();

        mHandler.postDelayed(new Runnable() {

            @Override
            public void run()
            {
                finish();
            }

        }, SHOW_TIMEOUT);

    }

    /**
     * Fades blinkPanel from opaque to transparent in 100 ms steps.
     */
    private void animation(boolean start) {

        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);

        anim.setDuration(100); //You can manage the time of the blink with this parameter
        anim.setInterpolator(new LinearInterpolator());
        // Infinite repeats combined with reverse mode make the panel keep alternating between
        // opaque and transparent until the view is cleared.
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);

        blinkLayout.startAnimation(anim);

    }

}
