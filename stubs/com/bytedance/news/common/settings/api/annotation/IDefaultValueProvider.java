/*
 * Stand-in for the app's settings framework: gives a setting's default value.
 */
package com.bytedance.news.common.settings.api.annotation;

public interface IDefaultValueProvider<T> {
    T create();
}
