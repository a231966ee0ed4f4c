/*
 * Hosts the main screen: a tab bar over a ViewPager whose pages are plain views built in code,
 * each holding a container that the page fragments are added into after the pager's first layout.
 * Tabs, page views and containers live in three enum-keyed maps, while the pages list holds the
 * pager's current order and loses the colleagues page when global pages are hidden. Settings,
 * About and the colleague card are fragments placed in fragmentContainer above the pages and
 * closed before any page switch. It also routes calls and audio, draws presence glyphs, and checks
 * for, downloads and installs app or firmware updates off the UI thread.
 */
package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RecoverySystem;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belribex.UserDetails;
import com.belribex.cti.App;
import com.belribex.cti.MessagingFragment;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.data.Message;
import com.belribex.cti.service.presence.ErrorPresence;
import com.belribex.cti.service.presence.Presence;
import com.belribex.cti.service.presence.ProgressPresence;
import com.belribex.cti2.R;

import org.linphone.chat.common.ObserverActivity;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.mediastream.Log;
import org.linphone.setup.SetupActivity;
import org.linphone.ui.GlobalViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main screen: a status bar, the menu tabs and one pager page per tab (history, dialer with the
 * calls gallery above it, colleagues, chat list with the open chat, voicemail, settings). Settings
 * screens, About and the colleague card open above the pages. Without a login it opens
 * SetupActivity first.
 */
