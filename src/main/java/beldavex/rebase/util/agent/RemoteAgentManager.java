package beldavex.rebase.util.agent;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.schmizz.sshj.xfer.FileSystemFile;

import beldavex.rebase.util.RebaseLogger;
import beldavex.rebase.util.ssh.SSHManager;

/**
 * Deploys and invokes the remotely-agent on a remote host.
 *
 * Notes:
 * - For .sh agents we normalize CRLF → LF before uploading.
 * - We prefer SFTP rename for staging + replace,
 * falling back to `mv` only if SFTP rename fails.
 * - If running the agent reports "permission denied", we relocate it to a user/system
 * bin dir and run the agent from there.
 * - Strings are encoded explicitly as UTF-8.
 */
public class RemoteAgentManager {
    public static final String AGENT_VERSION = "1.0.3";

    private static final String AGENT_NAME = "remotely-agent";

    /**
     * Shared across all instances and kept for the life of the process. Once a host id is added,
     * later calls skip every remote check, even if the remote file is later removed.
     */
    private static final Set<String> verifiedHosts = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Where an agent was relocated to, by host id; the run methods invoke it there. */
    private static final Map<String, String> relocatedAgents = new ConcurrentHashMap<>();

    /**
     * Ensures a compatible agent exists remotely; deploys from classpath if missing or outdated.
     */
    public boolean ensureAgent(SSHManager ssh) {
        String hostId = ssh.getRemoteHost().hostId;
        if (verifiedHosts.contains(hostId)) {
            return true;
        }

        try {
            if (!ssh.isConnected()) {
                RebaseLogger.log("Agent: SSH not connected, attempting to connect.");
                ssh.connect();
            }

            // Resolve the staging path under the remote home directory
            String home = resolveHome(ssh);
            // Avoids a double slash when home ends with "/", e.g. "/" gives "/.remotely/bin".
            String binDir = (home.endsWith("/") ? home + ".remotely/bin" : home + "/.remotely/bin");
            String agentPath = binDir + "/" + AGENT_NAME;

            RebaseLogger.log("Agent: Ensuring remote directory " + binDir);
            ssh.prepareRemoteDirectorySync(binDir);

            // Check existing agent version (use `bash` in case exec perms are missing)
            String currentVer = ssh.runRemoteCommandWithOutput("bash " + shQuote(agentPath) + " version 2>/dev/null || echo \"\"");
            // A missing or failing agent gives empty output through the echo fallback, which
            // forces an upload; so does any version other than AGENT_VERSION.
            boolean uploadNeeded = currentVer == null || currentVer.isBlank() || !currentVer.trim().equals(AGENT_VERSION);

            if (!uploadNeeded) {
                verifiedHosts.add(hostId);
                return true;
            }

            // Determine target platform
            String arch = normalize(ssh.runRemoteCommandWithOutput("uname -m").trim());
            String os = normalize(ssh.runRemoteCommandWithOutput("uname -s").trim());
            RebaseLogger.log(String.format("Agent: Detected remote OS: '%s', Arch: '%s'", os, arch));

            String resourcePath = pickResourcePath(os, arch);
            if (resourcePath == null) {
                RebaseLogger.log("Agent: No agent binary for this platform in classpath.");
                return false;
            }

            try (InputStream is = getClass().getResourceAsStream(resourcePath)) {
                if (is == null) {
                    RebaseLogger.log("Agent: Agent binary not found in classpath at " + resourcePath);
                    return false;
                }

                // Read all agent bytes, normalize CRLF → LF if it's a shell script
                byte[] bytes = is.readAllBytes();
                // Only shell scripts are re-encoded. Binary agents are uploaded byte for byte.
                if (resourcePath.endsWith(".sh")) {
                    String script = new String(bytes, StandardCharsets.UTF_8);
                    // Convert CRLF (\r\n) and lone CR (\r) to LF (\n)
                    script = script.replace("\r\n", "\n").replace("\r", "\n");
                    bytes = script.getBytes(StandardCharsets.UTF_8);
                }

                // Write normalized bytes to a local temp file for the SFTP upload
                Path localTmp = Files.createTempFile("remotely-agent-", ".bin");
                Files.write(localTmp, bytes);

                // Upload to remote temp via SFTP
                String remoteTmp = agentPath + ".uploading";
                RebaseLogger.log("Agent: Uploading agent binary to " + remoteTmp + " via SFTP(local)");
                try {
                    ssh.getSftpClient().put(new FileSystemFile(localTmp.toFile()), remoteTmp);
                } finally {
                    try {
                        Files.deleteIfExists(localTmp);
                    } catch (Exception ignored) {
                    }
                }

                // Replace using SFTP rename (falls back to mv)
                try {
                    if (ssh.remoteFileExists(agentPath)) {
                        try {
                            // The old agent is kept under a timestamped name. A failed backup
                            // rename is ignored, and the main rename then decides the outcome.
                            ssh.renameRemoteFile(agentPath, agentPath + ".old-" + System.currentTimeMillis());
                        } catch (Exception ignored) {
                        }
                    }
                    ssh.renameRemoteFile(remoteTmp, agentPath);
                } catch (Exception renameEx) {
                    String setupCmd = "mv " + shQuote(remoteTmp) + " " + shQuote(agentPath);
                    RebaseLogger.log("Agent: SFTP rename failed, fallback to: " + setupCmd);
                    ssh.runRemoteCommandWithOutput(setupCmd);
                }
            }

            // Ensure presence + version (invoke explicitly through bash so missing exec bits don't matter)
            boolean ok = false;
            String verOut = null;
            // Up to four checks with growing pauses of 250, 400, 550 and 700 ms (1.9 s total) give
            // the freshly moved file time to appear.
            for (int i = 0; i < 4; i++) {
                try {
                    Thread.sleep(250 + i * 150);
                } catch (InterruptedException ignored) {
                }
                verOut = ssh.runRemoteCommandWithOutput("bash " + shQuote(agentPath) + " version 2>&1");
                if (verOut != null && verOut.trim().equals(AGENT_VERSION)) {
                    ok = true;
                    break;
                }
                // "permission denied" ends the retries immediately; the outcome then depends only
                // on the relocation attempt.
                if (verOut != null && verOut.toLowerCase().contains("permission denied")) {
                    ok = relocateAndVerify(ssh, agentPath);
                    break;
                }
            }

            if (!ok) {
                RebaseLogger.log(String.format(
                        "Agent: Agent upload failed verification. Expected '%s', got '%s'.",
                        AGENT_VERSION, verOut));
                // The host is not cached on failure, so the next call tries the whole deployment
                // again.
                return ok;
            }

            verifiedHosts.add(hostId);
            return ok;
        } catch (Exception e) {
            RebaseLogger.log("ensureAgent failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    // --- Runtime relocation (exec bits) ---

    private boolean relocateAndVerify(SSHManager ssh, String currentPath) {
        try {
            String uid = ssh.runRemoteCommandWithOutput("id -u").trim();
            boolean isRoot = "0".equals(uid);
            String home = resolveHome(ssh);
            String targetDir = isRoot ? "/usr/local/bin" : (home.endsWith("/") ? home + ".local/bin" : home + "/.local/bin");

            ssh.prepareRemoteDirectorySync(targetDir);
            String newPath = targetDir + "/" + AGENT_NAME;

            try {
                if (ssh.remoteFileExists(newPath)) {
                    try {
                        ssh.renameRemoteFile(newPath, newPath + ".old-" + System.currentTimeMillis());
                    } catch (Exception ignored) {
                    }
                }
                ssh.renameRemoteFile(currentPath, newPath);
            } catch (Exception mvEx) {
                String cmd = "cp " + shQuote(currentPath) + " " + shQuote(newPath);
                RebaseLogger.log("Agent: Relocating agent to exec path: " + cmd);
                ssh.runRemoteCommandWithOutput(cmd);
            }

            String out = ssh.runRemoteCommandWithOutput("bash " + shQuote(newPath) + " version 2>&1");
            RebaseLogger.log("Agent: Relocated agent version output: '" + out + "'");
            if (out == null || !out.trim().equals(AGENT_VERSION)) return false;
            relocatedAgents.put(ssh.getRemoteHost().hostId, newPath);
            return true;
        } catch (Exception ex) {
            RebaseLogger.log("Agent: relocate failed: " + ex.getMessage());
            return false;
        }
    }

    // --- Public operations ---

    /**
     * Runs the agent 'index' command remotely.
     */
    public boolean runIndex(SSHManager ssh, String instancePath, String outPath) {
        // Success needs both command output and a non-empty file at outPath. The "-s" test fails
        // for a missing or zero-length file.
        try {
            if (!ensureAgent(ssh))
                return false;

            String agentPath = resolveAgentPath(ssh);

            String cmd = "bash " + shQuote(agentPath) + " index --dir " + shQuote(instancePath)
                    + " --out " + shQuote(outPath) + " --format json --with-meta --with-fp --with-icons";
            String out = ssh.runRemoteCommandWithOutput(cmd);
            if (out == null)
                return false;

            String statusCheckCmd = "[ -s " + shQuote(outPath) + " ] && echo OK || echo FAIL";
            String status = ssh.runRemoteCommandWithOutput(statusCheckCmd);
            return status != null && status.trim().equals("OK");
        } catch (Exception e) {
            RebaseLogger.log("runIndex failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Runs the agent 'fetch' command remotely.
     * Expects the manifest file to already be on the remote server.
     */
    public boolean runFetch(SSHManager ssh, String manifestPath) {
        try {
            if (!ensureAgent(ssh))
                return false;

            String agentPath = resolveAgentPath(ssh);

            String cmd = "bash " + shQuote(agentPath) + " fetch --manifest " + shQuote(manifestPath);
            RebaseLogger.log("Agent Fetch: Running command: " + cmd);
            String out = ssh.runRemoteCommandWithOutput(cmd);
            RebaseLogger.log("Agent Fetch: Command output: '" + out + "'");

            // Success is a case-insensitive "done" anywhere in the output, so any message
            // containing that word counts.
            return out != null && out.toLowerCase().contains("done");
        } catch (Exception e) {
            RebaseLogger.log("runFetch failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs the agent 'modpack-install' command remotely.
     * The path to the spec file on the remote host is passed here.
     */
    public boolean runModpackInstall(SSHManager ssh, String specPath) {
        try {
            if (!ensureAgent(ssh))
                return false;

            String agentPath = resolveAgentPath(ssh);

            String cmd = "bash " + shQuote(agentPath) + " modpack-install --spec " + shQuote(specPath);
            RebaseLogger.log("Agent Modpack: Running command: " + cmd);
            String out = ssh.runRemoteCommandWithOutput(cmd);
            RebaseLogger.log("Agent Modpack: Command output: '" + out + "'");

            // Success is signalled by "complete" in the agent output
            return out != null && out.toLowerCase().contains("complete");
        } catch (Exception e) {
            RebaseLogger.log("runModpackInstall failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the raw agent output. Failures come back as a string starting with "Error: " instead
     * of null or an exception.
     */
    public String runExtractManifest(SSHManager ssh, String zipPath) {
        try {
            if (!ensureAgent(ssh))
                return "Error: Failed to ensure remote agent is running.";

            String agentPath = resolveAgentPath(ssh);

            String cmd = "bash " + shQuote(agentPath) + " extract-curseforge-manifest --manifest " + shQuote(zipPath);
            RebaseLogger.log("Agent Manifest: Running command: " + cmd);
            return ssh.runRemoteCommandWithOutput(cmd);
        } catch (Exception e) {
            RebaseLogger.log("runExtractManifest failed: " + e.getMessage());
            e.printStackTrace();
            return "Error: " + e.getMessage();
        }
    }

    public String runCheckZipType(SSHManager ssh, String zipPath) {
        try {
            if (!ensureAgent(ssh))
                return "Error: Failed to ensure remote agent is running.";

            String agentPath = resolveAgentPath(ssh);

            String cmd = "bash " + shQuote(agentPath) + " check-zip-type --zip " + shQuote(zipPath);
            RebaseLogger.log("Agent CheckZipType: Running command: " + cmd);
            return ssh.runRemoteCommandWithOutput(cmd);
        } catch (Exception e) {
            RebaseLogger.log("runCheckZipType failed: " + e.getMessage());
            e.printStackTrace();
            return "Error: " + e.getMessage();
        }
    }

    // --- Helpers ---

    private String resolveHome(SSHManager ssh) {
        String home = ssh.getRemoteHost().getHomeDirectory();
        if (home != null && !home.isBlank())
            return home;

        try {
            if (!ssh.isConnected()) {
                ssh.connect();
            }
            home = ssh.getRemoteHost().getHomeDirectory();
            if (home != null && !home.isBlank())
                return home;
        } catch (Exception ignored) {
        }

        try {
            home = ssh.getSftpClient().canonicalize(".");
            if (home == null || home.isBlank())
                return "/";
            return home;
        } catch (Exception e) {
            return "/";
        }
    }

    /**
     * The agent's path on the host: where it was relocated to, else ~/.remotely/bin.
     */
    private String resolveAgentPath(SSHManager ssh) {
        String home = resolveHome(ssh);
        String binDir = (home.endsWith("/") ? home + ".remotely/bin" : home + "/.remotely/bin");
        return relocatedAgents.getOrDefault(ssh.getRemoteHost().hostId, binDir + "/" + AGENT_NAME);
    }

    /**
     * Picks a packaged agent resource path for the given OS/ARCH.
     */
    private String pickResourcePath(String os, String arch) {
        // Only Linux hosts are served, and with the single shell-script agent whatever the
        // architecture. Every other OS gets null and deployment stops.
        if (!"linux".equals(os))
            return null;
        return "/agent/" + AGENT_NAME + ".sh";
    }

    /**
     * Normalizes `uname` output for matching against resource names.
     */
    private String normalize(String s) {
        if (s == null)
            return "";
        s = s.trim().toLowerCase();
        if (s.contains("linux"))
            return "linux";
        // Checks run in order and return the first match, so a string containing "linux" always
        // becomes "linux" even if it also names an architecture.
        if (s.contains("darwin") || s.contains("mac"))
            return "darwin";
        if (s.contains("x86_64") || s.contains("amd64"))
            return "amd64";
        if (s.contains("aarch64") || s.contains("arm64"))
            return "arm64";
        return s;
    }

    /**
     * Shell-quote a string using single quotes and escaping existing single quotes.
     */
    public String shQuote(String s) {
        if (s == null)
            return "''";
        // Each ' becomes '\'' (close quote, escaped quote, reopen), e.g. it's becomes 'it'\''s'.
        // Null becomes an empty quoted argument.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Encodes a string as UTF-8.
     */
    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
