/*
 * Stand-in for the app's share-token service interface; the host hands an implementation in.
 */
package com.bytedance.services.share.api;

public interface ITokenService {
    void parseTextToken(String text);
}
