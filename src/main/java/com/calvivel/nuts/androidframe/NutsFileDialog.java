/*
 * The in-app file dialog that NutsFilePicker opens when no system picker serves. It lists the
 * folders and the files that match FORMAT_FILTER under START_PATH (the storage root by default);
 * tapping a folder opens it and tapping a file chooses it. In MODE_CREATE a file name is typed and
 * the button chooses it in the current folder; with CAN_SELECT_DIR the button chooses the current
 * folder and a tapped file chooses nothing. The choice returns as RESULT_PATH with RESULT_OK; back
 * or an empty name cancels.
 */
package com.calvivel.nuts.androidframe;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NutsFileDialog extends Activity
{
    private static final String PARENT = "..";

    private File mCurrentDir;
    private String[] mFormatFilter;
    private final List<String> mEntries = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mPathView;
    private EditText mFileName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        Intent intent = getIntent();
        final boolean create = intent.getIntExtra("SELECTION_MODE", NutsFilePicker.MODE_OPEN) == NutsFilePicker.MODE_CREATE;
        final boolean canSelectDir = intent.getBooleanExtra("CAN_SELECT_DIR", false);
        mFormatFilter = intent.getStringArrayExtra("FORMAT_FILTER");
        String startPath = intent.getStringExtra("START_PATH");

        mPathView = findViewById(R.id.path);
        mFileName = findViewById(R.id.file_name);
        mFileName.setVisibility(create ? View.VISIBLE : View.GONE);
        Button select = findViewById(R.id.select);
        select.setVisibility(create || canSelectDir ? View.VISIBLE : View.GONE);
        select.setText(create ? R.string.file_dialog_save : R.string.file_dialog_select);
        select.setOnClickListener(v -> {
            if (!create) {
                finishWith(mCurrentDir);
            } else if (mFileName.getText().length() > 0) {
                finishWith(new File(mCurrentDir, mFileName.getText().toString()));
            } else {
                finish();
            }
        });

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, mEntries);
        ListView list = findViewById(R.id.list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            String name = mEntries.get(position);
            File file = name.equals(PARENT) ? mCurrentDir.getParentFile() : new File(mCurrentDir, name);
            if (file.isDirectory()) {
                showDir(file);
            } else if (create) {
                mFileName.setText(name);
            } else if (!canSelectDir) {
                finishWith(file);
            }
        });

        File start = startPath != null ? new File(startPath) : Environment.getExternalStorageDirectory();
        showDir(start.isDirectory() ? start : Environment.getExternalStorageDirectory());
    }

    private void showDir(File dir)
    {
        mCurrentDir = dir;
        mPathView.setText(dir.getAbsolutePath());
        mEntries.clear();
        if (dir.getParentFile() != null) {
            mEntries.add(PARENT);
        }
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() || matchesFilter(file.getName())) {
                    mEntries.add(file.getName());
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private boolean matchesFilter(String name)
    {
        if (mFormatFilter == null || mFormatFilter.length == 0) {
            return true;
        }
        for (String format : mFormatFilter) {
            if (name.toLowerCase().endsWith(format.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    private void finishWith(File file)
    {
        setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getAbsolutePath()));
        finish();
    }
}
