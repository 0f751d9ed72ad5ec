/*
 * Plays native's video window against Robolectric's media player. URLs play directly, other paths
 * are opened through native as asset descriptors, and the window reports errors, playback end and
 * subtitle text. The open helper registers a clip for the URL, creates and realizes a window for a
 * new native handle, clears the recorded calls and gives the window its surface. As a result, each
 * test sees only the calls made from setURL on.
 */
package com.g5e;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import engine.KDEngine;

@RunWith(RobolectricTestRunner.class)
public class KDNativeVideoWindowTest extends KDNativeHost {
    private static final String URL = "http://example.com/intro.mp4";
    private KDNativeVideoWindow video;
    private int handle;

    /** Native's video window with url set, once the host has given it a surface. */
    private void open(String url) {
        // Registered for the URL on every open, whatever url is passed; MediaInfo(5000, 100) is a
        // 5000 ms clip with a 100 ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(URL)),
                new ShadowMediaPlayer.MediaInfo(5000, 100));
        startGame();
        handle = KDEngine.newHandle();
        video = context.kdCreateVideoWindow(handle);
        video.realize();
        KDEngine.calls.clear();
        video.setURL(url);
        video.surfaceCreated(video.getHolder());
    }

    @Test
    public void urlPlaysToCompletionWithPauseAndFocus() {
        open(URL);
        // Play before preparation ends does not start yet; 200 ms covers the 100 ms preparation,
        // after which playback begins.
        video.play();
        assertFalse(video.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(video.isPlaying());

        video.pause();
        assertFalse(video.isPlaying());
        video.play();
        // Losing window focus pauses playback, and regaining it resumes.
        video.onWindowFocusChanged(false);
        assertFalse(video.isPlaying());
        video.onWindowFocusChanged(true);
        assertTrue(video.isPlaying());

        // Six seconds pass the 5000 ms duration, so completion reaches native once, with the
        // window's handle. The URL path never asks native for an asset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("[kdHandlePlaybackFinished[" + handle + "]]", KDEngine.calls.toString());
    }

    @Test
    public void assetThatNativeCannotOpenIsAnError() {
        open("movies/missing.mp4");
        // A path that is not a URL is requested from native through kdOpenAssetFd. An unknown
        // asset reports kdHandleError, and play then has no effect.
        assertEquals("[kdOpenAssetFd[movies/missing.mp4], kdHandleError[" + handle + "]]", KDEngine.calls.toString());
        video.play();
        assertFalse(video.isPlaying());
    }

    @Test
    public void assetThatNativeHoldsPlays() throws IOException {
        File movie = File.createTempFile("intro", ".m4v");
        Files.write(movie.toPath(), "intro movie".getBytes(StandardCharsets.UTF_8));
        // Makes kdOpenAssetFd for this path open the temporary file.
        KDEngine.assets.put("movies/intro.m4v", movie);
        // the player knows a descriptor by what it reads from it
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return new String(new FileInputStream(fd).readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Media info is keyed by the file's contents, which is what the transform above turns the
        // descriptor into.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("intro movie"), new ShadowMediaPlayer.MediaInfo(5000, 100));
        open("movies/intro.m4v");
        assertEquals("[kdOpenAssetFd[movies/intro.m4v]]", KDEngine.calls.toString());
        video.play();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(video.isPlaying());
    }

    @Test
    public void subtitleTextShowsBelowTheVideo() {
        open(URL);
        // Empty text clears the subtitle, so getText returns null.
        video.setText("");
        assertNull(video.getText());
        video.setText("Once upon a time");
        assertEquals("Once upon a time", video.getText());
        // Setting text makes the window's parent visible.
        assertEquals(View.VISIBLE, ((View)video.getParent()).getVisibility());
    }

    @Test
    public void stopTellsNativeThePlaybackFinished() {
        open(URL);
        // Stop reports the end of playback to native once the looper runs, just as a clip reaching
        // its end does.
        video.stop();
        assertFalse(video.isPlaying());
        idle();
        assertEquals("[kdHandlePlaybackFinished[" + handle + "]]", KDEngine.calls.toString());

        // Destroy removes the window from its parent.
        video.destroy();
        assertNull(video.getParent());
    }
}
