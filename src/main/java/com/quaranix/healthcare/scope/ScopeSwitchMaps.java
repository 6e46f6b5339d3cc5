/*
 * Maps the ordinals of three audio enums to the codes 1, 2 or 3. Each table is sized by its enum,
 * so any constant without an assignment here maps to 0.
 */
package com.quaranix.healthcare.scope;

final class ScopeSwitchMaps {
    static final int[] AUDIO_INPUT_SWITCH;
    static final int[] AUDIO_OUTPUT_SWITCH;
    static final int[] HEADSET_AUDIO_SOURCE = new int[HeadsetAudioSource.values().length];

    static {
        // Each assignment is guarded on its own against NoSuchFieldError, which is raised when a
        // referenced enum constant is absent at run time. A missing constant therefore leaves only
        // its own slot at 0.
        try {
            HEADSET_AUDIO_SOURCE[HeadsetAudioSource.Computer.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            HEADSET_AUDIO_SOURCE[HeadsetAudioSource.Microphone.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            HEADSET_AUDIO_SOURCE[HeadsetAudioSource.Mixed.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        AUDIO_OUTPUT_SWITCH = new int[AudioOutputSwitch.values().length];
        try {
            AUDIO_OUTPUT_SWITCH[AudioOutputSwitch.AfterFilter.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AUDIO_OUTPUT_SWITCH[AudioOutputSwitch.BeforeFilter.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        AUDIO_INPUT_SWITCH = new int[AudioInputSwitch.values().length];
        try {
            AUDIO_INPUT_SWITCH[AudioInputSwitch.AfterFilter.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            AUDIO_INPUT_SWITCH[AudioInputSwitch.BeforeFilter.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            AUDIO_INPUT_SWITCH[AudioInputSwitch.RawOutput.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
