package com.mivorio.dev455392.app1026522;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the pages named in activity_000_classes by their titles and opens the one picked.
 */
public class LauncherActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            try {
                // The class is resolved inside this package, so an entry "Custompage925590" means
                // <package>.Custompage925590.
                titles[i] = getPackageManager().getActivityInfo(
                        new ComponentName(this, getPackageName() + "." + classNames[i]), 0)
                        .loadLabel(getPackageManager()).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // An entry that is not declared in the manifest still gets a row, titled with its
                // raw name.
                titles[i] = classNames[i];
            }
        }
        ListView pages = new ListView(this);
        pages.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        pages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions match array indexes because titles was built in the same order.
                startActivity(new Intent().setClassName(LauncherActivity.this,
                        getPackageName() + "." + classNames[position]));
            }
        });
        setContentView(pages);
        ((MivorioApplication) getApplication()).askConsentOnFirstStart(this);
    }
}
