/*
 * Shows the details of one accessibility service and four chips that control it. onCreate reads
 * the service id and a list of text rows from the fragment arguments and initializes the shared
 * PrefsHelper; onCreateView then builds the views. bindViews restores each chip's checked state
 * from preferences whose keys combine the service id with a setting name, and renders the rows as
 * alternately colored labels. Listeners are attached only after that, so restoring the saved
 * states does not trigger the handlers. Each later toggle first checks for the
 * WRITE_SECURE_SETTINGS permission, then stores the new value and performs that chip's action.
 */
package com.altetor.xumijie.android.accessibility.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.altetor.gglibrary.permission.PermissionUtil;
import com.altetor.gglibrary.system.AccessibilityUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.android.accessibility.util.PrefsHelper;
import com.altetor.xumijie.service.other.AlarmService;

import java.util.ArrayList;

public class ServiceInfoFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {
    private LinearLayout infoLayout;
    private android.widget.HorizontalScrollView hScrollView;
    private android.widget.ScrollView vScrollView;
    private Chip disableChip;
    private Chip protectionChip;
    private Chip bootingChip;
    private Chip interruptChip;
    private com.google.android.material.chip.ChipGroup chipGroup;
    private android.widget.LinearLayout chipGroupLayout;
    /**
     * Text rows taken from the "serviceContentKey" argument; each entry becomes one label in
     * infoLayout.
     */
    private ArrayList<CharSequence> contents;
    private Context context;
    /**
     * Replaced in onCreate by the "serviceIdKey" argument when arguments exist; every preference
     * key this fragment reads or writes is built from it.
     */
    private String serviceId = "*/*";

