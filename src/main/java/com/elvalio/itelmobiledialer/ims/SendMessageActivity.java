/*
 * Runs one chat conversation. Stored messages come through a loader into a cursor adapter, which
 * draws text, file, audio, video, image and location bubbles. Text, files and group commands go
 * out as local broadcasts on "com.elvalio.itelmobiledialer.dialerguiintent", and outgoing file
 * messages are also written to the message store here. onCreate copies the intent into the static
 * chat fields, then runs setupViews and setupOptionsPager in that order, because the pager code
 * uses views and services the first step prepares. Status, balance and group events arrive on a
 * receiver that updates the header or the list. Files chosen in the attachment pages come back
 * through callbacks and are handed to sendFileMessage.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import android.util.LruCache;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.GifTypeRequest;
import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.ivitta_apps_limited.hya.R;
import com.elvalio.itelmobiledialer.customview.RecyclingImageView;
import com.elvalio.itelmobiledialer.dialer.ITelMobileDialerGUI;
import com.elvalio.itelmobiledialer.dialogues.ConfirmDialogue;
import com.elvalio.itelmobiledialer.profile.ProfilePictureHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtil;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.util.ContactsSelectionUtil;
import com.elvalio.itelmobiledialer.util.EmoticonUtils;
import app.contacts.DataHelper;
import app.contacts.MessageRecord;
import files.FilePathUtil;
import imagecache.ImageCache;
import imagecache.ImageFetcher;
import imagecache.ImageSize;
import lifecycle.AppState;
import app.media.UiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Chat screen for both one-to-one and group conversations. isGroup, groupId, contactNumber,
 * copiedMessage, longPressNumber, longPressDate, pickSingleBuddy, messageJustSent and
 * activityResumed are static, so every instance shares them and they outlive this one; the static
 * helpers and the broadcast receiver read them instead of instance state. onCreate and onNewIntent
 * set group mode only when "selectednumbers" is present. When neither "number" nor
 * "selectednumbers" is passed, isGroup keeps whatever value the previous instance left. A screen
 * that resumes puts its own contactNumber, groupId and isGroup back.
 */
public class SendMessageActivity extends BaseActivity implements LoaderManager.LoaderCallbacks, PopupWindow.OnDismissListener, SoundRecorderFragment.RecordingListener, OptionsResultListener, FullscreenCameraCaptureActivity.CaptureListener {

	/**
	 * Decides which pager adapter setupOptionsPager builds. It also decides which adapter
	 * sendMessageInput and onBackPressed ask for the gallery page, and whether sendFileMessage
	 * stores a one-to-one or a group row.
	 */
	public static boolean isGroup = false;
	
	/**
	 * Group menu panel with add, remove, leave and rename entries. setupViews assigns it only
	 * after it has set listeners that refer to it, so those listeners work on later taps, never
	 * during setup.
	 */
	private View optionsLayout;
	private InputMethodManager inputMethodManager;
	
	/**
	 * Text of the last long-pressed bubble. onActivityResult passes it as the "compose" extra when
	 * it opens another chat, so that screen starts with this text in its input.
	 */
	public static String copiedMessage = "";
	/**
	 * Set on every long press to the current chat's contactNumber, not to the sender of the
	 * pressed row, so in a group it holds the static chat number.
	 */
	public static String longPressNumber = "";

	private String groupName;
	/**
	 * Epoch-millisecond date of the last long-pressed row, set together with copiedMessage and
	 * longPressNumber.
	 */
	public static Long longPressDate;
	/**
	 * Created in onCreate on the UI thread. showStatusText and showRegistrationState post through
	 * it, the keyboard ResultReceiver reports on it, and the delayed group creation runs on it.
	 */
	private Handler handler; 
	/**
	 * One-to-one branches pass the intent value through findMatchingNumber before storing it.
	 * onDestroy resets it to "" when no other chat screen is resumed.
	 */
	public static String contactNumber = "";
	/** This screen's own chat, kept when it pauses and put back in the shared fields on resume. */
	private String ownNumber;
	private String ownGroupId;
	private boolean ownIsGroup;
	/**
	 * False until the first onPause and reset by onNewIntent, so onResume never overwrites fields
	 * that a fresh intent has just written.
	 */
	private boolean ownChatSaved;
	/**
	 * DataHelper singleton set in onCreate before setupViews, which reads presence, group names
	 * and member counts through it.
	 */
	DataHelper messageStore;
	/**
	 * Null for one-to-one chats and for a group whose creation reply has not arrived; the
	 * group_created broadcast fills it in. sendMessageInput and sendOutgoingText choose the group
	 * route by groupId != null, not by isGroup.
	 */
	public static String groupId;
	ImageView addParticipantsButton;

	/**
	 * Set by bindView when it asks for older rows. From then on onLoadFinished runs its
	 * position-keeping branches on every load.
	 */
	private boolean isLoadingMore = false;
	
	/**
	 * When true at the moment the message popup closes, onDismiss clears it and opens the
	 * single-contact picker, whose result returns as request 105.
	 */
	public static boolean pickSingleBuddy;
	/**
	 * Path of the last camera or video capture. Request 101 sends it, request 103 overwrites it
	 * with the path read from the returned URI, and a cancelled capture deletes the file it names.
	 */
	static String capturedFilePath;
	/**
	 * Twelve-hour time with an AM/PM marker, such as "02:05 PM", shown in each bubble; created
	 * near the end of onCreate.
	 */
	SimpleDateFormat timeFormat;
	/**
	 * Member numbers after findMatchingNumber. Null for one-to-one chats until a group broadcast
	 * fills it; updateParticipantsHeader reads its length.
	 */
	private String[] groupMembers = null;
	
