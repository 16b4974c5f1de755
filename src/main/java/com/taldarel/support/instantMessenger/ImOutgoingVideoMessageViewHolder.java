/*
 * Draws a sent video message: as in the incoming holder, the constructor sizes the bubble from the
 * screen width and rounds the thumbnail and overlays, and each bind shows a loading overlay while
 * the video URL is "NOTSET" or a thumbnail under a tinted icon once it is set. There is no sender
 * label; instead, once the counterparty has seen the message, the time text is prefixed with a red
 * check mark.
 */
package com.taldarel.support.instantMessenger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldarel.PTDApplicationClass;
import com.taldarel.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.utils.RoundedImageView;

public class ImOutgoingVideoMessageViewHolder extends MessageHolders.BaseOutcomingMessageViewHolder<ImMessage> {

    View itemView;
    Context mContext;
    TextView videoLoadingOverlay; // Displayed when video is being uploaded
    ImRoundedImageView videoThumbView;
    ImRoundedImageView videoIconOverlay;
    ImRoundedImageView videoIconOverlayBackground;
    Integer defaultBubbleWidth;
    Integer defaultBubbleHeight;

    public ImOutgoingVideoMessageViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        mContext = itemView.getContext();

        // Assign WIDGETS
        videoLoadingOverlay = itemView.findViewById(R.id.videoLoadingOverlay);
        videoThumbView = itemView.findViewById(R.id.videoThumb);
        videoIconOverlay = itemView.findViewById(R.id.videoIconOverlay);
        videoIconOverlayBackground = itemView.findViewById(R.id.videoIconOverlayBackground);

        roundCorners(videoThumbView);
        roundCorners(videoIconOverlayBackground);
        roundCorners(videoIconOverlay);
        calculateDefaultBubbleSize();
        // Must follow calculateDefaultBubbleSize, which sets the height read here; a null height
        // would throw on unboxing.
        setBubbleHeight();
    }

    @Override
    public void onBind(ImMessage message) {
        super.onBind(message);

        // getTimeWithCheck reads the time text that super.onBind has just set, so it must come
        // after that call; unseen messages keep the plain time.
        if (message.getSeenByCounterparty()) {
            time.setText(getTimeWithCheck());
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
            Bitmap b = ThumbnailUtils.createVideoThumbnail(message.getVideoMediaUrl(), MediaStore.Images.Thumbnails.MINI_KIND   );
            b = ImHelper.getThumbOnBlackForBubble(b, this.defaultBubbleWidth, this.defaultBubbleHeight);
            videoThumbView.setImageBitmap(b);

        }
    }

    public Spanned getTimeWithCheck() {
        // getColor returns an ARGB int; dropping the first two hex digits removes the alpha, e.g.
        // ffd32f2f becomes #d32f2f.
        String colorHex = "#" + Integer.toHexString(PTDApplicationClass.getApplicationResources().getColor(R.color.ptd_red)).substring(2);
        // Puts a coloured check mark and a tab entity inside a pre block in front of the current
        // time text.
        Spanned spannedText = Html.fromHtml("<font color=\""+colorHex+"\">  &#10003;</font>"+"<pre>&#9;</pre>"+time.getText());
        return spannedText;
    }

    public void roundCorners(RoundedImageView view) {
        if (view != null && view instanceof RoundedImageView) {
            // The third corner argument is 0, mirroring the incoming holder, which zeroes its last
            // corner.
            view.setCorners(R.dimen.message_bubble_corners_radius,
                    R.dimen.message_bubble_corners_radius, 0,
                    R.dimen.message_bubble_corners_radius);
        }
    }

    public void setUpVideoIcon() {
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
        // Same sizing as the incoming holder: a 1080 px screen with a 60 px margin gives a 494 by
        // 369 px bubble, integer division truncating.
        Integer containerWidth = Resources.getSystem().getDisplayMetrics().widthPixels - 16 * 2;
        Integer defaultMargin = (int) mContext.getResources().getDimension(R.dimen.im_no_avatar_message_bubble_margin);
        this.defaultBubbleWidth = (containerWidth - defaultMargin) / 2;
        this.defaultBubbleHeight = (this.defaultBubbleWidth / 4) *  3;
    }

    private void setBubbleHeight() {
        ViewGroup.LayoutParams layoutParams = videoThumbView.getLayoutParams();
        layoutParams.height = this.defaultBubbleHeight;
        videoThumbView.setLayoutParams(layoutParams);
    }
}
