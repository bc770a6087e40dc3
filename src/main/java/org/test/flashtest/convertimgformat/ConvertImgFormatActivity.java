/*
 * Lets the user gather images from the launching intent, a gallery picker or a file browser,
 * preview them, and convert the checked ones to BMP, WBMP, PNG, JPG, TIFF or a single PDF,
 * optionally scaled. ImageItem wraps each source Uri, and the same objects sit in both the drawer
 * thumbnail list and the preview pager, so a checkbox toggled in either view changes one shared
 * state. Size and format choices live in fields that are persisted to preferences. ConvertTask
 * reads these fields on a background thread, measures each image, and runs one ConvertRunnable per
 * image on a thread pool. It then reports the totals on the UI thread.
 */
package org.test.flashtest.convertimgformat;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import helper.FileUris;
import ca.UriPathResolver;

import com.github.clans.fab.FloatingActionButton;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import imageloader.ImageLoader.PositionAware;

import decorder.scapDec.convertFormat.NaverBlogFileDownloadActivity;
import decorder.scapDec.convertFormat.UseFreeImage;

import callback.ResultCallback;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.imageresize.ImageResizeDialog;

import app.ui.dialog.DialogHelper;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.browser.dialog.CmdBrowserDialog;
import org.test.flashtest.browser.dialog.OpenAsDialog;
import org.test.flashtest.customview.GalaxyMenuAppCompatActivity;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;
import mediastore.MediaStoreUtil;
import org.test.flashtest.util.BitmapUtil;
import org.test.flashtest.util.CommonTask;
import org.test.flashtest.util.DeviceUtil;
import org.test.flashtest.util.FileUtil;
import org.test.flashtest.util.ImageUtils;
import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.ProgressDialogX;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.util.ThemeUtil;
import org.test.flashtest.util.ToastUtil;
import org.test.flashtest.util.UIControlUtil;
import org.test.flashtest.util.Util;

import storage.StorageUtil;

import prefs.PrefUtil;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import imageloader.ImageLoader;

import app.imageresize2.ImageInfo;
import app.imageresize2.ViewCleaner;

/**
 * Also serves as the click listener for the cancel, OK, option and floating buttons; onClick
 * dispatches by view id.
 */
