// Stand-in for the Flutter embedding's platform channel holder (not served by any registry here).
package model;

public class ChannelBinding {
    public Object channel;
}
