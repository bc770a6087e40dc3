/*
 * Shows the device's gallery pictures so the user can build a GIF from them: GIF files go into a
 * horizontal list and all other pictures into a grid. LoadImagesTask reads the MediaStore in the
 * background and hands the rows to the two adapters on the UI thread. Picks in the grid are kept
 * in order in selectedImages, which both the activity and ImageGridAdapter change. Once two or
 * more are picked, the make button sends their ids and paths to GifEditActivity with request code
 * 10. onActivityResult then puts the GIF that comes back at the head of the list and clears the
 * picks.
 */
package dranoto.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import ca.UriPathResolver;

import com.devsmart.android.ui.HorizontalListView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyActivity;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ToastUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import imageloader.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

public class GifChooserActivity extends MyActivity {
	private final String className = getClass().getCanonicalName();

	/** 이미지 선택 최대 개수 */
	private final int maxSelectCount = 10;
	/** 한줄의 이미지 수 */
	private final int columnCount = 3;
	private final int gifGridColumns = 2;
	private final int maxSelectedGifs = 10;
	/** 선택된 gif id 최대 개수 */
	private final int maxGifCount = 30;

	private int cellWidth = 0;

	// View 변수들
	private ImageButton backButton;
	private Button doneButton;

	private TextView titleView;

	/** GIF container */
	private ViewGroup gifContainer;

	/** GIF 목록을 담을 listView */
	private HorizontalListView gifListView;
	/** gif가 없음을 표시하는 view */
	private ViewGroup noGifView;

	private GridView imageGridView;
	private ViewGroup noImageView;

	private TextView commentView;
	private ViewGroup buttonContainer;
	private Button dranoToButton, resetButton;

	/** gif 목록 adapter */
	private GifListAdapter gifAdapter;
	/** 이미지 선택을 위한 adapter */
	private ImageGridAdapter imageAdapter;

	/**
	 * Ids of GIFs already chosen, seeded from the "selected_gifs" extra; new GIFs are added up to
	 * maxGifCount, and whether it is empty decides the done button state.
	 */
	private ArrayList<String> selectedGifIds = new ArrayList<String>();
	/**
	 * Ordered picks from the grid: the badge number of an item and its place in the lists sent to
	 * GifEditActivity both come from its index here.
	 */
	private ArrayList<ImageItem> selectedImages = new ArrayList<ImageItem>();

	// 스레드 처리차
	private LoadImagesTask loadTask;

	// 그림 로딩을 위한 변수들
	private DisplayImageOptions displayOptions;
	/**
	 * Placeholder shown in a cell while its real picture loads, so a recycled cell never keeps the
	 * previous row's picture.
	 */
	private BitmapDrawable errorDrawable;
	/**
	 * Square target size for decoding, taken from the cell-width dimension; both adapters pass it
	 * with displayOptions to the image loader.
	 */
	private ImageSize imageSize;

