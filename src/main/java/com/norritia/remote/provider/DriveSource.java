/*
 * Connects to one Google Drive account with the read-only OAuth2 scope and maps slash-separated
 * paths onto Drive file IDs, fetching metadata on demand. resolveEntry turns a path into an ID via
 * resolveId, which recurses up to the nearest cached ancestor and then looks each missing name up
 * under its parent. loadEntry fetches a file's metadata once per ID. listChildren queries a
 * folder's children page by page and fills both caches. openStream issues an authorized GET on a
 * file's download URL. Both cache maps start with only the root and grow with each lookup, and
 * this class never removes entries from them.
 */
package com.norritia.remote.provider;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norritia.musicplayer.MainApp;
import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteProvider;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriveSource extends RemoteProvider {
    /**
     * One source per account name, so repeated lookups share their ID and metadata caches; sources
     * made without a name are never stored here.
     */
    private static final Map<String, DriveSource> instances = new HashMap<String, DriveSource>();
    private final com.google.api.services.drive.Drive driveService;
    private final com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;
    private final Map<String, String> pathIds;         // file path -> Google Drive ID
    private final Map<String, DriveMeta> entries;      // id -> drive entry meta data
    /**
     * Static, so it is shared by all accounts; it is set by setActivity and cleared at the end of
     * listChildren unless an IOException returned early.
     */
    private static SherlockFragmentActivity activity = null;

    public DriveSource() {
        this(null);
    }

    private DriveSource(String accountName) {
        super(9, "https://drive.google.com/");
        // The account is left unselected when no name is passed.
        credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(
                MainApp.getAppContext(), Collections.singleton("https://www.googleapis.com/auth/drive.readonly"));
        if (accountName != null)
            credential.setSelectedAccountName(accountName);
        // The root URL can be overridden through the drive.root.url system property; otherwise the
        // library default is used.
        driveService = new com.google.api.services.drive.Drive.Builder(
                com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), credential)
                .setApplicationName("smp/2.0 (Android)")
                .setRootUrl(System.getProperty("drive.root.url", com.google.api.services.drive.Drive.DEFAULT_ROOT_URL)).build();

        // initialize root node
        pathIds = new HashMap<String, String>();
        // Seeds both caches with the top folder under Drive's 'root' alias. Its metadata name is
        // '/', so child paths join to it cleanly.
        pathIds.put("/", "root");
        entries = new HashMap<String, DriveMeta>();
        entries.put("root", new DriveMeta("/", true));
    }

    /**
     * With a name, returns the stored source for it and creates and stores one on first use; with
     * null, returns a new unstored source on each call.
     */
    public static DriveSource forAccount(String accountName) {
        DriveSource source = null;
        if (accountName != null) {
            source = instances.get(accountName);
        } else {
            source = new DriveSource();
        }
        if (source == null && accountName != null) {
            source = new DriveSource(accountName);
            instances.put(accountName, source);
        }
        return source;
    }

    public static void setActivity(SherlockFragmentActivity activity) {
        DriveSource.activity = activity;
    }

    @Override
    public RemoteEntry getEntry(String path) {
        return resolveEntry(path);
    }

    public DriveEntry resolveEntry(String path) {
        DriveEntry entry = null;
        // A null or empty path is treated as the root.
        if (path == null || path.length() == 0)
            path = "/";
        // Returns null if the path cannot be resolved or its metadata cannot be fetched; any error
        // message is set by those calls.
        String driveId = resolveId(path);
        if (driveId != null) {
            DriveMeta meta = loadEntry(driveId);
            if (meta != null)
                entry = new DriveEntry(path, meta, this);
        }
        return entry;
    }
    public void authorize(SherlockFragmentActivity activity) {
        // Starts the credential's account chooser; the result is delivered to the given activity.
        activity.startActivityForResult(credential.newChooseAccountIntent(), 102);
    }

    /** Returns all entries in a directory.
     *
     * @param path the full path of the directory
     * @return a list of entry metadata, or null on error
     */
    public List<DriveMeta> listChildren(String path)
    {
        List<DriveMeta> entries;
        String pathId = resolveId(path);
        if (pathId == null)
            entries = null;
        else {
            entries = new ArrayList<DriveMeta>();
            try {
                com.google.api.services.drive.Drive.Children.List request = driveService.children().list(pathId);
                // Restricts results to folders and audio files that are neither trashed nor
                // hidden, so other file types never appear in listings.
                String query = "trashed = false and hidden = false and (mimeType = 'application/vnd.google-apps.folder'"
                        + " or mimeType contains 'audio/')";
                request.setQ(query);
                // Keeps fetching pages until the response carries a null or empty next-page token.
                do {
                    com.google.api.services.drive.model.ChildList fileList = request.execute();
                    List<com.google.api.services.drive.model.ChildReference> children = fileList.getItems();
                    for (com.google.api.services.drive.model.ChildReference child : children) {
                        String childId = child.getId();
                        // Fetches each child's metadata unless it is cached; a child whose fetch
                        // fails is skipped.
                        DriveMeta meta = loadEntry(childId);
                        if (meta != null) {
                            entries.add(meta);
                            // Caches the child's path for later resolveId calls; folder names end
                            // in '/', so folder paths do too.
                            String childPath = path + meta.name;
                            pathIds.put(childPath, childId);
                        }
                    }
                    request.setPageToken(fileList.getNextPageToken());
                } while (request.getPageToken() != null && request.getPageToken().length() > 0);
            } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException ex) {
                // When the credential needs user action, the recovery intent is launched on the
                // registered activity, if any, and the listing returns null.
                if (activity != null)
                    activity.startActivityForResult(ex.getIntent(), 103);
                setErrorMessage(ex.getCause().getMessage());
                entries = null;
            } catch (IOException ex) {
                setErrorMessage(ex.getMessage());
                return null;
            }
            // After this, a later auth failure launches nothing until setActivity is called again.
            activity = null;
        }
        return entries;
    }

    private String resolveId(String path)
    {
        // A cache hit returns at once; otherwise the ID is resolved from the parent's ID.
        String pathId = pathIds.get(path);
        try {
            if (pathId == null) {
                // split up path into last element (name) and the rest
                int slash = path.lastIndexOf('/', path.length() - 2);
                String parentPath = path.substring(0, slash + 1);
                String childName = path.substring(slash + 1);
                if (childName.endsWith("/"))
                    childName = childName.substring(0, childName.length() - 1);
                // The recursion stops at the cached root or at any cached ancestor.
                String parentId = resolveId(parentPath);
                if (parentId == null)
                    pathId = null;
                else {
                    com.google.api.services.drive.Drive.Children.List request = driveService.children().list(parentId);
                    // escape backslashes and quotes inside the query literal
                    String escapedName = childName.replace("\\", "\\\\").replace("'", "\\'");
                    String query = "trashed = false and hidden = false and (mimeType = 'application/vnd.google-apps.folder'"
                            + " or mimeType contains 'audio/')and title = '" + escapedName + "'";
                    request.setQ(query);
                    try {
                        com.google.api.services.drive.model.ChildList fileList = request.execute();
                        List<com.google.api.services.drive.model.ChildReference> children = fileList.getItems();
                        // Only a single match is accepted; zero or several children with that
                        // title leave the ID null and cache nothing.
                        if (children.size() == 1) {
                            pathId = children.get(0).getId();
                            // Prefetches the metadata so the caller's loadEntry finds it cached;
                            // the path is cached exactly as given, with or without a trailing
                            // slash.
                            loadEntry(pathId);
                            pathIds.put(path, pathId);
                        }
                    } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException ex) {
                        if (activity != null)
                            activity.startActivityForResult(ex.getIntent(), 103);
                    }catch (VerifyError ex) {
                        setErrorMessage(ex.getMessage());
                    }
                }
            }
        } catch (Exception ex ){
            // Any other exception is reported through the error message, and the ID found so far
            // is returned.
            setErrorMessage(ex.getMessage());
        }

        return pathId;
    }

    /** Make sure entry data for the given id is available. */
    private DriveMeta loadEntry(String driveId)
    {
        // Each ID is fetched from Drive at most once per source; later calls read the cache.
        DriveMeta meta = entries.get(driveId);
        if (meta == null) {
            com.google.api.services.drive.model.File driveFile = null;
            try {
                driveFile = driveService.files().get(driveId).execute();
            } catch (IOException ex) {
                setErrorMessage(ex.getMessage());
                return null;
            }
            String title = driveFile.getTitle();
            // Folders are recognized by the suffix '.folder' in their MIME type.
            boolean isFolder = driveFile.getMimeType().endsWith(".folder");
            meta = new DriveMeta(title, isFolder);
            com.google.api.client.util.DateTime modifiedDate = driveFile.getModifiedDate();
            if (modifiedDate != null)
                meta.lastModified = modifiedDate.getValue();
            // Folder names get a trailing '/' so paths built from them mark directories. Only
            // files get a size and a download URL, so folders keep 0 and null.
            if (isFolder)
                meta.name += "/";
            else {
                meta.size = driveFile.getFileSize();
                meta.downloadUrl = driveFile.getDownloadUrl();
            }
            entries.put(driveId, meta);
        }
        return meta;
    }

    /** Create a stream to read a file's content.
     *
     * @param downloadUrl the file's download URL
     * @param offset an optional read position
     * @return an input stream to read from the file
     */
    public InputStream openStream(String downloadUrl, long offset) {
        InputStream fileStream = null;
        // A missing URL or a negative offset returns null without any request.
        if (downloadUrl != null && downloadUrl.length() != 0 && offset >= 0) {

            try {
                com.google.api.client.http.HttpRequest request = driveService.getRequestFactory().buildGetRequest(new com.google.api.client.http.GenericUrl(downloadUrl));

                // A positive offset requests the rest of the file through an HTTP Range header;
                // offset 1000 sends 'bytes=1000-'.
                if (offset > 0)
                    request.getHeaders().setRange("bytes=" + offset + "-");
                // On IOException the result stays null and the error message is set; the caller
                // owns and closes a returned stream.
                fileStream = request.execute().getContent();
            } catch (IOException ex) {
                setErrorMessage(ex.getMessage());
            }
        }
        return fileStream;
    }
}
