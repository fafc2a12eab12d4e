/*
 * Wraps the raw bytes and code type of one decode so that a scan result can be checked, turned
 * into text and mapped to an in-app route. A result succeeds when bytes are present. The text is
 * rebuilt from those bytes on every getDataStr call, and the scheme checks and getJumpUrl all work
 * on that text. It is Serializable so it can be carried as an intent extra, and its clone copies
 * the byte array.
 */
package com.ss.android.qrscan.barcodescanner;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.bytedance.qrscan.barcodescanner.DecodeResult;
import com.bytedance.article.common.monitor.TLog;
import com.bytedance.common.utility.StringUtils;
import com.ss.android.qrscan.api.IResult;

import java.io.Serializable;

public class Result implements IResult, Serializable, Cloneable {
    private String mDataStr;
    private byte[] mData;
    /**
     * Stays -1 when built from a null decode, so none of the type checks match.
     */
    private int mCodeType = -1;

    public byte[] getData() {
        return mData;
    }

    public int getCodeType() {
        return mCodeType;
    }

    /**
     * A null decode leaves data null and type -1, so the result reports failure.
     */
    public Result(@Nullable DecodeResult decodeResult) {
        if (decodeResult != null) {
            mData = decodeResult.getData();
            mCodeType = decodeResult.getCodeType();
        }
    }

    @Override
    public boolean isDouYinCode() {
        return mCodeType == 2;
    }

    public boolean isQrCode() {
        return mCodeType == 1;
    }

    public boolean isBarCode() {
        return mCodeType == 0;
    }

    public boolean isBadFlowUrl() {
        return false;
    }

    @Override
    public boolean isSuccess() {
        return mData != null;
    }

    @Override
    public String getDataStr() {
        // Missing data yields "" rather than null, so callers' startsWith checks never see null.
        if (mData == null) {
            return "";
        }
        // Decoded with the platform default charset on each call; mDataStr only holds the last
        // value.
        mDataStr = new String(mData);
        return mDataStr;
    }

    public String getJumpUrl() {
        String dataStr = getDataStr();
        if (isLocalScheme()) {
            if (isMicroAppOrGame()) {
                // Micro app and game links keep their text with launch_from=qr_code appended.
                return dataStr + "&launch_from=qr_code";
            } else {
                try {
                    Uri uri = Uri.parse(dataStr);
                    if (TextUtils.equals("webview", uri.getAuthority())) {
                        // 是webview，需要拼接bundle_current_scene和disable_hash参数
                        Uri.Builder builder = uri.buildUpon().clearQuery();
                        // Rebuilds the query keeping only the first value of each parameter, so
                        // repeated parameters collapse to one.
                        for (String p : uri.getQueryParameterNames()) {
                            builder.appendQueryParameter(p, uri.getQueryParameter(p));
                        }
                        builder.appendQueryParameter("bundle_current_scene", "qrscan");
                        builder.appendQueryParameter("bundle_enable_seclink", "1");
                        // disable_hash=1 is added unless the link sets it to "0"; a link that
                        // already has another value ends up with two disable_hash entries.
                        if (!TextUtils.equals(uri.getQueryParameter("disable_hash"), "0")) {
                            builder.appendQueryParameter("disable_hash", "1");
                        }
                        return builder.toString();
                    } else {
                        return dataStr;
                    }
                } catch (Exception ignored) {
                }
                // A parse failure falls back to the unchanged text.
                return dataStr;
            }
        } else {
            return new Uri.Builder()
                    .scheme("sslocal")
                    .authority("webview")
                    .appendQueryParameter("url", dataStr)
                    .appendQueryParameter("bundle_current_scene", "qrscan")
                    .appendQueryParameter("bundle_enable_seclink", "1")
                    .appendQueryParameter("disable_hash", "1")
                    .toString();
        }
    }

    public boolean isLocalScheme() {
        String url = getDataStr();
        // Both scheme prefixes count as local.
        return url.startsWith("snssdk143://") || url.startsWith("sslocal://");
    }

    public boolean isMicroAppOrGame() {
        String url = getDataStr();
        return url.startsWith("sslocal://microapp") || url.startsWith("sslocal://microgame") ||
                url.startsWith("snssdk143://microapp") || url.startsWith("snssdk143://microgame");
    }

    @Override
    public boolean needJump() {
        String url = getDataStr();
        if (StringUtils.isEmpty(url)) {
            return false;
        }
        // http, https and both local schemes count as links; plain text does not.
        return url.startsWith("http://") || url.startsWith("https://") ||
                url.startsWith("sslocal://") || url.startsWith("snssdk143://");
    }

    public void setData(byte[] data) {
        // Also refreshes mDataStr; the code type is left as it was.
        mData = data;
        mDataStr = getDataStr();
    }

    @Override
    public Object clone() {
        try {
            Result clone = (Result) super.clone();
            // A result with no data makes mData.clone() throw, and the catch then returns a new
            // failed Result instead of a copy.
            clone.mData = mData.clone();
            return clone;
        } catch (Exception e) {
            TLog.e("Result", e.toString());
            return new Result(null);
        }
    }
}
