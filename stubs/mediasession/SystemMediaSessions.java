/*
 * A static identity map from session token to session shadow joins each controller, and its
 * transport controls, to the session that made the token.
 */
package mediasession;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the system's media-session service, which Robolectric lacks at SDK 35: shadows
 * (registered in robolectric.properties) under which a MediaController sees its session's metadata
 * and playback state and their changes, and its transport controls reach the session's callback.
 */
public final class SystemMediaSessions {
    private static final Map<MediaSession.Token, Session> SESSIONS = new IdentityHashMap<>();

    @Implements(MediaSession.class)
    public static class Session {
        @RealObject
        private MediaSession real;
        private MediaSession.Callback callback;
        private MediaMetadata metadata;
        private PlaybackState state;
        private final List<ShadowMediaController> controllers = new ArrayList<>();

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            Shadow.invokeConstructor(MediaSession.class, real, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
            SESSIONS.put(real.getSessionToken(), this);
        }

        @Implementation
        protected void setCallback(MediaSession.Callback callback, Handler handler) {
            // The handler is ignored: callbacks run at once on the calling thread, whereas Android
            // delivers them on the handler's thread.
            this.callback = callback;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            for (ShadowMediaController controller : controllers) {
                controller.executeOnMetadataChanged(metadata);
            }
        }

        @Implementation
        protected void setPlaybackState(PlaybackState state) {
            this.state = state;
            for (ShadowMediaController controller : controllers) {
                controller.executeOnPlaybackStateChanged(state);
            }
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            Session session = SESSIONS.get(token);
            if (session == null) {
                return; // the session's own controller, made before its token is known
            }
            session.controllers.add(this);
            setMetadata(session.metadata);
            setPlaybackState(session.state);
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject
        private MediaController.TransportControls real;

        private MediaSession.Callback callback() {
            MediaController controller = ReflectionHelpers.getField(real, "this$0");
            return SESSIONS.get(controller.getSessionToken()).callback;
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            // Calls reach the callback directly and synchronously, not through the system's
            // session service as they do on Android.
            callback().onPlayFromMediaId(mediaId, extras);
        }

        @Implementation
        protected void pause() {
            callback().onPause();
        }

        @Implementation
        protected void stop() {
            callback().onStop();
        }

        @Implementation
        protected void skipToNext() {
            callback().onSkipToNext();
        }

        @Implementation
        protected void skipToPrevious() {
            callback().onSkipToPrevious();
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            callback().onCustomAction(action, args);
        }
    }
}
