package com.norritia.remote;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultFtpHandler;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.message.MessageResourceFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

/**
 * Real servers on 127.0.0.1 for tests, each serving a folder of this machine to USER / PASSWORD:
 * ftp() - Apache FtpServer, plain FTP with AUTH TLS on port, implicit FTPS on implicitPort, anonymous allowed too,
 * answering FEAT before login as most servers do (so the client uses UTF-8, MLSD and MLST), or with
 * ftp(root, false) only after login as Apache FtpServer does by itself (the client then lists with LIST, asks MDTM/SIZE);
 * its MLST reply gets the leading space of RFC 3659 that FtpServer 1.2.0 leaves out;
 * sftp() - Apache MINA SSHD; smb() - Debian's smbd (SMB1 for jcifs), the folder as share SHARE ("/music/...").
 * Each call starts a new server on free ports; call stop() (e.g. in @After).
 */
public final class TestServers {
	public static final String HOST = "127.0.0.1";
	public static final String USER = "tester";
	public static final String PASSWORD = "secret";
	public static final String SHARE = "music";

	private static File keystore;

	public static final class Server {
		/** FTP (plain or AUTH TLS), SFTP or SMB port. */
		public final int port;
		/** FTP only: the implicit FTPS port. */
		public final int implicitPort;
		private final Runnable stopper;

		Server(int port, int implicitPort, Runnable stopper) {
			this.port = port;
			this.implicitPort = implicitPort;
			this.stopper = stopper;
		}

		public void stop() {
			stopper.run();
		}
	}

	private TestServers() {
	}

	public static Server ftp(File root) throws Exception {
		return ftp(root, true);
	}

