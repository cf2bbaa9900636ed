/*
 * Two permission kinds, read and write, with no codes attached.
 */
package kd.epm.eb.common.permission.enums;

public enum DimMembPermType {
    READ, WRITE
}
