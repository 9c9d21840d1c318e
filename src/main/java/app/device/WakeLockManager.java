/*
 * Holds one partial wake lock, which is taken as soon as the object is built. Its acquire and
 * release log and swallow errors.
 */
package app.device;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class WakeLockManager {
    private final PowerManager.WakeLock wakeLock;

    public WakeLockManager(Context context, String n) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, n);
        // Without reference counting, one release() frees the lock however many times acquire()
        // ran.
        wakeLock.setReferenceCounted(false);
        acquire();
    }

    public void release() {
        if (wakeLock != null) {
            try { wakeLock.release(); }
            catch (Exception e) {
                Log.e("Power_","Error:",e);
            }
        }
    }

    public void acquire() {
        if (wakeLock != null) {
            try { wakeLock.acquire(); }
            catch (Exception e) {
                Log.e("Power_","Error:",e);
            }
        }
    }
}
