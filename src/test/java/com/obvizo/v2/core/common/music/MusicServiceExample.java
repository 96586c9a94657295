/*
 * Runs MusicService under Robolectric through a fixed script and prints one line per step for
 * reading; it asserts nothing. It plays three music items, skips to the second, whose thumbnail
 * arrives only after the skip, then pauses, resumes and goes back. Finally it replaces the
 * playlist with one live item. Each line shows the notification's title, text, buttons,
 * chronometer flag, large-icon colour and session state.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.support.v4.media.MediaMetadataCompat;

import com.obvizo.lookme4.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, not a test: plays a playlist, presses the notification's buttons, plays a
 * live item, and prints what the notification shows after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceExample extends MusicServiceHost {
    /**
     * Indexed by the session's state number, 0 (none) to 3 (playing), the only states this script
     * reaches.
     */
    private static final String[] STATES = {"none", "stopped", "paused", "playing"};

    private void print(String step) {
        Notification notification = notification();
        StringBuilder buttons = new StringBuilder();
        for (Notification.Action action : notification.actions) {
            String icon = service.get().getResources().getResourceEntryName(action.getIcon().getResId());
            // The icon's resource name is cut down to its core word, so ic_pause_white_24dp prints
            // as pause.
            buttons.append(" [").append(action.title).append(": ").append(icon.replaceAll("ic_|_white_24dp", "")).append(']');
        }
        System.out.printf("%-12s %s - %s |%s | chronometer %s | large icon #%06X | %s%n", step,
                notification.extras.getString(Notification.EXTRA_TITLE), notification.extras.getString(Notification.EXTRA_TEXT),
                buttons, notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER),
                largeIconColor() & 0xFFFFFF, STATES[controller.getPlaybackState().getState()]);
    }

    @Test
    public void run() throws Exception {
        String url = thumbnailUrl();
        MediaMetadataCompat second = new MediaMetadataCompat.Builder(item("2", "music")).putString("__LARGE_THUMBNAIL__", url).build();

        play("1", item("1", "music"), second, item("3", "music"));
        print("Play 1");
        press(R.drawable.ic_skip_next_white_24dp);
        print("Next");
        // The thumbnail is fed in after the skip, so the Next line shows the placeholder colour
        // and the Pause line shows the green image.
        loadThumbnail(url);
        press(R.drawable.ic_pause_white_24dp);
        print("Pause");
        press(R.drawable.ic_play_arrow_white_24dp);
        print("Play");
        press(R.drawable.ic_skip_previous_white_24dp);
        print("Previous");
        play("live", item("live", "radio"));
        print("Play live");
    }
}
