/*
 * Hosts the app's main screen: a left navigation drawer built as an expandable list, an action bar
 * dropdown, and a content container whose fragment is swapped as the user picks entries. The
 * drawer model is rebuilt from the gym settings and schedule tabs cached in CredentialsManager,
 * and building it also picks defaultMBOTab, the first booking tab, which decides the screen shown
 * at start. Each onResume refetches gym info and runs an asynchronous chain: gym info, then client
 * revalidation when a logged-in user's site changed, then location settings when no locale code is
 * cached, then schedule tabs, after which the activity may restart itself. Top-level screens are
 * attached and detached by class-name tag through switchFragment, while detail screens are pushed
 * on a back stack whose first entry is named "ROOT", and the home icon shows a chevron whenever
 * that stack is not empty.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.Session;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.LogConstants;
import com.weldaza.fma.domain.view.ValidateClientDomain;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientModeTabResponse;
import com.weldaza.fma.model.GetLocationMBOSettingsResponse;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.MenuDrawerItem.MenuDrawerItemType;
import com.weldaza.fma.model.views.MenuDrawerItemClient;
import com.weldaza.fma.model.views.MenuDrawerItemMBOTab;
import com.weldaza.fma.server.AsyncServerRequestTask;
import com.weldaza.fma.server.api.json.AsyncGetGymInfoRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientModeTabRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLocationMBOSettingsSQLRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.BackButtonSupportable;
import com.weldaza.fma.views.fragments.BuyServicesFragment;
import com.weldaza.fma.views.fragments.ContactFragment;
import com.weldaza.fma.views.fragments.NotificationFragment;
import com.weldaza.fma.views.fragments.PerkvilleMainFragment;
import com.weldaza.fma.views.fragments.ProfileMyAccountFragment;
import com.weldaza.fma.views.fragments.ProfileMyAppointmentsFragment;
import com.weldaza.fma.views.fragments.ProfileMyAttendanceFragment;
import com.weldaza.fma.views.fragments.ProfileMyClassesFragment;
import com.weldaza.fma.views.fragments.ProfileMyPurchasesFragment;
import com.weldaza.fma.views.fragments.ProfileMyWaitlistFragment;
import com.weldaza.fma.views.fragments.PromosFragment;
import com.weldaza.fma.views.fragments.ScheduleAppointments;
import com.weldaza.fma.views.fragments.ScheduleClassDetail;
import com.weldaza.fma.views.fragments.ScheduleClasses;
import com.weldaza.fma.views.fragments.ScheduleEnrollments;
import com.weldaza.fma.views.fragments.ScheduleMainAbstract;
import com.weldaza.fma.views.fragments.ShoppingCartFragment;
import com.weldaza.fma.views.fragments.WebPaymentsFragment;
import com.weldaza.fma.views.fragments.adapters.ActionBarItemsAdapter;
import com.weldaza.fma.views.fragments.adapters.MenuDrawerExpandableArrayAdapter;
import com.weldaza.fma.views.fragments.adapters.listeners.OnUserNavigationItemClick;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify.IconValue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Main activity that will handle the navigation tabs and selection of a tab.
 */
public class MainNavigationActivity extends FMAActionBarActivity implements ValidateClientDomain.ValidateClientListener, OnUserNavigationItemClick, OnGroupClickListener, OnChildClickListener {

	/**
	 * Key under which a fragment class name travels, both as an Intent extra (reload() writes it,
	 * onCreate reads it) and in the saved instance state.
	 */
	public static final String SELECTED_MENU_ITEM = "tabIndex";
	/**
	 * Saved-state key for defaultMBOTab, so a recreated activity keeps the booking tab chosen
	 * before.
	 */
	public static final String SAVED_DEFAULT_TAB = "defaultMBOTab";
	
	private static String TAG = MainNavigationActivity.class.getSimpleName();
	
	private ExpandableListView mDrawerList;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * First booking tab in the drawer, set by getMenuItems or by the fallback scan in
     * switchToScheduleFragment(); null sends the default screen to the contact fragment.
     */
    private MBOTab defaultMBOTab;
    private CredentialsManager credentialsManager;
    /**
     * Top-level fragment last attached by switchFragment; onBackPressed offers back presses to it.
     */
    private Fragment mFragment;
    private DialogHelper dialogHelper;
    private AsyncGetGymInfoRequest asyncGetGymInfoRequest;
    private AsyncGetClientModeTabRequest asyncGetClientModeTabRequest;
    private AsyncGetLocationMBOSettingsSQLRequest asyncGetLocationMBOSettingsSQLRequest;
    private ValidateClientDomain mValidateDomain;
    
    /**
     * Tag of the attached top-level fragment, which is also its class name because switchFragment
     * instantiates fragments from the tag.
     */
    private String selectedItemTag;
    /**
     * Holds the reload flag while client revalidation runs asynchronously, so validationFinished
     * can pass it on to getSettingsFromMBO.
     */
    private boolean reloadActivity;
	/**
	 * Icon currently on the home button; onOptionsItemSelected compares it with the chevron to
	 * choose between going back and opening the drawer.
	 */
	private IconValue menuIndicatorAwesome;

    @Override
	protected void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		
		setContentView(R.layout.activity_main_navigation);
		Application app = (Application)getApplication();
		
		ActionBar actionBar = getSupportActionBar();
		// List mode makes the action bar show a dropdown, whose adapter is set in
		// configureNavigationItems on every resume.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
				
		credentialsManager = app.getCredentialsManager();
		
		// This activity is the listener, so revalidation results arrive in validationFinished; the
		// saved state is passed on so the validator can restore itself.
		mValidateDomain = new ValidateClientDomain(credentialsManager, this, this);
		mValidateDomain.onCreate(savedInstance);
                      
        mDrawerLayout =  (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ExpandableListView) findViewById(R.id.menu_drawer);
		
		// Removes the standard expand arrows, since updateMenuTabs keeps every group expanded.
		mDrawerList.setGroupIndicator(null);
		
