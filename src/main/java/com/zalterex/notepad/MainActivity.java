package com.zalterex.notepad;

import android.os.Bundle;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;

/**
 * The start: the toolbar as the support action bar, R.id.container for the screens, the drawer
 * with the navigation menu, and the FAB.
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        fab = findViewById(R.id.fab_main);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        // onCreate: notes
        // onCreate: editor
        // onCreate: checklist
        // onCreate: reminders
        // onCreate: photos
        // onCreate: calendar
        // onCreate: widgets
        // onCreate: settings
        // onCreate: sync and billing
    }

    // members: notes

    // members: editor

    // members: checklist

    // members: reminders

    // members: photos

    // members: calendar

    // members: widgets

    // members: settings

    // members: sync and billing
}
