/* Stand-in for the outside core client package bea.jolt, which cannot be had here (see README). */
package bea.jolt;

import java.util.concurrent.locks.ReentrantLock;

/**
 * One exclusive lock.
 */
public class LockMonitor
{
    private ReentrantLock l_lock = new ReentrantLock();

    public void getExclLock()
    { l_lock.lock(); }

    public void releaseLock()
    { l_lock.unlock(); }
}
