// Stand-in for libXray's socket controller callback (not served by any registry here).
package xray;

public interface XrayController {
    boolean protectFd(long fd);
}
