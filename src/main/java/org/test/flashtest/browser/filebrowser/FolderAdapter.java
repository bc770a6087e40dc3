/*
 * Shared state and selection logic for the file browser's folder adapters. Items are held in
 * items, and an item counts as selected while its loading flag is true. The selection helpers
 * always skip the depth-2 ".." entry and finish by asking the activity to update its count
 * display. Loading tasks and other code call setDataChanged, and the subclass's getCount consumes
 * that flag to send one data-set notification. clearList stops both loading tasks and can release
 * and empty the lists. updateNewMark shows a per-row marker for files changed within the hour
 * before the adapter was created.
 */
package org.test.flashtest.browser.filebrowser;

import android.view.View;
import android.widget.BaseAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import app.filelist.FileItem;

import settings.SortOrder;

import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.LogUtil;

public abstract class FolderAdapter extends BaseAdapter {

    /**
     * The full list that getView, the filter task and every selection helper read; visibleItems is
     * only emptied here, together with items, in clearList.
     */
    public ArrayList<FileItem> items; // 표시할 파일 아이템 리스트
    public ArrayList visibleItems; // 가시적인 파일 아이템 리스트
    public File currentDir; // 현재 디렉토리
    public File selectedFile; // 선택된 파일
    public boolean targetIsFile; // 대상이 파일인지 여부

    /**
     * Background used for rows whose marked flag was set by the filter task.
     */
    protected int selectedColor = SortOrder.highlightColor; // 검색 일치 항목의 배경 색상
    /**
     * Set true by clearList; the grid constructor sets it false when it starts.
     */
    protected boolean cancelled; // 취소 여부
    protected ReadFileDepthList depthListTask; // 파일 깊이 리스트 작업
    protected ReadFileList listTask; // 파일 리스트 작업
    /**
     * Set through setDataChanged and consumed by FolderGridAdapter.getCount, which resets it
     * before notifying.
     */
    protected AtomicBoolean dataChanged = new AtomicBoolean(false); // 데이터 변경 여부
    /**
     * Set by the first exception in updateNewMark and never reset here, so one failure turns the
     * marker off for every later row of this adapter.
     */
    protected boolean thumbDisabled = false; // 새 항목 표시 비활성화 여부
    /**
     * Fixed at construction, so "recent" in updateNewMark is measured against when this adapter
     * was created, not when a row is drawn.
     */
    protected long loadTime = 0L; // 로딩 시간
    private final FileBrowserActivity activity; // 파일 브라우저 액티비티 참조

    public FolderAdapter(FileBrowserActivity activity) {
        this.activity = activity; // 액티비티 초기화
        loadTime = System.currentTimeMillis(); // 로딩 시간 설정
    }

    /**
     * 60 × 60 × 1000 = 3,600,000 ms.
     */
    protected final long cacheDuration = 60L * 60L * 1000; // 새 항목으로 표시할 기간 (1시간)

