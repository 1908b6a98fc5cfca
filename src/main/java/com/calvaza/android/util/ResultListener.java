/*
 * Keeps a result code and an optional Bundle for a subclass's completion or failure callbacks; the
 * int overloads store the code before calling the abstract no-argument callback, so subclasses can
 * read it through getCode.
 */
package com.calvaza.android.util;

import android.os.Bundle;

abstract public class ResultListener {
    private int resultCode = 0;
    private Bundle resultBundle = null;

    // method to get value of variables
    public Bundle getBundle() {
        return resultBundle;
    }

    public int getCode() {
        return resultCode;
    }

    public void onComplete(int code) {
        setCode(code);
        onComplete();
    }

    public void onFailed(int code) {
        setCode(code);
        onFailed();
    }

    public void setBundle(Bundle bundle) {
        resultBundle = bundle;
    }

    public void setCode(int code) {
        resultCode = code;
    }

    // callbacks implemented by subclasses
    abstract public void onComplete();

    abstract public void onFailed();
}
