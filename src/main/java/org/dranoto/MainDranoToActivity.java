/*
 * Lets the user tick images from one media-store bucket in a grid and builds an ordered strip of
 * numbered thumbnails, whose paths are then handed to GifMakerThread. onCreate wires the views,
 * shows the loading bar and posts a DelayedBucketLoader one second later. Ticking a grid box marks
 * that item selected, clears the flag on every other item, and appends a strip thumbnail numbered
 * one past the last one. Each strip view carries its ImageItem as its tag. Both this activity and
 * MyHorizontalScrollView read that tag to renumber the strip or collect paths.
 */
package org.dranoto;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.util.BitmapUtil;

public class MainDranoToActivity extends Activity implements View.OnClickListener,
		View.OnLongClickListener {
	GridView imageGrid;
	ImageAdapter imageAdapter;
	Spinner bucketSpinner;
	Button dranoToButton;
	ArrayAdapter bucketAdapter;
	String loadingText = "로딩중...";
	private View loadingBar;
	/**
	 * Highest media _id read by either loader. loadNewerImages only asks for rows above it, and
	 * loadImages sorts by _id ascending, so a full load leaves it at the bucket's largest id.
	 */
	long lastImageId;

	private MyHorizontalScrollView thumbScrollView;
	private ViewGroup thumbLayout;
	private Button clearButton;
	private ImageView lockIcon;
	/**
	 * Public so MyHorizontalScrollView can swap these two borders when it highlights a drop slot
	 * during a drag.
	 */
	public Drawable normalBorder;
	public Drawable highlightBorder;
	Uri mediaUri;
	MediaScannerConnection mediaScanner;

	/**
	 * Stopped from onPause only when the activity is finishing.
	 */
	ActivityStopper stopper;

	private String convertingText = "변환중...";
	private int status = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.make_gif_main);

		imageGrid = (GridView) findViewById(R.id.phoneImageGrid);
		bucketSpinner = (Spinner) findViewById(R.id.bucketSpinner);
		bucketSpinner.getBackground().setDither(true);
		dranoToButton = (Button) findViewById(R.id.dranoToBtn);
		dranoToButton.setOnClickListener(this);

		clearButton = (Button) findViewById(R.id.clearBtn);
		clearButton.setOnClickListener(this);

		loadingBar = findViewById(R.id.loadingBar);

		thumbScrollView = (MyHorizontalScrollView) findViewById(R.id.horizontalScrollView);
		thumbScrollView.setHorizontalScrollBarEnabled(false);
		thumbLayout = (ViewGroup) findViewById(R.id.horizontalScrollViewLayout);

		lockIcon = (ImageView) findViewById(R.id.lockIv);
		// Hidden until showLock is called; MyHorizontalScrollView calls hideLock on every touch up
		// or cancel.
		lockIcon.setVisibility(View.INVISIBLE);

		normalBorder = getResources().getDrawable(
				R.drawable.make_gif_hz_thumb_boder1);
		highlightBorder = getResources().getDrawable(
				R.drawable.make_gif_hz_thumb_boder2);

		showLoading(loadingText);
		// Posted on the spinner's queue with a 1000 ms delay, so the loading bar stays visible
		// until the loader runs.
		bucketSpinner.postDelayed(new DelayedBucketLoader(this), 1000);
	}

	public void showLock() {
		lockIcon.setVisibility(View.VISIBLE);
	}

	public void hideLock() {
		lockIcon.setVisibility(View.INVISIBLE);
	}

	private void showLoading(String msg) {
		// Skips the view updates once the activity is finishing; onPause relies on this when it
		// calls hideLoading.
		if (!isFinishing()) {
			TextView tv = (TextView) loadingBar
					.findViewById(R.id.common_loadingbar_txt_loading);
			tv.setText(msg);
			loadingBar.setVisibility(View.VISIBLE);
		}
	}

	final void hideLoading() {
		if (!isFinishing()) {
			loadingBar.setVisibility(View.GONE);
		}
	}

	/**
	 * With idx -1 the number is the last strip child's number plus one, and addView(-1) appends.
	 * For example, a last child numbered 3 gives 4, and an empty strip gives 1. Any other idx is
	 * used both as the number and as the insert position.
	 */
	private void addThumbnail(int idx, ImageItem imageItem) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int seq = 0;
		if (idx == -1) {
			if (thumbLayout.getChildCount() > 0) {
				View v = thumbLayout.getChildAt(thumbLayout.getChildCount() - 1);
				if (v instanceof ViewGroup) {
					ViewGroup vg = (ViewGroup) v;
					ImageItem item = (ImageItem) vg.getTag();
					seq = item.number;
				}
			}
			seq++;
		} else {
			seq = idx;
		}
		imageItem.number = seq;
		ViewGroup v = (ViewGroup) inflater.inflate(
				R.layout.make_gif_hz_thumb, null);
		v.setBackgroundDrawable(normalBorder);

		TextView tvNum = (TextView) v.findViewById(R.id.numberId);
		ImageView tImg = (ImageView) v.findViewById(R.id.thumbImg);

		tvNum.setText(String.valueOf(seq));
		tImg.setImageBitmap(imageItem.thumbnail);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Ten pixels of gap on each side of every thumbnail.
		lp.setMargins(10, 0, 10, 0);
		thumbLayout.addView(v, idx, lp);
		// The tag is what onClick, onLongClick and MyHorizontalScrollView read back as the
		// ImageItem for this view.
		v.setTag(imageItem);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Background work is only stopped when the activity is really finishing, not on an
		// ordinary pause.
		if (isFinishing()) {
			hideLoading();
			if (stopper != null) {
				stopper.stop();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Set before super so the caller receives a cancel result when the activity closes through
		// back.
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		switch (reqCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				try {
					// MediaScanClient receives the connection callbacks; any exception while
					// connecting is printed and the result ignored.
					mediaScanner = new MediaScannerConnection(this,
							new MediaScanClient(this));
					mediaScanner.connect();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Appends images newer than lastImageId to the grid; imageAdapter must already exist.
	 */
	public void refreshImages() {
		imageAdapter.loadNewerImages();
	}

	@Override
	public void onClick(View v) {
		// Grid checkboxes carry their adapter position as an Integer tag, which getView sets.
		if (v instanceof CheckBox) {
			try {
				Integer seq = (Integer) v.getTag();

				ImageItem item = (ImageItem) imageAdapter.getItem(seq);
				if (item != null) {
					CheckBox cb = (CheckBox) v;
					// The grid keeps a single selection, but the strip accumulates: each new tick
					// appends a thumbnail, and unticking does not remove it from the strip.
					if (!item.selected) {
						cb.setChecked(true);
						item.selected = true;
						for (int k = 0; k < imageAdapter.getCount(); k++) {
							// seq is an Integer and is unboxed here, so this compares positions by
							// value.
							if (seq != k) {
								ImageItem im = (ImageItem) imageAdapter
										.getItem(k);
								im.selected = false;
							}
						}
						// Items added by loadNewerImages have no path, so ticking them never adds
						// a strip thumbnail.
						if (item.path != null && item.thumbnail != null) {
							addThumbnail(-1, item);
						}
					} else {
						cb.setChecked(false);
						item.selected = false;
					}
					imageAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (v == dranoToButton) {
			// Paths are gathered in strip order, left to right, which is the numbering shown on
			// the thumbnails.
			ArrayList imagePathNames = new ArrayList();
			int n = thumbLayout.getChildCount();
			for (int k = 0; k < n; k++) {
				View child = thumbLayout.getChildAt(k);
				if (child instanceof ViewGroup) {
					ImageItem item = (ImageItem) ((ViewGroup) child).getTag();
					imagePathNames.add(item.path);
				}
			}
			// An empty strip does nothing. Otherwise the button is disabled so another tap cannot
			// start a second GifMakerThread.
			if (imagePathNames.size() != 0) {
				showLoading(convertingText);
				dranoToButton.setEnabled(false);
				dranoToButton.setClickable(false);
				GifMakerThread thread = new GifMakerThread(this,
						imagePathNames);
				thread.start();
			}
		} else if (v == clearButton) {
			// Empties the strip and clears every grid selection so the checkboxes redraw unticked.
			thumbLayout.removeAllViews();
			thumbLayout.invalidate();
			for (int k = 0; k < imageAdapter.getCount(); k++) {
				ImageItem im = (ImageItem) imageAdapter.getItem(k);
				im.selected = false;
			}
			imageAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		try {
			// Only ViewGroups, the strip thumbnails, are handled; the remaining children are
			// renumbered 1..n in their current order.
			if (v instanceof ViewGroup) {
				thumbLayout.removeView(v);
				ImageItem imageItem = (ImageItem) v.getTag();
				// 번호수정
				for (int k = 0; k < thumbLayout.getChildCount(); k++) {
					View child = thumbLayout.getChildAt(k);
					if (child instanceof ViewGroup) {
						ViewGroup view = (ViewGroup) child;
						ImageItem item = (ImageItem) view.getTag();
						item.number = k + 1;
						TextView tvNum = (TextView) view
								.findViewById(R.id.numberId);
						tvNum.setText(String.valueOf(item.number));
					}
				}
				thumbLayout.invalidate();
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// After an exception the long click is still reported as consumed.
		return true;
	}

	/**
	 * Holds the ImageItems shown in the grid for one bucket; the activity is its click listener
	 * and also stores lastImageId.
	 */
	public static class ImageAdapter extends BaseAdapter {
		final MainDranoToActivity activity;
		public ArrayList items = new ArrayList();
		private LayoutInflater inflater;
		// set to stop loadImages() before all images are read
		public boolean cancelled;
		public String bucketName;

		public ImageAdapter(MainDranoToActivity activity, String paramString) {
			this.cancelled = false;
			this.activity = activity;
			this.inflater = ((LayoutInflater) activity
					.getSystemService("layout_inflater"));
			this.bucketName = paramString;
		}

		/**
		 * Clears the list, then reads _id and _data of images whose bucket_display_name equals
		 * bucketName, escaped as an SQL literal, sorted by _id. Each row gets a 90-size thumbnail
		 * from BitmapUtil. If an exception or OutOfMemoryError occurs, the rows read so far are
		 * kept.
		 */
		public void loadImages() {
			this.items.clear();
			String[] arrayOfString = { "_id", "_data" };
			String str = "bucket_display_name = "
					+ DatabaseUtils.sqlEscapeString(this.bucketName);
			Cursor localCursor = this.activity
					.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							arrayOfString, str, null, "_id");
			if (localCursor != null) {
				int idx1 = localCursor.getColumnIndex("_id");
				int idx2 = localCursor.getColumnIndex("_data");
				try {
					if (localCursor.moveToFirst()) {
						do {
							int i1 = localCursor.getInt(idx1);
							String str2 = localCursor.getString(idx2);
							ImageItem imageItem = new ImageItem(activity);
							imageItem.imageId = i1;
							imageItem.path = str2;
							activity.lastImageId = i1;
							imageItem.thumbnail = BitmapUtil.decodeThumbnail(
									this.activity, str2, 90);
							items.add(imageItem);
						} while ((localCursor.moveToNext()) && (!this.cancelled));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} finally {
					// The cursor is unmanaged before closing so the activity does not try to
					// requery a closed cursor later.
					this.activity.stopManagingCursor(localCursor);
					localCursor.close();
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Reads every external image with _id above lastImageId, across all buckets, in ascending
		 * order. Each one is added already selected, with a thumbnail of kind 3 (MICRO_KIND) and
		 * no path.
		 */
		public void loadNewerImages() {
			String[] arrayOfString = { "_id" };
			Cursor cur = this.activity
					.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							arrayOfString, "_id > " + activity.lastImageId,
							null, "_id");
			int idx1 = cur.getColumnIndex("_id");
			int count = cur.getCount();
			for (int k = 0; k < count; k++) {
				cur.moveToPosition(k);
				int i1 = cur.getInt(idx1);
				ImageItem imageItem = new ImageItem(activity);
				imageItem.imageId = i1;
				activity.lastImageId = i1;
				imageItem.thumbnail = MediaStore.Images.Thumbnails
						.getThumbnail(activity.getApplicationContext()
								.getContentResolver(), i1, 3, null);
				imageItem.selected = true;
				this.items.add(imageItem);
			}
			this.activity.stopManagingCursor(cur);
			cur.close();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return this.items.size();
		}

		@Override
		public Object getItem(int paramInt) {
			return this.items.get(paramInt);
		}

		@Override
		public long getItemId(int paramInt) {
			// Positions double as ids, so ids shift whenever the list changes.
			return paramInt;
		}

		/**
		 * Reuses the holder stored in a recycled view's tag. The checkbox's Integer tag is the
		 * position that onClick reads back.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ItemViewHolder holder;
			if (view == null) {
				holder = new ItemViewHolder(activity);
				view = this.inflater.inflate(R.layout.make_gif_item,
						null);
				holder.thumbImage = ((ImageView) view.findViewById(R.id.thumbImage));
				holder.checkBox = ((CheckBox) view.findViewById(R.id.itemCheckBox));
				view.setTag(holder);
			} else {
				holder = (ItemViewHolder) view.getTag();
			}
			ImageItem item = (ImageItem) this.items.get(position);
			holder.checkBox.setId(position);
			holder.thumbImage.setId(position);
			holder.checkBox.setTag(Integer.valueOf(position));
			holder.checkBox.setChecked(item.selected);
			holder.checkBox.setOnClickListener(this.activity);
			holder.thumbImage.setImageBitmap(item.thumbnail);
			holder.checkBox.setChecked(item.selected);
			return view;
		}
	}

	/**
	 * Appends one bucket_display_name per returned row to the caller's list, asking the provider
	 * for distinct rows; a null cursor leaves the list unchanged.
	 */
	private void loadBucketNames(ArrayList list) {
		ContentResolver cr = getContentResolver();
		String[] arrayOfString = { "bucket_display_name" };
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		uri = uri.buildUpon()
				.appendQueryParameter("distinct", "true").build();
		Cursor cursor = MediaStore.Images.Media.query(cr, uri,
				arrayOfString);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
			try {
				cursor.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
