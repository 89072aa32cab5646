/*
 * Empty event posted sticky by LocationEnabledReceiver once GPS is enabled.
 */
package com.obsatro.mysports.util;

public class LocationEnabledEvent {
}
