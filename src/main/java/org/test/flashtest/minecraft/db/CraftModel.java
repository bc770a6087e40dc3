/*
 * Holds one row describing a file: its path, size, modification time, insertion time, a map flag
 * and level-info strings kept as JSON text. setMapInfo and toArrayOfMapInfo convert that list to
 * and from the JSON text.
 */
package org.test.flashtest.minecraft.db;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.test.flashtest.util.StringUtils;

public class CraftModel extends BaseModel {
	public String filePath;
	public String levelInfo;
	public long insertDate;
	public long fileDate;
	public long fileSize;
	/**
	 * Stored as 1 or 0; the five-argument constructor maps true to 1.
	 */
	public int isMapFile;

	public CraftModel() {}

	/**
	 * True only when path, byte length and last-modified time all match, so a file rewritten with
	 * a new size or timestamp counts as different.
	 */
	public boolean isEqualFile(File f) {
		if ( !f.getAbsolutePath().equals(filePath) ) {
			return false;
		}
		if ( f.length() != fileSize ) {
			return false;
		}
		if ( f.lastModified() != fileDate ) {
			return false;
		}
		return true;
	}

	/**
	 * Replaces levelInfo with {"levelinfo":[...]}; an empty list gives an empty array.
	 */
	public void setMapInfo(ArrayList<String> levelinfo) throws JSONException {
		JSONObject jobj = new JSONObject();
		JSONArray jsonarr = new JSONArray();
		for ( String tmp : levelinfo ) {
			jsonarr.put(tmp);
		}
		jobj.put("levelinfo", jsonarr);
		this.levelInfo = jobj.toString();
	}

	public ArrayList<String> toArrayOfMapInfo() throws JSONException {
		ArrayList<String> tmp = new ArrayList<String>();
		// Throws JSONException if levelInfo is not JSON object text; a missing array yields an
		// empty list, and entries failing StringUtils.isNotNull are skipped.
		JSONObject jobj = new JSONObject(levelInfo);
		JSONArray jsonarr = jobj.optJSONArray("levelinfo");
		if ( jsonarr != null && jsonarr.length() > 0 ) {
			for ( int i=0; i<jsonarr.length(); i++ ) {
				String tmpStr = jsonarr.optString(i);
				if ( StringUtils.isNotNull(tmpStr) ) {
					tmp.add(tmpStr);
				}
			}
		}
		return tmp;
	}

	public CraftModel(long date, String fpath, long fdate, long fsize, boolean isMapFile) {
		this.insertDate = date;
		filePath = fpath;
		fileDate = fdate;
		fileSize = fsize;
		this.isMapFile = isMapFile ? 1 : 0;
	}
}
