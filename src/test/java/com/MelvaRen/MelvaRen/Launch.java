/*
 * Replays a scripted session by hand: it starts the app with a five-level torch and prints the
 * page's address, status code and title. It then echoes and runs each line of the input file,
 * printing the step's report or a usage hint, and stops after a quit.
 */
package com.MelvaRen.MelvaRen;

import java.net.HttpURLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Runs MainActivity on the Phone stand-in with the lines of the file -Dinput names (see README). */
public class Launch extends MainActivityTest {

    @Test public void session() throws Exception {
        start(5);
        HttpURLConnection get = (HttpURLConnection) url.openConnection();
        System.out.println(url + " " + get.getResponseCode() + " "
            + new String(get.getInputStream().readAllBytes()).replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("input")))) {
            System.out.println("> " + line);
            try {
                System.out.println(run(line));
            } catch (IllegalArgumentException e) {
                System.out.println("usage: hasTorch|maxLevel|scan|quit, set|keepAwake|theme|outside B,"
                    + " level|buzz|screenBright N, open URL, back ANSWER");
            }
            if (app == null) return;
        }
    }
}
