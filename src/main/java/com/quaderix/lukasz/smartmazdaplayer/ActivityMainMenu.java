/*
 * Shows the app's main menu as a list of tiles under a collapsing header, and lets most entries
 * open only when three flags hold: USB connected, USB debugging enabled, and a client connected
 * through the application's socket bridge. onResume reads those flags from the sticky USB
 * broadcast, the secure ADB setting and the bridge. A "usb-status" receiver and a Handler that
 * parses bridge messages such as "RET_STATUS%CLIENT_CONNECTED" and "RET_REVISION%<rev>" then keep
 * them current. updateStatusBar turns the flags into footer text and icon, and while a client is
 * connected it asks the server for its revision. That revision is compared with the app's version
 * name, and a mismatch opens a dialog whose only button ends the process. Scrolling the list
 * slides the header up to a limit, moves the header logo onto the action bar icon and fades the
 * title in.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.quaderix.lukasz.smartmazdaplayer.ActionBar.ActionBar_AlphaForegroundColorSpan;
import com.quaderix.lukasz.smartmazdaplayer.ActionBar.ActionBar_KenBurnsView;

import de.psdev.licensesdialog.LicensesDialog;

import java.util.StringTokenizer;

/**
 * onCreate builds the UI and registers the USB receiver, and onResume hooks the bridge handler and
 * refreshes the flags. The receiver is unregistered on the exit paths, or in onDestroy when no
 * exit path has done so.
 */
public class ActivityMainMenu extends Activity 
{
	// -------------------------------------------------------------------------
	// Local static constants declaration
	// -------------------------------------------------------------------------
	
	private static final String LOGPREFIX = "[MainMenu] ";
	/**
	 * Log.i in the revision check writes under this tag, with LOGPREFIX in front of the message
	 * text.
	 */
	private static final String LOGTAG = "Smart MZD Player";
	
	// -------------------------------------------------------------------------
	// Private variables declaration
	// -------------------------------------------------------------------------
	
	// ---
	// Bridge variables
	private Handler bridgeHandler;
	/**
	 * Cast from the application context in onResume and null before that. serverSend is reached
	 * only with isClientConnected true, which only onResume and this activity's handler set, and
	 * both run after this is assigned.
	 */
	private CustomSocketApplication bridge;
	// ---
	// Android USB Variables
	private boolean isUSBConnected;
	/**
	 * Read only in onResume; the USB receiver does not touch it, so a change to the debugging
	 * setting shows up at the next resume.
	 */
	private boolean isUSBDebugEnabled;
	// ---
	// Android Socket pair variables
	private boolean isClientConnected;
	// ---
	// CMU Revision variables
	private boolean isRevisionChecked;
	// ---
	// Interstitial Ad Variables
	private InterstitialAd mInterstitialAd; 
	/**
	 * Only onAdLoaded sets this, and nothing in this activity clears it again; entries 4, 5 and 7
	 * check it before calling show().
	 */
	private boolean isAdLoaded;
	
	// -------------------------------------------------------------------------
	// Local variables declaration
	// -------------------------------------------------------------------------
	
