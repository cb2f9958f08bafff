/*
 * Holds the session's current device record, its id and the crypto manager, all guarded by the
 * instance lock, and carries them across an Android state save. getActualNetioDataItem and
 * getCryptoModule log an internal error through Messenger when their field is unset and still
 * return it. saveState writes only non-null values, and restoreState fills only fields that are
 * still null, so values already set in this process take precedence over the Bundle.
 */
package com.elsanor.netioid.netiolist;

import android.os.Bundle;

import com.elsanor.netioid.common.ISaveState;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.crypto.CryptoManager;
import com.elsanor.netioid.crypto.ICryptoModule;
import com.elsanor.netioid.netio.data.NetioDataItem;

/**
 * Class handling all session important data (CryptoManager, actual NETIO item
 * and its id).
 * 
 */
public class SessionManager implements ISaveState {

	private final static String NETIO_DATA_ITEM = "netio_data_item";
	private final static String NETIO_ID = "netio_id";
	private final static String CRYPTO_MANAGER = "crypto_module";
	private NetioDataItem actualDataItem = null;
	private Long actualNetioId = null;
	private CryptoManager cryptoManager = null;

	public synchronized NetioDataItem getActualNetioDataItem() {
		if (actualDataItem == null) {
			reportUninitializedError("NetioDataItem");
		}
		return actualDataItem;
	}

	public synchronized long getActualNetioId() {
		if (actualNetioId == null) {
			reportUninitializedError("NetioId");
		}
		return actualNetioId;
	}

	public synchronized ICryptoModule getCryptoModule() {
		if (cryptoManager == null) {
			reportUninitializedError("Cryptography module");
		}
		return cryptoManager;
	}

	/**
	 * Unlike getCryptoModule, returns the field without reporting when it is unset, so callers can
	 * test for null themselves.
	 */
	public synchronized CryptoManager getCryptoManager() {
		return cryptoManager;
	}

	public synchronized void setActualNetioDataItem(NetioDataItem item) {
		actualDataItem = item;
	}

	public synchronized void setActualNetioId(long netioId) {
		actualNetioId = netioId;
	}

	public synchronized void setCryptoManager(CryptoManager cryptoManager) {
		this.cryptoManager = cryptoManager;
	}

	/**
	 * Only logs; it neither throws nor supplies a default, so the calling getter carries on with
	 * its unset field.
	 */
	private void reportUninitializedError(String entity) {
		Messenger.error("SessionManager", "Internal error. " + entity + " is not initialized.");
	}

	@Override
	public void saveState(Bundle savedState) {
		synchronized (this) {
			if (actualDataItem != null) {
				savedState.putSerializable(NETIO_DATA_ITEM, actualDataItem);
			}
			if (actualNetioId != null) {
				savedState.putLong(NETIO_ID, actualNetioId);
			}
			if (cryptoManager != null) {
				savedState.putSerializable(CRYPTO_MANAGER, cryptoManager);
			}
		}
	}

	@Override
	public void restoreState(Bundle savedState) {
		synchronized (this) {
			if (savedState != null) {
				savedState.containsKey(null);
				if (actualDataItem == null) {
					actualDataItem = (NetioDataItem) savedState.getSerializable(NETIO_DATA_ITEM);
				}
				// getLong returns 0 when the key is absent, so a Bundle saved without an id leaves
				// the id unset.
				if (actualNetioId == null && savedState.containsKey(NETIO_ID)) {
					actualNetioId = savedState.getLong(NETIO_ID);
				}
				if (cryptoManager == null) {
					// A Bundle without this key yields null, which leaves the manager unset.
					cryptoManager = (CryptoManager) savedState.getSerializable(CRYPTO_MANAGER);
				}
			}
		}
	}
}
