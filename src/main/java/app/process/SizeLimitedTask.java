/*
 * A process task that finishes itself once the total bytes received, from output and error streams
 * alike, reach maxBytes. Each chunk also refreshes lastActivity for ProcessTask's idle check.
 */
package app.process;

public abstract class SizeLimitedTask extends ProcessTask {

    private long maxBytes;

    // --- Constructor ----------------------------------------------------------

    public SizeLimitedTask(int type, long maxBytes, String... commands) {
        super(type, commands);
        this.maxBytes = maxBytes;
    }

    // --- Core behavior --------------------------------------------------------

    @Override
    public void onData(byte[] data, int offset, int length, boolean isError) {
        lastActivity = System.currentTimeMillis();

        // Count bytes read
        bytesRead += length;

        // When read size reaches/exceeds the limit, mark finished successfully
        if (bytesRead >= maxBytes) {
            // Example: with maxBytes 1024, chunks of 600 and 500 bytes reach 1100, so the second
            // chunk finishes the task with exit code 1.
            finish(true);
        }
    }
}
