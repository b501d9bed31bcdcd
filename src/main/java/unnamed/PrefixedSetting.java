/*
 * Immutable key/value setting with an optional prefix; toString renders key="value", or
 * {prefix}key="value" when the prefix is non-empty.
 */
package unnamed;

public final class PrefixedSetting {

    private String key, prefix;
    private String value;


    public PrefixedSetting(String key, String value) {
        this.prefix = "";
        this.key = key;
        this.value = value;
    }

    public PrefixedSetting(String prefix, String key, String value) {
        // A null prefix becomes empty so that toString can call equals on it.
        this.prefix = prefix == null ? "" : prefix;
        this.key = key;
        this.value = value;
    }


    public final String getValue() {
        return this.value;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getPrefix() {
        return prefix;
    }


    public final String toString() {
        return prefix.equals("") ? key + "=\"" + value + "\"" : "{" + prefix + "}" + key + "=\"" + value + "\"";
    }
}
