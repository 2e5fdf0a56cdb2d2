package com.calteto.m14a976438;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import org.junit.Test;

import station.StationServer;

/**
 * The start, not a test: launches the app from its launcher as Android would, with the station
 * stand-in of stubs/ on air, and prints the main screen and the notification.
 * Run: mvn -B test -Dtest=Launch
 */
public class Launch extends AppTest {

    @Test
    public void start() throws Exception {
        HttpServer station = StationServer.start(Paths.get("stubs/station/playlist.txt"), System.currentTimeMillis());
        stream(Integer.MAX_VALUE, 1000);
        MainActivity activity = launch(Intent.ACTION_MAIN);

        System.out.println("Screen:");
        print(activity.findViewById(android.R.id.content));
        Notification notification = notification();
        System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " / " + info(notification));
        for (Notification.Action action : notification.actions) {
            System.out.println("  action: " + action.title);
        }
        station.stop(0);
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
