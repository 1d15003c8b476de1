package norterex;

public class Debugging {
    // True when Java assertions are enabled (-ea).
    public static boolean isEnabled() {
        boolean enabled = false;
        assert enabled = true;
        return enabled;
    }
}
