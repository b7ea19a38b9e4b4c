/*
 * Keeps per-install usage statistics (launch and activation counts, usage seconds, and the
 * timestamps of the latest launches, activations and deactivations) and updates them from
 * lifecycle events. Each construction registers the instance with the EventDispatcher singleton.
 * notifyEvent then routes the launch, foreground and background events to onAppLaunch,
 * onAppActivate and onAppDeactivate, and each of these posts TrackerEvent_ValuesUpdated after
 * changing state. Saved values come back through the JSONObject constructor and go out through
 * getValuesAsMap under the same keys. The getters derive elapsed times from the stored timestamps
 * and clamp negative differences to zero.
 */
package com.lormeren.appengine.applicationstate;

import com.lormeren.appengine.eventdispatcher.EventDispatcher;
import com.lormeren.appengine.eventdispatcher.IEventObserver;
import com.lormeren.appengine.eventdispatcher.events.Event;
import com.lormeren.appengine.log.Logger;
import com.lormeren.appengine.utils.DateUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UsageTracker implements IEventObserver,ITracker
{
	private final Logger logger;
	private String       name;
	/**
	 * The counters are boxed Integers, and init sets all four to 0 before any arithmetic, since
	 * unboxing a null would throw.
	 */
	private Integer      numberOfLaunches;
	private Integer      numberOfActivations;
	private Integer      numberOfLaunchesSinceLastUpdate;
	private Integer      numberOfActivationsSinceLastUpdate;
	/**
	 * Set by the first activation after an update, once it has reset
	 * numberOfActivationsSinceLastUpdate, so later activations of this instance count up instead.
	 */
	private boolean      appUpdateTracked;
	/**
	 * Usage times and dates are longs that stay 0 until restored from JSON or set by an event; the
	 * dates hold DateUtils.getTimeInSeconds values.
	 */
	private long         totalUsageTime;
	private long         usageTimeSinceLastLaunch;
	private long         installDate;
	private long         launchDate;
	private long         previousLaunchDate;
	private long         activationDate;
	private long         previousActivationDate;
	private long         lastDeactivationDate;
	private long         previousDeactivationDate;
	
	public UsageTracker()
	{
		this.logger = Logger.getLogger("AppEngine", this.getClass().getName());
		this.init();
	}
	
	private void init()
	{
		this.name                               = "usage";
		this.appUpdateTracked                   = false;
		this.numberOfLaunchesSinceLastUpdate    = 0;
		this.numberOfActivationsSinceLastUpdate = 0;
		this.numberOfActivations                = 0;
		this.numberOfLaunches                   = 0;
		
		this.registerObservers();
	}
	
	public UsageTracker(JSONObject json)
	{
		// Runs init first, so the defaults and the observer registration are in place before saved
		// values overwrite them.
		this();
		
		// The usage entry must exist and give a non-empty string; otherwise nothing is restored,
		// the defaults stay and an error is logged.
		if ((json != null) && (!"".equals(json.optString(this.name))))
		{
			JSONObject jsonUsage = json.optJSONObject(this.name);
			
			if (jsonUsage != null)
			{
				// Each key is copied only when non-zero; a missing key reads as 0 and so keeps the
				// default, which is also 0.
				if (jsonUsage.optInt("numberOfLaunches") != 0)
				{
					this.numberOfLaunches = jsonUsage.optInt("numberOfLaunches");
				}
				
				if (jsonUsage.optInt("numberOfActivations") != 0)
				{
					this.numberOfActivations = jsonUsage.optInt("numberOfActivations");
				}
				
				if (jsonUsage.optInt("numberOfLaunchesSinceLastUpdate") != 0)
				{
					this.numberOfLaunchesSinceLastUpdate = jsonUsage.optInt("numberOfLaunchesSinceLastUpdate");
				}
				
				if (jsonUsage.optInt("numberOfActivationsSinceLastUpdate") != 0)
				{
					this.numberOfActivationsSinceLastUpdate = jsonUsage.optInt("numberOfActivationsSinceLastUpdate");
				}
				
				if (jsonUsage.optLong("totalUsageTime") != 0)
				{
					this.totalUsageTime = jsonUsage.optLong("totalUsageTime");
				}
				
				if (jsonUsage.optLong("installDate") != 0)
				{
					this.installDate = jsonUsage.optLong("installDate");
				}
				
				if (jsonUsage.optLong("launchDate") != 0)
				{
					this.launchDate = jsonUsage.optLong("launchDate");
				}
				
				if (jsonUsage.optLong("previousLaunchDate") != 0)
				{
					this.previousLaunchDate = jsonUsage.optLong("previousLaunchDate");
				}
				
				if (jsonUsage.optLong("activationDate") != 0)
				{
					this.activationDate = jsonUsage.optLong("activationDate");
				}
				
				if (jsonUsage.optLong("previousActivationDate") != 0)
				{
					this.previousActivationDate = jsonUsage.optLong("previousActivationDate");
				}
				
				if (jsonUsage.optLong("lastDeactivationDate") != 0)
				{
					this.lastDeactivationDate = jsonUsage.optLong("lastDeactivationDate");
				}
				
				if (jsonUsage.optLong("previousDeactivationDate") != 0)
				{
					this.previousDeactivationDate = jsonUsage.optLong("previousDeactivationDate");
				}
			}
		}
		else
		{
			this.logger.error("UsageTracker init with values error.");
		}
	}
	
	public int getNumberOfLaunches()
	{
		return this.numberOfLaunches;
	}
	
	@Override
	public Map<String ,Object> getValuesAsMap()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		
		// The int counters are widened so that every value in the map is a Long, matching the long
		// times and dates.
		map.put("numberOfLaunches", (long)this.numberOfLaunches);
		map.put("numberOfActivations", (long)this.numberOfActivations);
		map.put("numberOfLaunchesSinceLastUpdate", (long)this.numberOfLaunchesSinceLastUpdate);
		map.put("numberOfActivationsSinceLastUpdate", (long)this.numberOfActivationsSinceLastUpdate);
		
		map.put("totalUsageTime", this.totalUsageTime);
		map.put("installDate", this.installDate);
		map.put("launchDate", this.launchDate);
		map.put("previousLaunchDate", this.previousLaunchDate);
		map.put("activationDate", this.activationDate);
		map.put("previousActivationDate", this.previousActivationDate);
		map.put("lastDeactivationDate", this.lastDeactivationDate);
		map.put("previousDeactivationDate", this.previousDeactivationDate);
		
		return map;
	}
	
	private void registerObservers()
	{
		// Observe lifecycle and tracker events
		EventDispatcher.getInstance().addObserver("AppLifecycleEvent_ApplicationDidBecomeActive", this);
		EventDispatcher.getInstance().addObserver("AppLifecycleEvent_ApplicationDidEnterBackground", this);
		EventDispatcher.getInstance().addObserver("AppLifecycleEvent_ApplicationLaunched", this);
		EventDispatcher.getInstance().addObserver("TrackerEvent_ApplicationUpdated", this);
		EventDispatcher.getInstance().addObserver("TrackerEvent_ValuesUpdated", this);
	}
	
	private void onAppActivate()
	{
		// The old activation date is saved before it is replaced, so previousActivationDate holds
		// the one before the current activation.
		this.previousActivationDate  = this.activationDate;
		this.activationDate          = DateUtils.getTimeInSeconds();
		this.numberOfActivations     = this.numberOfActivations + 1;
		
		// Resets the count to 1 only on the first activation after a version change;
		// appUpdateTracked then makes further activations of this instance count up from there.
		if (ApplicationState.instance().getVersions().getAppWasUpdated().booleanValue() && !this.appUpdateTracked)
		{
			this.numberOfActivationsSinceLastUpdate = 1;
			this.appUpdateTracked = true;
		}
		else
		{
			this.numberOfActivationsSinceLastUpdate += 1;
		}
		
		EventDispatcher.getInstance().postEvent("TrackerEvent_ValuesUpdated", this);
	}
	
	private void onAppDeactivate()
	{
		this.previousDeactivationDate = this.lastDeactivationDate;
		this.lastDeactivationDate     = DateUtils.getTimeInSeconds();
		// The session length is deactivation minus activation, in seconds: activation at 1000 and
		// deactivation at 1600 add 600 to both totals. A negative result, for instance after the
		// clock moves back, is clamped to 0.
		Long   deactivationTime       = (this.lastDeactivationDate - this.activationDate);
		
		if (deactivationTime < 0)
		{
			deactivationTime  = 0L;
		}
		
		this.totalUsageTime           += deactivationTime;
		this.usageTimeSinceLastLaunch += deactivationTime;
		
		EventDispatcher.getInstance().postEvent("TrackerEvent_ValuesUpdated", this);
	}
	
	private void onAppLaunch()
	{
		this.previousLaunchDate = this.launchDate;
		this.launchDate         = DateUtils.getTimeInSeconds();
		// installDate is set only while it is still 0, so the first launch with nothing restored
		// fixes it from then on.
		if (this.installDate == 0)
		{
			this.installDate = this.launchDate;
		}
		this.numberOfLaunches   = this.numberOfLaunches + 1;
		
		// Unlike onAppActivate there is no appUpdateTracked guard here, so every launch seen while
		// getAppWasUpdated is true sets the count to 1.
		if (ApplicationState.instance().getVersions().getAppWasUpdated())
		{
			this.numberOfLaunchesSinceLastUpdate = 1;
		}
		else
		{
			this.numberOfLaunchesSinceLastUpdate += 1;
		}
		
		EventDispatcher.getInstance().postEvent("TrackerEvent_ValuesUpdated", this);
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public Long getTimeSinceLaunch()
	{
		// Seconds since the last launch, clamped to 0; while launchDate is still 0 this is the
		// whole current timestamp.
		Long timeSinceLaunch = (DateUtils.getTimeInSeconds() - this.launchDate);
		
		if (timeSinceLaunch < 0)
		{
			timeSinceLaunch  = 0L;
		}
		
		return timeSinceLaunch;
	}
	
	public Long getTimeSinceActivation()
	{
		// Uses the same clamping as getTimeSinceLaunch, measured from the latest activation.
		Long timeSinceActivation = (DateUtils.getTimeInSeconds() - this.activationDate);
		
		if(timeSinceActivation < 0)
		{
			timeSinceActivation = 0L;
		}
		
		return timeSinceActivation;
	}
	
	/**
	 * Returns the stored total plus, in the foreground, the seconds since the last activation. For
	 * example, 500 stored and an activation 60 s ago gives 560.
	 */
	public Long getTotalUsageTime()
	{
		return this.totalUsageTime + this.getTimeSinceActivationWhileActive();
	}
	
	/**
	 * The running session's seconds, or 0 in the background, where onAppDeactivate has already
	 * added them to the totals.
	 */
	private Long getTimeSinceActivationWhileActive()
	{
		return (this.lastDeactivationDate >= this.activationDate) ? 0L : this.getTimeSinceActivation();
	}
	
	public Long getTimeSinceAppInstall()
	{
		Long timeSinceAppInstall = (DateUtils.getTimeInSeconds() - this.installDate);
		
		if (timeSinceAppInstall < 0)
		{
			timeSinceAppInstall  = 0L;
		}
		
		return timeSinceAppInstall;
	}
	
	public Long getUsageTimeSinceLastLaunch()
	{
		// Adds the stored seconds since launch to the running session, using the same background
		// check as getTotalUsageTime.
		return this.usageTimeSinceLastLaunch + this.getTimeSinceActivationWhileActive();
	}
	
	public Long getTimeBetweenDeactivationAndActivation()
	{
		// The gap between the last deactivation and the latest activation: deactivation at 1000
		// and activation at 1300 give 300. It is 0 when there has been no activation, or while in
		// the background, where the deactivation is later than the activation.
		Long timeBetweenDeactivationAndActivation = (this.activationDate - this.lastDeactivationDate);
		
		if ((timeBetweenDeactivationAndActivation < 0) || (this.activationDate == 0))
		{
			timeBetweenDeactivationAndActivation  = 0L;
		}
		
		return timeBetweenDeactivationAndActivation;
	}
	
	@Override
	public void notifyEvent(Event event)
	{
		// Events are matched by their type string; TrackerEvent_ValuesUpdated, though this class
		// observes and posts it, matches no branch and does nothing here.
		if (event.getType().equals("AppLifecycleEvent_ApplicationDidBecomeActive"))
		{
			this.onAppActivate();
		}
		else if (event.getType().equals("AppLifecycleEvent_ApplicationDidEnterBackground"))
		{
			this.onAppDeactivate();
		}
		else if (event.getType().equals("AppLifecycleEvent_ApplicationLaunched"))
		{
			this.onAppLaunch();
		}
		else if (event.getType().equals("TrackerEvent_ApplicationUpdated"))
		{
			this.onAppUpdate();
		}
	}
	
	private void onAppUpdate()
	{
	}	
}
