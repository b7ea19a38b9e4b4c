/*
 * Records which app versions have run on this install and flags whether the current version is
 * new. The JSON constructor restores the saved history. When the fixed current version is missing
 * from that history, the version is appended, appWasUpdated is set, and TrackerEvent_ValuesUpdated
 * and TrackerEvent_ApplicationUpdated are posted from an AsyncTask.
 */
package com.lormeren.appengine.applicationstate;

import android.os.AsyncTask;

import com.lormeren.appengine.eventdispatcher.EventDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VersionTracker implements ITracker
{
	private String        name;
	private List<Integer> versionHistory;
	private Integer       currentVersion;
	private Boolean       appWasUpdated;
	
	private void init()
	{
		this.name                       = "versions";
		this.appWasUpdated              = false;
		this.versionHistory             = new ArrayList<Integer>();
		this.currentVersion             = 1007002;
	}
	
	public VersionTracker()
	{
		this.init();
	}
	
	public VersionTracker(JSONObject json)
	{
		this.init();
		
		if (json == null || json.optJSONObject(this.name) == null)
		{
			// A first run starts the history with its version, and is not an update.
			this.versionHistory.add(this.currentVersion);
			return;
		}
		
		if (json.optJSONObject(this.name) != null)
		{
			JSONObject versions = json.optJSONObject(this.name);
			
			if (versions != null)
			{
				JSONArray versionHistoryArray = versions.optJSONArray("versionHistory");
				
				if (versionHistoryArray != null)
				{
					for (int i = 0; i < versionHistoryArray.length(); i++)
					{
						// optInt turns a non-numeric entry into 0 rather than failing.
						this.versionHistory.add(versionHistoryArray.optInt(i));
					}
				}
				
				// Checked against the restored list, so a saved history without the current
				// version counts as an update. The events are posted on the AsyncTask's background
				// thread, not the constructing thread, and the task rather than this tracker is
				// the sender.
				if (!this.versionHistory.contains(this.currentVersion))
				{
					this.versionHistory.add(this.currentVersion);
					this.appWasUpdated = true;
					new UpdateAsync().execute();
				}
			}
		}
	}
	
	private class UpdateAsync extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object... params)
		{
			EventDispatcher.getInstance().postEvent("TrackerEvent_ValuesUpdated", this);
			EventDispatcher.getInstance().postEvent("TrackerEvent_ApplicationUpdated", this);
			
			return null;
		}
	}
	
	@Override
	public Map<String, Object> getValuesAsMap()
	{
		Map<String, Object> map = new HashMap<String ,Object>();
		
		map.put("versionHistory", this.versionHistory.toArray());
		
		return map;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public Boolean getAppWasUpdated()
	{
		return this.appWasUpdated;
	}
}
