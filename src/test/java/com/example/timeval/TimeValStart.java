/*
 * Runs a scripted session against the app without a device: it builds a Device, then reads each
 * JSON line of the file named by the calls property. For each line it prints the call, the
 * bridge's reply and the state a person would see after it.
 */
package com.example.timeval;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity on Robolectric, which stands in for the device. It sends each plugin call of
 * the JSON lines file named by -Dcalls, {"methodName": "...", "options": {...}}, through the bridge and
 * prints the bridge's reply and what a person would see. Surefire skips it unless -Dtest names it.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeValStart {
    @Test
    public void start() throws Exception {
        Device device = new Device();
        System.out.println("MainActivity is up; TimeValOverlay registered: "
                + (device.activity.getBridge().getPlugin("TimeValOverlay") != null));
        // Fails at once if the calls property is not set or the file cannot be read.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")), StandardCharsets.UTF_8)) {
            // Blank lines are skipped so the file can be spaced out; any other line must be a full
            // JSON object.
            if (line.isBlank()) {
                continue;
            }
            JSONObject call = new JSONObject(line);
            System.out.println("> " + line);
            // When options is missing, the call is sent with an empty object.
            System.out.println(device.call(call.getString("methodName"), new JSONObject(call.optString("options", "{}"))));
            System.out.println(device.state());
        }
    }
}
