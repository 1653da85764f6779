// Stand-in for Chaquopy's AndroidPlatform: the stand-in Python needs nothing from the app.
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public class AndroidPlatform implements Python.Platform {
    public AndroidPlatform(Context context) { }
}
