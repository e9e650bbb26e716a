package app.briberia;

import app.listeners.Listeners.Listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Set;

/**
 * Tracks changes to packages and forwards them to the registered listeners.
 */
public class PackageMonitor
{
    public final Set<Listener> listeners;
    public final PackageListener listener;
    public BroadcastReceiver receiver;

    public PackageMonitor(PackageListener listener)
    {
        this.listener = listener;
        // Each registered target is held once; a duplicate register adds no second entry.
        this.listeners = new HashSet<>(1);
    }

    public final void createReceiver()
    {
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String packages = intent.getDataString();
                // The data string has the form "package:name"; the scheme prefix is stripped to
                // leave the name.
                packages = packages.replace("package:", "");
                // An add or remove that is part of an update carries this flag; those are skipped
                // so an update is reported once as replaced.
                boolean replacing = intent.getExtras().getBoolean(Intent.EXTRA_REPLACING, false);
                switch (intent.getAction())
                {
                    case Intent.ACTION_PACKAGE_ADDED:
                        if (!replacing)
                        {
                            dispatchAdded(packages);
                        }
                        break;
                    case Intent.ACTION_PACKAGE_REPLACED:
                        dispatchReplaced(packages);
                        break;
                    case Intent.ACTION_PACKAGE_CHANGED:
                        String[] changedComponents = intent.getExtras().getStringArray(Intent.EXTRA_CHANGED_COMPONENT_NAME_LIST);
                        // Reported only when the sole changed component equals the package name,
                        // meaning the whole package changed, not one component.
                        if (changedComponents.length == 1 && changedComponents[0].equalsIgnoreCase(packages))
                        {
                            dispatchChanged(packages);
                        }
                        break;
                    case Intent.ACTION_PACKAGE_REMOVED:
                        if (!replacing)
                        {
                            dispatchRemoved(packages);
                        }
                        break;
                }
            }
        };
    }

    public void dispatchChanged(String pkg)
    {
        // One callback per registered target, each passed that target.
        for (Listener listener : listeners)
        {
            this.listener.onPackageChanged(pkg, listener);
        }
    }

    public void dispatchAdded(String pkg)
    {
        for (Listener listener : listeners)
        {
            this.listener.onPackageAdded(pkg, listener);
        }
    }

    public void dispatchRemoved(String pkg)
    {
        for (Listener listener : listeners)
        {
            this.listener.onPackageRemoved(pkg, listener);
        }
    }

    public void dispatchReplaced(String pkg)
    {
        for (Listener listener : listeners)
        {
            this.listener.onPackageReplaced(pkg, listener);
        }
    }

    /**
     * Registers a broadcast receiver (created if needed) to track changes to packages on the device.
     *
     * @param context Used to register the receiver, on the first call.
     * @param listener Target that will receive the package change events.
     */
    public void register(Context context, Listener listener)
    {
        // The receiver is registered once, on the first call's context; later calls only add
        // targets, so each target hears each broadcast once.
        listeners.add(listener);
        if (receiver != null)
        {
            return;
        }
        createReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package URI, so without this scheme the filter matches
        // nothing.
        filter.addDataScheme("package");

        context.registerReceiver(receiver, filter);
    }

    /**
     * Unregister the broadcast receiver.
     *
     * @param context The context the receiver was registered with.
     */
    public void unregister(Context context)
    {
        if (receiver != null)
        {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        // Clears all targets.
        listeners.clear();
    }
}
