package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Hands reader callbacks to the main (UI) thread.
 */
public final class SharedHandler {

    private SharedHandler() {
    }

    /**
     * Posts the runnable to the main looper.
     */
    public static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
