// Stand-in for sing-box's libbox (not served by any registry here).
package io.nekohasekai.libbox;

public class OverrideOptions {
}
