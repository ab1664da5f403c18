package module.utils;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * What to do once requested permissions are answered: onGranted when all of them are granted, or
 * onDenied for the first one refused (a permission the manifest does not declare counts as
 * refused). Exactly one of the two is called.
 */
public abstract class PermissionsResultAction {

    private final Set<String> mPending = new HashSet<>();
    private boolean mFinished;

    public PermissionsResultAction() {
    }

    public abstract void onGranted();

    public abstract void onDenied(String permission);

    synchronized void registerPermissions(String[] permissions) {
        Collections.addAll(mPending, permissions);
    }

    synchronized boolean isPending(String permission) {
        return !mFinished && mPending.contains(permission);
    }

    /**
     * Takes one answer; true once the action has finished.
     */
    final boolean onResult(String permission, Permissions result) {
        synchronized (this) {
            if (mFinished) {
                return true;
            }
            mPending.remove(permission);
            if (result == Permissions.GRANTED) {
                if (!mPending.isEmpty()) {
                    return false;
                }
            }
            mFinished = true;
        }
        if (result == Permissions.GRANTED) {
            onGranted();
        } else {
            onDenied(permission);
        }
        return true;
    }
}
