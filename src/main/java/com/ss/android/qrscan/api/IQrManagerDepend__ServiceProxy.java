/*
 * newInstance creates a new QrcodeManager on every call, and collectService maps the interface's
 * class name to that implementation's class name.
 */
package com.ss.android.qrscan.api;

import com.bytedance.news.common.service.manager.IServiceProxy;
import com.ss.android.qrscan.barcodescanner.QrcodeManager;

import java.util.Map;

public class IQrManagerDepend__ServiceProxy implements IServiceProxy<IQrManagerDepend> {
	@Override
	public IQrManagerDepend newInstance() {
		return new QrcodeManager();
	}
	
	public void collectService(Map<String, String> map) {
		map.put("com.ss.android.qrscan.api.IQrManagerDepend", "com.ss.android.qrscan.barcodescanner.QrcodeManager");
	}
}
