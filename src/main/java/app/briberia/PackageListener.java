package app.briberia;

import app.listeners.Listeners.Listener;

/**
 * Receives package events, once for each registered target, with that target passed in.
 */
public interface PackageListener
{
    /**
     * @param pkg      Package name
     * @param listener Registered target of the event.
     */
    void onPackageAdded(String pkg, Listener listener);

    /**
     * @param pkg      Package name
     * @param listener Registered target of the event.
     */
    void onPackageRemoved(String pkg, Listener listener);

    /**
     * @param pkg      Package name
     * @param listener Registered target of the event.
     */
    void onPackageChanged(String pkg, Listener listener);


    /**
     * @param pkg      Package name
     * @param listener Registered target of the event.
     */
    void onPackageReplaced(String pkg, Listener listener);
}
