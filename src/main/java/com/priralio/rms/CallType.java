/*
 * Kinds of call: an unknown default, voice and video.
 */
package com.priralio.rms;

enum CallType
{
    UNKNOWN, 
    VOICE, 
    VIDEO;
}
