/*
 * Draws a received video message in a chat list. The constructor finds the widgets, rounds the
 * thumbnail and its overlays, and fixes the thumbnail height from a bubble size computed once from
 * the screen width. Each bind shows the sender's name only for group channels, then shows either a
 * dark loading overlay while the video URL is "NOTSET" or a thumbnail made from that URL under a
 * tinted icon on a translucent background.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.RoundedImageView;

public class ImIncomimgVideoMessageViewHolder extends MessageHolders.BaseIncomingMessageViewHolder<ImMessage> {

    View itemView;
    Context mContext;
    TextView messageTopText;
    TextView videoLoadingOverlay; // Displayed when video is being uploaded
    ImRoundedImageView videoThumbView;
    ImRoundedImageView videoIconOverlay;
    ImRoundedImageView videoIconOverlayBackground;
    Integer defaultBubbleWidth;
    Integer defaultBubbleHeight;

    public ImIncomimgVideoMessageViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.mContext = itemView.getContext();

        // Assign WIDGETS
        messageTopText = itemView.findViewById(R.id.messageTopText);
        videoLoadingOverlay = itemView.findViewById(R.id.videoLoadingOverlay);
        videoThumbView = itemView.findViewById(R.id.videoThumb);
        videoIconOverlay = itemView.findViewById(R.id.videoIconOverlay);
        videoIconOverlayBackground = itemView.findViewById(R.id.videoIconOverlayBackground);

        roundCorners(videoThumbView);
        roundCorners(videoIconOverlayBackground);
        roundCorners(videoIconOverlay);
        // Must run before setBubbleHeight, which reads defaultBubbleHeight; while that field is
        // still null its unboxing would throw.
        calculateDefaultBubbleSize();
        setBubbleHeight();

    }

    @Override
    public void onBind(ImMessage message) {
        super.onBind(message);

        if (message.getForGroupChannel()) {
            messageTopText.setVisibility(View.VISIBLE);
            messageTopText.setText(message.author.getName());

        } else {
            // Holders are reused, so this branch must clear a name a previous group message left
            // behind.
            messageTopText.setVisibility(View.GONE);
            messageTopText.setText("");
        }

        // The URL must not be null here, since equals is called on it.
        if ( message.getVideoMediaUrl().equals("NOTSET") ) {

            videoThumbView.setColorFromNewBitmap(R.color.ptd_black_trans1, this.defaultBubbleWidth, this.defaultBubbleHeight);
            videoLoadingOverlay.setVisibility(View.VISIBLE);
            videoIconOverlay.setVisibility(View.GONE);
            videoIconOverlayBackground.setVisibility(View.GONE);
        } else {

            setUpVideoIcon();
            videoIconOverlayBackground.setColorFromNewBitmap(R.color.ptd_black_trans_light, this.defaultBubbleWidth, this.defaultBubbleHeight);
            videoLoadingOverlay.setVisibility(View.GONE);
            videoIconOverlay.setVisibility(View.VISIBLE);
            videoIconOverlayBackground.setVisibility(View.VISIBLE);
            // Builds a frame from the path held in the URL field; createVideoThumbnail can return
            // null for a source it cannot read.
            Bitmap b = ThumbnailUtils.createVideoThumbnail(message.getVideoMediaUrl(), MediaStore.Images.Thumbnails.MINI_KIND);
            b = ImHelper.getThumbOnBlackForBubble(b, this.defaultBubbleWidth, this.defaultBubbleHeight);
            videoThumbView.setImageBitmap(b);
        }
    }

    public void roundCorners(RoundedImageView view) {
        if (view != null && view instanceof RoundedImageView) {
            // The last corner argument is 0, while the outgoing holder sets its third corner to 0
            // instead.
            view.setCorners(R.dimen.message_bubble_corners_radius,
                    R.dimen.message_bubble_corners_radius,
                    R.dimen.message_bubble_corners_radius, 0);
        }
    }

    public void setUpVideoIcon() {
        // Context.getColor exists from API 23; older versions go through Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            videoIconOverlay.getDrawable().setColorFilter(mContext.getColor(R.color.ptd_light_grey), PorterDuff.Mode.SRC_IN);
        } else {
            videoIconOverlay.getDrawable().setColorFilter(mContext.getResources().getColor(R.color.ptd_light_grey), PorterDuff.Mode.SRC_IN);
        }
        // A quarter of the bubble width on each side, e.g. 123 px for a 494 px bubble, shrinks the
        // icon toward the centre.
        Integer size = (int) (this.defaultBubbleWidth * 0.25);
        videoIconOverlay.setPadding(size,size,size,size);
    }

    public void calculateDefaultBubbleSize() {
        // Uses the whole screen width in pixels minus 32 raw pixels. Example: 1080 px with a 60 px
        // margin gives (1048 - 60) / 2 = 494 wide and (494 / 4) * 3 = 123 * 3 = 369 high, the
        // division by 4 truncating first.
        Integer containerWidth = Resources.getSystem().getDisplayMetrics().widthPixels - 16 * 2;
        Integer defaultMargin = (int) mContext.getResources().getDimension(R.dimen.im_no_avatar_message_bubble_margin);
        this.defaultBubbleWidth = (containerWidth - defaultMargin) / 2;
        this.defaultBubbleHeight = (this.defaultBubbleWidth / 4) *  3;
    }

    private void setBubbleHeight() {
        ViewGroup.LayoutParams layoutParams = videoThumbView.getLayoutParams();
        // Only the height is fixed; the width comes from the layout.
        layoutParams.height = this.defaultBubbleHeight;
        videoThumbView.setLayoutParams(layoutParams);
    }
}
