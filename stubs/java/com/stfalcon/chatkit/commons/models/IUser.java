// Stand-in for chatkit (com.github.stfalcon:chatkit), which is not served here: only the members the app calls.
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();

    String getName();
}
