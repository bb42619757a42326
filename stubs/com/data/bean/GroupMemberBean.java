// Stand-in for the platform data layer's group member bean (com.data.bean), which no registry serves.
package com.data.bean;

public class GroupMemberBean {
    public int lev;
    public int partnerLev;
    public int parentId;
}
