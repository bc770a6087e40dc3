/*
 * Builds a four-row settings dialog for resizing images: preset size, fit mode, save folder and
 * custom size. It copies the chosen values into the preview activity when OK is pressed. Each row
 * opens a sub-dialog that updates a field of this object and replaces its own label in the shared
 * item list, so the adapter redraws only that row. create() fills the fields and shows the dialog
 * at once. OK reports through the callback with a one-element true array, while Cancel or Back
 * reports null.
 */
package app.imageresize2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import callback.ResultCallback;
import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import org.test.flashtest.resizeimg.ImagePreViewActivity;
import org.test.flashtest.util.FileMgr;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ScreenUtil;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;

public class ResizeDialog implements DialogInterface.OnCancelListener, View.OnClickListener {
  /**
   * 저장 경로 디렉토리
   */
  public String saveFolder = "";

  /**
   * Set only by create(); the OK, Cancel and back handlers call it inside try blocks that log any
   * exception.
   */
  private ResultCallback callback;

  private ImagePreViewActivity activity;
  /**
   * Index into R.array.image_resizes; indices 0 to 4 have preset sizes in getPresetSize, and any
   * other index shows the custom-size text.
   */
  public int sizeOption = 0;
  /**
   * Index into R.array.scale_option, compared against the RESIZEOPT_FIT_* constants in getFitText.
   */
  public int scaleOption = 0;
  /**
   * The custom-size dialog only ever stores values from 10 to 2048 here, but create() stores
   * whatever the caller passes.
   */
  public int width = 0;
  public int height = 0;
  /**
   * On OK this is copied into activity.saveToMediaStore; nothing else in this class reads it.
   */
  public boolean keepAspect;
  public String title;

  public ResizeDialog(ImagePreViewActivity activity) {
    this.activity = activity;
  }

  public static ResizeDialog create(ImagePreViewActivity activity, String title,
                                    String saveFolder, int width, int height,
                                    int sizeOption, int scaleOption,
                                    boolean keepAspect,
                                    ResultCallback callBack) {
    ResizeDialog d = new ResizeDialog(activity);
    d.width = width;
    d.height = height;
    d.sizeOption = sizeOption;
    d.scaleOption = scaleOption;
    d.saveFolder = saveFolder;
    d.keepAspect = keepAspect;

    d.title = title;
    d.callback = callBack;
    // The dialog is built and shown before create() returns, so every field, the title included,
    // must already be set above.
    d.showDialog();
    return d;
  }

  /**
   * Builds a two-line row label whose second line is grey and 12dp. For example, with msg "Size"
   * (4 chars) the newline is at index 4, so start is 5 and both spans cover from 5 to the end.
   */
  private CharSequence buildLabel(String msg, String msg2) {
    StringBuilder regionStr = new StringBuilder(msg);
    regionStr.append("\n");
    int start = regionStr.length();
    regionStr.append(msg2);
    SpannableStringBuilder builder = new SpannableStringBuilder(
      regionStr.toString());
    ForegroundColorSpan span = new ForegroundColorSpan(
      Color.parseColor("#7f8c8d"));
    builder.setSpan(span, start, regionStr.length(),
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    AbsoluteSizeSpan span0 = new AbsoluteSizeSpan(
      (int) ScreenUtil.convertDpToPixel(12));
    builder.setSpan(span0, start, regionStr.length(),
      Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    return builder;
  }

  /**
   * Opens a single-choice picker preselected at the current scaleOption; a choice stores the index
   * and rewrites the label of row index.
   */
  private void showScaleDialog(final ArrayAdapter adapter,
                               final List items, final int index) {
    String title = activity.getString(R.string.img_res_scale_opt);
    AlertDialog.Builder builder = new RoundCornerDialogBuilder(activity);
    builder.setTitle(title);

    String[] scaleValues = activity.getResources().getStringArray(
      R.array.scale_option);
    builder.setSingleChoiceItems(scaleValues, scaleOption,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          scaleOption = which;

          String fitStr = getFitText();
          CharSequence label = buildLabel(activity.getString(R.string.img_res_fit_opt),
            fitStr);
          if (label != null) {
            // Removing and then inserting at the same index keeps the row order. The ArrayAdapter
            // is backed by this same list, so notifyDataSetChanged shows the new label.
            synchronized (items) {
              items.remove(index);
              items.add(index, label);
              adapter.notifyDataSetChanged();
            }
          }
        }
      });
    builder.show();
  }

