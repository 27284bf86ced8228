package io.draveza.service.main;

import android.util.Log;

/**
 * Reports an uncaught exception (code 23 sends the stack trace, code 9 closes the flow), then
 * hands it to the handler that was installed before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Thread.UncaughtExceptionHandler previous) {
        this.previous = previous;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            if (DravezaMain.isInitialized()) {
                // The report goes first, while the crashed session is still the current one.
                DravezaMain.getInstance().dispatch(23, Log.getStackTraceString(ex));
                DravezaMain.getInstance().dispatchEmpty(9);
            }
        } catch (Exception e) {
            CoreManager.logError("CrashHandler", "uncaughtException", "basic", e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }
}
