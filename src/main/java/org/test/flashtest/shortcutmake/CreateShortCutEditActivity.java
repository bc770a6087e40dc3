/*
 * Lets the user edit a home-screen shortcut for another app's activity and then create it. The
 * launching intent supplies the package, class, label and an initial icon image path, and onCreate
 * finishes at once if the package, the class or a decodable image is missing. The icon can be
 * replaced by a camera photo, a gallery image, a solid color or a tinted SVG icon. Camera and
 * gallery images go through a crop request (code 3), then SmbPanel.prepareImage, then
 * showCroppedIcon. iconBitmap always holds the unshaped icon, and applyShape derives the circle,
 * rounded or plain version from the shape radio group, both for display and again when the
 * shortcut is created.
 */
package org.test.flashtest.shortcutmake;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.bookmark.ShortcutActivity;
import org.test.flashtest.customview.MyAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.Intentx;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.Util;

import storage.AppPaths;
import prefs.PrefUtil;

import imageloader.ImageLoader;

import iconedit.SmbPanel;
import iconedit.SvgIconPicker;

import com.dalvero.myedit.filebrowser.ColorPickerDialog;

import ca.UriPathResolver;

import callback.ResultCallback;
import callback.TripleCallback;

public class CreateShortCutEditActivity extends MyAppCompatActivity implements View.OnClickListener {
	/**
	 * Tag for the debug log written in hasResolvingActivity.
	 */
	private final String logTag = CreateShortCutEditActivity.class.getSimpleName();
	private String appName;
	private String packageName;
	private String classPath;
	private ViewGroup labelContainer;
	private TextView labelText;
	private ViewGroup iconContainer;
	private ImageView iconView;

	private ViewGroup tryContainer;
	private Button createButton;
	private Button cancelButton;
	private ViewGroup appInfoContainer;
	private ViewGroup playStoreContainer;
	/**
	 * Current unshaped icon. Shaped copies only go to the ImageView, so createShortcut reapplies
	 * the shape chosen at that moment.
	 */
	private Bitmap iconBitmap;
	private RadioGroup shapeTypeGroup;
	private final int defaultCornerRadius = 20;
	/**
	 * Shared by the camera output, the crop output and the checks in onActivityResult under
	 * AppPaths.tempDir, so each new photo or crop overwrites the previous one.
	 */
	private final String tempShortcutFileName = "temp_shortcut_1234.jpg";
	/**
	 * Output paths handed to SmbPanel.prepareImage, reused by every prepare call.
	 */
	private final String tempRotatedFileName = "temp_rotated_1234.jpg";
	private final String tempBackFileName = "temp_back_87332311.jpg";
	/**
	 * Preference keys for values restored at the end of onCreate and written back whenever they
	 * change.
	 */
	private final String cornerRadiusKey = "corner_radius";
	private final String fillColorKey = "svg_fill_color";
	private final String backColorKey = "svg_back_color";
	private final String iconIndexKey = "svg_icon_index";
	/**
	 * At most one SVG load runs at a time; pickIconFromSvg stops the previous task before starting
	 * a new one.
	 */
	private SVGLoadTask svgLoadTask;
	/**
	 * Starting color of the color picker, opaque white at first. It is remembered only for the
	 * life of this activity instance and is not stored in preferences.
	 */
	private int pickedColor = 0xFFFFFFFF;
	/**
	 * Radius passed to createRoundedBitmap. It is overwritten from preferences in onCreate and is
	 * only changed through showRoundCornerDialog, which accepts 5 to 95.
	 */
	private int cornerRadius = 20;
	/**
	 * A value of 0 means no tint and no background fill in the SVG result handler; iconIndex -1 is
	 * the default handed to SvgIconPicker.
	 */
	private int fillColor = 0;
	private int backColor = 0;
	private int iconIndex = -1;
	/**
	 * Original image that was handed to the crop activity. A cancelled crop, or a stale crop file,
	 * falls back to preparing this file instead.
	 */
	private File pendingFile;
	/**
	 * Shared ImageLoader instance, released in onDestroy.
	 */
	private ImageLoader iconCache = ImageLoader.getInstance();

