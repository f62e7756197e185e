/*
 * Keeps one process-wide cache of subscriber contacts, indexed both by contact id and by number,
 * and fills it through an androidx Loader. The first initialize call creates the instance and
 * starts the loader. The callbacks create a ContactCursorLoader, copy each cursor row into both
 * maps, and clear them on reset. loadState is -1 before any load or after a reset, 1 once a loader
 * has been created, and 0 after its rows are copied.
 */
package app.media;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.HashMap;

import app.contacts.DataHelper;
import app.contacts.ContactNumber;

public final class ContactPresenceCache {
	
	/**
	 * Only the loader created for lui_LOADER_ID fills or clears the maps here; results from other
	 * loaders are ignored.
	 */
	final class PresenceLoaderCallbacks implements LoaderManager.LoaderCallbacks
	{
		/**
		 * Lets ContactCursorLoader reach the enclosing cache's store.
		 */
		ContactPresenceCache getCache()
		{
			return ContactPresenceCache.this;
		}
		
		@Override
		public void onLoaderReset(Loader loader) {			
			if (lui_LOADER_ID == loader.getId())
			{
				// Going back to -1 lets a later initialize with the same LoaderManager restart the
				// load.
				loadState = -1;
				contactsById.clear();
				contactsByNumber.clear();
			}
		}
		
		@Override
		public Loader onCreateLoader(int id, Bundle args)
		{
			loadState = 1;
			return new ContactCursorLoader(this, appContext);
		}
		
		@Override
		public void onLoadFinished(Loader loader, Object data)
		{
			Cursor cursor = (Cursor)data;
			if (lui_LOADER_ID == loader.getId())
			{
				// A null or empty cursor leaves the maps unchanged but still sets loadState to 0.
				if ((null != cursor) && (cursor.moveToFirst()))
				{
					do 
					{
						ContactNumber entry = new  ContactNumber();
						entry.contactId = cursor.getInt(cursor.getColumnIndex("_id"));
				        entry.number=cursor.getString(cursor.getColumnIndex("number"));
				        cursor.getInt(cursor.getColumnIndex("presencestate"));
				        cursor.getString(cursor.getColumnIndex("presencenote"));

						synchronized(contactsById)
						{
							// When two rows share an id or a number, the later row replaces the
							// earlier entry in that map.
							contactsById.put((long) (entry.contactId), entry);
						}
						synchronized(contactsByNumber)
						{
							contactsByNumber.put(entry.number, entry);
						}
					} 
					while (cursor.moveToNext());
				}
				loadState = 0;
			}
		}
	}
	

	/**
	 * Key under which the LoaderManager tracks this cache's loader; it is used for both initLoader
	 * and restartLoader.
	 */
	private final static int lui_LOADER_ID = 6276;
	private static ContactPresenceCache instance = null;	
	
	public static void initialize(Context hostingActivity, LoaderManager lm)
	{
		// Only the first call's context is kept. A later call with another loader manager hands
		// the loading to it, as the earlier one's screen may be gone; with the same one, loading
		// starts again only while loadState is -1.
		if (null == instance)
		{	
			instance = new ContactPresenceCache(hostingActivity, lm);
		}
		else
		{
			if (instance.loaderManager != lm)
			{
				instance.loaderManager = lm;
				lm.initLoader(lui_LOADER_ID, null, instance.callbacks);
			}
			else if (-1 == instance.loadState)
			{
				instance.loaderManager.restartLoader(lui_LOADER_ID, null, instance.callbacks);
			}
		}
	}
	
	
	private ContactPresenceCache(Context applicationContext, LoaderManager lm) {
		this.appContext = applicationContext;
		this.loaderManager = lm;
		store = DataHelper.getInstance(applicationContext);
		contactsById = new HashMap<Long, ContactNumber>();
		contactsByNumber = new HashMap<String, ContactNumber>();
		callbacks = new PresenceLoaderCallbacks();
		// Starts loading at once, so the maps begin empty and fill in onLoadFinished.
		this.loaderManager.initLoader(lui_LOADER_ID, null, callbacks);
	}
	
	DataHelper store;
	private Context appContext;
	private HashMap<Long, ContactNumber> contactsById = null;
	private HashMap<String, ContactNumber> contactsByNumber = null;
	private LoaderManager loaderManager;
	private PresenceLoaderCallbacks callbacks;
	private int loadState = -1;


}
