/*
 * Stand-in for the content engine's utility API; see README.md.
 */
package neo.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

/**
 * What calls are measured with: the wall clock and the calling thread's CPU time.
 */
public class StatisticsSource {

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();

    /**
     * @return the wall clock now, in nanoseconds from an arbitrary origin.
     */
    public long wallTime() {
        return System.nanoTime();
    }

    /**
     * @return the CPU time the calling thread has used, in nanoseconds; -1 when not measured.
     */
    public long cpuTime() {
        return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() : -1;
    }
}