	// ---
	// ActionBar Views references
	private View ActionBar_Header;
	/**
	 * Added to the list as its first header, so it takes list position 0 and reserves room for the
	 * header drawn over the list. get_scroll_y adds its height once the first tile row is scrolled
	 * past it.
	 */
	private View ActionBar_PlaceHolderView;
	/**
	 * The header logo that interpolate scales and moves toward the action bar icon as the list
	 * scrolls.
	 */
	private ImageView ActionBar_HeaderLogo;
	// ---
	// ActionBar measures
	private int ActionBar_MinHeaderTranslation;
	/**
	 * Both rectangles are reused on every scroll callback: Rect1 holds the logo's bounds and Rect2
	 * the action bar icon's bounds.
	 */
	private RectF ActionBar_Rect1 = new RectF();
	private RectF ActionBar_Rect2 = new RectF();
	// ---
	// ActionBar animation variables
	private int ActionBar_Height;
	/**
	 * Eases the linear scroll ratio before it drives the logo movement.
	 */
	private AccelerateDecelerateInterpolator ActionBar_SmoothInterpolator;
	/**
	 * set_title_alpha changes this span's alpha and sets it again across the whole title string.
	 */
	private ActionBar_AlphaForegroundColorSpan ActionBar_AlphaForegroundColorSpan;
	private SpannableString ActionBar_SpannableString;
	/**
	 * Filled by get_action_bar_height when it resolves the theme's actionBarSize attribute.
	 */
	private TypedValue ActionBar_TypedValue = new TypedValue();
	// ---
	//Tiles variables
	private Integer[] menu_icon = {R.drawable.mainmenu_icon_01, R.drawable.mainmenu_icon_02,
            					   R.drawable.mainmenu_icon_02a,R.drawable.mainmenu_icon_03,
            					   R.drawable.mainmenu_icon_03b,R.drawable.mainmenu_icon_08,
            					   R.drawable.mainmenu_icon_04, R.drawable.mainmenu_icon_05,
            					   R.drawable.mainmenu_icon_06, R.drawable.mainmenu_icon_07
    										};
    // ---
	// UI Views references
	private ListView	MainMenu_ListView;
	/**
	 * footer_image shows the connection icon. footer_info's current text also acts as state:
	 * updateStatusBar compares it to decide between shaking the footer and rewriting it.
	 */
	private ImageView 	footer_image;
	private TextView 	footer_info;
	
	// -------------------------------------------------------------------------
	// Activity functions
	// -------------------------------------------------------------------------
	
	// ---------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Reset usb related variables to false
		isUSBConnected = false;
		// All flags start false; onResume replaces them with real readings before the user can tap
		// anything.
		isUSBDebugEnabled = false;
		
		// Reset Android socket pair variables to false
		isClientConnected = false;
		
		// Reset CMU Revision variables to false
		isRevisionChecked = false;
		
		// Load and initialize Google Interstitial Ad
		isAdLoaded = false;
		
	    // Initialize a new interstitial ad
	    mInterstitialAd = new InterstitialAd(this);
	 
	    // Set the ad unit ID for the interstitial ad you have created in admob
	    mInterstitialAd.setAdUnitId(".............................");
	 
		// Create ad request
	    AdRequest adRequest = new AdRequest.Builder().build();
	    
	    // Start loading interstitial ad in background
	    mInterstitialAd.loadAd(adRequest);
	    
	    // Set a listener to be alerted when the ad finishes loading
	    mInterstitialAd.setAdListener(new AdListener() 
	    {
	      @Override
	      public void onAdLoaded() 
	      {
	        // Entries 4, 5 and 7 read this flag, so a tap made before loading finishes shows only
	        // the toast.
	        isAdLoaded = true;
	      }
	    });
		// ---
	    int ActionBar_HeaderHeight = getResources().getDimensionPixelSize(R.dimen.mainmenu_header_height);
	    // This is the furthest the header may move up. Example: a 250 px header with a 56 px
	    // action bar gives -194, so at most 194 px scroll away and 56 px stay visible. It is
	    // computed from the theme before setContentView, so it needs no layout.
	    ActionBar_MinHeaderTranslation = -ActionBar_HeaderHeight + get_action_bar_height();
	    ActionBar_SmoothInterpolator = new AccelerateDecelerateInterpolator();
	    
	    // Initialize layout
	    setContentView(R.layout.activity_mainmenu);
	    
	    // Get references to main UI views
	    MainMenu_ListView = findViewById(R.id.mainmenu_listview);
	    ActionBar_Header = findViewById(R.id.mainmenu_header);
	    footer_image = findViewById(R.id.footer_image);
		footer_info = findViewById(R.id.footer_info);
	    
