/*
 * Checks that the app is declared as a voice-interaction service and how its session behaves. A
 * query for the SERVICE_INTERFACE intent, limited to the app's package, must find
 * BBVoiceInteractionService first, and the metadata XML must name BBVoiceInteractionSessionService
 * as its session service. A session from that service is then created and shown, and is handed an
 * assist state with no structure.
 */
package com.altetor.xumijie.service.voiceInteraction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.service.voice.VoiceInteractionService;
import android.service.voice.VoiceInteractionSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVoiceInteractionSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;

/** The app as the device's assistant: the system finds its service and config, and a session closes itself once shown. */
@RunWith(RobolectricTestRunner.class)
public class VoiceInteractionTest {

    @Test
    public void declaredAssistantOpensSessionThatFinishesOnceShown() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_META_DATA is needed so that the service info carries the meta-data that
        // loadXmlMetaData reads.
        List<ResolveInfo> found = pm.queryIntentServices(new Intent(VoiceInteractionService.SERVICE_INTERFACE)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()), PackageManager.GET_META_DATA);
        assertEquals(BBVoiceInteractionService.class.getName(), found.get(0).serviceInfo.name);
        XmlResourceParser config = found.get(0).serviceInfo.loadXmlMetaData(pm, VoiceInteractionService.SERVICE_META_DATA);
        // Skips the document start until the root element, where the sessionService attribute is
        // read.
        while (config.getEventType() != XmlResourceParser.START_TAG) {
            config.next();
        }
        assertEquals(BBVoiceInteractionSessionService.class.getName(),
                config.getAttributeValue("http://schemas.android.com/apk/res/android", "sessionService"));

        BBVoiceInteractionSessionService sessions = Robolectric.buildService(BBVoiceInteractionSessionService.class).create().get();
        VoiceInteractionSession session = sessions.onNewSession(null);
        ShadowVoiceInteractionSession shadow = shadowOf(session);
        shadow.create();
        session.onShow(null, 0);
        // The session is not finishing right after onShow but is once the main looper has idled,
        // so the finish is posted rather than done at once.
        assertFalse(shadow.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadow.isFinishing());

        // Assist asked while the user lets no screen content be shared: data comes, no structure.
        Object activity = ReflectionHelpers.callConstructor(VoiceInteractionSession.ActivityId.class,
                ClassParameter.from(int.class, 1), ClassParameter.from(IBinder.class, null));
        session.onHandleAssist(ReflectionHelpers.callConstructor(VoiceInteractionSession.AssistState.class,
                ClassParameter.from(VoiceInteractionSession.ActivityId.class, activity), ClassParameter.from(Bundle.class, new Bundle()),
                ClassParameter.from(AssistStructure.class, null), ClassParameter.from(AssistContent.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 1)));
    }
}
