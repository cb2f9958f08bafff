/*
 * Shows one device's outlets and turns the user's actions into session requests, then updates the
 * view from the replies. onCreate builds the NetioGui and registers for session callbacks. Slider
 * and menu actions call the session data manager, whose replies arrive in onOutletsGet,
 * onOutletSet, onTimerSet and onWatchdogSet; these write the results into the cached outlets
 * config and repaint the affected port. A refused outlet set leads to a timer disable whose reply
 * carries the original set, which is then run again. Connection failures go through
 * handleConnectionFailure, which either keeps a static failure record and retries, or logs out and
 * returns an error message to the caller.
 */
package com.elsanor.netioid.netio230;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elsanor.netioid.R;
import com.elsanor.netioid.common.DialogClickListener;
import com.elsanor.netioid.common.DialogFactory;
import com.elsanor.netioid.common.LogoBarHandler;
import com.elsanor.netioid.common.Messenger;
import com.elsanor.netioid.common.NetioConf;
import com.elsanor.netioid.netio.ConnectionFailureHolder;
import com.elsanor.netioid.netio.INetioActionListener;
import com.elsanor.netioid.netio.INetioOutletDetailListener;
import com.elsanor.netioid.netio.NetioGui;
import com.elsanor.netioid.netio.communicator.ContextPackage;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.session.ISessionDataCallbacks;
import com.elsanor.netioid.netio.session.items.OutletSet;
import com.elsanor.netioid.netio.session.items.OutletsGet;
import com.elsanor.netioid.netio.session.items.OutletsSetAll;
import com.elsanor.netioid.netio.session.items.TimerSet;
import com.elsanor.netioid.netio.session.items.WatchdogSet;
import com.elsanor.netioid.netio.session.items.parent.ResponseResult;
import com.elsanor.netioid.netio230.contextpackage.ContextPackageForceTimerOff;
import com.elsanor.netioid.netio230.contextpackage.ContextPackagePortSet;
import com.elsanor.netioid.netiolist.ContextPackageMessage;
import com.elsanor.netioid.netiolist.ContextPackageResult;
import com.elsanor.netioid.netiolist.NetioList;
import com.elsanor.netioid.portdetail.PortDetail;

