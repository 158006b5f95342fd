// Stand-in for the Flutter embedding's platform plugin (not served by any registry here).
package io.flutter.plugin.platform;

import model.ChannelBinding;

public class d {
    public Binding b;

    public static final class Binding {
        public ChannelBinding b;
    }
}
