package oracle.maps.config;

/**
 * The default configuration class.
 */
public class DefaultConfig {
    
    /**
     * Static, so setRefreshRate changes the value for every caller in the JVM.
     */
    private static int REFRESH_RATE = 30;
    
    /**
     * @return The default refresh rate.
     */
    public static int getRefreshRate() {
        return REFRESH_RATE;
    }

    /**
     * Sets the default refresh rate.
     * @param ms
     */
    public static void setRefreshRate(int ms) {
        REFRESH_RATE = ms;
    }
    
}