public class ConvertImgFormatActivity extends GalaxyMenuAppCompatActivity
        implements View.OnClickListener {
    private static final String LOG_TAG = "ConvertImgFormatActivity";

    /**
     * Eleven labels built in setupSpinners: indexes 0..9 read 100% down to 10% in steps of 10, and
     * index 10 is the custom-size entry. sizeIndex indexes into this array.
     */
    public String[] sizeOptions;
    public String[] typeOptions;
    /**
     * Used only when sizeIndex is 10; ConvertRunnable applies them only when both exceed 10. They
     * start at 0 until loadSettings reads saved values.
     */
    public int customWidth, customHeight;
    /**
     * When true, each converted non-PDF output is also inserted through MediaStoreUtil after it
     * has been written.
     */
    public boolean saveToMediaStore = true;
    /**
     * 0 keeps the source dimensions, 1..9 scale by (10 - index) * 10 percent, and 10 uses
     * customWidth/customHeight. The pool threads read it while converting.
     */
    public int sizeIndex = 0;
    /**
     * Output directory; loadSettings replaces an empty value with defaultDir and creates the
     * folder if it is missing.
     */
    public String workingDir = "";
    /**
     * Output code set by the type spinner: BMP 0, JPG 2, PNG 13, TIFF 18, WBMP 19, PDF 50. -1
     * means nothing is chosen; convertImages then does nothing and createUniqueFile throws.
     */
    public int convertFormat = -1;
    DisplayImageOptions imageOptions;

    /**
     * Package-visible so PreviewLayoutListener can load pager previews with the same loader and
     * imageOptions.
     */
    ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Package-visible so PreviewLoadListener can compare its page position with the page currently
     * shown.
     */
    ViewPager viewPager;
    private PreviewPagerAdapter pagerAdapter;
    private ListView fileListView;
    private ThumbnailListAdapter thumbnailAdapter;
    private TextView emptyText;
    private Button cancelButton, okButton, convertButton;
    private ViewGroup fileInfoLayout;
    private View fileInfoDownLine;
    private TextView filePathText;
    private TextView fileSizeText;
    private ImageButton optionButton;
    private HorizontalScrollView filePathScroll;
    private TextView pageText;
    private FloatingActionButton floatingButton;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Pager page views keyed by adapter position. instantiateItem fills it and destroyItem empties
     * it, so the thumbnail checkbox handler can reach the checkbox of the matching page.
     */
    private WeakHashMap viewCache = new WeakHashMap<Integer, View>();

    /**
     * Holds at most one live conversion: starting a new one stops the previous one, and onDestroy
     * stops it too.
     */
    private ConvertTask convertTask;

    private AppCompatSpinner imgSizeSpinner;
    private AppCompatSpinner imgTypeSpinner;
    private File defaultDir;
    /**
     * Parent folder of the last local file shown in the info bar; used as the start folder for the
     * file-open menu entry.
     */
    private String lastDirectory;


    /**
     * Preference keys shared by loadSettings, saveSettings and the spinner listeners; renaming one
     * loses the stored value.
     */
    private final String prefKeySize = "pref_fc_imgresize_size";
    private final String prefKeyCustomWidth = "pref_fc_imgresize_custom_width";
    private final String prefKeyCustomHeight = "pref_fc_imgresize_custom_height";
    private final String prefKeyFormat = "pref_fc_imageresize_format";
    private final String prefKeySaveMediaStore = "pref_fc_imagesize_save_mediastore";

    /**
     * Set to true once the explain dialog is confirmed with its checkbox ticked; after that
     * showExplainDialog never shows the dialog again.
     */
    private final String prefKeyExplainShown = "read_fc_resize_type_exp";

    /**
     * True when the launching intent gave no path. The info bar then starts hidden and the options
     * menu is opened automatically after the window attaches.
     */
    private boolean openedEmpty = false;
    private int pendingIndex = 0;


    /**
     * One source image, identified by its Uri. file is set only when the Uri resolves to an
     * existing regular file, and most accessors then prefer the file over the Uri. size is filled
     * later by PreviewLoadListener; mediaType is detected lazily and cached.
     */
    class ImageItem {
        Uri uri;
        private File file;
        boolean selected;
        boolean sizeLoaded;
        String displayName;
        /**
         * Pixel width and height. They stay 0 until PreviewLoadListener decodes the image, and
         * updateFileInfo shows them.
         */
        int[] size = new int[2];
        /**
         * -1 means not yet detected. A failed detection leaves -1, so getMediaType tries again on
         * the next call.
         */
        int mediaType = -1;

        public ImageItem(Uri uri, boolean selected) {
            this.uri = uri;
            this.selected = selected;
            try {
                // A resolver exception, or a path that is not an existing file, leaves file null;
                // every later call then treats the item as a content-Uri item.
                String path = UriPathResolver.getPath(ConvertImgFormatActivity.this, uri);
                if (StringUtils.isNotNull(path)) {
                    File f = new File(path);
                    if (f.exists() && f.isFile()) {
                        file = f;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        /**
         * Existence is checked again on each call, so a file deleted after the item was created
         * makes this return false. getPath, getSize and getDisplayName still use the File in that
         * case.
         */
        public boolean isLocalFile() {
            return file != null && file.exists();
        }

        /**
         * Opens the Uri read-only and returns null on any failure, so callers must check. The
         * caller is responsible for closing the descriptor.
         */
        public ParcelFileDescriptor openDescriptor(Context ctxt) {
            try {
                return ctxt.getContentResolver().openFileDescriptor(uri, "r");
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }

        /**
         * Byte length of the file; for Uri items, the size ImageUtils reports, with negative
         * results raised to 0 so the conversion totals never go down.
         */
        public long getSize() {
            if (file != null) {
                return file.length();
            }
            return Math.max(ImageUtils.getImageFileSize(ConvertImgFormatActivity.this, uri), 0);
        }

        /**
         * Non-local items take their name from the Uri's last path segment, or from the current
         * time in milliseconds if that is empty. The name is cached in displayName so later calls
         * return the same name.
         */
        public String getDisplayName() {
            if (file != null) {
                return file.getName();
            }
            if (TextUtils.isEmpty(displayName)) {
                displayName = uri.getLastPathSegment();
                if (TextUtils.isEmpty(displayName)) {
                    displayName = String.valueOf(System.currentTimeMillis());
                }
                // media types in 0x10..0x1f are images
                if ((FileUtil.getMediaTypeOfFileName(displayName) & 0xf0) != 16) {
                    // When the name has no image type, an extension is appended so that output
                    // naming and typing work. Example: a Uri ending in 1234 whose content type is
                    // not 18 becomes 1234.jpg; if the content type is 18 it becomes 1234.png.
                    if (getMediaType() != 18) {
                        displayName += ".jpg";
                    } else {
                        displayName += ".png";
                    }
                }
            }

            return displayName;
        }

        /**
         * For Uri items this is the Uri's path component, not a filesystem path; the info bar
         * shows it only for local items.
         */
        public String getPath() {
            if (file != null) {
                return file.getAbsolutePath();
            }
            return uri.getPath();
        }

        /**
         * Local files are typed by FileUtil. Uri items are typed by reading the stream's leading
         * signature and then typing a placeholder name with the detected extension. The stop flag
         * is never set here, so detection runs to completion.
         */
        public int getMediaType() {
            if (mediaType != -1)
                return mediaType;
            if (file != null) {
                mediaType = FileUtil.getMediaTypeOfFile(file);
            } else {
                AtomicBoolean stop = new AtomicBoolean(false);
                try (InputStream is = getContentResolver().openInputStream(uri)) {
                    OpenAsDialog.SignatureDetector detector = new OpenAsDialog.SignatureDetector(stop);
                    OpenAsDialog.FileSignature signature = detector.detect(is);
                    if (signature != null && StringUtils.isNotNull(signature.extension)) {
                        // getMediaTypeFromExtension takes a file name as well as the extension, so
                        // a placeholder name is built around the detected extension.
                        String name = "dummy." + signature.extension;
                        mediaType = FileUtil.getMediaTypeFromExtension(signature.extension, name);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
            return mediaType;
        }

        public Uri getContentUri() {
            if (file != null) {
                return Uri.fromFile(file);
            }
            return uri;
        }

        public boolean matchesUri(Uri uri) {
            return this.uri.equals(uri);
        }

    }

    /**
     * Appends each Uri that is not already listed to both adapters' lists; new items start
     * checked. It then refreshes both views and moves the pager to the first Uri passed. Before
     * setupFileList has created the adapters this does nothing.
     */
    private void addUris(Uri... uris) {
        if (uris.length == 0) return;
        if (thumbnailAdapter != null) {
            ArrayList<ImageItem> list = thumbnailAdapter.getItems();
            boolean changes = false;
            for (Uri uri : uris) {
                boolean alreadyAdded = false;
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i).matchesUri(uri)) {
                        alreadyAdded = true;
                        break;
                    }
                }
                if (!alreadyAdded) {
                    ImageItem item = new ImageItem(uri, true);
                    // The same ImageItem object goes into both lists, and at the same index. The
                    // thumbnail checkbox handler relies on this when it looks up pager pages by
                    // position.
                    thumbnailAdapter.getItems().add(item);
                    pagerAdapter.getItems().add(item);
                    changes = true;
                }
            }
            if (changes) {
                thumbnailAdapter.notifyDataSetChanged();
                pagerAdapter.notifyDataSetChanged();
                // The first Uri is looked up even if it was already present, so picking an
                // existing image still jumps to it. onPageSelected is called directly because
                // setCurrentItem does not fire the listener when that page is already current.
                int pos = pagerAdapter.indexOfUri(uris[0]);
                if (pos >= 0) {
                    viewPager.setCurrentItem(pos, true);
                    pageChangeListener.onPageSelected(pos);
                }
            }
            if (emptyText.getVisibility() == View.VISIBLE) {
                emptyText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Drawer list of thumbnails with names and checkboxes. Its list is separate from the pager's,
     * but holds the same ImageItem objects in the same order.
     */
    class ThumbnailListAdapter extends BaseAdapter implements View.OnClickListener {
        private LayoutInflater inflater = null;
        private Context context;
        private ArrayList items;

        public ThumbnailListAdapter(Context ctxt) {
            this.context = ctxt;
            inflater = LayoutInflater.from(ctxt);
            items = new ArrayList();
        }

        public void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        public ArrayList getItems() {
            return items;
        }

        /**
         * Returns a new list of the checked items, in list order. convertImages, convertToPdf and
         * confirmConvert each work on their own snapshot.
         */
        public ArrayList getSelectedItems() {
            ArrayList list = new ArrayList();
            for (ImageItem item : (ArrayList<ImageItem>) items) {
                if (item.selected) {
                    list.add(item);
                }
            }
            return list;
        }

        /**
         * Copies the given items into the adapter's own list, so later changes to newItems do not
         * affect the adapter.
         */
        public void setItems(ArrayList newItems) {
            items.clear();
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows through ThumbnailViewHolder. The checkbox tag stores the row position for
         * onClick. The placeholder icon is set before loading starts, so a recycled row does not
         * keep the previous image.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ThumbnailViewHolder holder;
            if (view == null) {
                view = inflater.inflate(R.layout.image_resize_list_item, null);
                holder = new ThumbnailViewHolder();
                holder.thumbnail = (ImageView) view.findViewById(R.id.thumbIv);
                holder.nameText = (TextView) view.findViewById(R.id.nameTv);
                holder.checkBox = (CheckBox) view.findViewById(R.id.selChk);
                view.setTag(holder);
            } else {
                holder = (ThumbnailViewHolder) view.getTag();
            }

            ImageItem item = (ImageItem) getItem(position);
            if (item != null) {
                holder.nameText.setText(item.getDisplayName());
                holder.checkBox.setChecked(item.selected);
                holder.checkBox.setTag(position);
                holder.checkBox.setOnClickListener(this);
                holder.thumbnail.setTag(R.id.thumbImageUniversalLoader, position);
                holder.thumbnail.setImageResource(R.drawable.file_img_icon);
                // Local files go through one loader entry and return early; Uri items go through
                // the other entry, with the view wrapped in PositionAware.
                if (item.isLocalFile()) {
                    //image from file
                    imageLoader.displayImage(item.getContentUri().toString(), holder.thumbnail, imageOptions, position, null);
                    return view;
                }
                imageLoader.displayImage(item.getContentUri().toString(),
                        new PositionAware(holder.thumbnail, position),
                        imageOptions, null, null, null);

            }
            return view;
        }

        /**
         * Toggles the item at the tagged position and redraws the list. If the pager page at that
         * same position is in viewCache, its checkbox is updated too; this depends on both
         * adapters keeping the same order.
         */
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.selChk) {
                Object tag = v.getTag();
                if (tag != null && tag instanceof Integer) {
                    Integer pos = (Integer) tag;
                    ImageItem item = (ImageItem) getItem(pos);
                    if (item != null) {
                        item.selected = !item.selected;
                        notifyDataSetChanged();
                        View viewToTheList = (View) viewCache.get(pos);
                        if (viewToTheList != null) {
                            CheckBox chk = (CheckBox) viewToTheList.findViewById(R.id.selectChk);
                            if (chk != null) {
                                chk.setChecked(item.selected);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Caches the row's child views so getView skips findViewById on recycled rows.
     */
    class ThumbnailViewHolder {
        ImageView thumbnail;
        TextView nameText;
        CheckBox checkBox;
    }

    /**
     * Item whose details the info bar shows. It is set only for local files and cleared by the
     * clear-list dialog.
     */
    private ImageItem selectedItem;

    /**
     * Pager of full previews, each page with a checkbox. A page loads its image only after its
     * first layout pass, through PreviewLayoutListener, which also triggers decoding of the item's
     * size.
     */
    class PreviewPagerAdapter extends PagerAdapter {
        LayoutInflater inflater = null;
        Context context;
        ArrayList items;


        public PreviewPagerAdapter(Context ctxt) {
            this.context = ctxt;
            inflater = LayoutInflater.from(ctxt);
            items = new ArrayList();
        }

        public void clearItems() {
            items.clear();
            notifyDataSetChanged();
        }

        public ImageItem getItemAt(int index) {
            if (index >= 0 && index < items.size()) {
                return (ImageItem) items.get(index);
            }
            return null;
        }

        public ArrayList getItems() {
            return items;
        }

        /**
         * Linear search by original Uri; returns -1 when the Uri is absent.
         */
        public int indexOfUri(Uri uri) {
            for (int i = 0; i < items.size(); i++) {
                if (((ImageItem) items.get(i)).matchesUri(uri)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Removes the page view and its viewCache entry, so the thumbnail handler stops updating a
         * checkbox that is no longer attached.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            ((ViewPager) container).removeView(view);
            viewCache.remove(position);
        }

        public void setItems(List files) {
            items.clear();
            items.addAll(files);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returning POSITION_NONE when the list is empty makes the pager drop all pages after
         * clearItems. Otherwise the default keeps the existing pages where they are.
         */
        @Override
        public int getItemPosition(Object object) {
            if (items.size() == 0) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        /**
         * Binds the checkbox to the ImageItem through its tag. A click writes the new state into
         * the shared item and refreshes the thumbnail list. A position beyond the list yields a
         * page with no image.
         */
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View view = inflater.inflate(R.layout.image_resize_viewpager, null);

            ImageView photoView = (ImageView) view.findViewById(R.id.photoIv);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.selectChk);
            if (position < items.size()) {
                checkBox.setTag(items.get(position));
                checkBox.setChecked(((ImageItem) items.get(position)).selected);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object object = v.getTag();
                        if (object != null && object instanceof ImageItem) {
                            CheckBox cb = (CheckBox) v;
                            ((ImageItem) object).selected = cb.isChecked();
                            thumbnailAdapter.notifyDataSetChanged();
                        }
                    }
                });
                ImageItem item = (ImageItem) items.get(position);
                itemWorkaround(photoView, position, item);
            }
            ((ViewPager) container).addView(view);
            viewCache.put(position, view);
            return view;
        }

        /**
         * Registers a global-layout listener that removes itself on its first callback, so the
         * image load starts once, after the view has a size.
         */
        private void itemWorkaround(ImageView photoView, int position, ImageItem item) {
            photoView.getViewTreeObserver().addOnGlobalLayoutListener(new PreviewLayoutListener(this, ConvertImgFormatActivity.this, photoView, position, item));
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return (view == obj);
        }
    }

    /**
     * Created once in setupFileList; addUris also calls its onPageSelected directly.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * Builds the adapters and listeners only on the first call, while thumbnailAdapter is null. It
     * creates one checked ImageItem per path. The empty-text visibility follows the number of
     * paths, and the passed list is emptied at the end, so it must be non-null and not reused.
     */
    private void setupFileList(final ArrayList<String> paths) {
        if (thumbnailAdapter == null) {
            fileListView.setOnScrollListener(new PauseOnScrollListener(imageLoader, true, true));
            fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView parent, View view,
                                        int position, long id) {
                    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                        drawerLayout.closeDrawers();
                    }
                    // Only local items move the pager; tapping a Uri item just closes the drawer.
                    ImageItem item = (ImageItem) thumbnailAdapter.getItem(position);
                    if (item != null) {
                        if (item.isLocalFile()) {
                            selectedItem = item;
                            int pos = pagerAdapter.indexOfUri(item.uri);
                            if (pos >= 0) {
                                viewPager.setCurrentItem(pos, true);
                            } else {
                                // A local item missing from the pager leaves the pager where it is
                                // and blanks the size line.
                                fileSizeText.setText("");
                            }
                        }
                    }
                }
            });
            thumbnailAdapter = new ThumbnailListAdapter(this);
            fileListView.setAdapter(thumbnailAdapter);
            ArrayList<ImageItem> fileset = new ArrayList<ImageItem>();
            for (String path : paths) {
                fileset.add(new ImageItem(Uri.fromFile(new File(path)), true));
            }
            thumbnailAdapter.setItems(fileset);

            pagerAdapter = new PreviewPagerAdapter(this);
            pagerAdapter.setItems(fileset);
            viewPager.setAdapter(pagerAdapter);
            pageChangeListener = new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int arg0) {
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                }

                @Override
                public void onPageSelected(int position) {
                    ImageItem item = pagerAdapter.getItemAt(position);
                    if (item != null) {
                        // For Uri items the info bar keeps the previous item's data and only the
                        // counter updates. Example: position 0 of 3 items shows 1/3.
                        if (item.isLocalFile()) {
                            selectedItem = item;
                            fileInfoLayout.setVisibility(View.VISIBLE);
                            fileInfoDownLine.setVisibility(View.VISIBLE);
                            updateFileInfo();
                            showFilePath(selectedItem.getPath());
                        }
                    }
                    pageText.setText(String.valueOf(position + 1) + "/" + pagerAdapter.getCount());
                    pageText.setVisibility(View.VISIBLE);
                }
            };
            viewPager.addOnPageChangeListener(pageChangeListener);
            // Called directly because attaching the adapter does not report the first page as
            // selected.
            if (fileset.size() > 0) {
                pageChangeListener.onPageSelected(0);
            }
        }
        if (paths != null && paths.size() > 0) {
            emptyText.setVisibility(View.GONE);
        } else {
            emptyText.setVisibility(View.VISIBLE);
        }
        paths.clear();
    }

    /**
     * ArrayAdapter variant that colors both the closed spinner text and the dropdown rows with the
     * theme's primary text color, or gray if the theme lookup throws. Argument order: closed-view
     * layout, text id inside it, dropdown layout, text id inside that, items.
     */
    class FormatSpinnerAdapter extends ArrayAdapter {

        private Context context;
        private int layoutResId;
        private int dropDownLayoutResId;
        private int textResId = 0;
        private int dropDownTextResId = 0;

        private final LayoutInflater inflater;
        private int textColor = Color.GRAY;
        private List items;

        public FormatSpinnerAdapter(Context context, int resId,
                                    int layoutId, int dropDownLayoutId, int dropDownTextId, List objects) {
            super(context, resId, layoutId, objects);
            this.context = context;
            this.layoutResId = resId;
            this.inflater = LayoutInflater.from(context);
            this.textResId = layoutId;
            this.dropDownLayoutResId = dropDownLayoutId;
            this.dropDownTextResId = dropDownTextId;
            this.items = objects;
            // Resolves textColorPrimary and reads the color through obtainStyledAttributes, using
            // white when the array holds no color. The array is recycled right after reading.
            try {
                TypedValue typedValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true);
                TypedArray array = obtainStyledAttributes(typedValue.data, new int[]{android.R.attr.textColorPrimary});

                textColor = array.getColor(0, Color.WHITE);
                array.recycle();
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(dropDownLayoutResId, parent, false);
            }
            TextView textView;
            try {
                if (dropDownTextResId == 0) {
                    //If no custom field is assigned, assume the whole resource is a TextView
                    textView = (TextView) convertView;
                } else {
                    //If field ID is specified, then try to find it from the inflated view.
                    textView = (TextView) convertView.findViewById(dropDownTextResId);
                }
                textView.setTextColor(textColor);
            } catch (ClassCastException e) {
                LogUtil.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            // Items here are always strings, so the CharSequence branch is the one taken.
            Object item = getItem(position);
            if (item instanceof CharSequence) {
                textView.setText((CharSequence) item);
            } else {
                textView.setText(item.toString());
            }

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
            }

            TextView textView;
            try {
                if (textResId == 0) {
                    //If no custom field is assigned, assume the whole resource is a TextView
                    textView = (TextView) convertView;
                } else {
                    //If field ID is specified, then try to find it from the inflated view.
                    textView = (TextView) convertView.findViewById(textResId);
                }
                textView.setTextColor(textColor);
            } catch (ClassCastException e) {
                LogUtil.e("ArrayAdapter", "You must supply a resource ID for a TextView");
                throw new IllegalStateException(
                        "ArrayAdapter requires the resource ID to be a TextView", e);
            }

            Object item = getItem(position);
            if (item instanceof CharSequence) {
                textView.setText((CharSequence) item);
            } else {
                textView.setText(item.toString());
            }

            return convertView;
        }
    }


    /**
     * Must run after loadSettings, because the initial selections come from sizeIndex and
     * convertFormat. Each selection listener writes the chosen value straight to preferences.
     */
    private void setupSpinners() {
        sizeOptions = new String[11];
        // Fills indexes 0..9 with 100 - i*10: index 0 gives 100%, 5 gives 50%, 9 gives 10%. The
        // last slot then receives the custom-size label.
        for (int i = 0; i < sizeOptions.length - 1; i++) {
            int value = 100 - (i * 10);
            sizeOptions[i] = String.valueOf(value) + "%";
        }
        sizeOptions[sizeOptions.length - 1] = getString(R.string.img_res_custom_size);

        FormatSpinnerAdapter sizeAdapter = new FormatSpinnerAdapter(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                android.R.id.text1,
                android.R.layout.simple_spinner_dropdown_item,
                android.R.id.text1,
                Arrays.asList(sizeOptions));

        imgSizeSpinner.setAdapter(sizeAdapter);
        imgSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (AdapterView.INVALID_POSITION != i) {
                    // Storing the index right away also updates the target size shown in the info
                    // bar.
                    sizeIndex = i;
                    PrefUtil.putInt(ConvertImgFormatActivity.this, prefKeySize, i);
                    updateFileInfo();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        imgSizeSpinner.setSelection(sizeIndex);

        // Label order sets the spinner positions; the listener and the restore code below look
        // labels up by text, not by position.
        typeOptions = new String[6];
        typeOptions[0] = "BMP";
        typeOptions[1] = "WBMP";
        typeOptions[2] = "PNG";
        typeOptions[3] = "JPG";
        typeOptions[4] = "TIFF";
        typeOptions[5] = "PDF";
        FormatSpinnerAdapter typeAdapter = new FormatSpinnerAdapter(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                android.R.id.text1,
                android.R.layout.simple_spinner_dropdown_item,
                android.R.id.text1,
                Arrays.asList(typeOptions));
        imgTypeSpinner.setAdapter(typeAdapter);
        imgTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (AdapterView.INVALID_POSITION != i) {
                    String value = typeOptions[i];
                    // Maps the label to the numeric output code that the native converter and
                    // createUniqueFile use. An unknown label returns without touching
                    // convertFormat or preferences.
                    switch (value) {
                        case "PNG":
                            convertFormat = 13;
                            break;
                        case "JPG":
                            convertFormat = 2;
                            break;
                        case "BMP":
                            convertFormat = 0;
                            break;
                        case "TIFF":
                            convertFormat = 18;
                            break;
                        case "WBMP":
                            convertFormat = 19;
                            break;
                        case "PDF":
                            convertFormat = 50;
                            break;
                        default:
                            return;
                    }
                    PrefUtil.putInt(ConvertImgFormatActivity.this, prefKeyFormat, convertFormat);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Restores the saved format by label. If convertFormat is -1 or an unknown code, no
        // selection is made here.
        if (convertFormat == 0) {
            imgTypeSpinner.setSelection(Arrays.asList(typeOptions).indexOf("BMP"));
        } else if (convertFormat == 19) {
            imgTypeSpinner.setSelection(Arrays.asList(typeOptions).indexOf("WBMP"));
        } else if (convertFormat == 13) {
            imgTypeSpinner.setSelection(Arrays.asList(typeOptions).indexOf("PNG"));
        } else if (convertFormat == 2) {
            imgTypeSpinner.setSelection(Arrays.asList(typeOptions).indexOf("JPG"));
        } else if (convertFormat == 18) {
            imgTypeSpinner.setSelection(Arrays.asList(typeOptions).indexOf("TIFF"));
        } else if (convertFormat == 50) {
            imgTypeSpinner.setSelection(Arrays.asList(typeOptions).indexOf("PDF"));
        }
    }


    /**
     * Injects a MENU key down/up pair from a separate thread, because Instrumentation.sendKeySync
     * may not be called on the main thread. Exceptions, for example from missing injection rights,
     * are only logged.
     */
    private void sendMenuKey() {
        Thread t = new Thread() {
            public void run() {
                if (isFinishing() == false) {
                    try {
                        Instrumentation inst = new Instrumentation();
                        KeyEvent evt = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
                        inst.sendKeySync(evt);
                        evt = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU);
                        inst.sendKeySync(evt);
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
            }
        };
        t.start();
    }

    /**
     * Asks only when the list has items. Confirming empties both adapters and viewCache and resets
     * the info bar and page counter; the image files on disk are untouched.
     */
    private void confirmClearHistory() {
        if (thumbnailAdapter != null && thumbnailAdapter.getCount() != 0) {
            AlertDialog.Builder builder = new RoundCornerDialogBuilder(this)
                    .setTitle(getString(R.string.notice_caption))
                    .setMessage(getString(R.string.msg_clear_history))
                    .setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            emptyText.setVisibility(View.VISIBLE);
                            if (thumbnailAdapter != null) {
                                thumbnailAdapter.clearItems();
                                thumbnailAdapter.notifyDataSetChanged();
                            }
                            if (pagerAdapter != null) {
                                pagerAdapter.clearItems();
                                pagerAdapter.notifyDataSetChanged();
                            }
                            viewCache.clear();
                            fileSizeText.setText("");
                            filePathText.setText("");
                            selectedItem = null;
                            pageText.setText("");
                            pageText.setVisibility(View.INVISIBLE);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
            int customIconId = DialogHelper.getIconResId(0);
            if (ThemeUtil.isUsingLightTheme(ConvertImgFormatActivity.this)) {
                customIconId = DialogHelper.getIconResId(2);
            }
            builder.setIcon(customIconId);
            builder.show();
        }
    }

    /**
     * Reads persisted settings, using the current field values as defaults. It must run after
     * defaultDir is set in onCreate. An empty working directory falls back to defaultDir, and the
     * folder is created if it does not exist.
     */
    private void loadSettings() {
        sizeIndex = PrefUtil.getInt(this, prefKeySize, sizeIndex);
        customWidth = PrefUtil.getInt(this, prefKeyCustomWidth, customWidth);
        customHeight = PrefUtil.getInt(this, prefKeyCustomHeight, customHeight);
        convertFormat = PrefUtil.getInt(this, prefKeyFormat, convertFormat);
        workingDir = PrefUtil.getString(ConvertImgFormatActivity.this, "pref_fc_imagesize_working_dir", workingDir);
        saveToMediaStore = PrefUtil.getBoolean(ConvertImgFormatActivity.this, prefKeySaveMediaStore, saveToMediaStore);

        if (workingDir == null || workingDir.length() == 0) {
            workingDir = defaultDir.getAbsolutePath();
        }

        File wd = new File(workingDir);
        if (!(wd.exists() && wd.isDirectory())) {
            wd.mkdirs();
        }
    }

    /**
     * Stops a running conversion and releases the cancel and convert buttons through ViewCleaner.
     * Any exception is only logged, so onDestroy always reaches super.
     */
    private void cancelTasks() {
        try {
            if (convertTask != null) {
                convertTask.stopTask();
            }
            ViewCleaner.releaseView(cancelButton, true);
            ViewCleaner.releaseView(convertButton, true);
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Writes the settings on the app's executor instead of the UI thread, and skips the write if
     * the activity is finishing. The format is not written here because the type spinner already
     * stores it on selection.
     */
    private void saveSettings() {
        ImageViewerApp.getExecutor().execute(new Runnable() {

            @Override
            public void run() {
                if (isFinishing()) return;

                PrefUtil.putInt(ConvertImgFormatActivity.this, prefKeySize, sizeIndex);
                PrefUtil.putInt(ConvertImgFormatActivity.this, prefKeyCustomWidth, customWidth);
                PrefUtil.putInt(ConvertImgFormatActivity.this, prefKeyCustomHeight, customHeight);
                PrefUtil.putString(ConvertImgFormatActivity.this, "pref_fc_imagesize_working_dir", workingDir);
                PrefUtil.putBoolean(ConvertImgFormatActivity.this, prefKeySaveMediaStore, saveToMediaStore);
            }
        });
    }

    /**
     * Converts one item on a pool thread. Local files go to the native converter by path. Uri
     * items go by a raw descriptor, together with the input code from formatCodeOf. On success the
     * runnable adds the sizes to the task totals, records an ImageInfo, publishes progress and
     * optionally registers the output in the media store.
     */
    class ConvertRunnable implements Runnable {
        ConvertTask task;
        File outputFile;
        ImageItem item;
        /**
         * Source width and height measured in convertImages; the 90% to 10% choices scale from
         * these values.
         */
        int[] size;

        ConvertRunnable(ConvertTask task, ImageItem item, File outputFile, int[] size) {
            this.task = task;
            this.item = item;
            this.outputFile = outputFile;
            this.size = size;
        }

        @Override
        public void run() {
            boolean bok = true;
            ParcelFileDescriptor pfd = null;
            int fd = -1;
            if (!task.isStopRequested()) {
                try {
                    if (!item.isLocalFile()) {
                        pfd = item.openDescriptor(ConvertImgFormatActivity.this);
                        if (pfd != null) {
                            // detachFd takes the raw descriptor out of pfd, so closing pfd right
                            // afterwards leaves it open for the native call. If opening fails, fd
                            // stays -1.
                            fd = pfd.getFileDescriptor() != null ? pfd.detachFd() : -1;
                            pfd.close();
                        }
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                    bok = false;
                }
                // Created before conversion; whether its file exists afterwards decides success.
                ImageInfo info = new ImageInfo(outputFile);
                if (bok) {
                    int w = 0;
                    int h = 0;
                    // Index 0 converts without resizing.
                    if (sizeIndex == 0) {
                        if (item.isLocalFile()) {
                            UseFreeImage.convert(item.getPath(), outputFile.getAbsolutePath(), convertFormat);
                        } else {
                            UseFreeImage.convert2(fd, formatCodeOf(item), outputFile.getAbsolutePath(), convertFormat);
                        }
                    } else {
                        // Casts truncate. Example: 4000x3000 at index 3 gives 2800x2100, and 15x15
                        // at index 9 gives 1x1. A 5-pixel side at 10% gives 0, and that item is
                        // then skipped by the check below.
                        switch (sizeIndex) {
                            case 1:
                                w = (int) (size[0] * (double) 0.9);
                                h = (int) (size[1] * (double) 0.9);
                                break;
                            case 2:
                                w = (int) (size[0] * (double) 0.8);
                                h = (int) (size[1] * (double) 0.8);
                                break;
                            case 3:
                                w = (int) (size[0] * (double) 0.7);
                                h = (int) (size[1] * (double) 0.7);
                                break;
                            case 4:
                                w = (int) (size[0] * (double) 0.6);
                                h = (int) (size[1] * (double) 0.6);
                                break;
                            case 5:
                                w = (int) (size[0] * (double) 0.5);
                                h = (int) (size[1] * (double) 0.5);
                                break;
                            case 6:
                                w = (int) (size[0] * (double) 0.4);
                                h = (int) (size[1] * (double) 0.4);
                                break;
                            case 7:
                                w = (int) (size[0] * (double) 0.3);
                                h = (int) (size[1] * (double) 0.3);
                                break;
                            case 8:
                                w = (int) (size[0] * (double) 0.2);
                                h = (int) (size[1] * (double) 0.2);
                                break;
                            case 9:
                                w = (int) (size[0] * (double) 0.1);
                                h = (int) (size[1] * (double) 0.1);
                                break;
                            case 10:
                                // The custom size applies only when both values exceed 10;
                                // otherwise w and h stay 0 and the item is skipped. The aspect
                                // ratio is not kept.
                                if (customWidth > 10 && customHeight > 10) {
                                    w = customWidth;
                                    h = customHeight;
                                }
                                break;
                        }
                        // A skipped item records nothing and shows no toast.
                        if (w <= 0 || h <= 0) {
                            if (fd != -1) {
                                try {
                                    ParcelFileDescriptor.adoptFd(fd).close();
                                } catch (IOException e) {
                                    LogUtil.e(e);
                                }
                            }
                            return;
                        }
                        if (item.isLocalFile()) {
                            UseFreeImage.convertAndResize(item.getPath(), outputFile.getAbsolutePath(), convertFormat, w, h);
                        } else {
                            UseFreeImage.convertAndResize2(fd, formatCodeOf(item), outputFile.getAbsolutePath(), convertFormat, w, h);
                        }
                    }
                }
                // If a stop is requested after conversion, the item is left out of the totals and
                // results even if its output file was written.
                if (!task.isStopRequested()) {
                    if (!bok) {
                        showToast(item.getDisplayName() + ": " + getString(R.string.img_res_msg_fail_resize));
                    } else if (info.file != null && info.file.exists()) {
                        // results is a Vector, so adds from several pool threads are synchronized.
                        // The total for a Uri item comes from getSize.
                        long sourceSize = item.getSize();
                        synchronized (task) {
                            task.totalSourceSize += sourceSize;
                            task.totalOutputSize += info.file.length();
                        }
                        info.refresh();
                        task.results.add(info);
                        task.publishCount();
                        if (saveToMediaStore) {
                            // The media store entry is titled with the output name without its
                            // extension.
                            String[] names = FileUtil.splitNameAndExtension(info.file);
                            MediaStoreUtil.insertImage(getContentResolver(), names[0], info.file, System.currentTimeMillis(), info);
                        }
                    }
                }
            }
        }
    }


    // maps a media type of the source to the native library's input format code
    private int formatCodeOf(ImageItem item) {
        // Any media type not listed yields -1, which is passed to the native call as is.
        switch (item.getMediaType()) {
            case 16:
                return 25;
            case 17:
                return 2;
            case 18:
                return 13;
            case 19:
                return 0;
            case 20:
                return 18;
            default:
                return -1;
        }
    }

    /**
     * One conversion run. doInBackground picks the PDF path or the native path based on
     * convertFormat. Progress is published as (max, done) pairs for a horizontal dialog, and
     * onPostExecute offers to share the results. A stop flag, cancellation or the activity
     * finishing each count as a stop request, checked between steps.
     */
    class ConvertTask extends CommonTask<Void, Integer, Void> {
        ProgressDialog progressDialog;
        boolean stopped = false;
        Vector<ImageInfo> results = new Vector<ImageInfo>();

        /**
         * Byte sizes summed over successful items; they feed the "before -> after" toast.
         */
        long totalSourceSize = 0;
        long totalOutputSize = 0;
        /**
         * Number of measurable items, used as the progress maximum by publishCount.
         */
        int totalCount = 0;

        private void dismissProgressDialog() {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        private boolean isStopRequested() {
            return stopped || isCancelled() || isFinishing();
        }

        private void showProgressDialog() {
            progressDialog = ProgressDialogX.createProgressDialog(ConvertImgFormatActivity.this);
            progressDialog.setMessage(getString(R.string.msg_wait_a_moment));
            progressDialog.setCanceledOnTouchOutside(false);
            // Back dismisses the dialog, and the cancel listener turns that into stopTask;
            // touching outside the dialog does nothing.
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMax(100);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (ConvertTask.this.isStopRequested()) return;
                    stopTask();
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (this.isStopRequested()) return;
            showProgressDialog();
        }

        /**
         * Only the first call takes effect. It dismisses the dialog and cancels without
         * interrupting; queued runnables check isStopRequested before working and before recording
         * a result.
         */
        public void stopTask() {
            if (!stopped) {
                stopped = true;
                dismissProgressDialog();
                this.cancel(false);
            }
        }

        /**
         * Runs on the background thread. It first measures every selected item and drops those
         * whose size cannot be read, then queues one ConvertRunnable per remaining item on a
         * five-thread pool and waits. It always returns 0; outcomes reach the user through results
         * and toasts.
         */
        private int convertImages() {
            if (convertFormat == -1) {
                return 0;
            }
            ArrayList<ImageItem> items = new ArrayList<ImageItem>();
            if (thumbnailAdapter != null) {
                items.addAll(thumbnailAdapter.getSelectedItems());
            }

            ImageItem item;
            int[] size = null;
            ArrayList<int[]> sizes = new ArrayList<int[]>();
            if (items.size() == 0) {
                showToast(getString(R.string.msg_noselect_file));
                return 0;
            }
            // Removing in place and stepping i back keeps items and sizes aligned by index.
            // Example: for items A, B, C where B cannot be measured, the loop ends with items A, C
            // and with sizes holding A's and C's.
            for (int i = 0; i < items.size(); i++) {
                if (this.isStopRequested()) break;
                item = items.get(i);
                size = null;
                if (item.isLocalFile()) {
                    size = UseFreeImage.getSize(item.getPath());
                } else {
                    try {
                        if (!item.isLocalFile()) {
                            ParcelFileDescriptor pfd = item.openDescriptor(ConvertImgFormatActivity.this);
                            // A null descriptor gives fd -1 and then an exception at pfd.close;
                            // that exception is caught below and leaves size null, so the item is
                            // dropped.
                            int fd = (pfd != null && pfd.getFileDescriptor() != null) ? pfd.detachFd() : -1;
                            size = UseFreeImage.getSize2(fd, formatCodeOf(item));
                            pfd.close();
                        }
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                }
                if (size == null || size.length != 2 || size[0] <= 0 || size[1] <= 0) {
                    items.remove(i);
                    i--;
                } else {
                    sizes.add(size);
                }
            }
            if (items.size() == 0) {
                showToast(getString(R.string.msg_noselect_file));
                return 0;
            }
            // Max is the number of measurable items; done starts at 0.
            this.publishProgress(items.size(), 0);
            try {
                totalCount = items.size();
                publishCount();
                ExecutorService executor = Executors.newFixedThreadPool(5);
                for (int i = 0; i < items.size(); i++) {
                    if (this.isStopRequested()) break;
                    item = items.get(i);
                    // Output names are chosen one at a time on this thread, before each item is
                    // queued.
                    File file = createOutputFile(item.getDisplayName());
                    executor.execute(new ConvertRunnable(this, item, file, sizes.get(i)));

                }
                executor.shutdown();
                // Returns once every queued item finishes or after 30 * 60 = 1800 seconds. A stop
                // request only stops further queuing and makes queued runnables return early.
                executor.awaitTermination(30 * 60, TimeUnit.SECONDS);
                LogUtil.d(LOG_TAG, "End ndk Threadpoll");
            } catch (Exception e) {
                LogUtil.e(e);
                if (StringUtils.isNotNull(e.getMessage())) {
                    ConvertImgFormatActivity.this.showToast(e.getMessage());
                }
                return 0;
            }
            // Forces the bar to full, since ConvertRunnable only publishes for successes.
            if (!this.isStopRequested()) {
                this.publishProgress(items.size(), items.size());
            }
            return 0;
        }

        /**
         * Builds one PDF from the checked items that are local files; Uri items are left out. Each
         * image becomes one page sized to its rescaled bitmap. The document is written to the
         * working folder under the first file's name.
         */
        private void convertToPdf() throws Exception {
            ArrayList<File> selectedFiles = new ArrayList<File>();
            if (thumbnailAdapter != null) {
                ArrayList<ImageItem> items = thumbnailAdapter.getSelectedItems();
                for (ImageItem item : items) {
                    if (item.isLocalFile()) {
                        selectedFiles.add(item.file);
                    }
                }
            }

            if (selectedFiles.size() == 0) {
                showToast(getString(R.string.msg_noselect_file));
                return;
            }
            this.publishProgress(selectedFiles.size(), 0);
            PdfDocument document = new PdfDocument();
            try {
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);

            paint.setDither(true);
            paint.setFilterBitmap(true);
            paint.setAntiAlias(true);
            // Base width is 1024, or 2048 when DeviceUtil reports more than 50 available RAM.
            // Indexes 0 and 10 keep base*2; indexes 1..9 give base*(1 + (10-index)/10). Example:
            // base 2048 at index 5 gives 2048 + 1024 = 3072.
            int baseWidth = 1024;
            if (DeviceUtil.readAailableRam(ImageViewerApp.appContext) > 50) {
                baseWidth = 2048;
            }
            int resizeWidth = baseWidth * 2;
            switch (sizeIndex) {
                case 1:
                    resizeWidth = (int) (baseWidth + baseWidth * (double) 0.9);
                    break;
                case 2:
                    resizeWidth = (int) (baseWidth + baseWidth * (double) 0.8);
                    break;
                case 3:
                    resizeWidth = (int) (baseWidth + baseWidth * (double) 0.7);
                    break;
                case 4:
                    resizeWidth = (int) (baseWidth + baseWidth * (double) 0.6);
                    break;
                case 5:
                    resizeWidth = (int) (baseWidth + baseWidth * (double) 0.5);
                    break;
                case 6:
                    resizeWidth = (int) (baseWidth + baseWidth * (double) 0.4);
                    break;
                case 7:
                    resizeWidth = (int) (baseWidth + baseWidth * (double) 0.3);
                    break;
                case 8:
                    resizeWidth = (int) (baseWidth + baseWidth * (double) 0.2);
                    break;
                case 9:
                    resizeWidth = (int) (baseWidth + baseWidth * (double) 0.1);
                    break;
            }
            for (int i = 0; i < selectedFiles.size(); i++) {
                if (this.isStopRequested()) break;
                File file = selectedFiles.get(i);
                Bitmap bm = BitmapUtil.rescaleAndRotateBitmap(ConvertImgFormatActivity.this, file.getAbsolutePath(), resizeWidth);
                if (bm != null) {
                    if (bm.isRecycled()) {
                        continue;
                    }
                    // The page number is i, the position among the selected files, so a skipped
                    // file leaves a gap in numbering.
                    PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(bm.getWidth(), bm.getHeight(), i).create();
                    PdfDocument.Page page = document.startPage(pageInfo);
                    page.getCanvas().drawBitmap(bm, 0, 0, paint);
                    document.finishPage(page);
                    if (!this.isStopRequested()) {
                        this.publishProgress(selectedFiles.size(), i + 1);
                    }
                    // The page is finished before recycling, so freeing the bitmap here keeps only
                    // one decoded image in memory at a time.
                    bm.recycle();
                }
            }
            if (!this.isStopRequested()) {
                // The file is written only if the loop was not stopped, and it is named after the
                // first selected file, with a pdf extension.
                File outputFile = createOutputFile(selectedFiles.get(0).getName());
                try {
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    document.writeTo(fos);
                    fos.close();

                    if (outputFile.exists() && outputFile.length() > 0) {
                        FileUris.notifyNewFile(outputFile.getAbsolutePath());
                        ImageInfo info = new ImageInfo(outputFile);
                        results.add(info);
                    }
                } catch (FileNotFoundException e) {
                    LogUtil.e(e);
                } catch (IOException e) {
                    LogUtil.e(e);
                }
            }
            } finally {
                document.close();
            }
        }

        /**
         * Tries to load the native library and installs it first if loading fails. If the library
         * is still not loaded, opens the download activity with request code 1 instead of
         * converting; onActivityResult ignores code 1, so the user has to start the conversion
         * again.
         */
        private void loadNativeAndConvert() {
            try {
                if (!UseFreeImage.loadLibrary(ConvertImgFormatActivity.this)) {
                    UseFreeImage.installLibrary(ConvertImgFormatActivity.this);
                    UseFreeImage.loadLibrary(ConvertImgFormatActivity.this);
                }
            } catch (IOException e) {
                LogUtil.e(e);
            }
            if (UseFreeImage.isLoadedLibrary()) {
                convertImages();
            } else {
                Intent intent = new Intent(ConvertImgFormatActivity.this, NaverBlogFileDownloadActivity.class);
                startActivityForResult(intent, 1);
            }
        }

        /**
         * PDF output (code 50) does not use the native library; OutOfMemoryError is caught only on
         * that path.
         */
        @Override
        protected Void doInBackground(Void... arg0) {
            if (this.isStopRequested()) return null;
            if (convertFormat == 50) {
                try {
                    convertToPdf();
                } catch (Exception e) {
                    LogUtil.e(e);
                    if (StringUtils.isNotNull(e.getMessage())) {
                        showToast(e.getMessage());
                    }
                } catch (OutOfMemoryError e) {
                    showToast(getString(R.string.mgif_gif_complete_err));
                }
            } else {
                loadNativeAndConvert();
            }
            return null;
        }


        /**
         * Called from pool threads after each success, publishing (totalCount, results.size()).
         */
        public void publishCount() {
            this.publishProgress(totalCount, results.size());
        }

        /**
         * A stopped run shows nothing. Otherwise the dialog closes and, if anything was produced,
         * a message names the first output, with " ..." when there are more. Confirming sends all
         * outputs to another app.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (this.isStopRequested()) {
                stopped = true;
                return;
            }
            stopped = true;
            dismissProgressDialog();
            if (results.size() > 0) {
                try {
                    String title = getString(R.string.convert_completed);
                    String msgPostfix = results.size() == 1 ? String.format(getString(R.string.msg_imagefile_converted), results.get(0).file.getAbsolutePath()) : String.format(getString(R.string.msg_imagefile_converted), results.get(0).file.getAbsolutePath() + " ...");
                    DialogHelper.showMessage(ConvertImgFormatActivity.this, title, msgPostfix, false, new ResultCallback<Boolean>() {
                        public void onResult(Boolean ok) {
                            if (ok) {
                                ArrayList<File> list = new ArrayList<File>();
                                for (ImageInfo info : results) {
                                    list.add(info.file);
                                }
                                Util.sendFileToOtherApp(ConvertImgFormatActivity.this, list, "");
                            }
                        }

                        @Override
                        public void run(Boolean object) {
                            onResult(object);
                        }
                    });
                    // For PDF the toast shows the output's size and path. For images the size
                    // toast appears only when the totals did not grow, for example "5.00 MB ->
                    // 3.00 MB".
                    if (convertFormat == 50) {
                        File file = results.get(0).file;
                        String message = String.format("%s\n%s", Formatter.formatFileSize(ConvertImgFormatActivity.this, file.length()), file.getAbsolutePath());
                        ToastUtil.show(ConvertImgFormatActivity.this, message, Toast.LENGTH_LONG);
                    } else if (totalSourceSize > 0 && totalOutputSize <= totalSourceSize) {
                        String message = Formatter.formatFileSize(ConvertImgFormatActivity.this, totalSourceSize)
                                + " -> " + Formatter.formatFileSize(ConvertImgFormatActivity.this, totalOutputSize);
                        ToastUtil.show(ConvertImgFormatActivity.this, message, Toast.LENGTH_LONG);
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Every publish in this task sends exactly two values, (max, done); calls with any
            // other shape are ignored.
            if (values != null && values.length == 2) {
                try {
                    if (progressDialog != null) {
                        progressDialog.setMax(values[0]);
                        progressDialog.setProgress(values[1]);
                    }
                } catch (NullPointerException e) {
                    LogUtil.e(e);
                }
            }
        }
    }

    /**
     * The 500 ms delay lets the window settle before the synthetic MENU key opens the options
     * menu.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (openedEmpty) {
            fileInfoLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ConvertImgFormatActivity.this.isFinishing()) return;
                    sendMenuKey();
                }
            }, 500);
        }
    }

    /**
     * Shows the selected item's pixel size and the target for the current size choice. Example: at
     * index 5 it shows "width=4000, height=3000 --> 2000x1500(50%)". Before PreviewLoadListener
     * has filled the size, both values read 0.
     */
    final void updateFileInfo() {
        if (!(thumbnailAdapter != null && thumbnailAdapter.getCount() > 0)) {
            return;
        }
        if (selectedItem == null) return;
        String size = "width=" + selectedItem.size[0] + ", height=" + selectedItem.size[1];
        String targetSize = " --> " + describeResize(selectedItem.size[0], selectedItem.size[1]);
        fileSizeText.setText(size + targetSize);
        // Scrolls the path line to its right end after a delay, so the file name stays visible
        // instead of the root of the path.
        filePathScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                filePathScroll.fullScroll(View.FOCUS_RIGHT);
            }
        }, 500);
    }

    private void initViews() {
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        cancelButton = (Button) findViewById(R.id.cancelBtn);
        okButton = (Button) findViewById(R.id.okBtn);

        fileInfoLayout = (ViewGroup) findViewById(R.id.fileInfoLayout);
        filePathText = (TextView) findViewById(R.id.filePathTv);
        fileSizeText = (TextView) findViewById(R.id.fileSizeTv);
        optionButton = (ImageButton) findViewById(R.id.optionBtn);
        fileListView = (ListView) findViewById(R.id.fileLv);
        emptyText = (TextView) findViewById(R.id.emptyTv);
        fileInfoDownLine = (View) findViewById(R.id.fileInfo_down_line);
        // The divider stays hidden until a local item is shown by onPageSelected.
        fileInfoDownLine.setVisibility(View.INVISIBLE);
        filePathScroll = (HorizontalScrollView) findViewById(R.id.filePathScroll);
        pageText = (TextView) findViewById(R.id.pageTv);
        floatingButton = (FloatingActionButton) findViewById(R.id.fab);
        pageText.setText("");
        pageText.setVisibility(View.INVISIBLE);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerToggle.setDrawerIndicatorEnabled(true);
        drawerLayout.setDrawerListener(drawerToggle);
        imgSizeSpinner = (AppCompatSpinner) findViewById(R.id.imgSizeSpinner);
        imgTypeSpinner = (AppCompatSpinner) findViewById(R.id.imgTypeSpinner);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        cancelButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        optionButton.setOnClickListener(this);
        floatingButton.setOnClickListener(this);
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true).cacheOnDisk(true).build();
    }

    private File createOutputFile(String fileName) throws Exception {
        return createUniqueFile(fileName, new File(workingDir));
    }

    /**
     * Keeps the source's base name and swaps the extension for the chosen format.
     * FileUtil.getUniqueFileName picks a base name not yet taken in the folder. Example: photo.png
     * with JPG chosen becomes photo.jpg, or a different base name if that is taken. Throws when
     * convertFormat is -1 or unknown.
     */
    private File createUniqueFile(String fileName, File directory) throws Exception {
        if (!(directory.exists() && directory.isDirectory())) {
            directory.mkdirs();
        }

        String[] names = FileUtil.splitNameAndExtension(fileName);
        String newExt;
        if (convertFormat == 0) {
            newExt = "bmp";
        } else if (convertFormat == 19) {
            newExt = "wbmp";
        } else if (convertFormat == 13) {
            newExt = "png";
        } else if (convertFormat == 2) {
            newExt = "jpg";
        } else if (convertFormat == 18) {
            newExt = "tiff";
        } else if (convertFormat == 50) {
            newExt = "pdf";
        } else {
            throw new Exception("Error no select convert format");
        }
        String newName = FileUtil.getUniqueFileName(names[0], "." + newExt, directory);
        File outputFile = new File(directory, newName + "." + newExt);
        return outputFile;
    }

    /**
     * Builds the target text: "WxH(P%)" for 90% down to 10%, "100%" alone for index 0, and "WxH"
     * for custom. Example: 1000x800 at index 2 gives "800x640(80%)". When scaling yields 0, only
     * the percentage is shown; an index outside 0..10 gives an empty string.
     */
    private String describeResize(int srcWidth, int srcHeight) {
        int tempWidth = 0;
        int tempHeight = 0;
        String sizeDesc = "";
        String prefix = "";
        switch (sizeIndex) {
            case 0:
                prefix = "100%";
                break;
            case 1:
                tempWidth = (int) (srcWidth * (double) 0.9);
                tempHeight = (int) (srcHeight * (double) 0.9);
                prefix = "90%";
                break;
            case 2:
                tempWidth = (int) (srcWidth * (double) 0.8);
                tempHeight = (int) (srcHeight * (double) 0.8);
                prefix = "80%";
                break;
            case 3:
                tempWidth = (int) (srcWidth * (double) 0.7);
                tempHeight = (int) (srcHeight * (double) 0.7);
                prefix = "70%";
                break;
            case 4:
                tempWidth = (int) (srcWidth * (double) 0.6);
                tempHeight = (int) (srcHeight * (double) 0.6);
                prefix = "60%";
                break;
            case 5:
                tempWidth = (int) (srcWidth * (double) 0.5);
                tempHeight = (int) (srcHeight * (double) 0.5);
                prefix = "50%";
                break;
            case 6:
                tempWidth = (int) (srcWidth * (double) 0.4);
                tempHeight = (int) (srcHeight * (double) 0.4);
                prefix = "40%";
                break;
            case 7:
                tempWidth = (int) (srcWidth * (double) 0.3);
                tempHeight = (int) (srcHeight * (double) 0.3);
                prefix = "30%";
                break;
            case 8:
                tempWidth = (int) (srcWidth * (double) 0.2);
                tempHeight = (int) (srcHeight * (double) 0.2);
                prefix = "20%";
                break;
            case 9:
                tempWidth = (int) (srcWidth * (double) 0.1);
                tempHeight = (int) (srcHeight * (double) 0.1);
                prefix = "10%";
                break;
            case 10:
                tempWidth = customWidth;
                tempHeight = customHeight;
                sizeDesc = String.valueOf(tempWidth) + "x" + String.valueOf(tempHeight);
                return sizeDesc;
        }
        if (StringUtils.isNotNull(prefix)) {
            if (tempWidth > 0 && tempHeight > 0) {
                sizeDesc = String.valueOf(tempWidth) + "x" + String.valueOf(tempHeight) + "(" + prefix + ")";
            } else {
                sizeDesc = prefix;
            }
        }
        return sizeDesc;
    }

    private void confirmConvert(final Runnable action) {
        final View dlgView = View.inflate(ConvertImgFormatActivity.this, R.layout.image_resize_confirm_dialog, null);
        final TextView convertTitleTv = (TextView) dlgView.findViewById(R.id.convertTitleTv);
        final ViewSwitcher viewSwicher = (ViewSwitcher) dlgView.findViewById(R.id.viewSwicher);
        // Child 1 of the switcher holds the save-path and total-count fields filled below.
        viewSwicher.setDisplayedChild(1);
        convertTitleTv.setText(R.string.img_format_convert);

        final TextView targetFileUnderbarTv2 = (TextView) dlgView.findViewById(R.id.savePathTv2);
        final TextView totalUnderBarTv2 = (TextView) dlgView.findViewById(R.id.totalCntTv2);
        targetFileUnderbarTv2.setText(workingDir);
        int nTotalCount = 0;
        if (thumbnailAdapter != null) {
            for (ImageItem item : (ArrayList<ImageItem>) thumbnailAdapter.getSelectedItems()) {
                // Only checked items of media type 17, 18 or 19 are counted. This count decides
                // whether the dialog opens, while the conversion itself uses every checked item.
                if (item.getMediaType() == 17 ||
                        item.getMediaType() == 18 ||
                        item.getMediaType() == 19) {
                    nTotalCount++;
                }
            }
        }
        // With no counted items the user gets a toast and action never runs.
        if (nTotalCount == 0) {
            showToast(getString(R.string.msg_noselect_file));
            return;
        }

        totalUnderBarTv2.setText(String.valueOf(nTotalCount));
        new RoundCornerDialogBuilder(ConvertImgFormatActivity.this)
                .setView(dlgView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (action != null) {
                            // action runs on the UI thread and only starts the task; the work
                            // itself happens in ConvertTask.
                            if (isFinishing()) return;
                            action.run();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null).create().show();
    }

    private void showExplainDialog() {
        boolean checked = PrefUtil.getBoolean(ConvertImgFormatActivity.this, prefKeyExplainShown, false);
        if (!checked) {
            final View dlgView = View.inflate(ConvertImgFormatActivity.this, R.layout.image_formatcnv_explain_dialog, null);
            final CheckBox noMoreSeeCB = (CheckBox) dlgView.findViewById(R.id.noMoreSeeCB);
            // The box starts ticked, so a plain OK hides the dialog for good.
            noMoreSeeCB.setChecked(true);
            new RoundCornerDialogBuilder(ConvertImgFormatActivity.this)
                    .setView(dlgView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (noMoreSeeCB.isChecked()) {
                                PrefUtil.putBoolean(ConvertImgFormatActivity.this, prefKeyExplainShown, true);
                            }
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Posts to the UI thread, so pool threads and doInBackground can call it; the toast is dropped
     * if the activity is finishing.
     */
    private void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) return;
                ToastUtil.show(ConvertImgFormatActivity.this, msg, Toast.LENGTH_LONG);
            }
        });
    }

    private void pickImages(boolean multipleChoice) {
        try {
            if (multipleChoice) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("vnd.android.cursor.dir/image");
                startActivityForResult(intent, 201);
                return;
            }
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 201);
            ToastUtil.show(ConvertImgFormatActivity.this, R.string.can_select_multiple_images, Toast.LENGTH_LONG);
        } catch (ActivityNotFoundException ex) {
            LogUtil.e(ex);
            try {
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, 201);
            } catch (ActivityNotFoundException e) {
                LogUtil.e(e);
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    startActivityForResult(intent, 201);
                } catch (ActivityNotFoundException e2) {
                    LogUtil.e(e2);
                    if (e2.getMessage() != null) {
                        ToastUtil.show(ConvertImgFormatActivity.this, R.string.msg_no_found_launcher);
                    }
                }
            }
        }
    }

    /**
     * Records the parent folder as lastDirectory when it exists, so the file browser reopens
     * there.
     */
    private void showFilePath(String path) {
        if (!TextUtils.isEmpty(path)) {
            filePathText.setText(path);
        } else {
            filePathText.setText(path);
        }

        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && dir.exists()) {
            lastDirectory = dir.getAbsolutePath();
        }
    }

    /**
     * Handles picks with code 200 or 201: a single data Uri if present, otherwise every ClipData
     * Uri. Other codes, including 1 from the download activity, are ignored. A null data intent
     * throws and is only logged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 200 || requestCode == 201) && resultCode == RESULT_OK) {
            LogUtil.i(LOG_TAG, "Select result OK");
            try {
                if (data.getData() != null) {
                    addUris(data.getData());
                } else if (data.getClipData() != null) {
                    List dataSet = new ArrayList();
                    ClipData cd = data.getClipData();
                    if (cd != null) {
                        for (int index = 0; index < cd.getItemCount(); index++) {
                            dataSet.add(cd.getItemAt(index).getUri());
                        }
                    }
                    if (dataSet.size() > 0) {
                        addUris((Uri[]) dataSet.toArray(new Uri[0]));
                    }
                }

                return;
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    /**
     * Order matters here. Views must exist before setupFileList, defaultDir must be set before
     * loadSettings, and loadSettings must run before setupSpinners so the restored choices are
     * selected. Input comes from either the "imagepath" string extra or the "imageListPath" list
     * extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_formatcnv_layout);
        // Default output folder is FormatChanged under DCIM on external storage.
        defaultDir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DCIM + "/FormatChanged");

        String path = "";
        ArrayList<String> pathList = null;
        try {
            if (getIntent() != null) {
                if (getIntent().hasExtra("imagepath")) {
                    path = getIntent().getStringExtra("imagepath");
                    if (StringUtils.isNotNull(path)) {
                        pathList = new ArrayList<String>();
                        pathList.add(path);
                    }
                } else if (getIntent().hasExtra("imageListPath")) {
                    pathList = getIntent().getStringArrayListExtra("imageListPath");
                    if (pathList != null && pathList.size() > 0) {
                        path = pathList.get(0);
                    }
                }
            }
            // No usable first path, from either extra, marks the screen as opened empty.
            if (TextUtils.isEmpty(path)) {
                openedEmpty = true;
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }

        if (pathList == null) {
            pathList = new ArrayList<String>();
        }

        initViews();

        setupFileList(pathList);
        loadSettings();
        setupSpinners();

        fileSizeText.setText("");

        if (openedEmpty) {
            fileInfoLayout.setVisibility(View.INVISIBLE);
        }

        showExplainDialog();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.image_preview_activity_menu, menu);

        return true;
    }

    @Override
    protected void onDestroy() {
        cancelTasks();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first look, so the home button opens and closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.menu_clear_list:
                confirmClearHistory();
                break;
            case R.id.menu_picture_from_gallery:
                pickImages(true);
                break;
            case R.id.menu_pictures_from_gallery:
                pickImages(false);
                break;
            case R.id.menu_fileopen:
                // The browser starts at the last folder shown, or at the external storage root;
                // only the first returned path is added.
                if (lastDirectory == null || lastDirectory.length() == 0) {
                    lastDirectory = Environment.getExternalStorageDirectory().getAbsolutePath();
                }

                CmdBrowserDialog.showDialog(this, getString(R.string.file_opens),
                        lastDirectory, 12, "", false, new ResultCallback<String[]>() {
                            @Override
                            public void run(String[] arg) {
                                if (arg != null && arg.length >= 1) {
                                    addUris(Uri.fromFile(new File(arg[0])));
                                }
                            }
                        });
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);
        return ret;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancelBtn:
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.okBtn:
                // When there is more than one storage volume, a toast tells whether the output
                // folder is on primary storage or on another volume. break leaves only the for
                // loop, so the confirmation still follows.
                String extSDPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                ArrayList<String> sdcards = new ArrayList<String>();
                sdcards.addAll(StorageUtil.getStoragePaths(true));
                if (sdcards.size() > 1) {
                    for (String sdcard : sdcards) {
                        if (sdcard.equals(extSDPath)) {
                            if (workingDir.startsWith(sdcard)) {
                                ToastUtil.show(ConvertImgFormatActivity.this, R.string.sdcard_status_it_is_internal_storage, Toast.LENGTH_SHORT);
                                break;
                            }
                        } else {
                            if (workingDir.startsWith(sdcard)) {
                                ToastUtil.show(ConvertImgFormatActivity.this, R.string.sdcard_status_it_is_external_sdcard, Toast.LENGTH_SHORT);
                                break;
                            }
                        }
                    }
                }
                // Any running task is stopped before the new one starts, so convertTask always
                // refers to the latest run.
                confirmConvert(new Runnable() {
                    @Override
                    public void run() {
                        if (convertTask != null) {
                            convertTask.stopTask();
                        }
                        convertTask = new ConvertTask();
                        convertTask.startTask(new Void[]{null});
                    }
                });
                break;
            case R.id.optionBtn:
                ImageResizeDialog.create(this, getString(R.string.image_resize_option),
                        workingDir, customWidth, customHeight, sizeIndex, saveToMediaStore, new ResultCallback<Boolean[]>() {
                            // When data[0] is true, the info bar, the saved preferences and the
                            // size spinner are brought in line with the current fields.
                            public void onResult(Boolean[] data) {
                                if (data != null) {
                                    if (data[0]) {
                                        updateFileInfo();
                                        saveSettings();
                                        imgSizeSpinner.setSelection(sizeIndex);
                                    }
                                }
                            }

                            @Override
                            public void run(Boolean[] object) {
                                onResult(object);
                            }
                        });
                break;
            case R.id.fab:
                try {
                    UIControlUtil.openOptionMenuOnAppCompatAct(this);
                } catch (Throwable e) {
                    LogUtil.e(e);
                }
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
        Util.changeLanguage(this);
    }
}
