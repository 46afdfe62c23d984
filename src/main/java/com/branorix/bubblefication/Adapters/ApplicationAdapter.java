/*
 * Lists installed apps in two alphabetical groups, user and system, and shows one group at a time
 * as rows with name, package, cached icon and checked state. The constructor copies both groups
 * out of the map, sorts them by AppName, and keeps a second copy of each as the unfiltered source.
 * ItemFilter searches the source copy of the shown group and replaces the shown list with the
 * matches, and resetAppInfoLists restores both shown lists from their sources. The viewSystemApps
 * flag is read on every getView, getCount and filter call, so switching it changes which list each
 * later call uses.
 */
package com.branorix.bubblefication.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.branorix.bubblefication.App;
import com.branorix.bubblefication.Constants;
import com.branorix.bubblefication.Data.AppInfo;
import com.branorix.bubblefication.Data.LruBitmapCache;
import com.branorix.bubblefication.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class ApplicationAdapter extends ArrayAdapter<AppInfo> implements Filterable {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Starts false, so the user group is shown first.
     */
    private boolean viewSystemApps;
    private List<AppInfo> userAppInfoList;
    /**
     * Sorted copies made once in the constructor; filtering only reads them, so each search starts
     * from the full group. The AppInfo objects are shared with the shown lists, so a change to an
     * entry's Checked shows in both.
     */
    private List<AppInfo> originalUserAppInfoList;
    private List<AppInfo> systemAppInfoList;
    private List<AppInfo> originalSystemAppInfoList;

    private ItemFilter itemFilter;

    private int iconSize;

    public ApplicationAdapter(Context context, LayoutInflater inflater, HashMap<String, HashMap<String, AppInfo>> appInfoList) {
        // The map must hold both KEY_USER_APPS and KEY_SYSTEM_APPS, since a missing key makes get
        // return null and values() throw. The super class gets its own copy, while getCount and
        // getView read the fields below.
        super(context, 0, new ArrayList<>(appInfoList.get(Constants.KEY_USER_APPS).values()));

        this.inflater = inflater;
        this.context = context.getApplicationContext();
        this.userAppInfoList = new ArrayList<>(appInfoList.get(Constants.KEY_USER_APPS).values());
        this.systemAppInfoList = new ArrayList<>(appInfoList.get(Constants.KEY_SYSTEM_APPS).values());
        // String.compareTo is case-sensitive, so upper-case names sort before lower-case ones; for
        // example "Zebra" comes before "alpha".
        Collections.sort(userAppInfoList, new Comparator<AppInfo>() {

            @Override
            public int compare(AppInfo object1, AppInfo object2) {
                return object1.AppName.compareTo(object2.AppName);
            }
        });
        Collections.sort(systemAppInfoList, new Comparator<AppInfo>() {

            @Override
            public int compare(AppInfo object1, AppInfo object2) {
                return object1.AppName.compareTo(object2.AppName);
            }
        });
        this.originalUserAppInfoList = new ArrayList<>(this.userAppInfoList);
        this.originalSystemAppInfoList = new ArrayList<>(this.systemAppInfoList);
        this.viewSystemApps = false;

        this.itemFilter = new ItemFilter();
        this.iconSize = (int) context.getResources().getDimension(R.dimen.bubble_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder mViewHolder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.app_row_layout, null);

            mViewHolder = new ViewHolder();

            mViewHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
            mViewHolder.packageName = (TextView) convertView.findViewById(R.id.app_package);
            mViewHolder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
            mViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.app_checkbox);

            convertView.setTag(mViewHolder);
        } else {
            mViewHolder = (ViewHolder) convertView.getTag();
        }

        AppInfo appInfo;
        if (this.viewSystemApps) {
            appInfo = this.systemAppInfoList.get(position);
        } else {
            appInfo = this.userAppInfoList.get(position);
        }

        mViewHolder.appName.setText(appInfo.AppName);
        mViewHolder.packageName.setText(appInfo.DisplayAppPackage);

        // Hands the icon id and package to the shared LruBitmapCache, with the bubble_size
        // dimension as both width and height.
        LruBitmapCache.getInstance(App.getAppContext()).displayImage(mViewHolder.icon, appInfo.AppIcon, appInfo.DisplayAppPackage, this.iconSize, this.iconSize);

        // Set on every bind so a recycled row never keeps the previous app's checkbox state.
        mViewHolder.checkBox.setChecked(appInfo.Checked);

        return convertView;
    }

    @Override
    public int getCount() {
        return this.viewSystemApps ? this.systemAppInfoList.size() : this.userAppInfoList.size();
    }

    /**
     * Returns the live list, not a copy, so edits a caller makes to it change the rows shown.
     */
    public List<AppInfo> getUserAppInfoList() {
        return this.userAppInfoList;
    }

    public List<AppInfo> getSystemAppInfoList() {
        return this.systemAppInfoList;
    }

    /**
     * Clears and refills in place instead of swapping the reference, so lists already handed out
     * by the getters stay the live ones.
     */
    private void setUserAppInfoList(List<AppInfo> appInfoList) {
        this.userAppInfoList.clear();
        this.userAppInfoList.addAll(appInfoList);
        notifyDataSetChanged();
    }

    private void setSystemAppInfoList(List<AppInfo> appInfoList) {
        this.systemAppInfoList.clear();
        this.systemAppInfoList.addAll(appInfoList);
        notifyDataSetChanged();
    }

    public boolean isViewSystemApps() {
        return viewSystemApps;
    }

    /**
     * Only stores the flag; rows switch to the other group when notifyDataSetChanged next runs, as
     * the private setters do.
     */
    public void setViewSystemApps(boolean viewSystemApps) {
        this.viewSystemApps = viewSystemApps;
    }

    public Filter getItemFilter() {
        return itemFilter;
    }

    /**
     * Undoes a filter, so each shown list again holds every entry of its source in sorted order.
     */
    public void resetAppInfoLists() {
        setUserAppInfoList(this.originalUserAppInfoList);
        setSystemAppInfoList(this.originalSystemAppInfoList);
    }

    private static class ViewHolder {
        public TextView appName;
        public CheckBox checkBox;
        public TextView packageName;
        public ImageView icon;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // An empty query skips the search and leaves results.values null, which publishResults
            // ignores, so the shown list stays as it was.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            if (!filterString.equals("")) {
                AppInfo filterableAppInfo;
                // The length is taken from the source list of the group shown when filtering
                // starts.
                final int count = viewSystemApps ? originalSystemAppInfoList.size() : originalUserAppInfoList.size();

                final List<AppInfo> nlist = new ArrayList<>();

                for (int i = 0; i < count; i++) {

                    if (viewSystemApps)
                        filterableAppInfo = originalSystemAppInfoList.get(i);
                    else
                        filterableAppInfo = originalUserAppInfoList.get(i);

                    // AppName is lowercased before matching, but DisplayAppPackage is matched as
                    // stored. So "Mail" matches the query "MAI", while a package matches only if
                    // its stored form contains the lowercased query.
                    if (filterableAppInfo.AppName.toLowerCase().contains(filterString)
                            || filterableAppInfo.DisplayAppPackage.contains(filterString)) {
                        nlist.add(filterableAppInfo);
                    }
                }

                results.values = nlist;
                results.count = nlist.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Android's Filter runs performFiltering on a worker thread and publishResults on the
            // UI thread, so the list changes and notifications here happen on the UI thread.
            if (results.values != null) {
                if (viewSystemApps)
                    setSystemAppInfoList((ArrayList<AppInfo>)results.values);
                else
                    setUserAppInfoList((ArrayList<AppInfo>)results.values);
            }
        }
    }
}
