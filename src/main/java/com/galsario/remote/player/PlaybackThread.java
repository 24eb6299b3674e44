package com.galsario.remote.player;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.galsario.remote.JNILib;
import com.galsario.remote.bean.AudioFormatBean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays the session's sound: it reads 16-bit PCM from the engine and writes it to an AudioTrack
 * until it is interrupted or the engine stops giving audio. It ends at once when the engine has no
 * audio for the session.
 */
public class PlaybackThread extends Thread {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Audio");
    private boolean legacyMode = false;

    public PlaybackThread() {
        setName("PlaybackThread");
    }

    /**
     * Relayed sessions get a deeper buffer against their larger delays.
     */
    public void setLegacyMode(boolean legacyMode) {
        this.legacyMode = legacyMode;
    }

    @Override
    public void run() {
        AudioFormatBean format = new AudioFormatBean();
        if (!JNILib.nativeAudioInit(format)) {
            LOG.info("PlaybackThread::run no audio");
            return;
        }
        int channels = format.channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int bufferSize = AudioTrack.getMinBufferSize(format.sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT)
                * (legacyMode ? 4 : 2);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, format.sampleRate, channels,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        short[] samples = new short[bufferSize / 4];
        try {
            track.play();
            while (!isInterrupted() && JNILib.nativeAudioGetShortArray(samples, samples.length)) {
                track.write(samples, 0, samples.length);
            }
        } finally {
            track.release();
            JNILib.nativeAudioClose();
        }
    }
}
