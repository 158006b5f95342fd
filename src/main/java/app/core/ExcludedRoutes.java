package app.core;

import java.util.Map;

import protection.ProtectionResult;

/**
 * For callers that apply the protection state and need no answer.
 */
public final class ExcludedRoutes implements ProtectionResult {
    public final int kind;

    public ExcludedRoutes(int kind) {
        this.kind = kind;
    }

    @Override
    public final void send(Map state) {
    }
}
