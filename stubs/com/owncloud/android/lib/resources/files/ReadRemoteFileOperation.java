// Stand-in for the ownCloud Android library (com.owncloud.android.lib), which no registry serves:
// only the members the app calls. Reads a file's or folder's properties with a WebDAV PROPFIND
// (Depth 0) over Commons HttpClient 3.1 and parses the multistatus answer with the JDK's DOM.
package com.owncloud.android.lib.resources.files;

import android.net.Uri;

import com.owncloud.android.lib.common.OwnCloudClient;
import com.owncloud.android.lib.common.network.WebdavUtils;
import com.owncloud.android.lib.common.operations.RemoteOperationResult;

import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The result's data is one RemoteFile.
 */
public class ReadRemoteFileOperation {
	private static final String DAV = "DAV:";
	private final String remotePath;
	private final int depth;

	public ReadRemoteFileOperation(String remotePath) {
		this(remotePath, 0);
	}

	ReadRemoteFileOperation(String remotePath, int depth) {
		this.remotePath = remotePath;
		this.depth = depth;
	}

	public RemoteOperationResult execute(OwnCloudClient client) {
		RemoteOperationResult result;
		EntityEnclosingMethod propfind = new EntityEnclosingMethod(client.getWebdavUri() + WebdavUtils.encodePath(remotePath)) {
			public String getName() {
				return "PROPFIND";
			}
		};
		try {
			propfind.setRequestHeader("Depth", String.valueOf(depth));
			// Only these four properties are requested, so a RemoteFile here carries no ETag,
			// unlike the ownCloud library, whose RemoteFile reads and exposes one.
			propfind.setRequestEntity(new StringRequestEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:propfind xmlns:d=\"DAV:\"><d:prop>"
					+ "<d:resourcetype/><d:getcontenttype/><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>", "text/xml", "UTF-8"));
			int status = client.executeMethod(propfind);
			result = new RemoteOperationResult(status == 207, status);
			if(status == 207)
				result.setData(parse(propfind, client.getWebdavUri().getPath()));
		}
		catch (Exception e) {
			result = new RemoteOperationResult(e);
		}
		finally {
			propfind.releaseConnection();
		}
		return result;
	}

	/** One RemoteFile per response, in the server's order (a folder comes before its contents). */
	private static ArrayList<Object> parse(EntityEnclosingMethod propfind, String rootPath) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		NodeList responses = factory.newDocumentBuilder().parse(propfind.getResponseBodyAsStream()).getElementsByTagNameNS(DAV, "response");
		if(rootPath == null || rootPath.endsWith("/"))
			rootPath = (rootPath == null) ? "" : rootPath.substring(0, rootPath.length() - 1);
		ArrayList<Object> files = new ArrayList<Object>();
		for(int i = 0; i < responses.getLength(); i++) {
			Element response = (Element) responses.item(i);
			String path = Uri.parse(text(response, "href")).getPath();
			if(path.startsWith(rootPath))
				path = path.substring(rootPath.length());
			boolean isFolder = response.getElementsByTagNameNS(DAV, "collection").getLength() > 0;
			if(!path.startsWith("/"))
				path = "/" + path;
			if(isFolder && !path.endsWith("/"))
				path += "/";
			RemoteFile file = new RemoteFile(path);
			file.mimeType = isFolder ? "DIR" : text(response, "getcontenttype");
			String length = text(response, "getcontentlength");
			file.length = (length != null && length.length() > 0) ? Long.parseLong(length) : 0;
			String modified = text(response, "getlastmodified");
			try {
				if(modified != null)
					file.modifiedTimestamp = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(modified).getTime();
			}
			catch (ParseException e) {
			}
			files.add(file);
		}
		return files;
	}

	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS(DAV, name);
		return (nodes.getLength() > 0) ? nodes.item(0).getTextContent().trim() : null;
	}
}