	@Override
	protected void onCreate(Bundle icicle) {
		// A window feature has to be requested before any content is set, so this stays ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(icicle);

		setContentView(R.layout.activity_gif_chooser);

		setTitle(R.string.mgif_gif_title);

		final Intent intent = getIntent();
		if (intent != null) {
			// A missing extra leaves null, so it is swapped for an empty list and later size
			// checks and add calls need no null test.
			selectedGifIds = intent.getStringArrayListExtra("selected_gifs");
			if (selectedGifIds == null) {
				selectedGifIds = new ArrayList<String>();
			}
		}

		// Width of one of three columns after 4 dp of spacing: on a 1080 px screen where 4 dp is
		// 12 px this gives (1080 - 12) / 3 = 356.
		cellWidth = ((int) ScreenUtil.getScreenWidth(this) - ((int) ScreenUtil.convertDpToPixel(4.0F))) / 3;

		backButton = (ImageButton) findViewById(R.id.btn_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		backButton.setVisibility(View.INVISIBLE);
		doneButton = (Button) findViewById(R.id.btn_done);
		doneButton.setVisibility(View.GONE);

		titleView = (TextView) findViewById(R.id.titleTv);
		titleView.setText(R.string.mgif_gif_title);

		gifContainer = (ViewGroup) findViewById(R.id.vg_gif);

		gifListView = (HorizontalListView) findViewById(R.id.rv_gif);
		noGifView = (ViewGroup) findViewById(R.id.vg_no_gif);

		imageGridView = (GridView) findViewById(R.id.rv_image);
		noImageView = (ViewGroup) findViewById(R.id.vg_no_image);

		commentView = (TextView) findViewById(R.id.tv_comment);
		buttonContainer = (ViewGroup) findViewById(R.id.vg_btn);

		dranoToButton = (Button) findViewById(R.id.btn_make_gif);
		resetButton = (Button) findViewById(R.id.btn_reset_gif);

		dranoToButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startDranoTo();
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reset drops every pick; updateSelectionView then goes back to the hint text, and
				// the redraw removes the number badges.
				selectedImages.clear();

				updateSelectionView();
				imageAdapter.notifyDataSetChanged();
			}
		});

		// The GIF adapter must exist before loadImages, because the loader's UI step fills both
		// adapters.
		setupGifList();

		// 사진들 표시할 영역을 위해 grid adapter 설정
		imageAdapter = new ImageGridAdapter();
		imageGridView.setAdapter(imageAdapter);

		/** 선택된 gif 유무에 따라 done 버튼 활성화 상태 갱신 */
		updateDoneButton();

		// 선택 상태에 따라 comment 또는 button들을 표시
		updateSelectionView();

		// 사진들을 갤러리 DB에서 읽어들인다
		loadImages();

		// 그림 표시를 위한 초기화
		final Resources res = getResources();
		errorDrawable = (BitmapDrawable) ResourcesCompat.getDrawable(res, R.drawable.gif_image_error, null);

		displayOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.gif_image_error).showImageOnFail(R.drawable.gif_image_error).cacheInMemory().cacheOnDisk(true).build();
		final int cellSize = (int) getResources().getDimension(R.dimen.mgif_image_cell_width);
		imageSize = new ImageSize(cellSize, cellSize);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 10 is the request code startDranoTo uses, so only replies from GifEditActivity are
		// handled here.
		if (requestCode == 10) {
			// gif edit 창에서 내용 결과 받음

			if (resultCode == Activity.RESULT_OK && resultCode == Activity.RESULT_OK && data != null) {

				if (gifAdapter != null) {
					final String gifImagePath = data.getStringExtra("image_path");
					final String gifImageId = data.getStringExtra("image_id");
					final ArrayList<String> ids = data.getStringArrayListExtra("selected_image_ids");
					if (StringUtils.isNotNull(gifImageId) && StringUtils.isNotNull(gifImagePath)) {

						// The returned file is wrapped as a GIF item; its path feeds the
						// thumbnail, and its id goes to GifPictureActivity when tapped.
						final ImageItem item = new ImageItem(gifImageId, new File(gifImagePath), true);

						// Put at position 0 so the newest GIF comes first, the same newest-first
						// order the MediaStore query gives.
						gifAdapter.insertItem(0, item);

						/** 선택된 gif 갯수가 최대 개수보다 작다면 */
						if (maxGifCount > selectedGifIds.size()) {
							// At the cap of 30 the id is not recorded, but the item is still shown
							// in the list above.
							selectedGifIds.add(gifImageId);
						}

						// The picks that built this GIF are dropped, so the grid starts empty and
						// the buttons give way to the hint again.
						selectedImages.clear();
						/** 결과 화면을 위해 선택된 것들은 모두 clear한다 */
						updateSelectionView();
						gifAdapter.notifyDataSetChanged();
						imageAdapter.notifyDataSetChanged();
						updateDoneButton();
						updateGifVisibility();
						updateImageVisibility();
					}

				}
			}

		}
	}

	/**
	 * done 버튼 활성화
	 * 
	 * 선택된 gif가 있는 경우에만 done 버튼 활성화한다
	 */
	private void updateDoneButton() {
		// Enabled only while at least one GIF id is recorded; the isEnabled checks avoid setting a
		// state that is already in place.
		if (selectedGifIds != null && selectedGifIds.size() > 0) {
			if (doneButton != null && !doneButton.isEnabled()) {
				doneButton.setEnabled(true);
			}
		} else {
			if (doneButton != null && doneButton.isEnabled()) {
				doneButton.setEnabled(false);
			}
		}
	}

	/**
	 * 선택된 이미지에 따라 화면에 comment 문자열 또는 button (gif 만들기/reset)을 표시한다
	 */
	private void updateSelectionView() {
		// Two is the least that can make an animation: with 0 or 1 picks the hint is shown, and
		// from 2 on the make and reset buttons replace it.
		if (selectedImages == null || selectedImages.size() < 2) {
			// 선택이 없거나 이미지가 1개만 있는 경우
			if (commentView.getVisibility() != View.VISIBLE) {
				commentView.setVisibility(View.VISIBLE);
			}
			if (buttonContainer.getVisibility() != View.GONE) {
				buttonContainer.setVisibility(View.GONE);
			}

		} else {
			if (commentView.getVisibility() != View.GONE) {
				commentView.setVisibility(View.GONE);
			}
			if (buttonContainer.getVisibility() != View.VISIBLE) {
				buttonContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * gif 만들기 시작
	 */
	private void startDranoTo() {

		// Builds two parallel lists in pick order, so ids.get(i) and thumbPaths.get(i) always
		// describe the same picture.
		if (selectedImages != null && selectedImages.size() > 0) {
			final ArrayList<String> ids = new ArrayList<String>();
			final ArrayList<String> thumbPaths = new ArrayList<String>();
			for (ImageItem item : selectedImages) {
				ids.add(item.id);

				if (item.file != null) {
					thumbPaths.add(item.file.getAbsolutePath());
				} else {
					// An empty string keeps the lists the same length when an item has no file, so
					// the indexes still line up.
					thumbPaths.add("");
				}
			}
			final Intent intent = new Intent(GifChooserActivity.this, GifEditActivity.class);
			intent.putExtra("image_ids", ids);
			intent.putExtra("image_thumb_urls", thumbPaths);

			startActivityForResult(intent, 10);
		}
	}

	/**
	 * 최근 gif를 표시하기 위해 listview를 설정한다
	 */
	private void setupGifList() {

		gifAdapter = new GifListAdapter();

		gifListView.setAdapter(gifAdapter);

		gifListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView< ? > parent, View view, int position, long id) {

				// getItem returns null for a position outside the list, which the next check
				// guards.
				final ImageItem item = (ImageItem) parent.getAdapter().getItem(position);
				if (item != null) {
					/** 사진이 있는지를 측정 */
					if (item.checkedState == null) {
						// The existence check runs once per item, here on the UI thread; its
						// result is cached in checkedState so later taps skip the path lookup.
						File previewImage = null;
						final Uri pickedImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
						final String strPath = UriPathResolver.getPath(GifChooserActivity.this, pickedImage);

						if (StringUtils.isNotNull(strPath)) {
							previewImage = new File(strPath);
							if (previewImage.exists()) {
								item.checkedState = new AtomicBoolean(true);
							} else {
								item.checkedState = new AtomicBoolean(false);
							}
						} else {
							item.checkedState = new AtomicBoolean(false);
						}
					}

					// By this point checkedState is always set, so the viewer opens only when the
					// file was found; a missing file makes the tap do nothing.
					if (item.checkedState == null || item.checkedState.get()) {
						final ArrayList<String> gifIds = new ArrayList<String>();
						gifIds.add(item.id);
						final Intent intent = new Intent(GifChooserActivity.this, GifPictureActivity.class);
						intent.putExtra("image_ids", gifIds);
						startActivity(intent);
					}
				}
			}
		});
	}

	/**
	 * 갤러리에서 이미지를 읽어들인다
	 */
	private void loadImages() {
		loadTask = new LoadImagesTask();
		loadTask.startTask(new Void[] { null });
	}

	/**
	 * Runs in order onPreExecute (progress dialog), doInBackground (queries, then a UI post that
	 * fills the adapters) and onPostExecute (dismisses the dialog); stopTask may cut in at any
	 * point, and every step checks isStopped first.
	 */
	private class LoadImagesTask extends CommonTask<Void, Void, Void> {

		boolean lowRamDevice = false;

		/**
		 * Filled only by the background queries, then read once inside the posted UI runnable;
		 * nothing else touches it.
		 */
		final ArrayList<ImageItem> loadedImages = new ArrayList<ImageItem>();
		ProgressDialog progressDialog;

		boolean stopped = false;

		/**
		 * constructor
		 */
		public LoadImagesTask() {

			// Decided once, when the task is built in loadImages, and it chooses between thumbnail
			// paths and full file paths for the whole load.
			final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

			/** low ram device는 썸네일 경로를 사용한다 */
			if (ActivityManagerCompat.isLowRamDevice(am)) {
				lowRamDevice = true;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (isStopped()) {
				return;
			}
			showProgressDialog();
		}

		/**
		 * 외부 요청에 의해 stop할 수 있다
		 */
		public void stopTask() {
			// The stopped flag makes this run once: a later call, from onDestroy or a second
			// cancel of the dialog, does nothing.
			if (!stopped) {
				stopped = true;
				dismissProgressDialog();

				// cancel(false) does not break into a running query; doInBackground sees it
				// through isStopped between its steps.
				this.cancel(false);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (isStopped()) {
				return null;
			}

			// On low-RAM devices the thumbnail map is built first so queryGifs can point items at
			// small thumbnail files, not full-size pictures.
			if (lowRamDevice == true) {

				/**
				 * low ram 인 경우에는 thumbnail 경로를 사용한다
				 */
				final HashMap<Long, String> thumbnailList = new HashMap<Long, String>();
				queryThumbnails(thumbnailList);

				if (isStopped()) {
					return null;
				}

				queryGifs(thumbnailList);
			} else {
				queryGifs(null);
			}
			if (isStopped()) {
				return null;
			}

			// Adapters and views may only be changed on the UI thread, so the sorting into GIF
			// list and grid is posted there: items whose MIME type was image/gif go to gifAdapter,
			// and the rest go to imageAdapter.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// 어댑터에 데이터 할당
					imageAdapter.clearItems();
					gifAdapter.clearItems();
					for (ImageItem item : loadedImages) {
						if (item.isGif) {
							gifAdapter.addItem(item);
						} else {
							imageAdapter.addItem(item);
						}
					}
					imageAdapter.notifyDataSetChanged();
					gifAdapter.notifyDataSetChanged();

					updateGifVisibility();
					updateImageVisibility();
				}
			});

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// Marks the task as finished either way, so a later stopTask call does nothing and
			// does not try to close the dialog again.
			if (isStopped()) {
				stopped = true;
				return;
			}

			stopped = true;
			dismissProgressDialog();
		}

		/**
		 * 프로그래스 dialog 표시
		 */
		private void showProgressDialog() {
			progressDialog = ProgressDialogX.createProgressDialog(GifChooserActivity.this);
			progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
			// A tap outside or the back key cancels the dialog, and onCancel turns that into
			// stopTask for a load still running.
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {

					if (isStopped()) {
						return; // 이미 종료된 경우에는 무시
					}
					stopTask();
				}
			});
		}

		/**
		 * 프로그래스 dialog 종료
		 */
		private void dismissProgressDialog() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		/**
		 * 현재 thread가 종료상태인지를 반환한다(stopped 또는 cancelled)
		 */
		private boolean isStopped() {
			// Also counts the activity finishing as stopped, so no results are posted to a screen
			// that is going away.
			if (stopped || isCancelled() || GifChooserActivity.this.isFinishing()) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * 컨텐트 프로바이더로부터 이미지를 읽어들임(최신 것을 부터 역순으로 읽어들임)
		 * 
		 * @param thumbInfo 썸네일 파일 경로(높은 램의 단말에서는 null)
		 */
		private void queryGifs(HashMap<Long, String> thumbInfo) {

			final Uri sourceuri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			final String[] projection = { MediaStore.Images.Media._ID, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DATA };

			// Reads every picture, not just GIFs, newest first by DATE_ADDED; the MIME column
			// later decides which list each row goes to.
			final Cursor cursor = getContentResolver().query(sourceuri, projection, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");

			try {
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						long imageID;

						do {
							imageID = cursor.getLong(cursor.getColumnIndexOrThrow(projection[0]));

							File thumbImage = null;
							// A thumbnail is used only if the map has one and the file still
							// exists; otherwise file stays null and the adapters load by content
							// URI from the item id.
							if (thumbInfo != null) {
								final String strThumbPath = thumbInfo.get(imageID);
								if (StringUtils.isNotNull(strThumbPath)) {
									thumbImage = new File(strThumbPath);
									if (!thumbImage.exists()) {
										// 이 파일이 없다면 무시한다 -> 로딩시 오류가 될 수 있음
										thumbImage = null;
									}
								}
							} else {
								// Without a thumbnail map the picture's own file path from the
								// DATA column is used.
								final String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
								if (StringUtils.isNotNull(path)) {
									thumbImage = new File(path);
								}
							}

							// mime type이 image/gif인지로 gif 여부를 구분한다
							String mime_type = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]));
							if ("image/gif".equals(mime_type)) {
								final ImageItem galleryItem = new ImageItem(String.valueOf(imageID), thumbImage, true);
								loadedImages.add(galleryItem);
							} else {
								final ImageItem galleryItem = new ImageItem(String.valueOf(imageID), thumbImage, false);
								loadedImages.add(galleryItem);
							}
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception e) {
				// Any failure stops the loop, but rows read so far stay in loadedImages and are
				// still shown.
				LogUtil.e(e);
			} finally {
				// The cursor is closed on every path, including after an exception, and a failure
				// while closing is only logged.
				if (cursor != null && cursor.isClosed() == false) {
					try {
						cursor.close();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}
		}

		/**
		 * thumbnail 파일정보를 읽는다
		 * 
		 * @param map
		 */
		private void queryThumbnails(HashMap<Long, String> map) {

			Uri urimage = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

			String[] projection = { MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA };

			// The thumbnail table is read without a filter, so every thumbnail row is visited.
			Cursor cursor = getContentResolver().query(urimage, projection, null, null, null);

			try {
				if (cursor != null) {

					if (cursor.moveToFirst()) {

						do {
							long imageID = cursor.getLong(cursor.getColumnIndexOrThrow(projection[0]));
							String path = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]));
							File imagePath = new File(path);

							// Only thumbnails whose file exists are kept; if an image id appears
							// twice, the later row's path replaces the earlier one.
							if (imagePath.exists()) {
								map.put(imageID, path);
							}

						} while (cursor.moveToNext());
					}
				}
			} catch (Exception e) {
				LogUtil.e(e);
			} finally {
				if (cursor != null && cursor.isClosed() == false) {
					try {
						cursor.close();
					} catch (Exception e) {
						LogUtil.e(e);
					}
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		// Stops a load still running so it posts no results and closes its dialog before the
		// activity goes away.
		if (loadTask != null) {
			loadTask.stopTask();
		}

		super.onDestroy();
	}

	/**
	 * 최근 gif 목록을 표시하는 리스트 어댑터(Horizontal)
	 * 
	 */
	class GifListAdapter extends BaseAdapter implements View.OnClickListener {
		/** 항목을 가질 list */
		private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		/** viewtype */
		private final int viewType = 1;

		/**
		 * 지정한 위치에 항목을 삽입
		 * 
		 * @param position
		 * @param item
		 */
		public void insertItem(int position, ImageItem item) {
			// The GIF list's only insert at a position; it is used to put a newly made GIF at the
			// front.
			items.add(position, item);
		}

		public void addItem(ImageItem item) {
			items.add(item);
		}

		public void clearItems() {
			items.clear();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions give null, not an exception; the click listener relies on
			// this.
			if (position < 0 || position >= getCount()) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			// Every row uses the same layout, so one constant type is returned.
			return viewType;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final GifListHolder holder;

			View view = convertView;
			if (convertView == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gif_item_gallery_gif, parent, false);
				// holder pattern
				holder = new GifListHolder();

				holder.container = (ViewGroup) view.findViewById(R.id.vg_root);

				holder.photoView = (ImageView) view.findViewById(R.id.iv_photo);
				holder.countIconView = (ImageView) view.findViewById(R.id.iv_count);
				holder.countView = (TextView) view.findViewById(R.id.tv_count);
				view.setTag(holder);
			} else {
				holder = (GifListHolder) view.getTag();
			}

			final ImageItem item = (ImageItem) getItem(position);
			// The placeholder goes in first so a reused row does not flash the old picture while
			// the loader fetches the new one.
			holder.photoView.setImageDrawable(errorDrawable);

			// A known file is loaded through a file URI; with no file the MediaStore content URI
			// built from the item id is used.
			if (item.file != null) {
				final Uri imagePath = Uri.fromFile(item.file);

				ImageLoader.getInstance().displayImage(imagePath.toString(), holder.photoView, displayOptions, position, imageSize, null);
			} else {
				final Uri imagePath = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id);

				ImageLoader.getInstance().displayImage(imagePath.toString(), holder.photoView, displayOptions, position, imageSize, null);
			}

			return view;
		}

		class GifListHolder {
			ViewGroup container;
			ImageView photoView;
			ImageView countIconView;
			TextView countView;
		}

		@Override
		public void onClick(View v) {
			// Does the same existence check and viewer launch as the list's item click listener,
			// reading the item from the view tag under iv_photo.
			final int viewId = v.getId();
			if (viewId == R.id.iv_photo) {

				final Object tag = v.getTag(R.id.iv_photo);
				if (tag != null && tag instanceof ImageItem) {
					final ImageItem item = (ImageItem) tag;
					if (item.checkedState == null) {
						File previewImage = null;
						final Uri pickedImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
						final String strPath = UriPathResolver.getPath(GifChooserActivity.this, pickedImage);

						if (StringUtils.isNotNull(strPath)) {
							previewImage = new File(strPath);
							if (previewImage.exists()) {
								item.checkedState = new AtomicBoolean(true);
							} else {
								item.checkedState = new AtomicBoolean(false);
							}
						} else {
							item.checkedState = new AtomicBoolean(false);
						}
					}

					if (item.checkedState == null || item.checkedState.get()) {
						final ArrayList<String> gifIds = new ArrayList<String>();
						gifIds.add(item.id);
						final Intent intent = new Intent(GifChooserActivity.this, GifPictureActivity.class);
						intent.putExtra("image_ids", gifIds);
						startActivity(intent);
					}

				}
			}
		}

	}

	/**
	 * 이미지 그리드 리스트 어댑터
	 * 
	 */
	class ImageGridAdapter extends BaseAdapter implements View.OnClickListener {
		/** 항목을 가질 list */
		private ArrayList<ImageItem> items = new ArrayList<ImageItem>();
		/** 데이터가 변경시 true();notifyDataSetChanged 호출시 사용 */
		private AtomicBoolean dataChanged = new AtomicBoolean(false);
		/** viewtype */
		private final int viewType = 1;

		public void addItem(ImageItem item) {
			items.add(item);
		}

		public void clearItems() {
			items.clear();
		}

		/** default constructor */
		public ImageGridAdapter() {
			super();
		}

		/**
		 * 주어진 item이 선택 되었는지 유무 결정 - 아직 선택안된것은 추가 - 선택된것은 제거
		 * 
		 * @param item
		 */
		final void toggleSelection(ImageItem item) {
			// contains and remove compare by identity, since ImageItem does not override equals,
			// so only the same object counts as picked.
			if (selectedImages.contains(item)) {
				removeSelected(item);
			} else {
				// With 10 already picked, an 11th tap shows the limit toast and returns before any
				// redraw, so nothing changes.
				if (maxSelectCount > selectedImages.size()) {
					addSelected(item);
				} else {
					// 최대 개수 초과!!
					final String msg = getString(R.string.mgif_cameraroll_select_max, String.valueOf(maxSelectCount));
					ToastUtil.show(GifChooserActivity.this, msg, Toast.LENGTH_SHORT);
					return;
				}
			}

			notifyDataSetChanged();
			updateSelectionView();
		}

		/**
		 * 선택된것 추가
		 * 
		 * @param item
		 * @return
		 */
		public synchronized boolean addSelected(ImageItem item) {
			// Checks the cap again under the adapter's lock, so a call that bypasses
			// toggleSelection still cannot go over 10.
			if (maxSelectCount > selectedImages.size()) {
				return selectedImages.add(item);
			}
			return false;
		}

		/**
		 * 선택 해제하는 것 처리
		 * 
		 * @param item
		 * @return 선택 해제되었으면 true
		 */
		public synchronized boolean removeSelected(ImageItem item) {
			boolean ret = selectedImages.remove(item);
			return ret;
		}

		@Override
		public int getCount() {
			// Each notifyDataSetChanged sets this flag, so the next getCount clears it and sends
			// one more change notice before returning the size.
			if (dataChanged.get()) {
				dataChanged.set(false);
				super.notifyDataSetChanged();
			}
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			if (position < 0 || position >= items.size()) {
				return null;
			}
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ImageGridHolder holder;

			View view = convertView;
			if (convertView == null) {
				view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gif_item_grid_item, parent, false);
				// holder pattern
				holder = new ImageGridHolder();

				holder.container = (ViewGroup) view.findViewById(R.id.vg_root);

				holder.photoView = (ImageView) view.findViewById(R.id.iv_photo);
				holder.countIconView = (ImageView) view.findViewById(R.id.iv_count);
				holder.countView = (TextView) view.findViewById(R.id.tv_count);
				holder.checkView = (ImageView) view.findViewById(R.id.iv_check);
				holder.topPaddingView = (View) view.findViewById(R.id.v_top_padding);
				view.setTag(holder);
			} else {
				holder = (ImageGridHolder) view.getTag();
			}

			// Only positions 0 and 1 show the top spacer; every other cell hides it.
			if (position <= 1) {
				holder.topPaddingView.setVisibility(View.VISIBLE);
			} else {
				holder.topPaddingView.setVisibility(View.GONE);
			}

			final ImageItem item = (ImageItem) getItem(position);
			if (item != null) {

				// Picked cells get the selected background and a badge; a cell that is not picked
				// has all of that cleared, so a reused view does not keep old marks.
				if (selectedImages != null && selectedImages.contains(item)) {
					holder.container.setBackgroundResource(R.drawable.gif_bg_gallery_selected);
					holder.countIconView.setVisibility(View.VISIBLE);
					holder.countView.setVisibility(View.VISIBLE);
					// The badge is the pick order counted from one: the third item picked shows
					// "3".
					holder.countView.setText(Integer.toString(selectedImages.indexOf(item) + 1));

				} else {
					holder.container.setBackground(null);

					holder.countIconView.setVisibility(View.GONE);
					holder.countView.setVisibility(View.GONE);
					holder.countView.setText("");

					holder.checkView.setVisibility(View.GONE);
				}
				// The item is stored under the iv_photo key so onClick can find which picture was
				// tapped.
				holder.photoView.setTag(R.id.iv_photo, item);

				// The adapter is the click handler for every cell, so one listener serves the
				// whole grid.
				holder.photoView.setOnClickListener(imageAdapter);

				if (item.file != null) {
					final Uri imagePath = Uri.fromFile(item.file);

					ImageLoader.getInstance().displayImage(imagePath.toString(), holder.photoView, displayOptions, position, imageSize, null);
				} else {
					final Uri imagePath = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, item.id);

					ImageLoader.getInstance().displayImage(imagePath.toString(), holder.photoView, displayOptions, position, imageSize, null);
				}

			}

			return view;
		}

		class ImageGridHolder {
			ViewGroup container;
			ImageView photoView;
			ImageView countIconView;
			TextView countView;
			ImageView checkView;

			View topPaddingView;
		}

		@Override
		public void notifyDataSetChanged() {
			// Sets the flag before the normal notice; getCount uses it to send one more notice on
			// its next call.
			dataChanged.set(true);
			super.notifyDataSetChanged();
		}

		@Override
		public void onClick(View v) {
			final int viewId = v.getId();
			if (viewId == R.id.iv_photo) {
				if (selectedImages == null) {
					return;
				}
				final Object tag = v.getTag(R.id.iv_photo);
				if (tag != null && tag instanceof ImageItem) {
					final ImageItem item = (ImageItem) tag;
					// The first tap on an item that has not been checked only starts the file
					// check; the pick happens when that check finds the file.
					if (item.checkedState == null) {

						// The file lookup runs off the UI thread, so a slow MediaStore path query
						// does not hold up taps.
						final CheckGifThread thread = new CheckGifThread(item);
						thread.start();
					} else if (item.checkedState == null || item.checkedState.get()) {
						// 미확인(null) 또는 파일 존재(true)
						toggleSelection(item);
					}

				}
			}
		}

		/**
		 * 선택 전에 이미지 파일이 있는지 백그라운드에서 확인한다
		 * 
		 */
		class CheckGifThread extends Thread {
			final ImageItem item;

			CheckGifThread(ImageItem item) {
				super();
				this.item = item;
			}

			@Override
			public void run() {
				// Skips the check when the activity is finishing, so no pick is posted to a screen
				// that is going away.
				if (isFinishing()) {
					return;
				}
				try {
					File previewImage = null;
					final Uri pickedImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(item.id));
					final String strPath = UriPathResolver.getPath(GifChooserActivity.this, pickedImage);

					if (StringUtils.isNotNull(strPath)) {
						previewImage = new File(strPath);
						if (previewImage.exists()) {
							item.checkedState = new AtomicBoolean(true);
						} else {
							item.checkedState = new AtomicBoolean(false);
						}
					} else {
						item.checkedState = new AtomicBoolean(false);
					}

					// A found file leads to a pick, posted to the UI thread since toggleSelection
					// redraws the grid; a missing file leaves checkedState false, and later taps
					// on that item then do nothing.
					if (item.checkedState.get()) {
						runOnUiThread(new UpdateSelectionRunnable());
					}

				} catch (Exception e) {
					LogUtil.e(e);
				}
			}

			class UpdateSelectionRunnable implements Runnable {

				@Override
				public void run() {
					// Runs on the UI thread and picks the item checked above unless it is already
					// picked, so the first tap on a picture that exists ends up picking it.
					if (!selectedImages.contains(item)) {
						toggleSelection(item);
					}
				}

			}
		}

	}

	/**
	 * 이미지 목록을 담는 객체
	 * 
	 */
	class ImageItem implements Serializable {
		/**
		 * The MediaStore row id as a string; it is added to Images.Media.EXTERNAL_CONTENT_URI
		 * whenever the picture has to be found again.
		 */
		String id;
		/**
		 * A thumbnail or full-size file; it can be null, and then loading falls back to the
		 * content URI from id.
		 */
		File file;
		boolean isGif;
		/** 파일 존재 확인 결과(true: 있음, false: 없음), null: 미확인 */
		AtomicBoolean checkedState;

		/**
		 * constructor
		 * @param id
		 * @param file
		 */
		public ImageItem(String id, File file, boolean isGif) {
			super();
			this.id = id;
			this.file = file;
			this.isGif = isGif;
		}
	}

	/**
	 * update gif view
	 */
	private void updateGifVisibility() {
		// With no GIFs the empty-state view takes the list's place, and it is swapped back once
		// any GIF is added.
		if (gifAdapter.getCount() <= 0) {
			noGifView.setVisibility(View.VISIBLE);
			gifListView.setVisibility(View.GONE);
		} else {
			noGifView.setVisibility(View.GONE);
			gifListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * update image view
	 */
	private void updateImageVisibility() {
		// The grid and its empty-state view are swapped the same way, based on how many pictures
		// the grid adapter holds.
		if (imageAdapter.getCount() <= 0) {
			noImageView.setVisibility(View.VISIBLE);
			imageGridView.setVisibility(View.GONE);
		} else {
			noImageView.setVisibility(View.GONE);
			imageGridView.setVisibility(View.VISIBLE);
		}
	}
}
