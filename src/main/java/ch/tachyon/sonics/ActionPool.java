package ch.tachyon.sonics;

import ch.tachyon.sonics.action.ActionBase;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.welrano.common.utils.IProgressMonitor;

/**
 * Process-wide registry of running actions. The activeActions list is also the single lock and
 * wait/notify monitor for all three fields, so every access must synchronize on it.
 */
public class ActionPool {

    private static final Collection<ActionBase> activeActions = new ArrayList<ActionBase>();
    private static final Map<ActionBase, IProgressMonitor> progressMonitors = new HashMap<ActionBase, IProgressMonitor>();
    private static boolean allEnabled = true;

    /**
     * Add an active action to the pool. Return false if the pool has been disabled.
     */
    public static boolean addActiveAction(ActionBase action) {
        synchronized (ActionPool.activeActions) {
            if (ActionPool.allEnabled) {
                ActionPool.activeActions.add(action);
            }
            // Returns the flag even when the action was not added, so a false result means the
            // action is not tracked.
            return ActionPool.allEnabled;
        }
    }

    public static void setProgressMonitor(ActionBase action, IProgressMonitor progressMonitor) {
        synchronized (ActionPool.activeActions) {
            ActionPool.progressMonitors.put(action, progressMonitor);
            // A monitor registered after the pool was disabled is stopped at once, so late
            // starters do not keep running.
            if (!ActionPool.allEnabled) {
                progressMonitor.stop();
            }
        }
    }

    public static void removeActiveAction(ActionBase action) {
        synchronized (ActionPool.activeActions) {
            ActionPool.activeActions.remove(action);
            ActionPool.progressMonitors.remove(action);
            // Wakes threads blocked in waitForAllActions so they re-check whether the pool is
            // empty.
            ActionPool.activeActions.notifyAll();
        }
    }

    public static void setAllEnabled(boolean value) {
        synchronized (ActionPool.activeActions) {
            ActionPool.allEnabled = value;
        }
    }

    public static boolean getAllEnabled() {
        synchronized (ActionPool.activeActions) {
            return ActionPool.allEnabled;
        }
    }

    /**
     * The caller removes itself first, otherwise it would wait for its own completion forever. It
     * blocks until every other action is removed, then re-registers, which is skipped if the pool
     * was disabled meanwhile. A null self only waits and is never registered.
     */
    public static void waitForAllActions(ActionBase self, boolean stop) {
        removeActiveAction(self);
        synchronized (ActionPool.activeActions) {
            if (stop) {
                for (IProgressMonitor pm : ActionPool.progressMonitors.values()) {
                    pm.stop();
                }
            }
            while (!ActionPool.activeActions.isEmpty()) {
                ThreadUtils.wait(ActionPool.activeActions);
            }
        }
        if (self != null) addActiveAction(self);
    }

}
