/*
 * Opens an interactive SSH terminal for the JediTerm widget, connecting first when needed. For a
 * server instance it runs a shell script that attaches to or creates a tmux session named from the
 * instance path. Without tmux, the script runs bash in that directory. Other instances get a plain
 * shell. The returned connector forwards every call to an SshjTtyConnector and also copies each
 * chunk read to an optional consumer.
 */
package beldavex.rebase.backend.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.function.Consumer;

import beldavex.rebase.backend.feature.TerminalFeature;
import beldavex.rebase.instance.Instance;
import beldavex.rebase.util.ssh.SSHManager;
import beldavex.rebase.util.ssh.SshjTtyConnector;

public class SshTerminalFeature implements TerminalFeature {
    private final SSHManager ssh;
    private final Instance instance;

    public SshTerminalFeature(SSHManager ssh, Instance instance) {
        this.ssh = ssh;
        this.instance = instance;
    }

    @Override
    public Object createTtyConnector(int columns, int rows, Consumer<String> outputConsumer) throws Exception {
        // A session can only be started on a connected client, so a dropped or fresh connection is
        // opened synchronously here.
        if (!this.ssh.isConnected()) this.ssh.connectSFTPSync();
        net.schmizz.sshj.connection.channel.direct.Session session = this.ssh.startSession();

        // The PTY is requested before exec or startShell so tmux and bash see a real terminal of
        // the given size; pixel sizes are zero and no terminal modes are set.
        session.allocatePTY("xterm-256color", columns, rows, 0, 0, Collections.emptyMap());
        net.schmizz.sshj.connection.channel.Channel channel;
        if (this.instance != null && this.instance.isServer()) {
            // Attach to (or create) the server's tmux session; without tmux, open a plain shell in the server directory.
            String serverPath = this.instance.getPath();
            String sessionName = this.ssh.getSessionName(serverPath);
            // The path is quoted here, and later the whole command is quoted again, so tmux
            // new-session receives it as one argument.
            String innerCmd = "cd " + this.ssh.shQuote(serverPath) + " && bash";

            String tmuxCheck = "tmux has-session -t " + this.ssh.shQuote(sessionName) + " 2>/dev/null";
            // The Java "\\;" becomes "\;" in the shell, which passes a literal ";" to tmux as a
            // command separator, so "set -g status off" runs inside tmux and hides its status bar.
            String attachCmd = "tmux attach -t " + this.ssh.shQuote(sessionName) + " \\; set -g status off";
            String newSessionCmd = "tmux new-session -s " + this.ssh.shQuote(sessionName) + " " + this.ssh.shQuote(innerCmd) + " \\; set -g status off";

            String tmuxLogic = "if " + tmuxCheck + "; then " + attachCmd + "; else " + newSessionCmd + "; fi";
            // The outer check lets hosts without tmux still get a shell in the server directory.
            String finalCmd = "if command -v tmux >/dev/null 2>&1; then " + tmuxLogic + "; else " + innerCmd + "; fi";

            channel = session.exec(finalCmd);
        } else {
            channel = session.startShell();
        }
        InputStream in = channel.getInputStream();
        OutputStream out = channel.getOutputStream();

        // Session and streams go to the base connector, so closing it is the single teardown path.
        final com.jediterm.terminal.TtyConnector base = new SshjTtyConnector(session, in, out);
        return new com.jediterm.terminal.TtyConnector() {
            @Override
            public int read(char[] buf, int offset, int length) throws IOException {
                // Only positive counts are forwarded; an end-of-stream or empty read reaches the
                // caller without notifying the consumer.
                int n = base.read(buf, offset, length);
                if (n > 0 && outputConsumer != null) {
                    outputConsumer.accept(new String(buf, offset, n));
                }
                return n;
            }

            @Override
            public void write(byte[] bytes) throws IOException {
                base.write(bytes);
            }

            @Override
            public void write(String string) throws IOException {
                base.write(string);
            }

            @Override
            public boolean isConnected() {
                return base.isConnected();
            }

            @Override
            public void resize(@org.jetbrains.annotations.NotNull com.jediterm.core.util.TermSize termSize) {
                base.resize(termSize);
            }

            @Override
            public int waitFor() throws InterruptedException {
                return base.waitFor();
            }

            @Override
            public boolean ready() throws IOException {
                return base.ready();
            }

            @Override
            public String getName() {
                return base.getName();
            }

            @Override
            public void close() {
                base.close();
            }
        };
    }
}
