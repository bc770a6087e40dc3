/*
 * Runs an HTTP server as an Android foreground service. onStart launches a background thread whose
 * run() loads the port and wifi/awake preferences, takes the wifi and wake locks, shows the
 * ongoing notification and binds an HttpServerEndpoint that is given a FileRequestHandler. The
 * thread then idles until stopRequested is set or it is interrupted, and afterwards releases
 * everything it took. Static fields such as port and serverThread let other classes query the
 * server through getPort, isRunning and getWifiIp without holding a service instance. File-copy
 * progress arrives as EventBus messages and is shown in a second, throttled notification with id
 * 4, separate from the server notification with id 3.
 */
package org.jalvovia.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import org.greenrobot.eventbus.Subscribe;

import executor.TaskExecutor;

import app.http.FileRequestHandler;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.greenrobot.eventbus.ThreadMode;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.BusProvider;
import org.test.flashtest.util.DeprecationApiUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.NetworkChecker;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import handler.RequestHandler;

import socket.HttpServerEndpoint;
import socket.ServerEndpoint;

/**
 * HTTP 서버 서비스 클래스
 */
public class HttpServerService extends MyService implements Runnable {

    private static final String TAG = HttpServerService.class.getSimpleName();

    // 앱 Preferences
    private static SharedPreferences prefs;
    /**
     * Listening port read from preferences. It is static so getPort and the notification URL can
     * reach it. A stored 0 is replaced by the default port.
     */
    private static int port;
    /**
     * When true, run() creates the scheduler and request handler and takes the wifi lock.
     */
    private static boolean allowWifi;
    /**
     * Chooses the wake lock kind in takeWakeLock: true keeps the screen on, false keeps only the
     * CPU awake.
     */
    private static boolean stayAwake;

    // 서버 소켓 및 스레드
    private ServerEndpoint serverSocket;
    /**
     * Static so that isRunning and onStart see a thread started by any instance. onStart waits for
     * this field to be cleared, and only onDestroyCleanup clears it, once the thread has actually
     * ended.
     */
    private static Thread serverThread;
    /**
     * Polled once a second by run(). It is set in onDestroyCleanup and reset both in onStart and
     * at the end of run().
     */
    private boolean stopRequested = false;

    /**
     * Pool of ten passed to the FileRequestHandler; it is shut down and cleared when the server
     * loop ends.
     */
    private TaskExecutor scheduler;
    private RequestHandler requestHandler;

    /**
     * Time in ms of the last progress notification posted, used by showCopyProgress to throttle
     * updates.
     */
    private long lastNotifyTime = 0;

