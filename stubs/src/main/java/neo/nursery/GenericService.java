/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package neo.nursery;

import org.apache.log4j.Logger;

/**
 * A component with a life: started by the bus once it is configured, stopped when its bus is
 * destroyed. <code>serviceEnabled=false</code> in its configuration turns it off.
 */
public abstract class GenericService {

    protected final Logger mLogger = Logger.getLogger(getClass());

    private volatile boolean mServiceEnabled = true;

    private volatile boolean mServiceRunning;

    /** What a service does when it starts. */
    public interface StartCommand {
        void start() throws IllegalStateException, IllegalArgumentException, Exception;
    }

    /** What a service does when it stops: first when idle, then for good. */
    public interface StopCommand {
        void stopIdle() throws IllegalStateException, Exception;

        void stop() throws IllegalStateException, Exception;
    }

    public void start(StartCommand pCommand) throws IllegalStateException, IllegalArgumentException, Exception {
        if (pCommand != null) {
            pCommand.start();
        }
        mServiceRunning = true;
    }

    public void stop(StopCommand pCommand) throws IllegalStateException, Exception {
        try {
            if (pCommand != null) {
                pCommand.stopIdle();
                pCommand.stop();
            }
        } finally {
            mServiceRunning = false;
        }
    }

    public boolean isServiceEnabled() {
        return mServiceEnabled;
    }

    public void setServiceEnabled(boolean pServiceEnabled) {
        mServiceEnabled = pServiceEnabled;
    }

    public boolean isServiceRunning() {
        return mServiceRunning;
    }

    public void assertServiceRunning() throws IllegalStateException {
        if (!mServiceRunning) {
            throw new IllegalStateException("The service " + getClass().getName() + " is not running");
        }
    }
}
