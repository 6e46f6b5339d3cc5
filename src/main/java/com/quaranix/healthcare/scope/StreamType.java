/*
 * Enumerates four stream modes; None has ordinal 0.
 */
package com.quaranix.healthcare.scope;

enum StreamType 
{
    None,	
    MicrophoneStream,	
    AudioStream,	
    MixedModeStream,	
}
