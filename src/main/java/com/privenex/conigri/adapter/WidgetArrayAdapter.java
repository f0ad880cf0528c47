/*
 * Lists configured widgets, each a ConigriWidgetGroup with a widget id, group name and widget
 * name, and gives every row a popup menu to edit, refresh or delete that widget. Entries live in
 * mValues, keyed by position, rather than in the ArrayAdapter's own storage, so getCount, getItem
 * and getItemId read from that map. Edit starts ConigriConfiguration with the widget id, and
 * refresh broadcasts to ConigriProvider. Delete asks for confirmation, removes the widget through
 * Util, and then notifies the optional RefreshListener so the owner can reload the list.
 */
package com.privenex.conigri.adapter;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.privenex.conigri.ConigriProvider;
import com.privenex.conigri.R;
import com.privenex.conigri.models.ConigriWidgetGroup;
import com.privenex.conigri.pref.ConigriConfiguration;
import com.privenex.conigri.util.Util;

public class WidgetArrayAdapter extends ArrayAdapter<ConigriWidgetGroup> {
	private Context mContext = null;
	private SparseArray<ConigriWidgetGroup> mValues = new SparseArray<ConigriWidgetGroup>();
	private RefreshListener mRefreshCallback = null;

	public WidgetArrayAdapter (Context context) {
		super(context, R.layout.widgetlist_row);
		mContext = context;
	}

	public WidgetArrayAdapter (Context context, RefreshListener l) {
		super(context, R.layout.widgetlist_row);
		mContext = context;
		mRefreshCallback = l;
	}

	public void add (int widgetId, String groupName, String widgetName) {
		// getCount is mValues.size(), so keys run 0..n-1 in insertion order. Nothing is notified
		// here, so the list redraws only when something else notifies it.
		mValues.append(this.getCount(), new ConigriWidgetGroup(widgetId, groupName, widgetName));
	}

	@Override
	public void clear () {
		// mValues is emptied first because ArrayAdapter.clear notifies the list, and the redraw
		// then sees a count of 0.
		mValues.clear();
		super.clear();
	}

	@Override
	public View getView (final int position, View convertView, ViewGroup parent) {
		// This fresh holder is replaced by the tagged one when a view is recycled.
		GroupHolder holder = new GroupHolder();
		if (convertView == null) {
			convertView =
			    LayoutInflater.from(this.getContext()).inflate(R.layout.widgetlist_row, parent,
			        false);
			holder.wName = (TextView) convertView.findViewById(R.id.widget_name);
			holder.gName = (TextView) convertView.findViewById(R.id.group_name);
			holder.contextMenu = (ImageView) convertView.findViewById(R.id.row_context_menu);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		ConigriWidgetGroup group = mValues.get(position);
		// String.valueOf turns a null name into the text "null", hence the check for it; a null or
		// empty name shows emptyWidgetName.
		String wName = String.valueOf(group.getWidgetName());
		if (TextUtils.isEmpty(wName) || "null".equals(wName)) {
			wName = mContext.getString(R.string.emptyWidgetName);
		}
		holder.wName.setText(wName);
		// For example, group "Family" with widget id 12 reads "Family [ID:12]".
		holder.gName.setText(group.getGroupName() + " [ID:" + group.getWidgetId() + "]");
		// The listener is set on every bind, so a recycled row's menu acts on its current
		// position.
		holder.contextMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick (View v) {
				showPopupMenu(v, position);
			}
		});

		return convertView;
	}

	@Override
	public int getCount () {
		return mValues.size();
	}

	@Override
	public long getItemId (int position) {
		ConigriWidgetGroup group = mValues.get(position);
		// The id is the widget id, which the menu actions send on. It falls back to ArrayAdapter's
		// id, the position, when no entry exists.
		return group != null ? group.getWidgetId() : super.getItemId(position);
	}

	@Override
	public ConigriWidgetGroup getItem (int position) {
		return mValues.get(position);
	}

	@Override
	public boolean hasStableIds () {
		return true;
	}

	private void showPopupMenu (View view, final int position) {
		PopupMenu pop = new PopupMenu(mContext, view);
		pop.getMenuInflater().inflate(R.menu.context_menu, pop.getMenu());
		pop.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick (MenuItem item) {
				optionsItemClicked(item, position);
				return true;
			}
		});
		pop.show();
	}

	private void optionsItemClicked (final MenuItem item, final int position) {

		switch (item.getItemId()) {

			case R.id.menuEdit:
				Intent inSetup = new Intent(mContext, ConigriConfiguration.class);
				// Lets the activity start when mContext is not an Activity, which would otherwise
				// require a new task.
				inSetup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				inSetup.putExtra("action", "com.privenex.conigri.APPWIDGET_SETUP_ACTION");
				// Widget ids are ints, widened to long by getItemId and narrowed back here.
				inSetup.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, (int) this
				    .getItemId(position));
				mContext.startActivity(inSetup);
				break;

			case R.id.menuRefresh:
				Intent inRefresh = new Intent(mContext, ConigriProvider.class);
				inRefresh.setAction("com.privenex.conigri.APPWIDGET_REFRESH_ACTION");
				inRefresh.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, (int) this
				    .getItemId(position));
				mContext.sendBroadcast(inRefresh);
				break;

			case R.id.menuDelete:
				AlertDialog.Builder bld = new AlertDialog.Builder(mContext);
				bld.setTitle(R.string.menuDeleteTitle);
				bld.setMessage(R.string.menuDeleteMessage);
				bld.setPositiveButton(android.R.string.ok,
				    new DialogInterface.OnClickListener() {

					    @Override
					    public void onClick (DialogInterface dialog, int which) {
						    // The position was captured when the menu opened, and the widget is
						    // looked up by id at the moment OK is pressed.
						    Util.removeWidgetFromHost(mContext, (int) WidgetArrayAdapter.this
						        .getItemId(position));
						    // The adapter's own entries are not changed here; the listener is left
						    // to reload them.
						    callRefreshListener();
					    }
				    });
				bld.setNegativeButton(android.R.string.cancel, null);
				bld.create().show();
				break;
		}

	}

	private void callRefreshListener () {
		// Null when the adapter was built with the one-argument constructor, so deletion then
		// triggers no reload.
		if (mRefreshCallback != null) {
			mRefreshCallback.onRefresh();
		}
	}

	private static class GroupHolder {
		public TextView wName;
		public TextView gName;
		public ImageView contextMenu;
	}

	public interface RefreshListener {
		public void onRefresh ();
	}

}
