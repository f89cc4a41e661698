/*
 * Holds mutable audio stream settings for one service: 48000 Hz and two channels by default, plus
 * fixed default codes for codec, PCM format and quality.
 */
package com.priralio.rms;

public final class AudioConfig {

    int sampleRate;
    int channels;
    int codec;
    int pcmFormat;
    int quality;
    final RmsService service;
    
    public AudioConfig(RmsService service) {
        this.service = service;
        this.sampleRate = 48000;
        this.channels = 2;
        this.codec = 2;
        this.pcmFormat = 3;
        this.quality = 3;
    }
}
