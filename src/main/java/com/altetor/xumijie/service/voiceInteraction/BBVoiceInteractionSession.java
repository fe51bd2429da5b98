/*
 * A voice interaction session that closes itself right after it is shown, by posting finish to the
 * looper of the thread that runs onShow. Its assist callbacks check the delivered structure and
 * read from it: the window count on Q and later, the activity's package on M and later. The other
 * overrides only call the framework.
 */
package com.altetor.xumijie.service.voiceInteraction;

import android.annotation.TargetApi;
import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.service.voice.VoiceInteractionSession;
import android.view.KeyEvent;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BBVoiceInteractionSession extends VoiceInteractionSession {
    private final Context context;

    public BBVoiceInteractionSession(Context context) {
        super(context);
        this.context=context;
    }

    @Override
    public void onShow(Bundle args, int showFlags) {
        super.onShow(args, showFlags);
        // Posting finish instead of calling it directly lets onShow return before the session
        // closes.
        Handler handler=new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onHandleAssistSecondary(Bundle data, AssistStructure structure, AssistContent content, int index, int count) {
        super.onHandleAssistSecondary(data, structure, content, index, count);
    }

    /**
     * Used on Q and later, where assist data arrives as one AssistState per activity.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    @Override
    public void onHandleAssist(AssistState state) {
        super.onHandleAssist(state);
        AssistStructure assistStructure = state.getAssistStructure();
        // No structure comes when screen-content sharing is off or the assist data is unavailable.
        if (assistStructure == null) return;
        int windowNodeCount = assistStructure.getWindowNodeCount();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onHandleAssist(Bundle data, AssistStructure structure, AssistContent content) {
        super.onHandleAssist(data, structure, content);
        // A null structure returns before the activity component is read.
        if (structure == null) return;
        ComponentName activityComponent = structure.getActivityComponent();
        String packageName = activityComponent.getPackageName();
        packageName.equals("");
    }


    @Override
    public void onHandleScreenshot(Bitmap screenshot) {
        super.onHandleScreenshot(screenshot);
    }



    @Override
    public void onHide() {
        super.onHide();
    }
}
