// Stand-in for Chaquopy's Python: one live python3 process runs the modules of src/main/python;
// a call goes in as a line "module function", the str() of its result comes back as a line.
package com.chaquo.python;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class Python {

    public interface Platform { }

    private static final String LOOP = "import sys, importlib\n"
        + "for line in sys.stdin:\n"
        + "    m, f = line.split()\n"
        + "    try: r = '+' + str(getattr(importlib.import_module(m), f)())\n"
        + "    except Exception as e: r = '-' + repr(e)\n"
        + "    print(r.replace('\\n', ' '), flush=True)\n";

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

    /**
     * Chaquopy's getModule imports the module at once and throws if it is missing; this stub
     * imports nothing until a call reaches python3.
     */
    public PyObject getModule(String name) { return new PyObject(name, name); }

    synchronized String call(String module, String name) {
        in.println(module + " " + name);
        try {
            String r = out.readLine();
            if (r == null) throw new IOException("end of output");
            // A Python error surfaces here as a plain RuntimeException rather than Chaquopy's
            // PyException.
            if (r.startsWith("-")) throw new RuntimeException(module + "." + name + ": " + r.substring(1));
            return r.substring(1);
        } catch (IOException e) {
            throw new IllegalStateException("python3 stopped answering", e);
        }
    }
}
