/*
 * Keeps a process-wide call count, with increments guarded by the class lock.
 */
package counter;

import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CallCounter {

    private static int count = 0;

    public synchronized static void increment() {
        count++;
    }
}
