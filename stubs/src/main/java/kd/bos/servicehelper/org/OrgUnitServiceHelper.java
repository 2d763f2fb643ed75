/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {

    private static volatile long rootOrgId;

    /** Stand-in: the host's root organisation. */
    public static void setRootOrgId(long orgId) {
        rootOrgId = orgId;
    }

    /**
     * Gives 0 until setRootOrgId is called, unlike the platform, which reads the root
     * organisation's id.
     */
    public static long getRootOrgId() {
        return rootOrgId;
    }
}
