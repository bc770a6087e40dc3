/*
 * Receives the two answers of the delete dialog. A true confirmation with a non-empty path list
 * starts the delete job in CmdProgressDialog, handing it a DeleteRunner that receives the job's
 * result through its run method.
 */
package org.test.flashtest.sdcardcleaner;

import callback.PairCallback;

import java.util.ArrayList;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.CmdProgressDialog;

/// 삭제 확인 결과를 받아 CmdProgressDialog 로 파일 삭제를 수행한다.
class DeleteConfirmCallback extends PairCallback {

	final FindDuplicateFileActivity activity;
	final ArrayList files;
	DeleteConfirmCallback(FindDuplicateFileActivity activity, ArrayList files) {
		this.activity = activity;
		this.files = files;
	}

	@Override
	public void onResult(Object confirmed, Object backgroundRequested) {
		onConfirmed((Boolean) confirmed, (Boolean) backgroundRequested);
	}

	/// onConfirmed — 사용자 승인 시 CmdProgressDialog 를 열어 삭제 수행.
	public void onConfirmed(Boolean confirmed, Boolean backgroundRequested) {
		// A null or false confirmation does nothing, and an empty path list starts no job.
		if (confirmed != null && confirmed) {
			if (this.files.size() == 0) {
				return;
			}
			CmdProgressDialog.start(this.activity, 3, this.activity.getString(R.string.delete_job), "", this.files, new DeleteRunner(this));
		}
	}

}
