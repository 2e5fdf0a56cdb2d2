/*
 * Shows the station's recent tracks in a list. Each onResume starts a background thread that
 * fetches the History data and builds a fresh list of Song rows. It then hands that list to the UI
 * thread, which swaps it into the list the adapter already holds. onCreateView creates that
 * adapter, and the fetch relies on it and on the activity kept in onAttach.
 */
package com.calteto.m14a976438;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment {
    View rootView;
    /**
     * The adapter holds this same list, so it is cleared and refilled in place rather than
     * replaced, on the UI thread only.
     */
    ArrayList<Song> songs = new ArrayList<>();
    SongHistoryListAdapter songHistoryListAdapter;
    /**
     * Kept from onAttach only when the context is an Activity; getHistory uses it to post results
     * back to the UI thread.
     */
    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.song_history, container, false);
        initListView();
        return rootView;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // Refetches on every resume, so returning to the screen refreshes the list.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        songHistoryListAdapter = new SongHistoryListAdapter(rootView.getContext(), songs);
        ListView listView = rootView.findViewById(R.id.lvMain);
        listView.setAdapter(songHistoryListAdapter);
    }

    /**
     * Retrieve song history
     */
    private void getHistory() {
        Thread thread = new Thread() {
            public void run() {
                // The server call runs on this new thread, off the UI thread. A null result leaves
                // the list as it was.
                JSONObject result = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if (result != null) {
                    JSONArray song;
                    try {
                        song = result.getJSONArray("tracks");
                        // Filled off the UI thread and swapped into songs only on it, so the
                        // adapter never sees a half-built list.
                        final ArrayList<Song> loaded = new ArrayList<>();

                        for (int i = 0; i < song.length(); i++) {
                            JSONObject obj = song.getJSONObject(i);
                            String artist;
                            String title;

                            // Same split as the now-playing updater: "A - B" gives artist A and
                            // title B, and a title without " - " gets an empty artist.
                            if (!obj.getString("title").contains(" - ")) {
                                title = obj.getString("title");
                                artist = "";
                            }else {
                                artist = obj.getString("title").split(" - ")[0];
                                title = obj.getString("title").split(" - ", -1)[1];
                            }

                            // Only live mode keeps the track's artwork_url; otherwise the row gets
                            // an empty image URL. The large image and time are always empty here.
                            if (config.getLive()) {
                                loaded.add(new Song(title, artist, obj.getString("artwork_url"), "", ""));
                            }else {
                                loaded.add(new Song(title, artist, "", "", ""));
                            }
                        }

                        // Necessary because this is happening on another thread. A track that fails to
                        // parse leaves the list as it was.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                songs.clear();
                                songs.addAll(loaded);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        thread.start();
    }
}
