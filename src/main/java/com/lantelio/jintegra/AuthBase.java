package com.lantelio.jintegra;

import java.io.IOException;

/**
 * The authenticator of a client connection: gives the token of the BIND,
 * reads the server's token from the BIND_ACK and gives the token of the AUTH3.
 */
abstract class AuthBase {
    // the authenticator of the connection that the current thread calls on
    private static final ThreadLocal current = new ThreadLocal();

    /**
     * Returns PureAuth for credentials, else the native (logged on user's)
     * authenticator where its library loads, else NullAuth.
     */
    static AuthBase create(AuthInfo info) {
        // Explicit credentials always win over the logged-on user.
        if (info != null)
            return new PureAuth(info);
        if (NativeAuth.ensureLoaded())
            return new NativeAuth();
        return new NullAuth();
    }

    static AuthBase current() {
        AuthBase auth = (AuthBase) current.get();
        // A thread with no authenticator set gets a fresh NullAuth on each call, never null.
        return auth == null ? new NullAuth() : auth;
    }

    static void setCurrent(AuthBase auth) {
        // The value stays with the thread until it is set again; setting null falls back to
        // NullAuth.
        current.set(auth);
    }

    // RPC authentication level: connect, as the bind's trailer asks for
    int getLevel() {
        return 2;
    }

    /** Writes the token of the BIND. */
    abstract void write(PacketWriter out) throws IOException;

    /** Reads the token of the BIND_ACK, the rest of in. */
    abstract void read(PacketReader in) throws IOException;

    /** Writes the token of the AUTH3. */
    abstract void writeBody(PacketWriter out) throws IOException;
}
