/*
 * Shows a list of Contact entries in a RecyclerView that the user reorders by dragging, through
 * the ItemTouchHelperAdapter callbacks. The row layout, name mode and photo border are read from
 * ZTPreferences once, in the constructor. onBindViewHolder writes the name through
 * ContactsViewHolder.bind and loads the photo with a Picasso instance owned by this adapter,
 * cropped by one shared ConigriCropCircleTransformation. onItemMove rearranges the very list
 * object passed in, so the caller sees the new order there. shutdown releases the image loader.
 */
package com.privenex.conigri.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavizo.QuaviZo;
import com.squareup.picasso.Picasso;
import com.privenex.conigri.R;
import com.privenex.conigri.models.Contact;
import com.privenex.conigri.pref.ZTPreferences;
import com.privenex.conigri.util.ConigriCropCircleTransformation;
import com.privenex.conigri.util.SimpleItemTouchHelperCallback;
import com.privenex.conigri.util.Util;

import java.util.Collections;
import java.util.List;

public class SortingContactsAdapter extends
    RecyclerView.Adapter<SortingContactsAdapter.ContactsViewHolder> implements
    SimpleItemTouchHelperCallback.ItemTouchHelperAdapter {

	private final Picasso mImageLoader;

	/**
	 * One transformation serves all rows; it is configured in the constructor, so preference
	 * changes made later do not reach it.
	 */
	private ConigriCropCircleTransformation mTransform = null;

	private final Context mContext;
	private List<Contact> mItems;
	private final ZTPreferences ztPrefs;
	private final int layoutResId;
	private final QuaviZo logger;

	public SortingContactsAdapter(Context context, List<Contact> items, ZTPreferences prefs) {
		mContext = context;
		this.mItems = items;
		ztPrefs = prefs;
		// Read once, so every holder uses this layout whatever viewType is passed.
		layoutResId = prefs.getEntryLayoutId();
		logger = Util.getLogger(context, "SortingContactsAdapter");
		mImageLoader = new Picasso.Builder(context).build();
		mTransform = new ConigriCropCircleTransformation();
		mTransform.setRadius(ztPrefs.getCornerRadius())
		          .setBorderWidth(ztPrefs.getBorderSize())
		          .setBorderColor(ztPrefs.getBorderColor());
	}

	@Override
	public ContactsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Inflated without a parent, so the root's layout_width and layout_height are dropped and
		// the layout manager supplies default layout params.
		View view = LayoutInflater.from(mContext).inflate(layoutResId, null);
		return new ContactsViewHolder(view, ztPrefs.isShowUsername(),
		    ztPrefs.getNameViewID(true), ztPrefs.getShowUsernameMode());
	}

	@Override
	public void onBindViewHolder(ContactsViewHolder holder, int position) {
		final Contact contact = mItems.get(position);
		holder.bind(contact);
		// Contacts with a photo load it from its URI and crop it; the others show ic_loading
		// without the transformation.
		if (contact.isContactPhoto()) {
			mImageLoader.load(contact.getPhotoUri(true)).transform(mTransform)
			            .into(holder.photoView);
		} else {
			mImageLoader.load(R.drawable.ic_loading).into(holder.photoView);
		}
	}

	/**
	 * Replaces the list reference and redraws every row, since no finer change information is
	 * known.
	 */
	public void setItems(List<Contact> items) {
		this.mItems = items;
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	/**
	 * Stops the image loader's threads; the sorting screen calls it when it is destroyed.
	 */
	public void shutdown() {
		mImageLoader.shutdown();
	}

	public Contact getItem(int position) {
		return mItems.get(position);
	}

	public void debugContacts() {
		StringBuilder out = new StringBuilder("Debug:\n");

		for (int i = 0; i < mItems.size(); i++) {
			// One line per contact in list order, in the form "index: display name", so position 0
			// produces a line starting "0: ".
			out.append(i + ": ").append(mItems.get(i).getDisplayName()).append(
			    "\n");
		}

		logger.debug(out.toString());
	}

	@Override
	public boolean onItemMove (final int fromPosition, final int toPosition) {
        // move item in `fromPosition` to `toPosition` in data-set.
        if (fromPosition < toPosition) {
            // move down
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(mItems, i, i + 1);
            }
        } else {
            // move up
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(mItems, i, i - 1);
            }
        }
        // A single move notification matches that shift and lets the RecyclerView animate it;
        // returning true reports the drag step as accepted.
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

	@Override
    public void onItemSwipe (final int position) {
        // Swipes change neither the list nor the rows.
        return;
    }

	public static class ContactsViewHolder extends RecyclerView.ViewHolder implements
				SimpleItemTouchHelperCallback.ItemTouchHelperViewHolder{

		private boolean showName = false;
		/**
		 * "givenname" or "familyname" selects that part of the name in bind; any other value shows
		 * the display name.
		 */
		private String showUsernameMode = "";

		public TextView nameView;

		public ImageView photoView;
		public TextView nameLI;
		public TextView nameCI;
		public TextView nameRI;
		public TextView nameLO;
		public TextView nameCO;
		public TextView nameRO;
		public ImageView iconTL;
		public ImageView iconTR;
		public ImageView iconBL;
		public ImageView iconBR;

		private ContactsViewHolder(View view, boolean showName,
		    int nameViewId, String showUsernameMode) {
			super(view);
			this.showName = showName;
			this.showUsernameMode = showUsernameMode;
			// 8 dp converted to pixels, used for the left, top and right padding and also for the
			// elevation.
			int padding = Util.calcToPX(itemView.getContext(), 8);

			itemView.setPadding(padding, padding, padding, 0); // Left, Top, Right, Bottom!
			// setElevation exists only from Lollipop on, so older versions skip it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				itemView.setElevation(Util.calcToPX(itemView.getContext(), 8));
			}
			itemView.setBackgroundColor(Color.WHITE);

			photoView = (ImageView) view.findViewById(R.id.contactPhoto);
			nameLI = (TextView) view.findViewById(R.id.contactEntryText1);
			nameCI = (TextView) view.findViewById(R.id.contactEntryText2);
			nameRI = (TextView) view.findViewById(R.id.contactEntryText3);
			nameLO = (TextView) view.findViewById(R.id.contactEntryText4);
			nameCO = (TextView) view.findViewById(R.id.contactEntryText5);
			nameRO = (TextView) view.findViewById(R.id.contactEntryText6);
			iconTL = (ImageView) view.findViewById(R.id.shortcutTL);
			iconTR = (ImageView) view.findViewById(R.id.shortcutTR);
			iconBL = (ImageView) view.findViewById(R.id.shortcutBL);
			iconBR = (ImageView) view.findViewById(R.id.shortcutBR);

			// Every text and icon slot starts hidden; bind only ever makes nameCO visible, so the
			// other slots stay hidden in this adapter.
			nameLI.setVisibility(View.GONE);
			nameCI.setVisibility(View.GONE);
			nameRI.setVisibility(View.GONE);
			nameLO.setVisibility(View.GONE);
			nameCO.setVisibility(View.GONE);
			nameRO.setVisibility(View.GONE);
			iconTL.setVisibility(View.GONE);
			iconTR.setVisibility(View.GONE);
			iconBL.setVisibility(View.GONE);
			iconBR.setVisibility(View.GONE);
		}

		private void bind(Contact contact) {

			String name = "";
			boolean nameVisible = true;

			if (nameVisible) {
				if ("givenname".equals(showUsernameMode)) {
					name = contact.getGivenName();
				} else if ("familyname".equals(showUsernameMode)) {
					name = contact.getFamilyName();
				} else {
					name = contact.getDisplayName();
				}

				// Fallback chain: the chosen name part, then the display name, then the company
				// name; for example, mode "givenname" with an empty given name shows the display
				// name.
				if (TextUtils.isEmpty(name)) {
					name = contact.getDisplayName();
					if (TextUtils.isEmpty(name)) {
                        name = contact.getCompanyName();
                    }
				}

				nameCO.setVisibility(View.VISIBLE);
			}

			if (!TextUtils.isEmpty(name)) {
				nameCO.setText(name);
			} else {
				// Used when all three names are empty.
				nameCO.setText(R.string.emptyWidgetName);
			}
		}

		/**
		 * Dragging does not change the row's look when it starts or ends.
		 */
		@Override
		public void onItemSelected () {
			// do nothing
		}

		@Override
		public void onItemClear () {
			// do nothing
		}
	}

}
