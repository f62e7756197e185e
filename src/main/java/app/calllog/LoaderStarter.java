package app.calllog;

import androidx.loader.app.LoaderManager;

/**
 * Posted from the fragment. It passes id 0 and the fragment as callbacks to the loader helper.
 */
final class LoaderStarter implements Runnable
{
    final CallLogFragment2 fragment;

    LoaderStarter(CallLogFragment2 callloglistfragment)
    {
        fragment = callloglistfragment;
    }

    @Override
    public final void run()
    {
        LoaderManager.getInstance(fragment).initLoader(0, null, fragment);
    }
}
