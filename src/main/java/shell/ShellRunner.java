/*
 * Runs command lines in a shell ("sh") and hands back what they print. Each call starts its own
 * shell, writes the commands as a script through a ProcessTask, feeds both output streams into the
 * task and waits for it with ProcessTask's timeout rules.
 */
package shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import app.process.ByteCountingTask;
import app.process.ProcessTask;

public class ShellRunner {
    private static ShellRunner instance;

    public static synchronized ShellRunner getInstance() {
        if (instance == null) {
            instance = new ShellRunner();
        }
        return instance;
    }

    /**
     * Runs the commands one after another and appends their standard output to output. Returns
     * true when the shell ended with exit code 0 before the timeout; a timeout stops the shell.
     */
    public boolean execute(int id, String[] commands, final StringBuilder output, int timeoutMs)
            throws IOException, InterruptedException {
        final ShellTask task = new ShellTask(id, commands);
        final Process process = new ProcessBuilder("sh").start();
        try {
            final Thread out = pump(process.getInputStream(), task, false);
            final Thread err = pump(process.getErrorStream(), task, true);
            OutputStreamWriter writer = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
            task.writeScript(writer);
            writer.write("exit\n");
            writer.close();
            Thread waiter = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int code = process.waitFor();
                        out.join();
                        err.join();
                        task.complete(code);
                    } catch (InterruptedException e) {
                        task.complete(-1);
                    }
                }
            });
            waiter.start();
            task.waitForTimeout(timeoutMs);
            synchronized (task) {
                output.append(task.stdout.toString("UTF-8"));
            }
            return task.exitCode() == 0;
        } finally {
            process.destroy();
        }
    }

    private static Thread pump(final InputStream in, final ProcessTask task, final boolean isError) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[8192];
                try {
                    int n;
                    while ((n = in.read(buf)) != -1) {
                        task.onData(buf, 0, n, isError);
                    }
                } catch (IOException e) {
                    // the shell was stopped
                }
            }
        });
        t.start();
        return t;
    }

    private static class ShellTask extends ByteCountingTask {
        final ByteArrayOutputStream stdout = new ByteArrayOutputStream();

        ShellTask(int id, String[] commands) {
            super(id, commands);
            lastActivity = System.currentTimeMillis();
        }

        @Override
        public void onData(byte[] data, int offset, int length, boolean isError) {
            synchronized (this) {
                super.onData(data, offset, length, isError);
                if (!isError) {
                    stdout.write(data, offset, length);
                }
            }
        }

        @Override
        public void onTimeout() {
        }

        int exitCode() {
            return exitCode;
        }
    }
}
