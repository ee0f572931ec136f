/*
 * Checks MainActivity's listen, replay, dance, rate and exit flows under Robolectric, and each
 * test gets a freshly set-up activity from launch(). Tests reach the activity's private recorder,
 * soundPool and parrotPlayer fields by reflection. They move time forward with idle(), so the
 * activity's delayed steps run only when a test advances the main looper. speak() stands in for
 * the microphone by writing the recording file, and the media-info provider decides how long any
 * player thinks that file is.
 */
package com.pelsavel.talkingcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Length in milliseconds that every shadow MediaPlayer reports for its data source; a test may
	 * change it after launch, before the activity measures the recording.
	 */
	private int recordingMs = 3000;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private File recording;

	@Before
	public void launch() {
		// The lambda reads recordingMs when a player asks, not when it is registered, so setting
		// it to 1000 later in a test still takes effect; the data source ds is ignored.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(recordingMs, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The file the activity is expected to record into, which tests write with speak() and
		// check for deletion.
		recording = new File(activity.getFilesDir(), "f.mp4");
	}

	@Test
	public void startShowsTheCatAndListens() {
		assertEquals(View.INVISIBLE, view(R.id.try12).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.try13).getVisibility());
		ShadowMediaRecorder recorder = shadowOf(recorder());
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(recording.getAbsolutePath(), recorder.getOutputPath());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
	}

	@Test
	public void aRecordingIsRepeatedHigherWithTheTalkingAnimationThenListeningResumes() throws Exception {
		ArrayList<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		speak();
		// The 700 ms let the activity's delayed check find and measure the recording;
		// players.get(0) is the first player created, the one that measured it.
		idle(700);
		assertEquals("the player that measured the recording is released", ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		SoundPool pool = ReflectionHelpers.getField(activity, "soundPool");
		// SoundPool plays only after its load-complete callback, which the shadow fires only when
		// told the path loaded.
		shadowOf(pool).notifyPathLoaded(recording.getAbsolutePath(), true);
		assertEquals(1.4f, shadowOf(pool).getPathPlaybacks(recording.getAbsolutePath()).get(0).rate, 0.001f);
		assertEquals(View.VISIBLE, view(R.id.try12).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.try13).getVisibility());
		assertTrue(((AnimationDrawable) view(R.id.try12).getBackground()).isRunning());

		// A 3000 ms recording played at rate 1.4 lasts about 3000 / 1.4 ≈ 2143 ms, so at 2100 ms
		// the replay is still running and at 2500 ms it has ended.
		idle(2100);
		assertFalse("the pool is released before the replay is over", released(pool));
		idle(400);
		assertEquals(View.INVISIBLE, view(R.id.try12).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.try13).getVisibility());
		assertFalse(recording.exists());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());
		// The pool is expected to be released only some time after listening resumes, so the test
		// waits another 700 ms before checking.
		idle(700);
		assertTrue(released(pool));
	}

	@Test
	public void aShortRecordingIsDroppedAndListeningStartsOver() throws Exception {
		// The duration is set before speak() so the measuring player reports 1000 ms, which the
		// test expects the activity to treat as too short to replay.
		recordingMs = 1000;
		MediaRecorder first = recorder();
		speak();
		idle(700);
		assertNull(ReflectionHelpers.getField(activity, "soundPool"));
		assertEquals(View.INVISIBLE, view(R.id.try12).getVisibility());
		assertNotSame(first, recorder());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());
	}

	@Test
	public void danceTicklesTheCatForElevenSecondsThenListensAgain() {
		MediaRecorder listening = recorder();
		click(R.string.dance);
		MediaPlayer parrot = ReflectionHelpers.getField(activity, "parrotPlayer");
		assertTrue(parrot.isPlaying());
		assertEquals(View.INVISIBLE, view(R.id.try12).getVisibility());
		assertEquals(View.INVISIBLE, view(R.id.try13).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.try11).getVisibility());
		AnimationDrawable tickle = (AnimationDrawable) view(R.id.try11).getBackground();
		assertTrue(tickle.isRunning());
		assertEquals(0xFFEC407A, ((BitmapDrawable) tickle.getFrame(0)).getBitmap().getPixel(0, 0));

		// 10900 ms is just short of eleven seconds, so the recorder must still be the one from
		// before the dance; 200 ms more crosses the limit.
		idle(10900);
		assertSame("the quiet loops stopped", listening, recorder());
		idle(200);
		assertEquals(View.INVISIBLE, view(R.id.try11).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.try13).getVisibility());
		assertNotSame(listening, recorder());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());
	}

	@Test
	public void dancingAgainReleasesTheFirstParrotAndListensElevenSecondsAfterTheLastTap() {
		MediaRecorder listening = recorder();
		click(R.string.dance);
		MediaPlayer first = ReflectionHelpers.getField(activity, "parrotPlayer");
		// The second tap at 5000 ms must cancel the first timer: at 11100 ms the first dance's
		// eleven seconds have passed, but a new recorder may appear only at 16100 ms, eleven
		// seconds after the second tap.
		idle(5000);
		click(R.string.dance);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		idle(6100);
		assertSame("the first dance's timer no longer restarts listening", listening, recorder());
		idle(5000);
		assertNotSame(listening, recorder());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder()).getState());
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void aBusyMicrophoneIsTriedAgainWithoutCrashing() {
		ArrayList<MediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		MediaRecorder first = recorder();
		// With start() always throwing, the test expects the activity to survive, replace the
		// recorder within 800 ms and release the player it created.
		idle(800);
		assertNotSame(first, recorder());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
	}

	@Test
	public void rateOpensTheStorePage() {
		click(R.string.rate);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.pelsavel.talkingcat", intent.getDataString());
	}

	@Test
	public void backReleasesTheRecorderDeletesTheRecordingAndFinishes() throws Exception {
		speak();
		activity.onBackPressed();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder()).getState());
		assertFalse(recording.exists());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingDuringADanceReleasesRecorderAndParrotDeletesTheRecordingAndFinishes() throws Exception {
		click(R.string.dance);
		speak();
		controller.pause();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder()).getState());
		MediaPlayer parrot = ReflectionHelpers.getField(activity, "parrotPlayer");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(parrot).getState());
		assertFalse(recording.exists());
		assertTrue(activity.isFinishing());
		// 11100 ms is past the dance's eleven-second timer, which must not start a recorder once
		// the activity has paused.
		idle(11100);
		assertEquals("listening doesn't start again after the dance", ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder()).getState());
	}

	@Test
	public void leavingDuringAReplayKeepsTheRecorderReleased() throws Exception {
		speak();
		idle(700);
		controller.pause();
		// 3000 ms is past the end of the replay, so whatever runs when it ends must not bring the
		// recorder back.
		idle(3000);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder()).getState());
	}

	/** A microphone that another app holds: start() fails, and so does reading the level of a recorder that isn't recording. */
	@Implements(MediaRecorder.class)
	public static class BusyMicrophone extends ShadowMediaRecorder {
		@Implementation
		protected void start() {
			// Makes every recorder fail to start, so the activity never reaches a recording state.
			throw new IllegalStateException("microphone busy");
		}

		@Implementation
		protected int getMaxAmplitude() {
			// Any level check on the never-started recorder fails too, which the activity must
			// also survive.
			throw new IllegalStateException("not recording");
		}
	}

	/** Writes the recording's bytes, as the microphone would. */
	private void speak() throws Exception {
		try (FileOutputStream out = new FileOutputStream(recording)) {
			// The content of the 4096 bytes plays no part, since the length comes from the
			// media-info provider; the file only has to exist and be non-empty.
			out.write(new byte[4096]);
		}
	}

	private void click(int text) {
		ArrayList<View> found = new ArrayList<>();
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
		// Clicks the first view whose text matches; if none does, get(0) throws
		// IndexOutOfBoundsException and the test fails.
		found.get(0).performClick();
	}

	/** Robolectric doesn't shadow SoundPool.release(); the real one sets PlayerBase's state to RELEASED (0). */
	private static boolean released(SoundPool pool) {
		return (int) ReflectionHelpers.getField(pool, "mState") == 0;
	}

	private MediaRecorder recorder() {
		return ReflectionHelpers.getField(activity, "recorder");
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private static void idle(long ms) {
		// idleFor moves the paused main looper's clock forward and runs every task that falls due
		// in that span, so successive idle() calls in a test add up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
