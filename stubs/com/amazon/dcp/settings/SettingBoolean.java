// Stand-in for outside code: a device setting, read here from the JVM system property named by its key.
package com.amazon.dcp.settings;

public class SettingBoolean
{
    private final SettingString mSetting;

    public SettingBoolean(SettingsNamespace namespace, String key, boolean defaultValue) {
        mSetting = new SettingString(namespace, key, String.valueOf(defaultValue));
    }

    public boolean getValue() {
        return Boolean.parseBoolean(mSetting.getValue());
    }
}
