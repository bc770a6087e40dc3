package holder;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The views of one row of the browser's list (FolderListAdapter), kept as the row's tag.
 */
public class ItemHolder {
    public RelativeLayout root;
    public ImageView icon;
    public ImageView selChk;
    public ImageView newMarkIv;
    public ImageView folderDepthIv;
    public ImageView fileDepthIv;
    public TextView size;
    public TextView name;
    public TextView info;
    public ViewGroup iconLayout;
}
