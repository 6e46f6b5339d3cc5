package com.quaranix.healthcare.scope;

/**
 * Maps enum ordinals to fixed switch case numbers so switches keep working if enum constants are
 * reordered.
 */
final class ScopeSwitchMaps {
    static final int[] $SwitchMap$com$mmm$healthcare$scope$AudioInputSwitch;
    static final int[] $SwitchMap$com$mmm$healthcare$scope$AudioOutputSwitch;
    static final int[] $SwitchMap$com$mmm$healthcare$scope$HeadsetAudioSource = new int[HeadsetAudioSource.values().length];

    static {
        try {
            $SwitchMap$com$mmm$healthcare$scope$HeadsetAudioSource[HeadsetAudioSource.Computer.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mmm$healthcare$scope$HeadsetAudioSource[HeadsetAudioSource.Microphone.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mmm$healthcare$scope$HeadsetAudioSource[HeadsetAudioSource.Mixed.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$mmm$healthcare$scope$AudioOutputSwitch = new int[AudioOutputSwitch.values().length];
        try {
            $SwitchMap$com$mmm$healthcare$scope$AudioOutputSwitch[AudioOutputSwitch.AfterFilter.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mmm$healthcare$scope$AudioOutputSwitch[AudioOutputSwitch.BeforeFilter.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$mmm$healthcare$scope$AudioInputSwitch = new int[AudioInputSwitch.values().length];
        try {
            $SwitchMap$com$mmm$healthcare$scope$AudioInputSwitch[AudioInputSwitch.AfterFilter.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mmm$healthcare$scope$AudioInputSwitch[AudioInputSwitch.BeforeFilter.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$mmm$healthcare$scope$AudioInputSwitch[AudioInputSwitch.RawOutput.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }
}
