// Stand-in for chatkit (com.github.stfalcon:chatkit), which is not served here: only the members the app calls.
package com.stfalcon.chatkit.messages;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.stfalcon.chatkit.commons.models.IMessage;
import com.taldarel.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageHolders {

    /**
     * Holds the message time (view id messageTime), set from the message date in onBind.
     */
    public abstract static class BaseMessageViewHolder<M extends IMessage> extends RecyclerView.ViewHolder {

        protected TextView time;

        public BaseMessageViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.messageTime);
        }

        public void onBind(M message) {
            if (time != null) {
                time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
            }
        }
    }

    public abstract static class BaseIncomingMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {

        public BaseIncomingMessageViewHolder(View itemView) {
            super(itemView);
        }
    }

    public abstract static class BaseOutcomingMessageViewHolder<M extends IMessage> extends BaseMessageViewHolder<M> {

        public BaseOutcomingMessageViewHolder(View itemView) {
            super(itemView);
        }
    }
}
