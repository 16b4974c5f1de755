// Stand-in for chatkit (com.github.stfalcon:chatkit), which is not served here: only the members the app calls.
package com.stfalcon.chatkit.commons.models;

import java.util.Date;

public interface IMessage {

    String getId();

    String getText();

    IUser getUser();

    Date getCreatedAt();
}
