package kd.fi.gl.configuration;

/**
 * A setting read each time from the system property of its key, converted to the type of its
 * default (Boolean, Integer or String); the default applies while the property is unset or not
 * readable as that type.
 */
public class MutableConfigurationItem<T> implements ConfigurationItem<T> {
    private final String key;
    private final T defaultValue;
    private final String description;

    public MutableConfigurationItem(String key, T defaultValue, String description) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.description = description;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T getValue() {
        // Read on every call, so a changed property takes effect at once.
        String text = System.getProperty(key);
        if (text == null) {
            return defaultValue;
        }
        // Surrounding whitespace is ignored; " 8 " reads as 8.
        text = text.trim();
        if (defaultValue instanceof Boolean) {
            // Only "true" or "false", in any case, count; "yes" or "1" fall back to the default.
            return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text) ? (T) Boolean.valueOf(text) : defaultValue;
        }
        if (defaultValue instanceof Integer) {
            try {
                // Non-numeric text or a value outside int range gives the default.
                return (T) Integer.valueOf(text);
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        // Any other default type receives the trimmed text as is.
        return (T) text;
    }

    @Override
    public String toString() {
        return key + "=" + getValue() + " (" + description + ")";
    }
}
