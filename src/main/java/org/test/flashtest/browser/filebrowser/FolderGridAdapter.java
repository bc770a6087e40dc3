/*
 * Grid adapter for one folder of the file browser. The constructor checks that the folder exists
 * and is a directory. It then adds a ".." entry unless the folder is the activity's browseRoot,
 * and starts a ReadFileList task that fills items. getCount sends one notification whenever the
 * shared data-changed flag has been raised. getView reuses row holders and fills item details
 * lazily. It then chooses the background, the icon source, the new marker and the multi-select
 * overlay for each row. selectAll and deselectAll set every item's loading flag and refresh the
 * activity's count.
 */
package org.test.flashtest.browser.filebrowser;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import holder.ItemViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.filelist.FileItem;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.FileBrowserActivity;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.LogUtil;

// 그리드 어댑터 클래스 정의
public class FolderGridAdapter extends FolderAdapter {
    /**
     * Kept separately because the base class's activity reference is private.
     */
    private final FileBrowserActivity activity; // 파일 브라우저 액티비티 참조

    // 생성자: 액티비티, 현재 디렉토리, 선택된 파일 등 초기화
    public FolderGridAdapter(FileBrowserActivity activity, File currentDir, File selectedFile, boolean isRefresh) {
        super(activity); // 부모 클래스 생성자 호출
        this.activity = activity; // 액티비티 초기화
        // targetIsFile stays false when no selected file is given.
        if (selectedFile != null) {
            targetIsFile = selectedFile.isFile(); // 선택된 파일이 파일인지 여부 설정
        }
        cancelled = false; // 취소 여부 초기화
        items = new ArrayList(150); // 파일 아이템 리스트 초기화
        visibleItems = new ArrayList(150); // 가시적인 파일 아이템 초기화

        // 디렉토리 보기 로그 출력
        LogUtil.v("FileBrowserActivity", "showDirectory( " + currentDir + " )");
        this.currentDir = currentDir; // 현재 디렉토리 설정
        this.selectedFile = selectedFile; // 선택된 파일 설정

        // 디렉토리가 존재하지 않으면 로그 출력 후 반환
        if (!currentDir.exists()) {
            LogUtil.w("FileBrowserActivity", "Attepted traversing to non-existing path: " + currentDir);
            return;
        }

        // 디렉토리인지 아닌지 확인
        if (!this.currentDir.isDirectory()) {
            LogUtil.w("FileBrowserActivity", "Attempted traversing to non-directory path: " + currentDir);
            return;
        }

        // 루트 파일 디렉토리가 아닌 경우 상위 디렉토리 아이템 추가
        if (!activity.browseRoot.equals(this.currentDir)) {
            // checked is true so getView never calls fillItemfoForViewing on this row; isNew is
            // true so updateNewMark never marks it.
            FileItem dotdotItem = new FileItem(this.currentDir.getParentFile(), 2, 0, true, "..");
            dotdotItem.checked = true; // 체크 설정
            dotdotItem.isNew = true; // 새 아이템으로 설정
            items.add(dotdotItem); // 아이템 리스트에 추가
        }

        // 새로운 파일 리스트 작업 시작
        listTask = new ReadFileList(activity, activity.gridView, this, false, isRefresh);
        listTask.startTask(new Void[]{null}); // 작업 시작
    }

    @Override
    public int getCount() {
        // 데이터 변경된 경우에만 데이터셋 변경 알림
        if (dataChanged.get()) {
            dataChanged.set(false); // 데이터 변경 상태 초기화
            notifyDataSetChanged(); // 데이터셋 변경 알림
        }
        return items.size(); // 아이템 개수 반환
    }

    @Override
    public Object getItem(int position) {
        // ArrayList가 null이거나 위치가 범위를 벗어난 경우 null 반환
        if (items == null || items.size() <= position || position < 0) {
            return null;
        }
        return items.get(position); // 해당 위치의 아이템 반환
    }

