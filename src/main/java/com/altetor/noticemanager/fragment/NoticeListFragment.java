package com.altetor.noticemanager.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.altetor.noticemanager.NotificationFlagAdapter;
import com.altetor.noticemanager.NotificationFlagData;
import com.altetor.noticemanager.dialog.ClearTimeDialog;

import app.common.ProtectorLayoutIds;
import app.common.ViewIds;

import java.util.ArrayList;

import org.litepal.LitePal;

/**
 * Lists every stored NotificationFlagData. Tapping a row opens ClearTimeDialog for that record.
 */
public class NoticeListFragment extends Fragment implements AdapterView.OnItemClickListener 
{
	private ListView listView;
	private NotificationFlagAdapter adapter;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view=inflater.inflate(ProtectorLayoutIds.fragmentNoticeList,container,false);
		listView=view.findViewById(ViewIds.noticeListView);
		listView.setOnItemClickListener(this);
		initAdapter();
		return view;
	}
	private void initAdapter()
	{
		// Loaded once, when the view is created. The list shows the records as they were at that
		// moment.
		ArrayList<NotificationFlagData> flagDataList=(ArrayList<NotificationFlagData>) LitePal.findAll(NotificationFlagData.class);
		adapter=new NotificationFlagAdapter(getContext(),flagDataList);
		listView.setAdapter(adapter);
	}
	@Override
	public void onItemClick(AdapterView<?> p1,View p2,int p3,long p4)
	{
		// p3 is the row position in the adapter. The dialog edits this same object.
		NotificationFlagData flagData=(NotificationFlagData)adapter.getItem(p3);
		ClearTimeDialog clearTimeDialog=new ClearTimeDialog(flagData);
		clearTimeDialog.show(getParentFragmentManager(),null);
	}
	
}
