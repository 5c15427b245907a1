// Stand-in for the camera device SDK: the audio source of a stream.
package com.melsatra.onecamera;

public enum AudioSource {
    AUDIO_NONE
}
