/*
 * Dialog fragment that adds or edits a remote source entry, using one of three layouts (LAN,
 * network protocol, cloud) picked by the mode that onCreate resolves from the arguments. The
 * factory methods pass either a group id or a serialized ServerInfo plus its id. onCreate rebuilds
 * serverInfo, onCreateView hides and fills the fields for that mode, and onClick copies the fields
 * back. Then OK closes an unchanged edit, or starts an authentication session for types 8 and 9
 * whose result is picked up in onResume, or runs a ServerListTask. That task reports through
 * onListLoaded or onListFailed, and on success the entry goes to the target fragment, which must
 * implement ItemCallback.
 */
package com.norritia.musicplayer;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.internal.widget.IcsAdapterView;
import com.actionbarsherlock.internal.widget.IcsToast;
import com.actionbarsherlock.widget.SherlockSpinner;
import com.norritia.remote.provider.DriveSource;
import com.norritia.remote.provider.DropboxProvider;
import com.norritia.util.Triple;

import java.util.ArrayList;

public class AddServerDialog extends SherlockDialogFragment implements View.OnClickListener, IcsAdapterView.OnItemSelectedListener, FileSelectionListener {

    /**
     * Holds one of R.id.menu_add_lan_path, menu_add_net_path or menu_add_cloud_path; it picks the
     * layout in onCreateView and how onClick fills serverInfo.
     */
    private int mode;
    /**
     * Non-null only from an OK on a type 8 cloud entry until the next onResume, which completes
     * the session, disconnects it and clears it.
     */
    private DropboxProvider boxSession;
    /**
     * Kept across resumes until MainApp.pendingKey is set, then consumed and cleared by onResume.
     */
    private DriveSource driveSession;
    /**
     * True when the dialog was built from a serialized ServerInfo; it locks the server and user
     * fields and narrows the spinner choices.
     */
    private boolean editing;
    /**
     * Serialized snapshot taken in onCreateView while editing; onClick compares against it to skip
     * an unchanged edit.
     */
    private String originalInfo = "";
    private View rootView;

    /**
     * Package-private so FolderCreator can read the account name that onResume stores in userName.
     */
    ServerInfo serverInfo;

