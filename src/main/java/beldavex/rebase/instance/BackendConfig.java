package beldavex.rebase.instance;

import java.util.HashMap;
import java.util.Map;

/** Where an instance lives: type LOCAL, or SSH with host, port, username and password or privateKey. */
public class BackendConfig {
    /**
     * Instance.getBackend picks SSH only for "SSH", ignoring case. Any other value gives a local
     * backend.
     */
    public String type = "LOCAL";
    public Map<String, String> credentials = new HashMap<>();
}
