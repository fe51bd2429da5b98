/*
 * A session service that creates a new BBVoiceInteractionSession for each session request, with
 * the service itself as the session context.
 */
package com.altetor.xumijie.service.voiceInteraction;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.service.voice.VoiceInteractionSession;
import android.service.voice.VoiceInteractionSessionService;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BBVoiceInteractionSessionService extends VoiceInteractionSessionService {
    @Override
    public VoiceInteractionSession onNewSession(Bundle args) {
        return new BBVoiceInteractionSession(this);
    }
}
