/*
 * Holds one song-history row. The constructor takes both image URLs before the time, unlike the
 * field order.
 */
package com.calteto.m14a976438;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String _title, String _artist, String _imageUrl, String _bigimageUrl, String _time) {
        title = _title;
        artist = _artist;
        time = _time;
        imageUrl = _imageUrl;
        bigImageUrl = _bigimageUrl;
    }
}
