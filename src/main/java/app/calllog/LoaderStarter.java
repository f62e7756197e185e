/*
 * Starts loader 0 for the fragment, which also acts as that loader's callbacks, when run.
 */
package app.calllog;

import androidx.loader.app.LoaderManager;

final class LoaderStarter implements Runnable
{
    final MissedCallLogFragment fragment;

    LoaderStarter(MissedCallLogFragment fragment)
    {
        this.fragment = fragment;
    }

    @Override
    public final void run()
    {
        LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
    }
}
