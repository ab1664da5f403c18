/*
 * Package-private enum, so only classes in module.utils can use these three permission-check
 * results.
 */
package module.utils;

enum Permissions {
    /**
     * 已授权（拥有此权限）
     */
    GRANTED,

    /**
     * 被拒绝授权（没有此权限）
     */
    DENIED,

    /**
     * 应用清单文件中没有在权限检查中配置的权限
     */
    NOT_FOUND
}
