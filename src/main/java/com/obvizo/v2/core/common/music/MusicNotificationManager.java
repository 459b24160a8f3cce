/*
 * Runs the media-playback notification for a MusicService. Its buttons (previous, play, pause or
 * stop, next) fire broadcasts scoped to the app's package, and this receiver turns them into
 * transport-control calls on a MediaControllerCompat bound to the service's session token.
 * startNotification reads the controller's current metadata and state, builds the notification,
 * registers the controller callback and the action filter, then puts the service in the
 * foreground. The callback rebuilds and reposts the notification whenever state or metadata
 * change, and stopNotification undoes all of it. startNotification and onReceive use mController
 * and mTransportControls, which only updateSessionToken sets, first from the constructor.
 */
package com.obvizo.v2.core.common.music;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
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
import androidx.media.app.NotificationCompat.MediaStyle;

import com.obvizo.testnps.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Registered dynamically on the service with an action filter, never through the manifest, so it
 * only hears the button broadcasts while the notification is shown.
 */
public class MusicNotificationManager extends BroadcastReceiver {

    private MusicService mMusicService;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private NotificationManagerCompat mNotificationManager;

    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private final int mNotificationColor;

    /**
     * Set true once startNotification posts a notification. It decides whether startNotification
     * swaps the receiver, whether updateSessionToken attaches the callback to a new controller,
     * and whether setNotificationPlaybackState keeps the foreground.
     */
    private boolean mNotificationDisplayed = false;

    /**
     * Filled by createNotification from the current metadata. onReceive's stop branch reads the
     * section ID, startNotification compares the playlist ID, and the live flag picks stop or
     * pause for the filter and the button.
     */
    private String mSectionId;
    private String mPlaylistId;
    private boolean mIsLiveStream;

    /**
     * Shared by startForeground, notify and cancel, so each rebuild replaces the same notification
     * instead of adding one.
     */
    private static final int NOTIFICATION_ID = 103;
    private static final int REQUEST_CODE = 100;

    private static final String ACTION_PAUSE = "com.obvizo.testnps.pause";
    private static final String ACTION_PLAY = "com.obvizo.testnps.play";
    private static final String ACTION_PREV = "com.obvizo.testnps.prev";
    private static final String ACTION_NEXT = "com.obvizo.testnps.next";
    private static final String ACTION_STOP = "com.obvizo.testnps.stop";

