package com.belvomex.hubapp.app.main;

import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.belvomex.hubapp.R;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.auth.User;
import com.belvomex.hubapp.group.FeedCard;
import com.belvomex.hubapp.group.GroupMember;
import com.belvomex.hubapp.widget.RoundedCornersImageView;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The feed's cards: who did what to which item, its text, a post's photo and the latest comments.
 * Tapping one's own avatar asks the listener for an avatar change.
 */
public class FeedAdapter extends BaseAdapter {

    public interface Listener {
        void onAvatarChangeRequested();
    }

    private final Resources mResources;
    private final Session mSession;
    private final ImageLoader mImageLoader;
    private final Listener mListener;
    private List<FeedCard> mCards = Collections.emptyList();
    private final Map<String, GroupMember> mMembers = new HashMap<String, GroupMember>();

    public FeedAdapter(Resources resources, Session session, ImageLoader imageLoader, Listener listener) {
        mResources = resources;
        mSession = session;
        mImageLoader = imageLoader;
        mListener = listener;
    }

    public void setCards(List<FeedCard> cards) {
        mCards = cards;
        notifyDataSetChanged();
    }

    public void setGroupMembers(List<GroupMember> members) {
        mMembers.clear();
        for (GroupMember member : members) {
            mMembers.put(member.id, member);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCards.size();
    }

    @Override
    public FeedCard getItem(int position) {
        return mCards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_feed_card, parent, false);
        }
        FeedCard card = getItem(position);

        User user = mSession.getUser();
        final boolean mine = user != null && TextUtils.equals(user.getId(), card.actorId);
        GroupMember actor = mMembers.get(card.actorId);
        String avatarUrl = actor != null ? actor.avatarUrl : null;
        if (mine && !TextUtils.isEmpty(user.getAvatarUrl())) {
            avatarUrl = user.getAvatarUrl();
        }

        RoundedCornersImageView avatar = (RoundedCornersImageView) convertView.findViewById(R.id.avatar);
        avatar.setDefaultImageResId(R.drawable.ic_contact_picture);
        avatar.setImageUrl(avatarUrl, mImageLoader);
        avatar.setOnClickListener(mine ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onAvatarChangeRequested();
            }
        } : null);
        avatar.setClickable(mine);

        ((TextView) convertView.findViewById(R.id.headline)).setText(getHeadline(card, nameOf(actor)));
        setText(convertView, R.id.timestamp, card.timestamp);
        setText(convertView, R.id.title, card.title);
        setText(convertView, R.id.description, card.description);

        NetworkImageView image = (NetworkImageView) convertView.findViewById(R.id.image);
        image.setImageUrl(card.imageUrl, mImageLoader);
        image.setVisibility(TextUtils.isEmpty(card.imageUrl) ? View.GONE : View.VISIBLE);

        StringBuilder comments = new StringBuilder();
        if (card.comments != null) {
            for (FeedCard.Comment comment : card.comments) {
                if (comments.length() > 0) {
                    comments.append('\n');
                }
                String name = nameOf(mMembers.get(comment.userId));
                comments.append(comment.isImage
                        ? mResources.getString(R.string.feed_comment_photo, name)
                        : mResources.getString(R.string.feed_comment_format, name, comment.message));
            }
        }
        setText(convertView, R.id.comments, comments.toString());

        return convertView;
    }

    private String nameOf(GroupMember member) {
        return member != null && !TextUtils.isEmpty(member.fullName)
                ? member.getFirstName()
                : mResources.getString(R.string.feed_someone);
    }

    private String getHeadline(FeedCard card, String name) {
        int typeName;
        if ("Note".equals(card.type)) {
            typeName = R.string.feed_type_note;
        } else if ("Event".equals(card.type)) {
            typeName = R.string.feed_type_event;
        } else if ("Task".equals(card.type)) {
            typeName = R.string.feed_type_task;
        } else {
            typeName = R.string.feed_type_task_list;
        }

        int format;
        if ("DISCUSSED".equals(card.action)) {
            format = R.string.feed_action_discussed;
        } else if ("UPDATED".equals(card.action)) {
            format = R.string.feed_action_updated;
        } else if ("DELETED".equals(card.action)) {
            format = R.string.feed_action_deleted;
        } else if ("CREATED_TASKS".equals(card.action)) {
            format = R.string.feed_action_created_tasks;
        } else if ("COMPLETED_TASKS".equals(card.action)) {
            format = R.string.feed_action_completed_tasks;
        } else {
            format = R.string.feed_action_created;
        }
        return mResources.getString(format, name, mResources.getString(typeName));
    }

    private static void setText(View row, int id, String text) {
        TextView view = (TextView) row.findViewById(id);
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
