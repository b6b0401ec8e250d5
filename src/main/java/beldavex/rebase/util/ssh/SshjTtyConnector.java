/*
 * Adapts an sshj Session to JediTerm's TtyConnector using the session's own streams, which the
 * caller passes in. Output from the remote side is decoded as UTF-8 into the terminal's char
 * reads, and typed input is encoded as UTF-8 and flushed straight out. Resize, wait and close are
 * mapped onto calls on the session itself.
 */
package beldavex.rebase.util.ssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import com.jediterm.core.util.TermSize;
import com.jediterm.terminal.TtyConnector;

import net.schmizz.sshj.connection.channel.direct.Session;

/** A terminal over an SSH session with a PTY; text is UTF-8. */
public class SshjTtyConnector implements TtyConnector {
    private final Session session;
    private final Reader reader;
    private final OutputStream out;

    public SshjTtyConnector(Session session, InputStream in, OutputStream out) {
        this.session = session;
        // One long-lived reader keeps a UTF-8 character whose bytes arrive in two reads intact,
        // because the decoder holds the partial bytes between calls.
        this.reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        this.out = out;
    }

    @Override
    public int read(char[] buf, int offset, int length) throws IOException {
        return reader.read(buf, offset, length);
    }

    @Override
    public void write(byte[] bytes) throws IOException {
        out.write(bytes);
        // Flushed on every write, so each keystroke reaches the remote side at once instead of
        // waiting in a buffer.
        out.flush();
    }

    @Override
    public void write(String string) throws IOException {
        write(string.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isConnected() {
        return session.isOpen();
    }

    @Override
    public void resize(TermSize termSize) {
        // Requires the session to be a Session.Shell; the last two arguments are pixel sizes, sent
        // as 0. The IOException is rethrown unchecked because resize declares none.
        try {
            ((Session.Shell) session).changeWindowDimensions(termSize.getColumns(), termSize.getRows(), 0, 0);
        } catch (IOException e) {
            throw new IllegalStateException("Could not resize the terminal", e);
        }
    }

    @Override
    public int waitFor() throws InterruptedException {
        try {
            // Blocks until the session ends.
            session.join();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Only a Session.Command gives an exit status here; a shell, or a command that reported
        // none, yields 0.
        Integer status = session instanceof Session.Command command ? command.getExitStatus() : null;
        return status != null ? status : 0;
    }

    @Override
    public boolean ready() throws IOException {
        return reader.ready();
    }

    @Override
    public String getName() {
        return "SSH";
    }

    @Override
    public void close() {
        try {
            // A failure while closing is dropped, so close never throws.
            session.close();
        } catch (IOException ignored) {
        }
    }
}
