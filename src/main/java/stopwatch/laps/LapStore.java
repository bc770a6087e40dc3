/*
 * Keeps stopwatch lap times in two static parallel lists, lapTimes and startTimes, newest first,
 * with each lap's wall-clock start at the same index. A lap time of 0 is a separator added by
 * addStartLap that splits laps into groups. getLapGroups and removeLaps both walk the lists from
 * the front and number the groups the same way. load and save mirror the lists into shared
 * preferences under indexed keys.
 */
package stopwatch.laps;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.test.flashtest.stopwatch.UltimateStopwatchActivity;

public class LapStore
	{
	/**
	 * Lazily created by getInstance; the lap lists are static, so every instance sees the same
	 * data.
	 */
	private static LapStore _instance;
	private SimpleDateFormat timeFormat;
	
	private static ArrayList lapTimes = new ArrayList();
	private static ArrayList startTimes = new ArrayList();
	
	public static LapStore getInstance() {
		
		if (_instance == null) {
						
			_instance = new LapStore();		  
		}
		return _instance;
	}
	
	/**
	 * selectedItems holds Integer group indices as numbered by getLapGroups. Each separator after
	 * index 0 starts the next group and is kept or dropped with it; a separator at index 0 is
	 * never copied. E.g. laps [5,3,0,7,0] with {0} selected become [0,7,0].
	 */
	public void removeLaps(ArrayList selectedItems,  SmbPanel panel ) {
		
		int len = lapTimes.size();
		ArrayList newLapTimes = new ArrayList(); 
		ArrayList newStartTimes = new ArrayList(); 
		int groupID = 0;
		for (int i = 0; i <  len; i++) {
			
    double time  = (Double) lapTimes.get(i);
    long   stime = (Long) startTimes.get(i);
		
    if (time == 0) {
      
      if (i == 0) continue;
      
      groupID++;
    }
    
    if (!selectedItems.contains(new Integer(groupID))) { 
      newLapTimes.add(time);
      newStartTimes.add(stime);
    }
			
		}
		
		lapTimes = newLapTimes;
		startTimes = newStartTimes;
		panel.refresh();
	}
	
  /**
   * Splits lapTimes at separators into LapGroups, each labelled from the first non-zero start time
   * it meets, which is its newest lap. E.g. [5,3,0,7,0] gives {5,3} and {7}; the empty group after
   * the last separator is not added.
   */
  public ArrayList getLapGroups()
  {
    int len = lapTimes.size();
    ArrayList groups = new ArrayList();
    
    LapGroup  currentGroup = new LapGroup();
    
    for (int i = 0; i < len; i++) {
      double time  = (Double) lapTimes.get(i);
      long stime;
      
      // A missing start time counts as 0 and gives no label.
      if (i < startTimes.size())
        stime = (Long) startTimes.get(i);
      else 
        stime = 0;
      
      if (time == 0) {
        
        if (i == 0) continue;
        groups.add(currentGroup);
        currentGroup = new LapGroup();
      } else {
        currentGroup.addTime(time);
      }
      
      if (stime > 0 && TextUtils.isEmpty(currentGroup.getLabel())) {
        currentGroup.setLabel(timeFormat.format(new Date(stime)));
      } 
    }
    
    if (len > 0 && currentGroup.getTimes().size() > 0) groups.add(currentGroup);
    
    return groups;
  }
  
  public LapStore ()
	{
	  timeFormat = new SimpleDateFormat("(MM/dd) HH:mm:ss");
	}

  public void load (Context context)
	{

		SharedPreferences settings = context.getSharedPreferences("stwa_prefs_laptimes", Context.MODE_PRIVATE);

		if (settings != null) {
		  
		  lapTimes.clear();
		  
		  int i = 0;
		  int lastGroupIsLine = 0;
		  double time = 0;
		  
			// Reads keys from 0 until the first missing one, which getLong reports as the -1
			// default; runs of zeros collapse to one separator.
			while ((time = settings.getLong("LAPTIME_"+i,-1)) != -1) {
				      
			  i++;
			  if (time == 0 && lastGroupIsLine != 0) continue;
			  
			  if (time == 0) {
			    lastGroupIsLine = 1;
			  }
			  else {
			    lastGroupIsLine = 0;
			  }
				lapTimes.add(time);
			}
			
			startTimes.clear();
			int j = 0;
			lastGroupIsLine = 0;
			long sTime = 0;
			while ((sTime = settings.getLong("START_TIME_"+j,-1)) != -1) {
			  
			  time = settings.getLong("LAPTIME_"+j,-1);
			  j++;
			  
			  if (time == 0 && lastGroupIsLine != 0) continue;
			  
			  if (time == 0) {
			    lastGroupIsLine = 1;
			  }
			  else {
			    lastGroupIsLine = 0;
			  }
			  
			  startTimes.add(sTime);
			}
			
		}
	
	}
  
  public void save (Context context)
	{

		SharedPreferences settings = context.getSharedPreferences("stwa_prefs_laptimes", Context.MODE_PRIVATE);

		if (settings != null) {
			
			SharedPreferences.Editor ed = settings.edit();
			
			if (ed != null) {
			// Clearing first removes keys past the current list length that an earlier, longer
			// save left behind.
			ed.clear();
			
			// write lap times list with position as key	
			if (lapTimes != null && lapTimes.size() > 0) {
				
				for (int i = 0 ; i < lapTimes.size(); i++) {
					double time = (Double) lapTimes.get(i);
					// Times are stored as whole numbers, so a fractional lap such as 1234.7 is
					// saved as 1234.
					ed.putLong("LAPTIME_"+i,(long)time);
				}
			}
			
			if (startTimes != null && startTimes.size() > 0) {
			  
			  for (int i = 0 ; i < startTimes.size(); i++) {
			    
			    long time = (Long) startTimes.get(i);
			    ed.putLong("START_TIME_"+i,time);
			  }
			}
			
			ed.apply();
			}
		} 
		
	
	
}	
  	public void addLap(double time, UltimateStopwatchActivity activity) {
  	// Inserted at the front so index 0 always holds the newest lap, paired with the current time
  	// in milliseconds.
  	lapTimes.add(0, time);
  		startTimes.add(0, System.currentTimeMillis());
      if (activity != null) {
        SmbPanel panel = activity.getLapPanel();
        if (panel != null)
          panel.refresh();
      }
	}

  	public void clearLaps(UltimateStopwatchActivity activity) {
  	  lapTimes.clear();
  		startTimes.clear();

  		   // Also empties the stored preferences, so a later load starts with no laps.
  		   SharedPreferences settings = activity.getSharedPreferences("stwa_prefs_laptimes", Context.MODE_PRIVATE);
  	    SharedPreferences.Editor ed= settings.edit();
  	    ed.clear();
  	    ed.apply();
  	  SmbPanel panel = activity.getLapPanel();
  	  if (panel != null)
  	    panel.refresh();
  	
  	
	}
  
  public void addStartLap()
  {
    // Skips the insert when a separator is already at the front, so repeated calls add only one;
    // its start time of 0 never labels a group.
    if (lapTimes.size() > 0 && lapTimes.get(0) != null && ((Double) lapTimes.get(0)) == 0)
      return;

    lapTimes.add(0, (double) 0);
    startTimes.add(0, (long) 0);

  }
}
