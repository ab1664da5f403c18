/*
 * Singleton that runs runtime permission requests and routes the answers to
 * PermissionsResultAction callbacks. requestPermissionsIfNecessaryForResult settles each
 * permission at once where it can: as not found when the manifest does not declare it, or as
 * granted when it is already held or the device is pre-M. It then queues the action and asks the
 * system for the rest. notifyPermissionsChange later feeds the user's answers to every queued
 * action. The pending actions, the last-requested set and the declared-permission cache are each
 * touched only under the instance lock.
 */
package module.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Asks for runtime permissions and hands the answers to the waiting PermissionsResultActions.
 * Activities pass their onRequestPermissionsResult on to notifyPermissionsChange.
 */
public class PermissionsManager {

    /**
     * One request code serves every request. notifyPermissionsChange receives no code, so callers
     * should forward only results for this one.
     */
    private static final int REQUEST_CODE = 1;

    private static PermissionsManager sInstance;

    private final List<PermissionsResultAction> mPendingActions = new ArrayList<>();
    /**
     * Holds the permissions named in the latest system request. It is replaced, not merged, on
     * each request that has missing permissions and an action.
     */
    private final Set<String> mRequestedPermissions = new HashSet<>();
    /**
     * The manifest permissions, read on first use and then cached. If the package lookup fails the
     * cache stays empty, and every permission then counts as undeclared.
     */
    private Set<String> mDeclaredPermissions;

    public static synchronized PermissionsManager getInstance() {
        if (sInstance == null) {
            sInstance = new PermissionsManager();
        }
        return sInstance;
    }

    private synchronized boolean isDeclared(Context context, String permission) {
        if (mDeclaredPermissions == null) {
            mDeclaredPermissions = new HashSet<>();
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
                if (info.requestedPermissions != null) {
                    mDeclaredPermissions.addAll(Arrays.asList(info.requestedPermissions));
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return mDeclaredPermissions.contains(permission);
    }

    public boolean hasPermission(Context context, String permission) {
        // A null context counts as not granted.
        return context != null && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls action at once when every permission is granted already (or one is refused for not
     * being declared); otherwise asks the user for the missing ones.
     */
    public void requestPermissionsIfNecessaryForResult(Activity activity, String[] permissions, PermissionsResultAction action) {
        if (activity == null || permissions == null) {
            return;
        }
        if (action != null) {
            // Registering every permission before any answer arrives tells the action what it is
            // waiting on; otherwise the first GRANTED would finish it early.
            action.registerPermissions(permissions);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            Permissions state;
            if (!isDeclared(activity, permission)) {
                state = Permissions.NOT_FOUND;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || hasPermission(activity, permission)) {
                state = Permissions.GRANTED;
            } else {
                missing.add(permission);
                continue;
            }
            // onResult returns true once the action is finished, whether by a refusal or by the
            // last grant. From then on no further permission is checked and nothing is requested,
            // including permissions already collected as missing.
            if (action != null && action.onResult(permission, state)) {
                return;
            }
        }
        if (!missing.isEmpty()) {
            if (action != null) {
                // With no action, the system dialog is still shown, but nothing is queued to
                // receive its answer.
                synchronized (this) {
                    mPendingActions.add(action);
                    mRequestedPermissions.clear();
                    mRequestedPermissions.addAll(missing);
                }
            }
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), REQUEST_CODE);
        }
    }

    /**
     * Hands the user's answers to the waiting actions; finished actions stop waiting.
     */
    public void notifyPermissionsChange(String[] permissions, int[] results) {
        List<PermissionsResultAction> actions;
        synchronized (this) {
            actions = new ArrayList<>(mPendingActions);
            if (permissions.length == 0 || results.length == 0) {
                // An interrupted dialog answers nothing; treat the permissions last asked as denied.
                permissions = mRequestedPermissions.toArray(new String[mRequestedPermissions.size()]);
                results = new int[permissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_DENIED);
            }
        }
        // Walking only up to the shorter array keeps arrays of different lengths from overrunning.
        int n = Math.min(permissions.length, results.length);
        for (PermissionsResultAction action : actions) {
            for (int i = 0; i < n; i++) {
                // Skips permissions this action never asked for or has already had answered, and
                // skips actions that are already finished.
                if (!action.isPending(permissions[i])) {
                    continue;
                }
                Permissions state = results[i] == PackageManager.PERMISSION_GRANTED ? Permissions.GRANTED : Permissions.DENIED;
                // A finished action leaves the queue and its remaining answers are ignored. An
                // action still waiting on other permissions stays queued for later answers.
                if (action.onResult(permissions[i], state)) {
                    synchronized (this) {
                        mPendingActions.remove(action);
                    }
                    break;
                }
            }
        }
    }
}
