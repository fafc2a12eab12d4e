/*
 * Stand-in for the app's settings framework: where a settings interface keeps its values.
 */
package com.bytedance.news.common.settings.api;

public interface Storage {
    boolean contains(String key);

    String getString(String key);

    void putString(String key, String value);

    void apply();
}
