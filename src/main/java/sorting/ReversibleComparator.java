package sorting;

/**
 * Base for comparators whose subclasses swap both arguments when reverse is set.
 */
public abstract class ReversibleComparator implements RecordComparator {
    protected boolean reverse;

    public ReversibleComparator(boolean reverse) {
        this.reverse = reverse;
    }

}
