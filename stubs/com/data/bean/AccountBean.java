// Stand-in for the platform data layer's account bean (com.data.bean), which no registry serves.
package com.data.bean;

public class AccountBean {
    public String nick;
    public String portrait;
}
