// Stand-in for the platform class of this name: the current user, chosen by the system properties
// kd.user.id and kd.user.name.
package kd.bos.context;

public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return Long.parseLong(System.getProperty("kd.user.id", "1"));
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public String getUserName() {
        return System.getProperty("kd.user.name", "administrator");
    }
}
