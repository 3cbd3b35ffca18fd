package solmevia.comandaeletronica.common;

import android.os.Handler;

/**
 * Runs a task on the handler's thread every interval milliseconds, from start until stop.
 */
public class UITimer {
    private final Handler handler;
    private final Runnable tarefa;
    private final int intervalo;
    private boolean ativo = false;

    private final Runnable ciclo = new Runnable() {
        public void run() {
            if (!ativo)
                return;
            tarefa.run();
            if (ativo)
                handler.postDelayed(this, intervalo);
        }
    };

    public UITimer(Handler handler, Runnable tarefa, int intervalo) {
        this.handler = handler;
        this.tarefa = tarefa;
        this.intervalo = intervalo;
    }

    public void start() {
        if (ativo)
            return;
        ativo = true;
        handler.postDelayed(ciclo, intervalo);
    }

    public void stop() {
        ativo = false;
        handler.removeCallbacks(ciclo);
    }
}
