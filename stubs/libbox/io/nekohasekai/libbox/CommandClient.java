// Stand-in for sing-box's libbox (not served by any registry here).
package io.nekohasekai.libbox;

/**
 * Connects through an in-process static field instead of libbox's socket, and urlTest runs no
 * test: it only looks the group up.
 */
public final class CommandClient {
    private CommandServer server;

    public void connect() throws Exception {
        CommandServer current = CommandServer.running;
        if (current == null) {
            throw new Exception("command server not running");
        }
        server = current;
    }

    public void selectOutbound(String groupTag, String outboundTag) throws Exception {
        connected().selectOutbound(groupTag, outboundTag);
    }

    public void urlTest(String groupTag) throws Exception {
        connected().group(groupTag);
    }

    public void close() {
        server = null;
    }

    private CommandServer connected() throws Exception {
        if (server == null) {
            throw new Exception("command client not connected");
        }
        if (CommandServer.running != server) {
            throw new Exception("command server stopped");
        }
        return server;
    }
}
