// Stand-in for the platform data layer's group member cache keys (com.data.cache), which no registry serves.
package com.data.cache;

public class GroupMemberCache {
    /** The db10 hash of one member of a group: fields lev, partnerLev, parentId. */
    public static String genKey(int groupId, int uid) {
        return "gm_" + groupId + "_" + uid;
    }
}
