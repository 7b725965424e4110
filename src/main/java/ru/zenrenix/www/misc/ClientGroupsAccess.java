/*
 * Access level for one client group; it defaults to Always.
 */
package ru.zenrenix.www.misc;

public class ClientGroupsAccess {
    public int clientGroupId;
    public Enums.CommonAccessEnum access = Enums.CommonAccessEnum.Always;
}
