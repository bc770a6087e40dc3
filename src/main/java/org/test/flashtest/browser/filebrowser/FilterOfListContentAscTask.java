/*
 * Highlights the file-browser entries whose names match a search query and steps through the
 * matches. The query is lowercased once. doInBackground then walks the current adapter's items,
 * using the list adapter when viewMode is 0 and the grid adapter otherwise. Each item's marked
 * flag is set from matches(), and matching positions are collected into a sorted set.
 * onPostExecute refreshes the adapter and scrolls to the lowest match. selectNext then cycles
 * forward through the set, wrapping to the start. stopTask sets a flag that every step checks and
 * empties the set.
 */
package org.test.flashtest.browser.filebrowser;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

import app.filelist.FileItem;

import settings.AppSettings;

import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;

public class FilterOfListContentAscTask extends CommonTask<Void, Void, Void> {
    private final FileBrowserActivity activity; // 파일 브라우저 액티비티 참조
    private String query; // 검색 쿼리
    private boolean stopped = false; // 태스크 중단 여부
    /**
     * Holds adapter positions as Integers. A ConcurrentSkipListSet keeps them ascending, so first() is the
     * lowest match and selectNext's iterator walks positions in order.
     */
    private SortedSet matchedIndices = new ConcurrentSkipListSet(); // 일치하는 항목의 인덱스를 저장하는 정렬된 세트
    /**
     * -1 means nothing chosen yet; selectNext treats any value not in the set by jumping to the
     * lowest match.
     */
    private int currentIndex = -1; // 현재 선택된 인덱스

    // 생성자: 액티비티와 검색 쿼리를 받아 초기화
    public FilterOfListContentAscTask(FileBrowserActivity activity, String query) {
        this.activity = activity;
        // The query must not be null because it is lowercased here; matches() receives this
        // lowercase form.
        this.query = query.toLowerCase();
    }

    // 태스크 중단 여부를 확인하는 메서드
    private boolean __isStop() {
        // 액티비티가 종료 중이거나 태스크가 취소된 경우 중단
        return (stopped || isCancelled() || activity.isFinishing());
    }