	    // Initialize Ken Burns View
	    ActionBar_KenBurnsView ActionBar_HeaderPicture = findViewById(R.id.mainmenu_header_picture);
	    ActionBar_HeaderPicture.setResourceIds(R.drawable.mainmenu_picture_00, R.drawable.mainmenu_picture_01);
	    ActionBar_HeaderLogo = findViewById(R.id.mainmenu_header_logo);
	    
	    // Retrieve action bar title color for later
	    int ActionBar_TitleColor = getResources().getColor(R.color.actionbar_title_color);
		
	    // Initialize action bar spannable string and alpha span
		ActionBar_SpannableString = new SpannableString(getString(R.string.app_name));
		// The span starts with the title color; set_title_alpha later changes only its alpha as
		// the list scrolls.
		ActionBar_AlphaForegroundColorSpan = new ActionBar_AlphaForegroundColorSpan(ActionBar_TitleColor);
	    
		// Register broadcast receiver to check for Android
	    // USB connection instances
	    registerReceiver(USBStatusReceiver, new IntentFilter("usb-status"));
	    
	    // Setup available app modules
	    setup_action_bar();
	    // setup_list_view needs the views found above, because its scroll listener reads
	    // ActionBar_Header and ActionBar_HeaderLogo.
	    setup_list_view();
	    
