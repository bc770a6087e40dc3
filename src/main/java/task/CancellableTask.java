package task;

/**
 * Work that runs once on a background thread and can be asked to stop: cancel only tells run to
 * stop at its next check.
 */
public abstract class CancellableTask implements Runnable {

    public abstract void cancel();
}