    /**
     * The id is used as mode unchanged, so it should be one of the three menu ids onCreateView
     * handles.
     */
    public static AddServerDialog newInstanceForGroup(int modeId) {
        AddServerDialog dialog = new AddServerDialog();
        Bundle args = new Bundle(1);
		args.putInt("keyGroupId", modeId);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * A null serverInfo sets no arguments, so the dialog adds a new LAN entry. id is stored
     * on its own because toString leaves it out.
     */
    public static AddServerDialog newInstance(ServerInfo serverInfo) {
    	AddServerDialog dialog = new AddServerDialog();
        if (serverInfo != null) {
	        Bundle args = new Bundle(2);
			args.putString("keyServerInfo", serverInfo.toString());
			args.putInt("keyServerId", serverInfo.id);
	        dialog.setArguments(args);
        }
        return dialog;
    }
    
    /**
     * Always opens in editing mode; the sharePath that ServerInfo(MediaDevice) sets is lost
     * because toString does not serialize it.
     */
    public static AddServerDialog newInstanceFromConfig(MediaDevice config) {
    	AddServerDialog dialog = new AddServerDialog();
        Bundle args = new Bundle(2);
        args.putString("keyServerInfo", new ServerInfo(config).toString());
		args.putInt("keyServerId", config.id);
        dialog.setArguments(args);
        return dialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Before Honeycomb the app's dialog theme is applied explicitly through setStyle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        	setStyle(STYLE_NORMAL, MainApp.getDialogThemeResId());
        }
        Bundle argument = getArguments();
        String serverInfoStr = null;
        int id = 0;
        int defaultModeId = R.id.menu_add_lan_path;
        if (argument != null) {
        	serverInfoStr = argument.getString("keyServerInfo");
        	id = argument.getInt("keyServerId");
        	// Only newInstanceForGroup supplies keyGroupId; other arguments fall back to the LAN
        	// layout.
        	defaultModeId = argument.getInt("keyGroupId", R.id.menu_add_lan_path);
        }
        if (serverInfoStr != null) {
        	serverInfo = new ServerInfo(serverInfoStr);
        	// The id travels as a separate argument because the serialized string leaves it out.
        	serverInfo.id = id;
        	editing = true;
        	// Type 1 maps to LAN, types 2 to 8 to network, and any other type, including 0 and 9,
        	// to cloud.
        	if (serverInfo.type == 1)
        		mode = R.id.menu_add_lan_path;
        	else if (serverInfo.type > 1 && serverInfo.type < 9)
        		mode = R.id.menu_add_net_path;
        	else
        		mode = R.id.menu_add_cloud_path;
        	// Known cloud hosts are edited as cloud entries whatever their protocol
        	for (Triple<String, Integer, String> provider : cloudProviderList) {
				// Example: server "webdav.cloudme.com/u" with type 7 first maps to network, then
				// matches this row by prefix and type and becomes cloud.
				if (serverInfo.server.startsWith(provider.first) && serverInfo.type == provider.second) {
					mode = R.id.menu_add_cloud_path;
					break;
				}
			}
        } else {
        	// A fresh ServerInfo has type 0 and sharePath "/"; onClick sets the real type.
        	serverInfo = new ServerInfo();
        	editing = false;
        	mode = defaultModeId;
        }
        // Retaining the instance keeps serverInfo and the pending sessions alive while the
        // activity is recreated, which onSaveInstanceState depends on.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	if (boxSession != null) {
			// A null return means failure; a token is kept as the password.
			String token = boxSession.completeAuthentication();
	    	if (token == null) {
	    		IcsToast.makeText(getSherlockActivity(), boxSession.getErrorMessage(), Toast.LENGTH_SHORT).show();
	    	} else {
	    		serverInfo.password = token;
	    		// The single dummy entry only makes the list non-empty, so onListLoaded treats
	    		// it as success.
	    		ArrayList<String> result = new ArrayList<String>(1);
	    		result.add("test");
	    		onListLoaded(result);
	    	}
	    	// The session is disconnected and cleared on both outcomes, so a later resume does not
	    	// complete it twice.
	    	boxSession.disconnect();
			boxSession = null;
    	} else if (driveSession != null && MainApp.pendingKey != null) {
   			// The account name from the pending authorization becomes userName, which
   			// FolderCreator reads after the thread starts.
   			serverInfo.userName = MainApp.pendingKey;
   			MainApp.pendingKey = null;
    		// A null list counts as success in onListLoaded, so the entry is handed to the target
    		// fragment without a connection test.
    		onListLoaded(null);
   			driveSession.disconnect();
			driveSession = null;
			DriveSource.setActivity(getSherlockActivity());
			new Thread(new FolderCreator(this)).start();
    	}
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// Intentionally saves nothing; the instance is retained
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Inflating into the container lets the dialog host the layout directly.
    	getDialog().setTitle(editing ? R.string.lan_add_server_title_edit : R.string.lan_add_server_title_add);
    	rootView = inflater.inflate(R.layout.dlg_lan_add_server, container);

        Button buttonOk = (Button) rootView.findViewById(R.id.dlg_button_ok);
        buttonOk.setOnClickListener(this);
        Button buttonCancel = (Button) rootView.findViewById(R.id.dlg_button_cancel);
        buttonCancel.setOnClickListener(this);

