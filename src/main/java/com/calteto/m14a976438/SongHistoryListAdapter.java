/*
 * Shows song history in a list: each row is built from song_item and filled with the title,
 * artist, time and image of the Song at its position. The list passed in is kept, not copied, so
 * the count and items follow its current contents. One ImageLoader, made and cleared when the
 * adapter is created, serves every row.
 */
package com.calteto.m14a976438;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SongHistoryListAdapter extends BaseAdapter {

    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Song> objects;
    public ImageLoader imageLoader;

    SongHistoryListAdapter(Context context, ArrayList<Song> objectList) {
        ctx = context;
        objects = objectList;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        imageLoader = new ImageLoader();
        imageLoader.clearCache();
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // Row id is simply the position, so ids move whenever entries are added or removed.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused as is; a new one is inflated only when none is given.
        if (view == null) {
            view = lInflater.inflate(R.layout.song_item, parent, false);
        }

        if (position < getCount()) {
            Song song = getSong(position);
            // A null Song leaves a recycled row with its earlier texts.
            if(song != null) {
                ((TextView) view.findViewById(R.id.songTitle)).setText(song.title);
                ((TextView) view.findViewById(R.id.songArtist)).setText(song.artist);
                ((TextView) view.findViewById(R.id.songTime)).setText(song.time);

                imageLoader.DisplayImage(song.imageUrl, ((ImageView) view.findViewById(R.id.songImage)), R.drawable.avatar);
            }
        }

        return view;
    }

    // песня по позиции
    Song getSong(int position) {
        return (Song) getItem(position);
    }
}
