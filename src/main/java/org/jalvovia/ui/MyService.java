/*
 * Base class for foreground services; it owns the notification, the foreground state and the wake
 * and wifi locks. Subclasses supply the log tag, lock tag and notification id, and build their
 * notification in setupNotificationAndStartForeground by calling buildAndStartForeground. That
 * call creates the channel, posts the notification and enters the foreground once; later calls
 * only refresh the notification. onStartCommand rejects null and stop intents and, on API 31+,
 * goes foreground immediately. onDestroy leaves the foreground, runs the subclass's
 * onDestroyCleanup, releases both locks and always clears the notification, and onTimeout stops
 * the service once when the foreground time limit is reached.
 */
package org.jalvovia.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicBoolean;

import org.test.flashtest.util.DeprecationApiUtil;
import org.test.flashtest.util.FgsTimeoutApi35;
import org.test.flashtest.util.LogUtil;

/**
 * 모든 서비스 클래스의 기본 기능을 제공하는 추상 클래스.
 * WakeLock, WiFi Lock, 포그라운드 서비스 관리를 담당.
 * Android 14(API 34) 이상 포그라운드 서비스 타입 설정 지원
 */
public abstract class MyService extends Service {

    /*
     * logging ---------------------------------------------------
     */

    private static final String TAG = "MyService";

    /*
     * fields ---------------------------------------------------
     */
    private PowerManager.WakeLock mWakeLock;
    /**
     * When true, __startForeground and __stopForeground return without doing anything.
     */
    private boolean mDontNeedCallStartForeground = false;
    /**
     * Records whether startForeground has been called since the last __stopForeground, so that
     * repeated setups only update the notification.
     */
    private AtomicBoolean mCalledStartForeground = new AtomicBoolean(false);

    /**
     * Created lazily and without reference counting by takeWifiLock; cleared again on release.
     */
    protected WifiManager.WifiLock gWifiLock = null;
    // notification area
    protected NotificationManager mNotificationMgr = null;
    
    // FGS 타임아웃 처리 플래그 (중복 처리 방지)
    private final AtomicBoolean mFgsTimeoutHandled = new AtomicBoolean(false);

    /*
     * abstract methods (서브클래스에서 반드시 구현 필요)
     * 1. protected abstract String getTag(); - 서비스 로그 태그
     * 2. protected abstract String getWakeLockTag(); - WakeLock 태그
     * 3. protected abstract int getNotificationId(); - 알림 ID
     * 4. protected abstract void setupNotificationAndStartForeground(); - 포그라운드 설정
     * 5. protected abstract void onDestroyCleanup(); - onDestroy()에서 호출되는 서비스별 정리 작업
     */

    /*
     * protected methods
     */
    private Notification buildNotification(String channelId, PendingIntent pIntent, String contentTitle, String contentText, int iconId) {
        // Tapping the notification fires pIntent, and the timestamp is the moment it is built.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setSmallIcon(iconId)
                .setContentIntent(pIntent)
                .setWhen(System.currentTimeMillis());
        // 알림 색상 설정
        builder.setColor(getNotificationColor());
        Notification n = builder.build();
        DeprecationApiUtil.setLatestEventInfo(n, getApplicationContext(), contentTitle, contentText, pIntent);
        // The ongoing flag keeps the user from swiping the notification away while the service
        // runs.
        n.flags |= Notification.FLAG_ONGOING_EVENT;
        return n;
    }