  /**
   * Gives the display text for scaleOption, for example 2 (RESIZEOPT_FIT_TO) gives the crop-fit
   * string; an index outside 0 to 2 gives an empty string.
   */
  private String getFitText() {
    String fitStr = "";
    switch (scaleOption) {
      case RESIZEOPT_FIT_TO:
        fitStr = activity.getString(R.string.img_res_fit_crop_fit);
        break;
      case RESIZEOPT_FIT_MAX_SIZE:
        fitStr = activity.getString(R.string.img_res_fit_aspect);
        break;
      case RESIZEOPT_FIT_EXACTLY:
        fitStr = activity.getString(R.string.img_res_fit_no_aspect);
        break;
    }
    return fitStr;
  }

  /**
   * Returns {width, height} for sizeOption 0 to 4, for example 2 gives {640, 480}. Any other index
   * returns null, and callers then show the custom-size text instead.
   */
  private int[] getPresetSize() {
    int nWidth = 0;
    int nHeight = 0;
    switch (sizeOption) {
      case RESIZEOPT_MOBILE:
        nWidth = 160;
        nHeight = 120;
        break;
      case RESIZEOPT_SMALL:
        nWidth = 320;
        nHeight = 240;
        break;
      case RESIZEOPT_NORMAL:
        nWidth = 640;
        nHeight = 480;
        break;
      case RESIZEOPT_LARGE:
        nWidth = 800;
        nHeight = 600;
        break;
      case RESIZEOPT_EXTRA_LARGE:
        nWidth = 1024;
        nHeight = 768;
        break;
    }
    if (nWidth > 0 && nHeight > 0) {
      return new int[]{nWidth, nHeight};
    }
    return null;
  }

  /**
   * Starts a folder browser at the current save folder, or at external storage's Temp folder when
   * none is set. The start folder is created first if it is missing, and if that throws, the
   * browser is not shown.
   */
  private void showFolderPicker(final ArrayAdapter adapter,
                                final List items, final int index,
                                String saveFolder) {
    String title = activity.getString(R.string.img_res_save_folder);
    String oldPath = null;

    if (saveFolder != null && saveFolder.length() > 0) {
      oldPath = saveFolder;
    } else {
      oldPath = Environment.getExternalStorageDirectory() + "/Temp";
    }

    File startDir = new File(oldPath);
    if (!startDir.exists() || !startDir.isDirectory()) {
      try {
        FileMgr.createFolder(activity, startDir.getParentFile(),
          startDir.getName());
      } catch (Exception e) {
        LogUtil.e(e);
        return;
      }
    }

    String startPath = startDir.getAbsolutePath();
    CmdBrowserDialog.showDialog(activity,
      title, startPath, 4, "", false,
      new ResultCallback() {

        @Override
        public void run(Object o) {
          // The browser delivers its result as an Object; it is cast to String[] and handled by
          // the overload below.
          run((String[]) o);
        }

        public void run(String[] pathes) {
          // Only the first returned path is used; a null or empty result leaves the save folder
          // unchanged.
          if (pathes != null && pathes.length >= 1) {
            File folder = new File(pathes[0]);
            // A folder that is missing, is not a directory or fails File.canWrite gets a second
            // check through FileMgr.canWritableFolder. If that returns false or throws, a toast is
            // shown and the old folder is kept.
            if (!folder.exists() || !folder.isDirectory()
              || !folder.canWrite()) {
              boolean bRet = false;
              try {
                bRet = FileMgr.canWritableFolder(activity,
                  folder);
              } catch (Exception e) {
                LogUtil.e(e);
              }
              if (!bRet) {
                ToastUtil.show(
                  activity,
                  activity.getString(R.string.msg_cannot_write_selectfolder),
                  Toast.LENGTH_SHORT);
                return;
              }
            }

            // The qualifier is needed because the method parameter saveFolder shadows the field
            // inside this anonymous class.
            ResizeDialog.this.saveFolder = folder.getAbsolutePath();
            CharSequence label = buildLabel(activity.getString(R.string.img_res_save_folder),
              ResizeDialog.this.saveFolder);
            if (label != null) {
              synchronized (items) {
                items.remove(index);
                items.add(index, label);
                adapter.notifyDataSetChanged();
              }
            }
          }
        }
      });

  }

