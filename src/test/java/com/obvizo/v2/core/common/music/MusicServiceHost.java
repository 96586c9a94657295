/*
 * Gives each test a freshly created MusicService and a MediaControllerCompat on its session token.
 * The helpers build playlist items, drive the session through the controller or the notification's
 * buttons, and read back the posted notification and the player. Every helper that sends a command
 * idles the main looper afterwards, so that work posted there has run before the test reads any
 * result.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.channels.Channels;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Does the host's part: starts MusicService and connects a media client to its session. */
public abstract class MusicServiceHost {
    protected ServiceController<MusicService> service;
    protected MediaControllerCompat controller;

    @Before
    public void startService() {
        // create runs onCreate, so the session, its token and Settings all exist before the
        // controller is made.
        service = Robolectric.buildService(MusicService.class).create();
        controller = new MediaControllerCompat(service.get(), service.get().getSessionToken());
    }

    /** An item of a section, whose playlist is the section; its audio lasts three minutes. */
    protected static MediaMetadataCompat item(String id, String sectionId) {
        String uri = "file:///sdcard/Music/" + id + ".mp3";
        // Robolectric's player can only prepare a data source that has registered media info;
        // 180000 ms is the three minutes, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(180000, 0));
        // The section id doubles as the playlist id, and item-<id> is what the notification's link
        // carries as its item parameter.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Song " + id)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artist of " + sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, uri)
                .putString("__SECTION_ID__", sectionId)
                .putString("__PLAYLIST_ID__", sectionId)
                .putString("__UNFORMATTED_ID__", "item-" + id)
                .build();
    }

    /** A thumbnail URL that loads only once loadThumbnail is called: a named pipe. */
    protected static String thumbnailUrl() throws Exception {
        File pipe = new File(Files.createTempDirectory("art").toFile(), "thumbnail.png");
        // mkfifo makes a named pipe, so AlbumArtCache's background read blocks until loadThumbnail
        // writes to it; waitFor makes sure the pipe exists before its URL is returned.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        return pipe.toURI().toString();
    }

    /** Writes a green image into the thumbnail's pipe and waits until the cache holds it. */
    protected static void loadThumbnail(String url) throws Exception {
        Bitmap thumbnail = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The opaque green that the tests later expect at the centre of the large icon.
        thumbnail.eraseColor(0xFF00C853);
        // Opened for reading too, so that it waits for no reader.
        try (RandomAccessFile pipe = new RandomAccessFile(new File(new URI(url)), "rw")) {
            thumbnail.compress(Bitmap.CompressFormat.PNG, 100, Channels.newOutputStream(pipe.getChannel()));
            // Polls every 10 ms for at most 500 tries, about five seconds, and returns without
            // failing if the image never appears.
            for (int i = 0; i < 500 && AlbumArtCache.getInstance().getBigImage(url) == null; i++) {
                Thread.sleep(10);
            }
        }
    }

    protected void play(String mediaId, MediaMetadataCompat... playlist) {
        Bundle extras = new Bundle();
        // The playlist travels as an ArrayList in the extras under MusicService.EXTRA_PLAYLIST,
        // which is where the service reads it.
        extras.putParcelableArrayList(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(playlist)));
        controller.getTransportControls().playFromMediaId(mediaId, extras);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Notification notification() {
        NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by id 103; null means nothing was posted or it was
        // cancelled.
        return shadowOf(manager).getNotification(103);
    }

    protected int largeIconColor() {
        Bitmap icon = notification().getLargeIcon().getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    protected ShadowMediaPlayer player() {
        // Reads the service's private mPlayer by reflection, so renaming that field breaks these
        // tests.
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "mPlayer");
        return shadowOf(player);
    }

    /** Presses the notification's button with that icon. */
    protected void press(int icon) throws Exception {
        for (Notification.Action action : notification().actions) {
            if (action.getIcon().getResId() == icon) {
                // Sending the action's PendingIntent stands for a tap on that button; an icon with
                // no matching button sends nothing.
                action.actionIntent.send();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
