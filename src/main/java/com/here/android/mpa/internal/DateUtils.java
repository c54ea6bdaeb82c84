/*
 * Computes the Date that lies a given number of seconds after the current time; negative counts
 * give past times.
 */
package com.here.android.mpa.internal;

import java.util.Calendar;
import java.util.Date;

public class DateUtils
{
  public static Date getDateAfterSeconds(long seconds)
  {
    Calendar calendar = Calendar.getInstance();
    long now = new Date().getTime();
    calendar.setTimeInMillis(1000L * seconds + now);
    return calendar.getTime();
  }
}
