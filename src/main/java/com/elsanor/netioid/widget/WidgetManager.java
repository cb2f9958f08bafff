package com.elsanor.netioid.widget;

import android.content.Context;
import android.database.Cursor;

import com.elsanor.netioid.database.NetioDbAdapter;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.OutletsConfig;
import com.elsanor.netioid.widget.data.WidgetConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the whole states of all existing instances of the widget.
 * 
 * A restore mechanism is implemented here. ie. the states of the widget are
 * maintained in memory. When states are requested for a widget instance id,
 * then first the in-memory states are checked. If not present, then, the
 * states are reloaded from persistent storage.
 * 
 */
public class WidgetManager {

	/**
	 * Maps the widget ID to the current configuration
	 */
	private final HashMap<Integer, WidgetConfig> map;

	/**
	 * Performs the persistence of the configuration.
	 */
	private final WidgetPersistencyManager widgetPersistencyManager;

	/**
	 * Context
	 */
	private final Context context;

	/**
	 * Adapter for the database/persistent storage
	 */
	private final NetioDbAdapter dbHelper;

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            android's context
	 * @param dbHelper
	 *            adapter for the database/persistent storage
	 */
	public WidgetManager(final Context context, final NetioDbAdapter dbHelper) {
		this.context = context;
		this.dbHelper = dbHelper;
		// Acts as a cache. An id missing here is loaded from the database by the update methods,
		// but getWidgetConfig never loads one.
		this.map = new HashMap<Integer, WidgetConfig>();
		this.widgetPersistencyManager = new WidgetPersistencyManager();
	}

	/**
	 * Write back all dirty configurations to persistent storage. ie. changes,
	 * updates that were not saved yet.
	 */
	public synchronized void finish() {
		// Only configs held in memory can be written, so ids never loaded or already deleted are
		// left untouched. The flag is cleared after storing, so a second call writes nothing new.
		for (Map.Entry<Integer, WidgetConfig> entry : this.map.entrySet()) {
			final int widgetId = entry.getKey();
			final WidgetConfig config = entry.getValue();
			if (config.dirty) {
				this.widgetPersistencyManager.store(widgetId);
				config.dirty = false;
			}
		}
	}

	/**
	 * Delete all data related to a given widget.
	 * 
	 * @param widgetId
	 */
	public synchronized void delete(final int widgetId) {
		// Removes both the stored row and the cached entry, so a later update for this id starts
		// again from defaults.
		this.widgetPersistencyManager.delete(widgetId);
	}

	/**
	 * Update the title of a given widget instance id.
	 * 
	 * @param widgetId
	 * @param title
	 */
	public synchronized void updateTitle(final int widgetId,
			final String title) {
		// After this call the map always holds an entry for the id, so the get below never returns
		// null.
		this.assureWidgetDataExist(widgetId);
		final WidgetConfig config = this.map.get(widgetId);
		config.title = title;
		config.dirty = true;
	}

	/**
	 * Update the outlet's state.
	 * 
	 * @param widgetId
	 * @param outletNr
	 *            the outlet number (port number)
	 * @param outletState
	 *            the current state
	 */
	public synchronized void updateOutletState(final int widgetId,
			final int outletNr, final EOutletState outletState) {
		this.assureWidgetDataExist(widgetId);
		final WidgetConfig config = this.map.get(widgetId);
		config.outletsConfig.getOutletConfig(outletNr).outletState = outletState;
		config.dirty = true;
	}

	/**
	 * Update the whole list of outlets configuration.
	 * 
	 * @param widgetId
	 * @param outletsConfig
	 *            the current states and names of outlets
	 */
	public synchronized void updateOutletsConfig(final int widgetId,
			final OutletsConfig outletsConfig) {
		this.assureWidgetDataExist(widgetId);
		final WidgetConfig config = this.map.get(widgetId);
		config.outletsConfig = outletsConfig;
		config.dirty = true;
	}

	/**
	 * Retrieve the whole configuration of a given widget instance id.
	 * 
	 * @param widgetId
	 * @return the in-memory widget state/configuration, or null if not loaded
	 */
	public synchronized WidgetConfig getWidgetConfig(final int widgetId) {
		// Unlike the update methods, this does not restore from storage. It returns null for an id
		// not touched since this manager was built, or one that was deleted.
		return this.map.get(widgetId);
	}

	/**
	 * Change the current lock state.
	 * 
	 * @param widgetId
	 * @param lockState
	 *            the new lock state
	 */
	public synchronized void updateLock(final int widgetId,
			final WidgetGui.ELockState lockState) {
		// The lock change is not marked dirty, so on its own it never makes finish write the
		// entry, and a restore starts again at VISIBLE.
		this.assureWidgetDataExist(widgetId);
		final WidgetConfig config = this.map.get(widgetId);
		config.lockState = lockState;
	}

