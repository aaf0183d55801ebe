// Stand-in for the Samsung in-app purchase library's ErrorVo: a result code (0 = success) and text.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {

    private final int mErrorCode;
    private final String mErrorString;

    public ErrorVo(int errorCode, String errorString) {
        mErrorCode = errorCode;
        mErrorString = errorString;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorString() {
        return mErrorString;
    }
}
