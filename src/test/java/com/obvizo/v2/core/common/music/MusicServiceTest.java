/*
 * Tests MusicService as a client sees it. Each test plays items through the host's controller,
 * then checks the player's shadow state, the session's playback state and the notification posted
 * under id 103. Together they pin down the notification's buttons, chronometer, large icon,
 * ongoing flag and deep link for music sections, the single stop button of live sections, and
 * sections with the notification player disabled. Behaviour differs by section id, which the
 * service looks up in settings.json.
 */
package com.obvizo.v2.core.common.music;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static com.obvizo.lookme4.R.drawable.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.data.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest extends MusicServiceHost {
    /**
     * Returns the icon resource ids of the buttons in the order the notification shows them, so
     * they can be compared with arrays of drawables.
     */
    private int[] buttons() {
        Notification.Action[] actions = notification().actions;
        int[] icons = new int[actions.length];
        for (int i = 0; i < actions.length; i++) {
            icons[i] = actions[i].getIcon().getResId();
        }
        return icons;
    }

    private int state() {
        return controller.getPlaybackState().getState();
    }

    @Test
    public void playsAnItemOfAPlaylistInTheForeground() {
        play("2", item("1", "music"), item("2", "music"), item("3", "music"));

        assertEquals(State.STARTED, player().getState());
        assertEquals(STATE_PLAYING, state());
        Notification notification = notification();
        assertEquals("media_channel", notification.getChannelId());
        assertEquals("Song 2", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Artist of music", notification.extras.getString(Notification.EXTRA_TEXT));
        // With item 2 of 3 both skips are possible, so all three buttons appear, with pause in the
        // middle while playing.
        assertArrayEquals(new int[]{ic_skip_previous_white_24dp, ic_pause_white_24dp, ic_skip_next_white_24dp}, buttons());
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        // The posted notification must be the very object the service entered the foreground with.
        assertSame(notification, shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void showsTheAppIconThePlaceholderThenTheThumbnail() throws Exception {
        String url = thumbnailUrl();
        MediaMetadataCompat withThumbnail = new MediaMetadataCompat.Builder(item("2", "music")).putString("__LARGE_THUMBNAIL__", url).build();

        play("1", item("1", "music"), withThumbnail);
        // The first item has no __LARGE_THUMBNAIL__, and its large icon is centred on 0xFF1565C0.
        assertEquals(0xFF1565C0, largeIconColor());
        press(ic_skip_next_white_24dp);
        // While the thumbnail's pipe holds no data, the second item shows an image centred on
        // 0xFFFF9800.
        assertEquals(0xFFFF9800, largeIconColor());
        loadThumbnail(url);
        // Pausing reposts the notification, and by then the cache holds the green image that
        // loadThumbnail wrote.
        press(ic_pause_white_24dp);
        assertEquals(0xFF00C853, largeIconColor());
    }

    @Test
    public void aSectionWithTheNotificationPlayerDisabledPostsNothing() {
        // The "silent" section posts no notification and never puts the service in the foreground.
        play("1", item("1", "silent"));

        assertNull(notification());
        assertNull(shadowOf(service.get()).getLastForegroundNotification());
    }

    @Test
    public void aLiveSectionStopsOrResetsWithoutAChronometer() throws Exception {
        play("0", item("0", "music"));
        play("1", item("1", "radio"));
        // After a music item, a live item's notification carries only a stop button in place of
        // the three music buttons, and no chronometer.
        assertArrayEquals(new int[]{ic_stop_white_24dp}, buttons());
        assertFalse(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        press(ic_stop_white_24dp);
        // For "radio", stop leaves the player stopped; for "radio_nobuffer" below, the same button
        // resets the player to idle and the session to state none.
        assertEquals(State.STOPPED, player().getState());
        assertEquals(STATE_STOPPED, state());

        play("2", item("2", "radio_nobuffer"));
        press(ic_stop_white_24dp);
        assertEquals(State.IDLE, player().getState());
        assertEquals(STATE_NONE, state());
    }

    @Test
    public void theButtonsPausePlayAndSkip() throws Exception {
        play("1", item("1", "music"), item("2", "music"), item("3", "music"));

        press(ic_skip_next_white_24dp);
        assertEquals("Song 2", notification().extras.getString(Notification.EXTRA_TITLE));
        press(ic_pause_white_24dp);
        assertEquals(State.PAUSED, player().getState());
        assertArrayEquals(new int[]{ic_skip_previous_white_24dp, ic_play_arrow_white_24dp, ic_skip_next_white_24dp}, buttons());
        // While paused the notification is not ongoing, so the user can dismiss it; playing sets
        // FLAG_ONGOING_EVENT again.
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
        press(ic_play_arrow_white_24dp);
        assertEquals(State.STARTED, player().getState());
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification().flags & Notification.FLAG_ONGOING_EVENT);
        press(ic_skip_previous_white_24dp);
        assertEquals("Song 1", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void stoppedPlaybackLeavesTheForegroundButKeepsTheNotification() {
        play("1", item("1", "music"));
        // Here stop goes straight through the controller rather than a button, so the looper is
        // idled by hand.
        controller.getTransportControls().stop();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertNotNull(notification());
    }

    @Test
    public void destroyingTheServiceRemovesTheNotificationAndItsButtons() {
        play("1", item("1", "music"));
        // destroy runs onDestroy; afterwards the notification must be gone and the pause action's
        // broadcast receiver unregistered.
        service.destroy();

        assertNull(notification());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertFalse(shadowOf(service.get().getApplication()).hasReceiverForIntent(new Intent("com.obvizo.lookme4.pause")));
    }

    @Test
    public void tappingTheNotificationOpensTheSplashscreenWithTheItemsLink() throws Exception {
        // Item 2 has no __UNFORMATTED_ID__, so tapping its notification opens the splash screen
        // with an empty data string instead of a link.
        MediaMetadataCompat noUnformattedId = new MediaMetadataCompat.Builder(item("2", "music")).putString("__UNFORMATTED_ID__", null).build();
        play("1", item("1", "music"), noUnformattedId);

        notification().contentIntent.send();
        Intent opened = shadowOf(service.get().getApplication()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), opened.getComponent().getClassName());
        // The link is the app's custom scheme followed by a fragment that holds a section value
        // and the item's __UNFORMATTED_ID__.
        assertEquals("lookme4://#!section=1&item=item-1", opened.getDataString());
        press(ic_skip_next_white_24dp);
        notification().contentIntent.send();
        assertEquals("", shadowOf(service.get().getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aMissingSectionFlagOrTypeReadsFalse() {
        // Settings was loaded by onCreate in startService; these ids have no matching section,
        // flag or type, so each reads false or null.
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("no such section"));
        assertFalse(Settings.getGbsettingsSectionsLivenobufferwhenstopped("radio"));
        assertNull(Settings.getGbsettingsSectionsType("null"));
    }
}
