package com.jediterm.terminal;

import java.io.IOException;

import com.jediterm.core.util.TermSize;

/** Stand-in for jediterm's TtyConnector (jediterm is not on Maven Central): the calls a terminal view makes. */
public interface TtyConnector {
    int read(char[] buf, int offset, int length) throws IOException;

    void write(byte[] bytes) throws IOException;

    void write(String string) throws IOException;

    boolean isConnected();

    void resize(TermSize termSize);

    int waitFor() throws InterruptedException;

    boolean ready() throws IOException;

    String getName();

    void close();
}
