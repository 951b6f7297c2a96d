/*
 * Implements Norratia's AudioSource by forwarding every call to native capture functions. Only
 * obtainAudioSamples adds Java logic, copying the samples into the caller's buffer as 16-bit
 * values.
 */
package jp.jalrito.ubimemo;

import com.norratia.android.AudioSource;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

/**
 * Norratia audio source whose format and samples all come from native capture.
 */
public class MemoriesAudioSource implements AudioSource{

	@Override
	public int getSampleRate() {
		return GetCriCaptureSampleRate();
	}

	@Override
	public int getNumChannels() {
		return GetCriCaptureNumChannels();
	}

	@Override
	public int getNumBytesPerChannel() {
		return GetCriCaptureNumBytesPerChannel();
	}

	@Override
	public void start() {
		StartCriCapture();
	}

	@Override
	public void skip() {
		SkipCriCapture();
	}

	@Override
	public int getNumAudioSamplesReady() {
		return GetCriNumAudioSamplesReady();
	}

	@Override
	public void obtainAudioSamples(ByteBuffer buffer, int nSamples) {
		// The short view starts at the byte buffer's current position and uses its byte order.
		// Writing through it does not move the byte buffer's own position.
		ShortBuffer shortBuffer = buffer.asShortBuffer();
		
		int numChannels = getNumChannels();
		int numSupplyShorts = numChannels * nSamples;
		// Needs one short per channel per sample: 2 channels and 512 samples take 1024 shorts, or
		// 2048 bytes. If the buffer has less room, put throws BufferOverflowException.
		short captureSamples[] = new short[numSupplyShorts];
		
		GetCriPlaySamples(captureSamples, numChannels, nSamples);
		shortBuffer.put(captureSamples);
	}

	@Override
	public void stop() {
		StopCriCapture();
	}
	
	private native int GetCriCaptureSampleRate();
	private native int GetCriCaptureNumChannels();
	private native int GetCriCaptureNumBytesPerChannel();
	private native void StartCriCapture();
	private native void SkipCriCapture();
	private native void StopCriCapture();
	private native int GetCriNumAudioSamplesReady();
	private native void GetCriPlaySamples(short captureSamples[], int numChannels, int nSamples);
}
