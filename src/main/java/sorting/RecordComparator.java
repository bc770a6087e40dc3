package sorting;

import java.util.Comparator;

/**
 * Raw Comparator type shared by this package, letting ChainComparator mix comparators.
 */
public interface RecordComparator extends Comparator {

}