	    // Main menu buttons callback handler
	    MainMenu_ListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			// The placeholder header is position 0, so adapter item k arrives as position k+1.
			// Position 0 and any other value fall through to default and do nothing.
			@Override
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	    	{    
	            Intent intent = null;
	            Toast text_notification = null;
	    		switch (position) 
	    		{
	            	// -------------
	            	// ---
	            	// A quick start :-)
	            	case 1:
	            			// Launches only when all three flags hold. Otherwise
	            			// updateStatusBar(true) either shakes the footer, if it already shows
	            			// the matching message, or writes that message.
	            			if ((isUSBConnected)&&(isUSBDebugEnabled)&&(isClientConnected))
	            			{
		        	            // The footer is cleared after launching, so on return onResume
		        	            // rewrites it instead of the forced shake matching stale text.
		        	            intent = new Intent(getApplicationContext(), ActivityMoviePlayer.class);
		        	            startActivity(intent);
		        	            // Reset footer info to disable it
		        				footer_info.setText("");
		            		
	            			}
	            			else
	            			{
	            				updateStatusBar(true);
	            			}
	            	
	            	        break;

	            	// Same three-flag gate as position 1, but this one opens the test player.
	            	case 2:
	    					if ((isUSBConnected)&&(isUSBDebugEnabled)&&(isClientConnected))
	    					{
		    	            	intent = new Intent(getApplicationContext(), ActivityTestMoviePlayer.class);
		        	            startActivity(intent);
		        	            // Reset footer info to disable it
		        				footer_info.setText("");
	    					}
	    					else
	    					{
	    						updateStatusBar(true);
	    					}
	            	        break;
	            	        
	            	// Same gate, opening the screenshot activity.
	            	case 3:
	    					if ((isUSBConnected)&&(isUSBDebugEnabled)&&(isClientConnected))
	    					{
		    	            	intent = new Intent(getApplicationContext(), ActivityScreenShot.class);
		        	            startActivity(intent);
		        	            // Reset footer info to disable it
		        				footer_info.setText("");
		    					
	    					}
	    					else
	    					{
	    						updateStatusBar(true);
	    					}
	            			
	            	        break;
	            		
	            	// Entries 4, 5 and 7 launch nothing: each shows the mainmenu_gen_1 string in
	            	// bold #eeecec through Html.fromHtml, then the interstitial if it has loaded.
	            	case 4:
	            			// Show a toast message
	            			text_notification = Toast.makeText(ActivityMainMenu.this,
							        	    				   Html.fromHtml(
							        	    						   			"<font color='#eeecec' ><b>"+
							        	    						   			getResources().getString(R.string.mainmenu_gen_1)+
							        	    						   			"</b></font>"),
							        	    				   Toast.LENGTH_LONG);
	            	        
	            			text_notification.show();
		
		            		if (isAdLoaded)
		            		{
		            			mInterstitialAd.show();
		            		}
		            		
		            		break;
	            		
	            			// -------------
	            	// ---
	    	       	case 5:
	    	       			// Show a toast message
	            			text_notification = Toast.makeText(ActivityMainMenu.this,
									            			Html.fromHtml(
									            						  	"<font color='#eeecec' ><b>"+
									            					   		getResources().getString(R.string.mainmenu_gen_1)+
									            					   		"</b></font>"),
		        	    				   					Toast.LENGTH_LONG);
	            			
	            			text_notification.show();
	            			
	                		if (isAdLoaded)
		            		{
		            			mInterstitialAd.show();
		            		}
	            		
	            			break;
	            			
	            			// -------------
		            // ---
		    	    case 6:
		    	    		// Same three-flag gate, opening the DTC status activity.
		    	    		if ((isUSBConnected)&&(isUSBDebugEnabled)&&(isClientConnected))
		        			{
		                        	intent = new Intent(getApplicationContext(), ActivityDTCStatus.class);
			        	            startActivity(intent);
			        	            // Reset footer info to disable it
			        				footer_info.setText("");
		                			
		            		}
		            		else
		            		{
		            			updateStatusBar(true);
		            		}
		            		
		    	    		break;
		    	    		
		    	    // ---
		    	    case 7:
		        			// Show a toast message
		        			text_notification = Toast.makeText(ActivityMainMenu.this,
	            			Html.fromHtml(
	            						  	"<font color='#eeecec' ><b>"+
	            					   		getResources().getString(R.string.mainmenu_gen_1)+
	            					   		"</b></font>"),
			    				   		Toast.LENGTH_LONG);
				
		        			text_notification.show();
		        			
		            		if (isAdLoaded)
		            		{
		            			mInterstitialAd.show();
		            		}
		            		
		            		break;
		            		
		            // ---
		    	    case 8:
		    	            // Settings opens without checking the flags.
		    	            intent = new Intent(getApplicationContext(), ActivitySettings.class);
		        	        startActivity(intent);
		        	        // Reset footer info to disable it
		        			footer_info.setText("");
		    	            break;
		            		
		            // ---		    	    
		    	    case 9:
	        				// Shows the notices stored in the raw resource R.raw.notices.
	        				final LicensesDialog licensesDialog = new LicensesDialog(ActivityMainMenu.this, R.raw.notices, false, true);
	        				licensesDialog.show();
	        				
		    	            break;
		            		
		            // ---
		    	    case 10:
	            	        // Exit application
	            	    	unregisterReceiver(USBStatusReceiver);
	            		    // The receiver is unregistered before the process is killed. If
	            		    // onDestroy ever unregisters again, it catches the
	            		    // IllegalArgumentException that follows.
	            		    int pid = android.os.Process.myPid();
	        		    	android.os.Process.killProcess(pid);
	            	        break;	
	                    
	          default:	break;
	        }
		}
		});
	}
	// ---------------------------------------------------------------
	Handler getBridgeHandler()
	{
		// Each call creates a new Handler; onResume calls this only while bridgeHandler is null,
		// so one handler serves an activity instance. It is built on the main thread in onResume,
		// so handleMessage runs there and can touch views.
		return new Handler() 
		{
			public void handleMessage(Message msg) 
			{
				// Call super method to handle activity messages
				super.handleMessage(msg);
				//
				// Get server message passed to handler in the form:
				// RET_STATUS%CLIENT_CONNECTED, RET_STATUS%CLIENT_DISCONNECTED
				// or RET_REVISION%<revision>
				String data = msg.obj.toString();
				// StringTokenizer merges neighbouring '%' delimiters and drops empty tokens. For
				// example, "RET_STATUS%CLIENT_CONNECTED" yields the tag "RET_STATUS" and then
				// "CLIENT_CONNECTED". msg.obj must not be null, since toString is called on it.
				StringTokenizer tokens = new StringTokenizer(data, "%");
				// Lets parse the information got from the CMU
	            if (tokens.hasMoreTokens())
	            {   
	            	String tag = tokens.nextToken();
	            	// Case: RET_STATUS
	            	if (tag.startsWith("RET_STATUS"))
					{
	            		if (tokens.hasMoreTokens())
	            		{
	            			String info = tokens.nextToken();
	            			// Any other status word leaves isClientConnected unchanged. The tag
	            			// test uses startsWith, so longer tags that begin with RET_STATUS are
	            			// also accepted.
	            			if (info.equals("CLIENT_CONNECTED"))
	            			{
	            				isClientConnected = true;
	            				updateStatusBar(false);	
	            			}
	            			else
	            			if (info.equals("CLIENT_DISCONNECTED"))
	            			{
	            				isClientConnected = false;
	            				updateStatusBar(false);
	            			}
	            		}
	            		
	            	}
	            	else
	            	if (tag.startsWith("RET_REVISION"))
	            	{
	            		// Received revision details from Server
	            		if (tokens.hasMoreTokens())
	            		{
	            			// Only the second token is used; anything after another '%' is
	            			// ignored.
	            			String cmu_revision = tokens.nextToken();
	            			
	            			// Mark Revision check OK
	            			isRevisionChecked = true;
	            			
	            			// Check that Revision of CMU application
	            			// is the same like revision of Android App
	            			if (BuildConfig.VERSION_NAME.equals(cmu_revision))
	            			{
	            				// Show log info when CMU and Android app
	            				// revisions are matched
	            				Log.i(LOGTAG, LOGPREFIX + "getBridgeHandler() - CMU app revision: "+cmu_revision+
	            						" ; Android app revision: " + BuildConfig.VERSION_NAME);
	            			}
	            			else
	            			{
	            				// Show information dialog when CMU and Android app
	            				// revisions are different
	            				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMainMenu.this);
	            				
	            				builder.setTitle(getResources().getString(R.string.mainmenu_rev_0));
	            				builder.setMessage("Android App rev.: "+BuildConfig.VERSION_NAME+"\n"+"CMU App rev.: "+cmu_revision+
	            					               "\n\n"+getResources().getString(R.string.mainmenu_rev_1));
	            				// Not cancelable, so back or an outside tap cannot dismiss it; its
	            				// single button ends the process.
	            				builder.setCancelable(false);
	            				builder.setPositiveButton(getResources().getString(R.string.mainmenu_rev_2), new DialogInterface.OnClickListener()
	            				{
	            					public void onClick(DialogInterface dialog, int id)
	            					{
	            						unregisterReceiver(USBStatusReceiver);
					            	    int pid = android.os.Process.myPid();
					            	    // Exit application
					        		    android.os.Process.killProcess(pid);
	            					}
	            				});
	            				AlertDialog alert = builder.create();
	            				alert.show();
	            			}
	            		}
	            	}
	            }
			}
		};
	}
	// ---------------------------------------------------------------	
	@Override
	public void onResume()
	{
		// Set current activity handler
		if (bridge == null) bridge = (CustomSocketApplication)getApplicationContext();
        // Created lazily and handed to the bridge on every resume, so the bridge always reports to
        // this activity's handler.
        if (bridgeHandler == null) bridgeHandler = getBridgeHandler();
        // Set applications current activity handler
		bridge.setActivityHandler(bridgeHandler);
		// Check if service is ready and sockets are working 
		if (bridge.isServiceRunning() == false) bridge.serviceStart(); 
		// Takes a fresh reading on every resume, because the USB receiver only reports changes.
		isUSBConnected = isUSBConnected(getBaseContext());
		isUSBDebugEnabled = isUSBDebugEnabled(getBaseContext());
		// Synced from the bridge in case no status message arrived while the activity was away.
		isClientConnected = bridge.isClientConnected();
		// Update status bar
		updateStatusBar(false);
		super.onResume();
	}
	// ---------------------------------------------------------------
	// Destroyed without an exit (rotation, the system): the receiver goes too
	@Override
	protected void onDestroy()
	{
		// Covers destruction without an exit path, where the receiver registered in onCreate is
		// still active.
		try
		{
			unregisterReceiver(USBStatusReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// an exit path has unregistered it already
		}
		super.onDestroy();
	}
	// ---------------------------------------------------------------
	// Read the sticky USB state broadcast
	private static boolean isUSBConnected(Context context)
	{
	    // Registering a null receiver registers nothing and returns the last sticky USB_STATE
	    // intent, or null if there is none, which counts as not connected.
	    Intent intent = context.registerReceiver(null, new IntentFilter ("android.hardware.usb.action.USB_STATE"));
	    if (intent != null) 
	    	return intent.getExtras().getBoolean("connected");
	    return false;
	}
	// ---------------------------------------------------------------
	private static boolean isUSBDebugEnabled(Context context)
	{
		  // ADB_ENABLED defaults to 0 when absent; only the value 1 counts as enabled.
		  int adbEnabled = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
		  return adbEnabled == 1;
	}
	// ---------------------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)     
	{
	    // Only the first back press (repeat count 0) exits; held-key repeats do not trigger a
	    // second unregister.
	    if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) 
	    {
	    	unregisterReceiver(USBStatusReceiver);
    		int pid = android.os.Process.myPid();
	    	android.os.Process.killProcess(pid);
	    }
	    // Returns true for every key, so all key-down events are consumed here, including back
	    // repeats and keys other than back.
	    return true;
	}
	// ---------------------------------------------------------------
	// Broadcast receiver to update USB connection status            //
	// ---------------------------------------------------------------
	BroadcastReceiver USBStatusReceiver = new BroadcastReceiver() 
	{
		// Reads the "usb-status" extra: "usb-connected" and "usb-disconnected" set the flag, and
		// any other or missing value leaves it unchanged. The footer is refreshed in every case.
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// USB connected or disconnected message
			String message = intent.getExtras().getString("usb-status");
			// Update USB connection status
			if (message != null)
			{
				if (message.equals("usb-connected")) 
				{ 
					isUSBConnected = true; 
				}
				else if (message.equals("usb-disconnected")) 
				{ 
					isUSBConnected = false; 
				}
			}
			// Update status bar
			updateStatusBar(false);
		}
	};
	// ---------------------------------------------------------------
	public void updateStatusBar(boolean force_action)
	{
		// USB off shows msg_3 with the disconnected icon. USB on with debugging off shows msg_2,
		// also disconnected. Debugging on without a client shows msg_1 with the lagging icon. All
		// three flags true shows msg_4 with the connected icon. In the first three cases, a forced
		// call whose message is already shown plays a 700 ms Tada instead of rewriting.
		if (isUSBConnected)
		{
			if (isUSBDebugEnabled)
			{
				if (isClientConnected)
				{	
					footer_info.setText(getResources().getString(R.string.status_bar_msg_4));
            		footer_image.setImageResource(R.drawable.status_connected);
            		if (isRevisionChecked == false)
            		{
            			// Sent on every refresh while all flags hold, until a RET_REVISION reply
            			// sets isRevisionChecked.
            			bridge.serverSend("CMD_CHECK_REVISION");
            		}
				}
				else
				{
					// Example: with msg_1 shown, a tap on entry 1 shakes the footer. If the footer
					// was cleared after a launch, the same tap writes msg_1 instead.
					if ((force_action == true)&&(footer_info.getText().toString().equals(getResources().getString(R.string.status_bar_msg_1))))
					{
						YoYo.with(Techniques.Tada).duration(700).playOn(findViewById(R.id.footer_info));
					}
					else
					{
						footer_info.setText(getResources().getString(R.string.status_bar_msg_1));
						footer_image.setImageResource(R.drawable.status_lagging);
					}
				}
			}
			else
			{
				if ((force_action == true)&&(footer_info.getText().toString().equals(getResources().getString(R.string.status_bar_msg_2))))
				{
					YoYo.with(Techniques.Tada).duration(700).playOn(findViewById(R.id.footer_info));
				}
				else
				{
					footer_info.setText(getResources().getString(R.string.status_bar_msg_2));
            		footer_image.setImageResource(R.drawable.status_disconnected);
				}
			}
		}
		else
		{
			if ((force_action == true)&&(footer_info.getText().toString().equals(getResources().getString(R.string.status_bar_msg_3))))
			{
				YoYo.with(Techniques.Tada).duration(700).playOn(findViewById(R.id.footer_info));
			}
			else
			{
				footer_info.setText(getResources().getString(R.string.status_bar_msg_3));
        		footer_image.setImageResource(R.drawable.status_disconnected);
			}
		}
	}
	// -------------------------------------------------------------------------------------------------
	// ---
	private void setup_list_view()
	{
		// Inflated with the list as parent and not attached, so it gets list layout params before
		// addHeaderView adds it.
		ActionBar_PlaceHolderView = getLayoutInflater().inflate(R.layout.noboringactionbar_view_placeholder, MainMenu_ListView, false);
		CustomMainMenuList adapter = new CustomMainMenuList(ActivityMainMenu.this,
                			menu_icon, getResources().getStringArray (R.array.mainmenu_options),
                			getResources().getStringArray (R.array.mainmenu_descriptions));

	    // The header is added before setAdapter, as older ListView versions require, and this
	    // makes it position 0.
	    MainMenu_ListView.addHeaderView(ActionBar_PlaceHolderView);
	    MainMenu_ListView.setAdapter(adapter);
	    MainMenu_ListView.setOnScrollListener(new AbsListView.OnScrollListener() 
	    {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {}
	
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				// The header follows the scroll but stops at ActionBar_MinHeaderTranslation.
				int scrollY = get_scroll_y();
				//sticky actionbar
				ActionBar_Header.setTranslationY(Math.max(-scrollY, ActionBar_MinHeaderTranslation));
				//header_logo
				float ratio = clamp(ActionBar_Header.getTranslationY() / ActionBar_MinHeaderTranslation, 0.0f, 1.0f);
				// The ratio is how far the header has travelled toward its limit. Example: a limit
				// of -194 and a scroll of 97 give -97, so ratio 0.5, which the interpolator keeps
				// at 0.5. Title alpha 5*ratio-4 stays 0 until ratio 0.8 and reaches 1 at 1; at 0.9
				// it is 0.5.
				interpolate(ActionBar_HeaderLogo, get_action_bar_iconview(), ActionBar_SmoothInterpolator.getInterpolation(ratio));
				//actionbar_title_alpha
				set_title_alpha(clamp(5.0F * ratio - 4.0F, 0.0F, 1.0F));
			}
		});
	}
	// ---------------------------------------------------------------
	private void set_title_alpha(float alpha) 
	{
		// The span is set again after its alpha changes, and the title is set again, so the action
		// bar receives the updated string.
		ActionBar_AlphaForegroundColorSpan.setAlpha(alpha);
		ActionBar_SpannableString.setSpan(ActionBar_AlphaForegroundColorSpan, 0, ActionBar_SpannableString.length(),
                		Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (getActionBar() != null) 
        {
        	getActionBar().setTitle(ActionBar_SpannableString);
        }
	}
	// ---------------------------------------------------------------
	public static float clamp(float value, float min, float max) 
	{
		// clamp(1.3, 0, 1) gives 1 and clamp(-0.2, 0, 1) gives 0.
		return Math.max(Math.min(value, max), min);
	}
	// -------------------------------------------------------------------------------------------------
    // ---
    private void interpolate(View view1, View view2, float interpolation) 
    {
		// These are layout bounds within each view's parent, so the translation and scale this
		// method applies do not feed back into the next calculation.
		get_on_screen_rect(ActionBar_Rect1, view1);
	    get_on_screen_rect(ActionBar_Rect2, view2);
	    // onScroll runs once before the first layout, when the logo has no size and the scale
	    // below would be 0 / 0, which setScaleX refuses.
	    if (ActionBar_Rect1.isEmpty()) return;
	    // Scale goes from 1 toward the icon-to-logo size ratio. Example: a 120 px wide logo and a
	    // 48 px icon give a target of 0.4, so at interpolation 0.5 scaleX is 1+0.5*(0.4-1) = 0.7.
	    float scaleX = 1.0F + interpolation * (ActionBar_Rect2.width() / ActionBar_Rect1.width() - 1.0F);
	    float scaleY = 1.0F + interpolation * (ActionBar_Rect2.height() / ActionBar_Rect1.height() - 1.0F);
	    // Moves the logo's centre toward the icon's centre: (left+right)/2 is a centre, so the
	    // difference of sums halved is the centre offset, scaled by interpolation.
	    float translationX = 0.5F * (interpolation * (ActionBar_Rect2.left + ActionBar_Rect2.right - ActionBar_Rect1.left - ActionBar_Rect1.right));
	    float translationY = 0.5F * (interpolation * (ActionBar_Rect2.top + ActionBar_Rect2.bottom - ActionBar_Rect1.top - ActionBar_Rect1.bottom));
	    view1.setTranslationX(translationX);
	    // The header's current translationY is subtracted to offset the logo against the header's
	    // movement.
	    view1.setTranslationY(translationY - ActionBar_Header.getTranslationY());
	    view1.setScaleX(scaleX);
	    view1.setScaleY(scaleY);
    }
    // ---------------------------------------------------------------
    // ---
    private RectF get_on_screen_rect(RectF rectF, View view) 
    {
    	// Writes into the passed rectangle and returns it, so the caller's reused RectF is filled
    	// without allocating.
    	rectF.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    	return rectF;
    }
	// -------------------------------------------------------------------------------------------------
    public int get_scroll_y() 
    {
		// Estimates total scroll from the first visible child, assuming rows share its height.
		// Example: first visible 0 with top -50 gives 50. First visible 2, height 100, top -30 and
		// a 250 px placeholder give 30+200+250 = 480. With no children it returns 0.
		int scrollY = 0;
		View child = MainMenu_ListView.getChildAt(0);
		if (child != null) 
		{
		    int firstVisiblePosition = MainMenu_ListView.getFirstVisiblePosition();
		    scrollY = -child.getTop() + firstVisiblePosition
		              * child.getHeight() + (firstVisiblePosition >= 1 ? ActionBar_PlaceHolderView.getHeight() : 0);
		}
		return scrollY;
	}
	// ---------------------------------------------------------------
	private void setup_action_bar() 
	{
		ActionBar actionBar = getActionBar();
	    if (actionBar != null) 
	    {
	      // Sets a transparent icon, so the home view that get_action_bar_iconview finds by
	      // android.R.id.home gives the logo a target size and position but shows nothing itself.
	      actionBar.setIcon(R.drawable.ic_transparent);
	    }
	}
	// ---------------------------------------------------------------
	private ImageView get_action_bar_iconview() 
	{
		return findViewById(android.R.id.home);
	}
	// ---------------------------------------------------------------
	public int get_action_bar_height() 
	{
		int retVal;
		// Zero means not yet resolved; after the first call the cached pixel value is returned.
		if (ActionBar_Height != 0)
		{
		    retVal = ActionBar_Height;
		}
		else
		{
			getTheme().resolveAttribute(android.R.attr.actionBarSize, ActionBar_TypedValue, true);
		    // Converts the theme dimension to pixels for this display; for example, 56 dp at
		    // density 3 gives 168 px.
		    ActionBar_Height = TypedValue.complexToDimensionPixelSize(ActionBar_TypedValue.data, getResources().getDisplayMetrics());
		    retVal = ActionBar_Height;
		}
		return retVal;
	}
}
/* End of File */
