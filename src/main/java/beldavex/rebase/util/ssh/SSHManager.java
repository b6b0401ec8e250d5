package beldavex.rebase.util.ssh;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;

import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.IOUtils;
import net.schmizz.sshj.common.KeyType;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.sftp.SFTPClient;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;

/**
 * One SSH connection with its SFTP channel. Host keys are checked against ~/.ssh/known_hosts; the
 * key of a host not listed there yet is added (a changed key is refused).
 */
public class SSHManager {
    private final RemoteHost remoteHost;
    private SSHClient client;
    private SFTPClient sftp;

    public SSHManager(RemoteHost remoteHost) {
        this.remoteHost = remoteHost;
    }

    public RemoteHost getRemoteHost() {
        return remoteHost;
    }

    /**
     * A client that is connected but not yet authenticated does not count.
     */
    public synchronized boolean isConnected() {
        return client != null && client.isConnected() && client.isAuthenticated();
    }

    public synchronized void connect() throws IOException {
        if (isConnected()) return;
        // Drops any stale client and SFTP channel, so a new client is never paired with an old
        // channel.
        close();
        File knownHosts = new File(System.getProperty("user.home"), ".ssh/known_hosts");
        // Makes sure the file can be written for a host seen for the first time.
        Files.createDirectories(knownHosts.toPath().getParent());
        SSHClient ssh = new SSHClient();
        ssh.addHostKeyVerifier(new OpenSSHKnownHosts(knownHosts) {
            @Override
            protected boolean hostKeyUnverifiableAction(String hostname, PublicKey key) {
                try {
                    // An unknown host's key is appended to known_hosts and accepted. If writing it
                    // fails, the host is refused.
                    write(new HostEntry(null, hostname, KeyType.fromKey(key), key));
                    return true;
                } catch (IOException e) {
                    return false;
                }
            }
        });
        // If connecting or authenticating fails, the half-open client is closed and client stays
        // null.
        try {
            ssh.connect(remoteHost.host, remoteHost.port);
            if (remoteHost.privateKey != null && !remoteHost.privateKey.isBlank()) {
                ssh.authPublickey(remoteHost.user, ssh.loadKeys(remoteHost.privateKey));
            } else {
                ssh.authPassword(remoteHost.user, remoteHost.password);
            }
        } catch (IOException e) {
            ssh.close();
            throw e;
        }
        // Set only after authentication, so the command below finds isConnected() true and
        // connect() returns at once.
        client = ssh;
        // printf adds no newline, so the home path comes back bare.
        remoteHost.setHomeDirectory(runRemoteCommandWithOutput("printf %s \"$HOME\""));
    }

    /** Connects if needed and opens the SFTP channel. */
    public synchronized void connectSFTPSync() throws IOException {
        connect();
        getSftpClient();
    }

    public synchronized SFTPClient getSftpClient() throws IOException {
        // The channel is opened once and reused until close() clears it.
        if (sftp == null) {
            connect();
            sftp = client.newSFTPClient();
        }
        return sftp;
    }

    public synchronized Session startSession() throws IOException {
        connect();
        // Each call opens a new session, which the caller must close.
        return client.startSession();
    }

    /**
     * Runs the command and returns its output without trailing white space. A command that fails
     * and writes to stderr throws with that text.
     */
    public String runRemoteCommandWithOutput(String command) throws IOException {
        // This method is not synchronized itself; only startSession takes the lock. The session
        // and the command are closed on every path.
        try (Session session = startSession(); Session.Command cmd = session.exec(command)) {
            String out = IOUtils.readFully(cmd.getInputStream()).toString(StandardCharsets.UTF_8);
            String err = IOUtils.readFully(cmd.getErrorStream()).toString(StandardCharsets.UTF_8);
            cmd.join();
            Integer status = cmd.getExitStatus();
            // A non-zero exit with empty stderr still returns stdout, and a missing exit status
            // counts as success.
            if (status != null && status != 0 && !err.isBlank()) throw new IOException(err.trim());
            return out.stripTrailing();
        }
    }

    /** The string as one single-quoted shell word. */
    public String shQuote(String value) {
        // E.g. it's becomes 'it'\''s', and null becomes ''.
        return value == null ? "''" : "'" + value.replace("'", "'\\''") + "'";
    }

    /** A tmux session name for a server folder: its path with every other character as '_'. */
    public String getSessionName(String serverPath) {
        // E.g. "/srv/my server" gives "remotely__srv_my_server". Paths that differ only in
        // replaced characters share one name, such as "a b" and "a_b".
        return "remotely_" + serverPath.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    public void prepareRemoteDirectorySync(String directory) throws IOException {
        getSftpClient().mkdirs(directory);
    }

    public boolean remoteFileExists(String path) throws IOException {
        // statExistence gives null for a missing path.
        return getSftpClient().statExistence(path) != null;
    }

    public void renameRemoteFile(String from, String to) throws IOException {
        getSftpClient().rename(from, to);
    }

    /** Copies a local file to the host. */
    public void upload(Path local, String remote) throws IOException {
        getSftpClient().put(local.toString(), remote);
    }

    /**
     * Close errors are ignored, and both fields are cleared even when closing fails.
     */
    private synchronized void close() {
        try {
            if (sftp != null) sftp.close();
            if (client != null) client.close();
        } catch (IOException ignored) {
        }
        sftp = null;
        client = null;
    }
}
