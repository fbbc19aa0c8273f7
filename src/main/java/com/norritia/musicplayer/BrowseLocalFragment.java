/*
 * Shows a dialog that lists the folders and files under the device storage root and lets the user
 * go down into folders, back up through the parent entry or the Up button, and pick the current
 * folder. Every move goes through changeDirectory into listDirectory, which checks the folder,
 * rebuilds the shared entries list behind the adapter, updates the path label and buttons, and
 * sets currentPath only when the listing succeeds. A stack of first-visible rows records the
 * scroll of each folder entered, so going up can restore it. onSaveInstanceState and onCreate
 * carry the path, the stack and the scroll across recreation.
 */
package com.norritia.musicplayer;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Stack;

/**
 * A simple dialog fragment which allows the user to browse the file system
 * starting from the storage root and select a folder.
 */
public class BrowseLocalFragment extends SherlockDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
    private final String curPathKey = "keyCurPath";
    private final String indexListKey = "keyIndexList";
    private final String curIndexKey = "keyCurIndex";
    /**
     * Shown first in every subfolder listing; clicking it, or the Up button, makes changeDirectory
     * move to the parent folder instead of appending a name.
     */
    private final String parentToken = "../";
    private final ArrayList<String> entries = new ArrayList<>();
    /**
     * First visible row of each folder above the current one. A row is pushed on entering a
     * subfolder and popped on going up, so the bottom of the stack belongs to the folder nearest
     * the root.
     */
    private final Stack<Integer> indexStack = new Stack<>();
    private ArrayAdapter<String> adapter;

    private ListView listView;
    private Button selectButton, upButton;
    private TextView pathView;

    /**
     * Row that listDirectory scrolls to after its next successful listing: 0 for a newly entered
     * folder, the popped row when going up, or the saved row after recreation.
     */
    private int topIndex = 0;
    /**
     * Absolute path of the listed folder, empty until the first listing succeeds. Subfolder paths
     * end in '/' because folder entries carry a trailing slash and are appended to it.
     */
    private String currentPath = "";

    public BrowseLocalFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Before Honeycomb the dialog is given the app's dialog theme explicitly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setStyle(SherlockDialogFragment.STYLE_NORMAL, MainApp.getDialogThemeResId());
        }

        if (savedInstanceState != null) {
            currentPath = savedInstanceState.getString(curPathKey);
            if (currentPath == null)
                currentPath = "";

            // The saved row becomes topIndex, so the listing that onCreateView makes for the
            // restored path scrolls back to where the user was.
            topIndex = savedInstanceState.getInt(curIndexKey);
            int [] indexList = savedInstanceState.getIntArray(indexListKey);
            if (indexList != null) {
                // The array was filled from the bottom of the stack upward, so pushing its items
                // in order rebuilds the stack with the same top.
                for (int idx : indexList)
                    indexStack.push(idx);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // Stack.get(i) reads from the bottom, which keeps the order that onCreate needs when it
        // pushes the items back.
        int[] indexList = new int[indexStack.size()];
        for (int i = 0; i < indexList.length; i++)
            indexList[i] = indexStack.get(i);

        state.putString(curPathKey, currentPath);
        // The row is read from the live list, not from topIndex, so it reflects any scrolling
        // since the last listing.
        int idx = listView.getFirstVisiblePosition();
        state.putInt(curIndexKey, idx);
        state.putIntArray(indexListKey, indexList);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().setTitle(R.string.browse_local_title);
        View v = inflater.inflate(R.layout.dlg_browse_device, container, false);
        
        selectButton = (Button)v.findViewById(R.id.browse_button_select);
        selectButton.setOnClickListener(this);
        
        Button b = (Button)v.findViewById(R.id.browse_button_cancel);
        b.setOnClickListener(this);
        
        upButton = (Button)v.findViewById(R.id.browse_button_up);
        upButton.setOnClickListener(this);
        
        pathView = (TextView)v.findViewById(R.id.browse_textView);
        pathView.setSingleLine();
        listView = (ListView) v.findViewById(R.id.browse_listView);
        listView.setOnItemClickListener(this);

        adapter = new ArrayAdapter<>(getSherlockActivity(), android.R.layout.simple_list_item_1, entries);
        listView.setAdapter(adapter);
        // An empty currentPath means nothing has been listed yet, so the dialog starts at the
        // storage root. After recreation it lists the restored folder again instead.
        String path = currentPath.length() > 0? currentPath :  MainApp.storageRoot;
        listDirectory(path);
        
        return v;
    }
    
    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
	// clicked entry to browse to
	String path = (String)l.getItemAtPosition(position);
	changeDirectory(path);    
    }

    
    /**
     * Turns an entry name or the parent token into an absolute path and lists it. Only a folder
     * that lists successfully changes the shown folder.
     */
    private void changeDirectory(String path)
    {
        if (path.equals(parentToken)) {
            // The search starts before the trailing slash to find the slash in front of the last
            // name. For "/storage/sdcard/Music/" (length 22) it searches from 20, finds 15, and
            // the parent becomes "/storage/sdcard/".
            int i = currentPath.lastIndexOf('/', currentPath.length() - 2);
            path = currentPath.substring(0, i+1);
            // Reaching the file system root is refused with a message and nothing changes. The Up
            // button and parent entry are not offered at the storage root itself.
            if (path.equals("/")) {
                IcsToast.makeText(getSherlockActivity(), R.string.error_msg_no_root_folder,
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                if (indexStack.empty())
                    topIndex = 0;
                else
                    topIndex = indexStack.pop();
            }
        } else {
            // Folder entries end in '/', so appending one to currentPath gives the child path with
            // its trailing slash. A file name gives a path that listDirectory rejects as not a
            // folder.
            path = currentPath + path;
            // The current scroll is saved before the new listing replaces the rows, so going up
            // again returns to it.
            indexStack.push(listView.getFirstVisiblePosition());
            topIndex = 0;
            // A listing that fails leaves the current one in place, so its position is taken back.
            if (!listDirectory(path))
                indexStack.pop();
            return;
        }

        listDirectory(path);
    }
    
    
    @Override
    public void onClick(View v)
    {
	String path;
	switch (v.getId()) {
	case R.id.browse_button_up:
	    path = parentToken;
	    changeDirectory(path);
	    break;

	case R.id.browse_button_cancel:
	    dismiss();
	    break;

	case R.id.browse_button_select:
            SherlockFragmentActivity activity = getSherlockActivity();
	    if (currentPath.equals(MainApp.storageRoot)) {
                if (activity != null)
                    IcsToast.makeText(activity, R.string.error_msg_no_path, Toast.LENGTH_LONG).show();
	    } else {
                PathChooser chooser = ((PathChooser)getTargetFragment());
                // The path is passed on relative to the storage root, which is stripped from the
                // front of currentPath.
                path = currentPath.substring(MainApp.storageRoot.length());
                // PathChooser results: 0 means the path is already included, -1 means an error;
                // only any other value closes the dialog.
                int result = chooser.addPath(path);
                if (result == 0) {
                    if (activity != null) {
                        String message = "The selected path '" + path + "' is already included.";
                        IcsToast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                } else if (result == -1) {
                    if (activity != null) {
                        String message = "Error adding path '" + path + "'";
                        IcsToast.makeText(activity, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    dismiss(); // dismiss dialog box
                }
	    }
	}

    }

    
    /**
     * Returns false after showing a message if the path is missing, not a folder or cannot be
     * listed; in that case the entries, the path label and currentPath stay unchanged.
     */
    private boolean listDirectory(String path)
    {
        SherlockFragmentActivity activity = getSherlockActivity();
        File dir = new File(path);
        if (!dir.exists()) {
            if (activity != null) {
                IcsToast.makeText(getSherlockActivity(), R.string.error_msg_folder_not_accessible,
		    Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        
        if (!dir.isDirectory()) {
            if (activity != null) {
                IcsToast.makeText(getSherlockActivity(), R.string.error_msg_not_folder,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        
        File[] files = null;
        // On Marshmallow and later, a path ending in "/emulated/" is not read from disk; it is
        // listed as a single entry named "0".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && path.endsWith("/emulated/"))
            files = new File[] { new File("0")};
        else
            files = dir.listFiles();

        if (files == null) {
            if (activity != null) {
                IcsToast.makeText(getSherlockActivity(), R.string.error_msg_folder_not_accessible,
                        Toast.LENGTH_SHORT).show();
            }
            return false;
        }
        
        ArrayList<String> dirs = new ArrayList<>();
        ArrayList<String> fileList = new ArrayList<>();
        boolean rootPath = path.equals(MainApp.storageRoot);

        for (File f : files) {
            String name = f.getName(); // get file name
            // At the storage root, an unreadable entry is kept only if it counts as having
            // content. That is a readable name starting with "USB" that lists at least one file,
            // or, on Marshmallow and later, a name starting with "emulated".
            if (rootPath) {
                boolean readable = f.canRead();
                boolean hasContent = false;
                boolean emulated = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && name.startsWith("emulated"))
                    emulated = true;

                if ((readable && name.toUpperCase().startsWith("USB")) || emulated) {
                    File[] dirFiles = f.listFiles();
                    if ((dirFiles != null &&  dirFiles.length > 0) || emulated)
                        hasContent = true;
                }

                if (!readable && !hasContent)
                    continue;
            }

            // On Marshmallow and later an entry named "0" is treated as a folder, which matches
            // the single entry produced for "/emulated/" above.
            if (f.isDirectory() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && name.contentEquals("0"))) {
                // Names starting with '.' are hidden. Folders get a trailing '/', which
                // changeDirectory relies on when it builds child paths.
                if (name.charAt(0) != '.')
                    dirs.add(name + '/');
            } else {
                if (name.charAt(0) != '.')
                    fileList.add(name);
            }
        }
 
        currentPath = path;
        // The label shows the path relative to the storage root and is blank at the root.
        path = currentPath.equals(MainApp.storageRoot) ? "" : currentPath.substring(MainApp.storageRoot.length());
        pathView.setText(path);
        
        // enable buttons only when a sub folder is selected.
        boolean enabled = !currentPath.equals(MainApp.storageRoot);
        // The entries list is the adapter's backing list, so it is edited in place and then
        // announced with notifyDataSetChanged. Folders come first, sorted case-insensitively, then
        // files in the order listFiles returned them.
        entries.clear();
        if (enabled)
            entries.add(parentToken);
        upButton.setEnabled(enabled);
        selectButton.setEnabled(enabled);
        if (dirs.size() > 0) {
            Collections.sort(dirs, String.CASE_INSENSITIVE_ORDER);
            entries.addAll(dirs);
        }
        
        if (fileList.size() > 0)
            entries.addAll(fileList);
        adapter.notifyDataSetChanged();
        // Scrolls to topIndex, which changeDirectory or onCreate set before this listing.
        listView.setSelection(topIndex);
        return true;
    }
}
