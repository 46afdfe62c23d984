/*
 * Shows notification log entries as card rows with app name, header, title, shortened content,
 * formatted time and a coloured icon, and keeps at least one row by adding a placeholder when the
 * list is empty. Every change method here (refresh, appendLogs, removeLog and removeLogs) edits
 * the shared list in place and ends in the overridden notifyDataSetChanged, which adds the
 * placeholder. appendLogs drops that placeholder again before adding real logs, telling it apart
 * by its empty PackageName.
 */
package com.branorix.bubblefication.Adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.branorix.bubblefication.App;
import com.branorix.bubblefication.Constants;
import com.branorix.bubblefication.Data.AppDb;
import com.branorix.bubblefication.Data.LruBitmapCache;
import com.branorix.bubblefication.Data.NotificationLog;
import com.branorix.bubblefication.R;
import com.makeramen.roundedimageview.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class LogAdapter extends ArrayAdapter<NotificationLog> implements Filterable {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The same list object given to the super class and the constructor's caller, so every
     * in-place change here also changes the caller's list.
     */
    private List<NotificationLog> logs;
    private SimpleDateFormat sdf;
    private int iconSize;
    private Resources resources;

    public LogAdapter(Context context, LayoutInflater inflater, List<NotificationLog> logs) {
        super(context, 0, logs);

        this.context = context.getApplicationContext();
        this.inflater = inflater;
        this.logs = logs;

        // Built once with DATETIME_FORMAT in the configuration's locale, then reused for every
        // row.
        this.sdf = new SimpleDateFormat(Constants.DATETIME_FORMAT, context.getResources().getConfiguration().locale);
        this.resources = context.getResources();
        this.iconSize = (int) context.getResources().getDimension(R.dimen.bubble_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;

        if (convertView == null ) {
            convertView = inflater.inflate(R.layout.log_row_layout, null);

            mViewHolder = new ViewHolder();

            mViewHolder.appName = (TextView) convertView.findViewById(R.id.card_appName);
            mViewHolder.header = (TextView) convertView.findViewById(R.id.card_header);
            mViewHolder.title = (TextView) convertView.findViewById(R.id.card_title);
            mViewHolder.content = (TextView) convertView.findViewById(R.id.card_content);
            mViewHolder.datetime = (TextView) convertView.findViewById(R.id.card_time);
            mViewHolder.showmore = (TextView) convertView.findViewById(R.id.card_showmore);
            mViewHolder.icon = (RoundedImageView) convertView.findViewById(R.id.card_icon);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        NotificationLog entry = this.logs.get(position);

        mViewHolder.appName.setText(entry.AppName);

        // An empty field hides its view, and each non-empty branch sets VISIBLE again because a
        // recycled row may still be GONE from an earlier entry.
        if (entry.Header.equals(""))
            mViewHolder.header.setVisibility(View.GONE);
        else {
            mViewHolder.header.setVisibility(View.VISIBLE);
            mViewHolder.header.setText(entry.Header);
        }

        if (entry.Title.equals(""))
            mViewHolder.title.setVisibility(View.GONE);
        else {
            mViewHolder.title.setVisibility(View.VISIBLE);
            mViewHolder.title.setText(entry.Title);
        }

        if (entry.Content.equals("")) {
            mViewHolder.content.setVisibility(View.GONE);
            mViewHolder.showmore.setVisibility(View.GONE);
        }
        else {
            // Content longer than 200 characters is cut to its first 200 with "..." added, and
            // "show more" appears. For example, 250 characters shows 203, while exactly 200 shows
            // in full with no marker.
            String customContent = entry.Content.substring(0, Math.min(entry.Content.length(), 200));

            if (entry.Content.length() > 200) {
                mViewHolder.showmore.setVisibility(View.VISIBLE);
                customContent += "...";
            }
            else {
                mViewHolder.showmore.setVisibility(View.GONE);
            }

            mViewHolder.content.setVisibility(View.VISIBLE);
            mViewHolder.content.setText(customContent);
        }

        // DateTime is passed to Date(long) as milliseconds since the epoch.
        mViewHolder.datetime.setText(this.sdf.format(new Date(entry.DateTime)));

        // A stored colour string goes through Color.parseColor, which throws
        // IllegalArgumentException on a string it can't read. A null or empty value falls back to
        // colorPrimary.
        if (entry.BackgroundColour != null && !entry.BackgroundColour.equals("")) {
            mViewHolder.icon.setBackgroundColor(Color.parseColor(entry.BackgroundColour));
        }
        else {
            mViewHolder.icon.setBackgroundColor(resources.getColor(R.color.colorPrimary));
        }

        LruBitmapCache.getInstance(App.getAppContext()).displayImage(mViewHolder.icon, entry.IconId, entry.PackageName, this.iconSize, this.iconSize);

        return convertView;
    }

    /**
     * Passing null only empties the list, and the notify call then adds the placeholder.
     */
    public void refresh(List<NotificationLog> logList) {
        this.logs.clear();
        if (logList != null) {
            this.logs.addAll(logList);
        }
        notifyDataSetChanged();
    }

    public void appendLogs(List<NotificationLog> listToAppend) {
        // A lone placeholder, the only entry without a package name, makes way for the logs.
        if (this.logs.size() == 1 && "".equals(this.logs.get(0).PackageName))
            this.logs.clear();
        this.logs.addAll(listToAppend);
        notifyDataSetChanged();
    }

    /**
     * Deletes the stored logs through AppDb first, then empties the list. refresh already notifies
     * and adds the placeholder, so the second notify finds one entry and adds nothing.
     */
    public void removeLogs() {
        AppDb.getInstance(context).deleteNotificationLogs();
        refresh(null);
        notifyDataSetChanged();
    }

    /**
     * Removes only the first entry with a matching Id. Removing the last real log empties the
     * list, so the notify below adds the placeholder.
     */
    public void removeLog(int logId) {
        for (Iterator<NotificationLog> iterator = logs.iterator(); iterator.hasNext();) {
            NotificationLog log = iterator.next();
            if (log.Id == logId) {
                iterator.remove();
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        // Show a placeholder entry when there are no logs
        if (this.logs.size() == 0) {
            // Empty Title and Content make getView hide those views, and the empty PackageName is
            // what appendLogs checks for.
            NotificationLog fakeLog = new NotificationLog();
            fakeLog.Header = context.getResources().getString(R.string.nothing_yet);
            fakeLog.Title = "";
            fakeLog.Content = "";
            fakeLog.DateTime = System.currentTimeMillis();
            fakeLog.PackageName = "";
            this.logs.add(fakeLog);
        }
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Right after any notifyDataSetChanged call this is at least 1, because of the
        // placeholder.
        return this.logs.size();
    }

    private static class ViewHolder {
        public TextView header;
        public TextView title;
        public TextView appName;
        public TextView content;
        public TextView datetime;
        public TextView showmore;
        public RoundedImageView icon;
    }
}
