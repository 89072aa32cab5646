/*
 * Holds an HTTP response plus the User built from it; the user stays null until setUser is called.
 */
package com.obsatro.ws.mysports.event;

import com.obsatro.http.HttpResponseEvent;
import com.obsatro.ws.model.User;

public class CreateUserEvent extends HttpResponseEvent {

    private User mUser;

    public User getUser() {
        return mUser;
    }

    public void setUser(User aUser) {
        mUser = aUser;
    }
}
