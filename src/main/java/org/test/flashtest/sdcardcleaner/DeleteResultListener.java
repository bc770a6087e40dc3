/*
 * Receives the SearchResult that DeleteRunner builds after a deletion and installs it in the
 * activity on the result path of AsyncTaskWithProgress. It saves the list's scroll position, swaps
 * the activity's collection fields for the new ones and forces an adapter refresh. It then
 * restores the position a moment later and ends selection mode.
 */
package org.test.flashtest.sdcardcleaner;

import android.view.View;
import android.view.ViewGroup;

import org.test.flashtest.util.ActivityUtil;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.async.AsyncTaskWithProgress;

/// [DeleteResultListener] — AsyncTaskWithProgress 결과 콜백. 삭제 후 정리된 목록으로 교체하고 UI 에 반영한다.
class DeleteResultListener implements AsyncTaskWithProgress.OnResultListener {
	private static final String TAG = "FindDuplicateFileActivity";

	final DeleteRunner runner;

	DeleteResultListener(DeleteRunner runner) {
		this.runner = runner;
	}

	/// showResult — 삭제 완료 후 UI 업데이트.
	public void showResult(FindDuplicateFileActivity.SearchResult result) {
		LogUtil.d(TAG, "=== onResult 시작 ===");

		// A destroyed activity gets nothing; its fields and views are left as they are.
		if (ActivityUtil.isActivityDestroyed(this.runner.callback.activity)) {
			LogUtil.w(TAG, "Activity가 종료되어 결과 처리 중단");
			return;
		}

		LogUtil.d(TAG, "결과 데이터 - duplicateMap: " + result.duplicateMap.size() + ", duplicateList: " + result.duplicateList.size() + ", totalFileCount: " + result.totalFileCount);

		// 현재 스크롤 위치 저장
		final int scrollPos = this.runner.callback.activity.listView.getFirstVisiblePosition();
		ViewGroup group = this.runner.callback.activity.listView;
		View firstChild = group.getChildAt(0);
		final int viewTop = firstChild == null ? 0 : firstChild.getTop();

		LogUtil.d(TAG, "스크롤 위치 저장 - scrollPos: " + scrollPos + ", viewTop: " + viewTop);

		// 데이터 교체
		LogUtil.d(TAG, "데이터 교체 시작 - 기존 mDuplicateMap: " + this.runner.callback.activity.duplicateMap.size() + ", 기존 mDuplicateList: " + this.runner.callback.activity.duplicateList.size());

		// The fields are replaced, not refilled. The adapter reads them on every call, so it sees
		// the new collections after the notify below.
		this.runner.callback.activity.duplicateMap = result.duplicateMap;
		this.runner.callback.activity.duplicateList = result.duplicateList;
		this.runner.callback.activity.totalFileCount = result.totalFileCount;

		LogUtil.d(TAG, "데이터 교체 완료 - 새 mDuplicateMap: " + this.runner.callback.activity.duplicateMap.size() + ", 새 mDuplicateList: " + this.runner.callback.activity.duplicateList.size() + ", mTotalFileCount: " + this.runner.callback.activity.totalFileCount);

		// 어댑터 업데이트
		LogUtil.d(TAG, "어댑터 업데이트 시작");
		this.runner.callback.activity.adapter.setNeedsRefresh(true);
		this.runner.callback.activity.adapter.notifyDataSetChanged();
		LogUtil.d(TAG, "어댑터 업데이트 완료");

		// 잠시 후 스크롤 위치 복원
		this.runner.callback.activity.listView.postDelayed(() -> {
			if (this.runner.callback.activity.isFinishing()) {
				LogUtil.w(TAG, "Activity가 종료되어 스크롤 복원 중단");
				return;
			}
			LogUtil.d(TAG, "스크롤 위치 복원 - scrollPos: " + scrollPos + ", viewTop: " + viewTop);
			this.runner.callback.activity.listView.setSelectionFromTop(scrollPos >= 0 ? scrollPos : 0, viewTop);
		}, 200);
		// 선택 모드 해제
		LogUtil.d(TAG, "선택 모드 해제");
		// Ends selection mode and clears every flag in the new data.
		this.runner.callback.activity.closeActionMode(true);
		LogUtil.d(TAG, "=== onResult 완료 ===");
	}

	/// onResult — 결과를 SearchResult 로 캐스팅 후 showResult 위임.
	@Override
	public void onResult(Object result) {
		showResult((FindDuplicateFileActivity.SearchResult) result);
	}

	/// onError — Throwable 기준 로깅.
	@Override
	public void onError(Throwable error) {
		// Failures are only logged; the activity keeps its previous lists.
		LogUtil.e(TAG, "=== 비동기 작업 오류 발생 ===", error);
	}

}
