package testsupport;

import java.nio.file.Files;
import java.nio.file.Path;

import beldavex.rebase.instance.Instance;

/** Instances on the sshd that .ci/run starts; the pom passes its host, port and key. */
public final class Ssh {
    private Ssh() {}

    /** An instance in a new folder on the SSH host (this machine). */
    public static Instance instance(String name, boolean server) throws Exception {
        Instance instance = new Instance(name, server);
        // A local temp folder serves as the remote path because the SSH host is this machine.
        instance.setPath(Files.createTempDirectory("remote-" + name).toString());
        instance.getBackendConfig().type = "SSH";
        // The ssh.host, ssh.port and ssh.key properties override the defaults localhost, 2222 and
        // the key in the home folder.
        instance.getBackendConfig().credentials.put("host", System.getProperty("ssh.host", "localhost"));
        instance.getBackendConfig().credentials.put("port", System.getProperty("ssh.port", "2222"));
        instance.getBackendConfig().credentials.put("username", System.getProperty("user.name"));
        // privateKey holds the path of the key file.
        instance.getBackendConfig().credentials.put("privateKey", System.getProperty("ssh.key", Path.of(System.getProperty("user.home"), ".ssh/remotely_ci_ed25519").toString()));
        return instance;
    }
}
