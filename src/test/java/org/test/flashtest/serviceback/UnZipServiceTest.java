/*
 * Tests the background archive service as the browsers drive it. startService creates UnZipService
 * under Robolectric and registers its binder so that binding with the service intent gets that
 * binder. It then clears BackgroundTaskHolder's singleton by reflection and connects a fresh
 * holder, and setUp adds a direct IUnZipService view of the service and subscribes to the event
 * bus. Each test queues jobs through the holder, fetches the newest UnZipWork with lastWork, and
 * polls with await or awaitPasswordRequest while idling the main looper, since jobs run on their
 * own threads. Results are checked on disk, through notification ids, bus events, the callback's
 * results list, and the job manager, job dialog and password screens.
 */
package org.test.flashtest.serviceback;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

import org.dalvero.zipperplus7.R;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.test.flashtest.serviceback.data.UnZipWork;
import org.test.flashtest.serviceback.interfaces.IUnZipCallback;
import org.test.flashtest.serviceback.interfaces.IUnZipService;
import org.test.flashtest.util.BusProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The background archive jobs as the browsers hand them over: BackgroundTaskHolder binds
 * UnZipService and queues the jobs, archives are made in a temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
public class UnZipServiceTest {
    /**
     * Archives, sources and outputs all live under this per-test folder.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    Application app;
    UnZipService service;
    IUnZipService binder;
    BackgroundTaskHolder holder;
    /**
     * Filled by onEvent from the bus; cleared with each new test instance.
     */
    final List<BusProvider.MessageEvent> events = new ArrayList<>();
    /** workId:code:message of each finished job, as the screens hear it */
    final List<String> results = new ArrayList<>();

    /**
     * Only finish reports are recorded; the other callbacks are left empty.
     */
    final IUnZipCallback callback = new IUnZipCallback.Stub() {
        public void onProgressUpdated(int workId, long a, long b, long c, long d, int percent) {}

        public void onWorkFinished(int workId, int errorCode, String errorMsg) {
            results.add(workId + ":" + errorCode + ":" + errorMsg);
        }

        public void onWorkStateIgnored(int workId, int fileNo) {}

        public void onItemChanged(int workId) {}

        public void onFileStarted(String zipFile, int workId) {}

        public void onFileChanged(String newzipFile, int workId) {}
    };

    /** Starts the service and the app's holder, as the start page and the browsers do. */
    public static UnZipService startService(Application app) throws Exception {
        // The intent's action and package are what the holder's bind request has to match for the
        // shadow to hand back the binder.
        Intent intent = new Intent("org.test.flashtest.serviceback.UnZipService").setPackage(app.getPackageName());
        UnZipService service = Robolectric.buildService(UnZipService.class, intent).create().get();
        IBinder binder = service.onBind(intent);
        // From here on, bindService with this intent connects to the service created above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, UnZipService.class), binder);
        // The static instance field is set to null so start() builds a new holder for this test
        // instead of reusing one bound to an earlier service.
        Field instance = BackgroundTaskHolder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        BackgroundTaskHolder.start(app);
        BackgroundTaskHolder.getInstance().connect();
        // The ServiceConnection callback is posted to the main looper, so it must run before
        // isConnected is checked in setUp.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        service = startService(app);
        // asInterface gives the test an IUnZipService to call directly, beside the holder.
        binder = IUnZipService.Stub.asInterface(service.onBind(null));
        holder = BackgroundTaskHolder.getInstance();
        assertTrue(holder.isConnected());
        // Unregistered in tearDown so later tests' events do not reach this instance.
        BusProvider.register(this);
    }

    @After
    public void tearDown() {
        BusProvider.unregister(this);
    }

    @Subscribe
    public void onEvent(BusProvider.MessageEvent event) {
        events.add(event);
    }

    /**
     * the job just queued, with this test's callback registered: the service keeps a callback only
     * while its job thread works, which a job waiting for a password makes sure of
     */
    UnZipWork lastWork() throws Exception {
        // The newest job is the last element; the callback is registered after queuing, once there
        // is a running job to attach it to.
        List<UnZipWork> works = binder.getAllWorks();
        binder.registerCallback(callback);
        return works.get(works.size() - 1);
    }

