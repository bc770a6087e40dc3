/*
 * Base activity that remembers and restores the scroll position of either a list or a grid, chosen
 * by viewMode, where 0 selects the list. saveScrollPosition captures the first visible index and
 * top offset into savedFirstPosition and savedTopOffset. pushScrollPosition stacks the same pair
 * as a ScrollPosition, and popScrollPosition moves the top entry back into the saved fields.
 * restoreScrollPosition applies the saved fields to the view. A subclass must assign scrollStack
 * before any push or pop, and the main-looper handler holds delayed work that onDestroy discards.
 */
package org.test.flashtest.browser;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Stack;

import app.filelist.GridScrollHelper;

import settings.ScrollPosition;

import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.util.ActivityUtil;

public abstract class ScrollKeepActivity extends GalaxyMenuAppCompatActivity {

    public GridScrollHelper scrollHelper = null;
    /**
     * A raw Stack of ScrollPosition entries, null until a subclass assigns it.
     */
    public Stack scrollStack;
    /**
     * Set to -1 by resetScrollPosition; every restore path clamps a negative value to 0.
     */
    public int savedFirstPosition = 0;
    public int savedTopOffset = 0;
    /**
     * A scratch rectangle shared by the save and push methods and overwritten on each call.
     */
    public Rect tempRect = new Rect();
    public DraggableListView listView;
    public DraggableGridView gridView;
    public int viewMode;
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * 현재 스크롤 위치를 저장합니다.
     */
    protected void saveScrollPosition() {
        if (viewMode == 0) {
            if (listView != null) {
                savedFirstPosition = listView.getFirstVisiblePosition();
                View firstChild = listView.getChildAt(0);
                savedTopOffset = firstChild != null ? firstChild.getTop() : 0;
            }
        } else {
            // Stops any smooth scroll in progress before the grid's first visible index is read.
            scrollHelper.cancelScroll();
            if (gridView != null) {
                savedFirstPosition = gridView.getFirstVisiblePosition();
                View firstChild = gridView.getChildAt(0);
                if (firstChild != null) {
                    // For the grid, the offset is the top of the first child's visible part in its
                    // own coordinates: a row with its upper 30 px scrolled away gives 30, where
                    // the list's getTop would give -30.
                    firstChild.getLocalVisibleRect(tempRect);
                    savedTopOffset = tempRect.top;
                } else {
                    savedTopOffset = 0;
                }
            }
        }
    }

    /**
     * 현재 스크롤 위치를 저장용 스택(Stack)에 추가합니다.
     */
    protected void pushScrollPosition() {
        if (viewMode == 0) {
            if (listView != null) {
                int first = listView.getFirstVisiblePosition();
                View firstChild = listView.getChildAt(0);
                int top = firstChild != null ? firstChild.getTop() : 0;
                // The stack is not bounded, so every push needs a matching pop or the entries
                // accumulate.
                scrollStack.push(new ScrollPosition(first, top));
            }
        } else {
            if (gridView != null) {
                scrollHelper.cancelScroll();
                int first = gridView.getFirstVisiblePosition();
                View firstChild = gridView.getChildAt(0);
                if (firstChild != null) {
                    firstChild.getLocalVisibleRect(tempRect);
                    scrollStack.push(new ScrollPosition(first, tempRect.top));
                } else {
                    scrollStack.push(new ScrollPosition(first, 0));
                }
            }
        }
    }

    /**
     * 저장된 savedFirstPosition, savedTopOffset 을 기반으로
     * 실제 리스트/그리드 뷰를 해당 위치로 스크롤합니다.
     */
    public void restoreScrollPosition(boolean isListView, Boolean skipRestore) {
        if (isListView) {
            if (listView != null) {
                final DraggableListView list = listView;
                int restoredTopOffset = savedTopOffset;
                // A saved index of -1 after a reset becomes 0, and the offset is applied as the
                // first child's top.
                list.setSelectionFromTop(savedFirstPosition >= 0 ? savedFirstPosition : 0, restoredTopOffset);

                // 지연 후 한 번 더 설정
                list.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing() && !skipRestore) {
                            int targetPosition = savedFirstPosition >= 0 ? savedFirstPosition : 0;
                            list.setSelectionFromTop(targetPosition, savedTopOffset);
                        }
                    }
                }, 100); // 짧은 지연 시간
            }
        } else {
            if (scrollHelper != null) {
                // The grid gets a single smooth scroll through scrollHelper, with no delayed
                // second pass.
                scrollHelper.smoothScrollTo(savedFirstPosition >= 0 ? savedFirstPosition : 0, savedTopOffset);
            }
        }
    }

    /**
     * 스크롤 스택에서 마지막 위치를 꺼내서
     * savedFirstPosition, savedTopOffset 값을 갱신합니다.
     */
    protected void popScrollPosition() {
        // An empty stack leaves both saved fields unchanged.
        if (!scrollStack.isEmpty()) {
            ScrollPosition pos = (ScrollPosition) scrollStack.pop();
            savedFirstPosition = pos.position;
            savedTopOffset = pos.top;
        }
    }

    /**
     * 지정된 지연 후 Runnable 을 실행하되,
     * 액티비티가 파괴되었다면 실행하지 않습니다.
     */
    protected void postDelayedIfAlive(final Runnable runnable, final long delayMillis) {
        // Checked both when posting and again when the delay ends, because the activity can be
        // destroyed in between.
        if (!ActivityUtil.isActivityDestroyed(this)) {
            handler.postDelayed(() -> {
                if (!ActivityUtil.isActivityDestroyed(this)) {
                    runnable.run();
                }
            }, delayMillis);
        }
    }

    /**
     * 화면 회전 등으로 설정이 변경될 때
     * 현재 스크롤 위치를 저장하고, 새로운 레이아웃에 다시 적용합니다.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Reads the current position from the view and applies it straight back after the change.
        // Unlike saveScrollPosition, the grid branch here uses getTop and requires scrollHelper to
        // be non-null.
        if (viewMode == 0) {
            if (listView != null) {
                savedFirstPosition = listView.getFirstVisiblePosition();
                View firstChild = listView.getChildAt(0);
                savedTopOffset = firstChild != null ? firstChild.getTop() : 0;
                listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
            }
        } else {
            if (gridView != null && scrollHelper != null) {
                savedFirstPosition = gridView.getFirstVisiblePosition();
                View firstChild = gridView.getChildAt(0);
                savedTopOffset = firstChild != null ? firstChild.getTop() : 0;
                scrollHelper.smoothScrollTo(savedFirstPosition, savedTopOffset);
            }
        }
    }

    /**
     * 액티비티 종료 시 Handler 에 걸린 예약 Runnable 을 모두 취소합니다.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null); // 액티비티 종료 시 Handler 콜백 제거
    }

    /**
     * 기본 위치(-1, 0)로 리셋
     */
    /**
     * The tab actions that the host (ScrollableTabActivity) hands to the browser it embeds:
     * 13 multi-select, 14 refresh, 15 sort, 17 create folder.
     */
    public abstract boolean toggleMultiSelect();

    public abstract void reloadAfterChange();

    public abstract void loadFolderInfo();

    public abstract void showCreateFolderDialog();

    protected void resetScrollPosition() {
        // -1 marks that no position is saved; restoreScrollPosition turns it into index 0.
        savedFirstPosition = -1;
        savedTopOffset = 0;
    }

}
