package beldavex.rebase.util.ssh;

/** An SSH login: host, port, user and a password or private key file. */
public class RemoteHost {
    /** user@host:port */
    public final String hostId;
    final String host;
    final int port;
    final String user;
    final String password;
    /**
     * When not blank this is used in preference to the password.
     */
    final String privateKey;
    /**
     * Volatile because the connecting thread writes it and other threads read it without a lock.
     */
    private volatile String homeDirectory;

    public RemoteHost(String host, int port, String user, String password, String privateKey) {
        // E.g. user "u", host "h" and port 22 give "u@h:22".
        this.hostId = user + "@" + host + ":" + port;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.privateKey = privateKey;
    }

    /** The user's home folder on the host; known once connected. */
    public String getHomeDirectory() {
        return homeDirectory;
    }

    void setHomeDirectory(String homeDirectory) {
        this.homeDirectory = homeDirectory;
    }
}
