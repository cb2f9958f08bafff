/*
 * Fetches a NETIO4 device's server certificate by sending a ping over a copy of the stored
 * settings and capturing the certificate that the connection rejects. getCertificate starts one
 * background task per call and registers it with the task holder. cancelTasks sets a shared flag
 * and cancels the registered tasks. After that, getCertificate starts nothing and finished tasks
 * do not call back. Otherwise the outcome reaches the callback on the main thread as a
 * CertificateHolder.
 */
package com.elsanor.netioid.netio4.xmlcommunicator;

import android.os.AsyncTask;

import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.netio.ENetioType;
import com.elsanor.netioid.netio.communicator.ConnectionFactory;
import com.elsanor.netioid.netio.communicator.TaskHolder;
import com.elsanor.netioid.netio.data.NetioDataItem;

import java.net.MalformedURLException;

public class CertificateCommunicator {

	/**
	 * Minimal ping request. Its reply content is never read; only whether the connection completes
	 * or throws decides the outcome.
	 */
	private static final String CERTIFICATE_POKE = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><request><ping/></request>";
	private final TaskHolder taskHolder = new TaskHolder();
	private final NetioDataItem dataItem;
	private final ICertificateCommunicatorCallbacks callback;
	private volatile boolean canceled;

	public CertificateCommunicator(NetioDataItem dataItem, ICertificateCommunicatorCallbacks callback) {
		this.dataItem = dataItem;
		this.callback = callback;
	}

	public void getCertificate() {
		if (!canceled) {
			CertificateTask certificateTask = new CertificateTask();
			//Request the certificate.
			taskHolder.addTask(certificateTask);
			certificateTask.execute();
		}
	}

	public synchronized void cancelTasks() {
		canceled = true;
		taskHolder.cancelTasks();
	}

	// The first void is for the doInBackground parameters,
	// the second void is for the onProgressUpdate parameters,
	// the CertificateHolder is for the onPostExecute result
	protected class CertificateTask extends AsyncTask<Void, Void, CertificateHolder> {

		@Override
		protected CertificateHolder doInBackground(Void... data) {
			Messenger.info("CertificateCommunicator", "CertificateTask");
			// Copies the stored settings with the device type forced to NETIO4, so the request is
			// made as for a NETIO4 whatever type is stored.
			NetioDataItem localDataItem = new NetioDataItem(
					dataItem.title, dataItem.host, dataItem.port,
					dataItem.username, dataItem.password, ENetioType.NETIO4,
					dataItem.useSsl, dataItem.certificate);

			try {
				String response = ConnectionFactory.getResponseForRequest(localDataItem,
						XmlCommunicator.REQUEST_FILE_PATH, CERTIFICATE_POKE);
				// Reaching this point means no WrongCertificateException was thrown, so no
				// certificate was captured: an empty reply gives NO_RESPONSE and any other reply
				// gives ERROR_OS_VERIFY.
				if (response.length() == 0) {
					Messenger.error("CertificateCommunicator:CertificateTask", "No response received.");
					return new CertificateHolder(CertificateHolder.ECertificateState.NO_RESPONSE);
				} else {
					Messenger.error("CertificateCommunicator:CertificateTask", "Certificate was not downloaded. " +
							"Restart the device if running on old android.");
					return new CertificateHolder(CertificateHolder.ECertificateState.ERROR_OS_VERIFY);
				}
			} catch (XmlSslConnection.WrongCertificateException e) {
				// The certificate carried by the exception is the success case and yields a holder
				// in state OK.
				return new CertificateHolder(e.getCertificate());
			} catch (MalformedURLException e) {
				Messenger.error("CertificateCommunicator:CertificateTask", "Malformed URL: " + e.getMessage());
				return new CertificateHolder(CertificateHolder.ECertificateState.ERROR);
			} catch (Exception e) {
				Messenger.error("CertificateCommunicator:CertificateTask", "Error: " + e.getMessage());
				return new CertificateHolder(CertificateHolder.ECertificateState.ERROR);
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
		}

		@Override
		protected void onPostExecute(CertificateHolder result) {
			// Once canceled, the task is left in the holder and no callback fires.
			if (!canceled) {
				taskHolder.removeTask(this);
				callback.onGotCertificate(result);
			}
		}
	}

}
