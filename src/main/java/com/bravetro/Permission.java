/*
 * One permission name, whether ManagerPermissions treats its denial as failure, and a title.
 */
package com.bravetro;

public class Permission
{
    public String permission;
    public boolean mandatory;
    public String title;

    public Permission( String permission, boolean mandatory, String title )
    {
        this.permission = permission;
        this.mandatory = mandatory;
        this.title = title;
    }
}
