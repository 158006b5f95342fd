package com.torvivia.torvivia;

import android.content.Intent;
import android.net.Uri;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start's example: runs MainActivity and plays the UI and Android for the lines of a file
 * (-Dexample=FILE): "METHOD {json arguments}" is sent as a method call, "open URI" is delivered as
 * a deep link. Prints each answer, then each event or UI call that followed it.
 */
@RunWith(RobolectricTestRunner.class)
public final class ExampleRun {
    @Test
    public void run() throws Exception {
        Host host = new Host();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("example", "examples/session.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.startsWith("open ")) {
                host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(5).trim())));
            } else {
                int space = line.indexOf(' ');
                String method = space < 0 ? line : line.substring(0, space);
                Object arguments = space < 0 ? null : new JSONObject(line.substring(space + 1));
                System.out.println("< " + host.call(method, arguments));
            }
            // Events that follow a call (status, the startup check) get two seconds to arrive.
            host.idle(2000);
            while (printed < host.events.size()) System.out.println("  event " + host.events.get(printed++));
        }
    }
}
