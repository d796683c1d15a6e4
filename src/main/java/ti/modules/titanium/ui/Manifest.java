package ti.modules.titanium.ui;

// Holds the app-specific C2D_MESSAGE permission name.
public final class Manifest {
    public static final class permission {
        /**
         * Compile-time constant, so callers inline it and need recompiling after changes.
         */
        public static final String C2D_MESSAGE = "com.example.sampleclient.permission.C2D_MESSAGE";
    }
}
