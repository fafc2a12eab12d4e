/*
 * Stand-in for the app's service framework: a generated proxy that makes a service.
 */
package com.bytedance.news.common.service.manager;

public interface IServiceProxy<T> {
    T newInstance();
}