    public void clearList(boolean runOnUiThread) {
        // The flag is set and both loading tasks are stopped before any clearing, so neither task
        // keeps filling the lists afterwards.
        cancelled = true; // 취소 상태로 설정
        if (depthListTask != null) {
            depthListTask.stopTask(); // 깊이 리스트 작업 중단
        }
        if (listTask != null) {
            listTask.stopTask(); // 리스트 작업 중단
        }
        // Items are released and both lists emptied only when this is true, through
        // ImageViewerApp's execute; otherwise the lists keep their contents. The data-changed flag
        // is set in both cases.
        if (runOnUiThread) {
            ImageViewerApp.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // 아이템을 비우는 전용 로직
                    try {
                        // The size is read once, and every item's release2() is called before the
                        // list itself is cleared.
                        int size = items.size();
                        for (int i = 0; i < size; i++) {
                            FileItem fileItem = (FileItem) items.get(i);
                            fileItem.release2(); // 각 아이템의 리소스 해제
                        }
                        items.clear(); // 아이템 리스트 비우기
                        visibleItems.clear(); // 가시 아이템 리스트 비우기
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            });
        }
        setDataChanged(true); // 데이터 변경 상태 설정
    }

    /**
     * countSelected, getSelectedItems and getSelectedPaths all test the same loading flag and
     * return results in list order.
     */
    public int countSelected() {
        int count = 0; // 선택된 아이템 수 초기화
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            if (((FileItem) iterator.next()).loading) { // 선택된 아이템 확인
                count++; // 카운트 증가
            }
        }
        return count; // 선택된 아이템 수 반환
    }

    public ArrayList<FileItem> getSelectedItems() {
        ArrayList<FileItem> selectedItems = new ArrayList<FileItem>(); // 선택된 아이템 리스트 초기화
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            FileItem item = (FileItem) iterator.next();
            if (item.loading) { // 선택된 아이템 확인
                selectedItems.add(item); // 선택된 아이템 추가
            }
        }
        return selectedItems; // 선택된 아이템 리스트 반환
    }

    public ArrayList getSelectedPaths() {
        ArrayList selectedPaths = new ArrayList(); // 선택된 경로 리스트 초기화
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            FileItem item = (FileItem) iterator.next();
            if (item.loading) { // 선택된 아이템 확인
                selectedPaths.add(item.path); // 선택된 경로 추가
            }
        }
        return selectedPaths; // 선택된 경로 리스트 반환
    }


    public void selectFilesOnly() {
        // 파일만 선택하는 로직
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            FileItem item = (FileItem) iterator.next();
            // The ".." row keeps whatever flag it had. Every other depth-2 item is deselected, and
            // every item of another depth is selected.
            if (item.depth == 2 && item.rawName.equals("..")) { // 상위 폴더 항목 제외
                continue; // 다음 아이템으로 넘어감
            }
            if (item.depth != 2) { // 폴더가 아닌 경우
                item.loading = true; // 선택
            } else {
                item.loading = false; // 선택 해제
            }
        }
        activity.updateCountDisplay(); // 카운트 표시 업데이트
    }

    /**
     * Patterns are compared with the lowercased rawName, so only lowercase patterns can match. An
     * empty pattern disables its test, and a null one throws on length(). The three tests are ORed
     * after the item is first deselected. Example with type "file", startsWith "img" and endsWith
     * ".png": IMG_1.jpg and cat.PNG become selected, while notes.txt and all depth-2 items become
     * deselected. An unknown type changes nothing, but the count is still refreshed.
     */
    public void selectByPattern(String type, String startsWith, String endsWith, String contains) {
        // 패턴에 따라 아이템 선택하는 로직
        if ("all".equals(type)) { // 모든 아이템 대상
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                FileItem item = (FileItem) iterator.next();
                if (item.depth == 2 && item.rawName.equals("..")) {
                    continue; // 상위 폴더 항목 제외
                }
                item.loading = false; // 기본적으로 선택 해제
                if (startsWith.length() > 0 && item.rawName.toLowerCase().startsWith(startsWith)) {
                    item.loading = true; // startsWith 조건에 맞으면 선택
                }
                if (endsWith.length() > 0 && item.rawName.toLowerCase().endsWith(endsWith)) {
                    item.loading = true; // endsWith 조건에 맞으면 선택
                }
                if (contains.length() > 0 && item.rawName.toLowerCase().contains(contains)) {
                    item.loading = true; // contains 조건에 맞으면 선택
                }
            }
        } else if ("file".equals(type)) { // 파일 선택
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                FileItem item = (FileItem) iterator.next();
                if (item.depth == 2 && item.rawName.equals("..")) {
                    continue; // 상위 폴더 항목 제외
                }
                item.loading = false; // 기본적으로 선택 해제
                if (item.depth != 2) { // 폴더가 아닌 경우
                    if (startsWith.length() > 0 && item.rawName.toLowerCase().startsWith(startsWith)) {
                        item.loading = true; // 파일 선택 조건 설정
                    }
                    if (endsWith.length() > 0 && item.rawName.toLowerCase().endsWith(endsWith)) {
                        item.loading = true; // 파일 선택 조건 설정
                    }
                    if (contains.length() > 0 && item.rawName.toLowerCase().contains(contains)) {
                        item.loading = true; // 파일 선택 조건 설정
                    }
                }
            }
        } else if ("folder".equals(type)) { // 폴더 선택
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                FileItem item = (FileItem) iterator.next();
                if (item.depth == 2 && item.rawName.equals("..")) {
                    continue; // 상위 폴더 항목 제외
                }
                item.loading = false; // 기본적으로 선택 해제
                // In this branch, items of any depth other than 2 end up deselected.
                if (item.depth == 2) { // 폴더인 경우
                    if (startsWith.length() > 0 && item.rawName.toLowerCase().startsWith(startsWith)) {
                        item.loading = true; // 폴더 선택 조건 설정
                    }
                    if (endsWith.length() > 0 && item.rawName.toLowerCase().endsWith(endsWith)) {
                        item.loading = true; // 폴더 선택 조건 설정
                    }
                    if (contains.length() > 0 && item.rawName.toLowerCase().contains(contains)) {
                        item.loading = true; // 폴더 선택 조건 설정
                    }
                }
            }
        }
        activity.updateCountDisplay(); // 카운트 표시 업데이트
    }

    public void selectFoldersOnly() {
        // 폴더만 선택하는 로직
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            FileItem item = (FileItem) iterator.next();
            if (item.depth == 2 && item.rawName.equals("..")) {
                continue; // 상위 폴더 항목 제외
            }
            if (item.depth == 2) { // 폴더인 경우
                item.loading = true; // 선택
            } else {
                item.loading = false; // 선택 해제
            }
        }
        activity.updateCountDisplay(); // 카운트 표시 업데이트
    }

    public void setDataChanged(boolean changed) {
        dataChanged.set(changed); // 데이터 변경 상태 설정
    }

    /**
     * The existing list is refilled in place rather than replaced, so every holder of items sees
     * the new contents. The flag is set as well as notifying at once.
     */
    public void setItems(ArrayList newItems) {
        items.clear(); // 기존 아이템 비우기
        items.addAll(newItems); // 새로운 아이템 추가
        notifyDataSetChanged(); // 데이터셋 변경 알림
        setDataChanged(true); // 데이터 변경 상태 설정
    }

    protected void updateNewMark(View view, FileItem item) {
        // 새로운 항목 표시 업데이트 로직
        boolean shouldShowNewMark = false; // 새로운 표시 여부
        // When the marker is disabled or the view is null, the view's visibility is left as it
        // was.
        if (!thumbDisabled && view != null) {
            // 파일이거나 새 아이템이 아닌 폴더인 경우 최근 수정 여부 확인
            if (item.depth == 1 || (item.depth == 2 && !item.isNew)) {
                try {
                    File file = item.file; // 아이템의 파일 가져오기
                    if (file != null) {
                        // Example: created at 10:00 with a file modified at 09:30 gives 1,800,000
                        // ms, which is under 3,600,000, so the marker shows. A file modified after
                        // loadTime gives 0 or less and stays hidden.
                        long timeSinceLastModified = loadTime - file.lastModified(); // 마지막 수정 시간과 로딩 시간 차이 계산
                        if (timeSinceLastModified > 0 && timeSinceLastModified < cacheDuration) { // 표시 기간 이내인 경우
                            shouldShowNewMark = true; // 새로운 표시 필요
                        }
                    }
                } catch (Exception e) {
                    thumbDisabled = true; // 예외 발생 시 새 항목 표시 비활성화
                    LogUtil.e(e); // 에러 로그 기록
                }
            }

            if (shouldShowNewMark) {
                // 새로운 표시를 보여야 하는 경우
                if (View.VISIBLE != view.getVisibility()) {
                    view.setVisibility(View.VISIBLE); // 가시성 설정
                }
            } else {
                // 새로운 표시를 보여줄 필요가 없는 경우
                if (View.VISIBLE == view.getVisibility()) {
                    view.setVisibility(View.INVISIBLE); // 가시성 해제
                }
            }
        }
    }
}
