/*
 * Marker subtype of `ResourceReader` with no members of its own.
 */
package unnamed;

public interface Skinnable extends ResourceReader {
}
