/*
 * Stand-in for the runtime-permission library the app uses (XXPermissions-like), which Maven
 * Central does not serve: the answer to a permission request.
 */
package vendor.permission.request;

import java.util.List;

public interface PermissionCallback {

    /** permissions: those granted; all: whether every requested permission was granted. */
    void onGranted(List<String> permissions, boolean all);

    /** permissions: those denied; never: whether one of them is denied for good. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