    static void await(UnZipWork work) throws Exception {
        // At most 6000 rounds of 10 ms, about 60 seconds, idling the looper each round so the
        // job's posted work runs.
        for (int i = 0; i < 6000 && !work.finished; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("job ended", work.finished);
        // A final idle delivers anything the job posted as it finished, such as notifications and
        // bus events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** until the job's thread waits for a password */
    static void awaitPasswordRequest(IUnZipService binder) throws Exception {
        // hasPendingWork turns true once a job stops for a password.
        for (int i = 0; i < 6000 && !binder.hasPendingWork(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("waits for a password", binder.hasPendingWork());
        shadowOf(Looper.getMainLooper()).idle();
    }

    File file(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** a zip of the named files of dir; the ones from encryptFrom on with password "secret" */
    static File zip(File zip, File dir, int encryptFrom, String... names) throws Exception {
        // Entries marked for encryption use the password given to the ZipFile.
        ZipFile z = new ZipFile(zip, "secret".toCharArray());
        for (int i = 0; i < names.length; i++) {
            ZipParameters p = new ZipParameters();
            // Entry names are taken relative to dir, so "sub/b.txt" is stored under that name.
            p.setDefaultFolderPath(dir.getAbsolutePath());
            // encryptFrom splits the list: 0 encrypts every entry, 1 with two names encrypts only
            // the second, and a value past the end, such as 9 for three names, encrypts none.
            if (i >= encryptFrom) {
                p.setEncryptFiles(true);
                p.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
            }
            z.addFiles(Arrays.asList(new File(dir, names[i])), p);
        }
        return zip;
    }

    Notification notification(int id) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    @Test
    public void extractsAZipWithAFolderAndPostsTheCompletion() throws Exception {
        File src = tmp.newFolder("src");
        file(src, "a.txt", "alpha");
        file(src, "sub/b.txt", "beta");
        // "sub" is added as its own folder entry before the file inside it.
        File archive = zip(new File(tmp.getRoot(), "two.zip"), src, 9, "a.txt", "sub", "sub/b.txt");
        File out = new File(tmp.getRoot(), "out");

        holder.startUnzip(archive, out, 80, null);
        UnZipWork work = lastWork();
        await(work);

        assertTrue(work.succeeded);
        assertEquals("alpha", read(new File(out, "a.txt")));
        assertEquals("beta", read(new File(out, "sub/b.txt")));
        // Notification 202 carries the finished text once the job completes.
        assertTrue(notification(202).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(app.getString(R.string.finished2)));
        assertEquals(BusProvider.Purpose.UnZipCompleted, events.get(0).mTag);
        // The bus event carries the folder the archive and its output sit in.
        assertEquals(tmp.getRoot().getAbsolutePath(), events.get(0).mPassenger);
    }

    @Test
    public void aPasswordZipAsksAndExtractsWithTheRightPasswordOnly() throws Exception {
        File src = tmp.newFolder("src");
        file(src, "a.txt", "alpha");
        File archive = zip(new File(tmp.getRoot(), "locked.zip"), src, 0, "a.txt");

        File out = new File(tmp.getRoot(), "out");
        holder.startUnzip(archive, out, 80, null);
        UnZipWork work = lastWork();
        awaitPasswordRequest(binder);
        // The job asks for the password by starting InputPasswordZ7Activity.
        assertEquals(InputPasswordZ7Activity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Notification 203 is posted while the job waits.
        assertNotNull(notification(203));
        binder.setPassword(work.workId, "secret");
        await(work);
        assertEquals("alpha", read(new File(out, "a.txt")));

        File out2 = new File(tmp.getRoot(), "out2");
        holder.startUnzip(archive, out2, 80, null);
        UnZipWork wrong = lastWork();
        awaitPasswordRequest(binder);
        binder.setPassword(wrong.workId, "wrong");
        await(wrong);
        String message = app.getString(R.string.msg_wrong_password);
        assertTrue(wrong.failed);
        // Index 1 is the second finished job, the wrong-password one, reported with code 3 and the
        // wrong-password message.
        assertEquals(wrong.workId + ":3:" + message, results.get(1));
        assertNotNull(notification(201));
        // Passes when a.txt is missing or does not hold the original text.
        assertFalse(new File(out2, "a.txt").isFile() && read(new File(out2, "a.txt")).equals("alpha"));
    }

    @Test
    public void createsAZipAndA7zThatGiveBackTheFiles() throws Exception {
        File src = tmp.newFolder("src");
        ArrayList<String> paths = new ArrayList<>();
        for (String name : new String[]{"one.txt", "two.txt", "three.txt"}) {
            paths.add(file(src, name, "text of " + name).getAbsolutePath());
        }
        File zipFile = new File(tmp.getRoot(), "three.zip");
        // paths are absolute, and each source file ends up as a root entry of the archive.
        holder.startArchive(zipFile, null, "", "zip", 5, 0, false, paths);
        await(lastWork());
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zipFile)) {
            // java.util.zip reads the result independently of the library that wrote it: three
            // entries, with the exact text.
            assertEquals(3, z.size());
            assertEquals("text of two.txt", new String(z.getInputStream(z.getEntry("two.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }
        // The first bus event comes from the zip; the 7z jobs below add theirs after it.
        assertEquals(BusProvider.Purpose.ArchiveCompleted, events.get(0).mTag);
        assertEquals(tmp.getRoot().getAbsolutePath(), events.get(0).mPassenger);

        File sevenZ = new File(tmp.getRoot(), "three.7z");
        holder.startArchive(sevenZ, null, "", "7zip", 5, 0, false, paths);
        await(lastWork());
        File out = new File(tmp.getRoot(), "out");
        // The 7z is read back through the same unzip path to prove its content.
        holder.startUnzip(sevenZ, out, 86, null);
        UnZipWork read = lastWork();
        await(read);
        assertTrue(read.succeeded);
        for (String name : new String[]{"one.txt", "two.txt", "three.txt"}) {
            assertEquals("text of " + name, read(new File(out, name)));
        }

        // 7z can't be encrypted here: refused with the app's message, no archive written
        File locked = new File(tmp.getRoot(), "locked.7z");
        // "pw" is a non-empty password on a 7z job.
        holder.startArchive(locked, null, "pw", "7zip", 5, 0, false, paths);
        UnZipWork refused = lastWork();
        await(refused);
        assertTrue(refused.failed);
        assertEquals(app.getString(R.string.msg_7zip_password_unsupported), refused.errorMessage);
        assertFalse(locked.exists());
    }

    @Test
    public void writesAndReadsASplitZip() throws Exception {
        File src = tmp.newFolder("src");
        // 204,800 random bytes from a fixed seed barely compress, so 64 KiB parts give split.z01
        // to split.z03 plus the final .zip.
        byte[] data = new byte[200 * 1024];
        new Random(7).nextBytes(data);
        File big = new File(src, "big.bin");
        Files.write(big.toPath(), data);
        File archive = new File(tmp.getRoot(), "split.zip");

        holder.startArchive(archive, null, "", "zip", 5, 64 * 1024, false, new ArrayList<>(Arrays.asList(big.getAbsolutePath())));
        await(lastWork());
        assertTrue(new File(tmp.getRoot(), "split.z01").isFile());
        assertTrue(new File(tmp.getRoot(), "split.z03").isFile());

        File out = new File(tmp.getRoot(), "out");
        holder.startUnzip(archive, out, 80, null);
        UnZipWork work = lastWork();
        await(work);
        assertTrue(work.succeeded);
        // The rejoined extract must match byte for byte.
        assertArrayEquals(data, Files.readAllBytes(new File(out, "big.bin").toPath()));
    }

    @Test
    public void aCancelledJobStopsAndKeepsWhatItExtracted() throws Exception {
        File src = tmp.newFolder("src");
        file(src, "plain.txt", "open");
        file(src, "secret.txt", "closed");
        // encryptFrom 1 leaves plain.txt open and locks secret.txt, so the job extracts the first
        // and then waits at the second.
        File archive = zip(new File(tmp.getRoot(), "mixed.zip"), src, 1, "plain.txt", "secret.txt");
        File out = new File(tmp.getRoot(), "out");

        holder.startUnzip(archive, out, 80, null);
        UnZipWork work = lastWork();
        awaitPasswordRequest(binder);
        assertEquals("open", read(new File(out, "plain.txt")));
        // Removing the job while it waits cancels it.
        binder.removeWork(work.workId);
        await(work);

        assertTrue(work.cancelled);
        // A cancel reports code 2 with an empty message.
        assertEquals(work.workId + ":2:", results.get(0));
        assertFalse(new File(out, "secret.txt").exists());
        assertTrue(notification(202).extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(app.getString(R.string.canceled2)));
    }

    @Test
    public void theAndroid15TimeLimitStopsTheJobsAndTellsTheUser() throws Exception {
        File src = tmp.newFolder("src");
        file(src, "a.txt", "alpha");
        holder.startUnzip(zip(new File(tmp.getRoot(), "locked.zip"), src, 0, "a.txt"), tmp.newFolder("out"), 80, null);
        UnZipWork work = lastWork();
        awaitPasswordRequest(binder);

        // Calls the service's foreground-service timeout callback directly, as the system would
        // once the data-sync time limit runs out.
        service.onTimeout(1, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        await(work);

        assertTrue(work.cancelled);
        // Notification 204's content intent opens the timeout notice screen.
        Intent notice = shadowOf(notification(204).contentIntent).getSavedIntent();
        assertEquals(FgsTimeoutNoticeActivity.class.getName(), notice.getComponent().getClassName());
        Robolectric.buildActivity(FgsTimeoutNoticeActivity.class, notice).setup();
        assertEquals(app.getString(R.string.msg_fgs_timeout_work_stopped),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** ActivityManager lists the service as running, as the screens check before they bind */
    void serviceRunning() {
        // The screens check ActivityManager for the running service before they bind; the shadow
        // is given that one entry.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, UnZipService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
    }

    /** the screens bind 300 ms after they open */
    static void afterConnectDelay() {
        // 400 ms covers the 300 ms bind delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** job a done, job b waiting for its password, both in one queue */
    UnZipWork[] oneDoneOneWaiting() throws Exception {
        // b is queued while a waits; after a gets its password and ends, b's thread reaches its
        // own password request.
        File src = tmp.newFolder("src");
        file(src, "a.txt", "alpha");
        File archive = zip(new File(tmp.getRoot(), "locked.zip"), src, 0, "a.txt");
        holder.startUnzip(archive, new File(tmp.getRoot(), "outA"), 80, null);
        UnZipWork a = lastWork();
        awaitPasswordRequest(binder);
        holder.startUnzip(archive, new File(tmp.getRoot(), "outB"), 80, null);
        UnZipWork b = lastWork();
        binder.setPassword(a.workId, "secret");
        await(a);
        awaitPasswordRequest(binder);
        serviceRunning();
        return new UnZipWork[]{a, b};
    }

    @Test
    public void theManagerListsTheJobsAndClearsTheFinishedOnes() throws Exception {
        UnZipWork[] works = oneDoneOneWaiting();
        UnZipWorkingMgrZ7Activity screen = Robolectric.buildActivity(UnZipWorkingMgrZ7Activity.class).setup().get();
        afterConnectDelay();
        ListView list = screen.findViewById(R.id.workingList);
        // The manager lists both the finished and the waiting job.
        assertEquals(2, list.getAdapter().getCount());
        Button result = list.getAdapter().getView(0, null, list).findViewById(R.id.resultBtn);
        // Row 0 is the finished job a, whose result button reads "open".
        assertEquals(app.getString(com.dalvero.myedit.R.string.open), result.getText().toString());

        // Delete-all, once confirmed, clears only finished jobs, leaving b.
        screen.findViewById(R.id.deleteAllBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        assertSame(works[1], list.getAdapter().getItem(0));
        // b is cancelled so its thread ends before the next test.
        binder.cancelAllWorks();
        await(works[1]);
    }

    @Test
    public void theBrowsersJobDialogShowsTheOpenJobsAndCancelsThem() throws Exception {
        UnZipWork[] works = oneDoneOneWaiting();
        UnZipWorkingMgrDialog screen = Robolectric.buildActivity(UnZipWorkingMgrDialog.class).setup().get();
        afterConnectDelay();
        ListView list = screen.findViewById(R.id.workingList);
        // The browsers' dialog lists only unfinished jobs.
        assertEquals(1, list.getAdapter().getCount());
        assertSame(works[1], list.getAdapter().getItem(0));

        screen.findViewById(R.id.cancelAllBtn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(works[1]);
        assertTrue(works[1].cancelled);
        // Cancelling all from the dialog also closes it.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void thePasswordScreenAnswersTheWaitingJob() throws Exception {
        File src = tmp.newFolder("src");
        file(src, "a.txt", "alpha");
        File out = new File(tmp.getRoot(), "out");
        holder.startUnzip(zip(new File(tmp.getRoot(), "locked.zip"), src, 0, "a.txt"), out, 80, null);
        UnZipWork work = lastWork();
        awaitPasswordRequest(binder);
        serviceRunning();

        // The password request intent the service started is used to build the screen.
        Intent request = shadowOf(app).getNextStartedActivity();
        InputPasswordZ7Activity screen = Robolectric.buildActivity(InputPasswordZ7Activity.class, request).setup().get();
        afterConnectDelay();
        // The screen shows the archive's file name.
        assertEquals("locked.zip", ((TextView) screen.findViewById(R.id.popup_message)).getText().toString());
        ((EditText) screen.findViewById(R.id.popup_edit)).setText("secret");
        screen.findViewById(R.id.popup_leftBtn).performClick();

        await(work);
        assertTrue(screen.isFinishing());
        assertEquals("alpha", read(new File(out, "a.txt")));
    }
}
