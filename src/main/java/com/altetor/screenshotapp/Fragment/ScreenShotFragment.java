/*
 * Asks the user for screen capture permission and starts the foreground capture service with the
 * result. The fragment is a static singleton that registers itself in ServiceIntermediator in
 * onCreate and onStart; the service uses that link to reach the MediaProjectionManager. Each
 * onStart calls launchScreenCapture. With a stored result it starts the service directly;
 * otherwise it opens the system consent screen and waits for onActivityResult. That callback
 * starts the service on RESULT_OK, or shows a hint and finishes the activity on refusal.
 */
package com.altetor.screenshotapp.Fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.toast.ProgressToast;
import com.altetor.screenshotapp.StringRes;

public class ScreenShotFragment extends Fragment
{

    private MediaProjectionManager mediaProjectionManager;
    /**
     * Shared across activity instances until a refused permission clears it.
     */
    private static ScreenShotFragment instance;
    private int resultCode;
    private Intent resultData=null;
    private ActivityResultLauncher<Intent> resultLauncher;
    /**
     * True from opening the consent screen until its result comes back, which blocks a second
     * request in between.
     */
    private boolean awaitingResult=false;
    private int bitmapDealWays=-1;

    public static  ScreenShotFragment getInstance()
    {
        if(instance==null){
            instance = new ScreenShotFragment();
        }
        return instance;
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The result launcher is registered here because AndroidX requires registration before the
		// fragment is started.
		setup();
	}

	public MediaProjectionManager getMediaProjectionManager()
	{
		return mediaProjectionManager;
	}

	private void setup()
	{
		readArguments();
		registerResultLauncher();
		ServiceIntermediator.getInstance().setFragment(this);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Dropping the stored result makes the next launch ask for permission again.
		this.resultData=null;
		this.mediaProjectionManager=null;
		this.awaitingResult=false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LogUtils.log("screenshotapp.ScreenShotFragment","onCreateView");
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		LogUtils.log("screenshotapp.ScreenShotFragment","onPause");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		LogUtils.log("screenshotapp.ScreenShotFragment","onResume");
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Safe to repeat: launchScreenCapture returns early while the service is running or a
		// permission request awaits its result (which can arrive after this onStart).
		this.launchScreenCapture();
		ServiceIntermediator.getInstance().setFragment(this);
		LogUtils.log("screenshotapp.ScreenShotFragment","onStart");
	}

	@Override
	public void onStop()
	{
		super.onStop();
		LogUtils.log("screenshotapp.ScreenShotFragment","onStop");
	}
	private void launchScreenCapture()
	{
		// With no attached context there is nothing to launch from.
		if(getContext()==null)
		{
			return;
		}

		if(ScreenShotForegroundService.isRunning() || awaitingResult){
			return;
		}

		LogUtils.log("screenshotapp.ScreenShotFragment", "initSrceenShotParams");
		// A manager and result kept from an earlier grant start the service again without asking.
		if(mediaProjectionManager!=null && resultData!=null)
		{
			startShotService();
		}
		else
		{
			mediaProjectionManager =(MediaProjectionManager) getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);

			if(resultLauncher!=null)
			{
				// Set before launching, so an onStart during the consent screen does not open a
				// second request.
				awaitingResult = true;
				resultLauncher.launch(mediaProjectionManager.createScreenCaptureIntent());
			}
		}

		LogUtils.log("screenshotapp.ScreenShotFragment","launch");
	}

	private void registerResultLauncher(){
		resultLauncher = registerForActivityResult(
							new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
								@Override
								public void onActivityResult(ActivityResult result)
								{
									awaitingResult = false;
									resultData = result.getData();
									resultCode = result.getResultCode();
									LogUtils.log("screenshotapp.ScreenShotFragment","result" + resultCode);
									// Granted: the service is started with the result code and
									// data just stored.
									if(resultCode==Activity.RESULT_OK)
									{
										startShotService();
									}
									else
									{
										final Context context = ContextHolder.getInstance().getActivityContext();
										if(context==null){
											LogUtils.log("screenshotapp.ScreenShotFragment",("AccessibilityService Context Is Null!"));
											return;
										}
										// Refused: a hint toast is shown after 2000 ms, and the
										// singleton is dropped so the next activity gets a new
										// fragment.
										ProgressToast.create(context,getString(StringRes.hintTextId)).showDelayed(2000L,2);

										if(getActivity()!=null)
										{
											mediaProjectionManager = null;
											instance=null;
											getActivity().finish();
										}
									}
								}
								});
	}

	private void readArguments()
	{
		if(getActivity()!=null){
			Bundle bundle = this.getArguments();
			if(bundle!=null)
			{
					// A missing key gives mode 0.
					bitmapDealWays = bundle.getInt(getActivity().getString(StringRes.bitmapDealKeyId), 0);
				LogUtils.log("screenshotapp.ScreenShotFragment","bitmapDealWays :" + bitmapDealWays);
			}
		}
	}

    private void startShotService()
	{
		if(getContext() ==null) {
			return ;
		}
		Intent shotService = new Intent(getContext(), ScreenShotForegroundService.class);
		// The service reads these two extras under the same keys, "code" and "data".
		shotService.putExtra("code", resultCode);
		shotService.putExtra("data", resultData);

		// On Android Q and later the service is started as a foreground service; it then calls
		// startForeground in onStartCommand.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
			getContext().startForegroundService(shotService);
			LogUtils.log("screenshotapp.ScreenShotFragment","startForegroundService");
		}else{
			getContext().startService(shotService);
		}

	}
}
