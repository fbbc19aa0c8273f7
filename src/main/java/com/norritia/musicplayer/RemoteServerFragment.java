/*
 * Dialog that first lists the saved remote servers of one group, picked by the menu id argument,
 * and then browses the folders of a chosen server. Choosing a name starts a ServerListTask. Its
 * result comes back through onListLoaded, which makes the pending server current and fills the
 * list, or through onListFailed, which restores the shown path; busy blocks clicks in between. The
 * current server's sharePath is edited in place as the user moves down or up, and a stack of
 * scroll rows restores each parent's view. Servers are read from and written to a private file of
 * UTF records, and AddServerDialog reports new or edited servers through onItemAction.
 */
package com.norritia.musicplayer;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

import com.norritia.remote.provider.DriveSource;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;

public class RemoteServerFragment extends SherlockDialogFragment implements MenuItem.OnMenuItemClickListener,
        View.OnClickListener, AdapterView.OnItemClickListener, ItemCallback, FileSelectionListener
{
    private final ArrayList<ServerInfo> servers = new ArrayList<>();
    /**
     * Backing list of the adapter: server names while no server is open, otherwise "../" followed
     * by the entries of the current folder.
     */
    private final ArrayList<String> displayNames = new ArrayList<>();
    /**
     * First visible row of each level above the current one, pushed on going down and popped on
     * going up, including the server list as the lowest level.
     */
    private final Stack<Integer> history = new Stack<>();
    /**
     * Selects the server group that refreshList shows and that the add dialog is opened for;
     * defaults to the LAN group.
     */
    private int menuId = R.id.menu_add_lan_path;
    private ArrayAdapter<String> adapter;

    private ListView listView;
    private Button selectButton, addButton, upButton;
    private TextView pathView;
    /**
     * Server whose first listing was requested. It becomes currentServer only once that listing
     * arrives in onListLoaded.
     */
    private ServerInfo pendingServer;

    /**
     * Row applied by onListLoaded after the next listing: 0 for a newly entered folder, a popped
     * row when going up, or the row recorded in onSaveInstanceState.
     */
    private int scrollPosition = 0;
    /**
     * Null while the server list is shown. Set only in onListLoaded, so a failed first listing
     * leaves the dialog on the server list.
     */
    private ServerInfo currentServer = null;
    /**
     * Share path of the folder listing shown, which a failed request for another folder leaves
     * in place.
     */
    private String shownPath = "/";
    /**
     * True while a ServerListTask runs. List and button clicks are ignored until onListLoaded
     * or onListFailed clears it.
     */
    private boolean busy = false;

    public RemoteServerFragment()
    {
    }

    /**
     * Creates the dialog for one server group; the menu id is stored in the arguments and read
     * back in onCreate.
     */
    public static RemoteServerFragment newInstance(int menuId)
    {
        RemoteServerFragment frag = new RemoteServerFragment();
        Bundle args = new Bundle();
        args.putInt("keyMenuId", menuId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setStyle(SherlockDialogFragment.STYLE_NORMAL, MainApp.getDialogThemeResId());
        }
        Bundle args = getArguments();
        if (args != null)
            menuId = args.getInt("keyMenuId", R.id.menu_add_lan_path);

        // The servers are loaded once here. Because the instance is retained, the list, the
        // current server and the history survive a configuration change while the view is rebuilt.
        loadServers();
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.browse_local_title);

        View v = inflater.inflate(R.layout.dlg_browse_device, container);

        selectButton = (Button)v.findViewById(R.id.browse_button_select);
        selectButton.setOnClickListener(this);
        
        Button b = (Button)v.findViewById(R.id.browse_button_cancel);
        b.setOnClickListener(this);
        
        addButton = (Button)v.findViewById(R.id.browse_button_add);
        addButton.setOnClickListener(this);

        upButton = (Button)v.findViewById(R.id.browse_button_up);
        upButton.setOnClickListener(this);

        // Up and a usable Select only make sense inside a server, and Add only on the server list,
        // so the buttons follow whether a server is open.
        if (currentServer == null) {
            upButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            selectButton.setEnabled(false);
        } else {
            addButton.setVisibility(View.GONE);
            upButton.setVisibility(View.VISIBLE);
            selectButton.setEnabled(true);
        }
        pathView = (TextView)v.findViewById(R.id.browse_textView);
        pathView.setSingleLine();
        listView = (ListView) v.findViewById(R.id.browse_listView);
        listView.setOnItemClickListener(this);
        // Edit/remove are offered on the server list only, not on folder rows.
        if (currentServer == null)
            registerForContextMenu(listView);

        adapter = new ArrayAdapter<>(getSherlockActivity(), android.R.layout.simple_list_item_1, displayNames);
        listView.setAdapter(adapter);
        // When the view is rebuilt while a server is open, its folder is requested again with
        // skipCaching so the history is not touched.
        if (currentServer == null) {
            refreshList();
        } else {
            // At the share root the server is closed and reopened by name, so the listing goes
            // through the pending-server path again.
            if (currentServer.sharePath.equals("/")) {
                String name = currentServer.name;
                currentServer = null;
                browseTo(name, true);
            } else {
                // Otherwise the last name is cut off and browsed back into. For sharePath
                // "/music/rock/" (length 12) the search from 10 finds 6, so sharePath becomes
                // "/music/" and "rock/" is appended again by browseTo.
                int i = currentServer.sharePath.lastIndexOf('/', currentServer.sharePath.length() - 2);
                if (i != -1) {
                    String name = currentServer.sharePath.substring(i + 1);
                    currentServer.sharePath = currentServer.sharePath.substring(0, i + 1);
                    browseTo(name, true);
                }
            }
        }
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // Only the scroll row is kept; the retained fields hold the rest, and onListLoaded applies
        // this row after the rebuilt view lists again.
        scrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onDestroyView()
    {
        // For a retained instance the dismiss listener is cleared before the view goes, so tearing
        // down the dialog during recreation does not run the fragment's dismiss handling and
        // remove it.
        Dialog dlg = getDialog();
        if (dlg != null && getRetainInstance()) {
            dlg.setOnDismissListener(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
        if (busy) return;
        // clicked entry to browse to
        String name = (String)l.getItemAtPosition(position);
        browseTo(name, false);
    }
    
    /**
     * On the server list, the name picks a server by case-insensitive match and its root is
     * requested. Inside a server, a name ending in '/' goes down a folder and "../" goes up one.
     * skipCaching leaves the history and scroll as they are.
     */
    private void browseTo(String name, boolean skipCaching)
    {
        if (currentServer == null) {
            for (ServerInfo si : servers) {
                if (si.name.equalsIgnoreCase(name)) {
                    pendingServer = si;
                    break;
                }
            }
            // Drive sources of type 9 need the current activity before they are listed.
            if (pendingServer.type == 9) {
                // Give the drive source the current activity.
                DriveSource.setActivity(getSherlockActivity());
            }
            busy = true;
            // The result arrives through onListLoaded or onListFailed, which clear busy.
            new ServerListTask(this, getFragmentManager()).execute(pendingServer);
            if (!skipCaching) {
                history.push(listView.getFirstVisiblePosition());
                scrollPosition = 0;
            }
        } else {
            // Only names ending in '/' are folders; clicks on file entries do nothing.
            if (name.endsWith("/")) {
                if (!name.equals("../")) {
                    currentServer.sharePath += name;
                    busy = true;
                    new ServerListTask(this, getFragmentManager()).execute(currentServer);
                    if (!skipCaching) {
                        history.push(listView.getFirstVisiblePosition());
                        scrollPosition = 0;
                    }
                } else {
                    // Going up from the share root needs no task: the server list is rebuilt
                    // locally, the buttons switch back and the context menu returns.
                    if (currentServer.sharePath.equals("/")) {
                        currentServer = null;
                        pathView.setText("");
                        refreshList();
                        upButton.setVisibility(View.GONE);
                        addButton.setVisibility(View.VISIBLE);
                        selectButton.setEnabled(false);
                        registerForContextMenu(listView);
                    } else {
                        // Same cut as in onCreateView: "/music/rock/" becomes "/music/", and that
                        // parent is listed again.
                        int i = currentServer.sharePath.lastIndexOf('/', currentServer.sharePath.length() - 2);
                        if (i != -1) {
                            currentServer.sharePath = currentServer.sharePath.substring(0, i + 1);
                            busy = true;
                            new ServerListTask(this, getFragmentManager()).execute(currentServer);
                        }
                    }
                    // Restores the parent's scroll position, which onListLoaded applies, or
                    // which is applied here when the server list comes back without a task.
                    if (!skipCaching) {
                        if (history.empty())
                            scrollPosition = 0;
                        else
                            scrollPosition = history.pop();
                        if (currentServer == null)
                            listView.setSelection(scrollPosition);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (busy) return;
        switch (v.getId()) {
        case R.id.browse_button_up:
            browseTo("../", false);
            break;

        case R.id.browse_button_cancel:
            dismiss();
            break;

        case R.id.browse_button_add:
            // The add dialog is created for the current group and targets this fragment, so
            // onItemAction receives the new server.
            AddServerDialog dlg = AddServerDialog.newInstanceForGroup(menuId);
            dlg.setTargetFragment(this, 0);
            dlg.show(getFragmentManager(), "DlgAddRemoteServer");
            break;

        case R.id.browse_button_select:
            SherlockFragmentActivity activity = getSherlockActivity();
            // Nothing can be selected on the server list, nor the share root of a type 1 server,
            // which needs a shared folder to be chosen.
            if (currentServer == null || (currentServer.sharePath.equals("/")
                    && currentServer.type == 1)) {
                if (activity != null)
                    IcsToast.makeText(activity, getString(R.string.error_msg_no_shared_folder_selected),
		                    Toast.LENGTH_LONG).show();
            } else {
                // The target fragment must implement ServerProbe. A result of 0 means the
                // path is already included, -1 means an error, and any other value closes the
                // dialog.
                int result = ((ServerProbe) getTargetFragment()).addRemotePath(currentServer, currentServer.sharePath);
                if (result == 0) {
                    if (activity != null) {
                        String s = getString(R.string.error_msg_path_included, currentServer.sharePath);
                        IcsToast.makeText(activity, s, Toast.LENGTH_LONG).show();
                    }
                } else if (result == -1) {
                    if (activity != null) {
                        String s = getString(R.string.error_msg_adding_path, currentServer.sharePath);
                        IcsToast.makeText(activity, s, Toast.LENGTH_LONG).show();
                    }
                } else {
                    dismiss(); // dismiss dialog box
                }
            }
            break;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Both items reach onMenuItemClick, which finds the server from the pressed row's name.
        menu.add(0, R.id.menu_edit_device, 0, R.string.menu_edit).setOnMenuItemClickListener(this);
        menu.add(0, R.id.menu_remove, 0, R.string.menu_remove).setOnMenuItemClickListener(this);
    }

    /*
     * Respond to context menu clicks.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        // The position indexes the adapter's names, which are unique case-insensitively because
        // onItemAction rejects duplicate names.
        String name = (String)listView.getAdapter().getItem(mi.position);
        boolean processed = false;
        switch(item.getItemId()) {
        case R.id.menu_edit_device:
            editServer(name);
            processed = true;
            break;

        case R.id.menu_remove:
            removeServer(name);
            processed = true;
            break;
        }
        return processed;
    }

    @Override
    public boolean onItemAction(ServerInfo newServer, boolean editing)
    {
        // An empty name is replaced by the server address, so the name checks below always compare
        // a non-empty name.
        if (newServer.name.length() == 0)
            newServer.name = newServer.server; // device name is optional.

        // Device with this name already exists? Skip that test if editing the same server.
        boolean found = false;
	    for (ServerInfo server : servers) {
		// Names must be unique case-insensitively. When editing, a match with the same id is the
		// server itself and is ignored. Returning false leaves the dialog open for a correction.
		found = newServer.name.equalsIgnoreCase(server.name) && !(editing && newServer.id == server.id);
		if (found) {
			IcsToast.makeText(getSherlockActivity(), getString(R.string.error_msg_server_name_used, server.name, server.server),
					Toast.LENGTH_LONG).show();
			return false; // allow them to correct it.
		}
	}

        // Is this server already configured?
        String displayName = "";
	    for (ServerInfo server : servers) {
		// A type 1 server is a duplicate if the address matches. Higher types also need the same
		// user name, so one address can be stored once per account.
		if ( newServer.type == server.type &&  ((newServer.type == 1 && newServer.server.equalsIgnoreCase(server.server)) ||
			            (newServer.type > 1 && newServer.server.equalsIgnoreCase(server.server) && newServer.userName.equalsIgnoreCase(server.userName)))) {
			// Skip the server itself when editing.
			if (!editing || (newServer.id != server.id)) {
				found = true;
				displayName = server.name;
				break;
			}
		}
	}
        if (found) {
		IcsToast.makeText(getSherlockActivity(), getString(R.string.error_msg_server_name_exits, displayName), Toast.LENGTH_LONG).show();
		return false; // allow them to correct it.
	}


        // An edit copies the new values into the stored object in place and saves. If no stored id
        // matches, the server is added as new below.
        if (editing) {
	    for (ServerInfo server : servers) {
			if (newServer.id == server.id) {
				server.copyFrom(newServer, newServer.sharePath);

				// Save the data
				saveServers();
				refreshList();
				return true;
			}
		}
        }

        // Finds the insertion index that keeps the servers sorted case-insensitively, placing the
        // new one after equal names. With "alpha" and "gamma", "beta" gets index 1.
        int i = 0;
        while (i < servers.size()) {
            if (newServer.name.compareToIgnoreCase(servers.get(i).name) >= 0)
                i++;
            else
		break;
	    }
        // Loaded ids run 1..n in file order. The new id is one above the highest, so it stays
        // unique after a removal: with ids 2 and 3 left it is 4.
        newServer.id = 1;
        for (ServerInfo server : servers)
            newServer.id = Math.max(newServer.id, server.id + 1);
        servers.add(i, newServer);
        adapter.add(newServer.name);

        // Write the new server out
        saveServers();

        return true;
    }
    
    private void editServer(String name)
    {
        ServerInfo server = null;
	    for (ServerInfo si : servers) {
        	if (si.name.equalsIgnoreCase(name)) {
                server = si;
                break;
            }
	    }
        
        AddServerDialog dlg = AddServerDialog.newInstance(server);
        dlg.setTargetFragment(this, 0);
        dlg.show(getFragmentManager(), "DlgAddRemoteServer");
    }

    private boolean removeServer(String name)
    {
        boolean found = false;
	    for (ServerInfo server : servers) {
            if (server.name.equalsIgnoreCase(name)) {
                // The loop stops right after the removal, so the iterator is not advanced over the
                // changed list.
                found = servers.remove(server);
                break;
            }
	    }
        
        if (found) {
            adapter.remove(name);
            saveServers();
        }
        return found;
    }

    
    private void refreshList()
    {
        adapter.clear();
	    for (ServerInfo server : servers) {
            // LAN shows type 1; the network group shows types 2 to 8 that are not cloud providers;
            // the cloud group shows type 9 and above, plus any server that AddServerDialog calls a
            // cloud provider.
            if ((menuId == R.id.menu_add_lan_path && server.type == 1) ||
                    (menuId == R.id.menu_add_net_path && server.type > 1 && server.type < 9 &&
                            !AddServerDialog.isCloudProvider(server.server, server.type)) ||
                    (menuId == R.id.menu_add_cloud_path && (server.type >= 9 ||
                            AddServerDialog.isCloudProvider(server.server, server.type))) ) {
                adapter.add(server.name);
            }
	    }
    }

    private boolean loadServers()
    {
        DataInputStream dist;
        
        try {
            // If the file cannot be opened, for example before any server is saved, the list stays
            // empty and false is returned.
            dist = new DataInputStream(getSherlockActivity().openFileInput("lan_server_info.txt"));
        } catch (IOException e) {
            Log.i("Reading lan server info file", "I/O Error");
            return false;
        }

        int id = 1;
        while (id > 0) {
            String s;
            try {
                // Each record is one UTF string parsed by ServerInfo. The first failed read, such
                // as reaching the end of the file, ends the list.
                s = dist.readUTF();
            } catch (IOException e) {
                break;
            }
            
            ServerInfo si = new ServerInfo(s);
            // Ids follow the order of the records and start at 1.
            si.id = id++; // ids follow the load order.
            servers.add(si);
        }
        
        try {
            dist.close();
        } catch (IOException e) {
            Log.i("Closing lan server info file", "I/O Error");
        }

        return true;
    }

    private boolean saveServers()
    {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity == null)
            return false;
        DataOutputStream dout;
        try {
            // MODE_PRIVATE replaces the whole file, so every server is written again in list
            // order, which is the order loadServers reads back.
            dout = new DataOutputStream(activity.openFileOutput("lan_server_info.txt", Context.MODE_PRIVATE));
        } catch (IOException e) {
            IcsToast.makeText(activity, getString(R.string.error_msg_saving_server_info), Toast.LENGTH_SHORT).show();
            Log.i("Saving lan server info", "I/O Error");
            return false;
        }

        boolean success = true;
        try {
	        for (ServerInfo si : servers) {
                // Each server's toString is the record that the ServerInfo string constructor
                // reads back.
                String s = si.toString();
                dout.writeUTF(s);
            }
        } catch (IOException e) {
            IcsToast.makeText(activity, getString(R.string.error_msg_saving_server_info), Toast.LENGTH_SHORT).show();
            Log.i("Writing lan server info", "I/O Error");
            success = false;
        }

        try {
            dout.close();
        } catch (IOException e) {
            Log.i("SMP", "Error on closing lan server info file", e);
        }
        return success;
    }

    /**
     * Call back method from the ServerListTask class with the entries of the current server path.
     * Folder names are terminated by '/'.
     *
     * @param files The entries to list.
     */
    @Override
    public void onListLoaded(ArrayList<String> files)
    {
        // The first listing of a server makes the pending one current and switches the buttons and
        // context menu to folder browsing.
        if (currentServer == null) {
            currentServer = pendingServer;
            addButton.setVisibility(View.GONE);
            upButton.setVisibility(View.VISIBLE);
            selectButton.setEnabled(true);
            unregisterForContextMenu(listView);
        }
        displayNames.clear();
        // "../" is always first, even at the share root, where it leads back to the server list.
        displayNames.add("../");
        if (!files.isEmpty())
            displayNames.addAll(files);
        adapter.notifyDataSetChanged();
        pathView.setText(currentServer.name + currentServer.sharePath);
        // Records the folder now shown, so onListFailed can restore sharePath after a later
        // request fails.
        shownPath = currentServer.sharePath;
        listView.setSelection(scrollPosition);
        busy = false;
    }

    /**
     * Callback for ServerListTask when listing fails. Shows the error message.
     *
     * @param message Error message to display.
     */
    @Override
    public void onListFailed(String message)
    {
        SherlockFragmentActivity activity = getSherlockActivity();
        if (activity != null) {
            String fmtMessage = getString(R.string.error_msg, message);
            IcsToast.makeText(activity, fmtMessage, Toast.LENGTH_LONG).show();
        }

        // The listing shown stays. The history entry pushed when the failed request entered a
        // server or a deeper folder is dropped, and the share path names the shown folder again.
        if (currentServer == null || currentServer.sharePath.length() > shownPath.length()) {
            if (!history.empty())
                history.pop();
        }
        if (currentServer != null)
            currentServer.sharePath = shownPath;
        busy = false;
    }

    /**
     * Show add server dialog with configuration information prefilled.
     *
     * @param deviceInfo The device object for the server for which we want to change the configuration information.
     * @param frag Parent fragment where this dialog is to be returned.
     */
    public static void showServerDialog(MediaDevice deviceInfo, Fragment frag)
    {
        // Opens the server dialog filled from an existing device configuration. Its result goes to
        // the given fragment, which does not need to be this dialog.
        AddServerDialog dlg = AddServerDialog.newInstanceFromConfig(deviceInfo);
        dlg.setTargetFragment(frag, 0);
        dlg.show(frag.getFragmentManager(), "DlgAddRemoteServer");
    }
}
