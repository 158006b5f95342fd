/*
 * Immutable value holding a default network interface's name, index and expensive and constrained
 * flags, with value equality so callers can tell whether the default path really changed between
 * updates.
 */
package app.vpn;

public final class DefaultInterfaceState {
    public final boolean constrained;
    public final boolean expensive;
    public final int interfaceIndex;
    public final String interfaceName;

    /**
     * The name must be non-null; the index is stored as given, with no range check.
     */
    public DefaultInterfaceState(String name, int index, boolean expensive, boolean constrained) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(name, "name");
        this.interfaceName = name;
        this.interfaceIndex = index;
        this.expensive = expensive;
        this.constrained = constrained;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DefaultInterfaceState)) {
            return false;
        }
        DefaultInterfaceState defaultInterfaceState = (DefaultInterfaceState) obj;
        // All four fields must match: the name uses null-aware equality and the rest compare
        // directly.
        if (kotlin.jvm.internal.Intrinsics.areEqual(this.interfaceName, defaultInterfaceState.interfaceName) && this.interfaceIndex == defaultInterfaceState.interfaceIndex && this.expensive == defaultInterfaceState.expensive && this.constrained == defaultInterfaceState.constrained) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the same order equals checks them, multiplying by 31 between steps,
        // so two equal states always produce the same hash.
        int result = this.interfaceName.hashCode() * 31;
        result = (Integer.hashCode(this.interfaceIndex) + result) * 31;
        result = (Boolean.hashCode(this.expensive) + result) * 31;
        return Boolean.hashCode(this.constrained) + result;
    }

    @Override
    public final String toString() {
        return "DefaultInterfaceState(name=" + this.interfaceName + ", index=" + this.interfaceIndex + ", isExpensive=" + this.expensive + ", isConstrained=" + this.constrained + ")";
    }
}
