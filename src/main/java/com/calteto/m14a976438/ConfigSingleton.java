/*
 * Holds app-wide state behind one lazily created instance: station settings read from resources
 * through the context given to setParentContext, the single MediaPlayer of the stream, the playing
 * flag, one listener of each kind and the sleep timer. startMedia replaces any current player and
 * prepares the stream, and the player's prepared, completion and error callbacks update isPlaying
 * and notify the listeners. stopMedia, forceStop and connectionError all release the player, but
 * only stopMedia tells the stop listener and only connectionError tells the error listener.
 * setParentContext must be called before any settings getter or startMedia, since they read
 * through that context. When the sleep timer finishes, it sends a pause intent to PlayerService.
 */
package com.calteto.m14a976438;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;

import java.io.IOException;

/**
 * Shared state of the app: the station settings (res/values/settings.xml), the one MediaPlayer of
 * the stream with the listeners that report its events, and the sleep timer.
 */
public class ConfigSingleton {

    /**
     * Told only by stopMedia, after the player is already released; forceStop and connectionError
     * skip it.
     */
    public interface OnStopMediaListener {
        void onStop();
    }

    /**
     * Told from the prepared callback, after start() and after isPlaying is set to true.
     */
    public interface OnPlayMediaListener {
        void onPlay();
    }

    /**
     * Told after a player error or a failed setDataSource, once the player is released and
     * isPlaying is false.
     */
    public interface OnConnectionErrorListener {
        void onError();
    }

    /**
     * Told when the player completes; the player and isPlaying are left as they are, so the
     * listener decides what follows.
     */
    public interface OnAudioCutListener {
        void onCompletion();
    }

    /**
     * Created by the first getInstance and cleared by resetInstance; both are static synchronized,
     * so they lock the same class monitor.
     */
    private static ConfigSingleton instance;

    /**
     * Set true in onPrepared and false in forceStop; a completed stream leaves it true.
     */
    public boolean isPlaying = false;

    /**
     * Must be set before any getter or startMedia reads resources through it, or those calls
     * throw.
     */
    private Context context;
    /**
     * Null before the first start and after each release; getMediaPlayerPlaying checks for that.
     */
    private MediaPlayer mediaPlayer;
    private CountDownTimer countDownTimer;
    /**
     * End time on the elapsedRealtime clock; it is kept after a cancel, so it only means something
     * while a timer runs.
     */
    private long countDownEnd;

    private OnStopMediaListener onStopMediaListener;
    private OnPlayMediaListener onPlayMediaListener;
    private OnConnectionErrorListener onConnectionErrorListener;
    private OnAudioCutListener onAudioCutListener;

    public static synchronized ConfigSingleton getInstance() {
        if (instance == null) {
            instance = new ConfigSingleton();
        }
        return instance;
    }

    /**
     * The next getInstance builds a new instance, which needs setParentContext again before its
     * settings can be read.
     */
    public static synchronized void resetInstance() {
        instance = null;
    }

    public void setParentContext(Context context) {
        this.context = context;
    }

    public boolean getLive() {
        return context.getResources().getBoolean(R.bool.live);
    }

    public String getArtwork() {
        return context.getString(R.string.artwork);
    }

    public String getLogoImage() {
        return context.getString(R.string.logo_url);
    }

    public String getApiUrl() {
        return context.getString(R.string.api_url);
    }

    public boolean getIsMusicPlaying() {
        return isPlaying;
    }

    /**
     * Asks the player itself, unlike getIsMusicPlaying: after a completion the flag is still true
     * while this returns false.
     */
    public boolean getMediaPlayerPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Prepares the stream asynchronously on the calling thread's looper; the play listener fires
     * once it plays. A player left from before is dropped first.
     */
    public void startMedia() {
        // Only one player exists at a time, so a reconnect never leaves a second stream running.
        releasePlayer();
        final MediaPlayer player = new MediaPlayer();
        // Stored before prepareAsync, so a stop that comes during preparation can release this
        // player.
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Started here because prepareAsync returns before the stream is ready.
                mp.start();
                isPlaying = true;
                if (onPlayMediaListener != null) {
                    onPlayMediaListener.onPlay();
                }
            }
        });
        // A live stream never ends by itself: its completion means the connection was cut.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onAudioCutListener != null) {
                    onAudioCutListener.onCompletion();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                connectionError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            player.setDataSource(context.getString(R.string.stream_url));
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Reported after the caller's buffering notice, as the player's own errors are.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    connectionError();
                }
            });
        }
    }

    /**
     * Starts over with a new player; no count of tries is kept here.
     */
    public void reconnectMedia() {
        startMedia();
    }

    public void stopMedia() {
        // Released first, so the stop listener already sees isPlaying false.
        forceStop();
        if (onStopMediaListener != null) {
            onStopMediaListener.onStop();
        }
    }

    /**
     * Drops a player that may still be preparing, so that no late start follows.
     */
    public void forceStop() {
        releasePlayer();
        isPlaying = false;
    }

    private void connectionError() {
        // Stopping comes before the error listener is called, so the listener sees the stopped
        // state.
        forceStop();
        if (onConnectionErrorListener != null) {
            onConnectionErrorListener.onError();
        }
    }

    private void releasePlayer() {
        // Nulling the field makes a second release a no-op and makes getMediaPlayerPlaying return
        // false.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void setOnStopMediaListener(OnStopMediaListener listener) {
        onStopMediaListener = listener;
    }

    public void setOnPlayMediaListener(OnPlayMediaListener listener) {
        onPlayMediaListener = listener;
    }

    public void setOnConnectionErrorListener(OnConnectionErrorListener listener) {
        onConnectionErrorListener = listener;
    }

    public void setOnAudioCutListener(OnAudioCutListener listener) {
        onAudioCutListener = listener;
    }

    /**
     * Starts the sleep timer: when it ends, playback stops as the notification's Pause stops it.
     */
    public void setCountDownTimer(long millis, final Context context) {
        // Only one timer runs at a time; starting a new one cancels the old one.
        cancelCountDownTimer();
        // Uses the same clock as CountDownTimer, so for example millis 60000 at elapsed 5000 gives
        // an end of 65000, and at 15000 getCountDownRemains returns 50000.
        countDownEnd = SystemClock.elapsedRealtime() + millis;
        // Ticks every second but does nothing on each tick; screens read the time left through
        // getCountDownRemains.
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Cleared so that getCountDownTimer reports no running timer once it has ended.
                countDownTimer = null;
                // Uses the context passed to this method, not the parent context.
                Intent pause = new Intent(context, PlayerService.class);
                pause.setAction(PlayerService.INTENT_PAUSE);
                context.startService(pause);
            }
        }.start();
    }

    public CountDownTimer getCountDownTimer() {
        return countDownTimer;
    }

    public long getCountDownRemains() {
        // Turns negative once the end has passed.
        return countDownEnd - SystemClock.elapsedRealtime();
    }

    public void cancelCountDownTimer() {
        // Does nothing when no timer runs.
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
