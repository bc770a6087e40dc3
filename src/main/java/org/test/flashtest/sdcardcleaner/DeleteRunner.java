/*
 * Runs after the delete job and, unless its result is null, rebuilds the duplicate groups in the
 * background. It removes the deleted paths from copies of the activity's group map and list and
 * drops groups left with one child or none. The rebuilt SearchResult is then passed to
 * DeleteResultListener on the task's result path.
 */
package org.test.flashtest.sdcardcleaner;

import callback.ResultCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import model.FileItem;

import org.test.flashtest.sdcardcleaner.task.SearchDuplicateFileAsyncTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.async.AsyncTaskWithProgress;

/// 삭제 작업 후 백그라운드에서 삭제된 파일을 목록에서 제거하고, 결과는 [DeleteResultListener] 로 전달한다.
class DeleteRunner extends ResultCallback {
	private static final String TAG = "FindDuplicateFileActivity";

	final DeleteConfirmCallback callback;
	DeleteRunner(DeleteConfirmCallback callback) {
		this.callback = callback;
	}

	/// runDeleteTask — 결과가 있으면 AsyncTaskWithProgress 로 목록 정리를 진행.
	public void runDeleteTask(Boolean confirmed) {
		// Only a null result stops here; both true and false go on to rebuild the list.
		if (confirmed == null) {
			return;
		}

		final FindDuplicateFileActivity activity = this.callback.activity;
		final ArrayList files = this.callback.files;

		new AsyncTaskWithProgress<>(activity, () -> {
			LogUtil.d(TAG, "=== 비동기 작업 시작 ===");

			// 데이터 복사 (each group's child list too: the on-screen adapter keeps reading the originals)
			HashMap mapCopy = new HashMap(DeleteRunner.this.callback.activity.duplicateMap);
			for (Map.Entry<FileItem, ArrayList> entry : (Iterable<Map.Entry<FileItem, ArrayList>>) mapCopy.entrySet()) {
				entry.setValue(new ArrayList(entry.getValue()));
			}
			ArrayList mapList = new ArrayList(DeleteRunner.this.callback.activity.duplicateList);
			LogUtil.d(TAG, "복사 완료 - mapCopy size: " + mapCopy.size() + ", mapList size: " + mapList.size());

			LogUtil.d(TAG, "삭제할 파일 개수: " + files.size());

			// files 리스트에서 삭제된 파일들을 제거
			int deletedCount = 0;
			int remainingCount = 0;
			for (ArrayList duplicates : (Collection<ArrayList>) mapCopy.values()) {
				for (int i = 0; i < duplicates.size(); i++) {
					FileItem item = (SearchDuplicateFileAsyncTask.DuplicateItem) duplicates.get(i);
					// Each listed path removes at most one child, because a match also removes the
					// path from files. The index steps back after a removal so the next child is
					// not skipped. Example: children p1, p2, p3 with files holding p2 leave p1 and
					// p3, with deletedCount 1 and remainingCount 2.
					if (files.contains(item.getPath())) {
						LogUtil.d(TAG, "리스트에서 제거: " + item.getName());
						duplicates.remove(i);
						files.remove(item.getPath());
						deletedCount++;
						i--; // 인덱스 조정
					} else {
						remainingCount++;
					}
				}
			}
			LogUtil.d(TAG, "삭제 처리 완료 - 제거된 항목: " + deletedCount + ", 남은 파일: " + remainingCount);

			// 자식이 하나 이하인 그룹 제거
			int emptyGroupCount = 0;
			try {
				Iterator<Map.Entry<FileItem, ArrayList>> itr = mapCopy.entrySet().iterator();
				while (itr.hasNext()) {
					Map.Entry<FileItem, ArrayList> entry = itr.next();
					ArrayList children = entry.getValue();
					// A group with one child or none is no longer a duplicate set, so it leaves
					// the map, its lone file the total and, matched by equals on its key, the list.
					if (children.size() <= 1) {
						LogUtil.d(TAG, "그룹 제거 (자식 항목 " + children.size() + "개): " + entry.getKey().getName());
						itr.remove();
						emptyGroupCount++;
						remainingCount -= children.size();
						// mapList에서도 제거
						for (int i = 0; i < mapList.size(); i++) {
							if (((FileItem) mapList.get(i)).equals(entry.getKey())) {
								mapList.remove(i);
								break;
							}
						}
					}
				}
			} catch (Exception e) {
				LogUtil.e(TAG, "그룹 제거 중 오류", e);
			}
			LogUtil.d(TAG, "그룹 정리 완료 - 제거된 그룹: " + emptyGroupCount);

			LogUtil.d(TAG, "최종 결과 - mapCopy size: " + mapCopy.size() + ", mapList size: " + mapList.size() + ", totalFileCount: " + remainingCount);

			// SearchResult is an inner class of the activity, hence the activity.new form.
			FindDuplicateFileActivity.SearchResult result = activity.new SearchResult(mapCopy, mapList, remainingCount);

			LogUtil.d(TAG, "=== 비동기 작업 완료 ===");
			return result;
		},
				// 결과 핸들러
				new DeleteResultListener(this),
				"\u23f3 Processing...").execute();
	}

	@Override
	public void run(Object confirmed) {
		runDeleteTask((Boolean) confirmed);
	}

}
