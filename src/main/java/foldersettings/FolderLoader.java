/*
 * Opens a sort dialog on one folder and turns the user's choice into either a stored per-folder
 * order or a global one. start reads the folder's saved order, or builds the global order from the
 * preferences, and copies its kind and four flags onto the radio group and check boxes. On OK the
 * same fields are read back into a fresh FolderState built from that order, so the three flags the
 * dialog does not show keep their values. The store re-reads its file on every call, so the
 * listeners use the store created in start.
 */
package foldersettings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;

import callback.PairCallback;
import folderstate.FolderState;
import folderstate.FolderStateStore;
import listing.ViewSpec;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.ImageViewerApp;
import org.test.flashtest.customview.roundcorner.RoundCornerDialogBuilder;

import prefs.PrefUtil;

/**
 * The sort dialog of the browser's sort tab, for one folder. It opens with the folder's own order
 * if it has one, else with the global order from the preferences. OK with "this folder only"
 * keeps the choice for the folder (FolderStateStore) and answers (true, null); OK without it
 * clears the folder's own order and answers (false, kind and the seven flags) for the caller to
 * apply everywhere; the neutral button, offered while the folder has an order of its own, drops it
 * and runs onFallback.
 */
public class FolderLoader {
    /**
     * Index i here stands for sort kind 32 + i, both when the dialog opens and when OK reads the
     * checked button back.
     */
    private static final int[] KIND_IDS = {R.id.sortName, R.id.sortDate, R.id.sortSize, R.id.sortType, R.id.sortDefault};

    private final Activity activity;
    private final String path;
    private final PairCallback callback;
    private final Runnable onFallback;

    public FolderLoader(Activity activity, String path, PairCallback callback, Runnable onFallback) {
        this.activity = activity;
        this.path = path;
        this.callback = callback;
        this.onFallback = onFallback;
    }

    public void start() {
        // The per-folder orders live in the file under the app's storage root.
        final FolderStateStore store = new FolderStateStore(ImageViewerApp.storageRoot);
        FolderState own = store.getFolderState(path);
        ViewSpec shown = own != null ? own : globalSpec();

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_sort_option, null);
        final RadioGroup kinds = view.findViewById(R.id.sortKindGroup);
        final CheckBox ascend = view.findViewById(R.id.sortAscendChk);
        final CheckBox separate = view.findViewById(R.id.sortSeparateChk);
        final CheckBox foldersUp = view.findViewById(R.id.sortFolderUpChk);
        final CheckBox natural = view.findViewById(R.id.sortNaturalChk);
        final CheckBox thisFolder = view.findViewById(R.id.sortThisFolderChk);
        // Kinds 32 to 36 map to indexes 0 to 4, so kind 33 checks sortDate; a kind outside that
        // range checks sortDefault at index 4.
        int k = shown.kind - 32;
        kinds.check(KIND_IDS[k >= 0 && k < KIND_IDS.length ? k : 4]);
        // The boxes take their states from these four fields in this order, and OK writes them
        // back to the same fields.
        ascend.setChecked(shown.showHidden);
        separate.setChecked(shown.showFiles);
        foldersUp.setChecked(shown.showFolders);
        natural.setChecked(shown.recursive);
        // Checked exactly when the folder already has its own order, so pressing OK unchanged
        // keeps it per folder.
        thisFolder.setChecked(own != null);
        final ViewSpec base = shown;

        AlertDialog.Builder b = new RoundCornerDialogBuilder(activity)
                .setTitle(R.string.tab_sort)
                .setView(view)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FolderState chosen = new FolderState(path);
                        // Copying the whole array first carries sortOrder, sortAscending and
                        // nameFilter over unchanged, since the dialog has no control for them.
                        chosen.fromArray(base.toArray());
                        int checked = kinds.getCheckedRadioButtonId();
                        // When no button is checked, no id matches and the kind copied from base
                        // stays; with sortSize checked, i is 2 and the kind becomes 34.
                        for (int i = 0; i < KIND_IDS.length; i++) {
                            if (KIND_IDS[i] == checked) {
                                chosen.kind = 32 + i;
                            }
                        }
                        chosen.showHidden = ascend.isChecked();
                        chosen.showFiles = separate.isChecked();
                        chosen.showFolders = foldersUp.isChecked();
                        chosen.recursive = natural.isChecked();
                        if (thisFolder.isChecked()) {
                            store.putFolderState(chosen);
                            callback.onResult(Boolean.TRUE, null);
                        } else {
                            store.removeFolderState(path);
                            callback.onResult(Boolean.FALSE, chosen.toArray());
                        }
                    }
                });
        // The neutral button is offered only when there is a saved order for it to drop.
        if (own != null) {
            b.setNeutralButton(R.string.popup_menitem_sort_default, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    store.removeFolderState(path);
                    onFallback.run();
                }
            });
        }
        b.show();
    }

    /**
     * The global order as FileBrowserActivity stores it (applySortMode's preference keys).
     */
    private ViewSpec globalSpec() {
        ViewSpec s = new ViewSpec();
        // With no stored sort type the kind is 36, which opens the dialog on sortDefault.
        s.kind = PrefUtil.getInstance().getSortType(activity, 36);
        s.showHidden = PrefUtil.getInstance().getSortAscending(activity, true);
        s.showFiles = PrefUtil.getBoolean(activity, "SORT_BASE_SEPARATE_KEY", true);
        s.showFolders = PrefUtil.getBoolean(activity, "SORT_BASE_FOLDERUP_KEY", true);
        s.recursive = PrefUtil.getBoolean(activity, "SORT_NATURAL_SORT_KEY", false);
        s.sortOrder = PrefUtil.getBoolean(activity, "SORT_USE_FOLDER_SORT_OPT", false);
        s.sortAscending = PrefUtil.getBoolean(activity, "SORT_FOLDER_NAME_ASCEND", false);
        s.nameFilter = PrefUtil.getBoolean(activity, "SORT_FOLDER_NAME_NATUARAL_SORT", false);
        return s;
    }
}
