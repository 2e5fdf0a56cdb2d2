/*
 * Runs radio playback as a started service that owns one media notification, a media session and
 * two system receivers. onStartCommand turns notification button intents into ConfigSingleton
 * calls. The listeners set in bindAudioEvents turn ConfigSingleton's play, stop, error and cut
 * events back into notification buttons, session states and local broadcasts. An INTENT_START must
 * come first, since it makes the service foreground, starts the now-playing updater thread and
 * binds those listeners. The updater thread polls the server every 5 seconds and writes title,
 * artist and artwork into the same shared notification builder that the button methods rewrite.
 */
package com.calteto.m14a976438;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.TelephonyManager;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerService extends Service {

    // keeps track of background events like playing, buffering, disconnecting, or stopping
    // sends broadcasts to listening fragments and activities
    public static final String BROADCAST_UPDATE = "com.calteto.m14a976438.player.broadcast.update";
    /**
     * These go out through LocalBroadcastManager, so only receivers registered inside this app
     * process get them. PLAY and STOP follow the player listeners, and BUFFERING is sent both on a
     * play request and on an audio cut.
     */
    public static final String BROADCAST_AUDIO_PLAY = "com.calteto.m14a976438.player.broadcast.audio.play";
    public static final String BROADCAST_AUDIO_STOP = "com.calteto.m14a976438.player.broadcast.audio.stop";
    public static final String BROADCAST_AUDIO_BUFFERING = "com.calteto.m14a976438.player.broadcast.audio.buffering";

    /**
     * ACTION_MAIN, INTENT_ALARM and INTENT_HISTORY are actions on intents sent to MainActivity.
     * INTENT_START, PLAY, PAUSE and QUIT are actions on intents sent back to this service and
     * handled in onStartCommand.
     */
    public static final String ACTION_MAIN = "com.calteto.m14a976438.player.action.main";
    public static final String INTENT_START = "com.calteto.m14a976438.player.intent.start";
    public static final String INTENT_PAUSE = "com.calteto.m14a976438.player.intent.pause";
    public static final String INTENT_PLAY = "com.calteto.m14a976438.player.intent.play";
    public static final String INTENT_ALARM = "com.calteto.m14a976438.player.intent.alarm";
    public static final String INTENT_QUIT = "com.calteto.m14a976438.player.intent.quit";
    public static final String INTENT_HISTORY = "com.calteto.m14a976438.player.intent.history";

    /**
     * startForeground and every notify call share this one id, so each state change replaces the
     * same notification instead of adding a new one.
     */
    private static final int NOTIFICATION_ID = 1337;

    private ConfigSingleton configSingleton;

    /**
     * Built once in onCreate and reused by all three button layouts as action slots 0 and 2.
     */
    private PendingIntent alarmIntent;
    private PendingIntent historyIntent;

    /**
     * One builder serves the whole service. The button methods replace its actions and status
     * text, and updateNowPlaying sets title, text and icon, so each build carries the latest of
     * both.
     */
    private NotificationCompat.Builder builder;
    private NotificationManager notificationManager;

    private MemoryCache cache = new MemoryCache();

    /**
     * Set by startUpdaterThread on INTENT_START and null before that, which is why every interrupt
     * checks it first.
     */
    private Thread thread = null;
    private MediaSessionCompat mSession;

    private NetworkStateReceiver networkStateReceiver;
    private PhoneStateReceiver phoneStateReceiver;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Swiping the task away tears everything down in order: stop playback, remove the
        // notification, end the updater loop, drop the receivers, then stop the service and end
        // the process.
        configSingleton.stopMedia();
        this.notificationManager.cancel(NOTIFICATION_ID);
        if (thread != null) {
            thread.interrupt();
        }

        // An unregister error is only printed, so teardown still reaches stopSelf and the process
        // kill.
        try {
            this.unregisterReceiver(this.networkStateReceiver);
            this.unregisterReceiver(this.phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }


        stopForeground(true);
        stopSelf();
        ConfigSingleton.resetInstance();
        super.onTaskRemoved(rootIntent);
        // Killing the process also ends any ReconnectThread still looping.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onCreate() {
        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

        networkStateReceiver = new NetworkStateReceiver();
        phoneStateReceiver = new PhoneStateReceiver();

        // These receivers are unregistered in onTaskRemoved, or in onDestroy after a quit.
        this.registerReceiver(this.networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        this.registerReceiver(this.phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

        configSingleton = ConfigSingleton.getInstance();

        // Click on Notification go to main fragment.
        final Intent main = new Intent(this, MainActivity.class);
        main.setAction(ACTION_MAIN);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Request code 0 is reused by several PendingIntents here. They stay distinct because
        // their intents differ in action or target component.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, main, 0);


        Intent quitServiceIntent = new Intent(this, PlayerService.class);
        quitServiceIntent.setAction(INTENT_QUIT);
        // Wired to the MediaStyle cancel button below and reaches onStartCommand as INTENT_QUIT.
        PendingIntent quitPendingIntent = PendingIntent.getService(this, 0, quitServiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Click the "Alarm" button in the notification.
        final Intent alarmIn = new Intent(this, MainActivity.class);
        alarmIn.setAction(INTENT_ALARM);
        alarmIn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        alarmIntent = PendingIntent.getActivity(this, 0, alarmIn, PendingIntent.FLAG_UPDATE_CURRENT);


        // Click the "History" button
        final Intent historyIn = new Intent(this, MainActivity.class);
        historyIn.setAction(INTENT_HISTORY);
        historyIn.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        historyIntent = PendingIntent.getActivity(this, 0, historyIn, PendingIntent.FLAG_UPDATE_CURRENT);


        configSingleton.getIsMusicPlaying();

        String NOTIFICATION_CHANNEL_ID = "media_playback_channel";

        // Notification channels exist only from API 26. On older versions the builder's channel id
        // is ignored, and low importance here means the notification makes no sound.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Playback Notification";

            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            chan.setShowBadge(false);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(chan);
        }

        // Its token ties the notification's MediaStyle to this session, whose playback state is
        // set on play, stop and buffering.
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS | MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS);

        // setShowActionsInCompactView(0, 1, 2) refers to action slots 0 to 2, so every button
        // method must add exactly three actions in the order Alarm, Play or Pause, History.
        builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle("")
                .setContentText("")
                .setSmallIcon(R.drawable.ic_play_arrow_white_24dp)
                .setContentIntent(pIntent).setOngoing(true)
                .setAutoCancel(false)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setCancelButtonIntent(quitPendingIntent).setShowCancelButton(true)
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mSession.getSessionToken()))
                .setContentInfo("Stopped")
                .setShowWhen(false);

        super.onCreate();
    }

    private NotificationCompat.Builder getPlayNotification() {
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(INTENT_PLAY);
        PendingIntent play = PendingIntent.getService(this, 0, i, 0);

        // The builder is shared and addAction appends, so old actions are cleared first; without
        // this the button list would grow on each state change.
        builder.mActions.clear();
        builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent) // #0
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", play)  // #1
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Stopped");

        return builder;
    }

    private NotificationCompat.Builder getBufferingNotification() {
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(INTENT_PLAY);
        // Produces the same play PendingIntent as getPlayNotification, because the intent has the
        // same action and target.
        PendingIntent play = PendingIntent.getService(this, 0, i, 0);

        builder.mActions.clear();
        builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent) // #0
                .addAction(R.drawable.exomedia_ic_play_arrow_white, "Play", play)  // #1
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo(Html.fromHtml("<b>Buffering...</b>"));

        return builder;
    }


    private NotificationCompat.Builder getPauseNotification() {
        Intent i = new Intent(this, PlayerService.class);
        i.setAction(INTENT_PAUSE);
        PendingIntent pause = PendingIntent.getService(this, 0, i, 0);

        builder.mActions.clear();
        builder
                .addAction(R.drawable.ic_alarm_black_24dp, "Alarm", alarmIntent) // #0
                .addAction(R.drawable.exomedia_ic_pause_white, "Pause", pause)  // #1
                .addAction(R.drawable.ic_history_black_24dp, "Song History", historyIntent)
                .setContentInfo("Now Playing");

        return builder;
    }

    /**
     * Mutates the shared builder, so title, artist and icon persist through later button-layout
     * changes until the next update.
     */
    private NotificationCompat.Builder getUpdatedNotification(String title, String artist, Bitmap image) {
        return builder
                .setContentTitle(title)
                .setContentText(artist)
                .setLargeIcon(image);
    }

    private void updateNowPlaying(String title, String artist, Bitmap image) {
        // Only reposts the notification with the current buttons and does not call
        // startForeground.
        notificationManager.notify(
                NOTIFICATION_ID,
                getUpdatedNotification(title, artist, image).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Ensure we have an actual intent to handle
        if (intent != null && intent.getAction() != null) {

            // Refreshed on every handled intent, before any media call.
            configSingleton.setParentContext(getBaseContext());

            // The actions are tested with separate ifs rather than else-if, but an intent has one
            // action, so at most one branch runs.
            if (intent.getAction().equals(INTENT_START)) {
                // The foreground notification starts in the Stopped layout. The Pause layout
                // arrives only once the play listener bound next fires.
                startForeground(NOTIFICATION_ID, getPlayNotification().build());

                startUpdaterThread();
                bindAudioEvents();
            }
            if (intent.getAction().equals(INTENT_PLAY)) {
                PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
                // Receivers see BUFFERING and the session shows STATE_BUFFERING before startMedia
                // runs. STATE_PLAYING follows only from the onPlay listener.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_BUFFERING, 0, 0).build()));

                configSingleton.startMedia();
                notificationManager.notify(NOTIFICATION_ID, getBufferingNotification().build());
            }
            if (intent.getAction().equals(INTENT_PAUSE)) {
                // Only stops playback. The notification switches to the Play layout when
                // ConfigSingleton calls the stop listener.
                configSingleton.stopMedia();
            }
            if (intent.getAction().equals(INTENT_QUIT)) {
                configSingleton.stopMedia();
                // Passing true removes the notification along with foreground status.
                this.stopForeground(true);
                // The updater thread is interrupted as in onTaskRemoved; onDestroy releases the
                // receivers.
                if (thread != null) {
                    thread.interrupt();
                }
                this.stopSelf();
            }
        }

        // START_STICKY lets the system recreate the service after killing it and call this with a
        // null intent, which the guard at the top skips.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        this.unregisterReceiver(this.networkStateReceiver);
        this.unregisterReceiver(this.phoneStateReceiver);
        super.onDestroy();
    }

    private void bindAudioEvents() {
        // The stop and play listeners share this one state builder, and each call sets the state
        // anew with position 0 and speed 0.
        final PlaybackState.Builder stateBuilder = new PlaybackState.Builder();

        configSingleton.setOnStopMediaListener(new ConfigSingleton.OnStopMediaListener() {
            @Override
            public void onStop() {
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                // stopForeground(false) drops foreground status but leaves the Play-layout
                // notification on screen.
                stopForeground(false);

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_STOP));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_STOPPED, 0, 0).build()));
            }
        });
        configSingleton.setOnPlayMediaListener(new ConfigSingleton.OnPlayMediaListener() {
            @Override
            public void onPlay() {
                // Play does not call startForeground again; it only swaps in the Pause layout.
                notificationManager.notify(NOTIFICATION_ID, getPauseNotification().build());

                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_PLAY));
                mSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.setState(PlaybackState.STATE_PLAYING, 0, 0).build()));
            }
        });
        configSingleton.setOnConnectionErrorListener(new ConfigSingleton.OnConnectionErrorListener() {
            @Override
            public void onError() {
                // A connection error looks like a stop in the notification, but it sends no
                // broadcast and leaves the session state unchanged.
                notificationManager.notify(NOTIFICATION_ID, getPlayNotification().build());
                stopForeground(false);
            }
        });
        configSingleton.setOnAudioCutListener(new ConfigSingleton.OnAudioCutListener() {
            @Override
            public void onCompletion() {
                // Receivers are told the stream is buffering, and a fresh ReconnectThread retries
                // the connection. Each cut starts its own thread.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_AUDIO_BUFFERING));
                ReconnectThread reconnect = new ReconnectThread(configSingleton);
                reconnect.start();
            }
        });
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is driven only by started intents.
        return null;
    }


    /**
     * A method that runs in a separate thread, downloading image data and artist / title data on a schedule.
     * The update is rescheduled until the thread is interrupted with Thread#interrupt();
     */
    private void startUpdaterThread() {
        thread = new Thread() {
            public void run() {
                // Looper.prepare gives this worker its own message queue. The Handler below
                // therefore schedules on this thread, keeping the blocking network and image calls
                // off the UI thread.
                Looper.prepare();

                final Handler handler = new Handler();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Read straight from the singleton field on every tick, so playback
                        // changes take effect within one 5-second cycle.
                        if (configSingleton.isPlaying) {
                            JSONObject result = APIManager.getDataFromServer("NowPlaying");

                            // A null server response skips this tick's update but keeps the cycle
                            // going.
                            if (result != null) {
                                JSONObject song;
                                try {
                                    song = result.getJSONObject("current_track");
                                    String artist;
                                    String title;
                                    Bitmap bitmap = null;

                                    // Titles arrive as "Artist - Title". Without the separator the
                                    // whole string is the title and the artist is empty. With more
                                    // separators only the first two parts are used, e.g. "A - B -
                                    // C" gives artist "A" and title "B", and "A - " gives an
                                    // empty title.
                                    if (!song.getString("title").contains(" - ")) {
                                        title = song.getString("title");
                                        artist = "";
                                    }else{
                                        artist = song.getString("title").split(" - ")[0];
                                        title = song.getString("title").split(" - ", -1)[1];
                                    }

                                    // Track artwork is used only when live mode is on and the
                                    // artwork setting is neither null nor "none". In every other
                                    // case the station logo URL is fetched instead.
                                    if (configSingleton.getLive() && configSingleton.getArtwork() != null && !configSingleton.getArtwork().equals("none")) {
                                        bitmap = getBitmapFromURL((song.getString("artwork_url_large")));
                                    }else {
                                        bitmap = getBitmapFromURL(configSingleton.getLogoImage());
                                    }

                                    updateNowPlaying(title, artist, bitmap);
                                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(BROADCAST_UPDATE));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else if (!thread.isInterrupted()) {
                            // While not playing, each tick clears title and artist and shows the
                            // logo.
                            updateNowPlaying("", "", getBitmapFromURL(configSingleton.getLogoImage()));
                        }

                        // The interrupt from onTaskRemoved or quit ends the 5-second cycle and the
                        // thread, with no notification posted after it. The first run is also
                        // delayed by 5 seconds.
                        if (!thread.isInterrupted()) {
                            handler.postDelayed(this, 5000);
                        } else {
                            Looper.myLooper().quit();
                        }
                    }
                };

                handler.postDelayed(runnable, 5000);
                Looper.loop();
            }
        };

        thread.start();
    }


    /**
     * Given an image url, retrieve the image data and return it as a Bitmap
     * @param src - The url to some image location
     * @return - A Bitmap object extracted from the response data
     */
    private Bitmap getBitmapFromURL(String src) {
        try {
            // A URL already in the cache skips the network, so repeated logo requests every 5
            // seconds reuse one Bitmap while it stays cached.
            Bitmap myBitmap = cache.get(src);

            if (myBitmap != null) {
                return myBitmap;
            }

            // Blocks on the network, so it runs only from the updater thread here.
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            // decodeStream returns null for data that is not a decodable image, and that null is
            // what gets cached and returned.
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();

            cache.put(src, myBitmap);

            return myBitmap;
        } catch (IOException e) {

            e.printStackTrace();
            // A malformed URL is also an IOException. Either way the caller gets null, and
            // updateNowPlaying then sets no large icon.
            return null;

        }
    }
}
