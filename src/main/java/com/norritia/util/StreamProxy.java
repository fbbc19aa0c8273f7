package com.norritia.util;

import android.util.Log;
import android.util.Pair;

import com.norritia.musicplayer.MediaDevice;
import com.norritia.remote.RemoteEntry;
import com.norritia.remote.RemoteInputStream;
import com.norritia.remote.RemoteProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * A small HTTP server on the loopback interface that hands remote songs to MediaPlayer. open()
 * connects to the song's server and gives the song its own URL; the two songs opened last stay
 * open (the one playing and the one preloaded for gapless playback). Range requests are served
 * through RemoteEntry.openStreamAt and RemoteInputStream.seek, so the player can seek.
 */
public class StreamProxy implements Runnable {
	/** Songs kept open: the current one and the preloaded next one. */
	private static final int OPEN_SONGS = 2;
	private static final String[] CONTENT_TYPES = {
		".mp3", "audio/mpeg", ".m4a", "audio/mp4", ".mp4", "audio/mp4", ".aac", "audio/aac", ".ogg", "audio/ogg",
		".oga", "audio/ogg", ".opus", "audio/ogg", ".flac", "audio/flac", ".wav", "audio/x-wav", ".wma", "audio/x-ms-wma",
		".mid", "audio/midi", ".amr", "audio/amr", ".3gp", "audio/3gpp", ".mka", "audio/x-matroska",
	};

	private ServerSocket serverSocket;
	private final LinkedList<Song> songs = new LinkedList<Song>();
	private int serial;

	/** An opened song. Its stream is used by one request at a time; a newer request takes over. */
	private static class Song {
		RemoteProvider provider;
		String server;
		int type;
		RemoteEntry entry;
		String path;
		String contentType;
		RemoteInputStream stream;
		Socket client;
		boolean busy;
		boolean closed;
	}