	/**
	 * Edits only the displayed label, which the create button later reads as the shortcut name.
	 * The hint argument is not used.
	 */
	private void showRenameDialog(final String title, final String hint, final String defaultText) {
		final AlertDialog.Builder ad = new RoundCornerDialogBuilder(this);
		ad.setTitle(title);

		final EditText input = new EditText(this);
		input.setText(defaultText);
		// Puts the cursor at the end of the current label so typing appends to it.
		input.setSelection(defaultText.length(), defaultText.length());
		int padding = (int) ScreenUtil.convertDpToPixel(CreateShortCutEditActivity.this, 5);
		LinearLayout container = new LinearLayout(this);
		container.setOrientation(LinearLayout.VERTICAL);
		container.setPadding(padding, padding, padding, padding);
		container.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		ad.setView(container);

		ad.setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				// Whitespace-only input is ignored and the label keeps its old text.
				value = value.trim();
				if (value.length() == 0)
					return;
				labelText.setText(value);
			}
		});
		ad.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		ad.show();
	}

	/**
	 * Replaces iconBitmap with a square center-crop of desiredSize pixels read from the prepared
	 * file, then shows the shaped copy.
	 */
	private void showCroppedIcon(File tempCropFile, int desiredSize) {
		iconBitmap = BitmapUtil.rescaleCenterCropAndRotateBitmap(CreateShortCutEditActivity.this, tempCropFile.getAbsolutePath(), desiredSize);
		Bitmap modified = applyShape(iconBitmap);
		iconView.setImageBitmap(modified);
	}

	/**
	 * Returns false only when launching the crop intent throws; callers then prepare the image
	 * directly. A missing file also returns true without starting anything. pendingFile is cleared
	 * first so a value left from an earlier crop is never reused, and it is set only after the
	 * crop activity has been started.
	 */
	private boolean startCrop(File file) {
		pendingFile = null;
		if (file.exists()) {
			File tempDir = new File(AppPaths.tempDir);
			File tempFile = new File(tempDir, tempShortcutFileName);
			try {
				// The crop output goes to the shared temp file. For a camera photo this is the
				// same path as the source.
				Intent intent = Intentx.cropFromFile(file, tempFile);
				startActivityForResult(intent, 3);
				pendingFile = file;
			} catch (Exception e) {
				LogUtil.e(e);
				return false;
			}
		}
		return true;
	}

	private void showColorPicker() {
		ColorPickerDialog cpd = new ColorPickerDialog(this, pickedColor, new ColorPickerDialog.OnColorSelectedListener() {
			@Override
			public void onColorSelected(ColorPickerDialog dialog, int color) {
				// Stored before the allocation, so the next picker opens on this color even if the
				// allocation fails.
				pickedColor = color;
				int iconSize = getIconSize();
				try {
					// Builds a square bitmap of getIconSize pixels filled with the chosen color.
					// It becomes the new unshaped icon.
					Bitmap bmp = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
					if (bmp != null) {
						// create a canvas where we can draw on
						Canvas canvas = new Canvas(bmp);
						// set a background
						canvas.drawColor(color);
						iconBitmap = bmp;
						Bitmap tempBmp = applyShape(iconBitmap);
						iconView.setImageBitmap(tempBmp);
					}
				} catch (OutOfMemoryError e) {
					LogUtil.e(e);
					return;
				}
			}

			@Override
			public void onColorCancelled(ColorPickerDialog dialog) {
			}
		});
		cpd.show();
	}

	/**
	 * Tries three pick intents in turn, all with request code 2. The user sees a toast only when
	 * the last one fails and the exception carries a message.
	 */
	private void pickImageFromGallery() {
		try {
			Intent intent = new Intent(Intent.ACTION_PICK);
			intent.setType("vnd.android.cursor.dir/image");
			startActivityForResult(intent, 2);
		} catch (android.content.ActivityNotFoundException e) {
			LogUtil.e(e);
			try {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, 2);
			} catch (android.content.ActivityNotFoundException e1) {
				LogUtil.e(e1);
				try {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType("image/*");
					startActivityForResult(intent, 2);
				} catch (android.content.ActivityNotFoundException e2) {
					LogUtil.e(e2);
					if (e2.getMessage() != null)
						ToastUtil.show(CreateShortCutEditActivity.this, e2.getMessage(), Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * The camera writes its photo to the shared temp file, and onActivityResult case 1 reads the
	 * same path. The directory is created first so the camera app has somewhere to write.
	 */
	private void takePhotoForIcon() {
		File tempDir = new File(AppPaths.tempDir);
		if (!tempDir.exists()) {
			tempDir.mkdirs();
		}
		File file = new File(tempDir, tempShortcutFileName);
		try {
			Intent intent = Intentx.takePhotoFromFile(file);
			startActivityForResult(intent, 1);
		} catch (ActivityNotFoundException e) {
			ToastUtil.showSafeToast(getString(R.string.msg_no_found_launcher), Toast.LENGTH_SHORT);
			LogUtil.e(e);
		}
	}

	private void pickIconFromSvg() {
		if (svgLoadTask != null)
			svgLoadTask.stopTask();
		svgLoadTask = new SVGLoadTask(this, new ResultCallback() {
			@Override
			public void run(Object arg0) {
				test((File[]) arg0);
			}

			public void test(File[] files) {
				// The result is dropped if the activity is closing or no SVG files were found.
				if (isFinishing()) {
					return;
				}
				if (files == null || files.length <= 0) {
					return;
				}
				new SvgIconPicker(CreateShortCutEditActivity.this, files, fillColor, backColor, iconIndex, new TripleCallback() {
					@Override
					public void onResult(Object arg0, Object arg1, Object arg2) {
						handleResult((Bitmap) arg0, (Integer[]) arg1, (String) arg2);
					}

					public void handleResult(Bitmap result, Integer[] colorIndexes, String url) {
						// The picker returns fill color, back color and icon index in that order.
						// Each value is saved to preferences only when it differs from the current
						// one, and the picker is reopened with the saved values next time.
						if (colorIndexes != null && colorIndexes.length == 3) {
							if (colorIndexes[0] != fillColor) {
								fillColor = colorIndexes[0];
								PrefUtil.putInt(CreateShortCutEditActivity.this, fillColorKey, fillColor);
							}
							if (colorIndexes[1] != backColor) {
								backColor = colorIndexes[1];
								PrefUtil.putInt(CreateShortCutEditActivity.this, backColorKey, backColor);
							}
							if (colorIndexes[2] != iconIndex) {
								iconIndex = colorIndexes[2];
								PrefUtil.putInt(CreateShortCutEditActivity.this, iconIndexKey, iconIndex);
							}
						}
						if (result != null && !result.isRecycled()) {
							// Draws onto a fresh bitmap of the same size and config. The
							// background color is painted first, then the icon is drawn on top
							// with an SRC_IN filter. This gives every icon pixel the fill color
							// while keeping that pixel's alpha, so transparent areas show the
							// background.
							Bitmap bmp = Bitmap.createBitmap(result.getWidth(), result.getHeight(), result.getConfig());
							if (bmp != null && !bmp.equals(result)) {
								Paint p = new Paint();
								if (fillColor != 0) {
									ColorFilter filter = new PorterDuffColorFilter(fillColor, PorterDuff.Mode.SRC_IN);
									p.setColorFilter(filter);
								}
								p.setAntiAlias(true);
								p.setDither(true);
								p.setFilterBitmap(true);
								Canvas mCanvas = new Canvas(bmp);
								if (backColor != 0) {
									mCanvas.drawColor(backColor);
								}
								mCanvas.drawBitmap(result, 0f, 0f, p);
								// The SVG result is shown with the selected shape, as
								// createShortcut applies it.
								iconBitmap = bmp;
								iconView.setImageBitmap(applyShape(bmp));
							}
						}
					}
				}).start();
			}
		});
		svgLoadTask.startTask(new Void[] { null });
	}

	/**
	 * Launcher large icon size in pixels, as reported by ActivityManager.
	 */
	private int getLauncherIconSize() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		int size = activityManager.getLauncherLargeIconSize();
		return size;
	}

	/**
	 * Runs SmbPanel.prepareImage on an existing regular file, writing to the shared rotated and
	 * back temp files. When the callback returns a non-empty path to an existing file, that file
	 * becomes the displayed icon. A path that is not a regular file only produces a toast.
	 */
	private void cropAndSaveImage(File file) {
		try {
			File tempDir = new File(AppPaths.tempDir);
			if (file.exists() && file.isFile()) {
				if (!tempDir.exists()) {
					tempDir.mkdirs();
				}
				File tempBackFile = new File(tempDir, tempBackFileName);
				File tempRotatedFile = new File(tempDir, tempRotatedFileName);
				new SmbPanel().prepareImage(this, file.getAbsolutePath(), tempRotatedFile.getAbsolutePath(), tempBackFile.getAbsolutePath(), new ResultCallback() {
					@Override
					public void run(Object arg0) {
						callback((String) arg0);
					}

					public void callback(String path) {
						if (!TextUtils.isEmpty(path)) {
							File tempCropFile = new File(path);
							if (tempCropFile.exists()) {
								int desiredSize = getIconSize();
								showCroppedIcon(tempCropFile, desiredSize);
							}
						}
					}
				});
			} else {
				ToastUtil.show(CreateShortCutEditActivity.this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
			}
		} catch (OutOfMemoryError e) {
			ToastUtil.show(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
			LogUtil.e(e);
			// After an out-of-memory error, a garbage collection is requested so a later attempt
			// has more room.
			DeviceUtil.SystemGc();
		} catch (Exception e) {
			ToastUtil.show(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
			LogUtil.e(e);
		}
	}

	/**
	 * Returns null for a null or recycled input. The plain choice returns the same instance, not a
	 * copy, and the circle shape ignores cornerRadius.
	 */
	private Bitmap applyShape(Bitmap input) {
		if (input == null || input.isRecycled())
			return null;
		Bitmap modified = null;
		int checkedId = shapeTypeGroup.getCheckedRadioButtonId();
		if (checkedId == R.id.circleRB) {
			modified = BitmapUtil.createCircleBitmap(input);
		} else if (checkedId == R.id.roundCornerRB) {
			modified = BitmapUtil.createRoundedBitmap(input, cornerRadius);
		} else {
			modified = input;
		}
		return modified;
	}

	/**
	 * The callback receives an Integer from 5 to 95 on OK, and null on Cancel or back. Empty,
	 * unparsable or out-of-range input on OK returns without calling the callback at all, so
	 * cornerRadius stays unchanged. For example, entering "3" parses to 3, fails the range check,
	 * and nothing is stored.
	 */
	private void showRoundCornerDialog(final ResultCallback callback) {
		try {
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout wrapLayout = new LinearLayout(this);
			wrapLayout.setLayoutParams(layoutParams);
			wrapLayout.setOrientation(LinearLayout.VERTICAL);
			ViewGroup.MarginLayoutParams lParams = new ViewGroup.MarginLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			lParams.setMargins((int) ScreenUtil.convertDpToPixel(this, 10), (int) ScreenUtil.convertDpToPixel(this, 5), (int) ScreenUtil.convertDpToPixel(this, 10), 0);
			AlertDialog.Builder adb = new RoundCornerDialogBuilder(this);
			adb.setTitle(R.string.cc_round_corner_radius);
			TextView tv = new TextView(this);
			tv.setText(R.string.cc_round_corner_radius_input);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f);
			tv.setLayoutParams(new LinearLayout.LayoutParams(lParams));
			wrapLayout.addView(tv);
			final String startText = String.valueOf(cornerRadius);
			final AppCompatEditText input = new AppCompatEditText(this);
			input.setText(startText);
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			input.setSingleLine(true);
			input.setHint("5~95");
			// The two-character limit caps input at 99; the range check in the OK handler then
			// rejects 96 to 99 and 0 to 4.
			input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2) });
			input.setLayoutParams(new LinearLayout.LayoutParams(lParams));
			wrapLayout.addView(input);
			adb.setView(wrapLayout);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						String str = input.getText().toString();
						if (!StringUtils.isNotNull(str)) {
							return;
						}
						try {
							int result = Integer.parseInt(str);
							if (result >= 5 && result <= 95) {
								callback.run(result);
							}
						} catch (NumberFormatException e) {
							LogUtil.e(e);
							return;
						}
					} else {
						// Reached through the negative button; the same listener serves both
						// buttons.
						callback.run(null);
					}
				}
			};

			adb.setPositiveButton(R.string.ok, listener);
			adb.setNegativeButton(R.string.cancel, listener);
			adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					callback.run(null);
				}
			});
			int id = DialogHelper.getIconResId(0);
			if (ThemeUtil.isUsingLightTheme(this)) {
				id = DialogHelper.getIconResId(2);
			}
			adb.setIcon(id);
			final AlertDialog dialog = adb.create();
			// The Done key on the keyboard clicks the positive button, so it follows the same
			// validation path as tapping OK.
			input.setImeOptions(EditorInfo.IME_ACTION_DONE);
			input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
					if (arg1 == EditorInfo.IME_ACTION_DONE) {
						try {
							Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
							if (btn != null) {
								btn.performClick();
							}
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
					// Returning false lets the editor go on with its default Done handling.
					return false;
				}
			});
			input.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Removes only the last newline per call. Deleting it changes the text, which
					// calls this watcher again, so extra newlines are removed one at a time.
					final int len = s.length();
					for (int k = len - 1; k >= 0; k--) {
						char c = s.charAt(k);
						if (c == '\n') {
							s.delete(k, k + 1);
							break;
						}
					}
				}
			});
			// Touching outside does not close the dialog, so a cancel only comes from the buttons
			// or back.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			// 화면이 보여지면 다이얼로그의 텍스트필드를 즉각 터치되게 한다.
			input.postDelayed(new Runnable() {
				@Override
				public void run() {
					input.requestFocus();
					// The 300 ms delay gives the shown dialog time to take focus before the cursor
					// moves to the end of startText and the soft keyboard is requested.
					input.setSelection(startText.length(), startText.length());
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
				}
			}, 300);
		} catch (Exception e) {
			LogUtil.e(e);
		}
	}

	/**
	 * First tries the explicit settings component with both package extras, and starts it only if
	 * it resolves. Next it tries the standard application-details settings action with a package
	 * URI. If neither resolves, it shows a toast.
	 */
	private void openAppInfo(String pkgName) {
		Intent it = new Intent(Intent.ACTION_VIEW);
		it.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
		it.putExtra("com.android.settings.ApplicationPkgName", pkgName);
		it.putExtra("pkg", pkgName);

		List<ResolveInfo> rList = getPackageManager().queryIntentActivities(it, 0);
		if (rList.size() > 0) {
			startActivity(it);
			return;
		}

		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", pkgName, null));
		rList = getPackageManager().queryIntentActivities(intent, 0);
		if (rList.size() > 0) {
			startActivity(intent);
			return;
		}
		ToastUtil.show(CreateShortCutEditActivity.this, "Failed to resolve activity for InstalledAppDetails", Toast.LENGTH_SHORT);
	}

	/**
	 * Returns true only when one of the activities that resolve the intent has exactly the given
	 * package and class name.
	 */
	public boolean hasResolvingActivity(Context context, Intent it, String packageName, String className) {
		List<ResolveInfo> mList = context.getPackageManager().queryIntentActivities(it, 0);
		if (mList != null && mList.size() > 0) {
			for (ResolveInfo r : mList) {
				LogUtil.d(logTag, r.activityInfo.applicationInfo.packageName);
				if (r.activityInfo != null && r.activityInfo.packageName.equals(packageName) && r.activityInfo.name.equals(className)) {
					return true;
				}
			}
		}

		return false;
	}

	public void createShortcut(Intent intent, String appName) {
		try {
			Bitmap modified = null;

			// When no usable icon exists, modified stays null and the shortcut is created without
			// an icon. A null result from applyShape falls back to the unshaped bitmap.
			if (iconBitmap != null && !iconBitmap.isRecycled()) {
				modified = applyShape(iconBitmap);
				if (modified == null) {
					modified = iconBitmap;
				}
			}

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			// Pinned shortcuts are used on Android O and later when ShortcutActivity reports
			// support; otherwise the legacy install-shortcut broadcast is sent.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ShortcutActivity.isPinShortcutSupported(CreateShortCutEditActivity.this)) {
				// The id is package plus "_" plus class, so creating a shortcut for the same
				// activity again reuses the same id.
				String shortcutId = intent.getComponent().getPackageName() + "_" + intent.getComponent().getClassName();
				ShortcutActivity.addPinnedShortcut(CreateShortCutEditActivity.this, appName, modified, shortcutId, intent);
			} else {
				Intent shortcutIntent = new Intent();
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
				shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, modified);

				shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
				sendBroadcast(shortcutIntent);
			}
		} catch (Exception e) {
			LogUtil.e(e);
			if (!TextUtils.isEmpty(e.getMessage())) {
				ToastUtil.show(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Always returns an explicit intent for the given component. It uses ACTION_MAIN when the
	 * class is among the launcher-category activities and ACTION_VIEW otherwise. It never returns
	 * null.
	 */
	public Intent createLaunchIntent(Context context, String packageName, String className) {
		Intent[] intents = new Intent[] {
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_DEFAULT) };
		Intent i = intents[0];
		boolean bLaunchIconExist = hasResolvingActivity(context, i, packageName, className);
		Intent intent = new Intent();

		if (bLaunchIconExist) {
			intent.setAction(Intent.ACTION_MAIN);
			intent.setClassName(packageName, className);
			return intent;
		} else {
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName(packageName, className);
			return intent;
		}
	}

	/**
	 * Takes the larger of the platform app icon dimension and the launcher large icon size. For
	 * example, if the dimension resolves to 144 px and the launcher reports 192, it returns 192.
	 */
	public int getIconSize() {
		int desiredSize = (int) getResources().getDimension(android.R.dimen.app_icon_size);
		int bigDesiredSize = (int) getLauncherIconSize();
		if (bigDesiredSize > desiredSize) {
			desiredSize = bigDesiredSize;
		}
		return desiredSize;
	}

	/**
	 * Opens the store app's details page first. Only when no activity handles that URI does it
	 * fall back to the web details page, with a toast if that also fails.
	 */
	public void openPlayStore(String pkgName) {
		try {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
			startActivity(it);
			return;
		} catch (ActivityNotFoundException e) {
			try {
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkgName));
				startActivity(it);
				return;
			} catch (Exception ee) {
				LogUtil.e(ee);
				if (!TextUtils.isEmpty(ee.getMessage())) {
					ToastUtil.show(CreateShortCutEditActivity.this, ee.getMessage(), Toast.LENGTH_SHORT);
				}
				return;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				try {
					File tempDir = new File(AppPaths.tempDir);
					File tempFile = new File(tempDir, tempShortcutFileName);
					if (tempFile.exists() && tempFile.isFile()) {
						boolean running = startCrop(tempFile);
						if (!running) {
							if (!tempDir.exists()) {
								tempDir.mkdirs();
							}
							File tempBackFile = new File(tempDir, tempBackFileName);
							File tempRotatedFile = new File(tempDir, tempRotatedFileName);
							new SmbPanel().prepareImage(this, tempFile.getAbsolutePath(), tempRotatedFile.getAbsolutePath(), tempBackFile.getAbsolutePath(), new ResultCallback() {
								@Override
								public void run(Object arg0) {
									callback((String) arg0);
								}

								public void callback(String path) {
									if (!TextUtils.isEmpty(path)) {
										File tempCropFile = new File(path);
										if (tempCropFile.exists()) {
											int desiredSize = getIconSize();
											showCroppedIcon(tempCropFile, desiredSize);
										}
									}
								}
							});
						}
					} else {
						ToastUtil.show(CreateShortCutEditActivity.this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
					}
				} catch (OutOfMemoryError e) {
					ToastUtil.show(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
					LogUtil.e(e);
					DeviceUtil.SystemGc();
				} catch (Exception e) {
					ToastUtil.show(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
					LogUtil.e(e);
				}
				break;
			case 2:
				try {
					// A missing data intent fails here and ends in the generic catch, which shows
					// a toast only when there is a message.
					Uri returnedUri = data.getData();
					String path = UriPathResolver.getPath(ImageViewerApp.getInstance(), returnedUri);
					if (TextUtils.isEmpty(path)) {
						ToastUtil.show(CreateShortCutEditActivity.this, "It failed to read image file.\nPlease select other file.", Toast.LENGTH_SHORT);
						return;
					}
					File f = new File(path);
					if (f.exists() && f.isFile()) {
						boolean running = startCrop(f);
						if (!running) {
							File tempDir = new File(AppPaths.tempDir);
							if (!tempDir.exists()) {
								tempDir.mkdirs();
							}
							File tempBackFile = new File(tempDir, tempBackFileName);
							File tempRotatedFile = new File(tempDir, tempRotatedFileName);
							new SmbPanel().prepareImage(this, path, tempRotatedFile.getAbsolutePath(), tempBackFile.getAbsolutePath(), new ResultCallback() {
								@Override
								public void run(Object arg0) {
									callback((String) arg0);
								}

								public void callback(String path) {
									if (!TextUtils.isEmpty(path)) {
										File tempCropFile = new File(path);
										if (tempCropFile.exists()) {
											int desiredSize = getIconSize();
											showCroppedIcon(tempCropFile, desiredSize);
										}
									}
								}
							});
						}
					} else {
						ToastUtil.show(CreateShortCutEditActivity.this, getString(R.string.msg_file_not_exist), Toast.LENGTH_SHORT);
					}
				} catch (OutOfMemoryError e) {
					ToastUtil.show(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
					LogUtil.e(e);
					DeviceUtil.SystemGc();
				} catch (Exception e) {
					if (!TextUtils.isEmpty(e.getMessage()))
						ToastUtil.show(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
					LogUtil.e(e);
				}
				break;

			case 3:
				File tempDir = new File(AppPaths.tempDir);
				File tempFile = new File(tempDir, tempShortcutFileName);
				// Some crop apps return the result as a "data" bitmap extra instead of writing the
				// output file. It is written over the temp file at JPEG quality 100 so the age
				// check below treats it as fresh.
				Bundle extras = data != null ? data.getExtras() : null;
				if (extras != null) {
					Bitmap cropped = extras.getParcelable("data");
					if (cropped != null) {
						FileOutputStream fOut = null;
						try {
							fOut = new FileOutputStream(tempFile);
							cropped.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
							fOut.close();
						} catch (Exception e) {
							LogUtil.e(e);
						}
					}
				}
				// a crop file older than two minutes was not written by the crop app; fall back to the original
				if (tempFile.lastModified() < (System.currentTimeMillis() - (1000 * 60 * 2))) {
					if (pendingFile != null) {
						cropAndSaveImage(pendingFile);
						// Cleared after use so a later crop result cannot reprocess the same
						// original.
						pendingFile = null;
					}
				} else {
					cropAndSaveImage(tempFile);
				}
				break;
			}
		} else if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
			// Only a cancelled crop is handled here. It prepares the original image uncropped;
			// cancelled camera or gallery requests leave the icon as it was.
			case 3:
				if (pendingFile != null) {
					cropAndSaveImage(pendingFile);
					pendingFile = null;
				}
				break;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (tryContainer == v) {
			Intent intent = createLaunchIntent(CreateShortCutEditActivity.this, packageName, classPath);
			if (intent != null) {
				try {
					startActivity(intent);
				} catch (Exception e) {
					LogUtil.e(e);
					if (!TextUtils.isEmpty(e.getMessage())) {
						ToastUtil.show(CreateShortCutEditActivity.this, e.getMessage(), Toast.LENGTH_SHORT);
					}
				}
			}
		} else if (createButton == v) {
			Intent intent = createLaunchIntent(CreateShortCutEditActivity.this, packageName, classPath);
			// The shortcut name is taken from the label on screen, which may have been renamed,
			// rather than from the appName extra.
			createShortcut(intent, labelText.getText().toString());
		} else if (cancelButton == v) {
			finish();
		} else if (appInfoContainer == v) {
			openAppInfo(packageName);
		} else if (playStoreContainer == v) {
			openPlayStore(packageName);
		} else if (labelContainer == v) {
			showRenameDialog(getString(R.string.popup_menitem_rename), "", labelText.getText().toString());
		} else if (iconContainer == v) {
			// The order of these items must match the indexes in the switch below: camera, album,
			// color, SVG icon.
			CharSequence[] choiceItems = new CharSequence[] { getString(R.string.create_cut_camera),
					getString(R.string.create_cut_album),
					getString(R.string.create_cut_color),
					getString(R.string.create_cut_icon) };
			AlertDialog.Builder builder = new RoundCornerDialogBuilder(this);
			builder.setTitle(getString(R.string.select_image));
			builder.setItems(choiceItems, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						takePhotoForIcon();
						break;
					case 1:
						pickImageFromGallery();
						break;
					case 2:
						showColorPicker();
						break;
					case 3:
						pickIconFromSvg();
						break;
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reapplies the app's chosen language after a configuration change.
		Util.changeLanguage(CreateShortCutEditActivity.this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.quick_shortcut_make_edit_activity);

		String imgFilePath = "";
		Intent intent = getIntent();
		if (intent != null) {
			appName = intent.getStringExtra("extra_app_name");
			packageName = intent.getStringExtra("extra_package_name");
			classPath = intent.getStringExtra("extra_class_path");
			imgFilePath = intent.getStringExtra("extra_image_file_path");
		}
		// The shortcut target is built from these two extras, so without them the activity closes
		// at once.
		if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(classPath)) {
			finish();
			return;
		}
		if (StringUtils.isNotNull(imgFilePath)) {
			try {
				iconBitmap =  BitmapFactory.decodeFile(imgFilePath);
			} catch (Exception e) {
				LogUtil.e(e);
			} catch (OutOfMemoryError e) {
				LogUtil.e(e);
			}
		}
		// An icon is required; if the decode fails or no path was given, the activity closes
		// before any view is bound.
		if (iconBitmap == null) {
			finish();
			return;
		}

		labelContainer = (ViewGroup) findViewById(R.id.labelLayout);
		labelText = (TextView) findViewById(R.id.labelTv);
		iconContainer = (ViewGroup) findViewById(R.id.iconLayout);
		iconView = (ImageView) findViewById(R.id.appIconIv);

		createButton = (Button) findViewById(R.id.createBtn);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		tryContainer = (ViewGroup) findViewById(R.id.tryLayout);
		appInfoContainer = (ViewGroup) findViewById(R.id.appInfoLayout);
		playStoreContainer = (ViewGroup) findViewById(R.id.openPlayStoreLayout);
		shapeTypeGroup = (RadioGroup) findViewById(R.id.shapeTypeRG);

		shapeTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only selecting the rounded-corner option opens the radius dialog. A null result,
				// from cancel or invalid input, keeps the previous radius, and the radio selection
				// stays on rounded corners either way.
				if (checkedId == R.id.roundCornerRB) {
					showRoundCornerDialog(new ResultCallback() {
						@Override
						public void run(Object arg0) {
							onRadiusSelected((Integer) arg0);
						}

						public void onRadiusSelected(Integer arg) {
							if (arg != null) {
								cornerRadius = arg;
								PrefUtil.putInt(CreateShortCutEditActivity.this, cornerRadiusKey, cornerRadius);
							}
						}
					});
				}
			}
		});

		labelText.setText(appName);
		if (iconBitmap != null && !iconBitmap.isRecycled())
			iconView.setImageBitmap(iconBitmap);

		labelContainer.setOnClickListener(this);
		iconContainer.setOnClickListener(this);
		tryContainer.setOnClickListener(this);
		createButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		appInfoContainer.setOnClickListener(this);
		playStoreContainer.setOnClickListener(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Stored values replace the field defaults. The current values act as fallbacks when
		// nothing has been saved yet.
		cornerRadius = PrefUtil.getInt(CreateShortCutEditActivity.this, cornerRadiusKey, cornerRadius);
		fillColor = PrefUtil.getInt(CreateShortCutEditActivity.this, fillColorKey, fillColor);
		backColor = PrefUtil.getInt(CreateShortCutEditActivity.this, backColorKey, backColor);
		iconIndex = PrefUtil.getInt(CreateShortCutEditActivity.this, iconIndexKey, iconIndex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared ImageLoader instance held by iconCache.
		iconCache.stop();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem) */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar Up button, enabled in onCreate, closes this screen.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
