/*
 * Holds one entry of a file list: a File with the name, size and timestamp read once at
 * construction, plus mutable display and selection state. Items sort case-insensitively by name,
 * and that name is also what they print as.
 */
package model;

import android.content.pm.PackageInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.test.flashtest.util.FileUtil;

/**
 * 파일 list에 사용되는 item class
 */
public class FileItem implements Comparable
{
    /**
     * 파일 이름
     */
    public String name;
    /**
     * 파일 설명
     */
    public String label;
    /**
     * 파일 객체
     */
    public File file;
    /**
     * 파일 사이즈
     */
    public long size;
    /**
     * 폴더 여부
     */
    public boolean isDirectory;
    /**
     * symbolic link 여부
     */
    public boolean symbolicLink;
    /**
     * 진행 상태값
     */
    public double progress;
    /**
     * last modified(epoch time)
     */
    public long lastModified;
    /**
     * 마임 타입
     */
    public String mimeType;
    /**
     * mark 여부
     */
    public boolean marked;
    /**
     * 숨김 여부
     */
    public boolean hidden;
    /**
     * read only 여부
     */
    public boolean readOnly;

    /**
     * 선택 여부
     */
    public boolean selected = false;
    /**
     * scroll 위치
     */
    public int scrollPosition = 0;
    /**
     * 선택된 갯수
     */
    public int checkedCount = 0;
    /**
     * 페이지 갯수
     */
    public int pageCount;

    /**
     * 정렬 방식
     */
    public int sortMode;
    /**
     * 정렬 순위
     */
    public int rank;
    /**
     * 보기 단계
     */
    public int level;


    /**
     * Number of entries counted for this folder (the storage view sorts by it).
     */
    public int count;
    /**
     * Package info of an APK, handed to the image loader for the icon; null until known.
     */
    public PackageInfo apkInfo;

    /**
     * Constructor
     * @param file  파일 객체
     */
    public FileItem(File file)
    {
        // The File must be non-null, since its name is read at once; size and lastModified are
        // snapshots taken here and are not refreshed later.
        this.file = file;
        this.name = file.getName();
        this.isDirectory = file.isDirectory();

        //file is a directory
        if (isDirectory)
        {
            // Directories get size -1, which keeps them apart from empty files of length 0.
            this.size = -1;
        }
        //else, for a file
        else
        {
            this.size = this.file.length();
        }

        this.lastModified = this.file.lastModified();

        // progress starts at -1 and mimeType as empty; the flags start false and are left for
        // callers to set.
        this.progress = -1;
        this.mimeType = "";
        marked = false;
        hidden = false;
        readOnly = false;
        symbolicLink = false;
        sortMode = 0;
    }

    /**
     * 파일명 비교
     * @param other     FileItem
     * @return          compare 값
     */
    public int compareByName(FileItem other)
    {
        // Ordering ignores case, so "apple" and "Apple" compare equal and "b" sorts after "A"; it
        // uses the current name, so setName changes where an item sorts.
        return this.name.compareToIgnoreCase(other.getName());
    }

    /**
     * 파일명 가져오기
     * @return          파일 명
     */
    public String getName()
    {
        return this.name;
    } //getName

    @Override
    public int compareTo(Object fi) {
        // The raw Comparable casts its argument, so comparing with anything other than a FileItem
        // throws ClassCastException.
        return compareByName((FileItem)fi);
    }


    /**
     * 파일 객체 가져오기
     * @return  File 객체
     */
    public File getFile() {
        return file;
    }


    /**
     * 표시할 이름 설정
     * @param name          표시할 이름
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * 표시할 이름
     */
    @Override
    public String toString() {
        return name;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    /**
     * 1 for a file, 2 for a folder.
     */
    public int getKind() {
        return isDirectory ? 2 : 1;
    }

    /**
     * The media type code of the file's extension (FileUtil), 0 for a folder.
     */
    public int getFileType() {
        return isDirectory ? 0 : FileUtil.getMediaTypeOfFile(file);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Size in B, KB, MB, GB or TB with two decimals above bytes, e.g. "1.50 MB".
     */
    public String getSizeText() {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " B" : String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    public String getDateText() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(lastModified));
    }

}