public class LinphoneActivity extends ObserverActivity implements View.OnClickListener,
		LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	/**
	 * Request code for SetupActivity; onActivityResult finishes the activity if setup returns
	 * without a stored login.
	 */
	private static final int SETUP_ACTIVITY = 101;
	/** Idle time after which a desk phone returns from the colleague keys to the dialer. */
	private static final long FK_RETURN_DELAY = 30000;
	/** Time between two automatic update checks. */
	private static final long UPDATE_CHECK_INTERVAL = 24 * 3600 * 1000L;

	/**
	 * Values of voiceSource; Bluetooth has no value here and is read from BluetoothManager
	 * instead.
	 */
	private static final int SOURCE_SPEAKER = 0;
	private static final int SOURCE_HANDSET = 1;
	private static final int SOURCE_HEADSET = 2;

	/**
	 * ARGB colours for the presence glyphs and the selected tab.
	 */
	private static final int COLOR_OFFLINE = 0xff9e9e9e;
	private static final int COLOR_ONLINE = 0xff43a047;
	private static final int COLOR_AWAY = 0xffffa000;
	private static final int COLOR_DND = 0xffe53935;
	private static final int COLOR_YELLOW = 0xfffdd835;
	private static final int COLOR_MUR = 0xff8e24aa;
	private static final int COLOR_REGISTERED = 0xff1e88e5;
	private static final int COLOR_TAB_SELECTED = 0xff0288d1;

	/**
	 * The live activity for static callers; set again in onResume and cleared in onDestroy only by
	 * the same instance.
	 */
	private static LinphoneActivity instance;
	/** True while the activity is in the background. */
	public static boolean isPaused;
	/** True: calls go over VoIP; false: through the GSM dialer. */
	public static boolean callTypeVOIP = true;
	/**
	 * Static, so the chosen audio route outlives a re-created activity; it starts on the speaker.
	 */
	private static int voiceSource = SOURCE_SPEAKER;
	private static boolean newVideoCallMode;
	/**
	 * Static, so a hide that arrives before the activity or its fragments exist is still applied
	 * by addPageFragments.
	 */
	private static boolean globalPagesShown = true;

	/** The pager of the main pages. */
	public GlobalViewPager viewPager;
	/** Call errors are not shown before this time (ms). */
	public long ignoreErrorToTime;

	/**
	 * The pages now in the pager, in order; pager positions index this list. applyGlobalPages
	 * rebuilds it.
	 */
	private final List<FragmentsAvailable> pages = new ArrayList<FragmentsAvailable>();
	/**
	 * Every page's root view in enum order; unlike pages, it always holds all of them.
	 */
	private final Map<FragmentsAvailable, View> pageViews = new EnumMap<FragmentsAvailable, View>(FragmentsAvailable.class);
	/**
	 * View ids of the containers the page fragments go into; settings has none because its buttons
	 * come from its layout.
	 */
	private final Map<FragmentsAvailable, Integer> pageContainers = new EnumMap<FragmentsAvailable, Integer>(FragmentsAvailable.class);
	/**
	 * Menu tab views by page; onClick maps a clicked view id back to its page through this.
	 */
	private final Map<FragmentsAvailable, View> tabs = new EnumMap<FragmentsAvailable, View>(FragmentsAvailable.class);
	private PagerAdapter pagesAdapter;
	/**
	 * galleryContainer is the dialer page's calls gallery; menu is the tabs' shared parent.
	 */
	private View galleryContainer, menu, rosterProgress;
	private TextView statusImage, myNumber, myStatus, missedChats;
	private ToneGenerator toneGenerator;
	private boolean toneRunning;
	private boolean keyboardVisible;
	/**
	 * Sends a desk phone back to the dialer after FK_RETURN_DELAY on the colleagues page; null
	 * when not armed.
	 */
	private Timer fkTimer;
	/**
	 * Time of the last automatic update check in ms; 0 until the first check, so the first resume
	 * checks.
	 */
	private long lastUpdateCheck;

	public static LinphoneActivity instance() {
		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The page fragments are added again below, so none is restored into a missing container.
		super.onCreate(null);
		// Set before any fragment or listener can ask for the instance.
		instance = this;
		setContentView(R.layout.main);

		statusImage = (TextView) findViewById(R.id.status_image);
		myNumber = (TextView) findViewById(R.id.my_number);
		myStatus = (TextView) findViewById(R.id.status);
		myStatus.setOnClickListener(this);
		missedChats = (TextView) findViewById(R.id.missedChats);
		rosterProgress = findViewById(R.id.progress_bar);
		tabs.put(FragmentsAvailable.HISTORY, findViewById(R.id.history));
		tabs.put(FragmentsAvailable.DIALER, findViewById(R.id.dialer));
		tabs.put(FragmentsAvailable.COLLEAGUES, findViewById(R.id.contacts));
		tabs.put(FragmentsAvailable.CHAT, findViewById(R.id.chat));
		tabs.put(FragmentsAvailable.VOICEMAIL, findViewById(R.id.voiceMail));
		tabs.put(FragmentsAvailable.SETTINGS, findViewById(R.id.settings));
		for (View tab : tabs.values()) {
			tab.setOnClickListener(this);
		}
		// The tabs share one parent, which showMenu treats as the whole menu bar.
		menu = (View) tabs.get(FragmentsAvailable.DIALER).getParent();

		viewPager = (GlobalViewPager) findViewById(R.id.fragm);
		createPages();
		// All pages show at first, in enum order; applyGlobalPages may later drop the colleagues
		// page.
		pages.addAll(pageViews.keySet());
		pagesAdapter = new PagesAdapter();
		// Keeps every page attached, so no page view is destroyed and each fragment container
		// stays in the window.
		viewPager.setOffscreenPageLimit(pages.size());
		viewPager.setAdapter(pagesAdapter);
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Swipes and setCurrentItem both come through here to refresh the tabs and the
				// page's state.
				onPageShown(pages.get(position));
			}
		});
		// The pages join the window with the pager's first layout; their fragments come after it.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				addPageFragments();
			}
		});

		final View root = findViewById(android.R.id.content);
		// Tracks the soft keyboard by comparing the visible frame with the root view's height.
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect visible = new Rect();
				root.getWindowVisibleDisplayFrame(visible);
				int height = root.getRootView().getHeight();
				// A keyboard counts as shown when more than a quarter of the height is hidden: a
				// 1280 px root with 800 px visible hides 480, which is more than 320.
				keyboardVisible = height - visible.height() > height / 4;
			}
		});

		// Applies the glyph typeface to the top bar, whose glyph labels come from the layout.
		recalcSizes(findViewById(R.id.topMenuID));
		LinphoneManager.addListener(this);
		// Starts on the dialer page without animation; updateTabs below also marks its tab
		// directly.
		viewPager.setCurrentItem(pages.indexOf(FragmentsAvailable.DIALER), false);
		updateTabs(FragmentsAvailable.DIALER);

		// Without a stored login the setup screen opens on top; onActivityResult closes the app if
		// the user returns still without one.
		if (needsLogin()) {
			startActivityForResult(new Intent(this, SetupActivity.class), SETUP_ACTIVITY);
		}
	}

	private boolean needsLogin() {
		return !LinphoneManager.hasStoredLogin();
	}

	/**
	 * Generated ids keep the containers unique, so fragments can be added by id without a layout
	 * resource.
	 */
	private int newContainer(ViewGroup parent, ViewGroup.LayoutParams params) {
		FrameLayout container = new FrameLayout(this);
		container.setId(View.generateViewId());
		parent.addView(container, params);
		return container.getId();
	}

	/**
	 * Builds one root view per page in enum order; only settings is inflated, and the rest are
	 * frames holding a fragment container.
	 */
	private void createPages() {
		ViewGroup.LayoutParams fill = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		for (FragmentsAvailable page : FragmentsAvailable.values()) {
			ViewGroup view;
			if (page == FragmentsAvailable.SETTINGS) {
				view = (ViewGroup) getLayoutInflater().inflate(R.layout.prefs, viewPager, false);
				// The settings page is a static menu whose buttons all report to onClick.
				for (int id : new int[] { R.id.accountButton, R.id.internalButton, R.id.externalButton, R.id.whitelistButton,
						R.id.blacklistButton, R.id.advancedButton, R.id.developerButton, R.id.signOut }) {
					view.findViewById(id).setOnClickListener(this);
				}
			} else if (page == FragmentsAvailable.CHAT) {
				// two panes: the chat list and the open chat
				LinearLayout panes = new LinearLayout(this);
				panes.setOrientation(LinearLayout.HORIZONTAL);
				// The list pane takes weight 1 and the chat pane weight 2, so a 900 px page gives
				// the list 300 px and the chat 600 px.
				pageContainers.put(page, newContainer(panes, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)));
				FrameLayout chat = new FrameLayout(this);
				// Given a fixed resource id, not a generated one, so it can be found by that id.
				chat.setId(R.id.chatFragmentContainer);
				panes.addView(chat, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2));
				view = panes;
			} else {
				view = new FrameLayout(this);
				pageContainers.put(page, newContainer(view, fill));
				if (page == FragmentsAvailable.DIALER) {
					// the calls gallery covers the dialer while calls exist
					FrameLayout gallery = new FrameLayout(this);
					// Fixed id so addPageFragments can put InCallFragment here; it starts hidden
					// until calls exist.
					gallery.setId(R.id.dialer_show);
					gallery.setVisibility(View.GONE);
					view.addView(gallery, fill);
					galleryContainer = gallery;
				}
			}
			pageViews.put(page, view);
		}
	}

	private void addPageFragments() {
		// The posted runnable may run after the activity has started finishing; adding fragments
		// is then skipped.
		if (isFinishing()) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(pageContainers.get(FragmentsAvailable.HISTORY), new HistorySimpleFragment());
		transaction.add(pageContainers.get(FragmentsAvailable.DIALER), new NewCallFragment());
		transaction.add(R.id.dialer_show, new InCallFragment());
		transaction.add(pageContainers.get(FragmentsAvailable.COLLEAGUES), new ChatContactsFragment());
		transaction.add(pageContainers.get(FragmentsAvailable.CHAT), new MessagingFragment());
		transaction.add(pageContainers.get(FragmentsAvailable.VOICEMAIL), new VoiceMailFragment());
		// Allows state loss because this runs from a posted runnable that may come after the state
		// is saved; executePendingTransactions makes the fragments exist before applyGlobalPages
		// runs.
		transaction.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
		// Applies a hide of the colleagues page that arrived before the pages were ready.
		if (!globalPagesShown) {
			applyGlobalPages();
		}
	}

	/**
	 * Serves the prebuilt page views; the pager adds and removes them but never creates new ones.
	 */
	private class PagesAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return pages.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The items are the page views themselves.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = pageViews.get(pages.get(position));
			container.addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Lets notifyDataSetChanged move or drop pages: a view still in pages gets its new index,
		 * and a hidden colleagues view gets POSITION_NONE and is removed.
		 */
		@Override
		public int getItemPosition(Object object) {
			for (int i = 0; i < pages.size(); i++) {
				if (pageViews.get(pages.get(i)) == object) {
					return i;
				}
			}
			return POSITION_NONE;
		}
	}

	private FragmentsAvailable currentPage() {
		int item = viewPager.getCurrentItem();
		// Falls back to the dialer when the pager item is out of range, such as while pages is
		// being rebuilt.
		return item >= 0 && item < pages.size() ? pages.get(item) : FragmentsAvailable.DIALER;
	}

	public int getCurrentPage() {
		return viewPager.getCurrentItem();
	}

	private boolean isOverlayShown() {
		// An overlay counts as shown while any fragment sits in fragmentContainer.
		return getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null;
	}

	/**
	 * Removes the screens shown above the pages.
	 */
	private void closeOverlay() {
		FragmentManager fm = getSupportFragmentManager();
		try {
			// Pops every back-stack entry at once, then removes any fragment added without a back
			// stack, such as the colleague card.
			if (fm.getBackStackEntryCount() > 0) {
				fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
			Fragment overlay = fm.findFragmentById(R.id.fragmentContainer);
			if (overlay != null) {
				fm.beginTransaction().remove(overlay).commitAllowingStateLoss();
				fm.executePendingTransactions();
			}
		} catch (IllegalStateException e) {
			// popBackStackImmediate throws IllegalStateException once the state is saved; the
			// overlay then stays and the error is logged.
			Log.e(e);
		}
	}

	private void showOverlay(Fragment fragment, boolean backStack) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// The four animations cover enter and exit, plus the pop enter and exit used by back
		// navigation.
		if (!isAnimationDisabled()) {
			transaction.setCustomAnimations(R.anim.slide_in_right_to_left, R.anim.slide_out_right_to_left,
					R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
		}
		// replace keeps at most one overlay fragment in the container.
		transaction.replace(R.id.fragmentContainer, fragment);
		if (backStack) {
			transaction.addToBackStack(null);
		}
		transaction.commitAllowingStateLoss();
	}

	private void selectPage(FragmentsAvailable page) {
		// Overlays close first so the chosen page is not hidden under one.
		closeOverlay();
		int index = pages.indexOf(page);
		// setCurrentItem reports through onPageSelected only when the index changes, so
		// reselecting the same page refreshes it directly.
		if (index >= 0 && index != viewPager.getCurrentItem()) {
			viewPager.setCurrentItem(index, false);
		} else {
			onPageShown(page);
		}
	}

	private void onPageShown(FragmentsAvailable page) {
		updateTabs(page);
		// Every page switch re-arms or cancels the return-to-dialer timer, which only runs on the
		// colleagues page.
		onRestartTimerFK();
		if (page == FragmentsAvailable.VOICEMAIL && VoiceMailFragment.instance() != null) {
			VoiceMailFragment.instance().updateFragment();
		} else if (page == FragmentsAvailable.HISTORY && HistorySimpleFragment.isInstanciated()) {
			HistorySimpleFragment.instance().reloadHistoryUpdateCacheAsync();
		} else if (page == FragmentsAvailable.CHAT) {
			updateMissedChatCount();
		}
		// With this resource set, the system status bar shows only on the dialer page.
		if (getResources().getBoolean(R.bool.show_statusbar_only_on_dialer)) {
			if (page == FragmentsAvailable.DIALER) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			} else {
				hideStatusBar();
			}
		}
	}

	private void updateTabs(FragmentsAvailable selected) {
		for (Map.Entry<FragmentsAvailable, View> tab : tabs.entrySet()) {
			boolean on = tab.getKey() == selected;
			tab.getValue().setSelected(on);
			// A background of 0 clears the colour of unselected tabs.
			tab.getValue().setBackgroundColor(on ? COLOR_TAB_SELECTED : 0);
		}
	}

	/**
	 * Highlights the tab of a screen opened above the pages.
	 */
	public void selectMenu(FragmentsAvailable menuToSelect) {
		updateTabs(menuToSelect);
	}

	public void selectMenuTablet(FragmentsAvailable menuToSelect) {
		updateTabs(menuToSelect);
	}

	public void hideStatusBar() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public void showMenu() {
		menu.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows or hides the colleague keys page (PBX with global pages).
	 */
	public static void updateGlobalPageGuiThread(final boolean show) {
		// Stored even when no activity exists, so the next addPageFragments can apply it.
		globalPagesShown = show;
		final LinphoneActivity activity = instance;
		if (activity != null) {
			// Callers may be on any thread, so the pager is changed on the UI thread.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.applyGlobalPages();
				}
			});
		}
	}

	private void applyGlobalPages() {
		// Captured before pages is rebuilt, so the user stays on the same page if it survives.
		FragmentsAvailable current = currentPage();
		pages.clear();
		// Rebuilds pages in enum order from pageViews, skipping only the colleagues page while
		// global pages are hidden.
		for (FragmentsAvailable page : pageViews.keySet()) {
			if (page != FragmentsAvailable.COLLEAGUES || globalPagesShown) {
				pages.add(page);
			}
		}
		tabs.get(FragmentsAvailable.COLLEAGUES).setVisibility(globalPagesShown ? View.VISIBLE : View.GONE);
		pagesAdapter.notifyDataSetChanged();
		// If the current page was removed, such as hidden colleagues, the pager jumps to the
		// dialer.
		viewPager.setCurrentItem(pages.contains(current) ? pages.indexOf(current) : pages.indexOf(FragmentsAvailable.DIALER), false);
		updateTabs(currentPage());
	}

	// Navigation

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Finds the clicked tab by view id; non-tab ids fall through to the status and settings
		// branches.
		FragmentsAvailable tab = null;
		for (Map.Entry<FragmentsAvailable, View> entry : tabs.entrySet()) {
			if (entry.getValue().getId() == id) {
				tab = entry.getKey();
			}
		}
		if (tab != null) {
			// A feature settings screen saves first and calls back here once it is done.
			if (askSettingsToLeave(id)) {
				return;
			}
			if (tab == FragmentsAvailable.DIALER) {
				// The dialer tab also shows or hides the calls gallery.
				diallerSelect();
			} else {
				selectPage(tab);
			}
		} else if (id == R.id.status) {
			// No presence dialog while the presence is missing, an error or in progress.
			if (currentPresence != null && !(currentPresence instanceof ErrorPresence) && !(currentPresence instanceof ProgressPresence)) {
				presenceDialog = new ChangePresenceDialog(this, currentPresence);
				presenceDialog.show();
			}
		} else if (id == R.id.accountButton) {
			// Account settings reuse the setup screen, so its result goes through the same
			// onActivityResult branch.
			startActivityForResult(new Intent(this, SetupActivity.class), SETUP_ACTIVITY);
		} else if (id == R.id.internalButton) {
			showOverlay(new InternalSettingsFragment(), true);
		} else if (id == R.id.externalButton) {
			showOverlay(new ExternalSettingsFragment(), true);
		} else if (id == R.id.whitelistButton) {
			showOverlay(new WhitelistSettingsFragment(), true);
		} else if (id == R.id.blacklistButton) {
			showOverlay(new BlacklistSettingsFragment(), true);
		} else if (id == R.id.advancedButton) {
			showOverlay(new AdvancedSettingsFragment(), true);
		} else if (id == R.id.developerButton) {
			showOverlay(new DeveloperSettingsFragment(), true);
		} else if (id == R.id.signOut) {
			// Sign-out runs only after the user confirms.
			NoServiceDialog dialog = new NoServiceDialog(this, null, null, NoServiceDialog.MODE_LOG_OUT);
			dialog.setOnDialogClickListener(new NoServiceDialog.OnDialogClickListener() {
				@Override
				public void onCallClick(int status, LinphoneAddress callTo) {
					if (status == NoServiceDialog.DLG_RES_YES) {
						signOut();
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Removes the account (the system account, the SIP account and the stored password) and shows
	 * the login screen.
	 */
	private void signOut() {
		// The PBX is stopped first, then the engine settings, stored credentials and both session
		// ids are reset.
		LinphoneManager.getInstance().stopPBX();
		LinphoneManager.getInstance().setDefaultLPSettings();
		App.getInstance().cleanUserCredentials(null);
		LinphonePreferences.instance().setPBXPhpSessid(null);
		LinphonePreferences.instance().setFileServerPhpSessid(null);
		// blockIGUI is set and the stored password removed with commit, which writes synchronously
		// before the setup screen opens.
		getSharedPreferences(getString(R.string.pref_settings_key), Context.MODE_PRIVATE).edit().putBoolean("blockIGUI", true).remove("password").commit();
		startActivityForResult(new Intent(this, SetupActivity.class), SETUP_ACTIVITY);
	}

	/**
	 * Returns true when a settings screen with unsaved input takes over: it gets the clicked id
	 * and calls back with it after saving, so the click is repeated later. Advanced and developer
	 * settings are told too, but the click goes on.
	 */
	private boolean askSettingsToLeave(int id) {
		if (InternalSettingsFragment.getInstance() != null) {
			InternalSettingsFragment.getInstance().reqSaveSettings(id);
			return true;
		}
		if (ExternalSettingsFragment.getInstance() != null) {
			ExternalSettingsFragment.getInstance().reqSaveSettings(id);
			return true;
		}
		if (WhitelistSettingsFragment.getInstance() != null) {
			WhitelistSettingsFragment.getInstance().reqSaveSettings(id);
			return true;
		}
		if (BlacklistSettingsFragment.getInstance() != null) {
			BlacklistSettingsFragment.getInstance().reqSaveSettings(id);
			return true;
		}
		// these two just close themselves
		if (AdvancedSettingsFragment.getInstance() != null) {
			AdvancedSettingsFragment.getInstance().reqSaveSettings(id);
		}
		if (DeveloperSettingsFragment.getInstance() != null) {
			DeveloperSettingsFragment.getInstance().reqSaveSettings(id);
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		FragmentManager fm = getSupportFragmentManager();
		// Back first pops an overlay from the back stack, then removes one added without a back
		// stack, and otherwise sends the task to the background instead of finishing.
		if (fm.getBackStackEntryCount() > 0) {
			super.onBackPressed();
		} else if (isOverlayShown()) {
			closeOverlay();
		} else {
			moveTaskToBack(true);
		}
	}

	public boolean isDiallerSelected() {
		return currentPage() == FragmentsAvailable.DIALER && !isOverlayShown();
	}

	/**
	 * Shows the dialer page, with the calls gallery while calls exist.
	 */
	public void diallerSelect() {
		selectPage(FragmentsAvailable.DIALER);
		// The gallery follows the call count at the moment of selection.
		if (LinphoneManager.getCallsNb() > 0) {
			showGalleryCalls();
		} else {
			hideGalleryCalls();
		}
	}

	public void goToDialer() {
		selectPage(FragmentsAvailable.DIALER);
	}

	public boolean isGalleryCallsVisible() {
		return galleryContainer != null && galleryContainer.getVisibility() == View.VISIBLE;
	}

	public void showGalleryCalls() {
		galleryContainer.setVisibility(View.VISIBLE);
	}

	public void hideGalleryCalls() {
		galleryContainer.setVisibility(View.GONE);
	}

	public void resetClassicMenuLayoutAndGoBackToCallIfStillRunning() {
		showMenu();
		if (LinphoneManager.getCallsNb() > 0) {
			diallerSelect();
		}
	}

	public void voiceMailSelect() {
		selectPage(FragmentsAvailable.VOICEMAIL);
	}

	public boolean isVoiceMailSelect() {
		return currentPage() == FragmentsAvailable.VOICEMAIL && !isOverlayShown();
	}

	public boolean isChatSelected() {
		// isPaused makes this false while the app is in the background, even with the chat page
		// current.
		return !isPaused && currentPage() == FragmentsAvailable.CHAT && !isOverlayShown();
	}

	/**
	 * Opens the card of the colleague with this address.
	 */
	public void showChatDetail(String address) {
		ChatContactFragment card = new ChatContactFragment();
		Bundle args = new Bundle();
		// The card reads the colleague's address from the extension argument.
		args.putString("extension", address);
		card.setArguments(args);
		// Added without a back stack, so closeOverlay's remove step closes it rather than the
		// back-stack pop.
		showOverlay(card, false);
	}

	public void displayAbout() {
		showOverlay(new AboutFragment(), true);
	}

	/**
	 * The hardware contacts key: shows the colleague keys, then pages through them.
	 */
	public void onPressContactChatKey() {
		// A second press while colleagues is already shown scrolls it instead of reselecting.
		if (currentPage() == FragmentsAvailable.COLLEAGUES && ChatContactsFragment.instanceAlt() != null) {
			ChatContactsFragment.instanceAlt().onScrolling();
		} else {
			selectPage(FragmentsAvailable.COLLEAGUES);
		}
	}

	public void onOpenContactApp() {
		try {
			// Opens the system contacts list; a missing handler is only logged.
			startActivity(new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI));
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Pauses the return from the colleague keys to the dialer (while a dialog is open).
	 */
	public void stopTimerFK() {
		if (fkTimer != null) {
			fkTimer.cancel();
			fkTimer = null;
		}
	}

	public void onRestartTimerFK() {
		stopTimerFK();
		// Armed only for a desk phone in the foreground on the colleagues page; otherwise the
		// timer just stays cancelled.
		if (isPaused || !LinphoneService.isDesktopPhone() || currentPage() != FragmentsAvailable.COLLEAGUES) {
			return;
		}
		// A new Timer is made on each restart, because a cancelled java.util.Timer cannot schedule
		// again.
		fkTimer = new Timer();
		fkTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The TimerTask runs on the timer's own thread, so the page switch is posted to
				// the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Rechecked when it fires, because the user may have left the page or
						// opened an overlay since it was armed.
						if (currentPage() == FragmentsAvailable.COLLEAGUES && !isOverlayShown()) {
							diallerSelect();
						}
					}
				});
			}
		}, FK_RETURN_DELAY);
	}

	/** Also called from background threads (PBX login, colleague synchronisation): the view changes on the UI thread. */
	public void showRosterLoadingProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rosterProgress.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideRosterLoadingProgress() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				rosterProgress.setVisibility(View.GONE);
			}
		});
	}

	public void hideRosterLoadingProgressGUIThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideRosterLoadingProgress();
			}
		});
	}

	public boolean getKeyboardVisible() {
		return keyboardVisible;
	}

	public boolean isAnimationDisabled() {
		// Either the build resource or the user preference can turn animations off.
		return getResources().getBoolean(R.bool.disable_animations) || !LinphonePreferences.instance().areAnimationsEnabled();
	}

	/** Read by nothing in the client, so not kept. */
	public void setNeedCheckTLS(boolean need) {
	}

	// Lifecycle

	@Override
	protected void onResume() {
		super.onResume();
		isPaused = false;
		// Set again on every resume, so static callers get the activity in front.
		instance = this;
		if (LinphoneManager.adoptAccountLogin()) {
			LinphoneManager.authorizeFull(); // a login made on AuthenticationActivity
		}
		onRestartTimerFK();
		updateSourceSoundNotif();
		// With no engine or no default proxy config, RegistrationNone is passed and drawn as not
		// registered.
		LinphoneCore lc = LinphoneManager.isInstanciated() ? LinphoneManager.getLc() : null;
		LinphoneProxyConfig cfg = lc == null ? null : lc.getDefaultProxyConfig();
		onRegistrationStateChanged(cfg == null ? RegistrationState.RegistrationNone : cfg.getState());
		// Rate-limited inside, so frequent resumes do not repeat the network check.
		autoCheckUpdates();
	}

	@Override
	protected void onPause() {
		// The return-to-dialer timer stops in the background; onResume re-arms it.
		isPaused = true;
		stopTimerFK();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Unregisters the call-state listener so the engine stops calling into a destroyed
		// activity.
		LinphoneManager.removeListener(this);
		stopTimerFK();
		if (toneGenerator != null) {
			toneGenerator.release();
			toneGenerator = null;
		}
		// Only the same instance clears the static, so a newer activity keeps its reference.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SETUP_ACTIVITY) {
			// A completed setup lands on the dialer with the new extension shown; cancelling with
			// no stored login closes the app, while cancelling an account change keeps it open.
			if (resultCode == RESULT_OK) {
				diallerSelect();
				updateSourceSoundNotif();
			} else if (needsLogin()) {
				finish();
			}
		}
	}

	@Override
	protected void onResumeAndBounded() {
		super.onResumeAndBounded();
		// The unread count needs the bound service, which is available from here on.
		updateMissedChatCount();
	}

	@Override
	public boolean onMessageReceived(Colleague colleague, Message message) {
		// The count is updated on the UI thread through the handler; returning false means this
		// screen does nothing else with the message.
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateMissedChatCount();
			}
		});
		return false;
	}

	@Override
	public void onHistoryReceived(Colleague colleague, List<Message> messages) {
	}

	@Override
	public void onMessageRead(String messageId) {
		super.onMessageRead(messageId);
		updateMissedChatCount();
	}

	/**
	 * The chat service got ready after this screen started (the first login): binds to it now.
	 */
	public void bindObserverService() {
		// Binds once; a call while already bound does nothing.
		if (!isBounded()) {
			onObserverServiceReady();
		}
	}

	/**
	 * Shows the number of chats with unread messages on the chat tab.
	 */
	public void updateMissedChatCount() {
		int count = 0;
		// Stays zero unless the service is bound and has its unread list; the badge then hides.
		if (isBounded() && observerService.getMessagesDataSource() != null
				&& observerService.getMessagesDataSource().unreadMessages != null) {
			count = observerService.getMessagesDataSource().unreadMessages.size();
		}
		missedChats.setText(String.valueOf(count));
		missedChats.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public void chatNotification(boolean enabled) {
		// Only switching off acts here, by removing the shown message notification.
		if (!enabled && LinphoneService.instance() != null) {
			LinphoneService.instance().removeMessageNotification();
		}
	}

	/**
	 * Shows the own chat status beside the number; a tap on it changes it. While the chat is down
	 * or connecting, the glyph stays the SIP registration's.
	 */
	@Override
	public void onPresenceChanged(Presence p) {
		super.onPresenceChanged(p);
		if (p == null) {
			return;
		}
		// The status text is appended as "description - status" only for a chat presence with a
		// non-empty status.
		String text = getString(p.getDescriptionResId());
		boolean chat = !(p instanceof ErrorPresence) && !(p instanceof ProgressPresence);
		if (chat && p.getStatus() != null && p.getStatus().length() > 0) {
			text += " - " + p.getStatus();
		}
		myStatus.setText(text);
		// Error and progress states leave the glyph as onRegistrationStateChanged drew it.
		if (!chat) {
			return;
		}
		// Away wins over DND and DND over Mur; a chat presence with none of these is drawn online.
		if (p.isAway()) {
			presenceAway(statusImage, true);
		} else if (p.isDND()) {
			presenceDnd(statusImage, true);
		} else if (p.isMur()) {
			presenceMur(statusImage, true);
		} else {
			presenceOnline(statusImage);
		}
	}

	public void onRegistrationStateChanged(RegistrationState state) {
		// Only RegistrationOk draws the registered glyph; every other state draws the offline one.
		presenceRegistered(statusImage, state == RegistrationState.RegistrationOk);
	}

	// Calls

	@Override
	public void onCallStateChanged(final LinphoneCall call, final State state, final String message) {
		// The listener may be called off the UI thread, so all of its work is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// New incoming or outgoing calls bring up the dialer. Errors show only in the
				// foreground and after ignoreErrorToTime, so setting it to now + 2000 mutes errors
				// for two seconds.
				if (state == State.IncomingReceived || state == State.OutgoingInit) {
					diallerSelect();
				} else if (state == State.Error && !isPaused && System.currentTimeMillis() > ignoreErrorToTime) {
					showCallError(call, message);
				}
			}
		});
	}

	private void showCallError(LinphoneCall call, String message) {
		// A message containing "not found" in any case picks the not-found dialog; Locale.US keeps
		// the lowercasing independent of the device language.
		boolean notFound = message != null && message.toLowerCase(Locale.US).contains("not found");
		NoServiceDialog dialog = new NoServiceDialog(this, message, call.getRemoteAddress(),
				notFound ? NoServiceDialog.MODE_CALL_FAILED_NOT_FOUND : NoServiceDialog.MODE_CALL_FAILED);
		dialog.setOnDialogClickListener(new NoServiceDialog.OnDialogClickListener() {
			@Override
			public void onCallClick(int status, LinphoneAddress callTo) {
				// Redial calls the failed call's remote address.
				if (status == NoServiceDialog.DLG_RES_RECALL && callTo != null) {
					newOutgoingCallINSD(callTo.asStringUriOnly(), callTo.getDisplayName());
				}
			}
		});
		dialog.show();
	}

	/**
	 * Places a VoIP call and shows it.
	 */
	public void newOutgoingCallINSD(String number, String displayName) {
		// The call is placed through the manager, then the dialer with its calls gallery is shown.
		LinphoneManager.getInstance().newOutgoingCall(number, displayName);
		diallerSelect();
	}

	/**
	 * Puts the number in the dialer and calls it.
	 */
	public void setAddressGoToDialerAndCall(String number, String displayName, Uri photo) {
		diallerSelect();
		NewCallFragment dialer = NewCallFragment.instance();
		// While the calls gallery shows, the number is not typed into the dialer; the call is
		// placed directly instead.
		if (dialer != null && !isGalleryCallsVisible()) {
			dialer.insertNumberToAddressField(number);
			dialer.tryCallAsync();
		} else {
			newOutgoingCallINSD(number, displayName);
		}
	}

	/**
	 * Calls the number through the phone's own dialer.
	 */
	public void gsmCall(String number, String displayName, Uri photo) {
		// Uri.encode escapes characters such as '#', so *21# becomes *21%23 in the tel: URI.
		Uri uri = Uri.parse("tel:" + Uri.encode(number));
		try {
			// ACTION_CALL needs the call permission; if it fails, the dialer opens with the number
			// instead.
			startActivity(new Intent(Intent.ACTION_CALL, uri));
		} catch (Exception e) {
			try {
				startActivity(new Intent(Intent.ACTION_DIAL, uri));
			} catch (Exception e2) {
				Log.e(e2);
			}
		}
	}

	/**
	 * Answers the ringing call (hardware keys).
	 */
	public void onAnswer() {
		LinphoneCall ringing = null;
		// The first ringing call is answered; with none ringing, the key does nothing.
		for (LinphoneCall call : LinphoneManager.getCalls()) {
			if (call.getState() == State.IncomingReceived) {
				ringing = call;
				break;
			}
		}
		if (ringing == null) {
			return;
		}
		diallerSelect();
		// Goes through the in-call screen when it exists so its UI follows; otherwise it answers
		// directly through the manager.
		if (InCallFragment.isInstanciated()) {
			InCallFragment.instance().answer(ringing);
		} else {
			LinphoneManager.getInstance().acceptCall(ringing);
		}
	}

	/**
	 * Calls the last dialled number again (the flag tells the activity was in the background).
	 */
	public void onRedial(boolean wasPaused) {
		LinphoneCallLog last = null;
		// Picks the outgoing log with the largest timestamp, so the engine's log order does not
		// matter.
		for (LinphoneCallLog log : LinphoneManager.getLc().getCallLogs()) {
			if (log.getDirection() == CallDirection.Outgoing && (last == null || log.getTimestamp() > last.getTimestamp())) {
				last = log;
			}
		}
		// With no outgoing call in the log, this just shows the dialer.
		if (last == null) {
			diallerSelect();
			return;
		}
		LinphoneAddress to = last.getTo();
		// Dials the user part of the last callee's address.
		newOutgoingCallINSD(LinphoneUtils.getUsernameFromAddress(to.asStringUriOnly()), to.getDisplayName());
	}

	// Dial tone

	public void runSoundTone() {
		// No dial tone while any call exists.
		if (LinphoneManager.getCallsNb() > 0) {
			return;
		}
		try {
			if (toneGenerator == null) {
				// Created once and kept until onDestroy; 80 is its volume out of 100 on the
				// voice-call stream.
				toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
			}
			toneGenerator.startTone(ToneGenerator.TONE_SUP_DIAL);
			toneRunning = true;
		} catch (RuntimeException e) {
			Log.e(e);
		}
	}

	public void stopSoundTone() {
		if (toneGenerator != null) {
			toneGenerator.stopTone();
		}
		// Cleared even when no generator exists.
		toneRunning = false;
	}

	public boolean isToneRunning() {
		return toneRunning;
	}

	// Audio source: 0 speaker, 1 handset, 2 headset; Bluetooth is told by BluetoothManager

	public static int getVoiceSource() {
		return voiceSource;
	}

	public static boolean isBTSourceOn() {
		// Bluetooth is asked of BluetoothManager, so it can be on whatever voiceSource says.
		BluetoothManager bt = BluetoothManager.getInstance();
		return bt != null && bt.isUsingBluetoothAudioRoute();
	}

	public static boolean isHeadsetSourceOn() {
		return voiceSource == SOURCE_HEADSET;
	}

	public static boolean isHandsetSourceOn() {
		return voiceSource == SOURCE_HANDSET;
	}

	public static boolean isReceiverOn() {
		return voiceSource == SOURCE_HANDSET;
	}

	public static boolean isHeadsetOn() {
		return voiceSource == SOURCE_HEADSET;
	}

	private static void applyMicGain(float gain) {
		LinphoneCore lc = LinphoneManager.getLc();
		if (lc != null) {
			// Gains are stored ten times larger, so a stored 30 sets 3.0 on the engine; the
			// speaker always uses 0.
			lc.setMicrophoneGain(gain / 10);
		}
	}

	public void speakerphoneOn() {
		voiceSource = SOURCE_SPEAKER;
		LinphoneManager.getInstance().routeAudioToSpeaker();
		applyMicGain(0);
		updateSourceSoundNotif();
	}

	public void receiverOn() {
		voiceSource = SOURCE_HANDSET;
		LinphoneManager.getInstance().routeAudioToReceiver();
		applyMicGain(LinphonePreferences.instance().getHandsetMicGainF());
		updateSourceSoundNotif();
	}

	public void headsetOn() {
		voiceSource = SOURCE_HEADSET;
		// Headset and handset both route to the receiver; only the microphone gain and the label
		// differ.
		LinphoneManager.getInstance().routeAudioToReceiver();
		applyMicGain(LinphonePreferences.instance().getHeadsetMicGainF());
		updateSourceSoundNotif();
	}

	/**
	 * The headset key: to the headset, or back to the speaker.
	 */
	public void genSwitchSourceEvent() {
		// Toggles only between headset and speaker; from the handset, it goes to the headset.
		if (voiceSource == SOURCE_HEADSET) {
			speakerphoneOn();
		} else {
			headsetOn();
		}
	}

	/**
	 * Shows the own extension and the audio source in the status bar.
	 */
	public void updateSourceSoundNotif() {
		int source;
		// Bluetooth is checked first, then voiceSource.
		if (isBTSourceOn()) {
			source = R.string.button_bluetooth;
		} else if (voiceSource == SOURCE_HEADSET) {
			source = R.string.headset;
		} else if (voiceSource == SOURCE_HANDSET) {
			source = R.string.button_receiver;
		} else {
			source = R.string.speaker;
		}
		UserDetails details = LinphoneManager.isInstanciated() ? LinphoneManager.getInstance().mDetails : null;
		String extension = details == null || details.getExtension() == null ? "" : details.getExtension();
		// Extension 204 on the speaker reads "204 · " followed by the speaker label; without an
		// extension, only the source label shows.
		myNumber.setText(extension.length() == 0 ? getString(source) : extension + "  \u00b7  " + getString(source));
	}

	public void startEcCalibration() {
		LinphonePreferences.instance().setEchoCancel(true);
		updateEchoCancellation();
	}

	public void updateEchoCancellation() {
		LinphoneCore lc = LinphoneManager.getLc();
		if (lc != null) {
			// Applies the stored preference; without an engine, nothing happens.
			lc.enableEchoCancellation(LinphonePreferences.instance().getEchoCancel());
		}
	}

	// PBX capabilities (set from the PBX version)

	public static boolean isNewVideoCallMode() {
		return newVideoCallMode;
	}

	public static void setNewVideoCallMode(boolean mode) {
		newVideoCallMode = mode;
	}

	/** Read by nothing in the client, so not kept. */
	public static void setAlwaysCallVideo(boolean always) {
	}

	/**
	 * True when voicemail has its own tab (REST voicemail of the PBX; not in failover); otherwise
	 * the voicemail key dials the voicemail access number.
	 */
	public static boolean getShowVoiceMailState() {
		// Without a manager or in failover mode, there is no voicemail tab.
		if (!LinphoneManager.isInstanciated() || LinphoneManager.getInstance().isFailover) {
			return false;
		}
		UserDetails details = LinphoneManager.getInstance().mDetails;
		// Any non-empty PBX version in the user details counts as REST voicemail.
		return details != null && details.getVersion() != null && details.getVersion().length() > 0;
	}

	// Device

	public static boolean isTablet() {
		// Falls back to the application context when no activity exists.
		Context context = instance != null ? instance : App.getInstance();
		return context.getResources().getBoolean(R.bool.isTablet);
	}

	public static boolean isWP600ACG_HV4_0() {
		// Upper-cases the model and turns dots and spaces into underscores, so "wp600acg hv4.0"
		// becomes WP600ACG_HV4_0.
		String model = Build.MODEL == null ? "" : Build.MODEL.toUpperCase(Locale.US).replace('.', '_').replace(' ', '_');
		return model.startsWith("WP600ACG_HV4_0");
	}

	/**
	 * Compares dotted versions part by part as numbers: negative, 0 or positive as a is older,
	 * equal or newer than b ("3.80" equals "3.80.0"). A missing version is the oldest.
	 */
	public static int compareVersionFirmware(String a, String b) {
		// For example, "3.9" against "3.10" compares 3 with 3, then 9 with 10, giving -1; for
		// "3.80" against "3.80.0", the missing part counts as 0, giving 0.
		a = a == null ? "" : a.trim();
		b = b == null ? "" : b.trim();
		if (a.length() == 0 || b.length() == 0) {
			// An empty or null side is older than any non-empty one; two empty sides are equal.
			return a.length() == 0 ? (b.length() == 0 ? 0 : -1) : 1;
		}
		// split takes a regex, so the dot is escaped.
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			long va = i < pa.length ? leadingNumber(pa[i]) : 0;
			long vb = i < pb.length ? leadingNumber(pb[i]) : 0;
			if (va != vb) {
				return va < vb ? -1 : 1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String part) {
		int end = 0;
		// Reads at most 18 leading digits so Long.parseLong cannot overflow; "12rc1" gives 12 and
		// "rc1" gives 0.
		while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
	}

	/**
	 * Compares the device firmware version with the given one.
	 */
	public int compareVersionFirmware(String version) {
		// Build.DISPLAY, the device's build display string, serves as its firmware version.
		return compareVersionFirmware(Build.DISPLAY, version);
	}

	/**
	 * Runs a command line (such as "sudo" with "reboot") and returns what it printed.
	 */
	public static String runCommand(String command, String args) {
		// The command and its arguments are joined with a single space.
		return App.runCommand(command + " " + args);
	}

	/**
	 * Sets the scaled fonts of a freshly inflated view tree: text made of Font Awesome glyphs gets
	 * that typeface.
	 */
	public static void recalcSizes(View root) {
		// Without the glyph font loaded, nothing changes.
		if (root == null || LinphoneManager.font_awesome == null) {
			return;
		}
		if (root instanceof TextView) {
			CharSequence text = ((TextView) root).getText();
			for (int i = 0; text != null && i < text.length(); i++) {
				// A text with any character from U+F000 to U+F2FF gets the glyph typeface; other
				// text keeps its font.
				if (text.charAt(i) >= '\uf000' && text.charAt(i) <= '\uf2ff') {
					((TextView) root).setTypeface(LinphoneManager.font_awesome);
					break;
				}
			}
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Recurses through the whole tree, so nested layouts are covered.
				recalcSizes(group.getChildAt(i));
			}
		}
	}

	// Presence glyphs (Font Awesome): the colour tells the state, a hollow circle an unavailable chat

	private static void setGlyph(TextView view, String glyph, int color) {
		if (view == null) {
			return;
		}
		if (LinphoneManager.font_awesome != null) {
			view.setTypeface(LinphoneManager.font_awesome);
		}
		view.setText(glyph);
		view.setTextColor(color);
	}

	private static String circle(boolean available) {
		return available ? "\uf111" : "\uf10c";
	}

	public static void presenceOffline(TextView view) {
		setGlyph(view, "\uf10c", COLOR_OFFLINE);
	}

	public static void presenceOnline(TextView view) {
		setGlyph(view, "\uf111", COLOR_ONLINE);
	}

	public static void presenceOnlineRed(TextView view) {
		setGlyph(view, "\uf111", COLOR_DND);
	}

	public static void presenceOnlineYellow(TextView view) {
		setGlyph(view, "\uf111", COLOR_YELLOW);
	}

	public static void presenceAway(TextView view, boolean available) {
		setGlyph(view, circle(available), COLOR_AWAY);
	}

	public static void presenceDnd(TextView view, boolean available) {
		// When unavailable, DND uses the same glyph as presenceOffline, in the DND colour.
		setGlyph(view, available ? "\uf056" : "\uf10c", COLOR_DND);
	}

	public static void presenceMur(TextView view, boolean available) {
		setGlyph(view, circle(available), COLOR_MUR);
	}

	public static void presenceRegistered(TextView view, boolean registered) {
		// Unlike the away and Mur helpers, the colour also depends on the flag.
		setGlyph(view, circle(registered), registered ? COLOR_REGISTERED : COLOR_OFFLINE);
	}

	/**
	 * Talking and incoming share one glyph and differ only in colour.
	 */
	public static void presenceTalking(TextView view) {
		setGlyph(view, "\uf095", COLOR_DND);
	}

	public static void presenceIncoming(TextView view) {
		setGlyph(view, "\uf095", COLOR_AWAY);
	}

	// Updates

	/**
	 * The settings' update check (called off the UI thread).
	 */
	public void checkUpdates() {
		// The manual check reports every outcome with a toast.
		checkUpdates(false);
	}

	/**
	 * The automatic update check (on resume and when the chat service is ready), at most once a day while
	 * automatic updates or new-version notices are on.
	 */
	public void autoCheckUpdates() {
		LinphonePreferences prefs = LinphonePreferences.instance();
		// Skipped without a login, with both update options off, or within 24 hours of the last
		// check, so a resume 10 hours after a check does nothing.
		if (needsLogin() || !(prefs.isAutoUpdate() || prefs.isNotifyNewVer())
				|| System.currentTimeMillis() - lastUpdateCheck < UPDATE_CHECK_INTERVAL) {
			return;
		}
		// Stamped before the thread starts, so even a failed check waits a full interval.
		lastUpdateCheck = System.currentTimeMillis();
		new Thread(new Runnable() {
			@Override
			public void run() {
				checkUpdates(true);
			}
		}).start();
	}

	/**
	 * Asks the update source whether its package changed since the last update and offers it: a
	 * firmware package (.zip) on a desk phone, else the app. The automatic check is silent when
	 * there is nothing new or no answer; with automatic updates on it downloads at once.
	 */
	private void checkUpdates(boolean automatic) {
		LinphonePreferences prefs = LinphonePreferences.instance();
		final String source = prefs.getUpdateSource();
		// An empty source stops here; only the manual check says why.
		if (source.length() == 0) {
			if (!automatic) {
				toast(R.string.wrong_update_source);
			}
			return;
		}
		// Firmware mode needs both a desk phone and a .zip source, so a .zip on another device is
		// treated as an app package.
		final boolean firmware = LinphoneService.isDesktopPhone() && source.toLowerCase(Locale.US).endsWith(".zip");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
			// HEAD reads the status and Last-Modified without downloading the package; both
			// timeouts are 10 s.
			connection.setRequestMethod("HEAD");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			int code = connection.getResponseCode();
			// getLastModified returns 0 when the server sends no Last-Modified header.
			long modified = connection.getLastModified();
			connection.disconnect();
			// On 200, the package counts as new when it was modified after the stored last-update
			// time, kept separately for firmware and the app and parsed from text; a stored value
			// that is not a number ends in the catch below.
			if (code != HttpURLConnection.HTTP_OK) {
				if (!automatic) {
					toast(R.string.update_connection_error);
				}
			} else if (modified > Long.parseLong(firmware ? prefs.getLastUpdateFirmware() : prefs.getLastUpdate())) {
				// With automatic updates on, the package downloads at once, with no dialog.
				if (automatic && prefs.isAutoUpdate()) {
					if (firmware) {
						getNewVersionFirmware(source);
					} else {
						getNewVersion(source);
					}
					return;
				}
				// The system notification is added only for automatic app checks; the dialog shows
				// in every case.
				final boolean notify = automatic && !firmware;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (notify && LinphoneService.instance() != null) {
							LinphoneService.instance().showUpdateNotification();
						}
						new NoServiceDialog(LinphoneActivity.this, source, null,
								firmware ? NoServiceDialog.MODE_UPDATE_FIRMWARE : NoServiceDialog.MODE_UPDATE).show();
					}
				});
			} else if (!automatic) {
				// Only the manual check says the version is current.
				toast(R.string.current_version_is_actual);
			}
		} catch (Exception e) {
			Log.e(e);
			if (!automatic) {
				toast(R.string.update_connection_error);
			}
		}
	}

	/**
	 * Callable from worker threads; the toast is made on the UI thread.
	 */
	private void toast(final int text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LinphoneActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Downloads a file in the background, then offers to install it in the given dialog mode.
	 */
	private void download(final String url, final String fileName, final int installMode) {
		toast(R.string.cticonnect_downloading_update);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses the external cache when one is available, else the internal cache.
				File dir = getExternalCacheDir() != null ? getExternalCacheDir() : getCacheDir();
				// A fixed name per kind, so a new download replaces the previous file.
				final File file = new File(dir, fileName);
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0) {
						out.write(buffer, 0, n);
					}
					out.close();
					in.close();
					connection.disconnect();
				} catch (Exception e) {
					Log.e(e);
					// On failure, only an error toast appears and no install dialog is offered.
					toast(R.string.update_connection_error);
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The dialog gets the local path and, depending on installMode, offers the
						// matching install.
						new NoServiceDialog(LinphoneActivity.this, file.getAbsolutePath(), null, installMode).show();
					}
				});
			}
		}).start();
	}

	public void getNewVersion(String url) {
		download(url, "update.apk", NoServiceDialog.MODE_UPDATE_INS);
	}

	public void getNewVersionFirmware(String url) {
		download(url, "firmware.zip", NoServiceDialog.MODE_UPDATE_FIRMWARE_INS);
	}

	public void getNewVersionBelribexDav(String url) {
		download(url, "dav.apk", NoServiceDialog.MODE_UPDATE_BELRIBEX_DAV_INS);
	}

	/**
	 * Hands a downloaded package to the system installer.
	 */
	public void installApp(String path) {
		File file = new File(path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// from Android 7 the installer reads the package through the app's FileProvider
		Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(this, getPackageName() + ".updates", file) : Uri.fromFile(file);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		// FLAG_GRANT_READ_URI_PERMISSION lets the installer read the FileProvider URI.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivity(intent);
		} catch (Exception e) {
			Log.e(e);
		}
	}

	/**
	 * Installs a downloaded firmware package; the phone restarts into the installer.
	 */
	public static void updateFirmware(Context context, String path) {
		try {
			// On success, the device reboots into recovery; errors such as a missing file or a
			// denied permission are only logged.
			RecoverySystem.installPackage(context, new File(path));
		} catch (Exception e) {
			Log.e(e);
		}
	}
}
