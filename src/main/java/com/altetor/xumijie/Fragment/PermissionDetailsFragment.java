/*
 * Shows a title and summary explaining one permission, chosen by the string stored under FLAG_KEY
 * in the fragment arguments. onCreateView inflates the layout and bindViews fills the two text
 * views, recognising a write-secure-settings flag and a read-logs flag.
 */
package com.altetor.xumijie.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.altetor.xumijie.R;

public class PermissionDetailsFragment extends Fragment{
    private AppCompatTextView titleView,summaryView;
    private Context context;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.permission_details_fragment_layout,container,false);
        bindViews(view);
        return view;
    }
    private void bindViews(View view){
        //绑定视图
        titleView = view.findViewById(R.id.permission_details_title_textView);
        summaryView = view.findViewById(R.id.permission_details_summary_textView);
        //获取flag
        Bundle bundle = getArguments();
        // With no arguments, or with a flag matching neither case, the texts stay as the layout
        // defines them.
        if(bundle == null)
            return;
        String flag = bundle.getString("FLAG_KEY");
        // Calling equals on the literal keeps a missing flag from throwing.
        if("WRITE_SCURE_SETTINGS_FLAG".equals(flag)){
            titleView.setText(getString(R.string.permission_detail_write_scure_settings_title));
            summaryView.setText(getString(R.string.permission_detail_write_scure_settings_summary));
        }
        if("READ_LOGS_FLAG".equals(flag)){
            titleView.setText(getString(R.string.permission_detail_read_logs_title));
            summaryView.setText(getString(R.string.permission_detail_read_logs_summary));
        }
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }
}
