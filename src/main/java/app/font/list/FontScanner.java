/*
 * Collects the fonts installed on the device. It walks a fixed list of font directories and asks
 * FontNameReader for each file's name, keyed to the file's absolute path. Files without a readable
 * name are dropped, and the map is returned only if it holds at least one entry.
 */
package app.font.list;

import java.io.File;
import java.util.HashMap;

public abstract class FontScanner {

    /**
     * 기기에 설치되어 있는 폰트 정보를 반환하는 함수
     * @return 폰트 이름과 폰트 파일 경로의 맵, 찾은 폰트가 없으면 null
     */
    public static HashMap scanSystemFonts() {
        // Directories are scanned in this order, so a name found again in a later directory
        // replaces the earlier path.
        String[] paths = new String[]{"/system/fonts", "/system/font", "/data/fonts"};
        String path = null;
        HashMap fontMap = new HashMap();

        FontNameReader fontNameReader = new FontNameReader();

        for (int i = 0; i < paths.length; i++)
        {
            path = paths[i];

            File dir = new File(path);
            if(dir.exists()) {
                File[] files = dir.listFiles();
                if(files != null) {
                    for(File file : files) {
                        String fontFile = file.getAbsolutePath();
                        String fontName = fontNameReader.readFontName(fontFile);
                        if (fontName != null)
                            fontMap.put(fontName, fontFile);
                    }
                }
            }
        }

        if (!fontMap.isEmpty()) {
            return fontMap;
        }

        return null;
    }

}
