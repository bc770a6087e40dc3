/*
 * Holds one group's lap times in the order they are added, plus a label that starts empty so
 * LapStore can fill it from a start time.
 */
package stopwatch.laps;

import java.util.ArrayList;

public class LapGroup
{
	ArrayList times;
	String    label;
	
	public LapGroup()
	{
	  this.times = new ArrayList();
	  this.label = "";
		
	}
		
	public void addTime(Double time)
	{
		this.times.add(time);
	}
	

  public String getLabel()
  {
    return label;
  }

  public ArrayList getTimes()
  {
    return times;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }
	
	
}
