/*
 * Stand-in for the app's settings framework: makes the helper objects of a settings class.
 */
package com.bytedance.news.common.settings.internal;

public interface InstanceCreator {
    <T> T create(Class<T> type);
}
