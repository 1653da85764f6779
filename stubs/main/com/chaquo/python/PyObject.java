// Stand-in for Chaquopy's PyObject: a module that calls go to, or the str() of a call's result.
package com.chaquo.python;

public class PyObject {

    private final String module;
    private final String text;

    PyObject(String module, String text) {
        this.module = module;
        this.text = text;
    }

    public PyObject callAttr(String key) {
        return new PyObject(null, Python.getInstance().call(module, key));
    }

    @Override public String toString() { return text; }
}