public class Netio230 extends Activity
	implements INetioActionListener, INetioOutletDetailListener, ISessionDataCallbacks
{
	// Activities IDs:
	private static final int ACTIVITY_PORT_DETAILS = 0;

	private NetioGui netioGui;
	private LoadingDialogManager loadingDialogManager;
	private LogoBarHandler logoBarHandler;
	/**
	 * Static so the failure record outlives the activity instance: onCreate and onResume read it
	 * to show the failure again instead of loading. callFinish and a successful outlets read clear
	 * it.
	 */
	private static ConnectionFailureHolder connectionFailure;		// yes, static!!!
	/**
	 * True while the port detail activity is open. onOutletsGet drops replies during that time,
	 * and onActivityResult redraws from the cache when detail closes.
	 */
	private volatile boolean portDetailRunning = false;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// Registered here and again in onResume, and unregistered in onPause, so logging follows
		// the visible activity.
		Messenger.register( this );
		Messenger.info( "Netio230", "onCreate" );

		// Restores the session state written by onSaveInstanceState before any NetioList manager
		// is read below.
		NetioList.restoreState( savedInstanceState );

		setContentView( R.layout.netio );
		getWindow().setFormat( PixelFormat.RGBA_8888 );

		logoBarHandler = new LogoBarHandler( this );
		logoBarHandler.setTitle( NetioList.getSessionManager().getActualNetioDataItem().title );

		loadingDialogManager = new LoadingDialogManager();

		// Register for call backs:
		NetioList.getSessionDataManager().registerCallbacks( this );

		ViewGroup netio = ( ViewGroup )findViewById( R.id.netio );

		try
		{
			// Building the GUI can throw. In that case the method returns before any outlets are
			// drawn or requested, and the dialog's OK handler finishes the activity.
			netioGui = new NetioGui( netio, this, this );
		}
		catch( Exception e )
		{
			final Dialog errorDialog = DialogFactory.getErrorMessageDialog(
					this,
					getResources().getString( R.string.netio_internal_error_title ),
					getResources().getString( R.string.netio_internal_error_message ),
					false,
					new FatalErrorClickOk() );

			// Shown with FatalErrorClickOk as its OK handler, which ends the activity because
			// there is no GUI to show.
			errorDialog.show();

			return;
		}

		// Check if connection failed before:
		if( connectionFailure != null && connectionFailure.isRetry() == false )
		{
			// If there was connection failure, display the netio status whatever we have:
			handleConnectionFailure( null, null );
		}
		else
		{
			// Set static objects from data cache:
			if( NetioList.getSessionDataManager().isOutletsReady() == true )
			{
				// Cached outlets are drawn at once without waiting for a new reply.
				netioGui.setOutlets( NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig );
				netioGui.setNetioPortsVisibility( true );
			}
			else
			{
				// Update outlets anyway:
				NetioList.getSessionDataManager().getOutlets( false, null );
			}

			Messenger.info( "Netio230", "created" );
		}
	}

	@Override
	protected void onPause()
	{
		Messenger.info( "Netio230", "onPause" );
		// Hides the loading dialog while paused; onResume shows it again only if the session still
		// reports active communication.
		loadingDialogManager.setDisplayed( false );
		super.onPause();

		Messenger.unregister( this );
	}

	@Override
	protected void onResume()
	{
		Messenger.register( this );
		Messenger.info( "Netio230", "onResume" );
		super.onResume();

		if( NetioList.getSessionDataManager().isCommunicationActive() == true )
		{
			// setDisplayed does nothing if a dialog is already showing, so repeated resumes never
			// stack dialogs.
			loadingDialogManager.setDisplayed( true );
		}

		// netioGui is null when onCreate failed to build it; its error dialog ends the activity.
		if( netioGui != null && connectionFailure != null && connectionFailure.isRetry() == false )
		{
			// If there was connection failure, display the netio status whatever we have:
			handleConnectionFailure( null, null );
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Unregister from call backs:
		NetioList.getSessionDataManager().unregisterCallbacks( this );

		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );

		// Stores session state for the restoreState call at the start of onCreate.
		NetioList.saveState( outState );
	}

	private void callFinish()
	{
		Messenger.info( "Netio230", "callFinish" );
		// Clearing the static record keeps an old failure from stopping the next opening of this
		// activity from loading outlets.
		connectionFailure = null;
		NetioList.getSessionDataManager().logout();
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate( R.menu.netio_options_menu, menu );

		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean ret = true;

		switch( item.getItemId() )
		{
			case R.id.refresh:
			{
				// Update outlets:
				refresh();

				break;
			}

			default:
			{
				ret = super.onOptionsItemSelected( item );

				break;
			}
		}

		return ret;
	}

	// Net io communication active
	public void onCommunicationState( boolean active )
	{
		Messenger.info( "Netio230", "onCommunicationState: " + active );
		// Shows the loading dialog while a request is in flight and hides it afterwards. Repeated
		// calls with the same value change nothing.
		loadingDialogManager.setDisplayed( active );
	}

	@SuppressWarnings({ "incomplete-switch", "fallthrough" })
	@Override
	public void onOutletsGet( OutletsGet outletsGet )
	{
		// Replies that arrive while port detail is open are ignored entirely, errors included;
		// onActivityResult redraws from the cache instead.
		if( portDetailRunning == false )
		{
			if( outletsGet.isError() == true )
			{
				boolean retry = false;

				// Each known error state picks its own title and text. The default case formats
				// the reply's state message into a generic outlets error text.
				switch( outletsGet.state )
				{
					case UNAUTHORIZED:
					{
						retry = handleConnectionFailure( getResources().getString( R.string.netio_unauthorized_title ),
							getResources().getString( R.string.netio_unauthorized_message ) );

						break;
					}

					case UNREACHABLE:
					{
						retry = handleConnectionFailure( getResources().getString( R.string.netio230_unreachable_title ),
							getResources().getString( R.string.netio230_unreachable_message ) );

						break;
					}

					case INCOMPATIBLE:
					{
						retry = handleConnectionFailure( getResources().getString( R.string.netio_incompatible_title ),
							getResources().getString( R.string.netio_incompatible_message ) );

						break;
					}

					default:
					{
						retry = handleConnectionFailure( getResources().getString( R.string.netio_outlets_get_error_title ),
							String.format( getResources().getString( R.string.netio_outlets_get_error_message ), outletsGet.stateMessage ) );
					}
				}

				// handleConnectionFailure returns true only from its ports-visible branch, which
				// has just created connectionFailure if it was missing. So incFailures always has
				// a record to update here.
				if( retry == true )
				{
					// Reload outlets:
					NetioList.getSessionDataManager().getOutlets( true, null );
					connectionFailure.incFailures();
				}
			}
			else
			{
				// Reset errors:
				connectionFailure = null;

				// The failure record was reset just above, so the next failure starts counting
				// from a fresh record.
				netioGui.setOutlets( outletsGet.outletsConfig );
				netioGui.setNetioPortsVisibility( true );
			}
		}
	}

	@Override
	public void onOutletSet( OutletSet portSet )
	{
		if( portSet.isError() == false )
		{
			// Updates the cached config before the GUI. Single-outlet toggles compute their new
			// state by reversing the cached state, so the cache must hold the last confirmed
			// value.
			NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[portSet.outletId].outletState = portSet.outletState;

			netioGui.updatePort( portSet.outletId, portSet.outletState );
		}
		else
		{
			switch( portSet.state )
			{
				case INVALID_OPERATION:
				{
					// If the set was sent with ContextPackageForceTimerOff, as turn-all-off does,
					// the timer is disabled without asking; otherwise the user is asked first.
					// Either way the OutletSet is wrapped in a ContextPackagePortSet so onTimerSet
					// can send it again.
					if( portSet.contextPackage == null || portSet.contextPackage instanceof ContextPackageForceTimerOff == false )
					{
						// Ask user if may end the timer:
						DialogFactory.showYesNoQuestionDialog(
						this,
						getResources().getString( R.string.netio_disable_timer_title ),
						String.format( getResources().getString( R.string.netio_disable_timer_message ),
								NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[portSet.outletId].outletName ),
								new DisableTimerYesListener( portSet.outletId, new ContextPackagePortSet( portSet ) ),
								new DialogClickListener() );
					}
					else
					{
						// If there already was timer set off action, just disable the timer and continue:
						NetioList.getSessionDataManager().runTimerSet( portSet.outletId, false, new ContextPackagePortSet( portSet ) );
					}

					break;
				}

				default:
				{
					// Other errors show the outlet's name from the cache together with the reply's
					// state message.
					DialogFactory.showErrorMessageDialog(
							this,
							getResources().getString( R.string.netio_outlet_set_error_title ),
							String.format( getResources().getString( R.string.netio_outlet_set_error_message ), NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[portSet.outletId].outletName, portSet.stateMessage ),
							true );

					break;
				}
			}

			// On any error the port is marked as failed in the GUI, even while a timer question or
			// a timer disable is still pending.
			netioGui.updatePortError( portSet.outletId );
		}
	}

	@Override
	public void onTimerSet( TimerSet timerSet )
	{
		if( timerSet.isError() == false )
		{
			// The cache is written first so updatePortConfig draws the outlet's full config with
			// the new timer flag.
			NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[timerSet.outletId].timerEnabled = timerSet.enabled;

			netioGui.updatePortConfig( timerSet.outletId, NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[timerSet.outletId] );

			// When the timer was disabled to unblock an outlet set, the original OutletSet comes
			// back in the context package and is sent again with no context. If the device refuses
			// once more, the null context leads onOutletSet to the question dialog, not to another
			// silent timer disable.
			if( timerSet.contextPackage != null && timerSet.contextPackage instanceof ContextPackagePortSet )
			{
				// The timer was switched off to allow a pending outlet set - run it now:
				OutletSet portSet = ( ( ContextPackagePortSet )timerSet.contextPackage ).getPortSet();
				NetioList.getSessionDataManager().runOutletSet( portSet.outletId, portSet.outletState, null );
			}
		}
		else
		{
			// The reply's enabled flag holds the requested direction, which selects the enable or
			// disable error text.
			if( timerSet.enabled == true )
			{
				DialogFactory.showErrorMessageDialog(
						this,
						getResources().getString( R.string.timer_error_title ),
						String.format( getResources().getString( R.string.timer_enable_error_message ), NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[timerSet.outletId].outletName, timerSet.stateMessage ),
						true );
			}
			else
			{
				DialogFactory.showErrorMessageDialog(
						this,
						getResources().getString( R.string.timer_error_title ),
						String.format( getResources().getString( R.string.timer_disable_error_message ), NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[timerSet.outletId].outletName, timerSet.stateMessage ),
						true );
			}
		}
	}

	@Override
	public void onWatchdogSet( WatchdogSet watchdogSet )
	{
		if( watchdogSet.isError() == false )
		{
			// Same flow as onTimerSet for the watchdog flag, without any chained follow-up
			// request.
			NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[watchdogSet.outletId].watchdogEnabled = watchdogSet.enabled;

			netioGui.updatePortConfig( watchdogSet.outletId, NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[watchdogSet.outletId] );
		}
		else
		{
			if( watchdogSet.enabled == true )
			{
				DialogFactory.showErrorMessageDialog(
						this,
						getResources().getString( R.string.watchdog_error_title ),
						String.format( getResources().getString( R.string.watchdog_enable_error_message ), NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[watchdogSet.outletId].outletName, watchdogSet.stateMessage ),
						true );
			}
			else
			{
				DialogFactory.showErrorMessageDialog(
						this,
						getResources().getString( R.string.watchdog_error_title ),
						String.format( getResources().getString( R.string.watchdog_disable_error_message ), NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[watchdogSet.outletId].outletName, watchdogSet.stateMessage ),
						true );
			}
		}
	}

	/**
	 * Handles Yes on the timer question. It carries the outlet index and the context package
	 * holding the pending outlet set, which onTimerSet reads on success.
	 */
	private class DisableTimerYesListener extends DialogClickListener
	{
		private int portId;
		private ContextPackage contextPackage;

		private DisableTimerYesListener( int portId, ContextPackage contextPackage )
		{
			this.portId = portId;
			this.contextPackage = contextPackage;
		}

		public void onClick( View v )
		{
			super.onClick( v );

			// Disable the timer:
			NetioList.getSessionDataManager().runTimerSet( portId, false, contextPackage );
		}
	}

	@Override
	public void onBackPressed()
	{
		// Logs out and clears the failure record before the default back handling closes the
		// activity.
		logoutAndFinish();
		super.onBackPressed();
	}

	private void logoutAndFinish()
	{
		NetioList.getSessionDataManager().logout();
		callFinish();
	}

	/**
	 * Returns true when the caller should request the outlets again. With ports visible, the error
	 * is kept in connectionFailure and isRetry() decides between a logged warning (retry) and a
	 * dialog (no retry). With no ports visible, the session is logged out and the message goes
	 * back to the caller through the result intent before finishing. Null title or message leave
	 * the stored ones unchanged, and with both null the stored ones go back to the caller.
	 */
	private synchronized boolean handleConnectionFailure( String title, String message )
	{
		boolean retry = true;

		Messenger.info( "Netio230", "handleConnectionFailure, " + title + ": " + message );

		// Port visibility decides between keeping the user on this screen with the outlets already
		// drawn and leaving the activity with an error.
		if( netioGui.getNetioPortsVisibility() == true )
		{
			// Display connection error within netio gui:
			// Some error has appeared. Special error handling:
			if( connectionFailure == null )
			{
				// Created on the first failure while ports are visible, and cleared by a
				// successful outlets read or by callFinish.
				connectionFailure = new ConnectionFailureHolder();
			}

			if( title != null )
			{
				connectionFailure.title = title;
			}

			if( message != null )
			{
				connectionFailure.message = message;
			}

			if( connectionFailure.isRetry() == true )
			{
				// Only logged, because the caller will send the outlets request again.
				Messenger.warning( title, message );
			}
			else
			{
				DialogFactory.showErrorMessageDialog( this, connectionFailure.title, connectionFailure.message, true );

				// Indicate Do not retry:
				retry = false;
			}
		}
		else
		{
			// There are no netio outlets visible - end with the error message, the stored one
			// when none is given:
			NetioList.getSessionDataManager().logout();

			// onCreate and onResume pass two nulls, so in that case the text comes from the stored
			// record. With no record, the message package gets nulls.
			if( title == null && message == null && connectionFailure != null )
			{
				title = connectionFailure.title;
				message = connectionFailure.message;
			}

			ContextPackageResult resultPackage = new ContextPackageMessage( title, message );
			setResultPackage( resultPackage );
			callFinish();

			// Indicate Do not retry:
			retry = false;
		}

		return retry;
	}

	private void setResultPackage( ContextPackageResult resultPackage )
	{
		Intent resultIntent = new Intent();
		resultIntent.putExtra( "result_package", resultPackage );
		// Reported as RESULT_OK even for errors; the ContextPackageMessage stored under the
		// result_package extra carries the title and message.
		setResult( RESULT_OK, resultIntent );
	}

	private void refresh()
	{
		// The reply arrives through onOutletsGet, which redraws the outlets or handles the
		// failure.
		NetioList.getSessionDataManager().getOutlets( true, null );
	}

	// /////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////
	// INetioActionListener
	// /////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////

	@Override
	public void onSwitchPortState( int id )
	{
		// The all-off slider asks for confirmation first. Yes sends OFF to each of the
		// NetioConf.PORTS outlets with ContextPackageForceTimerOff, so a running timer is disabled
		// without a question per outlet. Both answers retract the drawer.
		if( id == NetioGui.ALL_OFF_SLIDER_ID )
		{
			// Turn all off - no config, no reverse mode
			DialogFactory.showYesNoQuestionDialog(
				this,
				getResources().getString( R.string.netio_turn_all_off_title ),
				getResources().getString( R.string.netio_turn_all_off_message ),
				new DialogClickListener()
				{
					@Override
					public void onClick( View v )
					{
						for( int i = 0; i < NetioConf.PORTS; i++ )
						{
							NetioList.getSessionDataManager().runOutletSet( i, EOutletState.OFF, new ContextPackageForceTimerOff() );
							// Marks each port as busy until its onOutletSet reply repaints it or
							// marks it as failed.
							netioGui.startPortAction( i );
						}

						netioGui.setDrawerPull( false );
						super.onClick( v );
					}
				},
				new DialogClickListener()
				{
					@Override
					public void onClick( View v )
					{
						netioGui.setDrawerPull( false );
						super.onClick( v );
					}
				} );
		}
		else
		{
			// Any other id is an outlet index. The request asks for the reverse of the cached
			// state, and the GUI changes only when the onOutletSet reply arrives.
			NetioList.getSessionDataManager().runOutletSet( id, NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig.outlets[id].outletState.reversePortState(), null );
		}
	}

	private class FatalErrorClickOk extends DialogClickListener
	{
		@Override
		public void onClick( View v )
		{
			super.onClick( v );
			finish();
		}
	}

	@Override
	public void onOutletsSetAll( OutletsSetAll state )
	{
	}

	@Override
	public void onOutletDetail( int id )
	{
		Intent i = new Intent( this, PortDetail.class );
		i.putExtra( "port_detail_item", id );
		startActivityForResult( i, ACTIVITY_PORT_DETAILS );

		// Set only after the activity is started, so replies stay accepted if
		// startActivityForResult throws.
		portDetailRunning = true;
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent )
	{
		switch( requestCode )
		{
			case ACTIVITY_PORT_DETAILS:
				// Port detail closed. Reset outlets again from the cached data.
				netioGui.setOutlets( NetioList.getSessionDataManager().getOutlets( false, null ).outletsConfig );
				portDetailRunning = false;
		}
	}

	// ///////////////////////////////
	// ///////////////////////////////
	// ISessionDataCallbacks
	// ///////////////////////////////
	// ///////////////////////////////
	@Override
	public void onLoggedIn( ResponseResult resultIn )
	{
	}

	@Override
	public void onLoggedOut( ResponseResult resultIn )
	{
	}

	@Override
	public void onPushReceived( ResponseResult resultIn )
	{
	}

	/**
	 * Keeps at most one loading dialog; the field is null whenever none is showing. Cancelling the
	 * dialog logs out and leaves the activity.
	 */
	private class LoadingDialogManager
		implements DialogInterface.OnCancelListener
	{
		private Dialog loadingDialog;

		/**
		 * Synchronized because the lifecycle methods and onCommunicationState all toggle the same
		 * dialog field.
		 */
		private synchronized void setDisplayed( boolean visible )
		{
			if( visible == true )
			{
				if( loadingDialog == null )
				{
					loadingDialog = DialogFactory.getLoadingDialog( Netio230.this, this );
					loadingDialog.show();
				}
			}
			else
			{
				if( loadingDialog != null )
				{
					loadingDialog.dismiss();
					loadingDialog = null;
				}
			}
		}

		public void onCancel( DialogInterface dialog )
		{
			logoutAndFinish();
		}
	}
}
