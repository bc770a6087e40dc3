/*
 * Declares an empty abstract base type with no members.
 */
package decorder.scapDec.convertFormat;

public abstract class ConvertFormatBase {
}
