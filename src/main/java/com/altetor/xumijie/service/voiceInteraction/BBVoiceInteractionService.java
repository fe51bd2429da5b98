/*
 * A voice interaction service with no overrides of its own, running on the framework defaults.
 */
package com.altetor.xumijie.service.voiceInteraction;

import android.annotation.TargetApi;
import android.os.Build;
import android.service.voice.VoiceInteractionService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BBVoiceInteractionService extends VoiceInteractionService {
}
