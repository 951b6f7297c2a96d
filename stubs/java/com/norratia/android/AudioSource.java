/* Stand-in for the Norratia recording SDK's audio source interface: the members the app implements. */
package com.norratia.android;

import java.nio.ByteBuffer;

public interface AudioSource {
	int getSampleRate();
	int getNumChannels();
	int getNumBytesPerChannel();
	void start();
	void skip();
	int getNumAudioSamplesReady();
	void obtainAudioSamples(ByteBuffer buffer, int nSamples);
	void stop();
}