	public void start() throws IOException {
		serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this, "StreamProxy");
		thread.setDaemon(true);
		thread.start();
	}

	/** Server address and protocol of the song opened last, or null. */
	public synchronized Pair<String, Integer> getServer() {
		Song song = songs.peekLast();
		return song != null ? Pair.create(song.server, song.type) : null;
	}

	/** Connects to the device and opens the file; false when it cannot be read. */
	public boolean open(MediaDevice device, String filePath, int songId) {
		Song song = new Song();
		song.server = device.server;
		song.type = device.type;
		try {
			song.provider = RemoteProvider.createProvider(device.type, device.server, device.port,
					device.userName, device.password, device.domain);
			song.entry = song.provider != null ? song.provider.getEntry(filePath) : null;
			song.stream = song.entry != null ? song.entry.openStream() : null;
		} catch (RuntimeException ex) {
			Log.w("SMP", "Error opening " + filePath + ": " + ex.getMessage(), ex);
		}
		if (song.stream == null || !song.stream.isOpen()) {
			finish(song);
			return false;
		}
		int dot = filePath.lastIndexOf('.');
		String ext = dot != -1 && filePath.indexOf('/', dot) == -1 ? filePath.substring(dot).toLowerCase(Locale.US) : "";
		song.contentType = "application/octet-stream";
		for (int i = 0; i < CONTENT_TYPES.length; i += 2) {
			if (CONTENT_TYPES[i].equals(ext)) {
				song.contentType = CONTENT_TYPES[i + 1];
			}
		}
		List<Song> dropped = new ArrayList<Song>();
		synchronized (this) {
			song.path = "/" + (++serial) + "/" + songId + ext;
			songs.add(song);
			while (songs.size() > OPEN_SONGS) {
				dropped.add(songs.removeFirst());
			}
		}
		for (Song old : dropped) {
			drop(old);
		}
		return true;
	}

	/** URL of the song opened last, "" if none. */
	public synchronized String getLocalUrl() {
		Song song = songs.peekLast();
		return song != null ? "http://127.0.0.1:" + serverSocket.getLocalPort() + song.path : "";
	}

	/** Entry of the song opened last, or null. */
	public synchronized RemoteEntry getSource() {
		Song song = songs.peekLast();
		return song != null ? song.entry : null;
	}

	/** Closes the song opened last, e.g. when the player could not take it. */
	public void release() {
		Song song;
		synchronized (this) {
			song = songs.pollLast();
		}
		if (song != null) {
			drop(song);
		}
	}

	/** Stops the server and closes all songs. */
	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException ex) {
			Log.w("SMP", "Error closing proxy: " + ex.getMessage());
		}
		List<Song> all;
		synchronized (this) {
			all = new ArrayList<Song>(songs);
			songs.clear();
		}
		for (Song song : all) {
			drop(song);
		}
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try {
				final Socket client = serverSocket.accept();
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(client);
					}
				}, "StreamProxyClient").start();
			} catch (IOException ex) {
				// closed by stop()
			}
		}
	}

	/** Answers one GET or HEAD request: 200 for the whole file, 206 for a byte range. */
	private void serve(Socket client) {
		Song song = null;
		RemoteInputStream in = null;
		boolean taken = false;
		try {
			client.setSoTimeout(30000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
			String[] request = String.valueOf(reader.readLine()).split(" ");
			String range = null;
			for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine()) {
				if (line.regionMatches(true, 0, "Range:", 0, 6)) {
					range = line.substring(6).trim();
				}
			}
			synchronized (this) {
				for (Song s : songs) {
					if (request.length > 1 && s.path.equals(request[1])) {
						song = s;
					}
				}
			}
			OutputStream out = client.getOutputStream();
			if (song == null) {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			long size = song.entry.getSize() > 0 ? song.entry.getSize() : song.stream != null ? song.stream.getSize() : 0;
			long start = 0;
			long end = size - 1;
			boolean partial = range != null && range.startsWith("bytes=") && size > 0;
			if (partial) {
				// the first range only: "a-b", "a-" or the last n bytes "-n"
				String spec = range.substring(6).split(",")[0].trim();
				int dash = spec.indexOf('-');
				String first = spec.substring(0, Math.max(dash, 0)).trim();
				String last = spec.substring(dash + 1).trim();
				if (first.length() == 0) {
					start = Math.max(0, size - Long.parseLong(last));
				} else {
					start = Long.parseLong(first);
					if (last.length() > 0) {
						end = Math.min(Long.parseLong(last), size - 1);
					}
				}
				if (start >= size || start > end) {
					out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + size
							+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
					return;
				}
			}

			in = take(song, client, start);
			taken = true;
			StringBuilder header = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
			header.append("Content-Type: ").append(song.contentType).append("\r\nAccept-Ranges: bytes\r\n");
			if (size > 0) {
				header.append("Content-Length: ").append(end - start + 1).append("\r\n");
			}
			if (partial) {
				header.append("Content-Range: bytes ").append(start).append('-').append(end).append('/').append(size).append("\r\n");
			}
			out.write(header.append("Connection: close\r\n\r\n").toString().getBytes("ISO-8859-1"));
			if (!"HEAD".equals(request[0])) {
				byte[] buffer = new byte[16384];
				long left = size > 0 ? end - start + 1 : Long.MAX_VALUE;
				while (left > 0) {
					int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
					if (n <= 0) {
						break;
					}
					out.write(buffer, 0, n);
					left -= n;
				}
			}
			out.flush();
		} catch (IOException ex) {
			// the player closed the connection, or a newer request took the song over
		} catch (RuntimeException ex) {
			Log.w("SMP", "Error serving stream: " + ex.getMessage(), ex);
		} finally {
			if (taken) {
				giveBack(song, client, in);
			}
			try {
				client.close();
			} catch (IOException ex) {
				// already closed
			}
		}
	}

	/** Waits until the song's stream is free, ending the request that has it, and positions it at start. */
	private RemoteInputStream take(Song song, Socket client, long start) throws IOException {
		RemoteInputStream in;
		synchronized (song) {
			closeSocket(song.client);
			while (song.busy && !song.closed) {
				try {
					song.wait();
				} catch (InterruptedException ex) {
					throw new IOException("Interrupted");
				}
			}
			if (song.closed) {
				throw new IOException("Song closed");
			}
			song.busy = true;
			song.client = client;
			in = song.stream;
			song.stream = null;
		}
		try {
			if (in == null || !in.isOpen()) {
				if (in != null) {
					in.close();
				}
				in = song.entry.openStreamAt(start);
				if (in == null || !in.isOpen()) {
					throw new IOException("Cannot open " + song.entry.getPath());
				}
			} else if (in.getPosition() != start) {
				in.seek(start);
			}
		} catch (IOException ex) {
			giveBack(song, client, in);
			throw ex;
		}
		return in;
	}

	/** Keeps the stream for the next request, or closes the song if it was dropped meanwhile. */
	private void giveBack(Song song, Socket client, RemoteInputStream in) {
		synchronized (song) {
			song.busy = false;
			if (song.client == client) {
				song.client = null;
			}
			if (song.stream == null) {
				song.stream = in;
			} else if (in != null) {
				in.close();
			}
			song.notifyAll();
			if (!song.closed) {
				return;
			}
		}
		finish(song);
	}

	/** Marks the song closed; its stream and connection are closed once no request uses them. */
	private void drop(Song song) {
		synchronized (song) {
			song.closed = true;
			closeSocket(song.client);
			song.notifyAll();
			if (song.busy) {
				return;
			}
		}
		finish(song);
	}

	private void finish(Song song) {
		if (song.stream != null) {
			song.stream.close();
			song.stream = null;
		}
		if (song.provider != null) {
			song.provider.disconnect();
		}
	}

	private static void closeSocket(Socket socket) {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException ex) {
			// already closed
		}
	}
}
