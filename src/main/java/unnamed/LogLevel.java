/*
 * Fixed set of log levels, each holding an int value and a bracketed label that toString returns,
 * such as "[INFO]".
 */
package unnamed;

public final class LogLevel {
    
    public int value;
    
    private String label;
    
    static {
        new LogLevel(1, "FINEST");
        new LogLevel(2, "FINER");
    }
    
    public static final LogLevel FINE = new LogLevel(3, "FINE");
    
    static {
        new LogLevel(4, "CONFIG");
    }
    
    public static final LogLevel INFO = new LogLevel(5, "INFO");
    
    public static final LogLevel WARNING = new LogLevel(6, "WARNING");

    public static final LogLevel SEVERE = new LogLevel(7, "SEVERE");

    /**
     * 100 puts OFF above every other level, whose values run from 1 to 7.
     */
    public static final LogLevel OFF = new LogLevel(100, "OFF");
    
    private LogLevel(int value, String label){
        this.value = value;
        // Brackets are added once here, so "WARNING" is stored as "[WARNING]".
        this.label = "[" + label + "]";
    }

    public final String toString(){
        return this.label;
    }
}
