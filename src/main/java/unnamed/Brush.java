/*
 * Declares an empty class, Brush, which has no fields or methods of its own.
 */
package unnamed;

public class Brush {
}
