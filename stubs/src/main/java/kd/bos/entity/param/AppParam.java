/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.entity.param;

import java.util.Objects;

public class AppParam {

    private final String appId;
    private final String viewType;
    private final Long orgId;
    private final Long actBookId;

    public AppParam(String appId, String viewType, Long orgId, Long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppParam)) {
            return false;
        }
        AppParam other = (AppParam) o;
        return Objects.equals(appId, other.appId) && Objects.equals(viewType, other.viewType)
            && Objects.equals(orgId, other.orgId) && Objects.equals(actBookId, other.actBookId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, viewType, orgId, actBookId);
    }
}
