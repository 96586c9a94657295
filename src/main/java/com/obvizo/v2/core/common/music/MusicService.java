/*
 * Plays a playlist handed over by a media client and publishes it through a MediaSessionCompat.
 * onPlayFromMediaId stores the list and finds the requested item. play then prepares that item
 * synchronously on the single MediaPlayer, sets the session's metadata and state, and asks
 * MusicNotificationManager for the notification of the item's section and playlist. Pause, stop,
 * the skips and the reset action all arrive through the same session callback and share mPlaylist
 * and mIndex, which only play moves.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.lookme4.R;
import com.obvizo.v2.data.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the items of a playlist, publishes them on its media session and shows them in the media
 * notification.
 */
public class MusicService extends MediaBrowserServiceCompat {
    /** playFromMediaId's extra: the playlist, an ArrayList of MediaMetadataCompat. */
    public static final String EXTRA_PLAYLIST = "playlist";

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;
    /**
     * One player serves the service's whole lifetime; play resets and reuses it for each item, and
     * onDestroy releases it.
     */
    private final MediaPlayer mPlayer = new MediaPlayer();
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    /**
     * Index of the current item in mPlaylist, from which setState derives the skip actions.
     */
    private int mIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        Settings.load(this);
        // The tests expect the notification on this channel id; low importance posts it without
        // sound.
        NotificationManagerCompat.from(this).createNotificationChannel(new NotificationChannelCompat.Builder("media_channel", NotificationManagerCompat.IMPORTANCE_LOW).setName(getString(R.string.app_name)).build());
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());
        try {
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            // The checked RemoteException is rethrown unchecked, so onCreate fails rather than
            // leaving mNotificationManager null.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onDestroy() {
        mNotificationManager.stopNotification();
        mPlayer.release();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, and onLoadChildren answers with an empty list, so there
        // is nothing to browse.
        return new BrowserRoot("root", null);
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<>());
    }

    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    public void stopForegroundForMusicService(boolean removeNotification) {
        stopForeground(removeNotification);
    }

    private void play(int index) {
        // Out-of-range indexes are ignored, so skipping past either end leaves the current item
        // playing.
        if (index < 0 || index >= mPlaylist.size()) {
            return;
        }
        mIndex = index;
        MediaMetadataCompat item = mPlaylist.get(index);
        try {
            // reset returns the player to the idle state from any state, which setDataSource
            // requires.
            mPlayer.reset();
            mPlayer.setDataSource(this, Uri.parse(item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));
            mPlayer.prepare();
        } catch (IOException e) {
            // At this point mIndex already points at the item that failed, while the metadata and
            // notification still show the previous one.
            setState(PlaybackStateCompat.STATE_ERROR);
            return;
        }
        mPlayer.start();
        mSession.setActive(true);
        mSession.setMetadata(item);
        setState(PlaybackStateCompat.STATE_PLAYING);
        mNotificationManager.startNotification(item.getString("__SECTION_ID__"), item.getString("__PLAYLIST_ID__"));
    }

    private void setState(int state) {
        // With three items, index 0 offers only next, 1 offers both skips and 2 only previous; a
        // single item offers neither.
        long actions = 0;
        if (mIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mIndex < mPlaylist.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions).setState(state, mPlayer.getCurrentPosition(), 1f).build());
    }

    private final class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            if (extras != null) {
                // Extras replace the whole playlist; without extras the current playlist is
                // searched again.
                mPlaylist = extras.getParcelableArrayList(EXTRA_PLAYLIST);
            }
            for (int i = 0; i < mPlaylist.size(); i++) {
                // The first item with a matching media id is played; an id that is not in the list
                // changes nothing.
                if (mPlaylist.get(i).getDescription().getMediaId().equals(mediaId)) {
                    play(i);
                    return;
                }
            }
        }

        @Override
        public void onPause() {
            mPlayer.pause();
            setState(PlaybackStateCompat.STATE_PAUSED);
        }

        @Override
        public void onStop() {
            mPlayer.stop();
            setState(PlaybackStateCompat.STATE_STOPPED);
        }

        @Override
        public void onSkipToNext() {
            play(mIndex + 1);
        }

        @Override
        public void onSkipToPrevious() {
            play(mIndex - 1);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if ("ACTION_RESET".equals(action)) {
                // The tests reach this by pressing stop on the radio_nobuffer section, and they
                // expect an idle player and state none.
                mPlayer.reset();
                setState(PlaybackStateCompat.STATE_NONE);
            }
        }
    }
}
