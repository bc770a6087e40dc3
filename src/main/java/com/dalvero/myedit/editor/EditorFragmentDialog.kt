/*
 * Shows a dialog for reopening the current session's original file with an encoding the user
 * picks. It returns without showing anything when there is no session, the session is untitled, or
 * the fragment has no context. A spinner shows the encoding captions and starts on the session's
 * current encoding. OK passes the matching encoding value to reloadFromOriginal.
 */
package com.dalvero.myedit.editor

import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalvero.myedit.R

/**
 * EditorFragment 다이얼로그 관련 확장 함수
 */

/**
 * 다이얼로그 관련 확장 함수들
 */

/**
 * 인코딩을 변경하여 파일 다시 열기
 */
fun EditorFragment.showReloadDialog() {
    val session = currentSession ?: return
    if (session.isUntitledDocument) return // 제목없음 세션이면 다시 읽기 불가
    val ctx = context ?: return

    val dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_reload_file, null)
    val tvFilePath = dialogView.findViewById<TextView>(R.id.tv_file_path)
    val spinnerEncoding = dialogView.findViewById<Spinner>(R.id.spinner_encoding)

    // 파일 경로 표시
    tvFilePath.text = session.originalPath
    
    // 인코딩 목록 (배열 리소스)
    val encodingCaptions = ctx.resources.getStringArray(R.array.encoding_captions)
    // Captions and values are parallel arrays. The spinner's position, taken from captions, is
    // used as an index into values.
    val encodingValues = ctx.resources.getStringArray(R.array.encoding_values)
    val adapter = ArrayAdapter(
        ctx,
        android.R.layout.simple_spinner_item,
        encodingCaptions
    )
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    spinnerEncoding.adapter = adapter
    
    // 현재 세션에서 사용 중인 인코딩을 선택
    val currentEncodingIndex = encodingValues.indexOf(session.encoding).let { if (it < 0) 0 else it }
    spinnerEncoding.setSelection(currentEncodingIndex)

    AlertDialog.Builder(ctx)
        .setIcon(R.drawable.ic_warning_error)
        .setTitle(R.string.dialog_reload)
        .setView(dialogView)
        .setPositiveButton(android.R.string.ok) { _, _ ->
            val selectedEncoding = encodingValues[spinnerEncoding.selectedItemPosition]
            reloadFromOriginal(selectedEncoding)
        }
        .setNegativeButton(android.R.string.cancel, null)
        .show()
}
