/*
 * Feeds a navigation drawer ListView with NavDrawerChild entries kept in a SparseArray keyed by
 * insertion order. An entry of type NONE is drawn as a divider, and the others are drawn as
 * icon-and-text rows. The constructor adds a spacer header to the ListView, so the ListView counts
 * that header as position 0 and its click positions run one ahead of the positions used here.
 * Callers clear and then add items and separators, and mark one row selected by position or by
 * NaviType. The selection is kept in mSelectedPos and applied each time a row is bound.
 */
package com.privenex.conigri.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.conigri.R;
import com.privenex.conigri.models.NavDrawerChild;
import com.privenex.conigri.models.NaviType;

public class NavigationDrawerAdapter extends BaseAdapter {

	private Context mContext;
    private SparseArray<NavDrawerChild> mItems = new SparseArray<NavDrawerChild>();
    /**
     * INVALID_POSITION is -1, which matches no row in getView, so no row is highlighted until a
     * selection is made.
     */
    private int mSelectedPos = ListView.INVALID_POSITION;

    public NavigationDrawerAdapter(Context ctx, ListView drawerList, int head) {
        mContext = ctx;
        drawerList.addHeaderView(
            LayoutInflater.from(ctx).inflate(R.layout.drawer_list_head_spacer, drawerList, false));
    }

    public void clearNavigation() {
        mItems.clear();
    }

    public void addItem(NavDrawerChild item) {
        // Each key is the current size, so after clearNavigation the keys run 0..n-1 without gaps
        // and equal list positions; for example, the third item added gets key 2.
        int cID = mItems.size();
        mItems.append(cID, item);
    }

    public void addSeparator() {
        // A separator is an item with an empty name and type NONE, which getItemViewType and
        // getView turn into a divider row.
        addItem(new NavDrawerChild("", NaviType.NONE));
    }

    public void setItemSelected(int position) {
        mSelectedPos = position;
        this.notifyDataSetChanged();
    }

    public void setItemSelected(NaviType type) {

        int pos = ListView.INVALID_POSITION;
        for (int i = 0; i < this.mItems.size(); i++) {
            NaviType childType = this.mItems.get(i).getNaviType();
            // Picks the first item of the requested type, and a HELP_VIEW request also matches a
            // HELP entry; if nothing matches, the old selection stays and no redraw is triggered.
            if (childType == type || (type == NaviType.HELP_VIEW && childType == NaviType.HELP)) {
                pos = i;
                break;
            }
        }
        if (pos != ListView.INVALID_POSITION) {
            mSelectedPos = pos;
            this.notifyDataSetChanged();
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        final NavDrawerChild child = mItems.get(position);
        // SparseArray returns null for a key that was never added, so a position outside the items
        // fails here with an index error.
        if (child == null) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return child.isEnabled();
    }

    /**
     * Separators and items have their own layouts, so the list recycles a row only for its kind.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Dividers get view type 1 and all other rows type 0, which keeps both below the count of
        // 2 declared above.
        return mItems.get(position).getNaviType() == NaviType.NONE ? 1 : 0;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public NavDrawerChild getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, which is what hasStableIds vouches for while items are only
        // appended.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        final NavDrawerChild child = mItems.get(position);
        final boolean isSeparator = child.getNaviType() == NaviType.NONE;
        // The layout is chosen only when inflating; a recycled view always comes from the same
        // view type, so a divider holder with empty fields is never reused for a normal row.
        if (convertView == null) {
            int layoutResId = R.layout.drawer_list_item;
            if (isSeparator) {
                layoutResId = R.layout.drawer_list_group_divider;
            }
            final LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResId, parent, false);
            vh = new ViewHolder();
            if (!isSeparator) {
                vh.layout = convertView.findViewById(R.id.layout);

                vh.icon = (ImageView) convertView.findViewById(R.id.icon);
                vh.text = (TextView) convertView.findViewById(R.id.text1);
            }
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        if (!isSeparator) {
            vh.text.setText(child.getName());
            final int ic = child.getIcon();
            // Icon 0 means no icon: the drawable is cleared so a recycled row shows no old image,
            // and GONE gives the text the icon's space.
            if (ic == 0) {
                vh.icon.setImageDrawable(null);
                vh.icon.setVisibility(View.GONE);
            } else {
                vh.icon.setImageDrawable(mContext.getResources().getDrawable(ic));
                vh.icon.setVisibility(View.VISIBLE);
            }
            // The selected state is set on every bind, so a recycled row also loses a highlight it
            // had at its earlier position.
            vh.layout.setSelected(mSelectedPos == position);
            vh.text.setSelected(mSelectedPos == position);
            vh.icon.setSelected(mSelectedPos == position);
        }
        return convertView;
    }

    private static class ViewHolder {
        public ImageView icon;
        public TextView text;
        public View layout;
    }

}
