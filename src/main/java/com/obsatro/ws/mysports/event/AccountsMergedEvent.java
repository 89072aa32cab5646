package com.obsatro.ws.mysports.event;

/**
 * Posted (sticky) when the web service warns that the account was merged into another one and its
 * password no longer applies, so the user has to sign in again.
 */
public class AccountsMergedEvent {
}