		// set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new MenuDrawerToggle(this,
        		mDrawerLayout,
        		R.drawable.ic_drawer,
        		R.string.app_name,
        		R.string.app_name);

        // The toggle subclass receives slide, open and close events, which it uses to hide the
        // action bar and refresh the options menu.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mDrawerList.setOnGroupClickListener(this);
        mDrawerList.setOnChildClickListener(this);
        
        // Must run before the initial fragment is chosen, because building the menu sets
        // defaultMBOTab, which switchToScheduleFragment() reads.
        updateMenuTabs();

        dialogHelper = new DialogHelper(this);
                
		// The first screen comes from an Intent extra if present, otherwise from saved state,
		// otherwise from the default booking tab.
		Bundle extras = getIntent().getExtras();
        String selectedTab = null;
        if (extras != null) {
            selectedTab = extras.getString(SELECTED_MENU_ITEM);
        }		

        //switch to the tab requested 
        if (selectedTab != null) {
        	switchFragment(selectedTab);
        } else if (savedInstance != null) {
        	switchFragment(savedInstance.getString(SELECTED_MENU_ITEM));
        	// Restored after updateMenuTabs so the saved tab overrides the one just computed from
        	// the current tab list.
        	defaultMBOTab = (MBOTab) savedInstance.getSerializable(SAVED_DEFAULT_TAB);
        } else {
	        switchToScheduleFragment();
        }
		// Shows the hamburger icon at start; switchFragment has already popped the back stack to
		// root.
		setupMenuIndicator(false);
		app.showTutorialScreen();
    }

	/**
	 * Picks the icon from the back stack depth: any entry means a back chevron, none means the
	 * menu bars.
	 */
	public void setupMenuIndicator() {
		setupMenuIndicator(getSupportFragmentManager().getBackStackEntryCount() > 0);
	}
    
	public void setupMenuIndicator(boolean isBackIndicator) {
    	menuIndicatorAwesome = IconValue.fa_bars;
    	if (isBackIndicator) {
    		menuIndicatorAwesome = IconValue.fa_chevron_left;
    	}
		// Looks up the platform's own "up" image view by name; getIdentifier returns 0 when no
		// such id exists, in which case the icon is left unchanged.
		int id = Resources.getSystem().getIdentifier("up", "id", "android");
	    if (id > 0) {
	        ImageView up = (ImageView) findViewById(id);
	        // Draws the chosen icon font glyph at 16dp in the navigationBarItems color, with only
	        // a right padding taken from a dimension resource.
	        up.setImageDrawable(new IconDrawable(this, menuIndicatorAwesome)
				.colorRes(R.color.navigationBarItems)
				.sizeDp(16));
	        up.setPadding(
	        		0,
	        		0,
	        		(int)getResources().getDimension(R.dimen.navigation_home_back_padding_right),
	        		0);
	    }		
	}

	/**
	 * Replaces the drawer adapter with a freshly built one; as a side effect getMenuItems also
	 * refreshes defaultMBOTab.
	 */
	public void updateMenuTabs() {
		ArrayList<MenuDrawerItem> menuItems = getMenuItems();
		
		MenuDrawerExpandableArrayAdapter expandableAdapter = new MenuDrawerExpandableArrayAdapter(this, menuItems);
		mDrawerList.setAdapter(expandableAdapter);
				
		// Every group is expanded so submenus are visible at once; onGroupClick then decides which
		// headers may collapse.
		final int menuItemCount = expandableAdapter.getGroupCount();
		for (int i = 0; i < menuItemCount; i++) {
			mDrawerList.expandGroup(i);		
		}
	}

	/**
	 * Builds the drawer model in display order: logo, login entry or client card, Booking with its
	 * tab children, My Info with its children, then Buy Services, What's Hot, Contact,
	 * Notifications and Settings sections.
	 */
	private ArrayList<MenuDrawerItem> getMenuItems() {
		GymSettings settings = null;
		if (credentialsManager.getGymInfo() != null) {
			settings = credentialsManager.getGymInfo().getSettings();
		}

		//get the settings
		boolean showClasses = (settings != null) ? settings.getEnableClasses() : false;
		boolean showAppointments = (settings != null) ? settings.getEnableAppointments() : false;
		boolean showWorkshops = (settings != null) ? settings.getEnableWorkshops() : false;
		boolean showWorkshopsInClasses = (settings != null) ? settings.getShowWorkshopsInClassesTab() : false;
		boolean showBuyServices = (settings != null) ? settings.getEnableBuyServicesTab() : false;
		boolean showWhatsHot = (settings != null) ? settings.getEnableWhatshotTab() : false;
		boolean showMyProfile = (settings != null) ? !settings.getHideMyProfile() : true;		
		boolean showAppointmentInMyInfo = (settings != null) ? settings.getEnableMyInfoAppointments() : false; 
		// The waitlist flag is also checked for null before unboxing, so a missing value counts as
		// not hidden.
		boolean hideClientWaitList = (settings != null && settings.getHideMyWaitlists() != null) ? settings.getHideMyWaitlists() : false;
		boolean hideClientPurchases = (settings != null) ? settings.getHideMyPurchases() : false;
		boolean hideClientAccount = (settings != null) ? settings.getHideMyAccount() : false;
		boolean hideClientAttendance = (settings != null) ? settings.getHideMyAttendance() : false;
		boolean hideLogin = (settings != null) ? settings.getHideLogin() : false;
		boolean hideUserPhoto = (settings != null) ? settings.getHideUserPhoto() : false;
		boolean disableMBOTabsClasses = (settings != null) ? settings.getDisableMBOTabsClasses() : false; 
		boolean disableMBOTabsAppointments = (settings != null) ? settings.getDisableMBOTabsAppointments() : false;
		boolean disableMBOTabsWorkshops = (settings != null) ? settings.getDisableMBOTabsWorkshops() : false;
		
		//prepare the items
		ArrayList<MenuDrawerItem> menuItems = new ArrayList<MenuDrawerItem>();
		MenuDrawerItem item = null;

		//Add studio's logo
		item = new MenuDrawerItem();
		item.setType(MenuDrawerItemType.logo);
		menuItems.add(item);
		
		//login?
		if (!hideLogin) {
			if (credentialsManager.isAnonymousUser()) {
				item = new MenuDrawerItem();
				item.setType(MenuDrawerItemType.header);								
				item.setMenuID(R.string.menu_login);
				item.setTitle(getString(R.string.menu_login));
				item.setIconResource(R.drawable.ic_login_alert);
				menuItems.add(item);
			} else {
				// The client card carries the menu_my_account id, so tapping the card's group
				// opens the account screen through onGroupClick.
				MenuDrawerItemClient client = new MenuDrawerItemClient();
				client.setMenuID(R.string.menu_my_account);
				client.setMboClient(credentialsManager.getClient());
				client.setHideUserPhoto(hideUserPhoto);
				// The membership card opens the member card screen as a back stack entry, closing
				// the drawer first so the new screen is visible.
				client.setMembershipCardOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
							mDrawerLayout.closeDrawer(GravityCompat.START);
						}
						addFragmentToStack(NavigationActivityHelper.getProfileMemberCardFragment());
						
					}
				});
				menuItems.add(client);
			}
		}

		//Booking		
		item = new MenuDrawerItem();
		item.setIconResource(0);
		item.setTitle(getString(R.string.menu_booking));
		item.setMenuID(R.string.menu_booking);
		item.setType(MenuDrawerItemType.header);
		// The Booking header is added even when no tabs end up under it.
		ArrayList<MenuDrawerItem> menuTabsItems = new ArrayList<MenuDrawerItem>();
		item.setSubmenu(menuTabsItems);
		menuItems.add(item);
		if (credentialsManager.getScheduleTabs() != null) {
			MenuDrawerItemMBOTab tabItem = null;						
			for (MBOTab scheduleTab:credentialsManager.getScheduleTabs()) {

				//Is it a workshop to book as a class?
				if (scheduleTab.getIsEnrollment() && showWorkshopsInClasses) {
					tabItem = new MenuDrawerItemMBOTab();
					MBOTab newTab = new MBOTab(scheduleTab);
					newTab.setIsEnrollment(false);
					newTab.setIsReservation(true);
					tabItem.setScheduleTabInfo(newTab);
					menuTabsItems.add(tabItem);
				}
								
				// Each cached tab is added here at most once, when its own category is enabled in
				// the settings.
				if (
					(scheduleTab.getIsAppointment() && showAppointments) ||
					(scheduleTab.getIsEnrollment() && showWorkshops) ||
					(scheduleTab.getIsReservation() && showClasses)
				) {
					tabItem = new MenuDrawerItemMBOTab();
					tabItem.setScheduleTabInfo(scheduleTab);
					menuTabsItems.add(tabItem);
				}
			}
			
			//merge the tabs of the disabled booking categories into one item per category
			if (disableMBOTabsClasses || disableMBOTabsAppointments || disableMBOTabsWorkshops) {
				Iterator<MenuDrawerItem> menuTabsItemsIterator = menuTabsItems.iterator();
				MenuDrawerItemMBOTab tabClassItem = (showClasses && disableMBOTabsClasses) ? new MenuDrawerItemMBOTab() : null;
				MenuDrawerItemMBOTab tabApptItem = (showAppointments && disableMBOTabsAppointments) ? new MenuDrawerItemMBOTab() : null;
				MenuDrawerItemMBOTab tabWorkshopItem = (showWorkshops && disableMBOTabsWorkshops) ? new MenuDrawerItemMBOTab() : null;
				// The cast holds because only MenuDrawerItemMBOTab items are added to this list
				// above.
				while (menuTabsItemsIterator.hasNext()) {
					MenuDrawerItem menuItem = menuTabsItemsIterator.next();
					MBOTab tab = ((MenuDrawerItemMBOTab)menuItem).getScheduleTabInfo();
					
					//is included in the appointments category?
					if (tab.getIsAppointment() && tabApptItem != null) {
						if (tabApptItem.getScheduleTabInfo() == null) {
							MBOTab newTab  = new MBOTab(tab);
							newTab.setName(getString(R.string.menu_appointments));
							newTab.setTabID(R.string.menu_appointments);
							tabApptItem.setScheduleTabInfo(newTab);
						} else {
							MBOTab newTab = tabApptItem.getScheduleTabInfo();
							String programIDs = newTab.getProgramIDs();
							programIDs += ", " + tab.getProgramIDs();
							newTab.setProgramIDs(programIDs);
						}
						// Removing through the iterator lets merged tabs leave the list during the
						// loop without a ConcurrentModificationException.
						menuTabsItemsIterator.remove();
						
					//is included in the workshops category?
					} else if (tab.getIsEnrollment() && tabWorkshopItem != null) {
						if (tabWorkshopItem.getScheduleTabInfo() == null) {
							MBOTab newTab  = new MBOTab(tab);
							newTab.setName(getString(R.string.menu_workshops));
							newTab.setTabID(R.string.menu_workshops);
							tabWorkshopItem.setScheduleTabInfo(newTab);
						} else {
							MBOTab newTab = tabWorkshopItem.getScheduleTabInfo();
							String programIDs = newTab.getProgramIDs();
							programIDs += ", " + tab.getProgramIDs();
							newTab.setProgramIDs(programIDs);
						}
						menuTabsItemsIterator.remove();
						
					//is included in the classes category?
					} else if (tab.getIsReservation() && tabClassItem != null) {
						if (tabClassItem.getScheduleTabInfo() == null) {
							MBOTab newTab  = new MBOTab(tab);
							newTab.setName(getString(R.string.menu_classes));
							newTab.setTabID(R.string.menu_classes);
							tabClassItem.setScheduleTabInfo(newTab);
						} else {
							MBOTab newTab = tabClassItem.getScheduleTabInfo();
							String programIDs = newTab.getProgramIDs();
							programIDs += ", " + tab.getProgramIDs();
							newTab.setProgramIDs(programIDs);
						}						
						menuTabsItemsIterator.remove();												
					}					
				}
								
				//Add the merged category items at the top
				if (tabWorkshopItem != null && tabWorkshopItem.getScheduleTabInfo() != null) {
					menuTabsItems.add(0, tabWorkshopItem);
				}
				if (tabApptItem != null && tabApptItem.getScheduleTabInfo() != null) {
					menuTabsItems.add(0, tabApptItem);
				}
				if (tabClassItem != null && tabClassItem.getScheduleTabInfo() != null) {
					menuTabsItems.add(0, tabClassItem);
				}
			}
			
			// The first booking child becomes the default tab; when getScheduleTabs() is null this
			// block is skipped and defaultMBOTab keeps its earlier value.
			if (menuTabsItems.size() > 0) {
				defaultMBOTab = ((MenuDrawerItemMBOTab)menuTabsItems.get(0)).getScheduleTabInfo();
			} else {
				defaultMBOTab = null;
			}
		}

		//My Info
		if (!credentialsManager.isAnonymousUser() && showMyProfile) {
			item = new MenuDrawerItem();
			item.setIconResource(0);
			item.setTitle(getString(R.string.menu_my_info));
			item.setMenuID(R.string.menu_my_info);
			item.setType(MenuDrawerItemType.header);
			ArrayList<MenuDrawerItem> menuMyInfoItems = new ArrayList<MenuDrawerItem>();
			item.setSubmenu(menuMyInfoItems);
			menuItems.add(item);
			// Still refers to the My Info header, because item is only reassigned below;
			// onGroupClick lets this header collapse when tapped.
			item.setCanCollapse(true);
						
			// The waitlist entry is offered only together with My Classes.
			if (showClasses) {
				item = new MenuDrawerItem();						
				item.setType(MenuDrawerItemType.primary);
				item.setTitle(getString(R.string.menu_my_classes));
				item.setMenuID(R.string.menu_my_classes);
				item.setIconResource(R.drawable.ic_my_classes);
				menuMyInfoItems.add(item);
				
				if (!hideClientWaitList) {
					item = new MenuDrawerItem();
					item.setType(MenuDrawerItemType.primary);
					item.setTitle(getString(R.string.menu_my_waitlist));
					item.setMenuID(R.string.menu_my_waitlist);
					item.setIconResource(R.drawable.ic_my_waitlists);
					menuMyInfoItems.add(item);
				}				
			}
			if (showAppointmentInMyInfo ) {
				item = new MenuDrawerItem();
				item.setType(MenuDrawerItemType.primary);
				item.setTitle(getString(R.string.menu_my_appointments));
				item.setMenuID(R.string.menu_my_appointments);
				item.setIconResource(R.drawable.ic_my_appts);
				menuMyInfoItems.add(item);
			}
			if (!hideClientAttendance) {
				item = new MenuDrawerItem();
				item.setType(MenuDrawerItemType.primary);
				item.setTitle(getString(R.string.menu_my_attendance));
				item.setMenuID(R.string.menu_my_attendance);
				item.setIconResource(R.drawable.ic_attendance);
				menuMyInfoItems.add(item);				
			}
			if (!hideClientPurchases) {
				item = new MenuDrawerItem();
				item.setType(MenuDrawerItemType.primary);
				item.setTitle(getString(R.string.menu_my_purchases));
				item.setMenuID(R.string.menu_my_purchases);
				item.setIconResource(R.drawable.ic_my_purchases);
				menuMyInfoItems.add(item);				
			}
			if (!hideClientAccount) {
				item = new MenuDrawerItem();
				item.setType(MenuDrawerItemType.primary);
				item.setTitle(getString(R.string.menu_my_account));
				item.setMenuID(R.string.menu_my_account);
				item.setIconResource(R.drawable.ic_my_account);
				menuMyInfoItems.add(item);								
			}
			// This entry needs a business id that is present and positive.
			if (settings != null && settings.getPerkvilleBusinessID() != null && settings.getPerkvilleBusinessID() > 0) {
				item = new MenuDrawerItem();
				item.setType(MenuDrawerItemType.primary);
				item.setTitle(getString(R.string.menu_perkville));
				item.setMenuID(R.string.menu_perkville);
				item.setIconResource(R.drawable.ic_perkville);
				menuMyInfoItems.add(item);													
			}			
		}
		
		
		//Buy Services
		if (showBuyServices) {
			item = new MenuDrawerItem();
			item.setIconResource(R.drawable.ic_buy_services);
			item.setTitle(getString(R.string.menu_buy_services));
			item.setMenuID(R.string.menu_buy_services);
			item.setType(MenuDrawerItemType.section);
	        menuItems.add(item);
		}
		
		//What's Hot!
		if (showWhatsHot) {
			item = new MenuDrawerItem();
			item.setIconResource(R.drawable.ic_whats_hot);
			item.setTitle(getString(R.string.menu_whatshot));
			item.setMenuID(R.string.menu_whatshot);
			item.setType(MenuDrawerItemType.section);
	        menuItems.add(item);
		}

		//Contact
		item = new MenuDrawerItem();
		item.setIconResource(R.drawable.ic_contact);
		item.setTitle(getString(R.string.menu_contact));
		item.setMenuID(R.string.menu_contact);
		item.setType(MenuDrawerItemType.section);
		menuItems.add(item);
		
		//Notifications
		item = new MenuDrawerItem();
		item.setIconResource(R.drawable.ic_notifications);
		item.setTitle(getString(R.string.menu_notifications));
		item.setMenuID(R.string.menu_notifications);
		item.setType(MenuDrawerItemType.section);
		menuItems.add(item);
		
				
		//settings
		item = new MenuDrawerItem();
		item.setIconResource(R.drawable.ic_settings);
		item.setTitle(getString(R.string.menu_settings));
		item.setMenuID(R.string.menu_settings);
		item.setType(MenuDrawerItemType.section);
		menuItems.add(item);
		
		return menuItems;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Rebuilt on every resume so the dropdown reflects the current login state and gym count.
		configureNavigationItems();		
		
		String gymId = credentialsManager.getGymId();
    	GymInfo actualGymInfo = credentialsManager.getGymInfo();
		// The site id of the cached gym info, or "" when unknown, is kept so the response can be
		// compared with it to detect a site change.
		String lastSelectedGymSiteId = (actualGymInfo != null && actualGymInfo.getContact() != null && actualGymInfo.getContact().getSiteid() != null) ? actualGymInfo.getContact().getSiteid() : "";
		this.asyncGetGymInfoRequest = new AsyncGetGymInfoRequest("getGymInfo", gymId, credentialsManager);
		// Passing false means this refresh never restarts the activity, whatever the later
		// requests return.
		asyncGetGymInfoRequest.execute(createAysncGetGymInfoListener(lastSelectedGymSiteId, false));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each request still referenced is cancelled when the activity leaves the foreground.
		if (asyncGetGymInfoRequest != null) {
			asyncGetGymInfoRequest.cancel();
		}
		if (asyncGetClientModeTabRequest != null) {
			asyncGetClientModeTabRequest.cancel();
		}
		if (asyncGetLocationMBOSettingsSQLRequest != null) {
			asyncGetLocationMBOSettingsSQLRequest.cancel();
		}
	}
	
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle has to be told of configuration changes as well as the activity.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void configureNavigationItems() {
    	Application app = (Application)getApplication();
		Gym selectedGym = app.getSelectedGym();
    	// Falls back to the app name when there is no selected gym or its studio name is null or
    	// empty.
    	String studioName = (selectedGym != null && selectedGym.getStudio() != null && !"".equals(selectedGym.getStudio())) ? selectedGym.getStudio() : getString(R.string.app_name);
    	
    	Client client = null;
    	if (credentialsManager != null) {
    		client = credentialsManager.getClient();
    	}
    	
    	ActionBar actionBar = getSupportActionBar();
    	Context context = actionBar.getThemedContext();
    	List<Integer> actionBarItems = this.getActionBarItems();
		// The adapter shows the studio name, the client (null when there is no credentials manager
		// or no client) and the item ids from getActionBarItems, and reports picks to
		// itemSelected.
		ActionBarItemsAdapter navigationListAdapter = new ActionBarItemsAdapter(context, client, studioName, actionBarItems);
		navigationListAdapter.setOnUserNavigationItemClickListener(this);
		actionBar.setListNavigationCallbacks(navigationListAdapter, null);
	}

	/**
	 * Shared by onResume (reload false) and onSaveGymSelected (reload true), so the flag decides
	 * whether the chain ends by restarting the activity.
	 */
	private AsyncServerRequestTask.ServerRequestTaskListener<GymInfo> createAysncGetGymInfoListener(final String lastSelectedGymSiteID, final boolean reloadActivity) {
    	return new AsyncServerRequestTask.ServerRequestTaskListener<GymInfo>() {

			@Override
			public void onServerRequestTaskComplete(GymInfo response, String taskTag) {
				if (LogConstants.DEBUG) {
					Log.d(TAG, "GetGymInfo response=" + response);
				}
				// A response counts as valid only when it has a contact with a site id; otherwise
				// the user is sent to choose a location.
				boolean isValidResponse = response.getContact() != null && response.getContact().getSiteid() != null;
				if (isValidResponse) {
					// A logged-in user whose site id differs from the previous one is revalidated
					// first; anonymous users and unchanged sites go straight to fetching settings.
					if (!credentialsManager.isAnonymousUser() && !response.getContact().getSiteid().equals(lastSelectedGymSiteID)) {
						validateUserCredentials(reloadActivity);
					} else {
						getSettingsFromMBO(reloadActivity);
					}
				} else {
					NavigationActivityHelper.startInitLocationActivity(MainNavigationActivity.this);
				}
			}

			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				if (LogConstants.DEBUG) {
					Log.d(TAG, "GetGymInfo error=" + exception);
				}
				// On error the progress dialog from onSaveGymSelected is hidden, and the activity
				// restarts only when a reload was requested; the request is not retried.
				dialogHelper.hideModalProgressDialog();
				if (reloadActivity) {
					reload();
				}
			}
		};
    }

	/**
	 * Returns string resource ids that double as keys in itemSelected: logout for a logged-in
	 * user, login for anonymous users unless the profile is hidden, and switch studio when more
	 * than one gym exists.
	 */
	private List<Integer> getActionBarItems() {
		GymSettings settings = null;
		if (credentialsManager.getGymInfo() != null) {
			settings = credentialsManager.getGymInfo().getSettings();
		}		
		
		List<Integer> items = new ArrayList<Integer>();
		boolean isOneGym = ((Application)getApplication()).hasOneGym();
		boolean showMyProfile = (settings != null) ? !settings.getHideMyProfile() : true;
		
		//login/Logout
		if (credentialsManager != null && !credentialsManager.isAnonymousUser()) {
			items.add(R.string.logout);
		} else {
			if (showMyProfile) {
				items.add(R.string.login);
			}
		}
		
		//change location
		if (!isOneGym) {
			items.add(R.string.switch_studio);
		}		
		
		return items;
	}		
	
	/**
	 * Picking the screen already shown does not recreate it and only pops the back stack to root;
	 * otherwise an empty Bundle is passed, which clears any arguments the fragment had.
	 */
	public void switchFragment(String tag) {
    	if (!tag.equals(selectedItemTag)) {
    		switchFragment(tag, new Bundle());
    	} else {
    		this.popFragmentStackToRoot();
    	}
	}
	
	/**
	 * Top-level fragments stay in the FragmentManager under their class-name tag: the old one is
	 * detached, keeping the instance, and a revisited one is reattached rather than created again.
	 */
	public void switchFragment(String tag, Bundle args) {
		this.popFragmentStackToRoot();
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		// Falls back to mFragment when nothing is found under the previous tag, as on the first
		// call when selectedItemTag is still null.
		Fragment preInitializedFragment = getSupportFragmentManager().findFragmentByTag(selectedItemTag);
		if (preInitializedFragment != null) {
			ft.detach(preInitializedFragment);
		} else if (mFragment != null) {
			ft.detach(mFragment);
		}
		
		preInitializedFragment = getSupportFragmentManager().findFragmentByTag(tag);
		
		// Set before commit so the next switch detaches this fragment.
		selectedItemTag = tag;
		if (preInitializedFragment == null) {

			// Fragment.instantiate creates the fragment from the tag, so any tag passed here must
			// be a Fragment class name.
			mFragment = Fragment.instantiate(this, tag);
			if (args != null) {
				mFragment.setArguments(args);
			}
			ft.add(R.id.fragment_content, mFragment, tag);
		} else { //we already have it, let's just attach it
			mFragment = preInitializedFragment;								
			// An existing arguments bundle is cleared and refilled in place rather than replaced,
			// so switching ScheduleClasses to another tab hands it the new ARG_TAB_DATA on
			// reattach.
			Bundle existingArgs = preInitializedFragment.getArguments(); 
			if (existingArgs != null) {
				existingArgs.clear();
				if (args != null) {
					existingArgs.putAll(args);
				}
			} else if (args != null) {
				// Only a fragment that had no arguments at all receives the new bundle object.
				preInitializedFragment.setArguments(args);
			}
			ft.attach(preInitializedFragment);
		}
		
		ft.commit();
	}
		
	/**
	 * Pushes a detail screen over the content area; replace takes the top-level fragment out of
	 * the container and popping brings it back.
	 */
	public void addFragmentToStack(Fragment fragment) {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
		
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The first entry is named "ROOT" so popFragmentStackToRoot can pop everything; later ones
		// are "fragment" plus the current depth, so a third push is named "fragment2".
		String fragmentTag = "ROOT";
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			fragmentTag = "fragment" + (getSupportFragmentManager().getBackStackEntryCount());
		}
		ft.setCustomAnimations(
				android.R.anim.slide_in_left,
				android.R.anim.slide_out_right,
				android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
		ft.replace(R.id.fragment_content, fragment, fragmentTag);
		ft.addToBackStack(fragmentTag);
		// The chevron is set before commit, since the entry counts only once the transaction runs.
		setupMenuIndicator(true);
		ft.commit();						
	}
	
	public void popFragmentStackToRoot() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
		// Pops every entry down to and including "ROOT" immediately, so a transaction started
		// right after sees the root state; with no such entry nothing is popped.
		getSupportFragmentManager().popBackStackImmediate("ROOT", FragmentManager.POP_BACK_STACK_INCLUSIVE);		
		setupMenuIndicator(false);
	}
	
	public void popFragmentStack() {
		getSupportFragmentManager().popBackStackImmediate();
		// Pops one entry and recomputes the icon from the remaining depth.
		setupMenuIndicator();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both login request codes only log whether the user finished logging in; no other result
		// is acted upon.
		switch(requestCode) {
			case ScheduleClassDetail.LOGIN_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					if (LogConstants.DEBUG) {
						Log.d(TAG, "Login activity finished, the user is logged");
					}
				} else if (resultCode == Activity.RESULT_CANCELED ) {
					if (LogConstants.DEBUG) {
						Log.d(TAG, "Login activity finished, but the user does not complete the login");
					}
				}
			break;
			case ShoppingCartFragment.LOGIN_REQUEST_CODE:
				if (resultCode == Activity.RESULT_OK) {
					if (LogConstants.DEBUG) {
						Log.d(TAG, "Login activity finished, the user is logged");
					}
				} else if (resultCode == Activity.RESULT_CANCELED ) {
					if (LogConstants.DEBUG) {
						Log.d(TAG, "Login activity finished, but the user does not complete the login");
					}
				}
			break;
			default:
				break;
		}
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both values are read back in onCreate when the activity is recreated.
		outState.putString(SELECTED_MENU_ITEM, selectedItemTag);
		outState.putSerializable(SAVED_DEFAULT_TAB, defaultMBOTab);
	}
	
	@Override
	public void onBackPressed() {
		// The fragment gets the back press only when no back stack entry is shown and it
		// implements BackButtonSupportable; backButtonPressed is called only when both hold and
		// returns whether it handled it.
		boolean backPressHandledByFragment = (mFragment instanceof BackButtonSupportable) && this.getSupportFragmentManager().getBackStackEntryCount() == 0 &&
				 (((BackButtonSupportable)mFragment).backButtonPressed());
				
		if (!backPressHandledByFragment) {
			super.onBackPressed();
			// Default handling either pops a back stack entry or finishes the activity, so the
			// icon is recomputed afterwards.
			setupMenuIndicator();
		} 
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
    			// With the chevron shown the home button acts as back and skips the drawer.
    			if (menuIndicatorAwesome == IconValue.fa_chevron_left) {
    				onBackPressed();
    				break;
    			}
    			// The drawer indicator is disabled in MenuDrawerToggle, so the toggle normally
    			// does not consume the press and the drawer is opened here; both paths return
    			// true.
    			if (!mDrawerToggle.onOptionsItemSelected(item)) {
    				mDrawerLayout.openDrawer(GravityCompat.START); 
    			}
    			break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key opens or closes the nav drawer
		boolean consumed = false;
        // The hardware menu key toggles the drawer and is always consumed; every other key goes to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
        		mDrawerLayout.closeDrawer(GravityCompat.START);
        	} else {
        		mDrawerLayout.openDrawer(GravityCompat.START);
        	}
        	consumed = true;
        } else {
        	consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
	}

	/**
	 * When no default tab exists, scans the cached tabs in order for the first whose category is
	 * enabled.
	 */
	public void switchToScheduleFragment() {
		//if there is no default tab, perhaps was changed for having all the tabs disabled
		if (defaultMBOTab == null && credentialsManager.getScheduleTabs() != null && !credentialsManager.getScheduleTabs().isEmpty()) {
			GymSettings settings = null;
			if (credentialsManager.getGymInfo() != null) {
				settings = credentialsManager.getGymInfo().getSettings();
			}
			boolean showClasses = (settings != null) ? settings.getEnableClasses() : false;
			boolean showAppointments = (settings != null) ? settings.getEnableAppointments() : false;
			boolean showWorkshops = (settings != null) ? settings.getEnableWorkshops() : false;
			
			// Starts at 1 because tab 0 is loaded before the loop; with tabs [appointment,
			// reservation] and only classes enabled, tab 0 fails, tab 1 is loaded and passes.
			int tabIndex = 1;
			defaultMBOTab = credentialsManager.getScheduleTabs().get(0);
			while ((
							(!defaultMBOTab.getIsAppointment() || !showAppointments) 	&&
							(!defaultMBOTab.getIsEnrollment() || !showWorkshops) 		&&
							(!defaultMBOTab.getIsReservation() || !showClasses)
					) && tabIndex < credentialsManager.getScheduleTabs().size()) 
			{														
				defaultMBOTab = credentialsManager.getScheduleTabs().get(tabIndex);
				tabIndex++;
			}
			
			//no enabled tab was found?
			if (
					(!defaultMBOTab.getIsAppointment() || !showAppointments) 	&&
					(!defaultMBOTab.getIsEnrollment() || !showWorkshops) 		&&
					(!defaultMBOTab.getIsReservation() || !showClasses) 
			) {
				defaultMBOTab = null;
			}
		}
		
		if (defaultMBOTab == null) {
			// With no usable booking tab the contact screen is shown instead.
			switchFragment(ContactFragment.class.getName());
		} else {
			switchToScheduleFragment(defaultMBOTab);
		}
	}
	
	/**
	 * Enrollment is tested before appointment, and every other tab goes to ScheduleClasses; tabs
	 * of one type share a fragment tag, so switchFragment reuses that fragment with new arguments.
	 */
	public void switchToScheduleFragment(MBOTab tab) {
		Bundle args = new Bundle();
		// The tab travels under the key the schedule fragments read.
		args.putSerializable(ScheduleMainAbstract.ARG_TAB_DATA, tab);					
		String fragmentName;
		if (tab.getIsEnrollment()) { //Enrollments?
			fragmentName = ScheduleEnrollments.class.getName();
		} else if (tab.getIsAppointment()) {
			fragmentName = ScheduleAppointments.class.getName();
		} else {
			fragmentName = ScheduleClasses.class.getName();
		}
		switchFragment(fragmentName, args);		
	}
	
	public void switchToGetClassesFragment() {
		Bundle args = new Bundle();
		switchToGetClassesFragment(args);
	}
	
	/**
	 * Web payments take precedence; the given arguments reach only BuyServicesFragment.
	 */
	public void switchToGetClassesFragment(Bundle args) {
		Application app = (Application)getApplication();		
		if (app.isWebPaymentsEnabledForSelectedGym()) {
			switchFragment(WebPaymentsFragment.class.getName());
		} else {
			switchFragment(BuyServicesFragment.class.getName(), args);
		}
	}

	private void showChangeLocationQuickPicker () {
		Application application = (Application)getApplication();
		final List<Gym> gyms = application.getGyms();
		// Names are listed in the order of application.getGyms(), so the picked index maps
		// straight back to the same list.
		String[] gymNames = new String[gyms.size()];
		for (int i=0; i<gyms.size(); i++) {
			gymNames[i] = (gyms.get(i)).getStudio();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.switch_studio).
				setItems(gymNames,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {

								// The current site id is read before onSaveGymSelected clears the
								// gym, so the gym info listener can tell whether the site changed.
								GymInfo actualGymInfo = credentialsManager.getGymInfo();
								String lastSelectedGymSiteId = (actualGymInfo != null && actualGymInfo.getContact() != null && actualGymInfo.getContact().getSiteid() != null) ? actualGymInfo.getContact().getSiteid() : "";
								Gym selectedGym = gyms.get(which);
								onSaveGymSelected(lastSelectedGymSiteId, selectedGym.getId());

							}
						});
		builder.show();		
	}

	private void doLogoutClient() {
		// An open Facebook session is closed and its token cleared before the client is dropped
		// and the login screen takes over.
		Session facebookSession = Session.getActiveSession();
		if (facebookSession != null && facebookSession.isOpened()) {
			facebookSession.closeAndClearTokenInformation();
		}

		credentialsManager.setClient(null);

		dialogHelper.hideModalProgressDialog();

		NavigationActivityHelper.startLoginActivity(this);
		finish();
	}

	private void validateUserCredentials(boolean reloadActivity) {
		// Stored because reValidateClient reports back through validationFinished, which has no
		// other way to learn the flag.
		this.reloadActivity = reloadActivity;
		mValidateDomain.reValidateClient();
	}

	protected void onSaveGymSelected(String lastSelectedGymSiteID, String gymId) {

		// Clears the cached gym before storing the new id, so the requests that follow work
		// against the newly chosen gym.
		credentialsManager.clearGym();
		credentialsManager.setGymId(gymId);

		//register the device with GCM
		String clientID = (credentialsManager.getClient() != null) ? credentialsManager.getClient().getId() : "";
		// Registers the device for push messages with the client id, or "" when no client is
		// logged in.
		GCMHelper.registerDevice(this, clientID, false);

		this.asyncGetGymInfoRequest = new AsyncGetGymInfoRequest("getGymInfo", gymId, credentialsManager);
		asyncGetGymInfoRequest.execute(createAysncGetGymInfoListener(lastSelectedGymSiteID, true));

		// The modal dialog stays up until a later step of the chain hides it, whether that step
		// succeeds or fails.
		dialogHelper.showModalProgressDialog();
	}

	/**
	 * Last step of the refresh chain: any pending tab request is cancelled, the new tabs are
	 * cached, and the activity restarts if requested.
	 */
	private void getMBOTabs(final boolean reloadActivity) {
		if (asyncGetClientModeTabRequest != null) {
			asyncGetClientModeTabRequest.cancel();
		}

		asyncGetClientModeTabRequest = new AsyncGetClientModeTabRequest(TAG, credentialsManager);
		this.asyncGetClientModeTabRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetClientModeTabResponse>() {

			@Override
			public void onServerRequestTaskComplete(GetClientModeTabResponse response, String taskTag) {

				dialogHelper.hideModalProgressDialog();

				credentialsManager.setScheduleTabs(response.getMboTabs());

				if (reloadActivity) {
					reload();
				}
			}

			@Override
			public void onServerRequestTaskError(Exception exception, String taskTag) {
				// On error the tabs cached before stay in place, and the restart still happens
				// when requested.
				dialogHelper.hideModalProgressDialog();

				if (reloadActivity) {
					reload();
				}
			}
		});
	}

	/**
	 * Location settings are fetched only while no locale code is cached; the tab request follows
	 * either way, even when the settings request fails.
	 */
	private void getSettingsFromMBO(final boolean reloadActivity) {
		if (asyncGetLocationMBOSettingsSQLRequest != null) {
			asyncGetLocationMBOSettingsSQLRequest.cancel();
		}

		if (credentialsManager.getLocaleCode() == null) {
			asyncGetLocationMBOSettingsSQLRequest = new AsyncGetLocationMBOSettingsSQLRequest(TAG, credentialsManager);
			this.asyncGetLocationMBOSettingsSQLRequest.execute(new AsyncServerRequestTask.ServerRequestTaskListener<GetLocationMBOSettingsResponse>() {

				@Override
				public void onServerRequestTaskComplete(GetLocationMBOSettingsResponse response, String taskTag) {
					credentialsManager.setMBOSettings(response.getLocationSettings());
					getMBOTabs(reloadActivity);
				}

				@Override
				public void onServerRequestTaskError(Exception exception, String taskTag) {
					getMBOTabs(reloadActivity);
				}
			});
		} else {
			getMBOTabs(reloadActivity);
		}
	}

	@Override
	public void itemSelected(Integer itemSelected) {

		// The keys are the string ids built in getActionBarItems.
		switch (itemSelected) {
			case R.string.logout:
				doLogoutClient();
				break;
			case R.string.switch_studio:
                GymSettings settings = null;
                if (credentialsManager.getGymInfo() != null) {
                    settings = credentialsManager.getGymInfo().getSettings();
                }
                // The quick picker is used unless the setting is present and false; otherwise the
                // device is unregistered and the user restarts location selection from scratch.
                boolean showQuickPicker = (settings != null && settings.getShowQuickPicker() != null) ? settings.getShowQuickPicker() : true;
                if (showQuickPicker) {
				    showChangeLocationQuickPicker();
                } else {
                    GCMHelper.unregisterDevice(this);
                    NavigationActivityHelper.startInitLocationActivity(this);
                    finish();
                }
				break;
			case R.string.login:
				NavigationActivityHelper.startLoginActivity(this);
				finish();
				break;
		}
	}

	/**
	 * Restarts this activity with its own Intent and no transition animations, so refreshed gym
	 * data and tabs rebuild the drawer.
	 */
	private void reload() {
	    Intent intent = getIntent();
	    overridePendingTransition(0, 0);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    // Schedule fragments are not passed on because switchFragment(String) would give them an
	    // empty Bundle without their tab; onCreate then falls back to the default tab.
	    if (selectedItemTag != null &&
	    		!selectedItemTag.equals(ScheduleClasses.class.getName()) &&
	    		!selectedItemTag.equals(ScheduleAppointments.class.getName()) &&
	    		!selectedItemTag.equals(ScheduleEnrollments.class.getName())
	    ) {
	    	intent.putExtra(SELECTED_MENU_ITEM, selectedItemTag);
	    }
	    // Transitions are suppressed both when finishing and when starting, so the restart does
	    // not animate.
	    finish();
	    overridePendingTransition(0, 0);
	    startActivity(intent);
	}

	@Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		GymSettings settings = null;
		if (credentialsManager.getGymInfo() != null) {
			settings = credentialsManager.getGymInfo().getSettings();
		}

		boolean hideClientAccount = (settings != null) ? settings.getHideMyAccount() : false;

		MenuDrawerExpandableArrayAdapter adapter = (MenuDrawerExpandableArrayAdapter) parent.getExpandableListAdapter();
		MenuDrawerItem item = (MenuDrawerItem) adapter.getChild(groupPosition, childPosition);

		if (item instanceof MenuDrawerItemMBOTab) {
			MenuDrawerItemMBOTab mboTabItem = (MenuDrawerItemMBOTab) item;
			switchToScheduleFragment(mboTabItem.getScheduleTabInfo());
		} else {
			switch (item.getMenuID()) {
			case R.string.menu_my_classes:
				switchFragment(ProfileMyClassesFragment.class.getName());
				break;

			case R.string.menu_my_waitlist:
				switchFragment(ProfileMyWaitlistFragment.class.getName());
				break;

			case R.string.menu_my_appointments:
				switchFragment(ProfileMyAppointmentsFragment.class.getName());
				break;

			case R.string.menu_my_attendance:
				switchFragment(ProfileMyAttendanceFragment.class.getName());
				break;

			case R.string.menu_my_purchases:
				switchFragment(ProfileMyPurchasesFragment.class.getName());
				break;

			case R.string.menu_my_account:
				// The account screen opens only while the settings do not hide it, matching the
				// menu, which omits this child when hidden.
				if (!hideClientAccount) {
					switchFragment(ProfileMyAccountFragment.class.getName());
				}
				break;
			case R.string.menu_perkville:
				switchFragment(PerkvilleMainFragment.class.getName());
				break;
			}
		}
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		GymSettings settings = null;
		if (credentialsManager.getGymInfo() != null) {
			settings = credentialsManager.getGymInfo().getSettings();
		}

		boolean hideClientAccount = (settings != null) ? settings.getHideMyAccount() : false;

		MenuDrawerExpandableArrayAdapter adapter = (MenuDrawerExpandableArrayAdapter) parent.getExpandableListAdapter();
		MenuDrawerItem item = (MenuDrawerItem) adapter.getGroup(groupPosition);

		switch (item.getMenuID()) {					
			case R.string.menu_login:
				// Login replaces this activity, which is finished so returning from login does not
				// land back here.
				NavigationActivityHelper.startLoginActivity(this);
				finish();
				break;
				
		case R.string.menu_my_account:
			if (!hideClientAccount) {
				switchFragment(ProfileMyAccountFragment.class.getName());
			}
			break;
		case R.string.menu_buy_services:
			switchToGetClassesFragment();
			break;
		case R.string.menu_whatshot:
			switchFragment(PromosFragment.class.getName());
			break;
		case R.string.menu_contact:
			switchFragment(ContactFragment.class.getName());
			break;
		case R.string.menu_settings:
			// The drawer is closed before the settings activity opens, so it is not left open on
			// return.
			if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
				mDrawerLayout.closeDrawer(GravityCompat.START);
			}
			NavigationActivityHelper.startSettingsActivity(this);
			break;
		case R.string.menu_notifications:
			switchFragment(NotificationFragment.class.getName());
			break;
			default:
				return !item.canCollapse();
		}
		return true;
	}

	@Override
	public void validationWillStart() {}

	@Override
	public void validationFinished(Client mboClient, Exception exception) {
		// Any revalidation error means the stored credentials are no longer accepted, so the user
		// is told and sent to log in.
		if (exception != null) {
			Toast.makeText(MainNavigationActivity.this, R.string.user_credentials_expired, Toast.LENGTH_LONG).show();
			NavigationActivityHelper.startLoginActivity(MainNavigationActivity.this);
			finish();
		} else {
			// On success the refresh chain continues with the reload flag saved by
			// validateUserCredentials.
			getSettingsFromMBO(reloadActivity);
		}
	}

	/**
	 * Drawer toggle that hides the action bar while the drawer is mostly open; the drawer
	 * indicator is disabled because setupMenuIndicator draws the home icon itself.
	 */
	private class MenuDrawerToggle extends ActionBarDrawerToggle {
		
		/**
		 * Tracks the action bar's visibility so hide and show are called once per threshold
		 * crossing instead of on every slide event.
		 */
		private boolean actionbarShowing = true;
		
		public MenuDrawerToggle(Activity activity, DrawerLayout drawerLayout,
				int drawerImageRes, int openDrawerContentDescRes,
				int closeDrawerContentDescRes) {

			super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
			setDrawerIndicatorEnabled(false);
		}

		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			super.onDrawerSlide(drawerView, slideOffset);

			// Past a quarter of the slide the bar hides, and it returns at a quarter or less; for
			// example 0.3 hides it and 0.2 shows it again.
			if(slideOffset > .25f && actionbarShowing) {
				getSupportActionBar().hide();
				actionbarShowing = false;
			} else if(slideOffset <= .25f && !actionbarShowing) {
				actionbarShowing = true;
				getSupportActionBar().show();
			}
		}
		
		@Override
        public void onDrawerClosed(View view) {
            // Opening or closing the drawer asks the options menu to be rebuilt.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            supportInvalidateOptionsMenu();
        }		
	}
}