        TextView protocol = (TextView) rootView.findViewById(R.id.lan_add_server_text_protocol);
        SherlockSpinner spinner = (SherlockSpinner) rootView.findViewById(R.id.lan_add_server_spinner_protocol);
        spinner.setClippingEnabled(false);
        TextView domain = (TextView) rootView.findViewById(R.id.lan_add_server_text_domain);
        EditText domainEdit = (EditText) rootView.findViewById(R.id.lan_add_server_edit_domain);
        // The LAN layout keeps the domain field visible; onClick reads domain only in this mode.
        if (mode == R.id.menu_add_lan_path) {
            protocol.setVisibility(View.GONE);
            spinner.setVisibility(View.GONE);
        } else if (mode == R.id.menu_add_net_path) {
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSherlockActivity(),
					com.actionbarsherlock.R.layout.sherlock_spinner_item, new ArrayList<String>());
        	adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        	for (Pair<String, Integer> protocol_desc : protocolList) {
				// When adding, every protocol is listed; when editing, only the stored type's
				// family: 2–4 (FTP variants), 5 (SFTP) or 6 and up (WebDAV). Example: editing type
				// 3 lists FTP, FTPS Explicit and FTPS Implicit.
				boolean match = (!editing || (protocol_desc.second <= 4 && serverInfo.type <= 4) || (protocol_desc.second == 5 && serverInfo.type == 5) || (protocol_desc.second >= 6 && serverInfo.type >= 6));
	        	if (match)
	        		adapter.add(protocol_desc.first);
			}
            spinner.setAdapter(adapter);
            // The index is the type's position within the filtered family list: type 4 gives 2
            // (FTPS Implicit), type 7 gives 1, and types 0 and 5 give 0.
            int selection = 0;
            if (serverInfo.type >= 2 && serverInfo.type <= 4)
            	selection = serverInfo.type - 2;
            else if (serverInfo.type == 6 || serverInfo.type == 7)
            	selection = serverInfo.type - 6;
            spinner.setSelection(selection);
            if (editing) {
            	rootView.findViewById(R.id.lan_add_server_edit_user).setEnabled(false);
            }
            domain.setVisibility(View.GONE);
            domainEdit.setVisibility(View.GONE);
        } else if (mode == R.id.menu_add_cloud_path) {
        	ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSherlockActivity(),
					com.actionbarsherlock.R.layout.sherlock_spinner_item, new ArrayList<String>());
        	adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
        	// Editing lists only providers whose host prefix matches the stored server, so the
        	// listener that maps positions onto cloudProviderList is attached only when adding,
        	// where both lists line up.
        	for (Triple<String, Integer, String> cloudInfo : cloudProviderList) {
				if (!editing)
					adapter.add(cloudInfo.third);
				else if (serverInfo.server.startsWith(cloudInfo.first))
					adapter.add(cloudInfo.third);
			}
            spinner.setAdapter(adapter);
            if (!editing)
            	spinner.setOnItemSelectedListener(this);
            ((TextView)rootView.findViewById(R.id.lan_add_server_text_protocol)).setText(R.string.lan_add_server_text_cloud);
            ((EditText)rootView.findViewById(R.id.lan_add_server_edit_user)).setHint("");
            ((EditText)rootView.findViewById(R.id.lan_add_server_edit_passwd)).setHint("");
            ((EditText)rootView.findViewById(R.id.lan_add_server_edit_name)).setHint("");
            // Server and port are hidden because onClick takes them from the chosen provider row.
            rootView.findViewById(R.id.lan_add_server_text_server).setVisibility(View.GONE);
            rootView.findViewById(R.id.lan_add_server_edit_server).setVisibility(View.GONE);
            rootView.findViewById(R.id.lan_add_server_text_port).setVisibility(View.GONE);
            rootView.findViewById(R.id.lan_add_server_edit_port).setVisibility(View.GONE);
            domain.setVisibility(View.GONE);
            domainEdit.setVisibility(View.GONE);
            
            if (editing) {
            	rootView.findViewById(R.id.lan_add_server_edit_user).setEnabled(false);
            	// For types 8 and 9 the credentials come from the authentication finished in
            	// onResume, so the password field is locked as well.
            	if (serverInfo.type == 8 || serverInfo.type == 9)
            		rootView.findViewById(R.id.lan_add_server_edit_passwd).setEnabled(false);
            }
        }
        if (editing) {
			EditText server = (EditText)rootView.findViewById(R.id.lan_add_server_edit_server);
			server.setText(serverInfo.server);
    		server.setEnabled(false);
    		// A type 8 entry keeps its token in password, so user and password are not put into
    		// the fields.
    		if (serverInfo.type != 8) {
    			((EditText)rootView.findViewById(R.id.lan_add_server_edit_user)).setText(serverInfo.userName);
				((EditText)rootView.findViewById(R.id.lan_add_server_edit_passwd)).setText(serverInfo.password);
    		}
    		((EditText)rootView.findViewById(R.id.lan_add_server_edit_domain)).setText(serverInfo.domain);
    		((EditText)rootView.findViewById(R.id.lan_add_server_edit_name)).setText(serverInfo.name);
    		// A port of 0 means none was set, so the field stays empty.
    		if (serverInfo.port > 0)
    			((EditText)rootView.findViewById(R.id.lan_add_server_edit_port)).setText(Integer.toString(serverInfo.port));
    		// The snapshot is taken from the same serverInfo that just filled the fields.
    		originalInfo = serverInfo.toString();
        }
        return rootView;
    }
    
    @Override
    public void onDestroyView() {
		// Clearing the dismiss listener stops the dialog teardown during activity recreation from
		// dismissing the retained fragment.
		if (getDialog() != null && getRetainInstance())
			getDialog().setOnDismissListener(null);
    	super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.dlg_button_cancel:
            this.dismiss();
            break;

        case R.id.dlg_button_ok:
        	// LAN forces type 1, network looks the type up by the spinner label, and cloud sets it
        	// further down from the provider row.
        	if (mode == R.id.menu_add_lan_path)
        		serverInfo.type = 1;
        	else if (mode == R.id.menu_add_net_path) {
        		SherlockSpinner spinner = (SherlockSpinner) rootView.findViewById(R.id.lan_add_server_spinner_protocol);
        		String selected = (String) spinner.getSelectedItem();
        		for (Pair<String, Integer> protocol_desc : protocolList) {
					if (selected.contentEquals(protocol_desc.first)) {
						serverInfo.type = protocol_desc.second;
						break;
					}
				}
        	}
    		// These fields are read in every mode, including when they are disabled or hidden.
    		serverInfo.userName = ((EditText)rootView.findViewById(R.id.lan_add_server_edit_user)).getText().toString().trim();
    		serverInfo.password = ((EditText)rootView.findViewById(R.id.lan_add_server_edit_passwd)).getText().toString().trim();
    		serverInfo.name = ((EditText)rootView.findViewById(R.id.lan_add_server_edit_name)).getText().toString().trim();
        	if (mode == R.id.menu_add_cloud_path) {
        		SherlockSpinner spinner = (SherlockSpinner) rootView.findViewById(R.id.lan_add_server_spinner_protocol);
        		String selected = (String) spinner.getSelectedItem();
        		for (Triple<String, Integer, String> provider : cloudProviderList) {
					if (selected.contentEquals(provider.third)) {
						serverInfo.server = provider.first;
						serverInfo.type = provider.second;
						// For this provider the user name becomes a path segment: userName "u"
						// turns the host into the prefix plus "/u", which still matches by
						// startsWith when editing later.
						if (selected.contentEquals("CloudMe"))
							serverInfo.server += "/" + serverInfo.userName;
						break;
					}
				}
        		// Types 8 and 9 leave the switch before testConnection; their result arrives later
        		// through onResume.
        		if (serverInfo.type == 8) {
	        		boxSession = new DropboxProvider();
	        		boxSession.authenticate(getSherlockActivity());
	        		break;
        		} else if (serverInfo.type == 9) {
        			driveSession = new DriveSource();
        			driveSession.authorize(getSherlockActivity());
        			break;
        		}
        	} else {
        		serverInfo.server = ((EditText)rootView.findViewById(R.id.lan_add_server_edit_server)).getText().toString().trim();
        		// An empty or non-numeric port leaves the previous value, which is 0 for a new
        		// entry.
        		try {
	        		serverInfo.port = Integer.valueOf(((EditText)rootView.findViewById(R.id.lan_add_server_edit_port)).getText().toString().trim());
        		} catch (NumberFormatException e) {
				}
        		if (mode == R.id.menu_add_lan_path)
        			serverInfo.domain = ((EditText)rootView.findViewById(R.id.lan_add_server_edit_domain)).getText().toString().trim();
        	}
        	// A blank name on an edited entry falls back to the server string.
        	if (serverInfo.name.length() == 0 && editing)
        		serverInfo.name = serverInfo.server;
        	// The comparison keeps case, since a password or name may differ in case alone. An
        	// unchanged edit closes without testing the connection.
        	if (editing && originalInfo.equals(serverInfo.toString()))
        		dismiss();
        	else
        		testConnection(serverInfo);
            break;
        }
    }

    @Override
    public void onNothingSelected(IcsAdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(IcsAdapterView<?> parent, View view, int position, long id) {
    	Triple<String, Integer, String> provider = cloudProviderList.get(position);
    	boolean enabled = (provider.second == 8 || provider.second == 9) ? false : true;
        rootView.findViewById(R.id.lan_add_server_edit_user).setEnabled(enabled);
		rootView.findViewById(R.id.lan_add_server_edit_passwd).setEnabled(enabled);

    }
    
    private boolean testConnection(ServerInfo serverInfo) {
    	// The dialog cannot be cancelled while the test runs. The outcome arrives through
    	// onListLoaded or onListFailed.
    	setCancelable(false);
    	// Passing true shows the connecting message if the progress dialog appears.
    	ServerListTask task = new ServerListTask(this, getFragmentManager(), true);
    	task.execute(serverInfo);
    	return true;
    }
    
    @Override
	public void onListLoaded(ArrayList<String> files) {
		// A null list (the authorization path in onResume) or a non-empty one counts as success.
		// An empty list means the connection worked but nothing was found. The dialog closes only
		// if the target fragment's onItemAction returns true.
		if (files == null || !files.isEmpty()) {
			// Folder found or Connected with ok
			Fragment targetFragment = getTargetFragment();
			if (((ItemCallback)targetFragment).onItemAction(serverInfo, editing)) {
				// From Honeycomb MR1 on, dismissAllowingStateLoss allows the callback to arrive
				// after the activity has saved its state.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
					dismiss();
				else
					dismissAllowingStateLoss();
			}
		} else {
			SherlockFragmentActivity activity = getSherlockActivity();
			if (activity != null)
				IcsToast.makeText(activity, getString(R.string.error_msg_no_shared_folder_found), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onListFailed(String errmsg) {
		SherlockFragmentActivity activity = getSherlockActivity();
		// The activity can be null when the task finishes after the fragment was detached.
		if (activity != null)
			IcsToast.makeText(activity, getString(R.string.error_msg, errmsg), Toast.LENGTH_LONG).show();
	}

	/**
	 * Labels map to types 2–7; the order within each family fixes the spinner index computed in
	 * onCreateView. FTPS, SFTP and WebDAV SSL are added only on Gingerbread or later.
	 */
	private final static ArrayList<Pair<String, Integer>> protocolList = new ArrayList<Pair<String, Integer>>();
	static {
		protocolList.add(Pair.create("FTP", 2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            protocolList.add(Pair.create("FTPS Explicit", 3));
            protocolList.add(Pair.create("FTPS Implicit", 4));
        	protocolList.add(Pair.create("SFTP", 5));
		}
    	protocolList.add(Pair.create("WebDAV", 6));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			protocolList.add(Pair.create("WebDAV SSL", 7));
		}
	}

	/**
	 * Each row holds a host prefix, a type and a spinner label. onItemSelected indexes this list
	 * by spinner position, and isCloudProvider and onCreate match against it.
	 */
	private final static ArrayList<Triple<String, Integer, String>> cloudProviderList = new ArrayList<Triple<String, Integer, String>>();
	static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        	cloudProviderList.add(Triple.of("dav.box.com/dav", 7, "BOX"));
        	cloudProviderList.add(Triple.of("webdav.cloudme.com", 7, "CloudMe"));
        }
		cloudProviderList.add(Triple.of("Dropbox", 8, "Dropbox"));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (MainApp.isPlayServicesAvailable)
				cloudProviderList.add(Triple.of("Google Drive", 9, "Google Drive"));
		}
	}
	
	/**
	 * Applies the same test as onCreate: the host starts with a row's prefix and the protocol
	 * equals that row's type; host must not be null.
	 */
	public static boolean isCloudProvider(String host, int protocol) {
		for (Triple<String, Integer, String> cloudInfo : cloudProviderList) {
			if (host.startsWith(cloudInfo.first) && protocol == cloudInfo.second)
				return true;
		}
		return false;
	}
}