    private void bindViews(View v) {
        infoLayout = v.findViewById(R.id.accessibility_manager_info_layout);
        hScrollView = v.findViewById(R.id.accessibility_manager_info_hscrollview);
        disableChip = v.findViewById(R.id.accessibility_manager_disable_chip);
        protectionChip = v.findViewById(R.id.accessibility_manager_protection_chip);
        bootingChip = v.findViewById(R.id.accessibility_manager_booting_chip);
        interruptChip = v.findViewById(R.id.accessibility_manager_interrupt_chip);
        this.chipGroup = v.findViewById(R.id.accessibility_manager_chipgroup);
        chipGroupLayout = v.findViewById(R.id.acccessibility_manager_chipgroup_layout);
        vScrollView = v.findViewById(R.id.accessibility_manager_info_vscrollview);
        // A chip whose key has never been stored, or whose preferences were not initialized,
        // starts unchecked, because PrefsHelper.getBoolean defaults to false.
        setChipChecked(disableChip, R.string.accessibility_manager_disable_sharedpreferce);
        setChipChecked(bootingChip, R.string.accessibility_manager_booting_sharedpreferce);
        setChipChecked(protectionChip, R.string.accessibility_manager_protection_sharedpreferce);
        // The interrupt chip reflects whether the service is currently enabled in the system, not
        // a stored preference, and its text switches between the opened and interrupt strings to
        // match.
        if (AccessibilityUtils.isServiceEnabled(context,serviceId)) {
            interruptChip.setChecked(true);
            interruptChip.setText(getResources().getString(R.string.accessibility_manager_opened_text));
        }else{
            interruptChip.setChecked(false);
            interruptChip.setText(getResources().getString(R.string.accessibility_manager_interrupt_text));
        }
        for (int i = 0; i < contents.size(); i++) {
            TextView label = new TextView(context);
            label.setText(contents.get(i));
            label.setTextSize(20);
            // Even rows are white on light blue and odd rows black on light pink, so indices 0, 1,
            // 2 give blue, pink, blue.
            if (i % 2 == 0) {
                label.setTextColor(ContextCompat.getColor(context,R.color.white));
                label.setBackgroundColor(ContextCompat.getColor(context,R.color.light_mblue));
            }
            else {
                label.setTextColor(ContextCompat.getColor(context,R.color.black));
                label.setBackgroundColor(ContextCompat.getColor(context,R.color.light_mpink));
            }
            // Each row fills the width of infoLayout and is only as tall as its text.
            infoLayout.addView(label,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
    /**
     * Only stores the boot preference; this method starts nothing.
     */
    private void onBootingChanged(boolean checked){
        Toast.makeText(getContext(),"开机自启",Toast.LENGTH_SHORT).show();
        PrefsHelper.putBoolean(PrefsHelper.buildKey(this.serviceId,
                getString(R.string.accessibility_manager_booting_sharedpreferce)),checked);
    }
    /**
     * The resource string supplies the setting name, so a chip with the protection string reads
     * the key "<serviceId>-<protection string>".
     */
    private void setChipChecked(Chip chip,int stringId){
        chip.setChecked(
                PrefsHelper.getBoolean(PrefsHelper.buildKey(this.serviceId,
                        getString(stringId)))
        );
    }
    /**
     * Stores the flag, then starts AlarmService if it is not already running.
     */
    private void onDisableChanged(boolean checked) {
        Toast.makeText(getContext(), "禁用", Toast.LENGTH_SHORT).show();
        PrefsHelper.putBoolean(PrefsHelper.buildKey(this.serviceId,
                getString(R.string.accessibility_manager_disable_sharedpreferce)), checked);
        if(!AlarmService.isServiceRunning()){
            Intent intent = new Intent(context,AlarmService.class);
            context.startService(intent);
            Toast.makeText(getContext(), "禁用", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * The requested state is stored before the system change is attempted. If enabling or
     * disabling fails, the permission warning is shown and the chip text stays as it was.
     */
    private void onInterruptChanged(boolean checked) {
        PrefsHelper.putBoolean(PrefsHelper.buildKey(this.serviceId,
                getString(R.string.accessibility_manager_interrupt_sharedpreferce)), checked);
        if (checked) {
            if (AccessibilityUtils.enableServiceById(context, serviceId)) {
                interruptChip.setText(getResources().getString(R.string.accessibility_manager_opened_text));
                Toast.makeText(getContext(), "已开启", Toast.LENGTH_SHORT).show();
            }else{
                showPermissionWarning();
            }
        } else {
            if(AccessibilityUtils.disableServiceById(context, serviceId)){
                interruptChip.setText(getResources().getString(R.string.accessibility_manager_interrupt_text));
                Toast.makeText(getContext(), "关闭", Toast.LENGTH_SHORT).show();
            }else{
                showPermissionWarning();
            }
        }
    }
    /**
     * Same pattern as onDisableChanged: store the flag, then start AlarmService if it is not
     * running.
     */
    private void onProtectionChanged(boolean checked) {
        Toast.makeText(getContext(), "保活", Toast.LENGTH_SHORT).show();
        PrefsHelper.putBoolean(PrefsHelper.buildKey(this.serviceId,
                getString(R.string.accessibility_manager_protection_sharedpreferce)), checked);
        if(!AlarmService.isServiceRunning()){
            Intent intent = new Intent(context,AlarmService.class);
            context.startService(intent);
        }
    }
    /**
     * A single listener, this fragment, serves all four chips, and onCheckedChanged tells them
     * apart by view id. It must run after bindViews so the restored states are not handled as user
     * toggles.
     */
    private void registerListeners(){
        disableChip.setOnCheckedChangeListener(this);
        protectionChip.setOnCheckedChangeListener(this);
        bootingChip.setOnCheckedChangeListener(this);
        interruptChip.setOnCheckedChangeListener(this);
    }
    /**
     * A cancelable dialog with a title and message only; it has no buttons, so it closes on back
     * or outside touch.
     */
    private void showPermissionWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.Permission_Warn));
        builder.setMessage(getString(R.string.Non_SecureWriting_Permission_Info));
        builder.setCancelable(true);
        builder.show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Called when the checked state of a compound button has changed.
     *
     * @param buttonView The compound button view whose state has changed.
     * @param isChecked  The new checked state of buttonView.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Without WRITE_SECURE_SETTINGS the permission is requested and the method returns before
        // any handler runs, so nothing is stored for this toggle.
        if (false == PermissionUtil.checkPermissionIsGranted(context,android.Manifest.permission.WRITE_SECURE_SETTINGS)) {
            PermissionUtil.getWriteSecureSettingsPermission();
            return ;
        }
        switch (buttonView.getId()) {
            case R.id.accessibility_manager_disable_chip:
                onDisableChanged(isChecked);
                break;
            case R.id.accessibility_manager_protection_chip:
                onProtectionChanged(isChecked);
                break;
            case R.id.accessibility_manager_booting_chip:
                onBootingChanged(isChecked);
                break;
            case R.id.accessibility_manager_interrupt_chip:
                onInterruptChanged(isChecked);
                break;
        }
    }

    /**
     * Initializes the preferences and reads the service id and contents from the arguments.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // PrefsHelper keeps its preferences in a static field, so this init must happen before
        // bindViews reads chip states. If context is null, the preferences are left uninitialized
        // and reads fall back to false.
        context = getContext();
        //初始化SharedPrefs
        if (null != context)
            PrefsHelper.init(context,
                    getString(R.string.accessibility_manager_sharedpreference_name));
        // Without arguments, contents and serviceId keep their field values.
        Bundle bundle = getArguments();
        if (null != bundle) {
            contents = bundle.getCharSequenceArrayList("serviceContentKey");
            serviceId = bundle.getString("serviceIdKey");
        }
    }

    /**
     * Called to have the fragment instantiate its user interface view.
     * Inflates the info layout, binds its views and registers the chip listeners.
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Return the View for the fragment's UI.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment host attaches the returned view itself.
        View v = inflater.inflate(R.layout.accessibility_manager_info_fragment,container,false);
        // Binding comes before listener registration so the initial setChecked calls are not
        // delivered to onCheckedChanged.
        bindViews(v);
        registerListeners();
        return v;
    }
}
