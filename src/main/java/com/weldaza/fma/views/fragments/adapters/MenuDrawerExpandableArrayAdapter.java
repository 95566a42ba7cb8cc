/*
 * Drives an expandable navigation drawer from a list of MenuDrawerItem, where each entry is a
 * group and its submenu entries are its children. Group and child view types are the
 * MenuDrawerItemType ordinal; getGroupView inflates through createGroupViewForItemType, which
 * builds menu_row with a MenuItemHolder for header and section, menu_client with a UserItemHolder
 * for user, and a bare logo layout. Header and section rows are bound by bindMenuItem, user rows
 * by bindMenuClientItem, and children always use menu_row and bindMenuItem. The color helpers give
 * header and section items the header palette and every other type the primary palette.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CircleImageView;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItem.MenuDrawerItemType;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.util.HttpImageAsync;
import com.weldaza.fma.util.ImageDownloadObserver;
import com.weldaza.fma.views.widgets.StateDrawable;
import com.joanzapata.android.iconify.Iconify.IconValue;

import java.util.ArrayList;

public class MenuDrawerExpandableArrayAdapter extends BaseExpandableListAdapter {

	/**
	 * Held by reference, so group positions index straight into this list and its size is the
	 * group count.
	 */
	private ArrayList<MenuDrawerItem> items;
	private Context context;
	
	public MenuDrawerExpandableArrayAdapter(Context context, ArrayList<MenuDrawerItem> items) {
		this.items = items;
		this.context = context;
	}
	
	@Override
	public int getGroupCount() {
		return items.size();
	}
	@Override
	public int getChildrenCount(int groupPosition) {  
		// A null submenu means zero children, so the list never asks for a child of such a group.
		return items.get(groupPosition).getSubmenu() == null?0:items.get(groupPosition).getSubmenu().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return items.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// Returns null for a group without a submenu; getChildId and getChildType cast and
		// dereference it, which only happens for positions below getChildrenCount.
		return items.get(groupPosition).getSubmenu() == null?null:items.get(groupPosition).getSubmenu().get(childPosition);

	}

	@Override
	public long getGroupId(int groupPosition) {
		// IDs come from getMenuID, and hasStableIds reports false, so the list does not rely on
		// them across data changes.
		return items.get(groupPosition).getMenuID();
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return ((MenuDrawerItem)getChild(groupPosition, childPosition)).getMenuID();
	}

	@Override
	public int getChildTypeCount() {
		return MenuDrawerItemType.values().length;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return ((MenuDrawerItem)getChild(groupPosition, childPosition)).getType().ordinal();
	}

	@Override
	public int getGroupTypeCount() {
		return MenuDrawerItemType.values().length;
	}

	@Override
	public int getGroupType(int groupPosition) {
		return ((MenuDrawerItem)getGroup(groupPosition)).getType().ordinal();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		if(convertView == null) {
			convertView = createGroupViewForItemType(groupPosition, isExpanded, parent);	
		}
		
		MenuDrawerItem menuDrawerLeftItem = items.get(groupPosition);
		
		// Maps the stored ordinal back to the enum; logo rows and any other type are returned as
		// inflated, with no binding.
		switch (MenuDrawerItemType.values()[getGroupType(groupPosition)]) {
		case header:
		case section:
			bindMenuItem(menuDrawerLeftItem, false, isExpanded, convertView, parent);
			break;
		case user:
			bindMenuClientItem((MenuDrawerItemClient) menuDrawerLeftItem, convertView, parent);
			break;
		default:
			break;
		}
		
		return convertView;
	}
	
	/**
	 * Returns the header label color for header and section items and menuPrimaryText otherwise;
	 * bindMenuItem uses it for the left icon's normal and disabled states.
	 */
	private int getDefaultTextColor(Resources res, MenuDrawerItem menuDrawerLeftItem) {
		int color = res.getColor(R.color.menuPrimaryText);
		switch (menuDrawerLeftItem.getType()) {
			case header:
			case section:
				color = res.getColor(R.color.menuHeaderLabel);
				break;
		}
		return color;
	}
	
	// get text color for selectable items
	private ColorStateList getDefaultColorStateTextColor(Resources res, MenuDrawerItem menuDrawerLeftItem) {
		ColorStateList color = res.getColorStateList(R.color.menu_row_text);
		switch (menuDrawerLeftItem.getType()) {
			case header:
			case section:
				color = res.getColorStateList(R.color.menu_header_row_text);
				break;
		}
		return color;
	}
	
	// get background color for selectable items
	private Drawable getDefaultColorStateBgColor(Resources res, MenuDrawerItem menuDrawerLeftItem) {

        Drawable bgColor = res.getDrawable(R.drawable.menu_item_bg);
        switch (menuDrawerLeftItem.getType()) {
			case header:
			case section:
                bgColor = res.getDrawable(R.drawable.menu_row_header_bg);
				break;
		}
        return bgColor;
	}
	
	/**
	 * Returns null for any type other than header, section, user and logo, since no case inflates
	 * a layout for it.
	 */
	private View createGroupViewForItemType(int groupPosition, boolean isExpanded, ViewGroup parent) {
		
		View convertView = null;
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		switch (MenuDrawerItemType.values()[getGroupType(groupPosition)]) {
			case header:
			case section:
				MenuItemHolder holder = new MenuItemHolder();
				convertView = inflater.inflate(R.layout.menu_row, parent, false);
				
				holder.rightIcon = (IconTextView)convertView.findViewById(R.id.rightIcon);
				holder.tabName = (TextView)convertView.findViewById(R.id.menuName);
				holder.leftIcon = (ImageView)convertView.findViewById(R.id.leftIcon);
				
				convertView.setTag(holder);
				break;
			case user:
				UserItemHolder userHolder = new UserItemHolder();
				convertView = inflater.inflate(R.layout.menu_client, parent, false);
				
				userHolder.profilePic = (CircleImageView)convertView.findViewById(R.id.profile_pic);
				userHolder.userName = (TextView)convertView.findViewById(R.id.client_name);
				userHolder.userEmail = (TextView)convertView.findViewById(R.id.client_mail);
				userHolder.membershipCard = (Button)convertView.findViewById(R.id.member_card_button);
				
				convertView.setTag(userHolder);
				break;
			case logo:
				convertView = inflater.inflate(R.layout.menu_item_logo, parent, false);
				break;
			default:
				break;
		}
		return convertView;
	}
	
	private class MenuItemHolder{
		TextView tabName;
		IconTextView rightIcon;
		ImageView leftIcon;
	}
	
	private class UserItemHolder{
		CircleImageView profilePic;
		TextView userName;
		TextView userEmail; 
		Button membershipCard;
	}

	private void bindMenuClientItem(MenuDrawerItemClient menuDrawerItemClient, View convertView, ViewGroup parent) {
		Resources res = context.getResources();
		UserItemHolder holder = (UserItemHolder) convertView.getTag();
		Client client = menuDrawerItemClient.getMboClient();
		
		// First and last name are joined with one space.
		holder.userName.setText(client.getFirstName() + " " + client.getLastName());
		holder.userEmail.setText(client.getEmail());
		// The placeholder image is tinted with the primary text color, and the whole picture is
		// GONE when the item asks to hide the user photo.
		holder.profilePic.setColorFilter(res.getColor(R.color.menuPrimaryText), PorterDuff.Mode.SRC_ATOP);
		holder.profilePic.setImageResource(R.drawable.staff_profile);
		holder.profilePic.setVisibility(menuDrawerItemClient.hideUserPhoto() ? View.GONE : View.VISIBLE);
		
		final String photoUrl = client.getPhotoURL();
		// The download starts only with a URL and a visible photo; the URL is stored as the view's
		// tag before the request, and the observer is given that same URL and view.
		if(photoUrl != null && !menuDrawerItemClient.hideUserPhoto()) {
			final HttpImageAsync req = new HttpImageAsync();
			req.addObserver(new ImageDownloadObserver(photoUrl, holder.profilePic));
			holder.profilePic.setTag(photoUrl);
			req.request(photoUrl);
		}
		
		// The listener is reassigned on every bind, so a recycled client row always carries the
		// current item's handler.
		holder.membershipCard.setOnClickListener(menuDrawerItemClient.getMembershipCardOnClickListener());
	}

	private void bindMenuItem(MenuDrawerItem menuDrawerLeftItem, boolean isLastChild, boolean isExpanded, View convertView, ViewGroup parent) {
		Resources res = context.getResources();
		MenuItemHolder holder = (MenuItemHolder) convertView.getTag();
		
		// Only a positive icon resource shows a left icon; otherwise the icon is GONE so a
		// recycled row does not keep the previous item's icon.
		if(menuDrawerLeftItem.getIconResource() > 0) {

			// Wraps the icon so it draws in the item's default color normally and when disabled,
			// and in menuSelectedText when pressed.
			StateDrawable leftIconStateDrawable = new StateDrawable(
					new Drawable[]{res.getDrawable(menuDrawerLeftItem.getIconResource())});
			leftIconStateDrawable.setNormalColor(getDefaultTextColor(res, menuDrawerLeftItem));
			leftIconStateDrawable.setPressedColor(res.getColor(R.color.menuSelectedText));
			leftIconStateDrawable.setDisabledColor(getDefaultTextColor(res, menuDrawerLeftItem));
			ImageView view = holder.leftIcon;

			view.setBackgroundDrawable(leftIconStateDrawable);
			view.setVisibility(View.VISIBLE);
		} else {
			holder.leftIcon.setVisibility(View.GONE);
		}
		
		convertView.setBackgroundDrawable(getDefaultColorStateBgColor(res, menuDrawerLeftItem));
		holder.tabName.setText(menuDrawerLeftItem.getTitle());
		holder.tabName.setTextColor(getDefaultColorStateTextColor(res, menuDrawerLeftItem));
		
		// Headers show an up arrow when expanded and a down arrow when collapsed, and show it only
		// if the item can collapse; every other type, children included, gets a right chevron.
		switch (menuDrawerLeftItem.getType()) {
			case header:
				holder.rightIcon.setVisibility(menuDrawerLeftItem.canCollapse() ? View.VISIBLE : View.GONE);
				holder.rightIcon.setTextColor(getDefaultColorStateTextColor(res, menuDrawerLeftItem));
				holder.rightIcon.setText(isExpanded?IconValue.fa_arrow_up.formattedName():IconValue.fa_arrow_down.formattedName());
				break;
			default:
				holder.rightIcon.setTextColor(getDefaultColorStateTextColor(res, menuDrawerLeftItem));
				holder.rightIcon.setText(IconValue.fa_chevron_right.formattedName());
				break;
		}
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Children always use menu_row, so one holder layout serves every child type.
		if(convertView == null) {
			MenuItemHolder holder = new MenuItemHolder();
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.menu_row, parent, false);
			holder.rightIcon = (IconTextView)convertView.findViewById(R.id.rightIcon);
			holder.tabName = (TextView)convertView.findViewById(R.id.menuName);
			holder.leftIcon = (ImageView)convertView.findViewById(R.id.leftIcon);

			convertView.setTag(holder);
		}
		
		MenuDrawerItem item = (MenuDrawerItem) getChild(groupPosition, childPosition);
		
		// Children are bound as not expanded, so a header used as a child shows the down arrow.
		bindMenuItem(item, isLastChild, false, convertView, parent);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child row can be selected.
		return true;
	}
}