    /**
     * NotificationChannel 생성
     */
    private void createNotificationChannel(String channelId, String channelName) {
        // Channels exist only from API 26. Low importance posts the notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    channelId,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW
            );
            // Hides the launcher badge for this channel. Creating a channel that already exists
            // with this id is allowed on every call.
            serviceChannel.setShowBadge(false);
            mNotificationMgr.createNotificationChannel(serviceChannel);
        }
    }
    
    /**
     * 서비스 중지 명령 처리 공통 로직
     * @param intent Intent
     * @return true면 서비스 중지 요청 처리됨, false면 계속 진행
     */
    protected boolean __handleStopService(Intent intent) {
        // Calls stopSelf and returns true only when the extras hold "stop"=true. A null intent,
        // missing extras or a false flag all mean the caller should continue.
        if (intent == null)
            return false;
        BaseBundle extras = intent.getExtras();
        if (extras != null) {
            boolean bStop = extras.getBoolean("stop", false);
            if (bStop) {
                stopSelf();
                return true;
            }
        }
        return false;
    }

    /**
     * Notification을 생성하고 포그라운드로 표시하는 공통 메서드
     * @param notification 표시할 Notification
     */
    protected void __startForeground(Notification notification) {
        if (mDontNeedCallStartForeground)
            return;

        int sdk = Build.VERSION.SDK_INT;

        // startForeground()는 한 번만 호출, 이후에는 알림만 갱신
        if (!mCalledStartForeground.get()) {
            // Marked before the call, so a second setup, such as run() after onStartCommand
            // already went foreground, takes the notify branch.
            mCalledStartForeground.set(true);

            // From API 34 startForeground must be given a service type; data sync is used here.
            if (sdk <= Build.VERSION_CODES.TIRAMISU) { // <= android 13
                startForeground(getNotificationId(), notification);
            } else { // android 14+
                startForeground(getNotificationId(), notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            }
        } else {
            // 이미 포그라운드 상태, notification만 갱신
            if (mNotificationMgr == null)
                mNotificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Notifying with the same id replaces the notification already shown.
            if (mNotificationMgr != null)
                mNotificationMgr.notify(getNotificationId(), notification);
        }
    }

    /**
     * 포그라운드 서비스 중지
     * @param removeNotification 알림 제거 여부
     */
    protected void __stopForeground(boolean removeNotification) {
        if (mDontNeedCallStartForeground) {
            return;
        }
        // Resets the flag so the next __startForeground calls startForeground again instead of
        // only notifying.
        stopForeground(removeNotification);
        mCalledStartForeground.set(false);
    }

    /**
     * 포그라운드 서비스를 생성하고 빌드하는 공통 알림 생성 메소드
     */
    protected void buildAndStartForeground(String channelId, String channelName, PendingIntent pIntent, String contentTitle, String contentText, int iconId) {
        // Stores the manager for later use by clearNotification and by subclasses.
        mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Android 8.0 (API 26) 이상에서 Notification Channel 생성
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(channelId, channelName);
        }

        Notification n = buildNotification(channelId, pIntent, contentTitle, contentText, iconId);

        // 알림 표시
        mNotificationMgr.notify(getNotificationId(), n);

        // 포그라운드 서비스로 실행 - 공통 메서드 사용
        __startForeground(n);
    }

    /**
     * 알림 제거용 NotificationManager 설정 메소드
     */
    protected void clearNotification() {
        // Fetched lazily in case buildAndStartForeground never ran.
        if (mNotificationMgr == null) {
            mNotificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        if (mNotificationMgr != null) {
            mNotificationMgr.cancel(getNotificationId());
        }
    }
    /**********************************************
     * WakeLock and WifiLock handling
     **********************************************/
    /*
     * protected methods
     */
    protected void releaseWakeLock() {
        LogUtil.d(getTag(), "Releasing wake lock");
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }
    protected void releaseWifiLock() {
        LogUtil.d(getTag(), "Releasing wifi lock");
        if (gWifiLock != null) {
            gWifiLock.release();
            gWifiLock = null;
        }
    }
    /**
     * The lock is created once with the subclass's tag and without reference counting. Repeated
     * acquires are undone by a single releaseWakeLock: calling take twice and release once frees
     * it. bScreenOn matters only on the first creation; later calls reuse the existing lock kind.
     */
    protected void takeWakeLock(boolean bScreenOn) {
        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (bScreenOn == true) {
                mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, getWakeLockTag());
            } else { // Keep CPU Only
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getWakeLockTag());
            }
            mWakeLock.setReferenceCounted(false);
        }
        mWakeLock.acquire();
        LogUtil.d(getTag(), "Acquiring wake lock");
    }
    /**
     * Same pattern as takeWakeLock: created once, not reference counted, and acquired on every
     * call.
     */
    protected void takeWifiLock() {
        LogUtil.d(getTag(), "Taking wifi lock");
        if (gWifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            gWifiLock = wm.createWifiLock(getTag());
            gWifiLock.setReferenceCounted(false);
        }
        gWifiLock.acquire();
    }
    /**********************************************
     * Service related
     **********************************************/
    /**
     * 서비스 시작 명령어 처리
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d(getTag(), "onStartCommand");

        // ForegroundServiceStartNotAllowedException 방지: intent가 null일 경우 포그라운드 서비스 안전하게 처리
        if (intent == null) {
            // The system passes a null intent when it restarts a sticky service. The service stops
            // instead of going foreground from the background.
            LogUtil.d(TAG, "onStartCommand() called with null intent. Stop self to avoid ForegroundServiceStartNotAllowedException on Android 12+");
            stopSelf();
            return START_NOT_STICKY;
        }

        // 서비스 중지 명령 즉시 처리
        if (__handleStopService(intent)) {
            return START_NOT_STICKY;
        }

        // Android 12 (S) 이상에서는 여기서 포그라운드 설정
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            setupNotificationAndStartForeground();

        // The base Service implementation forwards to onStart, where subclasses begin their work,
        // and returns a sticky start mode.
        return super.onStartCommand(intent, flags, startId);
    }
    /**
     * 서비스 cleanup 처리 - onDestroy()에서 호출
     * 각 서비스별 특화된 정리 작업을 여기서 구현
     * 예: 포그라운드 중지, 스레드 정리, 소켓 닫기, 리소스 해제 등
     */
    protected abstract void onDestroyCleanup();

    /**
     * 서비스가 종료될 때 호출
     * 공통 처리: 포그라운드 중지 + WakeLock/WifiLock 해제
     * 서비스별 정리: onDestroyCleanup()으로 위임
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d(getTag(), "onDestroy");

        // The locks are released only after the subclass cleanup, so a worker that is still
        // stopping keeps them. An exception skips the remaining cleanup, but the locks are still
        // released and the notification cleared.
        try {
            // 공통 처리: foreground 서비스 중지
            __stopForeground(true);

            // 서비스별 특화된 정리 작업 (스레드 중단, 소켓 닫기, 리소스 정리 등)
            onDestroyCleanup();
        } catch (Exception e) {
            LogUtil.e(getTag(), "Error during cleanup", e);
        } finally {
            // 공통 처리: WakeLock/WifiLock 해제
            releaseWakeLock();
            releaseWifiLock();
            // 공통 처리: 알림 제거 (항상 실행)
            clearNotification();
        }
    }
    /*
     * Android 15 대응: 포그라운드 서비스 타임아웃 콜백 (API 35+)
     */
    @Override
    @RequiresApi(api = 35)
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            LogUtil.w(getTag(), "onTimeout() - 포그라운드 서비스 시간 제한 도달 (startId=" + startId + ", fgsType=" + fgsType + ")");

            // 중복 처리 방지: 한 번만 실행
            if (!mFgsTimeoutHandled.compareAndSet(false, true)) {
                // Later timeout callbacks are ignored once the first one has been handled.
                return;
            }

            // 사용자 알림
            FgsTimeoutApi35.notifyTimeout(this);

            // 포그라운드 서비스 중지
            __stopForeground(true);

            // 서비스 종료
            stopSelf();
        }
    }

    /*
     * protected methods - abstract methods
     */
    /**
     * 로그 태그 반환 (서브클래스에서 구현)
     */
    protected abstract String getTag();
    
    /**
     * WakeLock 태그 반환 (서브클래스에서 구현)
     * 예: "zipper:HttpServer"
     */
    protected abstract String getWakeLockTag();

    /**
     * Default color value used by buildNotification; subclasses may override it.
     */
    protected int getNotificationColor() { return 0x008000; }

    /**
     * 알림 ID 반환 (서브클래스에서 구현)
     */
    protected abstract int getNotificationId();
    /**
     * The subclass builds its texts and calls buildAndStartForeground. It is called from
     * onStartCommand on API 31+ and may be called again by the subclass, which then only refreshes
     * the notification.
     */
    protected abstract void setupNotificationAndStartForeground();
}
