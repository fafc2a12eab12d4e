/*
 * Registers the route "//scan_code" in the given map, pointing it at the capture activity's class
 * name.
 */
package com.bytedance.router.generator.mapping;

import com.bytedance.router.IMappingInitializer;

import java.util.Map;

public final class SmartrouterMapping$$qrscan implements IMappingInitializer {
    public void init(Map<String, String> map) {
        map.put("//scan_code", "com.ss.android.qrscan.barcodescanner.CaptureActivity");
    }
}