    /**
     * All five use the same request code, but their intents differ by action, so each is a
     * separate PendingIntent and FLAG_CANCEL_CURRENT on one does not cancel the others.
     */
    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    public MusicNotificationManager(MusicService musicService) throws RemoteException {


        mMusicService = musicService;
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(musicService);

        String pkg = mMusicService.getPackageName();
        int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);
        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), flags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), flags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg), flags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PREV).setPackage(pkg), flags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg), flags);

        // Cancel all notifications left over from a previous run.
        mNotificationManager.cancelAll();
    }

    /**
     * Does nothing when either ID is null or when the section's setting turns the notification
     * player off.
     */
    public void startNotification(String sectionId, String playlistId) {
        if(sectionId == null || playlistId == null || Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            return;
        }

        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        // Captured first because createNotification overwrites mPlaylistId from the metadata. The
        // argument is compared with the playlist ID of the last built metadata: shown for "A" and
        // called with "B", the receiver is swapped; called again with "A", it only re-posts.
        String previousPlaylistId = mPlaylistId;
        Notification notification = createNotification();

        if((!mNotificationDisplayed || !playlistId.equals(previousPlaylistId)) && notification != null) {
            if (mNotificationDisplayed) {
                // The new playlist's filter replaces the old one.
                mMusicService.unregisterReceiver(this);
            }
            mController.registerCallback(mCb);

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXT);
            // Uses the live flag createNotification just set, so the filter matches the intent
            // addPlayPauseAction attaches: stop for live streams, pause otherwise.
            filter.addAction(mIsLiveStream ? ACTION_STOP : ACTION_PAUSE);
            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_PREV);
            mMusicService.registerReceiver(this, filter);
        }

        // A null notification means metadata or state is still missing; then nothing is shown and
        // the displayed flag is left unchanged.
        if (notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Only used on Android O and later. It runs on every rebuild, and re-creating an existing
     * channel ID leaves the channel's user-changed settings in place.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private String createNotificationChannel(String channelId, String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager service = (NotificationManager) GBApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        service.createNotificationChannel(channel);
        return channelId;
    }


    /**
     * Clears the flag before tearing down, so a second call does nothing. stopForeground(true)
     * also removes the notification before the explicit cancel.
     */
    public void stopNotification() {
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;

            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) { /* receiver was not registered */ }
        }
    }

    /**
     * Changes only the flag, without registering the receiver or the callback.
     */
    public void setStarted(boolean started) {
        mNotificationDisplayed = started;
    }

    /**
     * Each known action maps to one transport control, and unknown actions fall through silently.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_PLAY:
                // Plays by the current metadata's media ID rather than plain play(), so it needs
                // metadata from at least one build.
                mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
                break;
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_STOP:
                // Uses the section of the last built notification. When that setting is on, the
                // custom action "ACTION_RESET" goes to the session instead of stop().
                if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction("ACTION_RESET", null);
                } else {
                    mTransportControls.stop();
                }
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREV:
                mTransportControls.skipToPrevious();
                break;
        }
    }

    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            mPlaybackState = state;
            // Rebuilt for the new state; on stop it is kept but leaves the foreground.
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
            // stopForeground(false) keeps the reposted notification visible but no longer ties the
            // service to the foreground.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        // The service may hand out a new session, so the token is fetched again. A RemoteException
        // is dropped to keep the exception from leaving the callback.
        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                updateSessionToken();
            } catch (RemoteException ignored) { }
        }
    };

    /**
     * Acts only when the token actually changed: null to null or an equal token does nothing. When
     * the new token is null, the old callback is detached but mController and mTransportControls
     * keep their previous objects.
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Opens SplashscreenActivity with the deep-link URI as data. FLAG_UPDATE_CURRENT lets each
     * rebuild replace the data on the one activity PendingIntent kept under REQUEST_CODE.
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Uri uri = Uri.parse(createInternalLink(description));
        openUI.setData(uri);

        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI,
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Takes the section from the description's media ID and the item from the "__UNFORMATTED_ID__"
     * metadata key. For section "12" and item "34" the link ends in "#!section=12&item=34". If
     * either is missing it returns an empty string.
     */
    private String createInternalLink(MediaDescriptionCompat description) {
        String sectionId = description.getMediaId();
        String itemId = mMetadata.getString("__UNFORMATTED_ID__");

        if(TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(itemId)) {
            return "";
        }

        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME+"#!section=%s&item=%s", sectionId, itemId);
    }

    /**
     * Returns null when metadata or state is missing, and callers then skip posting. Each call
     * also refreshes mSectionId, mPlaylistId and mIsLiveStream.
     */
    private Notification createNotification() {
        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString("__SECTION_ID__");
        mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
        // String.valueOf turns a missing section ID into the text "null" for the settings lookup.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        String notificationChannelId = "media_channel";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannelId = createNotificationChannel(notificationChannelId, "gb_media_channel");
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, notificationChannelId);

        MediaDescriptionCompat description = mMetadata.getDescription();

        // Index of the play/pause action, shown in the compact view
        int numActions = 0;
        // A cached thumbnail is used when available. A thumbnail that misses the cache falls back
        // to the audio-track drawable, and no thumbnail at all falls back to the app icon.
        Bitmap bigImage = null;

        String thumbnail = mMetadata.getString("__LARGE_THUMBNAIL__");

        if(thumbnail != null && !thumbnail.isEmpty()) {
            bigImage = AlbumArtCache.getInstance().getBigImage(thumbnail);

            if(bigImage == null) {
                bigImage = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
            }

        } else {
            bigImage = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }


        // Actions are added in the order previous, play/pause, next. The previous button counts
        // toward the compact-view index: with it, numActions is 1, the play/pause slot; without
        // it, 0.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);
            numActions++;
        }

        addPlayPauseAction(notificationBuilder);

        // Next and previous appear only when the session's playback state advertises them in its
        // action bitmask.
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);

        // The session token links the notification to the media session. The cancel button fires
        // the media-button stop intent from createActionIntent.
        MediaStyle mediaStyle = new MediaStyle()
                .setShowActionsInCompactView(numActions)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent());

        notificationBuilder.setColor(mNotificationColor)
                .setStyle(mediaStyle)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(description))
                .setContentTitle(description.getTitle())
                .setContentText(description.getSubtitle())
                .setLargeIcon(bigImage);

        // This may be undone by setNotificationPlaybackState when playback is not running.
        if(!mIsLiveStream) {
            notificationBuilder.setUsesChronometer(true);
        }

        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    /**
     * Request code 0 keeps this PendingIntent apart from the action and content intents built with
     * REQUEST_CODE.
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // The cancel button sends a media-button stop broadcast to this package only.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));

        return PendingIntent.getBroadcast(mMusicService, 0, intent, IntentUtils.getPendingIntentFlags(0));
    }

    /**
     * While playing, live streams get the stop icon and stop intent in place of pause, and the
     * label stays the pause string. In every other state it is a play button.
     */
    private void addPlayPauseAction(NotificationCompat.Builder notificationBuilder) {
        String label;
        int icon;
        PendingIntent intent;
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }

        notificationBuilder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * When the notification is not marked as displayed, the service leaves the foreground and the
     * builder keeps its earlier when and chronometer settings. While playing, "when" is set back
     * by the position, so a position of 90000 ms puts it 90 s ago and the chronometer shows 1:30.
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);
            if(!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }
        } else {
            builder.setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        //Make sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
