/*
 * Stand-in for the app's settings framework: turns a setting's stored text into its model.
 */
package com.bytedance.news.common.settings.api.annotation;

public interface ITypeConverter<T> {
    String from(T value);

    T to(String value);
}
