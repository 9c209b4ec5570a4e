/*
 * Holds a single byte field, kind, with no methods beyond the default constructor.
 */
package unnamed;

public class Entry  {
    public byte kind;
}
