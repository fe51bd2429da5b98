/*
 * A card view that shows one image and offers four actions on it: copy, save, share and search.
 * Copy, save and share each snapshot the image view to a JPEG in the external cache and pass its
 * Uri on. Search builds a fresh main-thread handler and progress dialog, queues three timeouts,
 * and runs the capture and upload on a worker thread. Each stage the worker reaches removes one
 * timeout, and the reply posts either a dismiss or an error message back to the handler. The
 * autoSave flag is raised per search and lowered when the dialog is dismissed, and it decides
 * whether the result image is saved.
 */
package com.altetor.extractoruiapp.jieba;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.altetor.extractoruiapp.LayoutIds;
import com.altetor.extractoruiapp.StringIds;
import com.altetor.extractoruiapp.ViewIds;
import com.altetor.gglibrary.SdkParamsProvider;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.bitmap.BitmapUtils;
import com.altetor.gglibrary.share.ImageFileUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.WindowUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageCard extends CardView implements View.OnClickListener {
    private ImageView imageView;
    private TextView copyButton;
    private TextView saveButton;
    private TextView shareButton;
    private TextView searchButton;
    private ProgressDialog progressDialog;
    private Context context;
    private Handler handler;
    private ScrollView scrollView;

    /**
     * True only while a search's progress dialog is open; the upload thread reads it to decide
     * whether to save the result image.
     */
    private boolean autoSave = false;

    public ImageCard(Context context, AttributeSet attr) {
        super(context, attr);
        initView(context);
    }

    /**
     * 复制图片链接
     */
    private void copyLink(View view) {
        Uri uri = cacheViewAsUri(view);
        if (uri != null) {
            ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            Bitmap bitmap = captureView(view);
            if (bitmap == null)
                return;
            // The clip carries the content Uri of the cached JPEG, labelled URL, not the image
            // bytes.
            ClipData data = ClipData.newUri(getContext().getContentResolver(), "URL", uri);
            clipboardManager.setPrimaryClip(data);
        }
    }

    /**
     * 分享图片
     */
    private void share(View view) {
        Uri uri = cacheViewAsUri(view);
        if (uri != null) {
            ImageFileUtils.shareImage(getContext(), getContext().getString(StringIds.image_label), uri);
            EventMessage.post("hideBottomsheetDialog ");
        }
    }

    /**
     * 将控件内容转换为Bitmap
     *
     * @param view View
     * @return Bitmap
     */
    private Bitmap captureView(View view) {
        // A view with zero width or height, such as one not yet laid out, makes createBitmap
        // throw. RGB_565 uses two bytes per pixel and drops transparency, so a 400x300 view takes
        // 240,000 bytes.
        Bitmap bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bm);
        // Shifting by the negative scroll offset draws the currently scrolled-to content at the
        // bitmap's origin.
        canvas.translate(-view.getScrollX(), -view.getScrollY());
        view.draw(canvas);
        return bm;

    }

    /**
     * 将控件与Uri绑定
     *
     * @param view View
     * @return Uri
     */
    private Uri cacheViewAsUri(View view) {
        Uri uri = null;
        Bitmap bitmap = captureView(view);
        if (bitmap == null)
            return null;
        // The file is named by the current time in milliseconds, so two captures in the same
        // millisecond share a name.
        long currentTime = System.currentTimeMillis();
        try {
            File dir = new File(getContext().getExternalCacheDir(), "cache");
            if (!dir.exists()) {
                boolean mkdir = dir.mkdirs();
                if (!mkdir)
                    return null;
            }
            File file = new File(dir, currentTime + ".jpg");
            // createNewFile returns false when the name is taken; the file is then not rewritten,
            // but a non-empty existing file still yields a Uri below.
            boolean create = file.createNewFile();
            if (create) {
                FileOutputStream fos = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            }
            if (file.exists() && file.length() > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(getContext(), "com.example.app.fileprovider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                // Marks the file for deletion when the VM exits; until then it stays in the cache
                // directory.
                file.deleteOnExit();
            }
        } catch (IOException e) {
            LogUtils.error("imagecard", LogUtils.getStackTrace(e));
        }
        // Null when the directory cannot be made, the file is empty or writing failed.
        return uri;
    }

    //搜索View
    private void uploadViewCapture(View view, String sdkParams, Handler handler) {
        // Reaching the capture means the parameters arrived, so the 60-second timeout is
        // withdrawn.
        handler.removeMessages(3);
        Bitmap bitmap = captureView(view);
        uploadBitmap(sdkParams, bitmap, handler);
    }

    private void runUploadTask(View view, ExecutorService pool, Handler handler) {
        // The worker has started, so the 30-second timeout is withdrawn.
        handler.removeMessages(2);
        try {
            LogUtils.debug("imagecard", "start in thread");
            SdkParamsProvider.request(sdkParams -> uploadViewCapture(view, sdkParams, handler));
        } catch (IOException error) {
            LogUtils.error("imagecard", LogUtils.getStackTrace(error));
            // Interrupts the pool's threads and posts failure to the handler.
            pool.shutdownNow();
            handler.sendEmptyMessage(1);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView(Context context) {
        LogUtils.debug("imagecard", "onCreate");
        this.context = context;
        View view = LayoutInflater.from(context).inflate(LayoutIds.image_card, this);
        copyButton = view.findViewById(ViewIds.copy_button);
        saveButton = view.findViewById(ViewIds.save_button);
        shareButton = view.findViewById(ViewIds.share_button);
        searchButton = view.findViewById(ViewIds.search_button);
        imageView = view.findViewById(ViewIds.image_view);
        scrollView = view.findViewById(ViewIds.scroll_view);
        imageView.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        scrollView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down, ancestors are asked not to take the gesture, so the
                // inner scroll keeps it; lifting the finger releases them. Returning false lets
                // the scroll view still handle the event.
                scrollView.requestDisallowInterceptTouchEvent(event.getAction() != MotionEvent.ACTION_UP);
                return false;
            }
        });
    }

    private void uploadBitmap(String sdkParams, Bitmap bitmap, Handler handler) {
        try {
            long currentTime = System.currentTimeMillis();
            LogUtils.debug("imagecard", "" + currentTime);
            // The host can be overridden by the imagesearch.host system property; the query
            // carries the upload time in milliseconds.
            String requestURL = System.getProperty("imagesearch.host", "https://graph.baidu.com") + "/upload?uptime=" + currentTime;
            //将图片转换为Base64
            String base64 = BitmapUtils.toBase64(bitmap);
            String UA = "Mozilla/5.0 (Windows NT 6.3; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/93.0.4577.51 Safari/537.36 Edg/93.0.961.27";
            LogUtils.debug("imagecard", UA);
            LogUtils.debug("imagecard", base64);
            // The image goes as a Base64 form field next to the fixed source fields and the
            // provider's parameters; ignoreContentType lets Jsoup accept a non-HTML reply, and
            // text() then yields the body text.
            Document response = Jsoup.connect(requestURL).header("Cookie", "<BAIDU_COOKIE>")
                    .userAgent(UA)
                    .data("image", base64)
                    .data("tn", "pc")
                    .data("from", "pc")
                    .data("image_source", "PC_UPLOAD_FILE")
                    .data("sdkParams", sdkParams)
                    .ignoreContentType(true)
                    .post();
            //百度图片有响应，关闭计时器
            handler.removeMessages(4);
            String responseBody = response.text();
            LogUtils.debug("imagecard", responseBody);
            JSONObject resultObj = JSON.parseObject(responseBody);
            // Only a reply whose msg field is exactly Success counts; any other value, or none,
            // posts failure.
            if ("Success".equals(resultObj.getString("msg"))) {
                JSONObject dataObj = resultObj.getJSONObject("data");
                String url = dataObj.getString("url");
                //保存结果图片
                if (autoSave) {
                    // Runs on the worker thread before message 0 is sent, so the result is saved
                    // only if the dialog has not been dismissed by then.
                    ImageFileUtils.saveImageFromUrl(getContext(), getContext().getString(StringIds.result_image_label), url);
                }
                //关闭dialog
                handler.sendEmptyMessage(0);
                LogUtils.debug("imagecard", url);
            } else {
                //告诉主线程已经失败，显示失败弹窗
                handler.sendEmptyMessage(1);
            }
            LogUtils.debug("imagecard", responseBody);
        } catch (IOException | RuntimeException e) {
            // A reply that is no JSON or holds no data object fails the same way.
            //告诉主线程已经失败，显示失败弹窗
            handler.sendEmptyMessage(1);
            LogUtils.error("imagecard", "error:" + e.getMessage());
        }
    }

    private void startSearch(View view) {
        LogUtils.debug("imagecard", "start");
        //在主线程设置超时
        handler.sendEmptyMessageDelayed(2, 30000);
        handler.sendEmptyMessageDelayed(3, 60000);
        handler.sendEmptyMessageDelayed(4, 120000);
        // A new pool per search; shutdown right after submit lets the one task finish and then
        // ends the pool.
        ExecutorService pool = Executors.newCachedThreadPool();
        // The worker keeps this search's handler; a later search replaces the field.
        Handler searchHandler = handler;
        pool.submit(() -> {
            runUploadTask(view, pool, searchHandler);
        });
        pool.shutdown();
    }

    private void searchView(View view) {
        try {
            // Must come before startSearch, which queues its timeouts on the handler created here.
            initHandlerAndDialog();
            startSearch(view);
        } catch (Exception error) {
            LogUtils.error("imagecard", LogUtils.getStackTrace(error));
        }
    }

    private void saveView(View view) {
        Uri uri = cacheViewAsUri(view);
        if (uri != null) {
            ImageFileUtils.saveImage(getContext(), getContext().getString(StringIds.image_label), uri);
            EventMessage.post("hideBottomsheetDialog ");
        }
    }

    private void showErrorDialog() {
        // Acts only while the progress dialog shows, so the first failure or timeout dismisses it
        // and any later one does nothing.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                //创建错误提示dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(getContext().getString(StringIds.search_failed_title));
                builder.setMessage(getContext().getString(StringIds.search_failed_message));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                AlertDialog errorDialog = builder.create();
                WindowUtils.setOverlayWindowType(errorDialog.getWindow());
                errorDialog.show();
            }
        }
    }

    private void initHandlerAndDialog() {
        // Created anew for each search, so timeouts queued by an earlier search stay on the old
        // handler, which ignores them, as the progress dialog is the later search's.
        handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.getTarget() != handler) return false;
                // Codes: 0 means success and dismisses the dialog, 1 to 4 are failure and the
                // three timeouts, 5 shows the dialog.
                if (msg.what == 0) progressDialog.dismiss();
                if ((msg.what == 1) | (msg.what == 2) | (msg.what == 3) | (msg.what == 4))
                    showErrorDialog();
                if (msg.what == 5) progressDialog.show();
                // Returning false lets Handler.handleMessage run as well, which does nothing for a
                // plain Handler.
                return false;
            }
        });
        // The dismiss listener below clears this flag, so a result arriving after cancel or an
        // error is not saved.
        autoSave = true;
        //等待响应dialog
        progressDialog = new ProgressDialog(context);
        WindowUtils.setOverlayWindowType(progressDialog.getWindow());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(getContext().getString(StringIds.searching_title));
        progressDialog.setMessage(getContext().getString(StringIds.searching_message));
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(true);
        progressDialog.setIndeterminate(true);
        //取消按钮
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                autoSave = false;
            }
        });
        // Showing is posted rather than done directly, so it runs on the main looper's next turn.
        handler.sendEmptyMessage(5);
    }

    @Override
    public void onClick(View v) {
        // Every action works on imageView, whichever control was tapped.
        if (v.equals(copyButton)) {
            copyLink(imageView);
        } else if (v.equals(saveButton)) {
            saveView(imageView);
        } else if (v.equals(shareButton)) {
            share(imageView);
        } else if (v.equals(searchButton)) {
            try {
                searchView(imageView);
                //关闭底部弹窗
                EventMessage.post("hideBottomsheetDialog ");
            } catch (Exception error) {
                LogUtils.error("imagecard", LogUtils.getStackTrace(error));
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Same rule as the scroll view: ancestors stay out until the finger lifts, then may
        // intercept again; the card's own interception is left to CardView.
        requestDisallowInterceptTouchEvent(
                ev.getAction() != MotionEvent.ACTION_UP
        );
        return super.onInterceptTouchEvent(ev);
    }

    public void setImageViewBitmap(Bitmap bitmap) {
        // A null bitmap leaves the current image unchanged.
        if (bitmap == null)
            return;
        if (this.imageView != null) {
            this.imageView.setImageBitmap(bitmap);
        }
    }
}
