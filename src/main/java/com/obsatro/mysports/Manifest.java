/*
 * Holds one permission name string as a constant in a nested class.
 */
package com.obsatro.mysports;

public final class Manifest
{
  public static final class permission
  {
    public static final String MAPS_RECEIVE="in.wptrafficanalyzer.locationgooglemapviewsv2.permission.MAPS_RECEIVE";
  }
}
