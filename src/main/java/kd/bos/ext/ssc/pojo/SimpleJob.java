/*
 * Immutable ids a work-time calculation is made for: shared-service centre, user group and person.
 */
package kd.bos.ext.ssc.pojo;

/**
 * 计算工作时间的岗位：共享中心、用户组、人员
 */
public class SimpleJob {

    private final long shareCenterId;

    private final long userGroupId;

    private final long personId;

    /**
     * All three ids are fixed here; there are getters but no setters.
     */
    public SimpleJob(long shareCenterId, long userGroupId, long personId) {
        this.shareCenterId = shareCenterId;
        this.userGroupId = userGroupId;
        this.personId = personId;
    }

    public long getShareCenterId() {
        return shareCenterId;
    }

    public long getUserGroupId() {
        return userGroupId;
    }

    public long getPersonId() {
        return personId;
    }
}
