package com.branorix.bubblefication;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.branorix.bubblefication.Adapters.ApplicationAdapter;
import com.branorix.bubblefication.Data.AppDb;
import com.branorix.bubblefication.Data.AppInfo;

import java.util.HashMap;

/**
 * Lets the user choose the apps whose notifications become bubbles.
 */
public class AppsActivity extends Activity {

    private ApplicationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps);

        HashMap<String, AppInfo> enabledApps = AppDb.getInstance(this).getEnabledApps();
        HashMap<String, AppInfo> userApps = new HashMap<>();
        HashMap<String, AppInfo> systemApps = new HashMap<>();
        PackageManager packageManager = getPackageManager();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            AppInfo appInfo = new AppInfo();
            appInfo.AppName = packageManager.getApplicationLabel(info).toString();
            appInfo.DisplayAppPackage = info.packageName;
            appInfo.AppIcon = info.icon;
            appInfo.Checked = enabledApps.containsKey(info.packageName);
            ((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ? systemApps : userApps).put(info.packageName, appInfo);
        }
        HashMap<String, HashMap<String, AppInfo>> appInfoList = new HashMap<>();
        appInfoList.put(Constants.KEY_USER_APPS, userApps);
        appInfoList.put(Constants.KEY_SYSTEM_APPS, systemApps);
        adapter = new ApplicationAdapter(this, getLayoutInflater(), appInfoList);

        ListView appList = (ListView) findViewById(R.id.app_list);
        appList.setAdapter(adapter);
        appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInfo appInfo = (adapter.isViewSystemApps() ? adapter.getSystemAppInfoList() : adapter.getUserAppInfoList()).get(position);
                appInfo.Checked = !appInfo.Checked;
                if (appInfo.Checked)
                    AppDb.getInstance(AppsActivity.this).insertEnabledApp(appInfo);
                else
                    AppDb.getInstance(AppsActivity.this).deleteEnabledApp(appInfo);
                AppDb.getInstance(AppsActivity.this).updateEnabledAppListeners();
                adapter.notifyDataSetChanged();
            }
        });

        ((EditText) findViewById(R.id.app_search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty query leaves the filtered list as it is, so clearing resets it.
                if (s.length() == 0)
                    adapter.resetAppInfoLists();
                else
                    adapter.getItemFilter().filter(s);
            }
        });

        ((Switch) findViewById(R.id.system_apps)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                adapter.setViewSystemApps(isChecked);
                adapter.resetAppInfoLists();
            }
        });
    }
}