	private EditText messageInput = null;
	ListView messageList = null;
	private MessageCursorAdapter messageAdapter;
	/**
	 * Row count saved when a paging load last moved the list; onLoadFinished compares it with
	 * loadedCount to tell whether a reload changed the count.
	 */
	private int previousCount = 0;
	/**
	 * Compared by onLoadFinished with the 50-row page size and with previousCount to choose the
	 * scroll behaviour.
	 */
	int loadedCount = 0;
	/**
	 * Incremented by bindView each time binding row 0 asks for older messages. onLoadFinished
	 * compares it with lastLoaderVersion to tell a paging load from an ordinary refresh.
	 */
	int loaderVersion = 1;
	/**
	 * Copied from loaderVersion at the end of every onLoadFinished, so the two differ only for a
	 * load that paging started.
	 */
	private int lastLoaderVersion = 1;
	/**
	 * When false, binding row 0 restarts the loader for older messages. onLoadFinished sets it
	 * false only when loadedCount is 50 or more, and sets it true otherwise.
	 */
	private boolean hasMoreMessages = false;
	/**
	 * Listens on "com.elvalio.itelmobiledialer.messageintent", registered in onCreate. A
	 * "status_changed" value other than -1 updates the presence header: 1 available, 2 busy, 3
	 * away, 4 offline; any other value changes nothing. Otherwise the first matching key in the
	 * else-if chain wins, so one intent drives at most one of the updates below. Group keys are
	 * compared with the static groupId, so events for other groups are ignored.
	 */
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				int status = bundle.getInt("status_changed", -1);
				if (status != -1) {
					if (status == 1) {
						presenceIcon.setImageResource(android.R.drawable.presence_online);
						statusView.setText(R.string.ims_status_available);
					} else if (status == 4) {
						presenceIcon.setImageResource(android.R.drawable.presence_offline);
						statusView.setText(R.string.ims_status_offline);
					} else if (status == 2) {
						presenceIcon.setImageResource(android.R.drawable.presence_busy);
						statusView.setText(R.string.ims_status_busy);
					} else if (status == 3) {
						presenceIcon.setImageResource(android.R.drawable.presence_away);
						statusView.setText(R.string.ims_status_away);
					}
				} else {
					if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
						showStatusText(bundle.getString("com.elvalio.itelmobiledialer.message.update_balance"));
					} else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
						showRegistrationState(bundle.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
					} else if (bundle.containsKey("com.elvalio.itelmobiledialer.message.group_created")) {
						// Only a group screen still waiting for its id takes the new id. The input
						// setupViews disabled with a wait hint is enabled again here.
						if (isGroup && groupId == null) {
							groupId = bundle.getString("com.elvalio.itelmobiledialer.message.group_created");
							messageInput.setEnabled(true);
							messageInput.setHint("Enter your text");
						}
					} else if (bundle.containsKey("update_group_name")) {
						if (bundle.getString("update_group_name").equals(groupId)) {
							groupName = messageStore.getGroupName(groupId);
							contactNameView.setText(groupName);
						}
					} else if (bundle.containsKey("update_group_members")) {
						if (bundle.getString("update_group_members").equals(groupId)) {
							groupMembers = messageStore.getGroupMembers(groupId);
							updateParticipantsHeader();
						}
					} else if (bundle.containsKey("update_group_info")) {
						if (bundle.getString("update_group_info").equals(groupId)) {
							groupMembers = messageStore.getGroupMembers(groupId);
							updateParticipantsHeader();
							groupName = messageStore.getGroupName(groupId);
							contactNameView.setText(groupName);
						}
					} else if (bundle.containsKey("group_left")) {
						// The toast uses this screen's current group name. It still shows although
						// finish was called first, because finish only schedules the closing.
						if (bundle.getString("group_left").equals(groupId)) {
							finish();
							Toast.makeText(SendMessageActivity.this, "" + getString(R.string.you_have_been_kicked) + " from " + groupName, Toast.LENGTH_LONG).show();
						}
					} else if (bundle.containsKey("group_joined")) {
						if (bundle.getString("group_joined").equals(groupId)) {
							showGroupAfterJoin(SendMessageActivity.this);
						}
					} else if (bundle.containsKey("image_updated")) {
						// The value joins updatedImagePaths. bindView checks that set against each
						// incoming row's number and forces one fresh avatar decode, then refreshes
						// all rows through notifyDataSetChanged.
						String imagePath = bundle.getString("image_updated");
						updatedImagePaths.add(imagePath);
						messageAdapter.notifyDataSetChanged();
					}
				}
			}
		}
	};
	private ImageView menuButton;
	private TextView statusView = null;
	private ImageView presenceIcon = null;
	private TextView contactNameView = null;

	/**
	 * Shared by every instance through generateViewId; starts at 2 and advances by 2, so every id
	 * it hands out is even.
	 */
	private static final AtomicInteger viewIdCounter = new AtomicInteger(2);
	private Bitmap placeholderImage;
	private Bitmap videoPlaceholder;
	private Bitmap fileIcon;
	/**
	 * Numbers whose avatar must be decoded again once, bypassing the thumbnail cache; bindView
	 * removes an entry after using it. Recreated by onCreate and onNewIntent.
	 */
	private HashSet<String> updatedImagePaths;
	private ImageFetcher imageFetcher;
	/**
	 * Plus 5 dp, added to the left edge of an incoming bubble when the options popup is placed.
	 */
	private int meXOffset;
	/**
	 * Minus 190 dp, added to the right edge of an outgoing bubble, so the popup opens to the left
	 * of that edge.
	 */
	private int heXOffset;

	/**
	 * Minus 40 dp, added to the bubble's clamped top, so the popup sits above the bubble; on a
	 * density-3 screen that is 120 px higher.
	 */
	private int popupVerticalOffset;
	/**
	 * A quarter of the screen width, e.g. 270 px on a 1080 px screen. Used for video tiles, for
	 * tiles of missing images and as the image fetcher's target size.
	 */
	private int thumbnailSize;
	public MessageOptionsPopup messagePopup;
	/**
	 * Maps a file path to its AudioMessage. bindView fills it for audio rows and openAttachment
	 * looks the tapped file up here; binding the same path again replaces the entry with a new
	 * object.
	 */
	HashMap audioMessages_ = new HashMap();
	private int screenHeight;
	private int screenWidth;
	private int avatarSize;
	/**
	 * Ticks once a second while a clip plays. It is cancelled when the clip is paused or when
	 * another clip starts.
	 */
	CountDownTimer audioTimer = null;

	/**
	 * Maps a number to its display name, falling back to the number itself. onCreate and
	 * onNewIntent create a fresh map before setupViews puts into it.
	 */
	private HashMap<String, String> contactNames;
	/**
	 * Screen width minus 150 dp. It sets the width of image bubbles and the size of the upload
	 * animation.
	 */
	private int maxBubbleWidth;
	private ImageButton callButton;
	private ImageButton addPeopleButton;
	
	/**
	 * The account's own number from the "MobileDialer" preferences. Used as the sender of outgoing
	 * group file messages.
	 */
	String username;
	
	/**
	 * Created lazily by openAttachment on the first tap on an audio bubble, then reused for every
	 * clip.
	 */
	AudioPlayer audioPlayer;
	
	/**
	 * Files chosen in the gallery page that wait for the next send tap. They are dropped when
	 * another pager page is selected or when back closes the pager.
	 */
	public ArrayList<String> pendingFilePaths = null;
	/**
	 * Written by bindView for each file row before setImageThumbnail reads it: "[file]:" rows take
	 * multimediacontent and sendFILE rows take "". It therefore holds the caption of the row being
	 * bound.
	 */
	private String fileCaption = "";
	
	private ImageButton emoticonButton = null;
	private ImageButton cameraButton = null;
	private ImageButton audioButton = null;
	private ImageButton locationButton = null;

	private RelativeLayout cameraHolder = null;
	private RelativeLayout galleryHolder = null;
	private RelativeLayout fileAttachHolder = null;
	private RelativeLayout audioHolder = null;
	private RelativeLayout locationHolder = null;
	private RelativeLayout emoticonHolder = null;
	private LinearLayout showOptionsLayout = null;
	private ImageButton emoticonToggleButton;
	private Rect heBubbleRect;
	private Rect meBubbleRect;
	/**
	 * 5 dp gap between a location bubble's address text and its map image.
	 */
	int mapTopMargin;
	/**
	 * Half the screen width. The map image is three quarters as tall, e.g. 540 × 405 px on a 1080
	 * px screen.
	 */
	private int locationMapWidth;
	
	/**
	 * loadedCount capped at 50, set on every load: 30 rows give 30 and 80 rows give 50.
	 */
	int scrollPosition = 0;
	/**
	 * Set by the send paths so that the next onLoadFinished, while paging is active, scrolls to
	 * the end. Cleared after every load.
	 */
	public static boolean messageJustSent;
	/**
	 * True between onResume and onPause of whichever chat screen is in front. onDestroy reads it
	 * to decide whether to clear contactNumber.
	 */
	public static boolean activityResumed;

	/**
	 * Stays true for chats without a groupId. For a group it becomes getGroupCreator(groupId) ==
	 * 1, and when false the remove entry is hidden.
	 */
	private boolean canRemoveMembers = true;
	/**
	 * For a group it becomes getGroupMemberCount(groupId) == 1. When false, setupViews hides the
	 * add button and calls hideChatOptions, which removes the input bar.
	 */
	private boolean canAddMembers = true;

	private ViewPager optionsPager;
	private ImageButton galleryButton = null;
	private ImageButton fileAttachButton = null;
	private OptionsPagerAdapter optionsAdapter;
	private GroupOptionsPagerAdapter groupOptionsAdapter;

	/**
	 * Leaves only the message history. It hides the menu, input bar, call and add buttons and
	 * removes the contact bar's click listener. onCreate calls it for chats without a usable
	 * number, and setupViews calls it when canAddMembers is false.
	 */
	private void hideChatOptions() {
		menuButton.setVisibility(View.GONE);
		findViewById(R.id.message_sending_layout).setVisibility(View.GONE);
		findViewById(R.id.ims_call_button).setVisibility(View.GONE);
		findViewById(R.id.imageViewAdd).setVisibility(View.GONE);
		findViewById(R.id.contact_info_bar).setOnClickListener(null);
	}

	/**
	 * Hands out view ids without locks. It reads the counter, computes the next even value and
	 * stores it with compareAndSet; a failed store means another thread moved the counter, so the
	 * loop tries again. Example: counter 2 returns 2 and stores 4; from 0x00FFFFFE the next value
	 * 0x01000000 is over the limit, so 2 is stored instead.
	 */
	public static int generateViewId() {
		for (;;) {
			final int result = viewIdCounter.get();
			// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
			int newValue = result + 2;
			if (newValue > 0x00FFFFFF) newValue = 2; // Roll over to 2.
			if (viewIdCounter.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	/**
	 * Hides the attachment pager and returns every tab button and holder to the unselected look.
	 * Called when the keyboard opens, when back closes the pager, and at the end of pager setup.
	 */
	private void resetOptionTabs() {
		optionsPager.setVisibility(View.GONE);

		emoticonButton.setSelected(false);
		cameraButton.setSelected(false);
		galleryButton.setSelected(false);
		fileAttachButton.setSelected(false);
		audioButton.setSelected(false);
		locationButton.setSelected(false);

		UiUtils.applyBackgroundColor(this, R.color.referral_link_text_color, cameraHolder);
		UiUtils.applyBackgroundColor(this, R.color.referral_link_text_color, galleryHolder);
		UiUtils.applyBackgroundColor(this, R.color.referral_link_text_color, fileAttachHolder);
		UiUtils.applyBackgroundColor(this, R.color.referral_link_text_color, audioHolder);
		UiUtils.applyBackgroundColor(this, R.color.referral_link_text_color, locationHolder);
		UiUtils.applyBackgroundColor(this, R.color.referral_link_text_color, emoticonHolder);
	}

	/**
	 * Builds the header, the message list and input, and the group menu for the chat held in the
	 * static fields, then starts loader 0. It reads contactNames, messageStore and
	 * emoticonToggleButton, so onCreate and onNewIntent set those first. It runs again on each new
	 * intent, creating a new adapter, placeholders and image fetcher.
	 */
	private void setupViews() {
		Display display = ((WindowManager) SendMessageActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		screenWidth = size.x;
		
		Display displayHeight = ((WindowManager) SendMessageActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point sizeHeight = new Point();
		displayHeight.getSize(sizeHeight);
		screenHeight = sizeHeight.y;
		
		// 150 dp in pixels is densityDpi / 160 × 150. At 480 dpi that is 450 px, so a 1080 px
		// screen gives 630 px bubbles.
		int subtract = (int) (getResources().getDisplayMetrics().densityDpi / 160f * 150f);
		maxBubbleWidth = screenWidth - subtract;
		showOptionsLayout = (LinearLayout) findViewById(R.id.show_options_layout);
		showOptionsLayout.setVisibility(View.GONE);
		messageInput = (EditText) findViewById(R.id.message_out);
		messageInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(optionsLayout.getVisibility() == View.VISIBLE)
					optionsLayout.setVisibility(View.GONE);
			}
		});
		// Any editor action, including the keyboard's send key, sends the input. Returning false
		// lets the default action handling run as well.
		messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				sendMessageInput(SendMessageActivity.this);
				return false;
			}
		});
		messageList = (ListView) findViewById(R.id.message_list);
		messageList.requestFocus();
		messageAdapter = new MessageCursorAdapter();
		messageList.setAdapter(messageAdapter);

		// Loader 0 delivers cursors to onLoadFinished. It starts after the adapter is attached, so
		// each delivered cursor can be swapped into it.
		getSupportLoaderManager().initLoader(0, null, this);
		ImageButton sendButton = (ImageButton) findViewById(R.id.button_send);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				sendMessageInput(SendMessageActivity.this);
			}
		});

		presenceIcon = (ImageView) findViewById(R.id.state);
		contactNameView = (TextView) findViewById(R.id.name);
		statusView = (TextView) findViewById(R.id.number);
		
		ImageView addSingleView = ((ImageView)findViewById(R.id.imageViewAddSingle));
		addParticipantsButton = ((ImageView)findViewById(R.id.imageViewAdd));
		menuButton = ((ImageView)findViewById(R.id.imageViewMenu));
		
		// Groups have no single presence to show, so the icon is removed before any presence value
		// is applied.
		if (isGroup)
			presenceIcon.setVisibility(View.GONE);

		// presence: 1 means online
		if (messageStore.hasPresenceState(contactNumber) == 1) {
			presenceIcon.setImageResource(android.R.drawable.presence_online);
			statusView.setText(R.string.ims_status_available);
		} else {
			presenceIcon.setImageResource(android.R.drawable.presence_offline);
			statusView.setText(R.string.ims_status_offline);
		}

		callButton = (ImageButton) findViewById(R.id.ims_call_button);
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The number is captured when the call button is tapped. The listeners receive
				// this value, not whatever the static field holds later.
				final String calleeNumber = contactNumber;
				final SendMessageActivity _this = SendMessageActivity.this;
				final Dialog callOptions = new Dialog(_this);
				callOptions.requestWindowFeature(Window.FEATURE_NO_TITLE);
				callOptions.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				callOptions.setContentView(R.layout.dialogue_call_options);
				callOptions.setCancelable(true);

				RelativeLayout freeCallHolder = (RelativeLayout) callOptions.findViewById(R.id.dialogue_call_options_free_call_button_holder);
				RelativeLayout videoCallHolder = (RelativeLayout) callOptions.findViewById(R.id.dialogue_call_options_video_call_button_holder);
				RelativeLayout paidCallHolder = (RelativeLayout) callOptions.findViewById(R.id.dialogue_call_options_paid_call_button_holder);
				ImageButton callOptionsCloseButton = (ImageButton) callOptions.findViewById(R.id.dialogue_call_options_cancel_button);
				callOptionsCloseButton.setOnClickListener(new CallOptionsCancelListener(callOptions));
				freeCallHolder.setOnClickListener(new FreeCallClickListener(_this, calleeNumber, callOptions));
				videoCallHolder.setOnClickListener(new VideoCallClickListener(_this, calleeNumber, callOptions));
				paidCallHolder.setOnClickListener(new PaidCallClickListener(_this, calleeNumber, callOptions));
				callOptions.show();
			}
		});

		// For a one-to-one chat the picker asks for a group name and pre-marks the current
		// contact, and its 1001 result turns the chat into a new group. For a group it pre-marks
		// the members, and the result adds the picked people.
		addPeopleButton = (ImageButton) findViewById(R.id.ims_add_people_button);
		addPeopleButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(SendMessageActivity.this, IMSPeopleSelectionActivity.class);
				if (!isGroup) {
					intent.putExtra("showgroupname", true);
					intent.putExtra("existingnumbers", new String[] {contactNumber});
				} else {
					intent.putExtra("existingnumbers", groupMembers);
				}
				startActivityForResult(intent, 1001);
			}
		});

		// The one-to-one header shows the contact name over the number, or the number over
		// "unknown" when no name exists. The same choice seeds contactNames for incoming bubble
		// labels.
		if (!isGroup) {
			String contactName = ContactPhotoLoader.getContactName(this, contactNumber);
			if (contactName != null && !contactName.equals("")) {
				contactNameView.setText(contactName);
				statusView.setText(contactNumber);
				contactNames.put(contactNumber, contactName);
			} else {
				contactNameView.setText(contactNumber);
				statusView.setText(R.string.unknown);
				contactNames.put(contactNumber, contactNumber);
			}
		} else {
			updateParticipantsHeader();
			
			// A group still being created has no id yet, so the input stays disabled with a wait
			// hint until the group_created broadcast arrives.
			if(groupId == null) {
				contactNameView.setText(groupName);
				messageInput.setEnabled(false);
				messageInput.setHint("Please wait...");
			}
			else{
				groupName = DataHelper.getInstance(this).getGroupName(groupId);
				contactNameView.setText(groupName);
			}

			addParticipantsButton.setVisibility(View.GONE);
			addSingleView.setVisibility(View.GONE);
			callButton.setVisibility(View.GONE);
			menuButton.setVisibility(View.VISIBLE);
			emoticonToggleButton.setVisibility(View.GONE);
		}

		// status: 1 available, 4 offline, 2 busy, 3 away
		int status = messageStore.getPresenceState(contactNumber);
		Log.d("Rowan", "Rowan " + status);
		// This second lookup replaces the online or offline state set from hasPresenceState above.
		// Values other than 1 to 4 leave that earlier state in place.
		if (status == 1) {
			statusView.setText(R.string.ims_status_available);
			presenceIcon.setImageResource(android.R.drawable.presence_online);
		} else if (status == 4) {
			statusView.setText(R.string.ims_status_offline);
			presenceIcon.setImageResource(android.R.drawable.presence_offline);
		} else if (status == 2) {
			statusView.setText(R.string.ims_status_busy);
			presenceIcon.setImageResource(android.R.drawable.presence_busy);
		} else if (status == 3) {
			statusView.setText(R.string.ims_status_away);
			presenceIcon.setImageResource(android.R.drawable.presence_away);
		}
		
		// Tapping the header closes the group menu and opens the member dialog with the group's
		// members or the single contact.
		LinearLayout chatHeader = (LinearLayout) findViewById(R.id.ims_message_header_holder);
		chatHeader.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				optionsLayout.setVisibility(View.GONE);
				if (isGroup) {
					openPeopleSelection(SendMessageActivity.this, groupMembers);
				} else {
					openPeopleSelection(SendMessageActivity.this, new String[] {contactNumber});
				}
			}
		});
		
		menuButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleOptionsLayout(SendMessageActivity.this);
			}
		});
		
		// First assignment of optionsLayout. The input and header listeners above refer to it, but
		// they only run on later taps, after this line.
		optionsLayout = findViewById(R.id.include_options_layout);

		TextView addPeopleText = (TextView) findViewById(R.id.textViewAddPeople);
		TextView leaveChatText = (TextView) findViewById(R.id.textViewLeaveChat);
		TextView removePeopleText = (TextView) findViewById(R.id.textViewRemovePeople);
		TextView changeGroupNameText = (TextView) findViewById(R.id.textViewChangeGroupName);
		if (!isGroup) {
			leaveChatText.setVisibility(View.GONE);
			removePeopleText.setVisibility(View.GONE);
			changeGroupNameText.setVisibility(View.GONE);
			addSingleView.setVisibility(View.GONE);
		}
		
		// Without a group id both flags keep their default of true, so the add and remove controls
		// stay as the layout sets them.
		if (groupId != null) {
			canRemoveMembers = (DataHelper.getInstance(this).getGroupCreator(groupId) == 1);
			canAddMembers = (DataHelper.getInstance(this).getGroupMemberCount(groupId) == 1);
		}

		if(!canAddMembers) {
			addPeopleButton.setVisibility(View.GONE);
			hideChatOptions();
		}
		if (!canRemoveMembers) {
			removePeopleText.setVisibility(View.GONE);
		}
		
		optionsLayout = findViewById(R.id.include_options_layout);

		addParticipantsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendMessageActivity.this, IMSPeopleSelectionActivity.class);
				if (!isGroup) {
					intent.putExtra("showgroupname", true);
					intent.putExtra("existingnumbers", new String[] {contactNumber});
				} else {
					intent.putExtra("existingnumbers", groupMembers);
				}
				startActivityForResult(intent, 1001);
			}
		});
	
		// The picker lists only current members. The chosen numbers go out as a removegroupmember
		// command when request 1002 returns.
		removePeopleText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				toggleOptionsLayout(SendMessageActivity.this);
				Intent intent = new Intent(SendMessageActivity.this, IMSPeopleSelectionActivity.class);
				intent.putExtra("showonlygroupmembers", true);
				intent.putExtra("existingnumbers", groupMembers);
				startActivityForResult(intent, 1002);
			}
		});
		
		addPeopleText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SendMessageActivity.this, IMSPeopleSelectionActivity.class);
				if (!isGroup) {
					intent.putExtra("showgroupname", true);
					intent.putExtra("existingnumbers", new String[] {contactNumber});
				} else {
					intent.putExtra("existingnumbers", groupMembers);
				}
				startActivityForResult(intent, 1001);
				optionsLayout.setVisibility(View.GONE);
			}
		});
		
		// The leave command goes out as a single string extra, and the screen closes at once
		// without waiting for a reply.
		leaveChatText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				broadcastToDialer(SendMessageActivity.this, "leavegroup", groupId);
				finish();
			}
		});
		
		// The dialog opens with the current header name. On OK a blank entry becomes "Group", any
		// other text is sent unchanged, and the menu panel is toggled closed.
		changeGroupNameText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final ChangeGroupNameDialog dialog = new ChangeGroupNameDialog();
				dialog.initialName = contactNameView.getText().toString();
				dialog.setOkListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String enteredName = dialog.getEnteredGroupName();
						if (enteredName != null) {
							changeGroupName(SendMessageActivity.this, enteredName);
						}
						dialog.dismiss();
					}
				});
				dialog.setCancelListener(new CancelChangeNameListener(dialog));
				dialog.show(getSupportFragmentManager(), "dialog");
				toggleOptionsLayout(SendMessageActivity.this);
			}
		});
		
		// Placeholders are decoded once per setupViews run and shared by every bound row.
		placeholderImage = BitmapFactory.decodeResource(getResources(), R.drawable.placeholder_medium);
		videoPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.video_placeholder);
		fileIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_file_icon_big);
		BitmapFactory.decodeResource(getResources(), R.drawable.ic_audio_file_icon);
		Display displaySize = ((WindowManager) SendMessageActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point thumbnailPoint = new Point();
		displaySize.getSize(thumbnailPoint);
		this.thumbnailSize = thumbnailPoint.x / 4;

		Display displaySizeMap = ((WindowManager) SendMessageActivity.this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point mapPoint = new Point();
		displaySizeMap.getSize(mapPoint);
		this.locationMapWidth = mapPoint.x / 2;
		
		// A fling pauses the fetcher so images are not decoded for rows that scroll straight past;
		// every other scroll state resumes it.
		messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_FLING) {
					Log.d("Tamsin", "Image fetcher paused");
					imageFetcher.setPauseWork(true);
				} else {
					Log.d("Tamsin", "Image fetcher resumed");
					imageFetcher.setPauseWork(false);
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		
		ImageCache.CacheParams cacheParams = new ImageCache.CacheParams(this);
		// A tenth of the maximum heap divided by 1024 and rounded, e.g. 256 MiB gives 26,214.
		cacheParams.memoryCacheSize = Math.round(Runtime.getRuntime().maxMemory() * 0.1f / 1024f);
		imageFetcher = new ImageFetcher(this, thumbnailSize);
		imageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
	}

	/**
	 * Returns the view's on-screen bounds, or null for a null view or when the location lookup
	 * throws. Example: a view at (100, 200) sized 300 × 80 gives left 100, top 200, right 400,
	 * bottom 280.
	 */
	public static Rect getScreenRect(RelativeLayout viewObj){
		int[] coordinates = new int[2];
		if(viewObj == null){
			return null;
		}
		try{
			viewObj.getLocationOnScreen(coordinates);
		}catch(NullPointerException e){
			return null;
		}
		Rect toReturn = new Rect();
		toReturn.left = coordinates[0];
		toReturn.top = coordinates[1];
		toReturn.right = toReturn.left + viewObj.getWidth();
		toReturn.bottom = toReturn.top + viewObj.getHeight();
		return toReturn;
	}

	/**
	 * Asks the dialer side to upload a file with the array [number, groupId, path, id]. One of
	 * number and groupId is "" depending on the chat type, and the id links the upload to the
	 * stored message row.
	 */
	private void sendFileUploadIntent(String number, String groupId, String filePath, String iM_UNIQUE_ID) {
		Log.d("HttpFileTransfer", "File TransfersendIntentMessageFileUploadToDialer");
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		String[] parameterArray = new String[] {number, groupId, filePath, iM_UNIQUE_ID};
		intent.putExtra("fileupload", parameterArray);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Broadcasts a media-scanner request so that a newly captured file appears in the device
	 * gallery. Failures are only logged.
	 */
	public void scanMediaFile(String filePath) {
		Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		try {
			File file = new File(filePath);
			Uri contenturi = Uri.fromFile(file);
			mediaScanIntent.setData(contenturi);
			sendBroadcast(mediaScanIntent);
		} catch (Exception e) {
			Log.e("MobileDialer","Eexption in adding Image or video to gallery");
			e.printStackTrace();
		}
	}

	/**
	 * Stores an outgoing file message, then asks for its upload. The row wraps the path as
	 * sendFILE:{{{path:::::}}}, which bindView unwraps, and status 100 shows as Pending. The id is
	 * the current time in ms followed by the own number, e.g. time 42 and number 555 give "42555".
	 * When not registered, or the path is null or empty, only a toast is shown.
	 */
	public void sendFileMessage(String filePath) {
		SharedPreferences settings = getSharedPreferences("MobileDialer", 0);
		String subscribed_num = settings.getString("username", "");
		Log.d("HttpFileTransfer", "filePath = " + filePath);
		if (SIPProvider.registered && filePath != null && filePath.length() > 0) {
			MessageRecord m = new MessageRecord();
			Log.e("HttpFileTransfer", "[SendMessageActivity] ****  m.content = sendFILE:{{{" + filePath + ":::::}}}");
			m.messageContent = "sendFILE:{{{" + filePath + ":::::}}}";
			m.number = contactNumber;
			m.date = System.currentTimeMillis();
			m.messageType = 0;
			m.notification = 1;
			m.deliveryStatus = 100;
			m.callerId = System.currentTimeMillis()+subscribed_num;  
			m.groupId = groupId;
		// One-to-one rows are stored under the contact. Group rows are stored as group messages
		// with the own number as sender.
		if(!isGroup){
			DataHelper.getInstance(this).insertMessage(m);
			sendFileUploadIntent(contactNumber, "",filePath, m.callerId);
		}else{

			m.number = username;
			DataHelper.getInstance(this).insertGroupMessage(m);
			Log.e("group num","m.number"+m.number);
			sendFileUploadIntent("", groupId,filePath, m.callerId);
		}
		} else {
			Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Sends a command to the dialer side as the two-element array [number or group id, text] under
	 * the given key. LocalBroadcastManager keeps the broadcast within this process.
	 */
	private void sendDialerIntent(String key, String number, String message) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.setPackage(getPackageName());
		String[] parameterArray = new String[] {number, message};
		intent.putExtra(key, parameterArray);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Sends text produced by an attachment page, such as a location, sticker or file link, by the
	 * same route as typed text; blank text is ignored. It also clears the input box, although the
	 * text did not come from it.
	 */
	private void sendOutgoingText(String content) {
		if (SIPProvider.registered) {
			if (content != null && content.trim().length() > 0) {
				messageJustSent = true;
				if (groupId == null) {
					sendDialerIntent("outgoingmessage", messageStore.findMatchingNumber(contactNumber), content);
				} else {
					sendDialerIntent("outgoinggroupmessage", groupId, content);
				}
				messageInput.setText("");
			}
		} else {
			Toast.makeText(this, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Finds the tab buttons and attaches the pager adapter for the chat type. It uses
	 * messageInput, inputMethodManager and handler, so it runs after setupViews and after onCreate
	 * has fetched the input service.
	 */
	private void setupOptionsPager(){

		optionsPager = (ViewPager) findViewById(R.id.ims_options_pager);
		emoticonButton = ((ImageButton) findViewById(R.id.button_emoticon));
		cameraButton = ((ImageButton) findViewById(R.id.button_camera));
		galleryButton = ((ImageButton) findViewById(R.id.button_gallery));
		fileAttachButton = ((ImageButton) findViewById(R.id.button_file_attach));
		audioButton = ((ImageButton) findViewById(R.id.button_audio));
		locationButton = ((ImageButton) findViewById(R.id.button_location));
		emoticonHolder = (RelativeLayout) findViewById(R.id.button_emoticon_holder);
		cameraHolder = (RelativeLayout) findViewById(R.id.button_camera_holder);
		galleryHolder = (RelativeLayout) findViewById(R.id.button_gallery_holder);
		fileAttachHolder = (RelativeLayout) findViewById(R.id.button_file_attach_holder);
		audioHolder = (RelativeLayout) findViewById(R.id.button_audio_holder);
		locationHolder = (RelativeLayout) findViewById(R.id.button_location_holder);
		
		if (!isGroup) {
			// Keeps all six pages alive, so switching tabs does not recreate the camera, recorder
			// or map pages.
			optionsPager.setOffscreenPageLimit(6);
			optionsAdapter = new OptionsPagerAdapter(getSupportFragmentManager());
			optionsPager.setAdapter(optionsAdapter);

			optionsPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						// Leaving the gallery page, index 2, drops its pending selection, so those
						// files are not sent by the next send tap.
						if(position != 2 && pendingFilePaths != null) pendingFilePaths.clear();
					}
				 });

		} else {
			optionsPager.setOffscreenPageLimit(6);
			groupOptionsAdapter = new GroupOptionsPagerAdapter(getSupportFragmentManager());
			optionsPager.setAdapter(groupOptionsAdapter);
			optionsPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						if(position != 2 && pendingFilePaths != null) pendingFilePaths.clear();
					}
			});
		}

		galleryButton.setOnClickListener(new GalleryButtonClickListener(this));
		fileAttachButton.setOnClickListener(new FileAttachClickListener(this));
	    // Touching the input shows the keyboard. When the keyboard request reports back,
	    // resetOptionTabs hides the pager, so the pager and keyboard are not both open. Returning
	    // false keeps normal touch handling.
	    messageInput.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
				messageInput.requestFocus();
				inputMethodManager.showSoftInput(messageInput,
						0, new ResultReceiver(handler) {
							@Override
							protected void onReceiveResult(int resultCode, Bundle resultData) {
								resetOptionTabs();
							}
						});
	    		return false;
	        }
	    });
	    resetOptionTabs();
	    // For groups the tab buttons keep the visibility the layout gives them.
	    if(!isGroup){
	    	cameraButton.setVisibility(View.VISIBLE);
	    	galleryButton.setVisibility(View.VISIBLE);
	    	fileAttachButton.setVisibility(View.VISIBLE);
	    	audioButton.setVisibility(View.VISIBLE);
	    	locationButton.setVisibility(View.VISIBLE);
	    }

		// Highlights the tab of the selected page: its button is selected and its holder gets the
		// pressed background, while the other five are reset. The page indexes match the adapters'
		// page order.
		optionsPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int i) {
			}

			@Override
			public void onPageScrolled(int position, float v, int i2) {
			}

			@Override
			public void onPageSelected(int i) {
				switch (i) {
					case 0:
						emoticonButton.setSelected(true);
						cameraButton.setSelected(false);
						galleryButton.setSelected(false);
						fileAttachButton.setSelected(false);
						audioButton.setSelected(false);
						locationButton.setSelected(false);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, cameraHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, galleryHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, fileAttachHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, audioHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, locationHolder);
						emoticonHolder.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bar_pressed));
						break;

					case 1:
						emoticonButton.setSelected(false);
						cameraButton.setSelected(true);
						galleryButton.setSelected(false);
						fileAttachButton.setSelected(false);
						audioButton.setSelected(false);
						locationButton.setSelected(false);
						cameraHolder.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bar_pressed));
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, galleryHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, fileAttachHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, audioHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, locationHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, emoticonHolder);
						break;

					case 2:
						emoticonButton.setSelected(false);
						cameraButton.setSelected(false);
						galleryButton.setSelected(true);
						fileAttachButton.setSelected(false);
						audioButton.setSelected(false);
						locationButton.setSelected(false);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, cameraHolder);
						galleryHolder.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bar_pressed));
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, fileAttachHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, audioHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, locationHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, emoticonHolder);
						break;

					case 3:
						emoticonButton.setSelected(false);
						cameraButton.setSelected(false);
						galleryButton.setSelected(false);
						fileAttachButton.setSelected(true);
						audioButton.setSelected(false);
						locationButton.setSelected(false);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, cameraHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, galleryHolder);
						fileAttachHolder.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bar_pressed));
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, audioHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, locationHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, emoticonHolder);
						break;

					case 4:
						emoticonButton.setSelected(false);
						cameraButton.setSelected(false);
						galleryButton.setSelected(false);
						fileAttachButton.setSelected(false);
						audioButton.setSelected(true);
						locationButton.setSelected(false);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, cameraHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, galleryHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, fileAttachHolder);
						audioHolder.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bar_pressed));
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, locationHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, emoticonHolder);
						break;

					case 5:
						emoticonButton.setSelected(false);
						cameraButton.setSelected(false);
						galleryButton.setSelected(false);
						fileAttachButton.setSelected(false);
						audioButton.setSelected(false);
						locationButton.setSelected(true);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, emoticonHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, cameraHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, galleryHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, fileAttachHolder);
						UiUtils.applyBackgroundColor(SendMessageActivity.this, R.color.referral_link_text_color, audioHolder);

						locationHolder.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_bar_pressed));
						break;
				}
			}
		});
	}
	
	/**
	 * Pager pages for one-to-one chats: 0 emoticons, 1 camera, 2 gallery, 3 file import, 4 sound
	 * recorder, 5 map. It records the fragment in front so send and back can clear a gallery
	 * selection. The gallery page gets the pager's measured height for both of its arguments.
	 */
	public final class OptionsPagerAdapter extends FragmentPagerAdapter {
		private Fragment currentFragment;
		public OptionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					Log.d("SendMessageActivity", "Initializing EmoticonsFragment");
					return new EmoticonsFragment();

				case 1:
					Log.d("SendMessageActivity", "Initializing ImageCaptureFragment");
					return new ImageCaptureFragment();

				case 2:
					Log.d("SendMessageActivity", "Initializing ImageGalleryFragment");
					return ImageGalleryFragment.newInstance(optionsPager.getMeasuredHeight(), optionsPager.getMeasuredHeight());

				case 3:
					Log.d("SendMessageActivity", "Initializing ImportFileFragment");
					return new ImportFileFragment();

				case 4:
					Log.d("SendMessageActivity", "Initializing SoundRecorderFragment");
					return new SoundRecorderFragment();

				case 5:
					Log.d("SendMessageActivity", "Initializing GoogleMapFragment");
					return new GoogleMapFragment();
			}

			Log.d("SendMessageActivity", "Invalid fragment");
			return new EmoticonsFragment();
		}

		@Override
		public int getCount() {
			// Six pages when isGroup is false, one otherwise. setupOptionsPager uses this adapter
			// only for one-to-one chats.
			if(!isGroup)
			return 6;
			else
				return 1;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		/**
		 * Records the fragment in front so getCurrentFragment can return it.
		 */
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			if (currentFragment != object) {
				currentFragment = (Fragment) object;
			}
			super.setPrimaryItem(container, position, object);
		}

		public Fragment getCurrentFragment() {
			return currentFragment;
		}
	}

	/**
	 * The same six pages as OptionsPagerAdapter, used for group chats, with a fixed count of six.
	 */
	public final class GroupOptionsPagerAdapter extends FragmentPagerAdapter {
		private Fragment currentFragment;

		public GroupOptionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
				case 0:
					Log.d("SendMessageActivity", "Initializing EmoticonsFragment");
					return new EmoticonsFragment();

				case 1:
					Log.d("SendMessageActivity", "Initializing ImageCaptureFragment");
					return new ImageCaptureFragment();

				case 2:
					Log.d("SendMessageActivity", "Initializing ImageGalleryFragment");
					return ImageGalleryFragment.newInstance(optionsPager.getMeasuredHeight(), optionsPager.getMeasuredHeight());

				case 3:
					Log.d("SendMessageActivity", "Initializing ImportFileFragment");
					return new ImportFileFragment();

				case 4:
					Log.d("SendMessageActivity", "Initializing SoundRecorderFragment");
					return new SoundRecorderFragment();

				case 5:
					Log.d("SendMessageActivity", "Initializing SoundRecorderFragment");
					return new GoogleMapFragment();
			}

			Log.d("SendMessageActivity", "Invalid fragment");
			return new EmoticonsFragment();
		}

		@Override
		public int getCount() {
			return 6;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			if (currentFragment != object) {
				currentFragment = (Fragment) object;
			}
			super.setPrimaryItem(container, position, object);
		}

		public Fragment getCurrentFragment() {
			return currentFragment;
		}
	}
	
	/**
	 * Fills contactNames for every member, with the name or else the number, and shows the member
	 * count, e.g. "2 participants". When the group has no members the input is hidden.
	 * groupMembers must be set before the call.
	 */
	private void updateParticipantsHeader() {
		String participantsString = "";
		for (int i = 0; i < groupMembers.length; ++i) {
			String contactName = ContactPhotoLoader.getContactName(this, groupMembers[i]);
			String appendSymbol = "";
			if (i < groupMembers.length - 1) {
				appendSymbol = ", ";
			}
			if (contactName != null && !contactName.equals("")) {
				participantsString += contactName + appendSymbol;
				contactNames.put(groupMembers[i], contactName);
			} else {
				participantsString += groupMembers[i] + appendSymbol;
				contactNames.put(groupMembers[i], groupMembers[i]);
			}
		}
		statusView.setText(groupMembers.length + " participants");

		if (groupMembers.length < 1) {
			messageInput.setVisibility(View.GONE);
		} else {
			messageInput.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Copies the chat from the intent into the static fields, builds the screen, registers the
	 * event receiver and sends the initial status requests. messageStore, inputMethodManager,
	 * contactNames and emoticonToggleButton are set before setupViews and setupOptionsPager, which
	 * read them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without mounted external storage the screen closes before setContentView.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, "Sorry, your device external storage is not writable. If you are connected with Computer using file transfer mode, please disconnect and try again.", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		
		setContentView(R.layout.ims_message);
		
		// Found before setupViews, which hides it for groups. Tapping it only hides the attachment
		// pager.
		emoticonToggleButton = (ImageButton) findViewById(R.id.button_emoticon_1);
		emoticonToggleButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				System.out.println("emooo");
				optionsPager.setVisibility(View.GONE);
			}
		});
		
		findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		mapTopMargin = AppUtil.dpToPx(this, 5.0f);

		// Keeps the keyboard closed when the screen opens, so the whole message list is visible.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		handler = new Handler();
		messageStore = DataHelper.getInstance(this);
		groupId = this.getIntent().getStringExtra("groupid");
		groupName = this.getIntent().getStringExtra("groupname");
		// A missing or empty group name becomes "Group".
		if (groupName == null || groupName.length() == 0) {
			groupName = "Group";
		}
		contactNumber = this.getIntent().getStringExtra("number");
		contactNumber = messageStore.findMatchingNumber(contactNumber);
		boolean createGroup = this.getIntent().getBooleanExtra("create_group", false);

		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

		popupVerticalOffset = -((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()));

		heXOffset = -((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 190, getResources().getDisplayMetrics()));

		meXOffset = ((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));

		messagePopup = new MessageOptionsPopup(this);
		messagePopup.setOnDismissListener(this);

		contactNames = new HashMap<String, String>();
		// The number is read raw again here. Only the one-to-one branch below passes it through
		// findMatchingNumber, and null leads to the group check.
		contactNumber = this.getIntent().getStringExtra("number");
		if (contactNumber == null) {

			String[] numbers = this.getIntent().getStringArrayExtra("selectednumbers");

			if (numbers != null)  {
				isGroup = true;
				groupMembers = new String[numbers.length];
				Log.d("MobileDialer", "Group members ");
				for (int i = 0; i < numbers.length; ++i) {
					// Each member is converted to its stored number form before use.
					groupMembers[i] = messageStore.findMatchingNumber(numbers[i]);

					Log.d("MobileDialer", "numbers[i]" + groupMembers[i]);
				}
				findViewById(R.id.scroll_view).setVisibility(View.VISIBLE);
			}
		} else {
			isGroup = false;
			contactNumber = messageStore.findMatchingNumber(contactNumber);
			Log.e("Number", "Number"+messageStore.findMatchingNumber(contactNumber));
		}
		setupViews();
		
		setupOptionsPager();

		if (getIntent().hasExtra("compose")) {
			String message = getIntent().getStringExtra("compose");
			messageInput.setText(message);
		}
		
		// Registered once here. onNewIntent reuses the same registration and onDestroy removes it.
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("com.elvalio.itelmobiledialer.messageintent"));
		
		// Sends a changestatus request on the same action this screen listens to. The receiver
		// here ignores it, since it carries none of the keys the receiver checks.
		Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intent.setPackage(getPackageName());
		intent.putExtra("changestatus", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
		// The header info starts from the dialer's current balance text and registration flag
		// instead of waiting for broadcasts.
		showStatusText(ITelMobileDialerGUI.balanceText);
		showRegistrationState(SIPProvider.registered);
		
		avatarSize = AppUtil.dpToPx(this, 30);

		// Group creation is posted 100 ms later instead of sent at once. The group_created reply
		// then fills groupId and enables the input.
		if (createGroup) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendCreateGroupIntent(SendMessageActivity.this, groupMembers, groupName);
				}
			}, 100);
		}
		updatedImagePaths = new HashSet<String>();
		timeFormat = new SimpleDateFormat("hh:mm aa");
		
		// Chats with no number and no group, or with a number containing any non-digit, such as
		// "+15", become read-only.
		if ((contactNumber == null && !isGroup) || (contactNumber != null && !contactNumber.matches("[0-9]+"))) {
			hideChatOptions();
		}
		
		SharedPreferences settings = getSharedPreferences("MobileDialer", 0);
		username = settings.getString("username", "");
		Log.e("subscribed_num","subscribed_num"+username);
	}

	/**
	 * Asks the dialer side to create a group from the member numbers joined by AppUtil.joinNumbers
	 * and the group name.
	 */
	static void sendCreateGroupIntent(SendMessageActivity activity, String[] numbers, String groupname) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		String[] parameterArray = new String[] {AppUtil.joinNumbers(numbers), groupname};
		intent.putExtra("creategroup", parameterArray);
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	/**
	 * Repeats onCreate's intent parsing and view setup for a chat delivered to this existing
	 * screen, then restarts loader 0 for the new chat. It does not register the receiver again and
	 * does not apply the read-only check.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The chat set below is this screen's own from now on, so onResume keeps it.
		ownChatSaved = false;
		
		groupId = intent.getStringExtra("groupid");
		groupName = intent.getStringExtra("groupname");
		if (groupName == null || groupName.length() == 0) {
			groupName = "Group";
		}
		contactNumber = intent.getStringExtra("number");
		contactNumber = messageStore.findMatchingNumber(contactNumber);
		boolean createGroup = intent.getBooleanExtra("create_group", false);

		contactNames = new HashMap<String, String>();
		contactNumber = intent.getStringExtra("number");
		if (contactNumber == null) {

			String[] numbers = intent.getStringArrayExtra("selectednumbers");

			if (numbers != null)  {
				isGroup = true;
				groupMembers = new String[numbers.length];
				Log.d("MobileDialer", "Group members ");
				for (int i = 0; i < numbers.length; ++i) {
					groupMembers[i] = messageStore.findMatchingNumber(numbers[i]);
					Log.d("MobileDialer", "number[i]" + groupMembers[i]);
				}
			}
		} else {
			isGroup = false;
			contactNumber = messageStore.findMatchingNumber(contactNumber);
		}
		
		setupViews();
		
		setupOptionsPager();
		
		if (intent.hasExtra("compose")) {
			String message = intent.getStringExtra("compose");
			messageInput.setText(message);
		}
		
		Intent intentL = new Intent("com.elvalio.itelmobiledialer.messageintent");
		intentL.setPackage(getPackageName());
		intentL.putExtra("changestatus", true);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intentL);
		
		showStatusText(ITelMobileDialerGUI.balanceText);
		showRegistrationState(SIPProvider.registered);
		
		avatarSize = AppUtil.dpToPx(this, 30);

		if (createGroup) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendCreateGroupIntent(SendMessageActivity.this, groupMembers, groupName);
				}
			}, 100);
		}
		
		getSupportLoaderManager().restartLoader(0, null, this);
		updatedImagePaths = new HashSet<String>();
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		
		// Clears the static number so that code reading it after this screen closes does not see
		// the old chat, unless another chat is showing by now.
		if (!activityResumed) {
			contactNumber = "";
		}
		super.onDestroy();
		// A screen closed at once for want of storage made no fetcher.
		if (imageFetcher != null) {
			imageFetcher.closeCache();
		}
	}
	
	/**
	 * Saves this screen's chat so that onResume can restore it if another chat took the shared
	 * fields, then flushes the image cache.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		activityResumed = false;
		ownNumber = contactNumber;
		ownGroupId = groupId;
		ownIsGroup = isGroup;
		ownChatSaved = true;
        // Resuming the fetcher before flushing means a screen paused during a fling does not keep
        // its fetcher paused.
        imageFetcher.setPauseWork(false);
        imageFetcher.setPauseWork(false);
        imageFetcher.flushCache();
	}
	
	/**
	 * Opening the system menu toggles the group menu panel.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		if(optionsLayout.getVisibility() == View.GONE){
			optionsLayout.setVisibility(View.VISIBLE);
		} else 
			optionsLayout.setVisibility(View.GONE);
	
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onResume() {
		activityResumed = true;
		// Another chat opened from this one may have taken the shared fields meanwhile.
		if (ownChatSaved) {
			contactNumber = ownNumber;
			groupId = ownGroupId;
			isGroup = ownIsGroup;
		}
		super.onResume();
		
		// The attachment menu row is hidden and image loading resumes each time the screen
		// returns.
		showOptionsLayout.setVisibility(View.GONE);
		imageFetcher.setPauseWork(false);
	}

	/**
	 * Marks in AppState that the user left the app.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		AppState.userLeftApp = true;
	}
	
	/**
	 * Sends the rename for the current groupId, then changes the stored name and header at once,
	 * without waiting for a reply.
	 */
	static void changeGroupName(SendMessageActivity activity, String name) {
		activity.sendDialerIntent("changegroupname", groupId, name);
		activity.groupName = name;
		activity.contactNameView.setText(name);
	}

	class CancelChangeNameListener implements View.OnClickListener {
        private final ChangeGroupNameDialog changeGroupNameDialog;

        CancelChangeNameListener(ChangeGroupNameDialog changeGroupNameDialog) {
            this.changeGroupNameDialog = changeGroupNameDialog;
        }

        @Override
		public void onClick(View view) {
            changeGroupNameDialog.dismiss();
        }
    }

	/**
	 * Called when the message options popup closes.
	 */
	@Override
	public void onDismiss() {
		if(pickSingleBuddy){
			pickSingleBuddy = false;
			Intent intent = new Intent(this, IMSPeopleSelectionActivity.class);
			intent.putExtra("SELECT_SINGLE_BUDDY", true);
			startActivityForResult(intent, 105);
		}	
	}	
 	
	/**
	 * Handles each picker and capture this screen starts, by request code: 1001 add people, 1002
	 * remove people, 100 contact pick, 105 single contact, 101 photo capture, 102 file pick, 103
	 * video capture, 104 image pick. Afterwards any result with data is checked for a "Return
	 * Action" from the number-choice dialog.
	 */
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> numbers = data.getStringArrayListExtra("selectednumbers");
				String groupName = data.getStringExtra("groupname");
				// In a group the picked numbers are added. In a one-to-one chat this screen closes
				// and a new one starts with the picks plus the current contact and create_group
				// set, which creates the group.
				if (isGroup) {
					sendDialerIntent("addgroupmember", groupId, AppUtil.joinNumbers(numbers.toArray(new String[numbers.size()])));
				} else {
					finish();
					numbers.add(contactNumber);
					Log.d("MobileDialer", "Selected numbers " + numbers);
					Intent intent = new Intent(this, SendMessageActivity.class);
					intent.putExtra("selectednumbers", numbers.toArray(new String[numbers.size()]));
					intent.putExtra("groupname", groupName);
					intent.putExtra("create_group", true);
					startActivity(intent);
				}
			}
		} else if (requestCode == 1002) {
			if (resultCode == RESULT_OK) {
				ArrayList<String> numbers = data.getStringArrayListExtra("selectednumbers");
				sendDialerIntent("removegroupmember", groupId, AppUtil.joinNumbers(numbers.toArray(new String[numbers.size()])));
			}
		} else if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				ContactsSelectionUtil contactsUtil = ContactsSelectionUtil.getInstance();
				ArrayList<String> listOfNumber = contactsUtil.getNumbers(this, data.getData());
				// Sizes 0 and 1 count as no number. With exactly two entries, index 1 is used with
				// every non-digit removed, e.g. "+1 (555) 12" becomes "155512". Larger lists go to
				// a dialog that returns through "Return Action".
				int showSingleContact = listOfNumber.size();
				if (showSingleContact < 2) {
					Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
					
				} else if (showSingleContact == 2) {
					Intent intent = new Intent(this, SendMessageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					intent.putExtra("number", listOfNumber.get(1).replaceAll("\\D", ""));
					intent.putExtra("compose", copiedMessage);
					startActivity(intent);
					
				} else {
					Bundle bundle = new Bundle();
					bundle.putSerializable("PhoneList", listOfNumber);
					Intent newIntent = new Intent(this, ConfirmDialogue.class);
					newIntent.putExtra("Action", "PickFromMultipleContactsForText");
					newIntent.putExtra("ListOfNumbers", bundle);
					startActivityForResult(newIntent, 0);
				}
			} else if (resultCode == RESULT_CANCELED){
				Toast.makeText(this, R.string.no_contacts_selected, Toast.LENGTH_SHORT).show();
			}
		}  else if (requestCode == 105) {
			// The chosen contact opens in a chat screen whose input starts with the long-pressed
			// text.
			if (resultCode == RESULT_OK && data.getExtras()!=null && data.getExtras().containsKey("selectednumber")) {
				String selectedNumber = data.getStringExtra("selectednumber");
				Intent intent = new Intent(this, SendMessageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("number", selectedNumber);
				intent.putExtra("compose", copiedMessage);
				startActivity(intent);
			} else if (resultCode == RESULT_CANCELED){
				Toast.makeText(this, R.string.no_contacts_selected, Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 101) {
			if (resultCode == RESULT_OK) {
				if (capturedFilePath != null) {
					scanMediaFile(capturedFilePath);
					Log.e("MobileDialer", "On activity result ok for image capture");
					Log.e("MobileDialer", "Current photo path : " + capturedFilePath);
					sendFileMessage(capturedFilePath);
				} else {
					Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), R.string.image_capture_cancelled, Toast.LENGTH_SHORT).show();
				// A cancelled capture deletes the file prepared for it.
				if (capturedFilePath != null) {
					try {
						File file = new File(capturedFilePath);
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.d("MobileDialer", "Image capture canceled");
			}
		} else if (requestCode == 102) {
			if (resultCode == RESULT_OK) {
				Uri fileUri = data.getData();
				Log.d("MobileDialer", "Uri " + fileUri);
				String selectedFilePath = FilePathUtil.getPath(SendMessageActivity.this, fileUri, FilePathUtil.getDocumentType(SendMessageActivity.this, fileUri));
				if (!TextUtils.isEmpty(selectedFilePath)) {
					sendFileMessage(selectedFilePath);
				} else {
					Toast.makeText(this, R.string.invalid_file_can_not_send, Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, R.string.file_selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == 103) {
			if (resultCode == RESULT_OK) {
				Log.d("MobileDialer", "On activity result ok for Video capture");
				Uri videoUri = data.getData();
				Cursor cursor = null;
				try {
				    String[] projection = { MediaStore.Images.Media.DATA };
				    // The returned URI is turned into a file path through its DATA column before
				    // sending.
				    cursor = getContentResolver().query(videoUri, projection, null, null, null);
				    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				    cursor.moveToFirst();
				    capturedFilePath = cursor.getString(column_index);
				} finally {
				    if (cursor != null) {
				        cursor.close();
				    }
				}
				Log.d("MobileDialer", "Current video path " + capturedFilePath);
				sendFileMessage(capturedFilePath);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(getApplicationContext(), R.string.video_capture_cancelled, Toast.LENGTH_SHORT).show();
				if (capturedFilePath != null) {
					try {
						File file = new File(capturedFilePath);
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				Log.d("MobileDialer", "Video capture canceled");
			}
		}
		else if(requestCode == 104){
			if(resultCode == RESULT_OK){
				Uri fileUri = data.getData();
				Log.d("MobileDialer", "Uri " + fileUri);
				String selectedFilePath = FilePathUtil.getPath(SendMessageActivity.this, fileUri, FilePathUtil.getDocumentType(SendMessageActivity.this, fileUri));
				if (!TextUtils.isEmpty(selectedFilePath)) {
					sendFileMessage(selectedFilePath);
				} else {
					Toast.makeText(this, R.string.invalid_file_can_not_send, Toast.LENGTH_SHORT).show();
				}
			}
			else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, R.string.image_selection_cancelled, Toast.LENGTH_SHORT).show();
			}
		}

		// Runs for every request code, including 0, which the number-choice dialog uses.
		if (data == null) return;
		if (data.hasExtra("Return Action")) {
			String action = data.getStringExtra("Return Action");
			if (action.equals("PickFromMultipleContactsForText")){
				String numberPicked = data.getStringExtra("NumberPicked");
				Intent newIntent = new Intent(this, SendMessageActivity.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				newIntent.putExtra("number", numberPicked.replaceAll("\\D", ""));
				newIntent.putExtra("compose", copiedMessage);
				startActivity(newIntent);
			}
		}
	}

	/**
	 * Back closes one layer at a time. First the attachment pager closes, dropping its pending
	 * selection and the one-to-one gallery page's checks. Next the attachment menu row closes, and
	 * only then the screen itself.
	 */
	@Override
	public void onBackPressed() {
		if (optionsPager.getVisibility() == View.VISIBLE) {
			resetOptionTabs();
			if (pendingFilePaths != null) pendingFilePaths.clear();
			if(!isGroup){
				if(optionsAdapter.getCurrentFragment() != null && optionsAdapter.getCurrentFragment() instanceof ImageGalleryFragment)
					((ImageGalleryFragment)optionsAdapter.getCurrentFragment()).clearSelection();
			}
		} else if (showOptionsLayout.getVisibility() == View.VISIBLE) {
			showOptionsLayout.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Posted through handler, so the view is updated on the UI thread even when the caller runs on
	 * another thread.
	 */
	public void showStatusText(final String status) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				TextView textView = (TextView) findViewById(R.id.info);
				textView.setText(status);
			}
		});
	}
	
	public void showRegistrationState(final boolean isOnline) {
		final int state = isOnline ? R.drawable.active : R.drawable.inactive;
		handler.post(new Runnable() {
			@Override
			public void run() {
				ImageView imageView = (ImageView) findViewById(R.id.registration_status);
				imageView.setBackgroundResource(state);
			}
		});
	}
	
	/**
	 * Shows again the menu and input bar that hideChatOptions removed, and refreshes the group
	 * name after this user joins.
	 */
	static void showGroupAfterJoin(SendMessageActivity context){
		context.menuButton.setVisibility(View.VISIBLE);
		context.findViewById(R.id.message_sending_layout).setVisibility(View.VISIBLE);
		context.contactNameView.setText(context.messageStore.getGroupName(groupId));
	}

	/**
	 * Shows the member dialog under the tag "dialog", removing any earlier one first. The
	 * transaction goes on the back stack so back closes it. The dialog receives the numbers, the
	 * group name and the static groupId.
	 */
	static void openPeopleSelection(SendMessageActivity context, String[] numbers) {
		FragmentManager fm = context.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment prev = context.getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);
		String initialName = context.groupName;
		String groupId = SendMessageActivity.groupId;
		GroupMembersDialog dialogFrag = new GroupMembersDialog();
		Bundle args = new Bundle();
		args.putStringArray("numbersArray", numbers);
		args.putString("groupname", initialName);
		args.putString("groupid", groupId);
		dialogFrag.setArguments(args);

		dialogFrag.show(ft, "dialog");
	}

	/**
	 * Sends a single string command, unlike sendDialerIntent, which sends a two-element array.
	 */
	static void broadcastToDialer (SendMessageActivity context, String intentKey, String intentValue) {
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		intent.setPackage(context.getPackageName());
		intent.putExtra(intentKey, intentValue);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	static void toggleOptionsLayout(SendMessageActivity activityContext) {
		if(activityContext.optionsLayout.getVisibility() == View.GONE){
			activityContext.optionsLayout.setVisibility(View.VISIBLE);
		} else 
			activityContext.optionsLayout.setVisibility(View.GONE);
	}

	/**
	 * Sends typed text, then any pending gallery files. Text is sent only when registered and not
	 * blank, to the contact or, when groupId is set, to the group. Text shaped like a file message
	 * also becomes a pending path: the prefix is 12 characters and the suffix 8, so
	 * "sendFILE:{{{/a.jpg:::::}}}" gives "/a.jpg".
	 */
	static void sendMessageInput(SendMessageActivity activityContext) {
		String outgoingMessage = activityContext.messageInput.getText().toString();
		if (SIPProvider.registered) {
			if (activityContext.messageInput.getText().toString().trim().length() > 0) {
				messageJustSent = true;
				if (groupId == null) {
					activityContext.sendDialerIntent("outgoingmessage", activityContext.messageStore.findMatchingNumber(contactNumber), outgoingMessage);
					if(outgoingMessage.startsWith("sendFILE:{{{") && outgoingMessage.endsWith("}}}"))
					{
						String filePath = outgoingMessage.substring("sendFILE:{{{".length(), outgoingMessage.length()-3-5);
						activityContext.pendingFilePaths = new ArrayList<String>();
						activityContext.pendingFilePaths.add(filePath);
					} 
				} else {
					activityContext.sendDialerIntent("outgoinggroupmessage", groupId, outgoingMessage);
				}
				if(outgoingMessage.startsWith("sendFILE:{{{") && outgoingMessage.endsWith("}}}"))
				{
					String filePath = outgoingMessage.substring("sendFILE:{{{".length(), outgoingMessage.length()-3-5);
					activityContext.pendingFilePaths = new ArrayList<String>();
					activityContext.pendingFilePaths.add(filePath);
				}
				activityContext.messageInput.setText("");
			}
		} else {
			Toast.makeText(activityContext, R.string.dialer_not_registered, Toast.LENGTH_SHORT).show();
		}

		// Runs even when not registered, and sendFileMessage then shows its toast for each file.
		// Afterwards the pending list and the gallery page's checks are cleared.
		if (!isGroup) {
			if(activityContext.pendingFilePaths != null) {
				for (String filePath : activityContext.pendingFilePaths) {
					activityContext.sendFileMessage(filePath);
				}
				activityContext.pendingFilePaths.clear();
				if(activityContext.optionsAdapter.getCurrentFragment() != null && activityContext.optionsAdapter.getCurrentFragment() instanceof ImageGalleryFragment)
					((ImageGalleryFragment)activityContext.optionsAdapter.getCurrentFragment()).clearSelection();
			}
		} else {
			if(activityContext.pendingFilePaths != null) {
				for (String filePath : activityContext.pendingFilePaths) {
					activityContext.sendFileMessage(filePath);
				}
				activityContext.pendingFilePaths.clear();
				if(activityContext.groupOptionsAdapter.getCurrentFragment() != null && activityContext.groupOptionsAdapter.getCurrentFragment() instanceof ImageGalleryFragment)
					((ImageGalleryFragment) activityContext.groupOptionsAdapter.getCurrentFragment()).clearSelection();
			}
		}
	}

	/**
	 * One player shared by all audio bubbles. currentAudio is the bubble it last started, so
	 * starting another first saves that bubble's position and stops it.
	 */
	final class AudioPlayer extends MediaPlayer {
		AudioMessage currentAudio = null;
				
		public AudioPlayer() {
			this.setScreenOnWhilePlaying(true);
			this.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		
		public void playAudio(final AudioMessage audio) {
			try {
				if (this.isPlaying()) {
					// stop whatever is currently playing before switching
					AudioMessage playing = currentAudio;
					playing.position = this.getCurrentPosition();
					playing.showPosition(playing.position);
					this.pause();
					this.reset();
					playing.playing = false;
					playing.stop();
					audioTimer.cancel();
				}
				
				currentAudio = audio;
				
				// setDataSource needs an idle player. Each stop path shown here calls reset before
				// the next play.
				this.setDataSource(audio.path);
				
				this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// At the end the player resets, the bubble rewinds to 0 and its label
						// shows the full length again.
						reset();
						audio.position = 0;
						audio.showPosition(0);
						audio.stop();
						audio.showPosition(audio.durationMs);
					}
				});
				audioPlayer.prepare();
				// intValueExact throws ArithmeticException for a position beyond int range. That
				// is caught below, and playback then does not start.
				int startPoint = new BigDecimal(audio.position).intValueExact();
				audioPlayer.seekTo(startPoint);
				audioPlayer.start();
				if (audioTimer != null) audioTimer.cancel();
				// Counts down the remaining length, e.g. a 90,000 ms clip resumed at 30,000 ms
				// gets 60 s of one-second ticks that update the label.
				audioTimer =  new CountDownTimer(audio.durationMs - startPoint, 1000) {
					@Override
					public void onTick(long arg0) {
						audio.position = getCurrentPosition();
						audio.showPosition(audio.position);
					}

					@Override
					public void onFinish() {
					}
				}.start();
				audio.play();
				
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ArithmeticException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Capture callback: adds the photo to the gallery index and sends it; a null path shows an
	 * error toast.
	 */
	@Override
	public void onImageCaptured(String s) {
		System.out.println("Bryn58 full image path = " + s);
		if (s != null) {
			scanMediaFile(s);
			Log.d("MobileDialer", "On activity result ok for image capture");
			Log.d("MobileDialer", "Current photo path : " + s);

			sendFileMessage(s);
		} else {
			Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Keeps the gallery selection for the next send tap instead of sending it now. The list is
	 * stored as given.
	 */
	@Override
	public void onGalleryImagesSelected(ArrayList arrayList) {
		Log.i("MessageFragment", "GalaryImages: " + arrayList);
		pendingFilePaths = arrayList;
	}

	/**
	 * Hides the keyboard, then opens the pager at the page of the tapped tab: emoticon 0, camera
	 * 1, audio 4, location 5. Any other id only hides the keyboard.
	 */
	public void onClick(View view) {

		inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

		int id = view.getId();
		if (id == R.id.button_emoticon) {
			optionsPager.setVisibility(View.VISIBLE);
			optionsPager.setCurrentItem(0);
			emoticonButton.setSelected(true);
			cameraButton.setSelected(false);
			galleryButton.setSelected(false);
			fileAttachButton.setSelected(false);
			audioButton.setSelected(false);
			locationButton.setSelected(false);

		} else if (id == R.id.button_camera) {
			optionsPager.setVisibility(View.VISIBLE);
			optionsPager.setCurrentItem(1);
			emoticonButton.setSelected(false);
			cameraButton.setSelected(true);
			galleryButton.setSelected(false);
			fileAttachButton.setSelected(false);
			audioButton.setSelected(false);
			locationButton.setSelected(false);

		} else if (id == R.id.button_audio) {
			optionsPager.setVisibility(View.VISIBLE);
			optionsPager.setCurrentItem(4);
			emoticonButton.setSelected(false);
			cameraButton.setSelected(false);
			galleryButton.setSelected(false);
			fileAttachButton.setSelected(false);
			audioButton.setSelected(true);
			locationButton.setSelected(false);

		} else if (id == R.id.button_location) {
			optionsPager.setVisibility(View.VISIBLE);
			optionsPager.setCurrentItem(5);
			emoticonButton.setSelected(false);
			cameraButton.setSelected(false);
			galleryButton.setSelected(false);
			fileAttachButton.setSelected(false);
			audioButton.setSelected(false);
			locationButton.setSelected(true);
		}
	}
	
	/** Opens the attachment pager at a page, for the buttons that have their own listeners. */
	void showOptionsPage(int page) {
		inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		optionsPager.setVisibility(View.VISIBLE);
		optionsPager.setCurrentItem(page);
	}

	/**
	 * Recorder callback; a null path sends nothing.
	 */
	@Override
	public void onAudioRecorded(String path) {
		if(path!=null){
			Log.d("MobileDialer", "Audio file path " + path);
			sendFileMessage(path);}
	}
	
	@Override
	public void onVideoCaptured(String path) {
		System.out.println("Bryn58 full video path = " + path);
		if (path != null) sendFileMessage(path);
	}

	/**
	 * Routes a page's result by code. 0 appends emoticon text and moves the cursor to the end. 1,
	 * 3, 4, 6 and 8 send resultData as a file path, 2, 5 and 7 send it as text, and any other code
	 * is ignored.
	 */
	@Override
	public void onOptionResult(int resultCode, String resultData) {

		switch (resultCode) {
			case 0:
				messageInput.setText(EmoticonUtils.getSmiledText(this, messageInput.getText() + resultData));
				messageInput.setSelection(messageInput.length());
				break;
			case 4:
				Log.i("HttpFileTransfer", "IMAGE & VIDEO Capture: " + resultData);
				sendFileMessage(resultData);
				break;
			case 1:
				Log.i("SendMessageActivity", "Gallary: " +resultData);
				sendFileMessage(resultData);
				break;
			case 8:
				Log.i("SendMessageActivity", "TYPE_GOOGLE_DRIVE_FILE: " +resultData);
				sendFileMessage(resultData);
				break;
			case 6:
				Log.i("SendMessageActivity", "TYPE_FILE_PATH: " +resultData);
				sendFileMessage(resultData);
				break;
			case 3:
				Log.i("SendMessageActivity", "Audio: " +resultData);
				sendFileMessage(resultData);
				break;
			case 2:
				Log.d("SendMessageActivity", "Loaction: " + resultData);
				sendOutgoingText(resultData);
				break;
			case 7:
				Log.d("SendMessageActivity", "TYPE_STICKERS: " + resultData);
				sendOutgoingText(resultData);
				break;
			case 5:
				Log.d("SendMessageActivity", "TYPE_FILE_LINK: " + resultData);
				sendOutgoingText(resultData);
				break;
			default:
				break;
		}
	}

	/**
	 * The id is ignored; each request builds a new message loader bound to this screen.
	 */
	@Override
	public Loader onCreateLoader(int id, Bundle args) {
		return new MessageCursorLoader(this, this);
	}

	/**
	 * Swaps in the new cursor, closing the popup first because its row may move. loadedCount below
	 * 50 sets hasMoreMessages true, which stops paging, and 50 or more sets it false. During
	 * paging, a just-sent message scrolls to the end. Otherwise a new version with a changed count
	 * keeps the position, and a new version with an unchanged count restores it and stops paging.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		Cursor pp = (Cursor) data;
		if (pp == null || pp.isClosed()) return;
		if (messagePopup.isShowing()) messagePopup.dismiss();
	    messageAdapter.swapCursor(pp);
	    if (loadedCount < 50) {
	    	scrollPosition = loadedCount;
	    	hasMoreMessages = true;
	    } else {
	    	scrollPosition = 50;
	    	hasMoreMessages = false;
	    }
	    Log.d("onLoadFinished", "position: " + scrollPosition);
	    if (isLoadingMore) {
	    	if (messageJustSent) {
	    		messageList.post(new ScrollToEndTask(this));
	    		previousCount = pp.getCount();
	    	} else {
	    		if (loaderVersion != lastLoaderVersion && loadedCount != previousCount) {
	    			messageList.post(new KeepPositionTask(this));
	    			previousCount = pp.getCount();
	    		} else if (loaderVersion != lastLoaderVersion && loadedCount == previousCount) {
	    			hasMoreMessages = true;
	    			messageList.post(new RestorePositionTask(this));
	    		} else if (loaderVersion == lastLoaderVersion && loadedCount == lastLoaderVersion){
	    			Log.d("onLoadFinished", "4. No where moving");
	    			hasMoreMessages = true;
				}
	    	}
	    }
	    // Cleared after every load, so only the first load after a send scrolls to the end.
	    messageJustSent = false;
	    lastLoaderVersion = loaderVersion;
	}

	/**
	 * Detaches the old cursor from the adapter.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		messageAdapter.swapCursor(null);
	}
	
	/**
	 * Rename dialog. The listeners and initialName must be set before show, because onCreateView
	 * attaches them only when it builds the view.
	 */
	public static class ChangeGroupNameDialog extends DialogFragment {

		private Button cancelButton;
		private Button okButton;
		private View.OnClickListener okListener;
		private View.OnClickListener cancelListener;
		private EditText nameInput;
		public String initialName;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.ims_send_message_change_groupname_dialog_layout, container, false);

			cancelButton = (Button) view.findViewById(R.id.buttonCancel);
			okButton = (Button) view.findViewById(R.id.buttonOK);
			nameInput = (EditText) view.findViewById(R.id.editTextGroupName);

			nameInput.setText(initialName);

			if (okListener != null) {
				okButton.setOnClickListener(okListener);
			}
			if (cancelListener != null) {
				cancelButton.setOnClickListener(cancelListener);
			}

			return view;
		}

		/**
		 * Returns null before the view exists and "Group" when the text is blank; otherwise the
		 * text as typed, e.g. "  Team " keeps its spaces.
		 */
		public String getEnteredGroupName() {
			if (nameInput != null) {
				if (nameInput.getText().toString().trim().length() > 0) {
					return nameInput.getText().toString();
				} else {
					return "Group";
				}
			}
			return null;
		}

		public void setCancelListener(View.OnClickListener listener) {
			cancelListener = listener;
		}
		
		public void setOkListener(View.OnClickListener listener) {
			okListener = listener;
		}
	}
	
	/**
	 * Binds each stored message row to a recycled row view: date header, bubble side, text or
	 * attachment, delivery status and avatar. Binding row 0 is also what requests older messages.
	 */
	private final class MessageCursorAdapter extends CursorAdapter {

	    /**
	     * Maps a number to its rounded avatar. A null value means no picture was found, so the
	     * placeholder is used without decoding again.
	     */
	    private HashMap<String, RoundedBitmapDrawable> thumbnailCache = new HashMap<String, RoundedBitmapDrawable>();
	    SimpleDateFormat dateFormat = new SimpleDateFormat("dd, MMM yyyy");

	    private Bitmap ownPlaceholder;
	    private Bitmap placeholder;
		/**
		 * Maps a file path to its oriented image size, up to 100 entries, so the bounds and EXIF
		 * data are read once per image.
		 */
		private LruCache<String, ImageSize> imageCache;

	    public MessageCursorAdapter() {
	        super(SendMessageActivity.this, null, false);

	        ownPlaceholder = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image_im);
	        placeholder = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
	        imageCache = new LruCache<String, ImageSize>(100);
	    }

	    /**
	     * Audio files toggle play and pause on their bubble through audioMessages_; audio without
	     * a bubble entry does nothing. Other types open in an outside app through a FileProvider
	     * URI with read permission. An unknown type shows a toast.
	     */
	    static void openAttachment(MessageCursorAdapter messageCursorAdapter, File file) {
	    	String type = determineFileMimeType(file);
			Log.d("Tamsin", "File Name " + file.getAbsolutePath() + " Type " + type);
			if (type != null) {
				if (type.contains("audio")) {
					try {
						String filePath = file.getAbsolutePath();
						Log.i("corin","filePath: " + filePath);
						AudioMessage audio = (AudioMessage) messageCursorAdapter.getActivity().audioMessages_.get(filePath);
						if (audio !=null) {
							if (audio.playing) {
								AudioPlayer audioPlayer = messageCursorAdapter.getActivity().audioPlayer;
								audio.position = audioPlayer.getCurrentPosition();
								audio.showPosition(audio.position);
								audioPlayer.pause();
								audioPlayer.reset();
								audio.playing = false;
								audio.stop();
								messageCursorAdapter.getActivity().audioTimer.cancel();
							} else {
								SendMessageActivity activity = messageCursorAdapter.getActivity();
								if (activity.audioPlayer == null) {
									activity.audioPlayer = activity.new AudioPlayer();
								}
								activity.audioPlayer.playAudio(audio);
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						Log.e("Corin","Exception in opening audio file");
					}

				} else {
					try {
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						Context ctx = messageCursorAdapter.getActivity().getApplicationContext() ;
						String providerAuthority = AppUtil.providerAuthority;
						intent.setDataAndType(FileProvider.getUriForFile(ctx, providerAuthority, file), type);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						messageCursorAdapter.getActivity().startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(messageCursorAdapter.getActivity().getApplicationContext(), R.string.couldnt_open_the_file, Toast.LENGTH_SHORT).show();
					}
				}

			} else {
				Log.d("Tamsin", "Showing alert dialog: can not determine file type");
				Toast.makeText(messageCursorAdapter.getActivity().getApplicationContext(), R.string.can_not_determine_file_type, Toast.LENGTH_SHORT).show();
			}
	    }
	    
	    /**
	     * Maps the file extension to a MIME type, e.g. "/x/clip.mp4" gives "mp4" and then
	     * "video/mp4". Returns null when the extension is unknown or missing.
	     */
	    private static String determineFileMimeType(File file) {
	    	try {
				String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.toURI().toURL().toString());
				return MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
				Log.e("MobileDialer", "Eexeption in determineFileMimeType");
			}
			return null;
		}	    
	    
	    /**
	     * Sets the incoming avatar from the cache unless forced. A miss or a forced load decodes
	     * the profile picture at avatarSize and caches a rounded copy. The corner radius is the
	     * larger side / 2.5, e.g. 90 px gives 36.
	     */
	    private void loadImageThumbnail(String number, final ViewHolder viewHolder, Context context, boolean forced) {
	    	if (thumbnailCache.containsKey(number) && !forced) {
	    		RoundedBitmapDrawable imageDrawable = thumbnailCache.get(number);
	    		if (imageDrawable != null) {
	    			viewHolder.contactImageHe.setImageDrawable(imageDrawable);
	    		} else {
	    			viewHolder.contactImageHe.setImageBitmap(placeholder);
	    		}
	    	} else {
				Bitmap bitmap = ProfilePictureHelper.getProfileImageBitmap(avatarSize, avatarSize, context, number);
				if (bitmap == null) {
					thumbnailCache.put(number, null);
					viewHolder.contactImageHe.setImageBitmap(placeholder);
				} else {
					Log.d("MobileDialer", "bitmap he width " + bitmap.getWidth() + " height " + bitmap.getHeight());
					RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
					imageDrawable.setCornerRadius(Math.max(bitmap.getWidth(), bitmap.getHeight()) / 2.5f);
					thumbnailCache.put(number, imageDrawable);
					viewHolder.contactImageHe.setImageDrawable(imageDrawable);
				}
	    	}
	    } 
		
		/**
		 * Replaces the container's children with a caption and an image sized to the bubble. The
		 * image fills maxBubbleWidth, capped at half the screen height. With 630 px bubbles on a
		 * 1920 px screen, 4000 × 3000 gives 630 × 473 and 1000 × 4000 gives 240 × 960. Glide loads
		 * at 0.4 of that size when either ratio is under 1, else at full size.
		 */
		private void setImageThumbnail(RelativeLayout parentContainer, String filePath, boolean fileExists) {
			Log.i("Elowen", "setImageThumbnail ++");
			parentContainer.setVisibility(View.VISIBLE);
			
			TextView textCaption = new TextView(SendMessageActivity.this);
			textCaption.setTextColor(getResources().getColor(R.color.black));
			textCaption.setId(generateViewId());
			textCaption.setAutoLinkMask(Linkify.ALL);
			
			RecyclingImageView messageThumbnail = new RecyclingImageView(SendMessageActivity.this);
			RelativeLayout.LayoutParams layoutParams;

			float scale;
			if (fileExists) {
				ImageSize imageSize = imageCache.get(filePath);
				if (imageSize == null) {

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					
				    // With inJustDecodeBounds only the dimensions are read; no pixels are decoded.
				    BitmapFactory.decodeFile(filePath, options);
					int imageWidth = options.outWidth;
					int imageHeight = options.outHeight;
					imageSize = new ImageSize();
				    
					int orientation;
					try {
						ExifInterface ei = new ExifInterface(filePath);
						int attribute = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
						if (attribute == ExifInterface.ORIENTATION_ROTATE_90) {
							orientation = 90;
						} else if (attribute == ExifInterface.ORIENTATION_ROTATE_180) {
							orientation = 180;
						} else if (attribute == ExifInterface.ORIENTATION_ROTATE_270) {
							orientation = 270;
						} else {
							orientation = 0;
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						Log.e("ImageResizer", "Exception in reading exif");
						orientation = 0;
					}
					
					// A 90° or 270° EXIF rotation swaps width and height, so a stored 3000 × 4000
					// photo rotated 90° is laid out as 4000 × 3000.
					if (orientation != 90 && orientation != 270) {
						imageSize.width = imageWidth;
						imageSize.height = imageHeight;
					} else { 
						imageSize.width = imageHeight;
						imageSize.height = imageWidth;
					}
					
				    if (imageCache.get(filePath) == null) {
				    	imageCache.put(filePath, imageSize);
				    }
				}
				
				float widthRatio = (float) maxBubbleWidth / imageSize.width;
				int bitmapHeight = (int) Math.ceil(imageSize.height * widthRatio);
				int bitmapWidth = maxBubbleWidth;
				float heightRatio;
				
				// limit the image to half of the screen height
				if (bitmapHeight > screenHeight / 2) {
					bitmapHeight = screenHeight / 2;
					heightRatio = (float) bitmapHeight / imageSize.height;
					bitmapWidth = (int) Math.ceil(imageSize.width * heightRatio);
				} else {
					heightRatio = 1.0f;
				}
				scale = (widthRatio < 1.0f || heightRatio < 1.0f) ? 0.4f : 1.0f;
				layoutParams = new RelativeLayout.LayoutParams(bitmapWidth, bitmapHeight);
				// Align Image Below of File Caption
				layoutParams.addRule(RelativeLayout.BELOW, textCaption.getId());
			} else {
				// A missing file gets a square placeholder tile of thumbnailSize.
				layoutParams = new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize);
				scale = 1.0f;
			}
			messageThumbnail.setLayoutParams(layoutParams);
			messageThumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
			
			// Children are rebuilt on every bind because a recycled row may still hold another
			// message's views.
			parentContainer.removeAllViews();
			
			RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			layoutParams1.leftMargin = 10;
			if (fileCaption.length() > 0) {
				textCaption.setText(fileCaption);
			}
			else {
				textCaption.setVisibility(View.GONE);
			}
			Log.i("Elowen", "adding textview with image");
			parentContainer.addView(textCaption, layoutParams1);
			parentContainer.addView(messageThumbnail);

			if (fileExists) {
				Log.d("MobileDialer", "Size multi " + scale);
				DrawableTypeRequest<String> request = Glide.with(SendMessageActivity.this).load(filePath);
				request.crossFade();
				request.error(R.drawable.file_broken);
				request.sizeMultiplier(scale);
				request.dontAnimate();
				request.into(messageThumbnail);
			} else {
				messageThumbnail.setImageBitmap(placeholderImage);
			}
			Log.i("Elowen", "setImageThumbnail --");
		}

	    /**
	     * Reads the row, takes a file path from it if there is one and decides the date header. It
	     * then fills the incoming, outgoing or system layout, then the attachment area, and last
	     * the avatar.
	     */
	    @Override
	    public void bindView(View v, Context context, Cursor cursor) {
	        final ViewHolder holder = (ViewHolder) v.getTag();
	        if (cursor.getPosition() == 0) {
	        	Log.v("onLoadFinished", "bindview: 0 " + hasMoreMessages);
	        }
	        final String content = cursor.getString(cursor.getColumnIndex("messagecontent"));
	        final String multimediaContent = cursor.getString(cursor.getColumnIndex("multimediacontent"));
	        long messageId = cursor.getLong(cursor.getColumnIndex("_id"));
	        final String number = cursor.getString(cursor.getColumnIndex("number"));
	        final Long dateLong = cursor.getLong(cursor.getColumnIndex("date"));
	        short messageType = cursor.getShort(cursor.getColumnIndex("messagetype"));
	        final int deliveryStatus = cursor.getInt(cursor.getColumnIndex("deliverystatus"));
	        String filePath = null;
			
			// Two file formats: "[file]:path" with its caption in multimediacontent, and
			// sendFILE:{{{path:::::}}} from sendFileMessage, e.g. "sendFILE:{{{/x/y.jpg:::::}}}"
			// gives "/x/y.jpg".
			if (content.startsWith("[file]:")) {
				filePath = content.substring("[file]:".length());
				fileCaption = multimediaContent;
			}
			else if(content.startsWith("sendFILE:{{{"))
			{
				filePath = content.replace("sendFILE:{{{", "").replace("}}}", "").replace(":::::", "");
				// These rows carry no caption, so none is left from an earlier row.
				fileCaption = "";
				Log.d("HttpFileTransfer", "to display in chat window filePath = " + filePath);
			}
			
			try {
				Log.e("SendMessage", "Final file path:" + filePath);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			
			final String finalFilePath = filePath;
			
			int position = cursor.getPosition();
			String presentDate = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
			String previousDate = "";
			// Row 0 has no previous row, so moveToPosition fails and the header shows. The cursor
			// is moved back because the adapter expects it at the bound row.
			if (cursor.moveToPosition(position - 1)) {
				previousDate = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
			}
			cursor.moveToPosition(position);
			
			boolean showHeader;
			// The header shows only when the day text differs from the previous row's, so each
			// day's first message carries it.
			if (!previousDate.equalsIgnoreCase("") && presentDate.equalsIgnoreCase(previousDate)) {
				showHeader = false;
			} else {
				showHeader = true;
			}
			
			if (showHeader) {
				String headerText = dateFormat.format(cursor.getLong(cursor.getColumnIndex("date")));
				Date nowDate = new Date();
				
				if (headerText.equals(dateFormat.format(nowDate))) {
					headerText = getString(R.string.today);
				} else if (headerText.equals(dateFormat.format(new Date(System.currentTimeMillis() - 86400000L)))) {
					headerText = getString(R.string.yesterday);
				}
				
				holder.timeHeader.setVisibility(View.VISIBLE);
				holder.timeHeaderText.setText(headerText);
			} else {
				holder.timeHeader.setVisibility(View.GONE);
			}
			
				// message types: 1 incoming, 0 outgoing, 2 system
				if (messageType == 1) {
					holder.meLayout.setVisibility(View.GONE);
					holder.heLayout.setVisibility(View.VISIBLE);
					holder.systemMessageText.setVisibility(View.GONE);
					
					if (filePath == null) {
						holder.messageHe.setText(EmoticonUtils.getSmiledText(context, content));
						holder.messageHe.setVisibility(View.VISIBLE);
					} else {
						holder.messageHe.setVisibility(View.GONE);
					}
					holder.timeHe.setText(timeFormat.format(new Date(dateLong)));
					
					// A name is looked up once per number and then kept in contactNames.
					String name = contactNames.get(number);
					if (name == null) {
						String contactName = ContactPhotoLoader.getContactName(SendMessageActivity.this, number);
						if (contactName != null && !contactName.equals("")) {
							contactNames.put(number, contactName);
						} else {
							contactNames.put(number, number);
						}
					}
					holder.contactNameHe.setText(contactNames.get(number));
					holder.heLayout.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View view) {
							// The top is clamped to 0 for bubbles partly off the top of the
							// screen. The popup then opens 40 dp higher and 5 dp in from the
							// bubble's left edge.
							heBubbleRect = getScreenRect(holder.heLayout);
							if(heBubbleRect.top < 0)
								heBubbleRect.top = 0;
							messagePopup.showAtLocation(holder.messageHe, Gravity.NO_GRAVITY, heBubbleRect.left+ meXOffset, heBubbleRect.top + popupVerticalOffset);
							// The content is kept in copiedMessage so that a chat opened after the
							// popup can start with it.
							copiedMessage = content;
							longPressNumber = contactNumber;
							longPressDate = dateLong;
							return false;
						}
					});
					holder.multimediaHe.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (finalFilePath != null) {
								File file = new File(finalFilePath);
						        if(file.exists()){
									openAttachment(MessageCursorAdapter.this, file);
						        } else {
			                        Toast.makeText(getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
			                    }
							}
						}
					});
					holder.audioLayoutHe.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (finalFilePath != null) {
								File file = new File(finalFilePath);
						        if(file.exists()){
									openAttachment(MessageCursorAdapter.this, file);
				    	    	} else {
			                        Toast.makeText(getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
			                    }
							}
						}
					});
					
				} else if (messageType == 0) {
					holder.heLayout.setVisibility(View.GONE);
					holder.meLayout.setVisibility(View.VISIBLE);
					holder.systemMessageText.setVisibility(View.GONE);
					
					if (filePath == null) {
						holder.messageMe.setText(EmoticonUtils.getSmiledText(context, content));
						holder.messageMe.setVisibility(View.VISIBLE);
					} else {
						holder.messageMe.setVisibility(View.GONE);
					}
					holder.timeMe.setText(timeFormat.format(new Date(dateLong)));
					
					// Outgoing delivery codes: 404 Failed, 200 Sent, 100 Pending, −1 Sending. Any
					// other code leaves the label text from the row's previous use.
					if( deliveryStatus == 404 )
					{
						holder.deliveryStatus.setText("Failed");
					}else if( deliveryStatus == 200)
					{
						holder.deliveryStatus.setText("Sent");
					}else if( deliveryStatus == 100)
					{
						holder.deliveryStatus.setText("Pending");
					}else if( deliveryStatus == -1)
					{
						holder.deliveryStatus.setText("Sending");
					}
					
					holder.meLayout.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View view) {
							meBubbleRect = getScreenRect(holder.meLayout);
							if(meBubbleRect.top < 0)
								meBubbleRect.top = 0;
							// Outgoing bubbles place the popup 190 dp to the left of their right
							// edge.
							messagePopup.showAtLocation(holder.messageMe, Gravity.NO_GRAVITY, meBubbleRect.right + heXOffset, meBubbleRect.top + popupVerticalOffset);
							copiedMessage = content;
							longPressNumber = contactNumber;
							longPressDate = dateLong;
							return false;
						}
					});
					holder.multimediaMe.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (finalFilePath != null) {
								File file = new File(finalFilePath);
						        if(file.exists()){
									openAttachment(MessageCursorAdapter.this, file);
				    	    	} else {
			                        Toast.makeText(getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
			                    }
							}
						}
					});
					holder.audioLayoutMe.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (finalFilePath != null) {
								File file = new File(finalFilePath);
						        if(file.exists()){
									openAttachment(MessageCursorAdapter.this, file);
				    	    	} else {
			                        Toast.makeText(getApplicationContext(), R.string.file_does_not_exist, Toast.LENGTH_SHORT).show();
			                    }
							}
						}
					});
				} else if (messageType == 2) {
					holder.heLayout.setVisibility(View.GONE);
					holder.meLayout.setVisibility(View.GONE);
					holder.systemMessageText.setVisibility(View.VISIBLE);
					holder.systemMessageText.setText(content);
				}
				// Outgoing files go in the "me" container and all other rows in the "he" one.
				if (filePath != null) {
					RelativeLayout messageContainer;
					
					if (messageType == 0)  {
						messageContainer = holder.multimediaMe;
					} else {
						messageContainer = holder.multimediaHe;
					}
					
					// 1000: file still being uploaded
                    if( deliveryStatus == 1000 ){
                        // During upload a square loading animation replaces the content. The
                        // margin is densityDpi / 160 × 30, e.g. 90 px at 480 dpi, and the side is
                        // maxBubbleWidth / 2 − 2 × margin, e.g. 630 / 2 − 180 = 135 px.
                        messageContainer.setVisibility(View.VISIBLE);
                        int margin = (int) (getResources().getDisplayMetrics().densityDpi / 160f * 30f);
                        int doubleMargin = margin * 2;
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(maxBubbleWidth / 2 - doubleMargin, maxBubbleWidth / 2 - doubleMargin);
                        layoutParams.setMargins(margin, margin, margin, margin);
                        RecyclingImageView thumbnailImageView = new RecyclingImageView(SendMessageActivity.this);
                        thumbnailImageView.setLayoutParams(layoutParams);
                        messageContainer.removeAllViews();
                        messageContainer.addView(thumbnailImageView);
                        GifTypeRequest<Integer> loadingRequest = Glide.with(SendMessageActivity.this).load(R.drawable.loading_image).asGif();
                        loadingRequest.crossFade();
                        loadingRequest.into(thumbnailImageView);
                        holder.audioLayoutHe.setVisibility(View.GONE);
                        holder.audioLayoutMe.setVisibility(View.GONE);
                        holder.messageHe.setVisibility(View.GONE);
                        holder.messageMe.setVisibility(View.GONE);
                    } else {
	                    File file = new File(filePath);
	                    String mimeType = determineFileMimeType(file);
	                    // file types: 100 image, 101 video, 102 audio, 103 other
	                    int fileType;
	                    if (mimeType != null) {
	                    	if (mimeType.contains("image")) {
	                    		fileType = 100;
	                    	} else if (mimeType.contains("video")) {
	                    		fileType = 101;
	                    	} else if (mimeType.contains("audio")) {
	                    		fileType = 102;
	                    	} else {
	                    		fileType = 103;
	                    	}
	                    } else {
	                    	fileType = 103;
	                    }
	                    if (fileType == 100) {
	                		try {
	                			setImageThumbnail(messageContainer, filePath, file.exists());
	                		} catch (NullPointerException e1) {
	                			e1.printStackTrace();
	                		}
					    } else if (fileType == 101) {
					    	// Videos show a square CENTER_CROP tile with a play icon centred over
					    	// it. Glide loads the path at 0.6 size, or the video placeholder is
					    	// shown when the file is gone.
					    	boolean fileExists = file.exists();
	                        
					        messageContainer.setVisibility(View.VISIBLE);
					        
					        RecyclingImageView playIconImageView = new RecyclingImageView(SendMessageActivity.this);
					        
							RelativeLayout.LayoutParams playIconLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					        playIconLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
					        playIconImageView.setLayoutParams(playIconLayoutParams);
					        
							RelativeLayout.LayoutParams thumbnailLayoutParams = new RelativeLayout.LayoutParams(thumbnailSize, thumbnailSize);
							ImageView messageThumbnail = new ImageView(SendMessageActivity.this);
							messageThumbnail.setLayoutParams(thumbnailLayoutParams);
							messageThumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);

							messageContainer.removeAllViews();
							messageContainer.addView(messageThumbnail);
							messageContainer.addView(playIconImageView);
							
					        playIconImageView.setImageResource(R.drawable.av_play_over_video_holo_dark);
					        
					        if (fileExists) {
								DrawableTypeRequest<String> request = Glide.with(SendMessageActivity.this).load(filePath);
								request.crossFade();
								request.error(R.drawable.file_broken);
								request.sizeMultiplier(0.6f);
								request.into(messageThumbnail);
					        } else {
								messageThumbnail.setImageBitmap(videoPlaceholder);
					        }
					    } else if (fileType == 102) {
							// Audio rows use the dedicated audio layout instead of the multimedia
							// container. They also register the bubble by path so openAttachment
							// can find it.
							AudioMessage audioMessage = new AudioMessage(filePath);
							if (messageType == 0) {
								audioMessage.setPlayIcon(holder.playPauseIconMe);
								audioMessage.playLabel = holder.playPauseTextMe;
								audioMessage.playLabel.setText(R.string.play_audio_im);
								audioMessage.setDurationLabel(holder.durationTextMe);
								holder.audioLayoutMe.setVisibility(View.VISIBLE);
								holder.multimediaMe.setVisibility(View.GONE);
							} else {
								audioMessage.setPlayIcon(holder.playPauseIconHe);
								audioMessage.playLabel = holder.playPauseTextHe;
								audioMessage.playLabel.setText(R.string.play_audio_im);
								audioMessage.setDurationLabel(holder.durationTextHe);
								holder.audioLayoutHe.setVisibility(View.VISIBLE);
								holder.multimediaHe.setVisibility(View.GONE);
							}
							audioMessages_.put(filePath, audioMessage);
					    } else {
					    	// Other file types show the generic file icon.
					    	messageContainer.setVisibility(View.VISIBLE);
					        
					    	RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							ImageView messageThumbnail = new ImageView(SendMessageActivity.this);
							messageThumbnail.setLayoutParams(layoutParams);
							messageThumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
							
							messageContainer.removeAllViews();
							messageContainer.addView(messageThumbnail);
							messageThumbnail.setImageBitmap(fileIcon);
					    }
					    // Audio rows use the audioLayoutMe and audioLayoutHe layouts; every other type hides them.
					    if (fileType != 102) {
					    	holder.audioLayoutHe.setVisibility(View.GONE);
					    	holder.audioLayoutMe.setVisibility(View.GONE);
					    }
                    }
				} else if (content.startsWith("location:{{") && content.endsWith("}}")) {
					RelativeLayout messageContainer;
					
					if (messageType == 0)  {
						messageContainer = holder.multimediaMe;
					} else {
						messageContainer = holder.multimediaHe;
					}
					
					messageContainer.setVisibility(View.VISIBLE);
					
					TextView mapAddress = new TextView(SendMessageActivity.this);
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(locationMapWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
					mapAddress.setLayoutParams(layoutParams);
					// A fixed id, so the map image can be laid out below the address.
					mapAddress.setId(R.id.address_info);
					mapAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
					mapAddress.setTextColor(getResources().getColor(R.color.signup_black_text_color));
					
					RecyclingImageView mapView = new RecyclingImageView(SendMessageActivity.this);
					layoutParams = new RelativeLayout.LayoutParams(locationMapWidth, locationMapWidth * 3 / 4);
					layoutParams.setMargins(0, mapTopMargin, 0, 0);
					layoutParams.addRule(RelativeLayout.BELOW, R.id.address_info);
					mapView.setLayoutParams(layoutParams);
					
					// format: location:{{latitude,longitude,address...}}
					String[] locationInfo = content.replace("location:{{", "").replace("}}", "").split(",");
					double lat = 0D;
					double lng = 0D;
					StringBuilder addressString = new StringBuilder();
					
					try {
					if (locationInfo.length >= 2) {
						lat = Double.parseDouble(locationInfo[0].trim());
						lng = Double.parseDouble(locationInfo[1].trim());
						for (int i = 2; i < locationInfo.length; ++i) {
							addressString.append(locationInfo[i]);
							if (i < locationInfo.length - 1) {
								addressString.append(",");
							}
						}
					} 
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if (addressString.length() > 0) {
						mapAddress.setText(addressString);
					} else {
						mapAddress.setVisibility(View.GONE);
					}
					
					messageContainer.removeAllViews();
					messageContainer.addView(mapAddress);
					messageContainer.addView(mapView);
					
					final LatLng latLng = new LatLng(lat, lng);
					// Tapping the map opens a geo: URI for the point, with a label and zoom 16, in
					// the maps app package set on the intent. If that app is not installed, a
					// toast shows instead.
					mapView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Context activityContext = SendMessageActivity.this;
							double latitude = latLng.latitude;
							double longitude = latLng.longitude;
							try {
								String label = activityContext.getString(R.string.selected_location);
								String geoUri = "geo:" + latitude + "," + longitude;
								Uri uri = Uri.parse(geoUri + "?q=" + Uri.encode(latitude + "," + longitude + "(" + label + ")") + "&z=16");
								Intent intent = new Intent(Intent.ACTION_VIEW, uri);
								intent.setPackage("com.google.android.apps.maps");
								if (intent.resolveActivity(activityContext.getPackageManager()) != null) {
									activityContext.startActivity(intent);
								} else {
									Toast.makeText(activityContext, "Package Error", Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					
					// The static-map service needs a key that the app does not have, so a placeholder
					// map is cropped into the view.
					DrawableTypeRequest<Integer> b = Glide.with(SendMessageActivity.this).load(R.drawable.static_map);
					b.centerCrop();
					b.crossFade();
					b.into(mapView);
					
					holder.audioLayoutHe.setVisibility(View.GONE);
					holder.audioLayoutMe.setVisibility(View.GONE);
					
					holder.messageHe.setVisibility(View.GONE);
					holder.messageMe.setVisibility(View.GONE);
				} else {
					// Plain text rows hide any attachment views left over from a recycled row.
					holder.multimediaMe.setVisibility(View.GONE);
					holder.multimediaHe.setVisibility(View.GONE);
					
					holder.audioLayoutHe.setVisibility(View.GONE);
					holder.audioLayoutMe.setVisibility(View.GONE);
				}
				
				// reaching the top of the list loads older messages
				if (cursor.getPosition() == 0 && !hasMoreMessages) {
					Log.v("onLoadFinished", "loader restart");
					// The version bump and isLoadingMore tell onLoadFinished that the next load is
					// a page of older messages.
					loaderVersion++;
					isLoadingMore = true;
					getSupportLoaderManager().restartLoader(0, null, SendMessageActivity.this);
				}
				
				if (messageType == 1) {
					// An avatar change reported by image_updated forces one fresh decode for that
					// number.
					if (updatedImagePaths.contains(number)) {
						loadImageThumbnail(number, holder, context, true);
						updatedImagePaths.remove(number);
					} else {
						loadImageThumbnail(number, holder, context, false);
					}
				} else if (messageType == 0) {
					// The "ownimage" key is stored only after no own picture was found, so the
					// placeholder is shown without trying again.
					if (thumbnailCache.containsKey("ownimage")) {
						RoundedBitmapDrawable imageDrawable = thumbnailCache.get("ownimage");
						holder.contactImageMe.setImageBitmap(ownPlaceholder);
					} else {
						int imageReqWidth = avatarSize;
						int imageReqHeight = avatarSize;
						File imageFile = ProfilePictureHelper.getProfileImageFile(null);
						Bitmap bm = null;
						if (imageReqWidth > 0 && imageReqHeight > 0) {
							try {
								// Without a saved profile file, the own photo URI from the
								// contacts is used.
								if (imageFile == null || !imageFile.exists()) {
									Uri uri = ContactPhotoLoader.getOwnPhotoUri(context);
									if (uri != null) {
										Bitmap decoded;
										try {
											decoded = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
										} catch (FileNotFoundException fne) {
											fne.printStackTrace();
											decoded = null;
										}
										bm = ProfilePictureHelper.scaleBitmap(ProfilePictureHelper.scaleBitmap(decoded, imageReqWidth, imageReqHeight), imageReqWidth, imageReqHeight);
									}
								} else {
									Bitmap decoded = ProfilePictureHelper.decodeSampledBitmap(imageFile.getAbsolutePath(), imageReqWidth, imageReqHeight);
									if (decoded != null) {
										bm = ProfilePictureHelper.scaleBitmap(decoded, imageReqWidth, imageReqHeight);
										try {
											String imagePath = imageFile.getAbsolutePath();
											int orientation;
											try {
												ExifInterface exif = new ExifInterface(imagePath);
												int attribute = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
												if (attribute == ExifInterface.ORIENTATION_ROTATE_90) {
													orientation = 90;
												} else if (attribute == ExifInterface.ORIENTATION_ROTATE_180) {
													orientation = 180;
												} else if (attribute == ExifInterface.ORIENTATION_ROTATE_270) {
													orientation = 270;
												} else {
													orientation = 0;
												}
											} catch (IOException e1) {
												e1.printStackTrace();
												Log.e("Elowen-test-profile", "Exception in reading exif");
												orientation = 0;
											}

											Log.i("Elowen-test-profile", "The detected Rotation " + orientation);
											// A non-zero EXIF rotation is applied to the scaled
											// bitmap, and the unrotated copy is recycled.
											if (orientation != 0) {
												Matrix matrix = new Matrix();
												matrix.postRotate(orientation);
												Bitmap rotatedProfileImage = Bitmap.createBitmap(
														bm, 0, 0, bm.getWidth(),
														bm.getHeight(), matrix, false);
												try {
													bm.recycle();
												} finally {
													bm = rotatedProfileImage;
												}
											}
										} catch (Exception e) {
											e.printStackTrace();
											Log.e("Elowen-test-profile", "Exception in getOwnThumbnailImage -" + e);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						if (bm != null) {
							Log.d("MobileDialer", "bitmap me width " + bm.getWidth() + " height " + bm.getHeight());
							RoundedBitmapDrawable imageDrawable = RoundedBitmapDrawableFactory.create(getResources(), bm);
							imageDrawable.setCornerRadius(Math.max(bm.getWidth(), bm.getHeight()) / 2.5f);
							holder.contactImageMe.setImageDrawable(imageDrawable);
						} else {
							holder.contactImageMe.setImageBitmap(ownPlaceholder);
							thumbnailCache.put("ownimage", null);
						}
					}
				}
		}

	    /**
	     * Inflates a row and keeps its child views in a ViewHolder tag, so bindView needs no
	     * findViewById calls.
	     */
	    @Override
	    public View newView(Context context, Cursor c, ViewGroup parent) {
	        View v = getLayoutInflater().inflate(R.layout.ims_message_row, null);
	        ViewHolder holder = new ViewHolder();
	        
	        holder.heLayout = (RelativeLayout) v.findViewById(R.id.he);
	        holder.meLayout = (RelativeLayout) v.findViewById(R.id.me);
	        
	        holder.timeHeader = (LinearLayout) v.findViewById(R.id.time_header);
	        holder.timeHeaderText = (TextView) v.findViewById(R.id.time_header_text);
	        
	        holder.messageHe = (TextView) v.findViewById(R.id.message_he);
	        // LinkMovementMethod makes the links in the message text clickable.
	        holder.messageHe.setMovementMethod(LinkMovementMethod.getInstance());
	        holder.timeHe = (TextView) v.findViewById(R.id.time_he);
	        
	        holder.messageMe = (TextView) v.findViewById(R.id.message_me);
	        holder.messageMe.setMovementMethod(LinkMovementMethod.getInstance());
	        holder.timeMe = (TextView) v.findViewById(R.id.time_me);
	        holder.deliveryStatus = (TextView) v.findViewById(R.id.delivery_status);
	        
	        holder.contactImageMe = (ImageView) v.findViewById(R.id.contact_image_me);
	        holder.contactImageHe = (ImageView) v.findViewById(R.id.contact_image_he);
	        
	        holder.systemMessageText = (TextView) v.findViewById(R.id.system_message_text_view);
	        holder.contactNameHe = (TextView) v.findViewById(R.id.contact_name_he);
	        holder.multimediaMe = (RelativeLayout) v.findViewById(R.id.message_multimedia_me);
	        holder.multimediaHe = (RelativeLayout) v.findViewById(R.id.message_multimedia_he);
	        holder.audioLayoutMe = (LinearLayout) v.findViewById(R.id.audio_file_content_layout_me);
	        holder.audioLayoutHe = (LinearLayout) v.findViewById(R.id.audio_file_content_layout_he);
	        holder.playPauseIconMe = (ImageView) v.findViewById(R.id.audio_play_pause_icon_me);
	        holder.playPauseIconHe = (ImageView) v.findViewById(R.id.audio_play_pause_icon_he);
	        holder.playPauseTextMe = (TextView) v.findViewById(R.id.play_pause_textview_me);
	        holder.playPauseTextHe = (TextView) v.findViewById(R.id.play_pause_textview_he);
	        holder.durationTextMe = (TextView) v.findViewById(R.id.duration_and_message_textview_me);
	        holder.durationTextHe = (TextView) v.findViewById(R.id.duration_and_message_textview_he);

	        v.setTag(holder);
	        return v;
	    }

	    /**
	     * Gives static helpers such as openAttachment access to the outer activity.
	     */
	    private SendMessageActivity getActivity() {
	    	return SendMessageActivity.this;
	    }
	}
	
	/** Row view references, filled in newView; "he" is the other party's side and "me" the user's. */
	static final class ViewHolder {
		LinearLayout timeHeader;
		RelativeLayout multimediaMe;
		ImageView playPauseIconMe;
		ImageView playPauseIconHe;
		RelativeLayout multimediaHe;
		TextView playPauseTextMe;
		TextView durationTextMe;
		LinearLayout audioLayoutMe;
		TextView playPauseTextHe;
		TextView durationTextHe;
		LinearLayout audioLayoutHe;
		TextView timeHeaderText;
		TextView timeHe, timeMe, messageMe, deliveryStatus;
		TextView messageHe, systemMessageText, contactNameHe;
		ImageView contactImageMe, contactImageHe;
		RelativeLayout heLayout;
		RelativeLayout meLayout;
	}
	
	/**
	 * Playback state and labels of one audio bubble: length and resume position in ms, the playing
	 * flag, and the icon and labels it updates. The constructor reads the length, and a file whose
	 * metadata cannot be read keeps 0.
	 */
	final class AudioMessage {
		long durationMs = 0;
		long position = 0;
		boolean playing = false;
		ImageView playIcon;
		String path;
		TextView playLabel;
		TextView durationLabel;

		public AudioMessage(String filePath) {
			path = filePath;
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				boolean sourceSet = true;
				try {
					retriever.setDataSource(filePath);
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					sourceSet = false;
				}
				if (sourceSet) {
					String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					Log.d("Corin","Duration before parsing - " + duration);
					retriever.release();
					durationMs = Long.parseLong(duration);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Switches the bubble to its pause look; the sound itself is driven by AudioPlayer.
		 */
		public void play() {
			playing = true;
			playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_pause));
			playLabel.setText(getResources().getString(R.string.pause_audio_im));
		}

		public void stop() {
			playing = false;
			playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
			playLabel.setText(getResources().getString(R.string.play_audio_im));
		}

		/**
		 * Formats milliseconds as m:ss, e.g. 125,000 gives 2:05. Zero or less shows 0:00.
		 */
		public void showPosition(long currentPosition) {
			String positionStr;
			if (currentPosition <= 0) {
				positionStr = "0:00";
			} else {
				int seconds = (int) (currentPosition % 60000) / 1000;
				int minutes = (int) currentPosition / 60000;
				positionStr = minutes + ":" + (seconds < 10 ? "0" + seconds : seconds + "");
				Log.d("Corin", "Duration after parsing - " + positionStr);
			}
			durationLabel.setText("   (" + positionStr + ")   ");
		}

		/**
		 * Binds the label and shows the clip length read again from the file, e.g. 65,000 ms gives
		 * 1:05. Any failure shows 00:00.
		 */
		public void setDurationLabel(TextView durationLabel) {
			this.durationLabel = durationLabel;
			String duration = "00:00";
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				boolean sourceSet = true;
				try {
					retriever.setDataSource(this.path);
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
					sourceSet = false;
				}
				if (sourceSet) {
					String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
					Log.d("Corin","Duration before parsing - " + millis);
					long timeInMillis = Long.parseLong(millis);
					int seconds = (int) (timeInMillis % 60000) / 1000;
					int minutes = (int) timeInMillis / 60000;
					duration = minutes + ":" + (seconds < 10 ? "0" + seconds : seconds + "");
					Log.d("Corin","Duration after parsing - " + duration);
					retriever.release();
				}
			} catch (Exception e) {
				duration = "00:00";
			}
			durationLabel.setText("   (" + duration + ")   ");
		}

		/**
		 * Binds the icon and starts it in the play state with the normal tab tint.
		 */
		public void setPlayIcon(ImageView _playIcon) {
			this.playIcon = _playIcon;
			_playIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_message_audio_play));
			playIcon.setColorFilter(getResources().getColor(R.color.tab_normal_color));
		}
	}
}
