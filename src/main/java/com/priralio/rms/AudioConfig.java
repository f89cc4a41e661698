package com.priralio.rms;

/**
 * Fields start at fixed defaults, including a 48000 Hz sample rate and two channels.
 */
public final class AudioConfig {

    int sampleRate;
    int channels;
    int inputChannels;
    int bitDepth;
    int outputChannels;
    final RmsService service;
    
    public AudioConfig(RmsService service) {
        this.service = service;
        this.sampleRate = 48000;
        this.channels = 2;
        this.inputChannels = 2;
        this.bitDepth = 3;
        this.outputChannels = 3;
    }
}
