/*
 * Checks in the background whether a browser item's file passes ZipExtractor.verify(). If it does
 * not, ArchiveChecker.check() is tried on the item's path, and any success is recorded in the
 * item's itemCount. A progress dialog is shown in onPreExecute and removed either by stopTask or
 * in onPostExecute. Back on the UI thread, an item that passed either check goes to
 * activity.unzipItem and the adapter for the current viewMode is refreshed. Any other item is
 * opened with openAs when activity.isRefreshing is set, or with Util.startRelativeViewer
 * otherwise.
 */
package org.test.flashtest.browser.filebrowser;

import java.lang.ref.WeakReference;

import app.filelist.FileItem;

import archive.ArchiveChecker;
import archive.ZipExtractor;

import net.lingala.zip4j.exception.ZipException;

import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.Util;

/**
 * 선택된 파일이 ZIP 또는 아카이브 형식인지 백그라운드에서 확인한 뒤 알맞게 처리하는 태스크
 */
public class ExeFileExecuteTask extends CommonTask<Void, Void, Void> {
    private final FileBrowserActivity activity;
    /**
     * Held weakly so the task does not keep the item alive; doInBackground and onPostExecute both
     * return early when get() is null at their start.
     */
    private WeakReference itemRef;
    /**
     * Set only by stopTask; onPostExecute then returns before touching the dialog or the item,
     * because stopTask has already dismissed the dialog.
     */
    private boolean stopped = false;
    /**
     * True only when verify() returned without a ZipException; the archive check runs only while
     * this is false.
     */
    private boolean zipExtracted = false;
    private boolean archiveSuccess = false;

    // 생성자: 액티비티와 파일 아이템을 받아 초기화
    public ExeFileExecuteTask(FileBrowserActivity activity, FileItem fe) {
        this.activity = activity;
        this.itemRef = new WeakReference<FileItem>(fe); // fe를 약한 참조로 저장
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute(); // 부모 클래스 onPreExecute 호출
        // Dismissing first means a dialog left from an earlier run is gone before the new one
        // appears.
        activity.dismissProgressDialog(); // 기존 진행 다이얼로그 제거
        activity.showProgressDialog(); // 새로운 진행 다이얼로그 표시
    }

    // 태스크를 중단하는 메서드
    public void stopTask() {
        if (!stopped) {
            stopped = true; // 중단 플래그 설정
            super.cancel(false); // 부모 클래스의 취소 메서드 호출
            activity.dismissProgressDialog(); // 진행 다이얼로그 제거
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // itemRef가 null이거나 참조 객체가 null인 경우 아무것도 하지 않음
        FileItem item = itemRef == null ? null : (FileItem) itemRef.get();
        if (item == null) {
            return null;
        }

        // 파일 아이템의 파일이 null인 경우 아무것도 하지 않음
        if (item.file == null) {
            return null;
        }

        ZipExtractor de = new ZipExtractor(item.file);
        try {
            de.verify(); // ZIP 형식 확인 시도
            zipExtracted = true; // ZIP 형식 확인 성공
            item.itemCount = 94; // ZIP 파일 타입 설정
        } catch (ZipException e) {
            // A failed verification is only logged; the item falls through to the archive check
            // below.
            LogUtil.e(e);
        }

        // ZIP 형식이 아닌 경우, 아카이브 파일로 확인 시도
        if (!zipExtracted) {
            ArchiveChecker checker = new ArchiveChecker(item.path);
            archiveSuccess = checker.check(); // 아카이브 파일 확인 성공 여부 저장
            if (archiveSuccess) {
                item.itemCount = 128; // 아카이브 파일 타입 설정
            }
        }
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result); // 부모 클래스 onPostExecute 호출

        // 액티비티가 종료 중이거나 태스크가 중단된 경우 아무것도 하지 않음
        if (activity.isFinishing() || stopped) {
            return;
        }

        activity.dismissProgressDialog(); // 진행 다이얼로그 제거

        // 참조된 아이템이 없는 경우 아무것도 하지 않음
        FileItem item = (FileItem) itemRef.get();
        if (item == null) {
            return;
        }

        // Neither check passed, so the file is opened as an ordinary file rather than extracted.
        if (!zipExtracted && !archiveSuccess) {
            if (activity.isRefreshing) {
                // The flag is cleared before openAs, so it affects this one open only.
                activity.isRefreshing = false; // 플래그 해제
                activity.openAs(item);
            } else {
                Util.startRelativeViewer(activity, item.file, false); // 상대 뷰어 시작
            }
        } else {
            activity.unzipItem(item); // ZIP 또는 아카이브 파일 처리
            // 데이터셋 변경 알림
            if (activity.viewMode == 0) {
                activity.listAdapter.notifyDataSetChanged();
            } else {
                activity.gridAdapter.notifyDataSetChanged();
            }
        }
        // Clearing the reference drops this task's last link to the item after it has been
        // handled.
        itemRef.clear(); // 참조 해제
    }

}
