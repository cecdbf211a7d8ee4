// Stand-in for outside code: the device settings library's namespaces.
package com.amazon.dcp.settings;

public enum SettingsNamespace {
    AppLocal
}
