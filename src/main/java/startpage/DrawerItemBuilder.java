/*
 * Turns the start page's tool list (feature ids, as DrawerDataLoader reads them) into drawer rows:
 * each row gets the tool's title, its icon for the theme, the feature id that launchFeature takes,
 * and the highlight of a tool newly added to the list. FEATURES is the catalog of the tools that the
 * drawer, the tool popups and the tool list editor offer.
 */
package startpage;

import android.app.Activity;

import java.util.List;
import java.util.Set;

import he.DrawerDataLoader;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.adapter.ListPopupTextIconAdapter.PopupItem;

public class DrawerItemBuilder {

	/** feature id and title of every tool, in the default order */
	public static final int[][] FEATURES = {
			{ 11, R.string.tool_photo_calendar }, { 12, R.string.tool_gif_maker }, { 14, R.string.tool_photo_map },
			{ 15, R.string.tool_image_resize }, { 16, R.string.tool_text_editor }, { 17, R.string.tool_comic_viewer },
			{ 19, R.string.tool_clear_cache }, { 20, R.string.tool_long_text_viewer }, { 21, R.string.tool_file_transport },
			{ 22, R.string.tool_folder_compare }, { 23, R.string.tool_color_picker }, { 24, R.string.tool_finger_paint },
			{ 25, R.string.tool_memo_widget }, { 26, R.string.tool_smb_client }, { 27, R.string.tool_paid_apps },
			{ 28, R.string.tool_app_permissions }, { 29, R.string.tool_todo_widget }, { 30, R.string.tool_calculator },
			{ 31, R.string.tool_stopwatch }, { 32, R.string.tool_date_calculator }, { 33, R.string.tool_shortcut_maker },
			{ 34, R.string.tool_compass }, { 35, R.string.tool_level }, { 36, R.string.tool_unit_converter },
			{ 37, R.string.tool_net_scanner }, { 38, R.string.tool_storage_cleaner }, { 39, R.string.tool_minecraft },
			{ 40, R.string.tool_protractor }, { 41, R.string.tool_ruler }, { 42, R.string.tool_image_converter } };

	/** the title string of a feature id, 0 for an id that is no tool */
	public static int titleOf(int featureId) {
		for (int[] feature : FEATURES) {
			if (feature[0] == featureId) {
				return feature[1];
			}
		}
		return 0;
	}

	/** the tool's icon for the theme; tools without their own icon get the generic tool icon */
	public static int iconOf(int featureId, boolean isLightTheme) {
		if (isLightTheme) {
			return R.drawable.tool_setting_black;
		}
		switch (featureId) {
		case 11:
			return R.drawable.tool_calendar_white;
		case 20:
			return R.drawable.tool_text_white;
		case 23:
			return R.drawable.tool_spoiler_white;
		case 24:
			return R.drawable.tool_spray_white;
		default:
			return R.drawable.tool_setting_white;
		}
	}

	/** raw: the feature ids (Integer) of the list; out gets one row per known tool */
	public void build(Activity activity, boolean isLightTheme, List raw, List<PopupItem> out) {
		Set<Integer> added = DrawerDataLoader.loadNewIds(activity);
		for (Object o : raw) {
			int id = (Integer) o;
			int title = titleOf(id);
			if (title == 0) {
				continue;
			}
			PopupItem item = new PopupItem(activity.getString(title), iconOf(id, isLightTheme), id);
			item.checked = added.contains(id);
			out.add(item);
		}
	}
}
