/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.context;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private final String traceId;
    private final long currUserId;

    public RequestContext(String traceId, long currUserId) {
        this.traceId = traceId;
        this.currUserId = currUserId;
    }

    /** Null until the host sets one. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void set(RequestContext context) {
        CURRENT.set(context);
    }

    public String getTraceId() {
        return traceId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