    /**
     * Synchronized on the service, so closing cannot interleave with the block in run() that
     * creates and binds the socket. The field is cleared whether or not close throws, so repeated
     * calls do nothing.
     */
    private synchronized void __closeSocket() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
                serverSocket = null;
            } catch (IOException ex) {
                LogUtil.e(TAG, "Error closing connection", ex);
                serverSocket = null;
            }
        }
    }

    /**
     * Reads the preferences into the static fields; the shown code always returns true.
     */
    private boolean __loadSettings() {
        prefs = getSharedPreferences(ServerSettings.getPrefsName(), ServerSettings.getPrefsMode());
        port = prefs.getInt("portNum", ServerSettings.getDefaultPort());
        // A saved portNum of 0 falls back to ServerSettings.getDefaultPort() rather than being
        // bound as is.
        if (port == 0) {
            port = ServerSettings.getDefaultPort();
        }
        allowWifi = prefs.getBoolean("allowWifi", true);
        stayAwake = prefs.getBoolean("stayAwake", false);

        return true;
    }

    /**
     * Static so it can be called without a running service. It cancels both the server
     * notification (3) and the copy-progress notification (4).
     */
    public static void clearNotification(Context context) {
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationMgr.cancel(3); // 서버 시작 알림 제거
        notificationMgr.cancel(4); // 파일 복사 알림 제거
    }

    private void cancelProgressNotification() {
        if (mNotificationMgr != null) {
            mNotificationMgr.cancel(4);
        }
    }

    public static int getPort() {
        return port;
    }

    /**
     * Returns null when wifi is off or the connection reports address 0, meaning no address is
     * assigned. It throws if GlobalContext was never set; onCreate sets it.
     */
    public static InetAddress getWifiIp() {
        Context ctx = GlobalContext.get();
        if (ctx == null) {
            throw new NullPointerException("Global context is null");
        }

        if (NetworkChecker.getInstance().isWifiEnabled(ctx)) {
            WifiManager wifiMgr = (WifiManager) ctx.getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            int ipAsInt = wifiInfo.getIpAddress();
            return ipAsInt == 0 ? null : Util.intToInet(ipAsInt);
        } else {
            return null;
        }
    }

    /**
     * Posts or updates notification 4 with the file name and percentage. Updates closer than 500
     * ms apart are dropped unless percent is 100. For example, with the last update at t=1000 ms,
     * a 40% update at t=1300 is skipped and one at t=1600 is shown. Any exception is logged and
     * swallowed, so a failed notification never propagates into the event handler.
     */
    private void showCopyProgress(String filename, int percent) {
        if (mNotificationMgr == null) {
            return;
        }

        try {
            // 알림 업데이트 빈도 제한 (500ms마다 한 번, 100%는 항상 표시)
            long currentTime = System.currentTimeMillis();
            if (percent < 100 && currentTime - lastNotifyTime < 500L) {
                return;
            }
            lastNotifyTime = currentTime;

            File file = new File(filename);
            // 알림 클릭 시 HttpServerActivity 열기
            Intent notifyIntent = new Intent(this, HttpServerActivity.class);
            PendingIntent pIntent;
            // From API 31 a PendingIntent must declare its mutability, so a flag is added there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12 대응
                pIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            } else {
                pIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            long when = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder();
            sb.append(getString(R.string.copy_job)).append(" -> ");
            // A percent of 0, including an unparsable value from onMessageEvent, omits the "(n%) "
            // part. For example, 42 gives "... -> (42%) a.zip" and 0 gives "... -> a.zip".
            if (percent > 0)
                sb.append(String.format("(%d%%) ", percent));
            sb.append(file.getName());
            String title = getString(R.string.msg_wait_a_moment);
            String content = sb.toString();
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "7zipper_channel_id")
                    .setContentTitle(title)
                    .setContentText(content)
                    .setSmallIcon(R.drawable.http_notification_icon)
                    .setProgress(100, percent, false)
                    .setWhen(when)
                    .setOnlyAlertOnce(true);
            // 배경 색상 설정 (무조건 적용, API 버전 상관없이)
            builder.setColor(0x008000);
            Notification n = builder.build();
            DeprecationApiUtil.setLatestEventInfo(n, getApplicationContext(), title, content, pIntent);
            // Auto-cancel lets a tap dismiss the progress notification.
            n.flags |= Notification.FLAG_AUTO_CANCEL;

            mNotificationMgr.notify(4, n);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**************************************************************************
     * Service 관련 메소드
     **************************************************************************/

    /**
     * Tests if the HTTP service is running by checking whether the server
     * thread is defined and alive.
     */
    public static boolean isRunning() {
        return serverThread != null && serverThread.isAlive();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started service only; binding is not supported, so null is returned.
        return null;
    }

    /**
     * TaskExecutor 초기화 메서드
     */
    private void initScheduler() throws IOException {
        // TaskExecutor 초기화
        scheduler = new TaskExecutor(10);

        // FileRequestHandler 클래스를 사용
        requestHandler = new FileRequestHandler(scheduler);
    }

    /**
     * 서버 중지 및 자원 정리 메서드
     */
    public void cleanupAndStopService() {
        // 서버 소켓 닫기
        __closeSocket();

        // Asking the system to stop the service leads to onDestroy and therefore onDestroyCleanup.
        // The locks and notifications are still released here directly, because run() calls this
        // and returns immediately afterwards.
        Context c = getApplicationContext();
        Intent stopService = new Intent(c, HttpServerService.class);
        c.stopService(stopService);

        releaseWifiLock();
        // CPU lock 해제
        releaseWakeLock();
        // 알림 제거
        clearNotification();
        // 포그라운드 서비스 중지 - MyService의 메서드 사용
        __stopForeground(true);
    }

    /**************************************************************************
     * 템플릿 메서드 구현
     **************************************************************************/

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getWakeLockTag() {
        // Tag passed to PowerManager.newWakeLock when takeWakeLock creates the lock.
        return "zipper:HttpServer";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.d(TAG, "onCreate");
        // EventBus 등록
        BusProvider.register(this);
        // getWifiIp requires GlobalContext, so it is filled from the application context if
        // nothing has set it yet.
        if (GlobalContext.get() == null) {
            Context ctx = getApplicationContext();
            if (ctx != null) {
                GlobalContext.set(ctx);
            }
        }
    }

    @Override
    public void onDestroy() {
        // MyService.onDestroy runs the shared teardown and calls onDestroyCleanup below.
        super.onDestroy();
        LogUtil.d(TAG, "onDestroy");
    }

    /**
     * 서비스 정리 작업 구현
     */
    @Override
    protected void onDestroyCleanup() {
        // EventBus 해제
        BusProvider.unregister(this);
        // 서버 중지 플래그 설정
        stopRequested = true;

        // The socket is closed first, then the thread is interrupted, which breaks its one-second
        // sleep and ends the loop. The join waits at most five seconds. serverThread is cleared
        // only if the thread really ended, so a later onStart keeps waiting on a thread that is
        // still alive.
        try {
            // 소켓 먼저 닫기
            __closeSocket();

            // 서버 스레드 중단
            if (serverThread != null) {
                serverThread.interrupt();

                // 스레드가 실제로 종료될 때까지 대기 (최대 5초)
                try {
                    serverThread.join(5000);
                } catch (InterruptedException e) {
                    LogUtil.e(e);
                }

                if (!serverThread.isAlive()) {
                    serverThread = null;
                }
            }

            // Resets the shared ServerState after the thread has stopped or the wait has run out.
            ServerState.reset();
        } catch (Exception e) {
            LogUtil.e(TAG, "Error during cleanup", e);
        } finally {
            // Removes the progress notification even if the cleanup above threw.
            cancelProgressNotification();
        }
    }

    /**************************************************************************
     * EventBus 이벤트 핸들러
     **************************************************************************/
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(BusProvider.MessageEvent event) {
        if (event == null) {
            return;
        }
        // Events already consumed by another subscriber are ignored. Matched events are marked
        // consumed so later subscribers skip them.
        if (event.isConsumed()) {
            return;
        }
        switch (event.mTag) {
            // The passenger must be a String[2] holding a file path and percent text, e.g.
            // {"/sdcard/a.zip","42"}; any other shape is ignored.
            case StartFileCopyInHttpServer:
                event.consumed();
                Object passenger = event.mPassenger;
                if (passenger != null && passenger instanceof String[]) {
                    String[] args = (passenger instanceof String[]) ? (String[]) passenger : null;
                    if (args != null && args.length == 2) {
                        int percent = 0;
                        try {
                            // A non-numeric percent is logged and treated as 0.
                            percent = Integer.parseInt(args[1]);
                        } catch (NumberFormatException ex) {
                            LogUtil.e(ex);
                        }
                        showCopyProgress(args[0], percent);
                    }
                }
                break;
            case EndFileCopyInHttpServer:
                event.consumed();
                // The copy has finished, so notification 4 is removed.
                cancelProgressNotification();
                break;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LogUtil.d(TAG, "onStart");

        // Clears a stop flag left over from an earlier stop, so the new thread's loop actually
        // runs.
        stopRequested = false;

        // STOP 액션 처리
        boolean isStop = __handleStopService(intent);

        // 이미 서버가 실행 중이면 종료 대기
        int wait_count = 10;
        // Waits up to ten one-second sleeps, blocking the calling thread, for a previous server
        // thread to be cleared by onDestroyCleanup. If it is still set after that, the start is
        // abandoned and no new thread is started.
        while (serverThread != null) { // wait a second
            if (wait_count <= 0)
                return;
            --wait_count;
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }

        // A stop request only stops the service; no thread is started.
        if (!isStop) {
            serverThread = new Thread(this);
            serverThread.start();
        }
    }

    /*
     * Server thread: loads the settings, binds the server socket and waits
     * until a stop is requested or the thread is interrupted.
     */
    @Override
    public void run() {
        LogUtil.d(TAG, "run() - start");
        try {
            ServerState.reset();
            if (!__loadSettings()) {
                cleanupAndStopService();
                return;
            }

            // The scheduler and request handler are created only when allowWifi is set.
            if (allowWifi) {
                try {
                    // TaskExecutor 초기화
                    initScheduler();
                } catch (IOException e1) {
                    LogUtil.e(e1);
                    cleanupAndStopService();
                    return;
                }
                takeWifiLock();
            }

            // CPU Lock
            takeWakeLock(stayAwake);
            // 포그라운드 서비스로 실행
            setupNotificationAndStartForeground();
            ServerState.reset();

            try {
                // Synchronized with __closeSocket, so a concurrent cleanup cannot close an
                // endpoint that is only half built.
                synchronized (this) {
                    serverSocket = new HttpServerEndpoint(this.requestHandler);
                    // 지정된 포트로 바인딩
                    InetSocketAddress sockaddr = new InetSocketAddress(port);
                    serverSocket.bind(sockaddr);
                }
            } catch (IOException ex) {
                LogUtil.e(ex);
                if (scheduler != null) {
                    try {
                        scheduler.shutdown();
                    } catch (Exception error) {
                        LogUtil.e(TAG, "Error stopping scheduler", error);
                    } finally {
                        scheduler = null;
                    }
                }
                cleanupAndStopService();
                // A bind failure, such as the port already being in use, is shown to the user as a
                // short toast of the exception message.
                ToastUtil.showSafeTruncatedToast(ex.getMessage(), Toast.LENGTH_SHORT, 15);
                return;
            }

            // 서버 루프 (인터럽트 시 종료)
            while (!stopRequested) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    LogUtil.e(TAG, "Sleep interrupted", ex);
                    break;
                }
            }

            // 스케줄러 자원 해제
            if (scheduler != null) {
                try {
                    scheduler.shutdown();
                } catch (Exception error) {
                    LogUtil.e(TAG, "Error stopping scheduler", error);
                } finally {
                    scheduler = null;
                }
            }

            // 정상 종료 처리
            stopRequested = false;
            // 알림 제거
            clearNotification();
            // 포그라운드 서비스 중지
            __stopForeground(true);
            // CPU lock 해제
            releaseWakeLock();
            // Wifi Lock 잡은상태 였다면 해제
            releaseWifiLock();
        } finally {
            LogUtil.d(TAG, "run() - end");
        }
    }

    @Override
    protected void setupNotificationAndStartForeground() {
        String url = "";
        try {
            // getWifiIp throws when GlobalContext is unset. Any failure here leaves url empty.
            InetAddress ia = HttpServerService.getWifiIp();
            if (ia != null && StringUtils.isNotNull(ia.getHostAddress())) {
                url = "http://" + ia.getHostAddress() + ":" + HttpServerService.getPort();
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        // 알림 클릭 시 HttpServerActivity 열기
        Intent notifyIntent = new Intent(this, HttpServerActivity.class);
        PendingIntent pIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        } else {
            pIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        CharSequence contentTitle;
        CharSequence contentText;
        if (TextUtils.isEmpty(url)) {
            contentTitle = getString(R.string.notif_httpserver_starting);
            contentText = getString(R.string.notif_httpserver_initialzing);
        } else {
            contentTitle = getString(R.string.notif_httpserver_title);
            contentText = String.format(getString(R.string.notif_httpserver_text), url);
        }

        // 포그라운드 서비스 설정
        buildAndStartForeground(
                "7zipper_channel_id",
                "7Zipper Channel",
                pIntent,
                contentTitle.toString(),
                contentText.toString(),
                R.drawable.http_notification_icon
        );
    }

    @Override
    protected int getNotificationId() {
        // Id of the ongoing server notification; it matches what clearNotification(Context)
        // cancels as 3.
        return 3;
    }
}
