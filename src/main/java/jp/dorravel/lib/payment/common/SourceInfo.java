package jp.dorravel.lib.payment.common;

/**
 * Where in the source a call was made: depth 0 is the method that creates the SourceInfo, 1 its
 * caller, and so on.
 */
public class SourceInfo {

    private final StackTraceElement mElement;

    public SourceInfo(int depth) {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        // trace[0] is this constructor
        int index = Math.min(depth + 1, trace.length - 1);
        mElement = trace[index];
    }

    /**
     * The position as consoles print it, for example "at a.b.C.run(C.java:12)".
     */
    public String getConsoleLogFormat() {
        return "at " + mElement.getClassName() + "." + mElement.getMethodName()
                + "(" + mElement.getFileName() + ":" + mElement.getLineNumber() + ")";
    }
}
