/*
 * Holds user and account ids per thread. get creates an empty context on a thread's first call,
 * and copyAndSet installs a copy of another context in the current thread.
 */
package kd.bos.context;

/**
 * The current thread's request: its user and account.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = ThreadLocal.withInitial(RequestContext::new);

    private String userId;
    private String accountId;

    public static RequestContext get() {
        return CURRENT.get();
    }

    public static void copyAndSet(RequestContext rc) {
        // A fresh copy, so the two threads don't share one mutable context.
        RequestContext copy = new RequestContext();
        copy.setUserId(rc.getUserId());
        copy.setAccountId(rc.getAccountId());
        CURRENT.set(copy);
    }

    public static void remove() {
        CURRENT.remove();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        // Parses the user id, so "1001" gives 1001; a null or non-numeric id throws
        // NumberFormatException.
        return Long.parseLong(userId);
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
