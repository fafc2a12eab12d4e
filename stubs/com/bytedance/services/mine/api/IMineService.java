/*
 * Stand-in for the app's "mine" service interface; the host hands an implementation in.
 */
package com.bytedance.services.mine.api;

public interface IMineService {
    boolean enableSinglePicOpenSystemAlbum();
}
