package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands reader callbacks to the main (UI) thread.
 */
public final class SharedHandler {

    private static Handler mainHandler = null;

    private SharedHandler() {
    }

    /**
     * Posts the runnable to the main looper.
     */
    public static synchronized void runOnUiThread(Runnable runnable) {
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }
}
