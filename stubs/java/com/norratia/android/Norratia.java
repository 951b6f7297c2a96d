/*
 * Stand-in for the Norratia recording SDK (not to be had here): it keeps the recording state, drives
 * the app's AudioSource and pulls its samples on each drawn frame. It records no video.
 */
package com.norratia.android;

import android.app.Activity;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Norratia {
	private static Activity activity;
	private static AudioSource audioSource;
	private static boolean recording;
	private static boolean paused;

	public static void init(Activity _activity, AudioSource _audioSource) {
		activity = _activity;
		audioSource = _audioSource;
	}

	public static void startRecording() {
		if (recording) return;
		recording = true;
		paused = false;
		audioSource.start();
	}

	public static void stopRecording() {
		if (!recording) return;
		recording = false;
		paused = false;
		audioSource.stop();
	}

	public static void pauseRecording() {
		if (recording) paused = true;
	}

	// Samples captured while paused are skipped, so the recording has no gap filled with them.
	public static void resumeRecording() {
		if (recording && paused) {
			paused = false;
			audioSource.skip();
		}
	}

	public static boolean isRecording() {
		return recording;
	}

	public static boolean isPaused() {
		return paused;
	}

	public static boolean isEnabled() {
		return activity != null;
	}

	public static void beginDraw() {
	}

	// One recorded frame: the audio that is ready is pulled along with it.
	public static void endDraw() {
		if (!recording || paused) return;
		int samples = audioSource.getNumAudioSamplesReady();
		if (samples <= 0) return;
		ByteBuffer buffer = ByteBuffer.allocateDirect(samples * audioSource.getNumChannels() * audioSource.getNumBytesPerChannel());
		buffer.order(ByteOrder.nativeOrder());
		audioSource.obtainAudioSamples(buffer, samples);
	}

	public static void showView() {
		KC_a.a("Norratia", "showView");
	}

	public static void showWatchView() {
		KC_a.a("Norratia", "showWatchView");
	}

	public static int getResourceIdByName(String type, String name) {
		if (activity == null) return 0;
		return activity.getResources().getIdentifier(name, type, activity.getPackageName());
	}

	public static class KC_a {
		public static void a(String tag, String msg) {
			Log.d(tag, msg);
		}
	}
}
