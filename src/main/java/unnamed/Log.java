/*
 * Static front for one root-named HierarchicalLogger set to INFO; each call forwards class, method
 * and message only while enabled is true.
 */
package unnamed;

public final class Log {

    private static HierarchicalLogger logger = HierarchicalLogger.getLogger("");

    /**
     * Defaults to false, so nothing is logged until it is set.
     */
    public static boolean enabled;

    static {
        logger.level = LogLevel.INFO;
    }

    public static final void log(String className,
                                 String methodName, 
                                 String message){
        if (enabled){
            logger.logInfo(className, methodName, message);
        }
    }
    public static final void logError(String className,
                                 String methodName, 
                                 String message){
        if (enabled){
            logger.logError(className, methodName, message);
        }
    }
}
