// Stand-in for outside code: a device setting, read here from the JVM system property named by its key.
package com.amazon.dcp.settings;

public class SettingString
{
    private final String mKey;
    private final String mDefault;

    public SettingString(SettingsNamespace namespace, String key, String defaultValue) {
        mKey = key;
        mDefault = defaultValue;
    }

    public String getValue() {
        return System.getProperty(mKey, mDefault);
    }
}
