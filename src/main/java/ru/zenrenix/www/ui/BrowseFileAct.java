/*
 * Lets the user walk the file system and pick a file, returning its path to the caller as the
 * "file" extra with RESULT_OK; leaving any other way keeps RESULT_CANCELED. update rebuilds the
 * entries for curPath, falling back to the root when the directory cannot be listed, and sorts
 * directories before files by case-insensitive name. Tapping a readable directory moves curPath
 * and rebuilds the list, while tapping a file first goes to onFileClick so a subclass can
 * intercept it. curPath survives recreation through the saved state.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public class BrowseFileAct extends CommonAct
{
	/**
	 * One list entry; canRead only matters for directories.
	 */
	private class Elem
	{
		public String name;
		public boolean isDir;
		public String path;
		public boolean canRead;
	};
	
	private class ListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return list.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Rows are built from list by position, so no item object is exposed.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) 
        {
			// Recycled rows are reused and inflated only when none is given.
			if(row == null)
			{
				row = context.getLayoutInflater().inflate(R.layout.simple_list_1row, null);
			}
			
			TextView text = (TextView) row.findViewById(R.id.text);

			// Directories are bracketed and shown disabled when unreadable; files are always
			// enabled.
			if(list.get(position).isDir)
			{
				text.setText("[ " + list.get(position).name + " ]");
				text.setEnabled(list.get(position).canRead);
			} 
			else
			{
				text.setText(list.get(position).name);
                text.setEnabled(true);
			}

			return row;
        }
	}
	
	private class ListOnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id)
		{
			if(position < list.size())
			{
				final Elem e = list.get(position);
				if(e.isDir)
				{
					// Taps on unreadable directories are ignored.
					if(e.canRead)
					{
						curPath = e.path;
						update();
					}
				}
				else
				{
					// When the subclass handles the file, the activity stays open and the result
					// stays canceled.
					if(onFileClick(e.path)) return;
					final Intent i = new Intent();
					i.putExtra("file", e.path);
					setResult(RESULT_OK, i);
					finish();
				}
			}
		}
	}
	
	private ArrayList<Elem> list = new ArrayList<Elem>();
	private ListView listView;
	private ListAdapter listAdapter;
	private Activity context;
	/**
	 * Starting path, replaced by the saved path when the activity is recreated.
	 */
	protected String curPath = "/sdcard/";
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		// Set before super.onCreate so the theme applies to the views inflated afterwards.
		setTheme(Preferences.getTheme());

		super.onCreate(savedInstanceState);
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		if(Preferences.getNoScreenTimeout())
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		context = this;
		// Set before anything else, so backing out returns canceled.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.simple_list);
		
		listView = (ListView) findViewById(R.id.linearLayout);
		listAdapter = new ListAdapter();
		listView.setAdapter(listAdapter);
	    listView.setOnItemClickListener(new ListOnItemClickListener());

		if(savedInstanceState != null)
		{
			curPath = savedInstanceState.getString("curPath");
		}
        
        update();
	}
	
	private void update()
	{
		list.clear();

		File dir = new File(curPath);
		File[] files = dir.listFiles();
		// An unlistable path falls back to the root; an unlistable root gives an empty list.
		if(files == null)
		{
			curPath = "/";
			dir = new File(curPath);
			files = dir.listFiles();
			if(files == null) files = new File[0];
		}

		// Every directory except the root gets a ".." entry pointing to its parent.
		if(!curPath.equals("/"))
		{
			Elem e = new Elem();
			e.name = "..";
			e.isDir = true;
			e.path = dir.getParent();
			e.canRead = true;
			list.add(e);
		}
		
		for(File f : files)
		{
			Elem e = new Elem();
			e.name = f.getName();
			e.isDir = f.isDirectory();
			e.path = f.getPath();
			e.canRead = f.canRead();
			
			list.add(e);
		}
		
		if(list.size() > 1)
		{
			sort(0, list.size() - 1);
		}
		
		listAdapter.notifyDataSetChanged();
		listView.setSelection(0);
		
		TextView caption = (TextView) findViewById(R.id.tv_caption);
		caption.setText(curPath);
	}

	/**
	 * In-place quicksort of list between l and r inclusive, with the middle element as pivot. It
	 * recurses on the left part and loops on the right part instead of recursing twice.
	 */
	private void sort(int l, int r)
	{
		Elem p, t;
		int i, j;
		
		while(true)
		{
			i = l;
			j = r;
			p = list.get((l + r) / 2);
			
			while(true)
			{
				while(sortCompare(list.get(i), p) < 0) i++;
				while(sortCompare(list.get(j), p) > 0) j--;
				// The inner scans stop at the pivot's own value, so i and j stay within l..r;
				// equal elements are still swapped.
				if(i <= j)
				{
					t = list.set(i, list.get(j));
					list.set(j, t);
					i++;
					j--;
				}
				if(i > j) break;
			}
			
			if(l < j) sort(l, j);
			l = i;
			if(i >= r) break;
		}
	}
	
	/**
	 * Directories come before files, and names of the same kind compare case-insensitively, so
	 * directory "zeta" sorts before file "Alpha".
	 */
	private int sortCompare(Elem a, Elem b)
	{
		if((a.isDir && b.isDir) || (!a.isDir && !b.isDir))
		{
			return a.name.compareToIgnoreCase(b.name);
		}
		else if(a.isDir)
		{
			return -1;
		}
		else
		{
			return 1;
		}
	}
	
	/**
	 * Lets a subclass handle a tapped file itself; true means handled.
	 */
	protected boolean onFileClick(String path)
	{
		return false;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putString("curPath", curPath);
	}

	/**
	 * Request code 0; false is returned only when the activity cannot be found.
	 */
	public static boolean show(final Activity activity)
	{
		boolean result = false;
		try
		{
			activity.startActivityForResult(new Intent(activity, BrowseFileAct.class), 0);
			result = true;
		}
		catch(ActivityNotFoundException e)
		{
			// startActivity failed...
		}
		return result;
	}
}
