/*
 * Orders FileItems by name so that digit runs compare by numeric value, putting "file2" before
 * "file10". Text runs are compared with the default-locale Collator, and reverse swaps the
 * arguments. compareNatural walks both names segment by segment, alternating between digit runs
 * and text runs, and the first segment that differs decides.
 */
package sorting;

import java.text.Collator;
import model.FileItem;

public class NaturalOrderComparator extends ReversibleComparator  {

    /**
     * Default-locale collator created once per comparator instance in the constructor.
     */
    private Collator collator;
    public NaturalOrderComparator(boolean desc) {
        super(desc);
        initCollator();
    }

    private void initCollator() {
        collator = Collator.getInstance();
    }

    /**
     * Cursors pa and pb advance through a and b in step, one segment at a time; if one string runs
     * out while the other still has characters, the shorter one sorts lower.
     */
    private static int compareNatural(String a, String b, boolean caseSensitive, Collator collator) {
        int pa = 0, pb = 0;
        int ea = a.length(), eb = b.length();
        while (pa != ea || pb != eb) {
            if (pa == ea) return -1;
            else if (pb == eb) return 1;

            char ca = a.charAt(pa), cb = b.charAt(pb);

            final boolean aIsDigit = Character.isDigit(ca), bIsDigit = Character.isDigit(cb);
            if (aIsDigit && bIsDigit) {
                // Leading zeros are skipped but counted, so "007" and "7" are equal in value; the
                // zero counts only break the tie when both numbers end their strings.
                int nza = 0, nzb = 0;

                while (ca == '0') {
                    nza++;
                    pa++;
                    if (pa == ea) break;
                    ca = a.charAt(pa);
                }

                while (cb == '0') {
                    nzb++;
                    pb++;
                    if (pb == eb) break;
                    cb = b.charAt(pb);
                }

                final boolean endOfNumberA = pa == ea || !Character.isDigit(ca);
                final boolean endOfNumberB = pb == eb || !Character.isDigit(cb);
                // Both runs were all zeros, as in "a0b" against "a00b", so they count as equal and
                // comparison moves on.
                if (endOfNumberA && endOfNumberB) continue;
                // Only one side was all zeros, so its value is the smaller one.
                if (endOfNumberA) return -1;
                else if (endOfNumberB) return 1;

                int firstDiff = 0;
                // compare the remaining digits one by one, remembering the first difference
                while (true) {
                    if (firstDiff == 0) {
                        firstDiff = ca - cb;
                    }
                    pa++;
                    pb++;
                    // Digit runs of the same length end both strings; equal digits fall back to
                    // the leading-zero counts, so "7" sorts before "007".
                    if (pa == ea && pb == eb) {
                        if (firstDiff == 0) {
                            return nza - nzb;
                        } else {
                            return firstDiff;
                        }
                    } else if (pa == ea) {
                        if (firstDiff == 0) {
                            return -1;
                        } else {
                            if (Character.isDigit(b.charAt(pb)))
                                return -1;
                            else
                                return firstDiff;
                        }
                    } else if (pb == eb) {
                        if (firstDiff == 0) {
                            return 1;
                        } else {
                            if (Character.isDigit(a.charAt(pa)))
                                return 1;
                            else
                                return firstDiff;
                        }
                    }

                    ca = a.charAt(pa);
                    cb = b.charAt(pb);
                    final boolean digitA = Character.isDigit(ca);
                    final boolean digitB = Character.isDigit(cb);

                    // One run ends before the other, so the shorter run is the smaller number
                    // whatever firstDiff says.
                    if (digitA || digitB) {
                        if (!digitA) {
                            return -1;
                        } else if (!digitB) {
                            return 1;
                        } else {
                            continue;
                        }
                    } else {
                        // Both runs end together at non-digits; equal runs fall through to the
                        // next segment without consulting the zero counts.
                        break;
                    }
                }
                if (firstDiff != 0) return firstDiff;
            } else {
                // Each side's text run extends up to the next digit or the end of the string, and
                // the collator compares the two substrings. If only one side starts with a digit,
                // that digit is part of its substring, so the collator ranks it against letters.
                if (collator != null) {
                    int n, m;
                    n = pa + 1;
                    while (n < ea && !Character.isDigit(a.charAt(n))) n++;
                    m = pb + 1;
                    while (m < eb && !Character.isDigit(b.charAt(m))) m++;
                    int intervalRet = collator.compare(a.substring(pa, n), b.substring(pb, m));
                    if (intervalRet != 0) return intervalRet;
                    pa = n;
                    pb = m;
                    continue;
                }

                // Used only when the collator is null: compares characters one by one, matching
                // letters if either their uppercase or lowercase forms agree, and stops at the
                // next digit on either side.
                for (;;) {
                    if (ca != cb) {
                        if (!caseSensitive) {
                            char ua = Character.toUpperCase(ca);
                            char ub = Character.toUpperCase(cb);

                            if (ua != ub) {
                                ua = Character.toLowerCase(ua);
                                ub = Character.toLowerCase(ub);

                                if (ua != ub)
                                    return ua - ub;
                            }
                        } else {
                            return ca - cb;
                        }
                    }

                    pa++;
                    pb++;
                    if (pa == ea && pb == eb) {
                        return 0;
                    } else if (pa == ea) {
                        return -1;
                    } else if (pb == eb) {
                        return 1;
                    }

                    ca = a.charAt(pa);
                    cb = b.charAt(pb);

                    final boolean digitA = Character.isDigit(ca);
                    final boolean digitB = Character.isDigit(cb);

                    if (digitA || digitB) break;
                }
            }
        }

        // Both strings ended together after equal segments, as in "a0" against "a00".
        return 0;
    }

    /**
     * Always runs case-insensitive with this instance's collator, so the character loop above is
     * skipped.
     */
    public int compareItems(FileItem r1, FileItem r2) {
        if (reverse) {
            final FileItem t = r2;
            r2 = r1;
            r1 = t;
        }
        return compareNatural(r1.name, r2.name, false, collator);
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareItems((FileItem)obj1, (FileItem)obj2);
    }
}
