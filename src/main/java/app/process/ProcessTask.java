/*
 * Base class for a shell-command task. It holds the command lines, turns them into a
 * newline-separated script for a writer, and lets one thread block in waitFor while another feeds
 * onData and ends the task through complete or finish. complete stores the exit code, sets done
 * and wakes waiters under this object's monitor. waitForTimeout also gives up once a wake-up finds
 * no data for 2 seconds, completing with -1, or with 1 for a SizeLimitedTask that has read data.
 */
package app.process;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.regex.Matcher;

public abstract class ProcessTask {

    // --- Core status fields ---------------------------------------------------

    protected int mode;

    /**
     * Whether to consider the task as "done"
     */
    protected boolean done;

    /**
     * Timeout in milliseconds
     */
    protected int timeoutMs = 7000;

    /**
     * Whether the process was stopped
     */
    protected boolean stopped = false;

    /**
     * Commands to execute
     */
    protected final String[] args;

    // --- Internal buffers and timing ------------------------------------------

    protected byte[] buffer = new byte[4096];
    protected int bufferPos = 0;
    protected long lastActivity = 0;
    protected long bytesRead = 0;
    protected int exitCode;

    // --- Constructor ----------------------------------------------------------

    public ProcessTask(int mode, String... args) {
        this.done = false;
        this.args = args;
        this.mode = mode;
    }

    // --- Utility methods ------------------------------------------------------

    /**
     * Wrap a shell argument in single quotes, escaping each embedded ' as '\''
     */
    public static String shellQuote(String str) {
        // Example: it's becomes 'it'\''s'; the result is one shell word even if it contains spaces
        // or quotes.
        return "'" + str.replaceAll("'", Matcher.quoteReplacement("'\\''")) + "'";
    }

    /**
     * Convert command array to script string
     */
    public String toScript() {
        // Each argument becomes its own line, so {"ls", "pwd"} gives "ls\npwd\n". Nothing is
        // quoted here, so callers apply shellQuote where needed.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < args.length; i++) {
            sb.append(args[i]).append('\n');
        }
        return sb.toString();
    }

    // --- Status control -------------------------------------------------------

    public boolean isDone() {
        return done;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * Mark task as completed with the given exit code
     */
    public void complete(int exitCode) {
        // Runs under the monitor so waiters see exitCode and done together when notifyAll wakes
        // them.
        synchronized (this) {
            this.exitCode = exitCode;
            done = true;
            notifyAll();
        }
    }

    /**
     * Mark the task as finished
     */
    public void finish(boolean success) {
        // complete then sets done to true anyway, so finish(false) also ends the task, with exit
        // code 1.
        done = success;
        complete(1);
    }

    /**
     * Called when timeout occurs
     */
    public abstract void onTimeout();

    /**
     * Called when new data is read
     */
    public abstract void onData(byte[] data, int offset, int length, boolean isError);

    // --- Waiting --------------------------------------------------------------

    public void setTimeoutMs(int timeout) {
        this.timeoutMs = timeout;
    }

    /**
     * Wait using default timeout
     */
    public void waitFor() throws InterruptedException {
        // Uses timeoutMs, which defaults to 7000 ms and can be changed with setTimeoutMs.
        synchronized (this) {
            waitForTimeout(this.timeoutMs);
        }
    }

    /**
     * Wait with custom timeout
     */
    public void waitForTimeout(int timeoutMs) throws InterruptedException {
        synchronized (this) {
            // Each wait wakes on notifyAll or after timeoutMs; a timeout of 0 waits until
            // notified.
            while (!done) {
                // wait(0) means wait indefinitely
                wait(timeoutMs);
                if (!done) {
                    long now = System.currentTimeMillis();

                    // Give up after 2 seconds without activity
                    if (now - lastActivity >= 2000) {
                        // done is set before complete so the loop exits; complete enters this same
                        // monitor again, which Java allows for the thread already holding it.
                        done = true;

                        // Distinguish between SizeLimitedTask and others
                        if (this instanceof SizeLimitedTask) {
                            // For SizeLimitedTask: if some data was read, consider it valid (exitcode=1)
                            if (bytesRead > 0) {
                                // A size-limited task that read some data counts as ended
                                // normally, and onTimeout is not called.
                                complete(1);
                            } else {
                                onTimeout();
                                complete(-1);
                            }
                        } else {
                            // For normal tasks: always treat as failure (exitcode=-1)
                            onTimeout();
                            complete(-1);
                        }
                    }
                }
            }
        }
    }

    // --- Script writing -------------------------------------------------------

    /**
     * Write commands to OutputStreamWriter as script
     */
    public void writeScript(OutputStreamWriter writer) throws IOException {
        writer.write(this.toScript());
    }
}