    // 특정 위치로 스크롤하는 메서드
    private void scrollToPosition(final int position) {
        // 뷰 모드에 따라 적절한 내용 보기를 지연 실행하여 스크롤
        if (activity.viewMode == 0) {
            // The selection runs 100 ms later on the view's message queue. The runnable rechecks
            // isFinishing and the view reference because the activity can go away during that
            // delay. The grid branch below does the same.
            activity.listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && activity.listView != null) {
                        activity.listView.setSelection(position);
                    }
                }
            }, 100L); // 100 밀리초 후 실행
        } else {
            activity.gridView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && activity.gridView != null) {
                        activity.gridView.setSelection(position);
                    }
                }
            }, 100L); // 100 밀리초 후 실행
        }
    }

    // 파일 이름이 검색 쿼리와 일치하는지 확인하는 메서드
    private boolean matches(String fileName, String query) {
        // 설정에 따라 다른 매칭 방식을 사용
        switch (AppSettings.getInstance().filterMatchMode) {
            // The mode is read from AppSettings on every call. Any value other than 0, 1 or 2
            // matches nothing, which leaves every item unmarked.
            case 0:
                return StringUtils.startsWith(fileName, query, true); // 시작 부분과 일치
            case 1:
                return StringUtils.containsIgnoreCase(fileName, query); // 포함 여부와 일치
            case 2:
                return StringUtils.endsWith(fileName, query, true); // 끝 부분과 일치
            default:
                return false; // 기본적으로 일치하지 않음
        }
    }

    // 다음 선택 항목으로 이동하는 메서드
    public void selectNext() {
        // With no matches, selectNext leaves currentIndex and the scroll position unchanged.
        if (matchedIndices.size() > 0) { // 일치하는 항목이 있는 경우
            try {
                // 현재 인덱스가 일치하는 인덱스에 포함되어 있는 경우
                if (matchedIndices.contains(currentIndex)) {
                    // Example: with matches {2, 5, 9} and current 5, the walk finds 5 and moves to
                    // 9. With current 9, there is no next element, so it wraps to 2.
                    Iterator iterator = matchedIndices.iterator();
                    while (iterator.hasNext()) {
                        int index = (Integer) iterator.next();
                        if (index == currentIndex) { // 현재 인덱스를 찾음
                            if (iterator.hasNext()) {
                                currentIndex = (Integer) iterator.next(); // 다음 인덱스로 이동
                            } else {
                                currentIndex = (Integer) matchedIndices.first(); // 처음 인덱스로 이동
                            }
                            break; // 현재 인덱스를 찾았으므로 반복 종료
                        }
                    }

                    scrollToPosition(currentIndex); // 새로운 인덱스로 스크롤

                } else {
                    // Covers -1 and any position that is not a match, for example after a new
                    // scan; both start again from the lowest match.
                    currentIndex = (Integer) matchedIndices.first(); // 현재 인덱스가 없으면 첫 번째 인덱스 선택
                    scrollToPosition(currentIndex); // 첫 번째 인덱스로 스크롤
                }
            } catch (Exception e) {
                LogUtil.e(e); // 오류 로그 출력
            }
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute(); // 부모 클래스의 onPreExecute 호출
    }

    // 태스크를 중단하는 메서드
    public void stopTask() {
        if (!stopped) {
            stopped = true; // 중단 플래그 설정
            // Emptying the set after cancelling makes any later selectNext a no-op.
            cancel(true); // 백그라운드 작업 취소
            matchedIndices.clear(); // 일치하는 인덱스 세트 초기화
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // 태스크 중단 여부 확인
        if (__isStop()) {
            return null; // 중단된 경우 null 반환
        }
        try {
            // 검색 쿼리가 null이 아닌 경우
            if (StringUtils.isNotNull(query)) {
                // 뷰 모드가 리스트인 경우
                if (activity.viewMode == 0) {
                    // index counts every item, matched or not, so stored values are adapter
                    // positions. Example in mode 0 with query "a": items a.txt, b.jpg, ab.png give
                    // the set {0, 2}.
                    int index = 0;
                    Iterator iterator = activity.listAdapter.items.iterator();
                    while (iterator.hasNext()) {
                        FileItem fileItem = (FileItem) iterator.next();
                        // Checked per item. An early return leaves earlier items with their new
                        // marks and later ones with their old marks.
                        if (__isStop()) {
                            return null; // 중단된 경우 null 반환
                        } else {
                            // 파일 이름이 검색 쿼리와 일치하는 경우
                            if (matches(fileItem.rawName, query)) {
                                // The mark is stored on the shared FileItem; the grid adapter's
                                // getView paints marked rows with the highlight color.
                                fileItem.marked = true; // 선택 표시
                                matchedIndices.add(index); // 일치하는 인덱스 추가

                            } else {
                                fileItem.marked = false; // 선택 해제
                            }
                        }
                        index++;
                    }
                } else {
                    int index = 0;
                    Iterator iterator = activity.gridAdapter.items.iterator();
                    while (iterator.hasNext()) {
                        FileItem fileItem = (FileItem) iterator.next();
                        if (__isStop()) {
                            return null; // 중단된 경우 null 반환
                        } else {
                            // 파일 이름이 검색 쿼리와 일치하는 경우
                            if (matches(fileItem.rawName, query)) {
                                fileItem.marked = true; // 선택 표시
                                matchedIndices.add(index); // 일치하는 인덱스 추가

                            } else {
                                fileItem.marked = false; // 선택 해제
                            }
                        }
                        index++;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e); // 오류 로그 출력
        }
        return null; // 반환값 없음
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result); // 부모 클래스의 onPostExecute 호출

        // 태스크가 중단되지 않은 경우
        if (!__isStop()) {
            // 검색 쿼리가 비어 있는 경우
            if (TextUtils.isEmpty(query)) {
                try {
                    // 뷰 모드가 리스트인 경우
                    if (activity.viewMode == 0) {
                        // 모든 항목의 선택 상태를 해제
                        Iterator iterator = activity.listAdapter.items.iterator();
                        while (iterator.hasNext()) {
                            ((FileItem) iterator.next()).marked = false;
                        }
                    } else {
                        Iterator iterator = activity.gridAdapter.items.iterator();
                        while (iterator.hasNext()) {
                            ((FileItem) iterator.next()).marked = false;
                        }
                    }
                } catch (NullPointerException e) {
                    LogUtil.e(e); // NullPointerException 로그 출력
                }
            }
            // 어댑터 업데이트를 위해 동기화 블록 사용
            synchronized (activity) {
                try {
                    // 뷰 모드가 리스트인 경우
                    if (activity.viewMode == 0) {
                        activity.listAdapter.notifyDataSetChanged(); // 리스트 어댑터 업데이트
                    } else {
                        activity.gridAdapter.notifyDataSetChanged(); // 그리드 어댑터 업데이트
                    }
                    // 일치하는 인덱스가 있는 경우
                    if (matchedIndices.size() > 0) {
                        // Each completed scan restarts stepping at the lowest match, whatever
                        // selectNext had reached before.
                        currentIndex = (Integer) matchedIndices.first(); // 첫 번째 인덱스 선택

                        scrollToPosition(currentIndex); // 선택된 인덱스로 스크롤
                    }
                } catch (Exception e) {
                    LogUtil.e(e); // 오류 로그 출력
                }
            }
        }
    }
}
