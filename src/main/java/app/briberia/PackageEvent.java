/*
 * A serializable pair of package name and state string; PackageChangeReceiver builds it and passes
 * it to each PackageStateListener.
 */
package app.briberia;

import java.io.Serializable;

public final class PackageEvent implements Serializable {
    private String packageName;
    private String state;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
