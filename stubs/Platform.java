/** Stand-in for the outside licence platform: reports a fixed platform version. */
public final class Platform {

    public static int getVersion() {
        return 4;
    }
}
