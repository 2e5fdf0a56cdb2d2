package com.calteto.m14a976438;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station's API: each endpoint's name follows the API base URL of the settings.
 */
public class APIManager {

    /**
     * @param name - The endpoint, e.g. "NowPlaying" or "History"
     * @return - The parsed JSON answer, or null when the server can't be read or its answer parsed
     */
    public static JSONObject getDataFromServer(String name) {
        try {
            InputStream input = new URL(ConfigSingleton.getInstance().getApiUrl() + name).openStream();
            try {
                Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
                return new JSONObject(scanner.hasNext() ? scanner.next() : "");
            } finally {
                input.close();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
