/*
 * Callback that is handed one protection state map. The raw Map type leaves its entry types
 * unchecked.
 */
package protection;

import java.util.Map;

public interface ProtectionResult {
    void send(Map state);
}
