/*
 * Wraps every entry of a temporary folder holding one folder and three files in FileItem, sorts
 * them by natural order, then checks the order, a file's byte size, and the folder's size and
 * wrapped file.
 */
package model;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileItemTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listSortsByNameIgnoringCaseAndKeepsFolderSizeApart() throws Exception {
        File dir = tmp.newFolder("Docs");
        File b = tmp.newFile("b.txt");
        Files.write(b.toPath(), new byte[] {1, 2, 3});
        tmp.newFile("apple.txt");
        tmp.newFile("Cat.txt");

        List<FileItem> items = new ArrayList<>();
        for (File f : tmp.getRoot().listFiles()) {
            items.add(new FileItem(f));
        }
        Collections.sort(items);

        // A case-insensitive order gives apple, b, Cat, Docs; sorting by case would put Cat and
        // Docs first.
        assertEquals("[apple.txt, b.txt, Cat.txt, Docs]", items.toString());
        // b.txt, at index 1, holds the three bytes written above.
        assertEquals(3, items.get(1).size);
        // The folder reports a size of -1 instead of a byte count.
        assertEquals(-1, items.get(3).size);
        assertEquals(dir, items.get(3).getFile());
    }
}
