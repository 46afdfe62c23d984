/*
 * Shows a list of Notification.Action entries as rows that hold only each action's title, and
 * reuses recycled row views through a ViewHolder stored as the view's tag.
 */
package com.branorix.bubblefication.Adapters;

import android.app.Notification;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.branorix.bubblefication.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class ActionAdapter extends ArrayAdapter<Notification.Action> implements Filterable {

    private Context context;
    private LayoutInflater inflater;
    private List<Notification.Action> actions;
    private SimpleDateFormat sdf;
    private int iconSize;
    private Resources resources;

    public ActionAdapter(Context context, LayoutInflater inflater, List<Notification.Action> actions) {
        super(context, 0, actions);

        this.context = context.getApplicationContext();
        this.inflater = inflater;
        this.actions = actions;

        this.resources = context.getResources();

        this.iconSize = (int) context.getResources().getDimension(R.dimen.bubble_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;

        // A new row is inflated only when no recycled view arrives, and the ViewHolder is stored
        // as its tag, so each row view runs findViewById only once.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.action_row_layout, null);

            mViewHolder = new ViewHolder();

            mViewHolder.actionName = (TextView) convertView.findViewById(R.id.action_name);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        // Reads the list object given to the constructor, the same one passed to the super class,
        // so changes made to it show after notifyDataSetChanged.
        Notification.Action entry = this.actions.get(position);

        mViewHolder.actionName.setText(entry.title);

        return convertView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count comes from the same list getView reads, so every position getView receives is
        // within that list's bounds.
        return this.actions.size();
    }

    private static class ViewHolder {
        public TextView actionName;
    }
}
