package unnamed;

import java.util.Enumeration;

/**
 * An object which stores attributes in a key-value<br>
 * fashion
 */
public interface AttributeStore {

  /**
   * Sets the attribute for the given name
   * @param name the name of the attribute
   * @param value the value to set the attribute to
   */
  void setAttribute(String name, Object value)
    ;

  /**
   * Gets the attribute for the given name
   * @param name the name of the attribute
   */
  String getAttribute(String name);

  /**
   * Enumerates all the names of the attributes which
   * this object stores
   * @return an enumerator of the stored attribute
   * names
   */
  Enumeration attributeNames();

}