	/**
	 * Update spinner current visibility (busy/idleState)
	 * 
	 * @param widgetId
	 * @param busy
	 */
	public synchronized void updateSpinner(final int widgetId,
			final boolean busy) {
		this.assureWidgetDataExist(widgetId);
		final WidgetConfig config = this.map.get(widgetId);
		// Spinner visibility is not marked dirty either, so on its own it never causes a write.
		config.spinnerVisibility = busy;
	}

	/**
	 * Repaint the widget to match the current state of all properties (lock
	 * state, spinner visibility, outlets state, etc).
	 * 
	 * @param widgetId
	 */
	public synchronized void updateGui(final int widgetId) {
		this.assureWidgetDataExist(widgetId);
		final WidgetConfig config = this.map.get(widgetId);
		WidgetGui.update(this.context, widgetId, config);
	}

	/**
	 * For a given widget instance id, a search for its properties is made, and
	 * if not succesful, then a persistent information retrieval is done.
	 * 
	 * In other words, it repopulates the HashMap with a cache-like handling.
	 * 
	 * @param widgetId
	 */
	private void assureWidgetDataExist(final int widgetId) {
		// Only a missing entry triggers a load. An entry already in memory wins over the database
		// even if the two differ.
		if (!this.map.containsKey(widgetId)) {
			this.widgetPersistencyManager.restore(widgetId);
		}
	}

	/**
	 * For a given widget instance id, the operations on the persistent storage
	 * (loading any existing config previously saved or storing current
	 * configuration, deleting any record).
	 * 
	 */
	private class WidgetPersistencyManager {

		/**
		 * Write back the current state of a widget instance.
		 * 
		 * @param widgetId
		 */
		void store(final int widgetId) {
			// Ids without a cached config are skipped, so a deleted widget is not written back.
			if (WidgetManager.this.map.containsKey(widgetId)) {
				final Cursor entry = WidgetManager.this.dbHelper
						.fetchWidgetDataEntry(widgetId);
				// No row yet means insert, otherwise the existing row is overwritten. This keeps
				// one row per id.
				if (entry.getCount() == 0) {
					WidgetManager.this.dbHelper.createWidgetDataEntry(widgetId,
							WidgetManager.this.map.get(widgetId));
				} else {
					WidgetManager.this.dbHelper.updateWidgetDataEntry(widgetId,
							WidgetManager.this.map.get(widgetId));
				}
				entry.close();
			}
		}

		/**
		 * Restore the previously saved state from the persistent storage.
		 * 
		 * @param widgetId
		 */
		void restore(final int widgetId) {
			final WidgetConfig widgetConfig = new WidgetConfig(
					new OutletsConfig(), WidgetGui.ELockState.VISIBLE, false, "");
			// The default config goes into the map before the database is read. An id with no
			// stored row therefore still ends up cached, and its next finish inserts a new row
			// once it is dirty.
			WidgetManager.this.map.put(widgetId, widgetConfig);

			final Cursor entry = WidgetManager.this.dbHelper
					.fetchWidgetDataEntry(widgetId);
			if (entry.getCount() == 0) {
				// nothing to be restored from
				entry.close();
			} else {
				// restore
				widgetConfig.title = entry.getString(entry
						.getColumnIndexOrThrow("title"));
				// Exactly four outlets are restored, columns port1 to port4 going to indices 0 to
				// 3. OutletsConfig must provide at least four entries.
				widgetConfig.outletsConfig.outlets[0].outletName = entry
						.getString(entry
								.getColumnIndexOrThrow("port1"));
				widgetConfig.outletsConfig.outlets[1].outletName = entry
						.getString(entry
								.getColumnIndexOrThrow("port2"));
				widgetConfig.outletsConfig.outlets[2].outletName = entry
						.getString(entry
								.getColumnIndexOrThrow("port3"));
				widgetConfig.outletsConfig.outlets[3].outletName = entry
						.getString(entry
								.getColumnIndexOrThrow("port4"));

				// States are stored as enum ordinals. Reordering EOutletState changes what stored
				// rows mean, and a stored value outside values() throws.
				widgetConfig.outletsConfig.outlets[0].outletState = EOutletState
						.values()[entry
						.getInt(entry
								.getColumnIndexOrThrow("port_state1"))];
				widgetConfig.outletsConfig.outlets[1].outletState = EOutletState
						.values()[entry
						.getInt(entry
								.getColumnIndexOrThrow("port_state2"))];
				widgetConfig.outletsConfig.outlets[2].outletState = EOutletState
						.values()[entry
						.getInt(entry
								.getColumnIndexOrThrow("port_state3"))];
				widgetConfig.outletsConfig.outlets[3].outletState = EOutletState
						.values()[entry
						.getInt(entry
								.getColumnIndexOrThrow("port_state4"))];
				entry.close();
			}
		}

		/**
		 * Delete any record from persistent storage related to a certain widget
		 * instance.
		 * 
		 * @param widgetId
		 */
		void delete(final int widgetId) {
			WidgetManager.this.dbHelper.deleteWidgetDataEntry(widgetId);
			WidgetManager.this.map.remove(widgetId);
		}
	}
}
