package com.elsanor.netioid.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import com.elsanor.netioid.R;
import com.elsanor.netioid.netio.data.EOutletState;
import com.elsanor.netioid.netio.data.OutletsConfig;
import com.elsanor.netioid.widget.data.WidgetConfig;

/**
 * The widget display logic
 */
public class WidgetGui {

	/**
	 * Visibility pair used for the lock icon and its glow variant.
	 */
	public static enum ELockState {
		// visibilityGlow == 4 - INVISIBLE
		VISIBLE(android.view.View.VISIBLE, android.view.View.INVISIBLE),
		// visibility == 4 - INVISIBLE
		VISIBLE_GLOW(android.view.View.INVISIBLE, android.view.View.VISIBLE),
		// visibility == 4 - INVISIBLE, visibilityGlow == 4 - INVISIBLE
		INVISIBLE(android.view.View.INVISIBLE, android.view.View.INVISIBLE);

		private final int visibility;
		private final int visibilityGlow;

		private ELockState(int visibility, int visibilityGlow) {
			this.visibility = visibility;
			this.visibilityGlow = visibilityGlow;
		}

		int getVisibility() {
			return visibility;
		}

		int getVisibilityGlow() {
			return visibilityGlow;
		}
	}

	private final static String KEY_WIDGET_ID = "WIDGET_ID";
	/**
	 * Used whenever null is passed: no outlets state, lock shown, no spinner, empty title.
	 */
	private final static WidgetConfig defaultConfig = new WidgetConfig(
			new OutletsConfig(),
			ELockState.VISIBLE,
			false,
			"");

	/**
	 * Update the widget contents
	 * 
	 * @param context
	 *            Application context
	 * @param appWidgetId
	 *            Which widget to update
	 * @param widgetConfig
	 *            Widget configuration or null for default config
	 */
	public static void update(Context context, int appWidgetId, WidgetConfig widgetConfig) {
		// Remote views of the widget layout
		RemoteViews views = new RemoteViews(
				context.getPackageName(),
				R.layout.widget);

		// Initialize button listeners
		initializeButtons(context, views, appWidgetId);

		// Set the right display states
		updateWidgetState(views, widgetConfig);
		// Visibility of refresh, lock and spinner is set separately from the outlet buttons.
		updateRefresh(views, widgetConfig);

		// Update we are done - do that
		AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
	}