  /**
   * Opens the preset-size picker. After a choice the row shows "W x H" for presets 0 to 4, or the
   * custom-size text otherwise; the width and height fields are not touched here.
   */
  private void showSizeDialog(final ArrayAdapter adapter,
                              final List items, final int index) {
    String title = activity.getString(R.string.img_res_image_size);
    AlertDialog.Builder builder = new RoundCornerDialogBuilder(activity);
    builder.setTitle(title);

    String[] scaleValues = activity.getResources().getStringArray(
      R.array.image_resizes);
    builder.setSingleChoiceItems(scaleValues, sizeOption,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          sizeOption = which;

          String customSizeStr = activity.getString(R.string.img_res_custom_size);
          String dispStr = customSizeStr;
          int[] sizes = getPresetSize();
          if (sizes != null) {
            dispStr = sizes[0] + " x " + sizes[1];
          }
          CharSequence label = buildLabel(activity.getString(R.string.img_res_image_size),
            dispStr);
          if (label != null) {
            synchronized (items) {
              items.remove(index);
              items.add(index, label);
              adapter.notifyDataSetChanged();
            }
          }
        }
      });
    builder.show();
  }

  /**
   * Shows two inputs prefilled with the current width and height, each fully selected so that
   * typing replaces the old value.
   */
  private void showCustomSizeDialog(final ArrayAdapter adapter,
                                    final List items, final int index) {
    String title = activity.getString(R.string.img_res_image_size);
    LayoutInflater li = LayoutInflater.from(activity);
    final View dialogView = li.inflate(R.layout.dialog_image_resize_input, null);

    TextView widthLabel = (TextView) dialogView.findViewById(R.id.tv_width_label);
    final AppCompatEditText widthInput = (AppCompatEditText) dialogView.findViewById(R.id.et_width_input);

    TextView heightLabel = (TextView) dialogView.findViewById(R.id.tv_height_label);
    final AppCompatEditText heightInput = (AppCompatEditText) dialogView.findViewById(R.id.et_height_input);

    AlertDialog.Builder builder = new RoundCornerDialogBuilder(activity);
    builder.setTitle(title);

    // Holds the width input at index 0 and the height input at index 1, the order the OK handler
    // parses them in.
    final List<TextView> inputs = new ArrayList<TextView>();

    widthLabel.setText(activity.getString(R.string.img_res_width) + ": (10 ~ 2048)");
    String nValue = String.valueOf(width);
    widthInput.setText(nValue);
    if (nValue.length() > 0) {
      widthInput.setSelection(0, nValue.length());
    }
    inputs.add(widthInput);

    heightLabel.setText(activity.getString(R.string.img_res_height) + ": (10 ~ 2048)");
    nValue = String.valueOf(height);
    heightInput.setText(nValue);
    if (nValue.length() > 0) {
      heightInput.setSelection(0, nValue.length());
    }
    inputs.add(heightInput);

    builder.setView(dialogView);
    DialogInterface.OnClickListener dialogClick = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          try {
            int[] nValues = new int[2];
            // Both values must parse and lie in 10 to 2048 inclusive. For example, 640 and 5 stops
            // at the height, and "abc" throws NumberFormatException, which is logged; in both
            // cases width and height stay unchanged.
            for (int i = 0; i < 2; i++) {
              int nValue = Integer.parseInt(inputs
                .get(i).getText().toString());
              nValues[i] = nValue;
              if (nValue < 10
                || nValue > 2048) {
                return;
              }
            }

            // The fields are written only after both values pass, so a rejected height can never
            // leave a new width paired with the old height.
            width = nValues[0];
            height = nValues[1];
            // For example, inputs 800 and 600 give the label "800 x 600".
            String dispStr = width + " x " + height;

            CharSequence label = buildLabel(activity.getString(R.string.img_res_custom_size),
              dispStr);
            if (label != null) {
              synchronized (items) {
                items.remove(index);
                items.add(index, label);
                adapter.notifyDataSetChanged();
              }
            }
          } catch (Exception e) {
            LogUtil.e(e);
          }
        }
        // Runs for both OK and Cancel because both buttons share this listener.
        inputs.clear();
      }
    };

    builder.setPositiveButton(R.string.ok, dialogClick);
    builder.setNegativeButton(R.string.cancel, dialogClick);
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        inputs.clear();
      }
    });

    // set icon
    int iconColor = DialogHelper.getIconResId(0);
    // Light themes use DialogHelper.getIconResId(2) instead of iconColor(0); the result goes to
    // setIcon as a resource id.
    if (ThemeUtil.isUsingLightTheme(activity)) {
      iconColor = DialogHelper.getIconResId(2);
    }
    builder.setIcon(iconColor);

    builder.show();
  }

  /**
   * Shows the main dialog with rows 0 to 3: size, fit, folder and custom size. The switch below
   * and each sub-dialog's index argument depend on this order.
   */
  public void showDialog() {
    LayoutInflater li = (LayoutInflater) activity
      .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    final View dialogView = li.inflate(android.R.layout.simple_list_item_1, null);
    AlertDialog.Builder builder = new RoundCornerDialogBuilder(activity);
    builder.setTitle(title);

    String customSize = activity.getString(R.string.img_res_custom_size);

    String sizeStr = customSize;
    int[] sizes = getPresetSize();
    if (sizes != null) {
      sizeStr = sizes[0] + " x " + sizes[1];
    }
    String fitStr = getFitText();
    // The custom-size row always shows the stored width and height, even while a preset is
    // selected.
    String fileSizeStr = width + " x " + height;
    CharSequence[] items = {
      buildLabel(activity.getString(R.string.img_res_image_size),
        sizeStr),
      buildLabel(activity.getString(R.string.img_res_fit_opt), fitStr),
      buildLabel(activity.getString(R.string.img_res_save_folder),
        saveFolder),
      buildLabel(customSize, fileSizeStr)};

    // The rows are copied into an ArrayList because Arrays.asList is fixed-size, and the
    // sub-dialogs remove and insert rows.
    final List itemList = new ArrayList(Arrays.asList(items));
    final ArrayAdapter adapter = new ArrayAdapter(activity,
      android.R.layout.simple_list_item_1, android.R.id.text1, itemList);

    // Preselecting row 0 is only an initial highlight. Tapping a row opens its sub-dialog and
    // leaves this dialog open.
    builder.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case 0:
            // 이미지 크기
            showSizeDialog(adapter, itemList, which);
            break;
          case 1:
            // 크기 조절
            showScaleDialog(adapter, itemList, which);
            break;
          case 2:
            // 저장 경로
            showFolderPicker(adapter, itemList, which, saveFolder);
            break;
          case 3:
            // 사용자 지정 크기 설정
            showCustomSizeDialog(adapter, itemList, which);
            break;
        }
      }
    });
    // Every option is copied into the activity's public fields before the callback runs, so the
    // callback can read them there; scaleOption goes into fitOption.
    builder.setPositiveButton(R.string.ok,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          try {
            activity.sizeOption = sizeOption;
            activity.fitOption = scaleOption;
            activity.customWidth = width;
            activity.customHeight = height;
            activity.workingDir = saveFolder;
            activity.saveToMediaStore = keepAspect;
            callback.run(new Boolean[]{true});
          } catch (Exception e) {
            LogUtil.e(e);
          }
        }
      });
    // Cancel and Back both report null without copying anything, so the activity keeps its earlier
    // options.
    builder.setNegativeButton(R.string.cancel,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          try {
            callback.run(null);
          } catch (Exception e) {
            LogUtil.e(e);
          }
        }
      });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        try {
          callback.run(null);
        } catch (Exception e) {
          LogUtil.e(e);
        }
      }
    });
    builder.show();
  }

  // 이미지 크기 조절 옵션
  private static final int RESIZEOPT_MOBILE = 0;
  private static final int RESIZEOPT_SMALL = 1;
  private static final int RESIZEOPT_NORMAL = 2;
  private static final int RESIZEOPT_LARGE = 3;
  private static final int RESIZEOPT_EXTRA_LARGE = 4;

  // 이미지 크기 조절 방법
  public static final int RESIZEOPT_FIT_EXACTLY = 0;
  public static final int RESIZEOPT_FIT_MAX_SIZE = 1;
  public static final int RESIZEOPT_FIT_TO = 2;

  @Override
  public void onClick(View v) {

  }

  @Override
  public void onCancel(DialogInterface dialog) {

  }
}
