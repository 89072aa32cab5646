/*
 * Holds no fields and no behaviour, so an instance carries only its type.
 */
package com.obsatro.mysports.web.mysports;

public class LoginScreenEvent {

	public LoginScreenEvent() {
	}

}
