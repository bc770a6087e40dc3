/*
 * A process task that only counts received bytes and refreshes lastActivity, leaving completion to
 * the caller or to the idle check.
 */
package app.process;

public abstract class ByteCountingTask extends ProcessTask {

    public ByteCountingTask(int type, String... commands) {
        super(type, commands);
    }

    @Override
    public void onData(byte[] data, int offset, int length, boolean isError) {
        lastActivity = System.currentTimeMillis();
        bytesRead += length;
    }
}
