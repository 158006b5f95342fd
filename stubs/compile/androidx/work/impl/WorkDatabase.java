// Compile-only stand-in for a merged library class no job reaches.
package androidx.work.impl;

public class WorkDatabase {
    public PreferenceDao l() {
        return null;
    }

    public static class PreferenceDao {
        public Long A(String key) {
            return null;
        }

        public void B(u0.d preference) {
        }
    }
}
