/*
 * These Robolectric tests drive MusicService only as outside code would: they queue and play
 * through a MediaControllerCompat and press the actions of the notification posted under id 103.
 * setUp builds a fresh service and controller, and each helper that sends a command idles the main
 * looper, so posted work has run before anything is asserted. Results are read back from the
 * notification's title, buttons and extras and from the controller's playback state.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.testnps.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private ServiceController<MusicService> mService;
    private MediaControllerCompat mController;
    private NotificationManager mNotificationManager;

    @Before
    public void setUp() {
        // create() runs onCreate, which builds the session whose token the controller below uses.
        mService = Robolectric.buildService(MusicService.class).create();
        mController = new MediaControllerCompat(mService.get(), mService.get().getSessionToken());
        mNotificationManager = mService.get().getSystemService(NotificationManager.class);
    }

    private void queue(String sectionId, String itemId, String thumbnail) {
        Bundle extras = new Bundle();
        extras.putString("__SECTION_ID__", sectionId);
        extras.putString("__PLAYLIST_ID__", "playlist" + sectionId);
        extras.putString("__UNFORMATTED_ID__", itemId);
        extras.putString("__LARGE_THUMBNAIL__", thumbnail);
        // The media id is the section id, so items of one section share an id and playFromMediaId
        // picks the first of them.
        mController.addQueueItem(new MediaDescriptionCompat.Builder().setMediaId(sectionId)
                .setTitle("Title " + itemId).setSubtitle("Artist " + itemId).setExtras(extras).build());
        idle();
    }

    private void play(String sectionId) {
        mController.getTransportControls().playFromMediaId(sectionId, null);
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification() {
        // This is null when nothing is posted under that id, which the no-notification tests rely
        // on.
        return shadowOf(mNotificationManager).getNotification(103);
    }

    private List<String> buttons() {
        List<String> labels = new ArrayList<>();
        for (Notification.Action action : notification().actions) {
            labels.add(action.title.toString());
        }
        return labels;
    }

    private void tap(String label) throws Exception {
        // A label that is not present gives index -1 and an out-of-bounds exception, so tapping a
        // missing button fails the test.
        notification().actions[buttons().indexOf(label)].actionIntent.send();
        idle();
    }

    private String title() {
        return notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private int state() {
        return mController.getPlaybackState().getState();
    }

    @Test
    public void playShowsForegroundNotificationOfFirstItem() {
        queue("1", "a", null);
        queue("1", "b", null);
        play("1");

        Notification notification = notification();
        assertEquals(notification, shadowOf(mService.get()).getLastForegroundNotification());
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                mNotificationManager.getNotificationChannel("media_channel").getImportance());
        assertEquals("Title a", title());
        assertEquals("Artist a", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(List.of("Pause", "Next"), buttons());
        // Only the first action, Pause, is kept in the compact view.
        assertArrayEquals(new int[] {0}, notification.extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashscreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("testnps://#!section=1&item=a", open.getDataString());
    }

    @Test
    public void buttonsPausePlayAndSkipKeepingPosition() throws Exception {
        queue("1", "a", null);
        queue("1", "b", null);
        play("1");
        // Advances the main looper's clock 5 s while playing at speed 1, so the paused position
        // below reads 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        tap("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state());
        assertEquals(5000, mController.getPlaybackState().getPosition());
        assertEquals(List.of("Play", "Next"), buttons());
        tap("Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        // Play resumes the same item, so MusicService keeps the paused position instead of
        // starting at 0.
        assertEquals(5000, mController.getPlaybackState().getPosition());
        assertEquals(List.of("Pause", "Next"), buttons());
        tap("Next");
        assertEquals("Title b", title());
        assertEquals(0, mController.getPlaybackState().getPosition());
        // On the last item Next is gone and Previous comes first, which moves Pause to action 1 in
        // the compact view.
        assertEquals(List.of("Previous", "Pause"), buttons());
        assertArrayEquals(new int[] {1}, notification().extras.getIntArray(Notification.EXTRA_COMPACT_ACTIONS));
        tap("Previous");
        assertEquals("Title a", title());
    }

    @Test
    public void liveStopDropsOrKeepsBufferAndLeavesForeground() throws Exception {
        // Section 2 drops its buffer when stopped, section 3 keeps it.
        for (String section : new String[] {"2", "3"}) {
            // Each pass builds its own service with setUp and destroys it at the end, so the two
            // sections do not share a session.
            setUp();
            queue(section, "live", null);
            play(section);
            // A live section is expected to show one button, checked by its icon resource, and no
            // chronometer.
            assertEquals(List.of("Pause"), buttons());
            assertEquals(R.drawable.ic_stop_white_24dp, notification().actions[0].getIcon().getResId());
            assertFalse(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));

            tap("Pause");
            // Dropping the buffer shows up as STATE_NONE, keeping it as STATE_STOPPED.
            assertEquals(section.equals("2") ? PlaybackStateCompat.STATE_NONE : PlaybackStateCompat.STATE_STOPPED,
                    state());
            // Stopping live playback leaves the foreground and makes the notification dismissible,
            // yet Play still restarts it.
            assertTrue(shadowOf(mService.get()).isForegroundStopped());
            assertEquals(List.of("Play"), buttons());
            assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
            tap("Play");
            assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
            mService.destroy();
        }
    }

    @Test
    public void stopWorksAfterSkippingFromOnDemandToLive() throws Exception {
        // Mixes an on-demand item and a live item. After Next, the live section's settings must be
        // judged from the current item, not from the one played first.
        queue("1", "a", null);
        queue("3", "live", null);
        play("1");
        tap("Next");
        tap("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, state());
    }

    @Test
    public void sectionWithNotificationPlayerOffShowsNone() {
        // Section 4 is expected to turn the notification player off: the playback state still
        // changes, but nothing is posted.
        queue("4", "a", null);
        play("4");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state());
        assertNull(notification());
    }

    @Test
    public void sectionMissingFromSettingsIsOnDemand() {
        // An id absent from settings behaves as AUDIO. A single item gives a lone Pause button,
        // with the chronometer shown.
        queue("99", "a", null);
        play("99");
        assertEquals(List.of("Pause"), buttons());
        assertTrue(notification().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    }

    @Test
    public void thumbnailReplacesTrackIconOnceFetched() throws Exception {
        // Writes an 8x8 magenta PNG to a temp file, so the art is read from a file: URL without
        // network access.
        File file = File.createTempFile("art", ".png");
        Bitmap art = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.MAGENTA);
        try (FileOutputStream out = new FileOutputStream(file)) {
            art.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        queue("1", "a", file.toURI().toString());
        play("1");
        // Before the art arrives, the large icon is the fallback image, whose pixel at (24, 24) is
        // white.
        assertEquals(Color.WHITE, notification().getLargeIcon().getBitmap().getPixel(24, 24));

        // The fetch runs on AlbumArtCache's own thread in real time. The test therefore sleeps for
        // real and idles the looper to run the posted listener, giving up after 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        while (notification().getLargeIcon().getBitmap().getPixel(0, 0) != Color.MAGENTA
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(Color.MAGENTA, notification().getLargeIcon().getBitmap().getPixel(0, 0));
    }

    @Test
    public void destroyRemovesNotification() {
        queue("1", "a", null);
        play("1");
        mService.destroy();
        assertNull(notification());
        // Destroy must also leave no broadcast receiver registered on the application.
        assertTrue(shadowOf(mService.get().getApplication()).getRegisteredReceivers().isEmpty());
    }
}
