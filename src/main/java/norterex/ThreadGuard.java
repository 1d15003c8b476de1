/*
 * Fails with IllegalStateException when called on the AWT event dispatch thread.
 */
package norterex;

import java.awt.EventQueue;

public class ThreadGuard {
    public static void checkNotUiThread() {
        Checks.check(!EventQueue.isDispatchThread());
    }
}
