// Stand-in for Chaquopy's Python, whose native runtime isn't served here. It runs the modules of
// src/main/python in one live python3 process for the app's life: each call goes in as a line and
// the str() of its result comes back as a line; a Python error becomes a RuntimeException.
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONTokener;

public class Python {

    public interface Platform { }

    private static final String LOOP = "import sys, json, importlib\n"
        + "for line in sys.stdin:\n"
        + "    m, f, *a = json.loads(line)\n"
        + "    try: r = '+' + str(getattr(importlib.import_module(m), f)(*a))\n"
        + "    except Exception as e: r = '-' + repr(e)\n"
        + "    print(json.dumps(r), flush=True)\n";

    private static Python instance;
    private final PrintStream in;
    private final BufferedReader out;

    private Python(Process p) {
        in = new PrintStream(p.getOutputStream(), true);
        out = new BufferedReader(new InputStreamReader(p.getInputStream()));
    }

    public static boolean isStarted() { return instance != null; }

    public static void start(Platform platform) {
        ProcessBuilder b = new ProcessBuilder("python3", "-c", LOOP)
            .redirectError(ProcessBuilder.Redirect.INHERIT);
        b.environment().put("PYTHONPATH", "src/main/python");
        try {
            instance = new Python(b.start());
        } catch (IOException e) {
            throw new IllegalStateException("python3 could not start", e);
        }
    }

    public static Python getInstance() { return instance; }

    public PyObject getModule(String name) { return new PyObject(name, name); }

    synchronized String call(String module, String name, Object... args) {
        JSONArray line = new JSONArray(Arrays.asList(module, name));
        for (Object a : args) line.put(a);
        in.println(line);
        try {
            String r = (String) new JSONTokener(out.readLine()).nextValue();
            if (r.startsWith("-")) throw new RuntimeException(module + "." + name + ": " + r.substring(1));
            return r.substring(1);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("python3 stopped answering", e);
        }
    }
}
