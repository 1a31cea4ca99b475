/*
 * Renders a group's comment thread as chat bubbles in a list, using two row layouts: one for plain
 * text comments and one for comments whose MIME type is an image type. getView picks the layout
 * through getItemViewType. Each row builder reuses recycled rows through a holder kept in the view
 * tag, clears stale images, then fills in the timestamp, the text or image, the bubble side and
 * the avatar. A timestamp header appears only when a comment is more than TIMESTAMP_DELTA minutes
 * after the one before it, and showTimestamp can turn headers off. The sender is looked up in the
 * session's current group and compared with the current account name to choose a right-side (own)
 * or left-side bubble.
 */
package com.belvomex.hubapp.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.belvomex.hubapp.HubApplication;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.activity.CommentImageView;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.group.Comment;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.helper.TextHelper;
import com.belvomex.hubapp.widget.RoundedCornersImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class CommentsAdapter extends ArrayAdapterCompat<Comment> {
	private static final String TAG = "CommentsAdapter";
	/**
	 * The timestamp shows between comments 30 minutes apart
	 */
	private static final int TIMESTAMP_DELTA = 30;

	/**
	 * Values returned by getItemViewType; they must stay between 0 and getViewTypeCount() - 1 so
	 * the list recycles each row only into a row of the same layout.
	 */
	private static final int VIEW_TYPE_COMMENT = 0;
	private static final int VIEW_TYPE_IMAGE_COMMENT = 1;

	HubApplication mApp;
	Context mContext;
	ImageLoader mImageLoader;
	/**
	 * When false, both row builders hide the timestamp header on every row, whatever the spacing
	 * between comments.
	 */
	boolean mShowTimestamp = true;
	private final Session mSession;

	public CommentsAdapter(Context context, int resource, Session session, ImageLoader imageLoader) {
		// R.id.text is passed as the text field inside the resource layout, which is the layout
		// used for plain text comments.
		super(context, resource, R.id.text);
		mApp = (HubApplication) context.getApplicationContext();
		mContext = context;
		mSession = session;
		mImageLoader = imageLoader;
	}

	public void showTimestamp(boolean showTimestamp) {
		this.mShowTimestamp = showTimestamp;
	}

	@Override
	public int getViewTypeCount() {
		// Two layouts, matching the two values getItemViewType can return.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Comment comment = getItem(position);
		// A comment is an image comment only when its MIME type is non-empty and starts with
		// "image/". For example, "image/png" gives the image row, while "text/plain", an empty
		// string or null gives the text row.
		boolean isImage = !TextUtils.isEmpty(comment.getMimeType())
				&& comment.getMimeType().startsWith("image/");
		return isImage ? VIEW_TYPE_IMAGE_COMMENT : VIEW_TYPE_COMMENT;
	}

	@Override
	public View getView(int pos, View converView, ViewGroup parent) {
		// Image comments use their own layout and holder. Everything below serves only text rows,
		// whose recycled views carry a ViewHolder tag because the list recycles within one view
		// type.
		if (getItemViewType(pos) == VIEW_TYPE_IMAGE_COMMENT) {
			return getCommentView(pos, converView, parent);
		}

		ViewHolder viewHolder;
		if (converView == null) {
			// New rows come from the superclass using the constructor's layout resource. Their
			// children are cached in a ViewHolder so later recycles skip findViewById.
			converView = super.getView(pos, converView, parent);
			viewHolder = new ViewHolder();

			viewHolder.row = (RelativeLayout) converView.findViewById(R.id.row);
			viewHolder.left = (RoundedCornersImageView) converView
					.findViewById(R.id.left);
			viewHolder.right = (RoundedCornersImageView) converView
					.findViewById(R.id.right);
			viewHolder.text = (TextView) converView.findViewById(R.id.text);
			viewHolder.timestamp = (TextView) converView.findViewById(R.id.timestamp);
			viewHolder.checkbox = (CheckBox) converView.findViewById(android.R.id.checkbox);

			converView.setTag(viewHolder);
		} else {
			// On recycling, the avatars, text and timestamp are cleared so nothing from the
			// previous item shows while the new content and avatar load.
			viewHolder = (ViewHolder) converView.getTag();

			// Clear out recycled views
			viewHolder.left.setImageUrl(null, mImageLoader);
			viewHolder.right.setImageUrl(null, mImageLoader);
			viewHolder.text.setText(null);
			viewHolder.timestamp.setText(null);
		}
		Comment comment = getItem(pos);
		// The previous item decides whether this row starts a new time block. The first row has
		// none, so it always gets a header when timestamps are on.
		Comment lastComment = pos == 0 ? null : getItem(pos - 1);


		if (mShowTimestamp) {
			// A previous comment without a creation time leaves lastCal null, which forces the
			// header to show.
			Calendar lastCal = null;
			if (lastComment != null && lastComment.getCreatedAt() != null) {
				lastCal = Calendar.getInstance();
				lastCal.setTime(lastComment.getCreatedAt());
			}

			// A comment with no creation time is treated as created now, since a fresh Calendar
			// holds the current time.
			Calendar cal = Calendar.getInstance();
			if (comment.getCreatedAt() != null) {
				cal.setTime(comment.getCreatedAt());
			}

			Calendar lastDisplayDate = (Calendar)cal.clone();
			lastDisplayDate.add(Calendar.MINUTE, -TIMESTAMP_DELTA);

			// The header shows when this comment's time minus 30 minutes is strictly after the
			// previous comment's time. For example, with the previous comment at 10:00 and this
			// one at 10:45, the check gives 10:15, later than 10:00, so the header shows; at 10:20
			// it gives 9:50 and the header is hidden.
			if (mShowTimestamp
					&& (lastCal == null || lastDisplayDate.getTimeInMillis() > lastCal
							.getTimeInMillis())) {
				// Formats the time as month abbreviation, day and year, then 12-hour time with an
				// AM/PM marker, in the device's default locale.
				SimpleDateFormat s = new SimpleDateFormat(
						"MMM dd, yyyy hh:mm aa");
				viewHolder.timestamp.setText(s.format(cal.getTime()));
				viewHolder.timestamp.setVisibility(View.VISIBLE);
			} else {
				viewHolder.timestamp.setVisibility(View.GONE);
			}
		} else {
			viewHolder.timestamp.setVisibility(View.GONE);
		}

		// If the member lookup or comparison throws IllegalStateException, the error is logged and
		// the row is returned without its sender-dependent text, bubble and avatar being set in
		// this pass.
		try {
			GroupMember member = mSession.getCurrentGroup()
					.getGroupMember(comment.getCreatedBy());

			// A comment is the current user's own when the member id equals the current account's
			// name. That one flag drives the text format, bubble drawable, row gravity and avatar
			// slot.
			boolean currentUserComment = member.id.equals(mApp.getCurrentUserAccount().name);
			if (!currentUserComment) {
				String name = member.getFirstName();
				// Other people's comments are prefixed with the sender's first name in bold. The
				// comment body goes through TextHelper.escapeHtml before the whole string is
				// parsed by Html.fromHtml.
				String escapedHtml = "<b>" + name + ":</b> " + TextHelper.escapeHtml(comment.getText());
				viewHolder.text.setText(Html.fromHtml(escapedHtml));
			} else {
				viewHolder.text
						.setText(comment.getText());
			}

			// Background bubble
			viewHolder.text
					.setBackgroundResource(currentUserComment ? R.drawable.comment_right
							: R.drawable.comment_left);

			// Row alignment
			viewHolder.row.setGravity(currentUserComment ? Gravity.RIGHT
					: Gravity.LEFT);

			// Show left or right image
			RoundedCornersImageView image = currentUserComment ? viewHolder.right
					: viewHolder.left;

			// Only one avatar slot is visible, left for others and right for the current user,
			// matching the bubble side.
			if (!currentUserComment) {
				viewHolder.left.setVisibility(View.VISIBLE);
				viewHolder.right.setVisibility(View.GONE);
			} else {
				viewHolder.right.setVisibility(View.VISIBLE);
				viewHolder.left.setVisibility(View.GONE);
			}

			// Load the profile image
			String avatarImage = member.avatarUrl;
			// The contact placeholder shows while the avatar loads and when the member has no
			// avatar URL.
			image.setDefaultImageResId(R.drawable.ic_contact_picture);
			image.setImageUrl(avatarImage, mImageLoader);
		} catch (IllegalStateException e) {
			Log.e("CommentsAdapter", e.getMessage());
		}

		return converView;
	}

	/**
	 * Builds an image comment row, using the comment text as the image URL. The sender's name
	 * appears above the image only for other members, and tapping the image opens
	 * CommentImageView. Timestamp, bubble and avatar handling follow the same rules as getView.
	 */
	private View getCommentView(int pos, View converView, ViewGroup parent) {
		ImageViewHolder viewHolder;

		if (converView == null) {
			// Image rows always inflate their own layout rather than the constructor's resource,
			// and keep their views in an ImageViewHolder.
			converView = LayoutInflater.from(getContext())
					.inflate(R.layout.list_item_image_comments_detail, parent, false);
			viewHolder = new ImageViewHolder();

			viewHolder.row = (RelativeLayout) converView.findViewById(R.id.row);
			viewHolder.left = (RoundedCornersImageView) converView
					.findViewById(R.id.left);
			viewHolder.right = (RoundedCornersImageView) converView
					.findViewById(R.id.right);
			viewHolder.timestamp = (TextView) converView.findViewById(R.id.timestamp);
			viewHolder.commentContainer = (ViewGroup) converView.findViewById(R.id.comment_container);
			viewHolder.authorName = (TextView) converView.findViewById(R.id.author_name);
			viewHolder.image = (NetworkImageView) converView.findViewById(R.id.image);

			converView.setTag(viewHolder);
		} else {
			// Recycled image rows clear both avatars, the timestamp, the author name and the
			// content image, so no picture from the previous comment remains.
			viewHolder = (ImageViewHolder) converView.getTag();

			// Clear out recycled views
			viewHolder.left.setImageUrl(null, mImageLoader);
			viewHolder.right.setImageUrl(null, mImageLoader);
			viewHolder.timestamp.setText(null);
			viewHolder.authorName.setText(null);
			viewHolder.image.setImageUrl(null, mImageLoader);
		}
		// Final so the click listener below reads the URL of this exact comment.
		final Comment comment = getItem(pos);
		Comment lastComment = pos == 0 ? null : getItem(pos - 1);


		if (mShowTimestamp) {
			Calendar lastCal = null;
			if (lastComment != null && lastComment.getCreatedAt() != null) {
				lastCal = Calendar.getInstance();
				lastCal.setTime(lastComment.getCreatedAt());
			}

			Calendar cal = Calendar.getInstance();
			if (comment.getCreatedAt() != null) {
				cal.setTime(comment.getCreatedAt());
			}

			Calendar lastDisplayDate = (Calendar)cal.clone();
			lastDisplayDate.add(Calendar.MINUTE, -TIMESTAMP_DELTA);

			// Same 30-minute rule as in getView.
			if (mShowTimestamp
					&& (lastCal == null || lastDisplayDate.getTimeInMillis() > lastCal
					.getTimeInMillis())) {
				SimpleDateFormat s = new SimpleDateFormat(
						"MMM dd, yyyy hh:mm aa");
				viewHolder.timestamp.setText(s.format(cal.getTime()));
				viewHolder.timestamp.setVisibility(View.VISIBLE);
			} else {
				viewHolder.timestamp.setVisibility(View.GONE);
			}
		} else {
			viewHolder.timestamp.setVisibility(View.GONE);
		}

		try {
			GroupMember member = mSession.getCurrentGroup()
					.getGroupMember(comment.getCreatedBy());

			boolean currentUserComment = member.id.equals(mApp.getCurrentUserAccount().name);
			// Own comments hide the author name; other members' comments show the first name in
			// bold above the image.
			if (!currentUserComment) {
				String name = member.getFirstName();
				String escapedHtml = "<b>" + name + ":</b>";
				viewHolder.authorName.setText(Html.fromHtml(escapedHtml));
				viewHolder.authorName.setVisibility(View.VISIBLE);
			} else {
				viewHolder.authorName.setVisibility(View.GONE);
			}
			viewHolder.image.setImageUrl(comment.getText(), mImageLoader);
			// A new listener is set on each bind, replacing the one left from the row's previous
			// comment.
			viewHolder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Launches CommentImageView with the comment's image URL under the "imageUrl"
					// extra; the activity must read that same key.
					Intent intent = new Intent(getContext(), CommentImageView.class);
					intent.putExtra("imageUrl", comment.getText());
					getContext().startActivity(intent);
				}
			});

			// Background bubble
			viewHolder.commentContainer
					.setBackgroundResource(currentUserComment ? R.drawable.comment_right
							: R.drawable.comment_left);

			// Row alignment
			viewHolder.row.setGravity(currentUserComment ? Gravity.RIGHT
					: Gravity.LEFT);

			// Show left or right image
			RoundedCornersImageView image = currentUserComment ? viewHolder.right
					: viewHolder.left;

			if (!currentUserComment) {
				viewHolder.left.setVisibility(View.VISIBLE);
				viewHolder.right.setVisibility(View.GONE);
			} else {
				viewHolder.right.setVisibility(View.VISIBLE);
				viewHolder.left.setVisibility(View.GONE);
			}

			// Load the profile image
			String avatarImage = member.avatarUrl;
			image.setDefaultImageResId(R.drawable.ic_contact_picture);
			image.setImageUrl(avatarImage, mImageLoader);
		} catch (IllegalStateException e) {
			Log.e("CommentsAdapter", e.getMessage());
		}

		return converView;
	}

	/**
	 * Cached child views of a text comment row, stored as the row's tag.
	 */
	static class ViewHolder {
		RoundedCornersImageView left, right;
		TextView text;
		TextView timestamp;
		RelativeLayout row;
		CheckBox checkbox;
	}

	/**
	 * Cached child views of an image comment row, stored as the row's tag.
	 */
	private static class ImageViewHolder {
		RoundedCornersImageView left, right;
		TextView timestamp;
		RelativeLayout row;
		ViewGroup commentContainer;
		TextView authorName;
		NetworkImageView image;
	}
}
