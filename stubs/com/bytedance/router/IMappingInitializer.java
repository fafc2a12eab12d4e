/*
 * Stand-in for the app's router: a generated table part that maps routes to activity classes.
 */
package com.bytedance.router;

import java.util.Map;

public interface IMappingInitializer {
    void init(Map<String, String> map);
}
