/*
 * Builds its menu at runtime from the package's own manifest. onCreate scans the declared
 * activities and keeps those whose parent activity is this class. It fills two lists in step: the
 * class names in screens, and their labels for the list view. A tap uses the row's position to
 * pick the class name from screens and starts that activity by name.
 */
package com.valmelia.wsfdffghhfff;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: lists the screens declared in the manifest with this activity as their parent,
 * each by its title, and opens the one tapped.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Kept in the same order as the titles shown, so a row's position is also an index here.
     */
    private final List<String> screens = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<CharSequence> titles = new ArrayList<>();
        try {
            PackageManager pm = getPackageManager();
            for (ActivityInfo info : pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (getClass().getName().equals(info.parentActivityName)) {
                    screens.add(info.name);
                    titles.add(info.loadLabel(pm));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Our own package name should always resolve, so a failure here stops creation
            // outright.
            throw new IllegalStateException(e);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, screens.get(position)));
    }
}
