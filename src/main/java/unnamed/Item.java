/*
 * A plain holder pairing a name with an int type, without behaviour.
 */
package unnamed;

public class Item  {
    public String name;
    public int type;
}
