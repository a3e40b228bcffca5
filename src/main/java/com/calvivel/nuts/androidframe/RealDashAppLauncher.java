/*
 * Shows a large dialog that lists the device's launchable apps in a grid and starts the one the
 * user taps. showApps can be called from any thread: it moves to the UI thread, posts again on the
 * decor view, and gives up if the activity is finishing or destroyed. It queries launcher
 * activities, sorts them by label, and drops entries with no activity info as well as those from
 * the host package. If nothing remains it shows a toast instead of a dialog. The one filtered list
 * backs both the grid adapter and the click handler, so a position in the grid names the same app
 * in both.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.PackageQueryFlags;

/**
 * Holds no state; every view, color and list is local to one showApps call and is captured by the
 * anonymous classes inside it.
 */
class RealDashAppLauncher
    {
        private static final String TAG = "RD-LAUNCHER";
        private static final boolean LOG = true;

        /**
         * The activity must stay valid until the posted work runs. The finishing/destroyed check
         * below covers the case where it is torn down in between.
         */
        public static void showApps(final Activity activity)
            {
                // runOnUiThread makes the call safe from background threads, since dialogs and
                // views must be built on the UI thread.
                activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                            {
                                // Defer until the current UI work is finished
                                activity.getWindow().getDecorView().post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                            {
                                                // Building a Dialog on a finishing or destroyed
                                                // activity would fail when shown, so the work stops
                                                // silently here.
                                                if (activity.isFinishing() || activity.isDestroyed())
                                                    {
                                                        return;
                                                    }

                                                final PackageManager pm = activity.getPackageManager();
                                                // Sizes below are in dp and are multiplied by
                                                // density to get pixels. At density 2.0, for
                                                // example, the 16 dp panel padding becomes 32 px.
                                                final float density = activity.getResources().getDisplayMetrics().density;
                                                // The scrim is 80% opaque black and becomes the
                                                // dialog window's background; the panel, item and
                                                // button colors are dark greys.
                                                final int colorScrim = Color.parseColor("#CC000000");
                                                final int colorPanel = Color.parseColor("#1B1B1B");
                                                final int colorItem = Color.parseColor("#2A2A2A");
                                                final int colorTextPrimary = Color.parseColor("#F3F3F3");
                                                final int colorTextSecondary = Color.parseColor("#D0D0D0");
                                                final int colorButton = Color.parseColor("#333333");

                                                // ACTION_MAIN plus CATEGORY_LAUNCHER matches the
                                                // activities a home screen would list.
                                                Intent launcherIntent = new Intent(Intent.ACTION_MAIN, null);
                                                launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

                                                final List<ResolveInfo> apps;
                                                // From API 33 on, the query takes a flags object
                                                // built by PackageQueryFlags; older versions take
                                                // the int form with 0.
                                                if (Build.VERSION.SDK_INT >= 33)
                                                    {
                                                        apps = pm.queryIntentActivities(launcherIntent, PackageQueryFlags.resolveInfoFlags());
                                                    }
                                                else
                                                    {
                                                        apps = pm.queryIntentActivities(launcherIntent, 0);
                                                    }
                                                // Sorts in place by each app's display label, so the
                                                // grid shows apps in the order of their labels.
                                                Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));

                                                // Remove entries without activity info and any "us" - if present
                                                ArrayList<ResolveInfo> toRemove = new ArrayList<ResolveInfo>();
                                                // Removals are collected first and applied with
                                                // removeAll afterwards. Removing inside the for-each
                                                // loop would throw ConcurrentModificationException.
                                                for (ResolveInfo ai : apps)
                                                    {
                                                        // The click handler and the launch intent read
                                                        // activityInfo.packageName and name, so entries
                                                        // without it are dropped.
                                                        if (ai.activityInfo == null)
                                                            {
                                                                toRemove.add(ai);
                                                                continue;
                                                            }
                                                        // Apps from the host's own package are left out, so
                                                        // the launcher never offers to start itself.
                                                        if (activity.getPackageName().equals(ai.activityInfo.packageName))
                                                            {
                                                                toRemove.add(ai);
                                                            }
                                                    }
                                                apps.removeAll(toRemove);

                                                // When no app is left, a long toast replaces the
                                                // dialog and nothing else is built.
                                                if (apps.isEmpty())
                                                    {
                                                        Toast.makeText(activity, "No launchable apps found.", Toast.LENGTH_LONG).show();
                                                        return;
                                                    }

                                                final Dialog dialog = new Dialog(activity);

                                                // No title bar to preserve space
                                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                                // Cancelable lets Back or a tap outside close the
                                                // dialog, alongside the Close button.
                                                dialog.setCancelable(true);

                                                // Inset panel
                                                final LinearLayout panel = new LinearLayout(activity);
                                                panel.setOrientation(LinearLayout.VERTICAL);
                                                int panelPadding = Math.round(16 * density);
                                                panel.setPadding(panelPadding, panelPadding, panelPadding, panelPadding);
                                                GradientDrawable panelBg = new GradientDrawable();
                                                panelBg.setColor(colorPanel);
                                                // Rounded background for the panel: 24 dp corners in
                                                // the panel color. The wider scrim set on the window
                                                // shows around it.
                                                panelBg.setCornerRadius(24 * density);
                                                panel.setBackground(panelBg);

                                                // Title
                                                TextView title = new TextView(activity);
                                                title.setText("Apps");
                                                title.setTextSize(20f);
                                                title.setTypeface(Typeface.DEFAULT_BOLD);
                                                title.setTextColor(colorTextPrimary);

                                                // Grid for icons
                                                final GridView grid = new GridView(activity);
                                                // AUTO_FIT with a 128 dp column width lets the grid
                                                // pick how many columns fit. On a 1000 px grid at
                                                // density 2, 256 px columns plus 24 px spacing give
                                                // 3 columns, and STRETCH_COLUMN_WIDTH spreads the
                                                // leftover width across them.
                                                grid.setNumColumns(GridView.AUTO_FIT);
                                                grid.setColumnWidth(Math.round(128 * density));
                                                grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                                                grid.setVerticalSpacing(Math.round(12 * density));
                                                grid.setHorizontalSpacing(Math.round(12 * density));
                                                grid.setClipToPadding(false);
                                                // A transparent selector hides the default press
                                                // highlight, so each tile shows only its own rounded
                                                // background.
                                                grid.setSelector(android.R.color.transparent);

                                                // Zero height with weight 1 makes the grid take
                                                // whatever vertical space the title and the Close
                                                // button leave. The button therefore stays on
                                                // screen, and the grid scrolls when there are many
                                                // apps.
                                                LinearLayout.LayoutParams gridLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
                                                gridLp.topMargin = Math.round(12 * density);
                                                grid.setLayoutParams(gridLp);

                                                // CLOSE button
                                                final Button close = new Button(activity);
                                                close.setText("Close");
                                                close.setTextColor(colorTextPrimary);
                                                // Turns off the default all-caps styling, so the
                                                // label reads "Close" as written.
                                                close.setAllCaps(false);
                                                GradientDrawable closeBg = new GradientDrawable();
                                                closeBg.setColor(colorButton);
                                                closeBg.setCornerRadius(14 * density);
                                                close.setBackground(closeBg);
                                                LinearLayout.LayoutParams closeLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                closeLp.topMargin = Math.round(12 * density);
                                                close.setLayoutParams(closeLp);

                                                // Adapter: Icon first, title inside the tile, uniform sizes
                                                final BaseAdapter adapter = new BaseAdapter()
                                                    {
                                                        @Override
                                                        public int getCount()
                                                            {
                                                                // Backed by the filtered, sorted list, so the count
                                                                // excludes the removed entries.
                                                                return apps.size();
                                                            }

                                                        @Override
                                                        public Object getItem(int position)
                                                            {
                                                                return apps.get(position);
                                                            }

                                                        @Override
                                                        public long getItemId(int position)
                                                            {
                                                                // The position doubles as the id; the list does not
                                                                // change while the dialog is open.
                                                                return position;
                                                            }

                                                        @Override
                                                        public View getView(int position, View convertView, ViewGroup parent)
                                                            {
                                                                LinearLayout tile;
                                                                ImageView icon;
                                                                TextView label;
                                                                // A new tile is built only when there is no recycled
                                                                // view. A reused tile is found by child index, so
                                                                // icon must stay at index 0 and label at index 1,
                                                                // matching the addView order below.
                                                                if (convertView == null)
                                                                    {
                                                                        tile = new LinearLayout(parent.getContext());
                                                                        tile.setOrientation(LinearLayout.VERTICAL);
                                                                        tile.setGravity(Gravity.CENTER_HORIZONTAL);
                                                                        // Uses AbsListView.LayoutParams because the tile's
                                                                        // parent is the GridView.
                                                                        tile.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                                                                        int p = Math.round(10 * density);
                                                                        tile.setPadding(p, p, p, p);
                                                                        GradientDrawable tileBg = new GradientDrawable();
                                                                        tileBg.setColor(colorItem);
                                                                        tileBg.setCornerRadius(16 * density);
                                                                        tile.setBackground(tileBg);

                                                                        icon = new ImageView(parent.getContext());
                                                                        // Every icon is scaled into a 96 dp square, so tiles
                                                                        // stay the same size whatever the app's drawable
                                                                        // size.
                                                                        int iconSize = Math.round(96 * density);
                                                                        icon.setLayoutParams(new LinearLayout.LayoutParams(iconSize, iconSize));

                                                                        label = new TextView(parent.getContext());
                                                                        LinearLayout.LayoutParams labelLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                                                                        labelLp.topMargin = Math.round(8 * density);
                                                                        label.setLayoutParams(labelLp);
                                                                        label.setGravity(Gravity.CENTER);
                                                                        label.setTextSize(12f);
                                                                        label.setTextColor(colorTextSecondary);
                                                                        // Long names wrap to at most two lines and end in an
                                                                        // ellipsis, which keeps tile heights uniform.
                                                                        label.setMaxLines(2);
                                                                        label.setEllipsize(TextUtils.TruncateAt.END);

                                                                        tile.addView(icon);
                                                                        tile.addView(label);
                                                                    }
                                                                else
                                                                    {
                                                                        tile = (LinearLayout)convertView;
                                                                        icon = (ImageView)tile.getChildAt(0);
                                                                        label = (TextView)tile.getChildAt(1);
                                                                    }

                                                                // Label and icon are loaded from PackageManager each
                                                                // time a tile is bound, whether the tile is new or
                                                                // recycled.
                                                                final ResolveInfo ai = apps.get(position);
                                                                label.setText(ai.loadLabel(pm));
                                                                icon.setImageDrawable(ai.loadIcon(pm));
                                                                return tile;
                                                            }
                                                    };

                                                grid.setAdapter(adapter);

                                                // Launch on click using the activity's component and FLAG_ACTIVITY_NEW_TASK
                                                grid.setOnItemClickListener(new AdapterView.OnItemClickListener()
                                                    {
                                                        @Override
                                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                                            {
                                                                // Looks up the same list the adapter uses, so the
                                                                // position maps to the app shown on the tapped tile.
                                                                final ResolveInfo ai = apps.get(position);
                                                                ComponentName cn = new ComponentName(ai.activityInfo.packageName, ai.activityInfo.name);
                                                                // makeMainActivity builds a main/launcher intent
                                                                // aimed at exactly that component.
                                                                Intent launch = Intent.makeMainActivity(cn);
                                                                // FLAG_ACTIVITY_NEW_TASK starts the chosen app in
                                                                // its own task rather than on top of the host
                                                                // activity's task.
                                                                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                try
                                                                    {
                                                                        // The dialog is dismissed only after startActivity
                                                                        // returns. If the activity cannot be found, the
                                                                        // dialog stays open and a short toast names the app.
                                                                        activity.startActivity(launch);
                                                                        dialog.dismiss();
                                                                    }
                                                                catch (ActivityNotFoundException e)
                                                                    {
                                                                        Toast.makeText(activity, "Unable to launch " + ai.loadLabel(pm), Toast.LENGTH_SHORT).show();
                                                                    }
                                                            }
                                                    });

                                                close.setOnClickListener(new View.OnClickListener()
                                                    {
                                                        @Override
                                                        public void onClick(View v)
                                                            {
                                                                // Dismisses the dialog without launching anything.
                                                                dialog.dismiss();
                                                            }
                                                    });

                                                // Add order sets the vertical layout: title, then
                                                // the weighted grid, then the Close button at the
                                                // bottom.
                                                panel.addView(title);
                                                panel.addView(grid);
                                                panel.addView(close);

                                                dialog.setContentView(panel);
                                                // The window is resized only after show, once the
                                                // content has been attached.
                                                dialog.show();

                                                Window w = dialog.getWindow();
                                                if (w != null)
                                                    {
                                                        // Sizes the dialog to 95% of the display in each
                                                        // direction; a 1920x1080 display, for example, gives
                                                        // 1824x1026 px.
                                                        w.setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * 0.95f), (int)(activity.getResources().getDisplayMetrics().heightPixels * 0.95f));
                                                        // The translucent scrim becomes the window
                                                        // background, and the panel's rounded corners are
                                                        // drawn on top of it.
                                                        w.setBackgroundDrawable(new ColorDrawable(colorScrim));
                                                    }
                                            }

                                    });
                            }
                    });
            }
    }
