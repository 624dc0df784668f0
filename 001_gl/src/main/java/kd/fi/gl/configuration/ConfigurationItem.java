package kd.fi.gl.configuration;

/**
 * A named setting of the ledger.
 */
public interface ConfigurationItem<T> {

    /**
     * The name the value is looked up under.
     */
    String getKey();

    /** The value configured under the key, else the default. */
    T getValue();
}