	/**
	 * Create listeners for various button events and bind them on widgets
	 * 
	 * @param context
	 *            Application context
	 * @param views
	 *            RemoteViews reference for the widget
	 * @param appWidgetId
	 *            Which widget to update
	 */
	private static void initializeButtons(Context context, RemoteViews views, int appWidgetId) {
		// Create intent listeners for all button click events
		// and binds them to the runtime button views.

		// Port 1
		// -- off
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_1, R.id.button1off);
		// -- on
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_1, R.id.button1on);
		// -- starting
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_1, R.id.button1starting);
		// Port 2
		// -- off
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_2, R.id.button2off);
		// -- on
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_2, R.id.button2on);
		// -- starting
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_2, R.id.button2starting);
		// Port 3
		// -- off
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_3, R.id.button3off);
		// -- on
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_3, R.id.button3on);
		// -- starting
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_3, R.id.button3starting);
		// Port 4
		// -- off
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_4, R.id.button4off);
		// -- on
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_4, R.id.button4on);
		// -- starting
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_PORT_4, R.id.button4starting);
		// refresh
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_BODY, R.id.refresh);
		// lock
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_BODY, R.id.lock);
		// lock glow
		initializeButton(context, appWidgetId, views, WidgetConstants.ACTION_WIDGET_BODY, R.id.lock_glow);
	}

	/**
	 * Initialize widget state according to the given configuration.
	 * 
	 * @param views
	 *            Remote views
	 * @param widgetConfig
	 *            Widget configuration or null for the default configuration
	 */
	private static void updateWidgetState(RemoteViews views, WidgetConfig widgetConfig) {
		// Handle null config
		if (widgetConfig == null)
			widgetConfig = defaultConfig;

		// Set button states
		updateButtonState(views, R.id.button1off, R.id.button1on,
				R.id.button1starting, R.id.button1resetting,
				widgetConfig.outletsConfig.getOutletConfig(0).outletState);
		updateButtonState(views, R.id.button2off, R.id.button2on,
				R.id.button2starting, R.id.button2resetting,
				widgetConfig.outletsConfig.getOutletConfig(1).outletState);
		updateButtonState(views, R.id.button3off, R.id.button3on,
				R.id.button3starting, R.id.button3resetting,
				widgetConfig.outletsConfig.getOutletConfig(2).outletState);
		updateButtonState(views, R.id.button4off, R.id.button4on,
				R.id.button4starting, R.id.button4resetting,
				widgetConfig.outletsConfig.getOutletConfig(3).outletState);

		// Set the names
		views.setTextViewText(R.id.textDevice, widgetConfig.title);
		views.setTextViewText(R.id.textPort1, widgetConfig.outletsConfig.getOutletConfig(0).outletName);
		views.setTextViewText(R.id.textPort2, widgetConfig.outletsConfig.getOutletConfig(1).outletName);
		views.setTextViewText(R.id.textPort3, widgetConfig.outletsConfig.getOutletConfig(2).outletName);
		views.setTextViewText(R.id.textPort4, widgetConfig.outletsConfig.getOutletConfig(3).outletName);
	}

	/**
	 * Set visibility of the refresh, lock, lock glow and spinner components
	 * 
	 * @param views
	 *            Remote views
	 * @param widgetConfig
	 *            The configuration where visibility is defined
	 */
	private static void updateRefresh(RemoteViews views,
			WidgetConfig widgetConfig) {
		// Handle null config
		if (widgetConfig == null)
			widgetConfig = defaultConfig;

		// Check if the progress spinner must be showed
		if (widgetConfig.spinnerVisibility)
			setComponentVisibility(views,
					View.INVISIBLE, View.INVISIBLE,
					View.INVISIBLE, View.VISIBLE);
		else {
			// If progress spinner doesn't need to be shown, work with lock
			switch (widgetConfig.lockState) {
				case VISIBLE:
					setComponentVisibility(views,
							View.INVISIBLE, View.VISIBLE,
							View.INVISIBLE, View.INVISIBLE);
					break;
				case VISIBLE_GLOW:
					setComponentVisibility(views,
							View.INVISIBLE, View.INVISIBLE,
							View.VISIBLE, View.INVISIBLE);
					break;
				// An unlocked widget shows the refresh button in place of the lock.
				case INVISIBLE:
					setComponentVisibility(views,
							View.VISIBLE, View.INVISIBLE,
							View.INVISIBLE, View.INVISIBLE);
					break;
			}
		}
	}

	/**
	 * Set visibility states for the refresh, lock, lock glow and spinner.
	 * 
	 * @param views
	 *            Remote views
	 * @param refresh
	 *            Refresh visibility state
	 * @param lock
	 *            Lock visibility state
	 * @param lockGlow
	 *            Lock glow visibility state
	 * @param spinner
	 *            Spinner visibility state
	 */
	private static void setComponentVisibility(RemoteViews views, int refresh,
			int lock, int lockGlow, int spinner) {
		views.setViewVisibility(R.id.refresh, refresh);
		views.setViewVisibility(R.id.lock, lock);
		views.setViewVisibility(R.id.lock_glow, lockGlow);
		views.setViewVisibility(R.id.spinner, spinner);
	}

	/**
	 * Initialize buttons so they launch the WidgetProvider receiver with the
	 * appropriate action id
	 * 
	 * @param context
	 *            Application context
	 * @param appWidgetId
	 *            Which widget to initialize
	 * @param views
	 *            Remote view reference
	 * @param action
	 *            Action id passed to the receiver
	 * @param button
	 *            Remote view resource for the button
	 */
	private static void initializeButton(Context context, int appWidgetId, RemoteViews views, String action, int button) {
		Intent intentAction = new Intent(context, WidgetProvider.class);
		intentAction.setAction(action);
		intentAction.putExtra(KEY_WIDGET_ID, appWidgetId);
		// The per-widget data URI keeps intents of different widgets distinct. Intent matching
		// ignores extras, so FLAG_UPDATE_CURRENT would otherwise overwrite one widget's ID with
		// another's.
		Uri data = Uri.withAppendedPath(
				Uri.parse("NetioidWidget://widget/id/"),
				String.valueOf(appWidgetId));
		intentAction.setData(data);
		// Buttons of one widget with the same action share this PendingIntent; the action tells
		// the receiver which port was pressed.
		PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, 0, intentAction,
				PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(button, actionPendingIntent);
	}

	/**
	 * For ON, STARTING or RESETTING exactly that view is shown; any other state, including null,
	 * shows only the off view.
	 */
	private static void updateButtonState(RemoteViews views,
			int off, int on,
			int starting, int resetting,
			EOutletState state) {

		int visibilityOff = View.VISIBLE;
		int visibilityOn = View.INVISIBLE;
		int visibilityStarting = View.INVISIBLE;
		int visibilityResetting = View.INVISIBLE;

		if (state == EOutletState.ON || state == EOutletState.STARTING || state == EOutletState.RESETTING)
			visibilityOff = View.INVISIBLE;
		if (state == EOutletState.ON)
			visibilityOn = View.VISIBLE;
		if (state == EOutletState.STARTING)
			visibilityStarting = View.VISIBLE;
		if (state == EOutletState.RESETTING)
			visibilityResetting = View.VISIBLE;

		views.setViewVisibility(off, visibilityOff);
		views.setViewVisibility(on, visibilityOn);
		views.setViewVisibility(starting, visibilityStarting);
		views.setViewVisibility(resetting, visibilityResetting);
	}
}