	public static Server ftp(File root, boolean featBeforeLogin) throws Exception {
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore());
		ssl.setKeystorePassword(PASSWORD);
		FtpServerFactory factory = new FtpServerFactory();
		int port = freePort(), implicitPort = freePort();
		for (int p : new int[] { port, implicitPort }) {
			ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress(HOST);
			listener.setPort(p);
			listener.setSslConfiguration(ssl.createSslConfiguration());
			listener.setImplicitSsl(p == implicitPort);
			Listener created = listener.createListener();
			if (featBeforeLogin) {
				Field handler = created.getClass().getDeclaredField("handler");
				handler.setAccessible(true);
				handler.set(created, new FeatBeforeLogin());
			}
			factory.addListener(p == port ? "default" : "implicit", created);
		}
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		for (String name : new String[] { USER, "anonymous" }) {
			BaseUser user = new BaseUser();
			user.setName(name);
			user.setPassword(PASSWORD);
			user.setHomeDirectory(root.getAbsolutePath());
			users.save(user);
		}
		factory.setUserManager(users);
		MessageResourceFactory messages = new MessageResourceFactory();
		messages.setCustomMessageDirectory(keystore().getParentFile());
		factory.setMessageResource(messages.createMessageResource());
		FtpServer server = factory.createServer();
		server.start();
		return new Server(port, implicitPort, server::stop);
	}

	/** Apache FtpServer's handler, but FEAT is answered before login too. */
	private static final class FeatBeforeLogin extends DefaultFtpHandler {
		private FtpServerContext context;

		@Override
		public void init(FtpServerContext context, Listener listener) {
			super.init(context, listener);
			this.context = context;
		}

		@Override
		public void messageReceived(FtpIoSession session, FtpRequest request) throws Exception {
			if (!session.isLoggedIn() && "FEAT".equals(request.getCommand()))
				context.getCommandFactory().getCommand("FEAT").execute(session, context, request);
			else
				super.messageReceived(session, request);
		}
	}

	public static Server sftp(File root) throws IOException {
		return sftp(root, 0);
	}

	/** An SFTP server on the given port (0: a free one). */
	public static Server sftp(File root, int port) throws IOException {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost(HOST);
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		sshd.start();
		return new Server(sshd.getPort(), 0, () -> {
			try {
				sshd.stop(true);
			} catch (IOException e) {
			}
		});
	}

	/** Needs Debian's samba and root (it adds the unix user USER if missing). smbd runs in its own process group:
	 *  it signals its whole group when it stops. */
	public static Server smb(File root) throws Exception {
		File dir = Files.createTempDirectory("smbd").toFile();
		File conf = new File(dir, "smb.conf");
		int port = freePort();
		String d = dir.getAbsolutePath();
		Files.write(conf.toPath(), ("[global]\n server role = standalone server\n server min protocol = NT1\n"
				+ " smb ports = " + port + "\n interfaces = " + HOST + "\n bind interfaces only = yes\n disable netbios = yes\n"
				+ " pid directory = " + d + "\n lock directory = " + d + "\n state directory = " + d + "\n"
				+ " cache directory = " + d + "\n private dir = " + d + "\n ncalrpc dir = " + d + "/ncalrpc\n"
				+ " passdb backend = tdbsam:" + d + "/passdb.tdb\n log file = " + d + "/log\n map to guest = never\n"
				+ " load printers = no\n printcap name = /dev/null\n disable spoolss = yes\n"
				+ "[" + SHARE + "]\n path = " + root.getAbsolutePath() + "\n read only = yes\n valid users = " + USER
				+ "\n force user = root\n").getBytes(StandardCharsets.UTF_8));
		if (run(null, "id", "-u", USER) != 0)
			run(null, "useradd", "-M", USER);
		if (run(PASSWORD + "\n" + PASSWORD + "\n", "smbpasswd", "-c", conf.getPath(), "-a", "-s", USER) != 0)
			throw new IOException("smbpasswd failed");
		Process smbd = new ProcessBuilder(sbin("smbd"), "--foreground", "--configfile=" + conf)
				.redirectErrorStream(true).redirectOutput(new File(dir, "smbd.out")).start();
		Server server = new Server(port, 0, () -> {
			smbd.descendants().forEach(ProcessHandle::destroy);
			smbd.destroy();
			try {
				smbd.waitFor();
				Files.walk(dir.toPath()).sorted(Collections.reverseOrder()).forEach(f -> f.toFile().delete());
			} catch (InterruptedException | IOException e) {
			}
		});
		for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(100)) {
			try (Socket s = new Socket(HOST, port)) {
				return server;
			} catch (IOException e) {
				if (!smbd.isAlive() || System.currentTimeMillis() > end) {
					server.stop();
					throw new IOException("smbd did not start: " + new String(Files.readAllBytes(new File(dir, "smbd.out").toPath())));
				}
			}
		}
	}

	private static synchronized File keystore() throws Exception {
		if (keystore == null) {
			File file = new File(Files.createTempDirectory("ftps").toFile(), "ftps.p12");
			String keytool = System.getProperty("java.home") + "/bin/keytool";
			if (run(null, keytool, "-genkeypair", "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
					"-dname", "CN=" + HOST, "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD,
					"-keystore", file.getPath()) != 0)
				throw new IOException("keytool failed");
			File messages = new File(file.getParentFile(), "FtpStatus.gen");
			Files.write(messages.toPath(),
					"250.MLST=\\n {output.msg}\\nRequested file action okay, completed.\n".getBytes(StandardCharsets.UTF_8));
			for (File f : new File[] { file.getParentFile(), file, messages })
				f.deleteOnExit();
			keystore = file;
		}
		return keystore;
	}

	static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket()) {
			s.bind(new InetSocketAddress(HOST, 0));
			return s.getLocalPort();
		}
	}

	private static String sbin(String name) {
		return new File("/usr/sbin/" + name).exists() ? "/usr/sbin/" + name : name;
	}

	private static int run(String input, String... command) throws Exception {
		command[0] = sbin(command[0]);
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		try (OutputStream in = p.getOutputStream()) {
			if (input != null)
				in.write(input.getBytes(StandardCharsets.UTF_8));
		}
		return p.waitFor();
	}
}
