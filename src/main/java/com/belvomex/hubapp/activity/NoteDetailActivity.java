/*
 * Shows one post of the current group, looked up by mItemId: its text, the creator's avatar and an
 * optional photo that opens full size on API 16 and later. The options menu adds delete only for
 * the post's creator or the group's creator. Deleting asks for confirmation, then removes the post
 * through the current Group and closes the screen. The injected Session supplies both the group
 * and the signed-in user.
 */
package com.belvomex.hubapp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.volley.toolbox.NetworkImageView;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Group;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.group.Post;
import com.belvomex.hubapp.widget.RoundedCornersImageView;

import javax.inject.Inject;

public class NoteDetailActivity extends BaseDetailActivity {
	//--------------=============== Dependencies ===============--------------
    @Inject Session mSession;

	//--------------=============== Fields ===============--------------
	Context mContext;
	
	//--------------=============== View methods ===============--------------
	@Override
	protected View getItemView() {
	    // Kept so the photo click listener below can build its Intent with this activity as
	    // context.
	    mContext = this;
		
		// Populate Post item view
		Post post = mSession.getCurrentGroup().getPost(mItemId);

		// Inflate Layout
		View view = LayoutInflater.from(this)
				.inflate(R.layout.note_detail, null);
		// A post missing from the group, such as one already deleted, closes the screen; the
		// inflated layout is still returned unfilled, so the method never returns null.
		if (post == null) {
			finish();
			return view;
		}

		// Format the post's text (title plus any description) and populate the list item.
		StringBuilder sb = new StringBuilder(post.getTitle());
		// The body goes on its own line only when non-empty: title "Lunch" with body "At noon"
		// gives "Lunch\nAt noon", while an empty body leaves just "Lunch".
		if (!TextUtils.isEmpty(post.getBody())) {
			sb.append("\n");
			sb.append(post.getBody());
		}
		final TextView text = (TextView) view.findViewById(R.id.text);
		text.setText(sb.toString());

		// Populate the sender avatar circle.
		RoundedCornersImageView avatarImageView = (RoundedCornersImageView) view.findViewById(R.id.avatar);

		GroupMember creator = mSession.getCurrentGroup().getGroupMember(post.createdBy);
		String avatarImageUrl = creator.avatarUrl;

		// Shown while the avatar URL loads or when the URL is empty.
		avatarImageView.setDefaultImageResId(R.drawable.ic_contact_picture);
		avatarImageView.setImageUrl(avatarImageUrl, mImageLoader);
		
		// Populate the post's image, if any.
		final NetworkImageView postImageView = (NetworkImageView) view.findViewById(R.id.post_image);

		// Without a photo URL the image view keeps its layout visibility and gets no click
		// listener.
		if (!TextUtils.isEmpty(post.photoUrl)) {
			postImageView.setImageUrl(post.photoUrl, mImageLoader);
			postImageView.setVisibility(View.VISIBLE);
			
			// Show full image if user taps on photo (API 16 and up).
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				postImageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, NoteImageView.class);
						intent.putExtra("com.belvomex.hub.item.Id", mItemId);
						startActivity(intent);
					}
				});
				
			}
		}
		
		return view;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Let the base class populate the menu first.
		boolean result = super.onCreateOptionsMenu(menu);
		
		// Add the delete option for the post's creator or the group's creator.
		Group group = mSession.getCurrentGroup();
		Post post = group.getPost(mItemId);
		User user = mSession.getUser();
		
		 // If either is null no delete item is added and the base class result is returned
		 // unchanged.
		 if (post != null && user != null) {
			 if (user.getId().equals(post.createdBy) || user.getId().equals(group.getCreatedBy())) {
				 getSupportMenuInflater().inflate(R.menu.delete_item, menu);
				 result = true;
			 }
		 }

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Delete returns true at once; the post is removed only when the user confirms, and
		// pressing no or canceling leaves it untouched.
		boolean ret = true;

		// add handling for delete item
		if (item.getItemId() == R.id.menu_delete) {
			// Display a confirmation dialog box
			new AlertDialog.Builder(this).setCancelable(true)
					.setTitle(R.string.title_delete_post)
					.setMessage(R.string.message_delete_post)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mSession.getCurrentGroup().deletePost(mItemId);
									// Closes the detail screen because the post it shows no longer
									// exists.
									NoteDetailActivity.this.finish();
								}
							})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Do nothing
								}
							}).show();
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
}
