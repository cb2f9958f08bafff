package com.elsanor.netioid.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.elsanor.netioid.widget.action.WidgetAction;
import com.elsanor.netioid.widget.action.WidgetActionDelete;
import com.elsanor.netioid.widget.action.WidgetActionOutletsGet;
import com.elsanor.netioid.widget.action.WidgetActionRestore;
import com.elsanor.netioid.widget.action.WidgetActionSetPortState;

/**
 * Provides the android framework with applicable callbacks for widget related
 * events. On update, the states of the given widgets are restored; clicks on
 * the widget are forwarded to the widget service as actions.
 * 
 */
public class WidgetProvider extends AppWidgetProvider {

	/**
	 * Extra key carrying the widget id on click broadcasts. onReceive ignores intents that lack
	 * it.
	 */
	public static final String KEY_WIDGET_ID = "WIDGET_ID";

	@Override
	public void onUpdate(final Context context,
			final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		final int N = appWidgetIds.length;
		// Each id gets its own restore action. The work itself runs in WidgetService, not in this
		// receiver.
		for (int i = 0; i < N; i++) {
			final int appWidgetId = appWidgetIds[i];
			this.restoreWidgetStates(context, appWidgetId);
		}
	}

	/**
	 * The first instance of the widget has been created.
	 * 
	 * Call inherited method for this event.
	 */
	@Override
	public void onEnabled(final Context context) {
		super.onEnabled(context);
	}

	/**
	 * Restore (from persistent storage) or initialize to defaults the widget's
	 * look&feel.
	 * 
	 * @param context
	 * @param appWidgetId
	 *            The appWidgetId of the widget whose state we are fetching
	 */
	private void restoreWidgetStates(final Context context,
			final int appWidgetId) {
		final WidgetActionRestore action = new WidgetActionRestore(appWidgetId);
		this.startService(context, action);
		// given the action, the service will handle the restoring
	}

	/**
	 * Widgets have been deleted; each given id is handled.
	 */
	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		for (final int appWidgetId : appWidgetIds) {
			final WidgetActionDelete action = new WidgetActionDelete(
					appWidgetId);
			this.startService(context, action);
		}
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// Lets the base class dispatch framework broadcasts such as update and delete to onUpdate
		// and onDeleted.
		super.onReceive(context, intent);
		if (intent.getExtras() != null
				&& intent.getExtras().containsKey(KEY_WIDGET_ID)) {
			final int widgetId = intent.getExtras().getInt(KEY_WIDGET_ID, 0);
			// Port actions are numbered from 1 while the outlet index passed on starts at 0, e.g.
			// PORT_3 becomes index 2.
			if (intent.getAction().equals("ACTION_WIDGET_PORT_1")) {
				final WidgetActionSetPortState action = new WidgetActionSetPortState(
						widgetId, 0);
				this.startService(context, action);
			}
			if (intent.getAction().equals("ACTION_WIDGET_PORT_2")) {
				final WidgetActionSetPortState action = new WidgetActionSetPortState(
						widgetId, 1);
				this.startService(context, action);
			}
			if (intent.getAction().equals("ACTION_WIDGET_PORT_3")) {
				final WidgetActionSetPortState action = new WidgetActionSetPortState(
						widgetId, 2);
				this.startService(context, action);
			}
			if (intent.getAction().equals("ACTION_WIDGET_PORT_4")) {
				final WidgetActionSetPortState action = new WidgetActionSetPortState(
						widgetId, 3);
				this.startService(context, action);
			}
			if (intent.getAction().equals("ACTION_WIDGET_BODY")) {
				// A body click fetches the outlets instead of switching one.
				final WidgetActionOutletsGet action = new WidgetActionOutletsGet(
						widgetId);
				this.startService(context, action);
			} else {
				super.onReceive(context, intent);
			}
		}
	}

	private void startService(final Context context, final WidgetAction action) {
		final Intent service = new Intent(context, WidgetService.class);
		// The action travels as an extra under WIDGET_ACTION, so the receiving side has to look it
		// up by that same key.
		service.putExtra("WIDGET_ACTION", action);
		context.startService(service);
	}
}
