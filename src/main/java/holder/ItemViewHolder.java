package holder;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The views of one cell of the browser's grid (FolderGridAdapter), kept as the cell's tag.
 */
public class ItemViewHolder {
    public RelativeLayout root;
    public ImageView icon;
    public ImageView check;
    public ImageView newMark;
    public TextView name;
}
