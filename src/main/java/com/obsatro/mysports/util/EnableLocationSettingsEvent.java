/*
 * Empty marker event; receiving an instance of this type is the whole message.
 */
package com.obsatro.mysports.util;

public class EnableLocationSettingsEvent {
}
