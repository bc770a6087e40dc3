/*
 * Tracks a task's progress: totalSize and currentSize feed addProgress, which derives an integer
 * percent capped at 100 and then blocks the caller while paused is set. reset clears attempt,
 * code, message and both sizes, but leaves percent, status, paused, finished and throwable as they
 * were. fail and clearStatus call reset first and then set status, so the status they write
 * survives. The onUpdate, onMessage and onSize hooks do nothing here and are meant to be
 * overridden.
 */
package app.progress;

public class ProgressTracker {

    protected int attempt;
    protected long totalSize;      // 总大小
    protected long currentSize;    // 已完成大小
    protected int percent;
    protected boolean paused;      // 暂停控制
    protected boolean finished;    // 是否完成
    protected Throwable throwable; // 异常信息
    protected String message;
    protected int code;
    protected int status;

    public ProgressTracker() {
        // reset never touches percent, so the constructor zeroes it separately.
        reset();
        percent = 0;
    }

    /* ==================== 状态更新 ==================== */

    /** 标记任务完成 */
    public void finish() {
        finished = true;
    }

    /** 标记失败并记录异常 */
    public void fail(Throwable t) {
        // reset runs before status and throwable are set, so a failed tracker keeps status 2 and
        // the exception while its counters, code and message are cleared.
        reset();
        status = 2;
        throwable = t;
    }

    /** 重置进度并清除状态码 */
    public void clearStatus() {
        reset();
        status = 0;
    }

    /* ==================== Getter ==================== */

    public int getAttempt() {
        return attempt;
    }

    public boolean isFinished() {
        return finished;
    }

    /** 外部自定义事件回调 */
    public void onUpdate(String message, int currentIndex, long currentSize) {
        // 默认空实现
    }

    public void onMessage(String msg) {
        // 默认空实现
    }

    public void onSize(long currentSize) {
        // 默认空实现
    }

    /* ==================== 内部方法 ==================== */

    /** 重置进度相关字段 */
    public void reset() {
        // Only progress counters and the last code/message are cleared here; status, finished,
        // paused, throwable and percent keep their values.
        attempt = 0;
        code = -1;
        message = null;
        totalSize = 0;
        currentSize = 0;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String msg) {
        message = msg;
    }

    public void setPercent(int pct) {
        percent = pct;
    }

    public void setStatus(int s) {
        status = s;
    }

    public void setAttempt(int value) {
        attempt = value;
    }

    public void setTotalSize(long size) {
        totalSize = size;
    }

    /** 增加已完成大小并计算百分比 */
    public void addProgress(long size) {
        currentSize += size;
        // totalSize must be set to a nonzero value first, because the long division throws
        // ArithmeticException when it is 0. Example: 250 of 1000 gives 250*100/1000 = 25; 1200 of
        // 1000 gives 120, which the next lines clamp to 100.
        percent = (int) (currentSize * 100 / totalSize);
        if (percent > 100) {
            percent = 100;
        }

        // 暂停逻辑
        while (paused) {
            try {
                Thread.sleep(150L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
