/*
 * Builds an AlertDialog around a vertical layout holding an optional new-folder button and a
 * ListView, with mDir as the single piece of state. Every move, whether a tapped row or a created
 * folder, rewrites mDir and then calls updateDirectory, which refills the shared adapter and
 * retitles the dialog from it. chooseDirectory must run before any of this, since it creates
 * mAdapter and mDialog. The OK button reports whatever mDir holds when it is pressed.
 */
package com.app.grismobileagent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A folder chooser: lists the folders of the current one ("..", then the subfolders), a tap
 * enters a folder, "Новая папка" makes one inside the current folder and enters it, OK reports
 * the current folder's absolute path.
 */
public class DirectoryChooserDialog {

	public interface ChosenDirectoryListener {
		void onChosenDir(String chosenDir);
	}

	private final Context mContext;
	private final ChosenDirectoryListener mListener;
	/**
	 * Read only while chooseDirectory builds the layout, so it must be set before that call to
	 * have any effect.
	 */
	private boolean mNewFolderEnabled = true;
	private String mDir = "/";
	private ArrayAdapter<String> mAdapter;
	private AlertDialog mDialog;

	public DirectoryChooserDialog(Context context, ChosenDirectoryListener listener) {
		mContext = context;
		mListener = listener;
	}

	public void setNewFolderEnabled(boolean enabled) {
		mNewFolderEnabled = enabled;
	}

	/** Opens at initialDir, or at its nearest existing parent folder when it does not exist. */
	public void chooseDirectory(String initialDir) {
		// Walks up from the starting path until a directory is found; a missing /sdcard/a/b, for
		// example, opens at /sdcard if that exists. A null start, or no existing parent, falls
		// back to the root.
		File dir = new File(initialDir == null ? "/" : initialDir).getAbsoluteFile();
		while (dir != null && !dir.isDirectory()) {
			dir = dir.getParentFile();
		}
		mDir = dir == null ? "/" : dir.getAbsolutePath();

		mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView list = new ListView(mContext);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String item = mAdapter.getItem(position);
				// A null parent is ignored, so the current folder stays as it is.
				File next = item.equals("..") ? new File(mDir).getParentFile() : new File(mDir, item);
				if (next != null) {
					mDir = next.getAbsolutePath();
					updateDirectory();
				}
			}
		});

		LinearLayout layout = new LinearLayout(mContext);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (mNewFolderEnabled) {
			Button newFolder = new Button(mContext);
			newFolder.setText("Новая папка");
			newFolder.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					askNewFolder();
				}
			});
			layout.addView(newFolder);
		}
		layout.addView(list);

		mDialog = new AlertDialog.Builder(mContext)
				.setTitle(mDir)
				.setView(layout)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) mListener.onChosenDir(mDir);
					}
				})
				.setNegativeButton("Отмена", null)
				.create();
		// Runs only after create because it sets the dialog's title; before that, mDialog would
		// still be null.
		updateDirectory();
		mDialog.show();
	}

	private void updateDirectory() {
		File dir = new File(mDir);
		List<String> names = new ArrayList<String>();
		// listFiles gives null for a folder that cannot be read, and such a folder then shows no
		// subfolders.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) names.add(file.getName());
			}
		}
		// Case is ignored, so "b", "A" and "C" are listed as A, b, C.
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);

		mAdapter.clear();
		if (dir.getParentFile() != null) mAdapter.add("..");
		mAdapter.addAll(names);
		mDialog.setTitle(mDir);
	}

	private void askNewFolder() {
		final EditText input = new EditText(mContext);
		new AlertDialog.Builder(mContext)
				.setTitle("Имя новой папки")
				.setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = input.getText().toString().trim();
						File folder = new File(mDir, name);
						// An empty name is refused. A name that already exists as a folder is
						// entered rather than reported as a failure. mkdir makes one level only,
						// so a name whose parent folder is missing fails.
						if (!name.equals("") && (folder.isDirectory() || folder.mkdir())) {
							mDir = folder.getAbsolutePath();
							updateDirectory();
						} else {
							Toast.makeText(mContext, "Не удалось создать папку", Toast.LENGTH_LONG).show();
						}
					}
				})
				.setNegativeButton("Отмена", null)
				.show();
	}
}
