/*
 * Builds one comparator chain from the sort settings and applies it to local File arrays and to
 * remote SmbFileItem arrays. Both sort methods wrap their entries as FileItem so the same chain
 * serves both. The remote sort orders an index array rather than the entries themselves, then
 * permutes the caller's array to match.
 */
package sorting;

import java.io.File;
import java.util.Arrays;

import model.FileItem;
import smbfile.SmbFileItem;

/**
 * Sorts folder listings in place by kind: 32 name (natural order on request), 33 date, 34 size,
 * 35 type (extension, then name). With separate, folders and files stay apart, folders first when
 * foldersFirst; with folderOrder as well, folders are ordered by name by their own direction and
 * natural flag.
 */
public class FileSorter {
    private final RecordComparator comparator;

    private FileSorter(RecordComparator comparator) {
        this.comparator = comparator;
    }

    public static FileSorter create(int kind, boolean separate, boolean foldersFirst, boolean ascending) {
        return create(kind, separate, foldersFirst, ascending, false, false, false, false);
    }

    public static FileSorter create(int kind, boolean separate, boolean foldersFirst, boolean ascending, boolean natural,
                                    boolean folderOrder, boolean folderAscending, boolean folderNatural) {
        // The chain is built in order: the optional folder/file split first, then the key, so the
        // key only breaks ties within the split.
        ChainComparator chain = new ChainComparator();
        RecordComparator key = keyComparator(kind, ascending, natural);
        if (separate) {
            chain.add(foldersFirst ? new FolderFirstComparator() : new FileFirstComparator());
            if (folderOrder) {
                final RecordComparator folders = nameComparator(folderAscending, folderNatural);
                final RecordComparator files = key;
                // The comparator is chosen by a's kind alone. It sits after the folder/file
                // comparator in the chain, which sees every pair first.
                key = (a, b) -> ((FileItem) a).isDirectory ? folders.compare(a, b) : files.compare(a, b);
            }
        }
        chain.add(key);
        return new FileSorter(chain);
    }

    static RecordComparator keyComparator(int kind, boolean ascending, boolean natural) {
        // Every comparator gets the inverted ascending flag. Code 32 and any unknown code fall
        // through to the name comparison.
        switch (kind) {
            case 33:
                return new DateComparator(!ascending);
            case 34:
                return new SizeComparator(!ascending);
            case 35:
                final ExtensionComparator ext = new ExtensionComparator();
                // Descending type order swaps the arguments of the extension comparison but keeps
                // the name tiebreak on the inverted flag. For example, with ascending false,
                // "b.zip" comes before "a.txt", and two .txt files are then ordered by name.
                return new ChainComparator(ascending ? ext : (a, b) -> ext.compare(b, a), new NameComparator(!ascending));
            default:
                return nameComparator(ascending, natural);
        }
    }

    private static RecordComparator nameComparator(boolean ascending, boolean natural) {
        return natural ? new NaturalOrderComparator(!ascending) : new NameComparator(!ascending);
    }

    public void sort(File[] files) {
        FileItem[] items = new FileItem[files.length];
        for (int i = 0; i < files.length; i++) {
            items[i] = new FileItem(files[i]);
        }
        // The sort is stable, so entries that compare equal keep their listing order. The results
        // are written back into the caller's array.
        Arrays.sort(items, comparator);
        for (int i = 0; i < files.length; i++) {
            files[i] = items[i].file;
        }
    }

    /** Sorts a remote folder listing in place the same way, by name, kind and size. */
    public void sort(SmbFileItem[] entries) {
        final FileItem[] items = new FileItem[entries.length];
        Integer[] order = new Integer[entries.length];
        for (int i = 0; i < entries.length; i++) {
            // Only a name is known remotely, so FileItem is built from a bare File of that name.
            // Kind and size are then copied over, and folders get size -1 so they all compare
            // alike on size.
            items[i] = new FileItem(new File(entries[i].name));
            items[i].isDirectory = entries[i].isDirectory;
            items[i].size = entries[i].isDirectory ? -1 : entries[i].size;
            order[i] = i;
        }
        Arrays.sort(order, (a, b) -> comparator.compare(items[a], items[b]));
        // The clone keeps the original positions while entries is overwritten; for example, order
        // [2,0,1] puts the old third entry first.
        SmbFileItem[] copy = entries.clone();
        for (int i = 0; i < entries.length; i++) {
            entries[i] = copy[order[i]];
        }
    }
}
