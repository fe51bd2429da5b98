/*
 * Lists every notification flag record stored in the LitePal database and opens a clear-time
 * dialog for the row the user taps. The list is loaded once, when the view is created, so rows
 * added or removed elsewhere appear only after the view is rebuilt.
 */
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
		// Loads all rows in one query on the main thread; an empty table gives an empty list and
		// an empty ListView.
		ArrayList<NotificationFlagData> flagDataList=(ArrayList<NotificationFlagData>) LitePal.findAll(NotificationFlagData.class);
		adapter=new NotificationFlagAdapter(getContext(),flagDataList);
		listView.setAdapter(adapter);
	}
	@Override
	public void onItemClick(AdapterView<?> parent,View view,int position,long id)
	{
		// The dialog edits the adapter's own object for this row.
		NotificationFlagData flagData=(NotificationFlagData)adapter.getItem(position);
		ClearTimeDialog clearTimeDialog=new ClearTimeDialog(flagData);
		// The dialog is shown through the parent fragment manager with no tag, so it cannot be
		// looked up by tag later.
		clearTimeDialog.show(getParentFragmentManager(),null);
	}
	
}
