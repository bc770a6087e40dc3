/*
 * Sorts real files created in a JUnit temporary folder through two entry points: FileSorter
 * ordering a File array, and SortOrder ordering FileItem objects by size. names() joins file names
 * with single spaces, so a whole order is compared as one string.
 */
package sorting;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.FileItem;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileSorterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each name is followed by a space and trim() drops the last one, so an empty array gives "".
     */
    private static String names(File[] files) {
        StringBuilder sb = new StringBuilder();
        for (File f : files) {
            sb.append(f.getName()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void browserListingPutsFoldersFirstAndNamesInNaturalOrder() throws Exception {
        tmp.newFile("file10.txt");
        tmp.newFolder("zdir");
        tmp.newFile("file1.txt");
        tmp.newFolder("adir");
        tmp.newFile("file2.txt");
        File[] files = tmp.getRoot().listFiles();
        // listFiles() gives no fixed order, so the input is first put in File's lexicographic
        // order: adir file1.txt file10.txt file2.txt zdir. In that order file10 comes before
        // file2, so the expected result shows that the sorter reorders the names rather than
        // keeping its input.
        Arrays.sort(files);

        FileSorter.create(32, true, true, true, true, false, false, false).sort(files);

        // Folders come before files, and file2 precedes file10, so numbers in names compare by
        // value.
        assertEquals("adir zdir file1.txt file2.txt file10.txt", names(files));
    }

    @Test
    public void cleanerResultsSortBySizeDescending() throws Exception {
        List<FileItem> items = new ArrayList<>();
        String[] names = {"small.bin", "large.bin", "medium.bin"};
        // Files hold 1, 30 and 2 zero bytes and are added as small, large, medium, so the expected
        // order differs from the insertion order.
        int[] sizes = {1, 30, 2};
        for (int i = 0; i < names.length; i++) {
            File f = tmp.newFile(names[i]);
            Files.write(f.toPath(), new byte[sizes[i]]);
            items.add(new FileItem(f));
        }

        SortOrder.create(34, false).apply(items);

        // This expects each FileItem to print as its file name in the list's toString.
        assertEquals("[large.bin, medium.bin, small.bin]", items.toString());
    }
}
