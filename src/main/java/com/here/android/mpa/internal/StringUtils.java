/*
 * String helpers that treat null input as empty and do not throw on null arguments.
 */
package com.here.android.mpa.internal;

import java.util.Collection;
import java.util.Iterator;

public class StringUtils
{
  public static String nullToEmpty(String value)
  {
    if (value == null)
      return "";
    return value;
  }

  public static boolean isNotEmpty(String value)
  {
    return (value != null) && (value.length() > 0);
  }

  /**
   * Adds the separator after each element but the last, comparing a running index with size minus
   * one: ["a", "b"] with "," gives "a,b", null items give "", and a null element prints as null.
   */
  public static String join(Collection<? extends Object> items, String separator)
  {
    StringBuilder builder = new StringBuilder();
    int index = 0;
    if (items != null)
    {
      Iterator<? extends Object> iterator = items.iterator();
      while (iterator.hasNext())
      {
        builder.append(iterator.next());
        int last = items.size() - 1;
        if (index < last)
          builder.append(separator);
        index += 1;
      }
    }
    return builder.toString();
  }
}
