/*
 * Builds and keeps up to date the foreground media notification for MusicService, and turns taps
 * on its buttons into transport commands on the service's media session. A MediaControllerCompat
 * bound to the service's session token feeds playback state and metadata into a callback, which
 * rebuilds and reposts the notification on each change or leaves foreground once playback stops.
 * startNotification snapshots the session, registers that callback and this receiver for five
 * package-scoped actions, and puts the service in the foreground; stopNotification undoes this.
 * Each build also refreshes the section, playlist and live-stream fields that startNotification
 * and onReceive read.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.lookme4.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

public class MusicNotificationManager extends BroadcastReceiver {
    /**
     * Used for notify, startForeground and cancel alike, so each post replaces the previous
     * notification.
     */
    private static final int NOTIFICATION_ID = 103;

    private NotificationManagerCompat mNotificationManager;

    /**
     * Broadcast intents for the buttons, all with request code 100; they differ by action, so
     * FLAG_CANCEL_CURRENT on one does not replace another.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private final int mNotificationColor;

    private MusicService mMusicService;
    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    /**
     * True once a notification has been posted or setStarted(true) was called; it gates
     * re-registering the callback on a token change, the teardown in stopNotification and the
     * timing set in setNotificationPlaybackState.
     */
    private boolean mNotificationDisplayed;

    /**
     * These three fields are reloaded from the latest metadata on every build and stay null or
     * false until the first build.
     */
    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            mPlaybackState = state;

            // Any state except STOPPED or NONE reposts; those two only call
            // stopForegroundForMusicService(false) and post nothing new.
            if (state.getState() != PlaybackStateCompat.STATE_STOPPED && state.getState() != PlaybackStateCompat.STATE_NONE) {
                Notification notification = createNotification();
                // Null while metadata or playback state has not arrived yet.
                if (notification != null) {
                    mNotificationManager.notify(NOTIFICATION_ID, notification);
                }
            } else {
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // A null metadata makes createNotification return null, so nothing is posted.
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // Picks up the service's new token, if any, and rebuilds the controller; a
                // RemoteException keeps the old controller.
                updateSessionToken();
            } catch (RemoteException e) {
                // No op
            }
        }
    };

    /**
     * mMusicService must be set before updateSessionToken, which reads it; the flag is still
     * false, so no callback is registered yet. cancelAll clears notifications left from an earlier
     * run.
     */
    public MusicNotificationManager(@NonNull MusicService service) throws RemoteException {
        mMusicService = service;
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;
        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // setPackage limits delivery of these broadcasts to this app.
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.lookme4.pause").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.lookme4.play").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.lookme4.stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.lookme4.prev").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.lookme4.next").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

        mNotificationManager.cancelAll();
    }

    /**
     * Posts the notification and starts tracking the session to keep it
     * updated.
     */
    public void startNotification(@NonNull String sectionId, @NonNull String playlistId) {
        // When the section setting disables the notification player, nothing is snapshotted,
        // registered or posted.
        if (Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId))
            return;

        // Needs mController, which exists only if the service had a session token when
        // updateSessionToken ran.
        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // This must run before the check below: it reloads mPlaylistId from the current metadata.
        Notification notification = createNotification();

        // Compares against the playlist id just reloaded from metadata, not against the argument's
        // previous value; so registration happens on first display, or whenever the metadata's
        // playlist differs from the one given.
        if (!mNotificationDisplayed || !playlistId.equals(mPlaylistId)) {
            if (notification != null) {
                mController.registerCallback(mCb);

                IntentFilter filter = new IntentFilter();
                filter.addAction("com.obvizo.lookme4.next");
                // A live stream shows stop instead of pause. Both are listened for, as the item
                // may turn live, or back, while the receiver stays registered.
                filter.addAction("com.obvizo.lookme4.stop");
                filter.addAction("com.obvizo.lookme4.pause");
                filter.addAction("com.obvizo.lookme4.play");
                filter.addAction("com.obvizo.lookme4.prev");

                mMusicService.registerReceiver(this, filter);
            }
        }

        // Foreground is requested on every call with a notification, even when one is already
        // displayed.
        if (null != notification) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Removes the notification and stops tracking the session.
     */
    public void stopNotification() {
        // Does nothing unless displayed; the flag is cleared first so callbacks arriving during
        // teardown see it as false.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);

            // unregisterReceiver throws IllegalArgumentException when this receiver was never
            // registered, such as after setStarted(true) without startNotification; that case is
            // swallowed.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                //NO OP
            }
        }
    }

    /**
     * Sets the flag only; no callback or receiver is registered or removed.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null)
            return;

        switch (action) {
            case "com.obvizo.lookme4.play":
                // Restarts from the media id of the last metadata seen, so mMetadata must be
                // non-null, which holds once a notification was built.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case "com.obvizo.lookme4.pause":
                mTransportControls.pause();
                break;
            case "com.obvizo.lookme4.stop":
                // Only live streams show the stop button; the section setting picks a custom reset
                // action or a plain stop, using the section id from the last build.
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else
                    mTransportControls.stop();
                break;
            case "com.obvizo.lookme4.next":
                mTransportControls.skipToNext();
                break;
            case "com.obvizo.lookme4.prev":
                mTransportControls.skipToPrevious();
                break;
            default:
                break;
        }
    }

    /**
     * Swaps the controller only when the token changes: null to non-null, or non-null to a
     * different or null token. The old callback is removed first so the old session stops calling
     * in; when the new token is null no controller is made.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if (mSessionToken == null && freshToken != null ||
                mSessionToken != null && !mSessionToken.equals(freshToken)) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // The callback is attached again only while a notification is shown.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Tapping opens the splash activity with a deep-link URI as data; SINGLE_TOP reuses it if on
     * top, and FLAG_CANCEL_CURRENT replaces the previous build's intent.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        return PendingIntent.getActivity(mMusicService, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    private String createInternalLink(@NonNull MediaDescriptionCompat description) {
        String itemId = description.getMediaId();
        String unformattedId = mMetadata.getString("__UNFORMATTED_ID__");
        // Empty when either id is empty. Otherwise, with media id "a" and unformatted id "b" the
        // link ends in "#!section=a&item=b": the media id fills the section slot.
        return (TextUtils.isEmpty(itemId) || TextUtils.isEmpty(unformattedId)) ? "" : String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", itemId, unformattedId);
    }

    private Notification createNotification() {

        // Null until both metadata and playback state are known; all callers skip posting on null.
        if (null == mMetadata || null == mPlaybackState) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section id into the text "null" for the settings lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, "media_channel");

        MediaDescriptionCompat description = mMetadata.getDescription();
        String fetchArtUrl = mMetadata.getString("__LARGE_THUMBNAIL__");

        Bitmap art;
        // No URL uses the app icon; a URL missing from the cache uses the audio-track placeholder.
        if (fetchArtUrl == null || fetchArtUrl.isEmpty()) {
            art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        } else {
            art = AlbumArtCache.getInstance().getBigImage(fetchArtUrl);
            if (art == null) {
                // use a placeholder art when no cached art is available
                art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }
        }

        // Add the play actions
        int prevIndex = 0;

        // prevIndex holds the play/pause button's position. With previous allowed: previous at 0,
        // play/pause at 1, next at 2, so prevIndex is 1; without it play/pause is at 0.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp, mMusicService.getString(R.string.label_previous), mPreviousIntent);
            prevIndex = 1;
        }

        addPlayPauseAction(notificationBuilder);

        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp, mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
        // The compact view shows just the play/pause action.
        mediaStyle.setShowActionsInCompactView(prevIndex);
        // Linking the session token lets the system media controls drive this session.
        mediaStyle.setMediaSession(mSessionToken);
        mediaStyle.setShowCancelButton(true);
        mediaStyle.setCancelButtonIntent(createActionIntent());

        notificationBuilder.setStyle(mediaStyle);

        notificationBuilder.setColor(mNotificationColor);
        notificationBuilder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
        notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        notificationBuilder.setContentIntent(createContentIntent(description));
        notificationBuilder.setContentTitle(description.getTitle());
        notificationBuilder.setContentText(description.getSubtitle());
        notificationBuilder.setLargeIcon(art);

        // setNotificationPlaybackState runs later and may switch this back off.
        if (!mIsLiveStream) {
            notificationBuilder.setUsesChronometer(true);
        }

        // Runs last so its when and chronometer settings win. During startNotification's first
        // build the flag is still false, so it calls stopForegroundForMusicService(false) before
        // foreground is started.
        setNotificationPlaybackState(notificationBuilder);

        return notificationBuilder.build();
    }

    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        // The cancel button sends a media-button broadcast carrying a key-down event for stop,
        // using request code 0 and no flags.
        return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
    }

    private void addPlayPauseAction(@NonNull NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;
        // While playing, a live stream keeps the pause label but gets the stop icon and stop
        // intent.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    private void setNotificationPlaybackState(@NonNull NotificationCompat.Builder builder) {
        // Not displayed leaves timing at builder defaults and drops foreground without removing
        // the notification.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        // Setting when to now minus position makes the chronometer show playback position: at
        // position 30000 ms, when is 30 s ago and it reads 0:30.
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0) {
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
            builder.setShowWhen(true);
            if (!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            // Paused, buffering or negative position hides time entirely, including the
            // chronometer turned on earlier for non-live items.
            builder
                    .setWhen(0);
            builder.setShowWhen(false);
            builder.setUsesChronometer(false);
        }

        // Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
