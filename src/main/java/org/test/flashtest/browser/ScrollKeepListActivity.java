/*
 * List-only base activity that keeps a stack of ScrollPosition entries, each also carrying a
 * selection index. saveScrollPosition and onConfigurationChanged read the first visible index and
 * top offset, pushScrollPosition stacks them together with a selection, and popScrollPosition
 * restores all three fields. restoreScrollPosition applies the index and offset immediately and
 * again after 100 ms. A subclass must assign listView and scrollStack before these methods run,
 * and swipeRefresh before stopRefreshing.
 */
package org.test.flashtest.browser;

import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.Stack;

import settings.ScrollPosition;

import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;

public abstract class ScrollKeepListActivity extends GalaxyMenuAppCompatActivity {

    protected ListView listView;
    protected Stack scrollStack;
    protected int savedFirstPosition = 0;
    protected int savedTopOffset = 0;
    /**
     * -1 means no selection. It changes only through popScrollPosition and resetScrollPosition,
     * and no method here applies it to the list.
     */
    public int savedSelection = -1;
    protected SwipeRefreshLayout swipeRefresh;
    protected Rect tempRect = new Rect();

    /**
     * 현재 스크롤 위치를 저장합니다.
     */
    public void saveScrollPosition() {
        savedFirstPosition = listView.getFirstVisiblePosition();
        View firstChild = listView.getChildAt(0);
        savedTopOffset = (firstChild != null) ? firstChild.getTop() : 0;
    }

    /**
     * 현재 스크롤 위치를 저장용 스택(Stack)에 추가합니다.
     *
     * @param selection 함께 저장할 선택 위치
     */
    protected void pushScrollPosition(int selection) {
        int first = listView.getFirstVisiblePosition();
        View firstChild = listView.getChildAt(0);
        int top = (firstChild != null) ? firstChild.getTop() : 0;
        scrollStack.push(new ScrollPosition(first, top, selection));
    }

    /**
     * 저장된 savedFirstPosition, savedTopOffset 을 기반으로
     * 실제 리스트 뷰를 해당 위치로 스크롤합니다.
     */
    protected void restoreScrollPosition(Boolean skipRestore) {
        // 저장된 위치로 바로 설정
        listView.setSelectionFromTop(savedFirstPosition >= 0 ? savedFirstPosition : 0, savedTopOffset);

        // 추가 안전장치: 약간의 지연 후 한 번 더 설정
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the fields again when it runs, so a pop or reset during the 100 ms window
                // changes what is applied.
                if (!isFinishing() && !skipRestore) {
                    listView.setSelectionFromTop(savedFirstPosition >= 0 ? savedFirstPosition : 0, savedTopOffset);
                }
            }
        }, 100);
    }

    /**
     * 스크롤 스택에서 마지막 위치를 꺼내서
     * savedFirstPosition, savedTopOffset, savedSelection 값을 갱신합니다.
     */
    protected void popScrollPosition() {
        // An empty stack leaves all three fields unchanged.
        if (!scrollStack.isEmpty()) {
            ScrollPosition pos = (ScrollPosition) scrollStack.pop();
            savedFirstPosition = pos.position;
            savedTopOffset = pos.top;
            savedSelection = pos.selection;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Captures the position and immediately reapplies it after the configuration change.
        savedFirstPosition = listView.getFirstVisiblePosition();
        View firstChild2 = listView.getChildAt(0);
        savedTopOffset = (firstChild2 != null) ? firstChild2.getTop() : 0;
        listView.setSelectionFromTop(savedFirstPosition, savedTopOffset);
    }

    /**
     * SwipeRefreshLayout의 새로고침 표시를 멈춥니다.
     */
    protected void stopRefreshing() {
        // Posted to the UI thread so that it can be called from a worker thread. The finishing and
        // isRefreshing checks make repeated calls do nothing.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing() && swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false); // 새로고침 표시 멈춤
                }
            }
        });
    }

    /**
     * 기본 위치(-1, 0)로 리셋
     */
    protected void resetScrollPosition() {
        savedFirstPosition = -1;
        savedTopOffset = 0;
        savedSelection = -1;
    }


}