    @Override
    public long getItemId(int position) {
        return position; // 아이템 ID는 위치와 동일
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout relativeLayout; // 레이아웃 변수 선언
        ItemViewHolder itemViewHolder; // 뷰 홀더 변수 선언

        // A new row is inflated and its holder stored as the tag; a recycled row reuses that
        // holder.
        if (convertView == null) {
            // convertView가 null일 경우 새로운 레이아웃 인플레이트
            if (activity.isHiddenShown) {
                relativeLayout = (RelativeLayout) activity.layoutInflater.inflate(R.layout.file_browser_grid_item_light, parent, false);
            } else {
                relativeLayout = (RelativeLayout) activity.layoutInflater.inflate(R.layout.file_browser_grid_item, parent, false);
            }

            // 뷰 홀더 초기화 및 레이아웃 요소 설정
            itemViewHolder = new ItemViewHolder();
            itemViewHolder.root = relativeLayout; // 루트 설정
            itemViewHolder.icon = (ImageView) relativeLayout.findViewById(R.id.folderIcon); // 아이콘 설정
            itemViewHolder.name = (TextView) relativeLayout.findViewById(R.id.folderName); // 파일 이름 설정
            itemViewHolder.check = (ImageView) relativeLayout.findViewById(R.id.file_selchk); // 체크박스 설정
            itemViewHolder.newMark = (ImageView) relativeLayout.findViewById(R.id.newMarkIv); // 새 아이템 마크 설정
            relativeLayout.setTag(itemViewHolder); // 뷰 홀더 태그 설정
        } else {
            // convertView가 null이 아닐 경우 기존 뷰 홀더 재사용
            relativeLayout = (RelativeLayout) convertView;
            itemViewHolder = (ItemViewHolder) relativeLayout.getTag();
        }

        FileItem item = (FileItem) getItem(position); // 현재 위치의 아이템 가져오기
        if (item == null) {
            return relativeLayout; // 아이템이 null인 경우 반환
        }

        item.orderIndex = position; // 아이템의 순서 설정

        // 아이템이 체크되지 않은 경우 정보 채우기
        if (!item.checked) {
            // Items are filled in only while checked is false, on their first display.
            FileUtil.fillItemfoForViewing(activity, item, false, activity.cachedPrefMode);
        }

        // 아이템의 배경 색상 설정
        if (item.marked) {
            // 검색 일치 아이템의 색상 설정
            relativeLayout.setBackgroundColor(selectedColor);
        } else if (item.cancelled) {
            // 취소된 아이템의 색상 설정
            if (activity.isHiddenShown) {
                relativeLayout.setBackgroundColor(Color.LTGRAY);
            } else {
                relativeLayout.setBackgroundColor(Color.GRAY);
            }
        } else if (relativeLayout.getBackground() != null) {
            // 기본 배경 색상 설정
            relativeLayout.setBackgroundDrawable(null);
        }

        // 파일 이름 설정 및 아이콘 태그 설정
        itemViewHolder.name.setText(item.displayName);
        // The position is stored both as the plain tag and under the thumbImageUniversalLoader
        // key.
        itemViewHolder.icon.setTag(position);
        itemViewHolder.icon.setTag(R.id.thumbImageUniversalLoader, position);

        // 아이템 유형에 따른 아이콘 설정
        if (item.depth == 1) { // 파일 아이템
            activity.thumbNail.setImageDrawable(itemViewHolder.icon, item.itemCount); // 파일 아이콘 설정
            // Keeps bits 4–7. Examples: 21 (0x15) gives 16, 16 gives 16, and 35 (0x23) gives 32,
            // which none of the category branches handles.
            int category = item.itemCount & 0xf0; // 상위 비트로 파일 분류 구분
            if (category == 16) {
                if (item.thumbnail != null) {
                    itemViewHolder.icon.setImageBitmap(item.thumbnail);
                } else if (item.itemCount != 21 && (item.itemCount != 16 || item.file.length() <= (1 * 1024 * 1024))) {
                    // 유형 21은 제외하고, 유형 16은 1MB 이하인 경우만 썸네일 로드
                    Uri uri = Uri.fromFile(item.file);
                    activity.controller.displayImage(uri.toString(), itemViewHolder.icon, activity.displayOptions, position, null);
                }
            } else if (category == 48) {
                if (item.thumbnail != null) {
                    itemViewHolder.icon.setImageBitmap(item.thumbnail);
                } else {
                    Uri uri = Uri.fromFile(item.file);
                    activity.controller.displayAudioThumb(uri.toString(), itemViewHolder.icon, activity.secondaryIconLoader, position, null);
                }
            } else if (category == 64) {
                // With no primaryIconLoader, the base icon set above is left in place.
                if (activity.primaryIconLoader != null) {
                    Uri uri = Uri.fromFile(item.file);
                    activity.controller.displayVideoThumb(uri.toString(), itemViewHolder.icon, activity.primaryIconLoader, position, null);
                }
            } else if (item.itemCount == 35) {
                if (item.drawable != null) {
                    itemViewHolder.icon.setImageDrawable(item.drawable);
                } else {
                    activity.controller.displayApkIcon(null, activity.getPackageManager(), item.path, itemViewHolder.icon, activity.displayOptions, position, null);
                }
            }
        } else if (item.depth == 2) { // 디렉토리 아이템
            itemViewHolder.icon.setImageDrawable(activity.thumbNail.mFolderDrawable); // 폴더 아이콘 설정
            // 플래그가 설정된 폴더인 경우 이름 색상 변경
            if (item.failed) {
                // The name set above is replaced by a copy colored over its full length, with
                // activity.pendingCount as the color.
                SpannableString s = new SpannableString(item.displayName);
                s.setSpan(new ForegroundColorSpan(activity.pendingCount), 0, item.displayName.length(), 0);
                itemViewHolder.name.setText(s);
            }
        } else { // 알 수 없는 아이템 유형
            itemViewHolder.icon.setImageDrawable(activity.thumbNail.mUnknownDrawable); // 기본 아이콘 설정
        }

        // 새 아이템 마크 업데이트
        if (FileBrowserActivity.isScopedStorage) {
            updateNewMark(itemViewHolder.newMark, item);
        }

        // 다중 선택 모드 처리
        if (activity.multiSelectMode) {
            if (item.loading) { // 선택된 아이템인 경우
                itemViewHolder.check.setVisibility(View.VISIBLE);
                int semiColor = ContextCompat.getColor(activity, R.color.file_selected_overlay);
                itemViewHolder.root.setForeground(new ColorDrawable(semiColor));
            } else {
                itemViewHolder.check.setVisibility(View.INVISIBLE);
                itemViewHolder.root.setForeground(null);
            }
        } else {
            itemViewHolder.check.setVisibility(View.INVISIBLE);
            itemViewHolder.root.setForeground(null);
        }

        return relativeLayout; // 최종 뷰 반환
    }

    // 모든 아이템 선택 메소드
    public void selectAll() {
        // 루프를 통해 모든 아이템을 관리합니다.
        Iterator iterator = items.iterator();
        // The ".." row is skipped, so it never becomes selected.
        while (iterator.hasNext()) {
            FileItem fileItem = (FileItem) iterator.next(); // 현재 아이템 가져오기
            // 상위 폴더 항목("..")을 제외하고 선택합니다.
            if (fileItem.depth == 2 && fileItem.rawName.equals("..")) {
                continue; // 선택하지 않음
            }
            fileItem.loading = true; // 아이템 선택
        }
        activity.updateCountDisplay(); // 선택된 아이템 수 업데이트
    }

    // 모든 아이템 선택 해제 메소드
    public void deselectAll() {
        // 루프를 통해 모든 아이템을 관리합니다.
        Iterator iterator = items.iterator();
        // Unlike selectAll, this clears every item, including "..".
        while (iterator.hasNext()) {
            FileItem fileItem = (FileItem) iterator.next(); // 현재 아이템 가져오기
            fileItem.loading = false; // 선택 해제
        }
        activity.updateCountDisplay(); // 선택된 아이템 수 업데이트
    }
}
