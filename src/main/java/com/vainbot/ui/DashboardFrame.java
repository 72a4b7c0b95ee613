package com.vainbot.ui;

/** The dashboard; this program opens no window and only uses its listener. */
public final class DashboardFrame {
    /** Told by a launcher when the client that it started exits. */
    public interface ClientListener {
        /**
         * Called on the thread that completes Process.onExit, not on the thread that launched the
         * client.
         */
        void clientExited(int exitCode);
    }
}
