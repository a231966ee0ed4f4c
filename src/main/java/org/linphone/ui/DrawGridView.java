/*
 * Draws a grid of colleague cells in one Android view: each cell shows an avatar photo or glyph, a
 * truncated name and a presence badge, and a tap opens a call dialog for that colleague. Callers
 * set observerService, add items, then call setGridSize, which builds one DrawItem per item column
 * by column and asks for missing avatars in the background. Cell geometry is worked out lazily by
 * calcGeometry once the view has a size, and onDraw paints each cell. A ringing badge starts a
 * per-cell LinearAnimation plus one shared repaint timer that invalidates every 100 ms until no
 * cell rings. Dialog choices come back through onCallClick.
 */
package org.linphone.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.belribex.PbxHelper;
import com.belribex.cti.data.Colleague;
import com.belribex.cti.service.ObserverService;
import com.belribex.cti.service.presence.ColleaguePresence;
import com.belribex.cti.util.SectionListItem;
import com.belribex.cti2.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.linphone.CallTypeDialog;
import org.linphone.ChatContactsFragment;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.LinphoneUtils;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

public class DrawGridView extends View implements View.OnTouchListener, View.OnClickListener, CallTypeDialog.OnDialogClickListener {      
	
	/**
	 * Fraction of the status icon size used for the ring pointer glyph on Lollipop and newer, both
	 * for its paint size and for the animation's travel.
	 */
	private static final float		SCALE_RING					= 0.45f;
	
	private static final String 	symbolRingingPointer				= "\u25e3"; // pointer
	private static final String 	symbolCircleFill				= "\uf111"; // circle
	private static final String 	symbolRingingTalking				= "\uf095"; // phone
	private static final String 	symbolDnd						= "\uf056"; // ban
	private static final String 	symbolAway						= "\uf017"; // clock
	
	/**
	 * Last view size seen by calcGeometry. The start value -100 never equals getWidth() or
	 * getHeight(), so the first pass always forces every cell to recalculate.
	 */
	private int		widthPix_	= -100;
	private int		heightPix_	= -100;
	/**
	 * Shared by all cells and built by the first cell that calculates its geometry, sized from
	 * that cell's height; itemsClear sets both to null so the next geometry pass rebuilds them.
	 */
	private Paint	paintAvatarSymbol         = null;
	private Paint	paintText 				  = null;
	private Bitmap	avatarDefault 			  = null;
	private AudioManager	audioManager      = null;
	protected ObserverService	   observerService          = null;
	
	/**
	 * Colours and the typeface are set in init; text sizes are set only when the shared paints
	 * above are built.
	 */
	private Paint	paintPresenceWhiteFont	      = null;
	private Paint	paintPresenceOnline	          = null; // available
	private Paint	paintPresenceRegistered	      = null; // registered
	private Paint	paintPresenceOnlineRed        = null; // talking
	private Paint	paintPresenceOnlineRedPointer = null; // talking pointer
	private Paint	paintPresenceOnlineYellow     = null; // hold
	private Paint	paintPresenceDnd		      = null; // dnd
	private Paint	paintPresenceAway		      = null; // away

	
	/**
	 * Must be called before setGridSize, because building a cell with a photo avatar and loading
	 * missing avatars both dereference this service.
	 */
	public void setObserverService(ObserverService observerService) {
		this.observerService = observerService;
	}
	
	/**
	 * Bound to the thread that builds the view, so timer threads can post invalidate() back onto
	 * the UI thread through it.
	 */
	private Handler mgHandler = new Handler();
	private PositionTouch lastTouchPosition = new PositionTouch();
	
	
	/**
	 * One repaint timer for the whole grid; null means it is not running.
	 */
	private Timer globalRepaintRingTimer = null; 
	
	/**
	 * Called every time a ringing cell is drawn; the null check makes repeated calls no-ops. After
	 * 100 ms and then every 100 ms the task looks for any ringing cell, posts a single invalidate
	 * if it finds one, and otherwise cancels itself.
	 */
	private void startRingRepainter() {
		if(globalRepaintRingTimer == null) {
			globalRepaintRingTimer = new Timer();
			globalRepaintRingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					boolean isRedrawed = false;
					for(int x = 0; x < columns; ++x) {
						for(int y = 0; y < rows; ++y) {
							DrawItem item = itemsRaw[x][y];
							if(item != null) {
								if(item.isRingingAnimation()) {
									isRedrawed = true;
									mgHandler.post(new Runnable() {
										@Override
										public void run() {
											invalidate();
										}
									});
									// This break leaves only the row loop; the isRedrawed check
									// below leaves the column loop too.
									break;
								}
							}
						}
						if(isRedrawed) {
							break;
						}
					}
					
					if(!isRedrawed) {
						// Cancelling from inside its own task stops further runs, and nulling the
						// field lets the next ringing cell start a fresh timer.
						stopRingRepainter();
					}
				}
			}, 100, 100);
		}
	}
	
	private void stopRingRepainter() {
		if(globalRepaintRingTimer != null) {
			globalRepaintRingTimer.cancel();
			globalRepaintRingTimer = null;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		stopRingRepainter();
		super.finalize();
	}
	
	/**
	 * Stops the ring animation of every cell and the repaint timer, whose tasks hold the view. A
	 * ringing cell drawn again starts both anew.
	 */
	private void stopRingAnimations() {
		// The null test in the loop condition covers a call before setGridSize has ever built the
		// cells.
		for(int x = 0; itemsRaw != null && x < itemsRaw.length; ++x) {
			for(DrawItem item : itemsRaw[x]) {
				if(item != null)
					item.stopRingAnimation();
			}
		}
		stopRingRepainter();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		// Stops the ring timers so they do not keep posting invalidates for a view that is no
		// longer shown.
		stopRingAnimations();
		super.onDetachedFromWindow();
	}
	
	/**
	 * All four constructors end in init, so paints and listeners are ready however the view is
	 * inflated.
	 */
	public DrawGridView(Context context) {
        super(context);
        init();
    }

    public DrawGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DrawGridView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }
	
	/**
	 * Source entries in display order; setGridSize takes them in this order, and entries beyond
	 * rows × columns get no cell.
	 */
	private	List<SectionListItem>	items = new ArrayList<SectionListItem>();

	
	/**
	 * Grid size from setGridSize; while both are 0, every loop over the cells does nothing.
	 */
	private int rows = 0;
	private int columns = 0;
	
	private void init() {
		// DrawItem.onClick plays its own key click, and only for a cell that has a colleague, so
		// the default view click sound is turned off.
		setSoundEffectsEnabled(false);
		// onTouch returns false, so View's own handling still runs and fires onClick after the
		// touch ends.
		setOnTouchListener(DrawGridView.this);
		setOnClickListener(DrawGridView.this);
		audioManager = (AudioManager) LinphoneManager.getContext().getSystemService(Context.AUDIO_SERVICE);
		
		paintPresenceOnline = new Paint();
		// Each presence paint gets the icon font only when it has loaded; otherwise the glyphs are
		// drawn with the default typeface.
		if(LinphoneManager.font_awesome != null) {
			paintPresenceOnline.setTypeface(LinphoneManager.font_awesome);
		}
		paintPresenceOnline.setColor(0xFF8FDB44);
		
		paintPresenceRegistered = new Paint();
		if(LinphoneManager.font_awesome != null) {
			paintPresenceRegistered.setTypeface(LinphoneManager.font_awesome);
		}
		paintPresenceRegistered.setColor(0xFF418AD3);
		
		paintPresenceDnd = new Paint();
		if(LinphoneManager.font_awesome != null) {
			paintPresenceDnd.setTypeface(LinphoneManager.font_awesome);
		}
		paintPresenceDnd.setColor(0xFFF68585);
		
		paintPresenceAway = new Paint();
		if(LinphoneManager.font_awesome != null) {
			paintPresenceAway.setTypeface(LinphoneManager.font_awesome);
		}
		paintPresenceAway.setColor(0xFF74A1D0);

		paintPresenceWhiteFont = new Paint();
		if(LinphoneManager.font_awesome != null) {
			paintPresenceWhiteFont.setTypeface(LinphoneManager.font_awesome);
		}
		paintPresenceWhiteFont.setColor(0xFFFFFFFF);
		
		paintPresenceOnlineRed = new Paint();
		if(LinphoneManager.font_awesome != null) {
			paintPresenceOnlineRed.setTypeface(LinphoneManager.font_awesome);
		}
		paintPresenceOnlineRed.setColor(Color.RED);
		
		paintPresenceOnlineRedPointer = new Paint();
		if(LinphoneManager.font_awesome != null) {
			paintPresenceOnlineRedPointer.setTypeface(LinphoneManager.font_awesome);
		}
		paintPresenceOnlineRedPointer.setColor(Color.RED);
		
		paintPresenceOnlineYellow = new Paint();
		if(LinphoneManager.font_awesome != null) {
			paintPresenceOnlineYellow.setTypeface(LinphoneManager.font_awesome);
		}
		paintPresenceOnlineYellow.setColor(Color.YELLOW);
		
		// Drawn in place of a photo for any photo-avatar cell whose avatar is still null.
		avatarDefault = BitmapFactory.decodeResource(getResources(), R.drawable.avatar);
	}
	
	/**
	 * Only appends; no cell exists for the item until setGridSize runs.
	 */
	public void addItems(SectionListItem item) {
		items.add(item);
	}
	
	
	/**
	 * Also drops the shared paints so the next layout sizes them for the new cell height; the
	 * existing cells stay in itemsRaw until setGridSize replaces them.
	 */
	public void itemsClear() {
		items.clear();
		paintAvatarSymbol = null;
		paintText = null;
	}
	
	/**
	 * Counts source items, not drawn cells.
	 */
	public int getChildCount() {
		return items.size();
	}
	/**
	 * List.get throws IndexOutOfBoundsException for an id outside the items list.
	 */
	public SectionListItem getItemAtPosition(int id) {
		return items.get(id);
	}
	
	/**
	 * Finds the cell by identity with the item at this position and stops at the first match;
	 * nothing happens if that item has no cell. A glyph cell still draws its glyph, not the
	 * bitmap.
	 */
	public void setAvatarImage(int id, Bitmap image) {
		SectionListItem itemSection = getItemAtPosition(id);
		for(int x = 0; x < columns; ++x) {
			for(int y = 0; y < rows; ++y) {
				DrawItem item = itemsRaw[x][y];
				if(item != null) {
					if(item.getSectionItem() != null) {
						if(item.getSectionItem() == itemSection) {
							item.setAvatar(image);
							return;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Indexed [column][row]; a slot stays null when the items run out before the grid is full.
	 */
	private DrawItem[][] itemsRaw = null;
	
	/**
	 * Fills column by column: with rows 3, columns 2 and five items, items 0–2 fill column 0 top
	 * to bottom, items 3–4 go to column 1, and cell [1][2] stays null.
	 */
	public void setGridSize(int rows_, int columns_) {
		// the cells built before are dropped below
		stopRingAnimations();
		columns = columns_;
		rows = rows_;
		itemsRaw = new DrawItem[columns][rows];
		int itemCount = 0;
		
		// Each colleague is taken out of its cell as it is collected, so the background loader
		// gets it once per grid build.
		List<Colleague> colleaguesNeedAvatar = new ArrayList<Colleague>();
		
		Boolean	stopCycle = false;
		for(int x = 0; x < columns; ++x) {
			for(int y = 0; y < rows; ++y) {
				// Once the items run out, both loops stop and the remaining slots stay null.
				if(items.size() <= itemCount) {
					stopCycle = true;
					break;
				} else {
					SectionListItem item = items.get(itemCount);
					DrawItem di = new DrawItem(DrawGridView.this, item);
					itemsRaw[x][y] = di;
					if(di.getColleagueAbsentAvatar() != null) {
						colleaguesNeedAvatar.add(di.getColleagueAbsentAvatar());
						di.clearColleagueAbsentAvatar();						
					}
					++itemCount;
				}
			}
			if(stopCycle) {
				break;
			}
		}
		loadColleaguesAvatar(colleaguesNeedAvatar);
		// Lays out now if the view already has a size; otherwise onSizeChanged or onDraw does it
		// later.
		calcGeometry();
	}
	
	/**
	 * Runs on an AsyncTask and requests one avatar download per colleague, with 200 ms between
	 * requests. An exception ends the loop, so the colleagues after it get no request from this
	 * task.
	 */
	private void loadColleaguesAvatar(final List<Colleague> colleaguesNeedAvatar) {
		if(colleaguesNeedAvatar != null) {
			if(colleaguesNeedAvatar.size() > 0) {
				AsyncTask<List<Colleague>, Void, Void> task = new  AsyncTask<List<Colleague>, Void, Void>() {
					@Override
					protected Void doInBackground(List<Colleague>... args) {
						try {
							List<Colleague> colleaguesNeedAvatar = args[0];
							for(Colleague colleague:colleaguesNeedAvatar) {
								Log.i("AVATAR", "start load: " + colleague.getExtension());
								observerService.getColleaguesDataSource().downloadAvatarAsync(colleague);
								Thread.sleep(200);
							}
						} catch(Exception e) {
							Log.e("AVATAR", "load ERROR!!!");
							e.printStackTrace();
						}
						return null;
					}
				};
				task.execute(colleaguesNeedAvatar);
			}
		}
	}
	
    @Override
	public boolean onTouch(View v, MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			DrawItem item = posToItem(event.getX(), event.getY());
			if(item != null) {
				item.setSelected(true);
				invalidate();
			}
			lastTouchPosition.setPositionDown(event.getX(), event.getY());			
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			lastTouchPosition.setPositionUp(event.getX(), event.getY());
		}
		if(event.getAction() != MotionEvent.ACTION_DOWN) {
			for(int x = 0; x < columns; ++x) {
				for(int y = 0; y < rows; ++y) {
					DrawItem item = itemsRaw[x][y];
					if(item != null) {
						item.setSelected(false);
						invalidate();
					}
				}
			}	
		}
		if(event.getAction() == MotionEvent.ACTION_MOVE) {
			// while moving, the selection and the press point follow the finger
			DrawItem item = posToItem(event.getX(), event.getY());
			if(item != null) {
				item.setSelected(true);
				invalidate();
			}
			lastTouchPosition.setPositionDown(event.getX(), event.getY());
		}
		// Returning false leaves the event unconsumed, so View's click detection still reaches
		// onClick.
		return (false);
	}
    
    @Override
	public void onClick(View v) {
    	try {
    		if(lastTouchPosition.isDownAndUpEqual()) {
				DrawItem item = posToItem(lastTouchPosition.getX(), lastTouchPosition.getY());
				if(item != null) {
					item.onClick();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
    
	/**
	 * Tests each cell's rectangle in row order and returns the first hit. Rect.contains includes
	 * the left and top edges but not the right and bottom, and an uncalculated cell has an empty
	 * rectangle that contains nothing.
	 */
	private DrawItem posToItem(float posX, float posY) {
		if(itemsRaw != null) {
			for(int y = 0; y < rows; ++y) {
				for(int x = 0; x < columns; ++x) {
					DrawItem item = itemsRaw[x][y];
					if(item != null) {
						Rect rect = item.getRectangle();
						if(rect.contains((int)posX, (int)posY)) {
							return (item);
						}
					}
				}
			}		
		} else {
			return (null);
		}
		return (null);
	}
	    
    /**
     * Runs from setGridSize, onSizeChanged and every onDraw. It recalculates only cells not yet
     * calculated, or every cell when the view size has changed. The shared paints keep the sizes
     * they were built with until itemsClear is called.
     */
    private void calcGeometry() {
    	if(itemsRaw != null) {
    		boolean forceRecalc = false;
	    	// Before layout the size is 0 × 0, so the cells skip their calculation and stay
	    	// uncalculated until a later call finds a real size.
	    	if((widthPix_ != getWidth() || heightPix_ != getHeight())) {
	    		widthPix_ = getWidth();
	    		heightPix_ = getHeight();
	    		forceRecalc = true;
	    	}
	    	for(int y = 0; y < rows; ++y) {
				for(int x = 0; x < columns; ++x) {
					if(itemsRaw[x][y] != null) {
						if(!itemsRaw[x][y].getIsCalculated() || forceRecalc) {
							itemsRaw[x][y].calcWithGridPosition(x, y, rows, columns);
						}
					}
				}		
			}
    	}
    }      

	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {		
		super.onSizeChanged(w, h, oldw, oldh);            
        calcGeometry();
    }
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Lays out any cells still uncalculated before painting, which covers setGridSize being
		// called before the view was measured.
		calcGeometry();
		
		// While rows and columns are 0 the loop body never runs, so a null itemsRaw is never read
		// here.
		for(int y = 0; y < rows; ++y) {
			for(int x = 0; x < columns; ++x) {
				if(itemsRaw[x][y] != null) {
					itemsRaw[x][y].onPaint(canvas);
				}
			}
		}
	}


	
    /**
     * One grid cell. As an inner class it reads the view's shared paints, grid size, default
     * avatar and observerService, and it calls the view's invalidate.
     */
    public class DrawItem {
    	
    	private View parent = null;
    	private int positionX = 0;
		private int positionY = 0;
		private int width = 0;
		private int height = 0;
	
		/**
		 * Both border bitmaps are decoded for each cell; the flat one is used while the cell is
		 * selected.
		 */
		private Bitmap avatarBorder = null;
		private Bitmap avatarBorderFlat = null;
		private Bitmap  avatar = null;
		private String avatarSymbol = ""; // Font Awesome glyph, empty for a photo avatar
		private int textX	= 0;
		private int textY	= 0;
		private int avatarSymbolX = 0;
		private int avatarSymbolY = 0;
		private int ringPointerX = 0;
		private int ringPointerY = 0;
		private int textWidth = 0;
		private String text = "";
		/**
		 * The name cut down to fit textWidth, recomputed on each geometry calculation.
		 */
		private String textDraw = text;
		private SectionListItem item = null;

		private boolean statusVisible = true;
		
		
		private Timer timerAvatarRedraw = null;
		private Handler mHandler = new Handler();
		
		/**
		 * Set when a photo-avatar cell finds no cached avatar; setGridSize collects it for the
		 * background loader and then clears it.
		 */
		private Colleague colleagueIsAbsentAvatar = null;
		public Colleague getColleagueAbsentAvatar() {
			return colleagueIsAbsentAvatar;
		}
		public void clearColleagueAbsentAvatar() {
			colleagueIsAbsentAvatar = null;
		}
		
	    /**
	     * Builds a new Rect on each call; it is zero-sized until the cell has been calculated.
	     */
	    public Rect getRectangle() {
	    	return new Rect(positionX, positionY, positionX + width, positionY + height);
	    }        

	    /**
	     * Group cells QPICKUP, GPICKUP and QCALL dial the JID when presence state is 1 and the
	     * extension otherwise. GPICKUP always labels the alternate button with the pickup text. A
	     * DTMF cell sends its JID as tones at once, with no dialog. Any other cell opens the
	     * pick-up dialog when the colleague's device shows "ringing" or "rt".
	     */
	    public void onClick() {
	    	Colleague colleague = (Colleague) item.item;
			if(colleague != null)  {
				audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
				int callType = CallTypeDialog.DLG_CALLLIST;
				boolean isGroupType = false;
				
				// Keyed by extension and may be null when no presence is known; the branches below
				// check for that.
				ColleaguePresence presence = LinphoneManager.lastPresence.get(colleague.getExtension());
				
				String callTo = null;
				String butText = null;
				if("QPICKUP".equals(colleague.getGroup()) || "GPICKUP".equals(colleague.getGroup()) || "QCALL".equals(colleague.getGroup())) {
					isGroupType = true;
					ColleaguePresence pres = LinphoneManager.lastPresence.get(colleague.getExtension());
					if(pres != null && pres.state == 1)  {
						callTo = colleague.getJID();
						butText = parent.getContext().getText(R.string.pickup).toString();
					} else {
						callTo = colleague.getExtension();
					}
					if("GPICKUP".equals(colleague.getGroup())) {
						butText = parent.getContext().getText(R.string.pickup).toString();
					}
				} else if ("DTMF".equals(colleague.getGroup())) {
					onCallClick(3, colleague.getJID());
					return;
				} else {
					if(presence != null) {
						String show = presence.getDeviceShow();
						if(show != null) {
							if(show.equals("ringing") || show.equals("rt")) {
								callType = CallTypeDialog.DLG_CALLLIST_PICK_UP;
							}
						}
					}
				} 
				CallTypeDialog confirmationDialog = new CallTypeDialog(getContext(), callType);
				confirmationDialog.setContactName(colleague.getName());
				
				// Function keys open the dialog in function-key mode, except those in groups EXT
				// and PORBIT.
				if(colleague.isFK() && !"EXT".equals(colleague.getGroup()) && !"PORBIT".equals(colleague.getGroup())) {
					confirmationDialog.setFunctionKeyMode(true);
				}
				// Any path that did not choose a target dials the JID.
				if(callTo ==  null) {
					callTo = colleague.getJID();
				}
				String callToAlt = null;
				if(callType == CallTypeDialog.DLG_CALLLIST_PICK_UP && isGroupType) {
					callToAlt = colleague.getExtension();
				} else {
					callToAlt = colleague.getJID();
				}
				confirmationDialog.setAltButtonText(butText);
				confirmationDialog.setCallTo(callTo);
				confirmationDialog.setCallToAlt(callToAlt);
				// the colleague keys page handles the sheet's choices (also a transfer in progress)
				confirmationDialog.setOnDialogClickListener(ChatContactsFragment.instanceAlt() != null ? ChatContactsFragment.instanceAlt() : DrawGridView.this);
				confirmationDialog.show();
				// Only DLG_CALLLIST starts the automatic call, after 3000 ms. DLG_CALLLIST_PICK_UP,
				// set while the colleague's device shows "ringing" or "rt", waits for a choice.
				if(callType == CallTypeDialog.DLG_CALLLIST) {
					confirmationDialog.startAutoCall(3000);
				}
	    	}
	    }
	    
	    /**
	     * Swaps in the new bitmap and schedules a single invalidate 200 ms later on the UI thread.
	     * A call within those 200 ms cancels the earlier timer, so a burst of updates repaints
	     * once.
	     */
	    public void setAvatar(Bitmap avatar_) {
			avatar = avatar_;
			if(timerAvatarRedraw != null) {
				timerAvatarRedraw.cancel();
			}
			final Timer timer = timerAvatarRedraw = new Timer();
			timerAvatarRedraw.schedule(new TimerTask() {
				@Override
				public void run() {
					timer.cancel(); // its thread ends with the one redraw
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							invalidate();
						}
					});
				}
			}, 200);
		}
		
	    public SectionListItem getSectionItem() {
			return (item);
		}
	    
		/**
		 * Picks a glyph from the colleague's group. DTMF, SD and GPICKUP cells also hide the
		 * status shown for a function key with no presence entry. Only a cell left without a glyph
		 * uses a photo: it reads the cache, marks itself for download when the cache is empty, and
		 * asks for a refresh when PbxHelper says the avatar needs updating.
		 */
		public void setItemData(SectionListItem item) {
			this.item = item;
			Colleague colleague = (Colleague) item.item;
			statusVisible = true;
			if("DTMF".equals(colleague.getGroup())) {
				avatarSymbol = "\uF00A"; //th
				statusVisible = false;
			} else if("SD".equals(colleague.getGroup())) {
				avatarSymbol = "\uF00A";
				statusVisible = false;
			} else if("STIME".equals(colleague.getGroup())) {
				// Same glyph as symbolAway.
				avatarSymbol = "\uf017";
			} else if("SWITCH".equals(colleague.getGroup())) {
				avatarSymbol = "\uf1de"; // sliders
			} else if("3SWITCH".equals(colleague.getGroup())) {
				avatarSymbol = "\uf1de"; // sliders
			} else if("TRUNK".equals(colleague.getGroup())) {
				avatarSymbol = "\uf0ec"; // exchange
			} else if("QPICKUP".equals(colleague.getGroup()) || "QCALL".equals(colleague.getGroup())) {
				avatarSymbol = "\uf0c0"; // users
			} else if("GPICKUP".equals(colleague.getGroup())) {
				avatarSymbol = "\uf0c0"; // users
				statusVisible = false;
			} else {
				avatarSymbol = "";
			}
			
			// An empty glyph means this cell is drawn with a photo avatar.
			if(avatarSymbol.length() <= 0) {
				avatar = observerService.getColleaguesDataSource().getColleagueAvatarCache(colleague);
				if(avatar == null) {
					colleagueIsAbsentAvatar = colleague;
				}
				if(PbxHelper.isNeedUpdateAvatar(getContext(), colleague.getExtension())) {
					observerService.getColleaguesDataSource().downloadAvatarAsync(colleague);
				}
			}
			// Geometry calculation truncates this name into textDraw.
			text = colleague.getName();
		}
		
		public void setParent(View parent) {
			this.parent = parent;
		}
		
		/**
		 * The parent must be set before any geometry pass, because calcWithGridPosition reads its
		 * size and does nothing while it is null.
		 */
		DrawItem(View parent, SectionListItem item) {
			setParent(parent);
			avatarBorder = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_border_call);
			avatarBorderFlat = BitmapFactory.decodeResource(getResources(), R.drawable.avatar_border_call_flat);
			setItemData(item);
		}
		
		private int statusX = 0;
		private int statusY = 0;
		private float statusIconSize = 0;
		private boolean isSelected = false;
		/**
		 * Stays false until a calculation runs with a non-zero view size; calcGeometry retries
		 * cells whose flag is still false.
		 */
		private Boolean isCalculated = false;
		
		/**
		 * A 2 × 2 grid gets its own layout. Otherwise the avatar is a square of side height at the
		 * left and the name sits to its right. Example, view 600 × 300 with 6 rows and 2 columns,
		 * cell (1,2): width 300, height 50, origin (300,100); text size 20 × 0.9 = 18; textWidth
		 * 247, textX 352, textY 100 + (50 + 12) / 2 = 131; status at (333,147); ring pointer at
		 * (348,133).
		 */
		public void calcWithGridPosition(int posX, int posY, int rows, int columns) {
			if(parent != null) {
				if(rows == 2 && columns == 2) {
					calcWithGridPosition2x2(posX, posY, rows, columns);
				} else {	
					int widthPix = parent.getWidth();
					int heightPix = parent.getHeight();
					if(widthPix != 0 && heightPix != 0) {				
						// Integer division leaves any remainder pixels at the right and bottom
						// edges outside every cell.
						width = widthPix / columns;
						height = heightPix / rows;			
						positionX = width * posX;
						positionY = height * posY;
							
						float textSize = height * 0.4f;
						if(rows == 6) {
							textSize *= 0.9f;
						}
						textWidth = (int) (width - height * 1.05f);// padding = 0.05f
						textX = (int) (positionX + height * 1.05f); // padding = 0.05f
						textY = positionY + (height + (int)((textSize)/1.45f) ) / 2;
						
						statusIconSize = height * 0.4f;
						
							// Every cell in one grid has the same height, so the first cell to get
							// here sizes the shared paints for all the others.
							if(paintText == null || paintAvatarSymbol == null) {
								paintText = new Paint();
								paintText.setColor(0xFF000000);
								paintText.setTextSize(textSize);
								
								paintAvatarSymbol  = new Paint();
								paintAvatarSymbol.setTextAlign(Paint.Align.CENTER);
								paintAvatarSymbol.setColor(0xFF000000);
								paintAvatarSymbol.setTextSize(height * 0.6f);
								if(LinphoneManager.font_awesome != null) {
									paintAvatarSymbol.setTypeface(LinphoneManager.font_awesome);
								}
								
								paintPresenceWhiteFont.setTextSize(statusIconSize);
								paintPresenceOnline.setTextSize(statusIconSize);
								paintPresenceRegistered.setTextSize(statusIconSize);
								paintPresenceDnd.setTextSize(statusIconSize);
								paintPresenceAway.setTextSize(statusIconSize);
								paintPresenceOnlineRed.setTextSize(statusIconSize);
								paintPresenceOnlineRedPointer.setTextSize(statusIconSize * SCALE_RING);
								paintPresenceOnlineYellow.setTextSize(statusIconSize);

							}
			
						
						avatarSymbolX = positionX + (int)(height*0.5f);
						avatarSymbolY = positionY + (int)(height*0.735f);
						
						statusX = positionX + (int)(height*0.66f);		
						statusY = positionY + (int)(height*0.95f);
						
						final float pointer_offset = 0.78f;
						ringPointerX = (int) (statusX + statusIconSize * pointer_offset);
						ringPointerY = (int) (statusY  - statusIconSize * 0.7f);
						
						// Finds the first prefix wider than textWidth, then keeps the longest
						// prefix that still fits with "..." added; if even one character plus
						// "..." is too wide, only "..." remains. A name that fits is kept whole,
						// and an empty name leaves textDraw unchanged.
						for(int i = 0; i < text.length(); ++i) {
							 textDraw = text.substring(0, i+1);
					          if( textWidth < paintText.measureText(textDraw) ) {
					        	  textDraw = text.substring(0, i);
					        	  for(int n = 0; n < text.length(); ++n) {
					        		  textDraw = text.substring(0, n+1) + "...";
					        		  if( textWidth < paintText.measureText(textDraw) ) {
					        			  textDraw = text.substring(0, n) + "...";
					        			  break;
					        		  }
					        	  }
					              break;
					           }
						}
						isCalculated = true;
					}
				}
			}
		}
		
		/**
		 * Puts the avatar above a name that may span the whole cell width. Example, view 400 ×
		 * 400, cell (1,0): width and height 200, origin (200,0); text size 40, textY 176; with
		 * symbol size 80 the glyph sits at (330,107) and the status at (356,133).
		 */
		public void calcWithGridPosition2x2(int posX, int posY, int rows, int columns) {
			if(parent != null) {
				int widthPix = parent.getWidth();
				int heightPix = parent.getHeight();
				if(widthPix != 0 && heightPix != 0) {				
					width = widthPix / columns;
					height = heightPix / rows;			
					positionX = width * posX;
					positionY = height * posY;
						
					float textSize = height * 0.2f;
				
					textWidth = width;
					textX = positionX;
					textY = (int)(positionY + (height - textSize) * 1.1f);
					
					statusIconSize = height * 0.2f;
					
						if(paintText == null || paintAvatarSymbol == null) {
							paintText = new Paint();
							paintText.setColor(0xFF000000);
							paintText.setTextSize(textSize);
														
							paintAvatarSymbol  = new Paint();
							paintAvatarSymbol.setTextAlign(Paint.Align.CENTER);
							paintAvatarSymbol.setColor(0xFF000000);
							paintAvatarSymbol.setTextSize(height * 0.4f);
							if(LinphoneManager.font_awesome != null) {
								paintAvatarSymbol.setTypeface(LinphoneManager.font_awesome);
							}
							
							paintPresenceWhiteFont.setTextSize(statusIconSize);
							paintPresenceOnline.setTextSize(statusIconSize);
							paintPresenceRegistered.setTextSize(statusIconSize);
							paintPresenceDnd.setTextSize(statusIconSize);
							paintPresenceAway.setTextSize(statusIconSize);
							paintPresenceOnlineRed.setTextSize(statusIconSize);
							paintPresenceOnlineRedPointer.setTextSize(statusIconSize * SCALE_RING);
							paintPresenceOnlineYellow.setTextSize(statusIconSize);

						}
		
					// Depends on the shared symbol paint's current text size, so the glyph moves
					// right as that size grows.
					double modifyXPosition = (width + paintAvatarSymbol.getTextSize()) * 0.465;
					avatarSymbolX = (int) (positionX +  modifyXPosition);
					avatarSymbolY = positionY + (int)(height*0.535f);
					
					statusX = avatarSymbolX + (int)(height*0.13f);
					statusY = avatarSymbolY + (int)(height*0.13f);
					
					final float pointer_offset = 0.78f;
					ringPointerX = (int) (statusX + statusIconSize * pointer_offset);
					ringPointerY = (int) (statusY  - statusIconSize * 0.7f);
					
					for(int i = 0; i < text.length(); ++i) {
						 textDraw = text.substring(0, i+1);
				          if( textWidth < paintText.measureText(textDraw) ) {
				        	  textDraw = text.substring(0, i);
				        	  for(int n = 0; n < text.length(); ++n) {
				        		  textDraw = text.substring(0, n+1) + "...";
				        		  if( textWidth < paintText.measureText(textDraw) ) {
				        			  textDraw = text.substring(0, n) + "...";
				        			  break;
				        		  }
				        	  }
				              break;
				           }
					}
					isCalculated = true;
				}
			}
		}
		
		
		/**
		 * Returned boxed; calcGeometry unboxes it in its test.
		 */
		public Boolean getIsCalculated() {
			return isCalculated;
		}
		
		public void setIsCalculated(Boolean isCalculated_) {
			isCalculated = isCalculated_;
		}
		
		/**
		 * Only sets the flag; callers invalidate the view themselves.
		 */
		public void setSelected(boolean isSelected_) {
			isSelected = isSelected_;
		}
		
		/**
		 * Paint order matters: selection background, then glyph or photo (default avatar when
		 * null), then the border over the avatar square, then the name, then the badge on top. The
		 * selection fill covers the avatar square plus the text width.
		 */
		public void onPaint(Canvas canvas) {
			if(rows == 2 && columns == 2) {
				onPaint2x2(canvas);
			} else {
				Bitmap borderBitmap;
				if(isSelected) {
					Paint paint = new Paint();
					paint.setColor( getResources().getColor(R.color.flat_menu));
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(new Rect(positionX, positionY, positionX + height + textWidth, positionY + height), paint);
					borderBitmap = avatarBorderFlat;
				} else {
					borderBitmap = avatarBorder;
				}
				if(!avatarSymbol.isEmpty()) {
					canvas.drawText(avatarSymbol, avatarSymbolX, avatarSymbolY, paintAvatarSymbol);
				} else {
					if(avatar == null) {
						canvas.drawBitmap(avatarDefault, null, new Rect(positionX, positionY, positionX + height, positionY+height), null);
					} else {
						canvas.drawBitmap(avatar, null, new Rect(positionX, positionY, positionX + height, positionY+height), null);						
					}
				}
				canvas.drawBitmap(borderBitmap, null, new Rect(positionX, positionY, positionX + height, positionY+height), null);
				canvas.drawText(textDraw, textX, textY, paintText);
				onDrawStatus(canvas);
			}
		}
		
		/**
		 * The avatar square is 70% of the cell height, shifted right by (width − side) / 1.7; for
		 * a 200 × 200 cell it is 140 px wide at x + 35. The name is placed by the same divisor
		 * from its measured width.
		 */
		public void onPaint2x2(Canvas canvas) {
			Bitmap borderBitmap;
			if(isSelected) {
				Paint paint = new Paint();
				paint.setColor( getResources().getColor(R.color.flat_menu));
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(new Rect(positionX, positionY, positionX + width, positionY + height), paint);
				borderBitmap = avatarBorderFlat;
			} else {
				borderBitmap = avatarBorder;
			}
			int avSize = (int) (height * 0.7);
			int posAvX = (int) (positionX + (width - avSize)/1.7);
			if(!avatarSymbol.isEmpty()) {
				canvas.drawText(avatarSymbol, avatarSymbolX, avatarSymbolY, paintAvatarSymbol);
			} else {
				if(avatar == null) {
					canvas.drawBitmap(avatarDefault, null, 
							new Rect(posAvX, positionY, posAvX + avSize, positionY + avSize), 
							null);
				} else {
					canvas.drawBitmap(avatar, null, 
							new Rect(posAvX, positionY, posAvX + avSize, positionY + avSize), 
							null);					
				}
			}
			canvas.drawBitmap(borderBitmap, null, 
					new Rect(posAvX, positionY, posAvX + avSize, positionY + avSize), 
					null);	
			
			int textW = (int) paintText.measureText(textDraw);
			canvas.drawText(textDraw, (float)(textX + (width - textW) / 1.7), textY, paintText);
			onDrawStatus(canvas);
		}
		
		/**
		 * Badges are drawn only while chat is online, and never on DTMF or SD cells. A function
		 * key with no presence entry gets the online dot unless its status is hidden or its group
		 * is QPICKUP, PORBIT or EXT. Otherwise the first match wins: talking, ringing, state 1
		 * (ringing for QPICKUP, red dot for others), state 0 (online, nothing for QPICKUP), state
		 * 2 yellow, then away or DND.
		 */
		private void onDrawStatus(Canvas canvas) {
			if(LinphoneManager.isChatOnline && item != null) {
				Colleague colleague = (Colleague) item.item;
				if(colleague != null) {
					if(!"DTMF".equals(colleague.getGroup()) && !"SD".equals(colleague.getGroup())) {
						ColleaguePresence lpresence = LinphoneManager.lastPresence.get(colleague.getExtension());
						if(colleague.isFK()) {
							if(lpresence == null) {
								if(statusVisible && !"QPICKUP".equals(colleague.getGroup()) && !"PORBIT".equals(colleague.getGroup()) && !"EXT".equals(colleague.getGroup())) {								
									onDrawStatusOnline(canvas);
								}
							}
						}
						if(lpresence != null) {
							if(lpresence.isTalking(parent.getContext())) {
								onDrawStatusTalking(canvas);
							} else if(lpresence.isRinging(parent.getContext())) {
								onDrawStatusRinging(canvas);
							} else if(lpresence.state == 1) {
								if("QPICKUP".equals(colleague.getGroup())) {
									onDrawStatusRinging(canvas);
								} else {
									onDrawStatusOnlineRed(canvas);
								}
							} else if(lpresence.state == 0) {
								if(!"QPICKUP".equals(colleague.getGroup())) {
									onDrawStatusOnline(canvas);
								}
							} else if(lpresence.state == 2) {
								onDrawStatusOnlineYellow(canvas);
							} else {
								if(lpresence.isAway()) {
									onDrawStatusOnlineAway(canvas);
								} else if(lpresence.isDND()) {
									onDrawStatusOnlineDnd(canvas);
								} else {
									lpresence.isAvailable();
								}
							}								
						}
					}
				}
			}
		}
		
		/**
		 * Every badge except ringing stops the cell's ring animation, so a cell leaves the
		 * animated state the next time it is drawn with another badge.
		 */
		private void onDrawStatusOnline(Canvas canvas) {
			stopRingAnimation();
			canvas.drawText(symbolCircleFill, statusX, statusY, paintPresenceOnline);
		}
		
		private void onDrawStatusRegistered(Canvas canvas) {
			stopRingAnimation();
			canvas.drawText(symbolCircleFill, statusX, statusY, paintPresenceRegistered);
		}
		
		private void onDrawStatusOnlineRed(Canvas canvas) {
			stopRingAnimation();
			canvas.drawText(symbolCircleFill, statusX, statusY, paintPresenceOnlineRed);
		}
		
		private void onDrawStatusOnlineYellow(Canvas canvas) {
			stopRingAnimation();
			canvas.drawText(symbolCircleFill, statusX, statusY, paintPresenceOnlineYellow);
		}
		
		/**
		 * The white disc goes under the clock glyph so the glyph has a solid backdrop; the DND
		 * badge below is layered the same way.
		 */
		private void onDrawStatusOnlineAway(Canvas canvas) {
			stopRingAnimation();
			canvas.drawText(symbolCircleFill, statusX, statusY, paintPresenceWhiteFont);
			canvas.drawText(symbolAway, statusX, statusY, paintPresenceAway);			
		}
		
		private void onDrawStatusOnlineDnd(Canvas canvas) {
			stopRingAnimation();
			canvas.drawText(symbolCircleFill, statusX, statusY, paintPresenceWhiteFont);
			canvas.drawText(symbolDnd, statusX, statusY, paintPresenceDnd);			
		}		
		
		private void onDrawStatusTalking(Canvas canvas) {
			stopRingAnimation();
			canvas.drawText(symbolRingingTalking, statusX, statusY, paintPresenceOnlineRed);
		}
		
		/**
		 * Starts this cell's animation and the shared repainter (both do nothing if already
		 * running), draws the phone glyph in green, then the pointer in red, using the smaller
		 * pointer paint on Lollipop and newer. The pointer moves down and left by (iconSize / 10)
		 * × value / 2; with iconSize 9 and value 4 that is 1.8 px.
		 */
		private void onDrawStatusRinging(Canvas canvas) {
			
			startRingAnimation();
			canvas.drawText(symbolRingingTalking, statusX, statusY, paintPresenceOnline);
			Paint p_ = paintPresenceOnlineRed;
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				p_ = paintPresenceOnlineRedPointer;
			}
			if(ringAnimation == null) {
				canvas.drawText(symbolRingingPointer, ringPointerX, ringPointerY, p_);
			} else {
				float newPointerX = ringPointerX;
				float newPointerY = ringPointerY;
				// On Lollipop and newer the pointer's start is shifted further left by 5% of its x
				// coordinate.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					newPointerX -= newPointerX * 0.05f;
					newPointerY += newPointerX * 0.005f;
				}
				float iconSize = statusIconSize;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					iconSize = statusIconSize * SCALE_RING;
				}
				newPointerX = newPointerX - (iconSize / ringAnimation.getMaxValue()) * ringAnimation.getValue() / 2;
				newPointerY = newPointerY + (iconSize / ringAnimation.getMaxValue()) * ringAnimation.getValue() / 2;
				canvas.drawText(symbolRingingPointer, newPointerX, newPointerY, p_);
			}
		}
		
		
		/**
		 * A counter that steps 1, 2 … 10 and back to 1 every 100 ms on its own timer thread, so
		 * one sweep of the pointer takes about one second. start() does nothing while running;
		 * stop() resets the value to 1 and allows a later restart.
		 */
		public class LinearAnimation {
			private static final int VALUE_MAX = 10;
			private int value = 1;
			private Timer timer = null;
			public void start() {
				if(timer == null) {
					timer = new Timer();
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							if(value < VALUE_MAX) {
								++value;
							} else {
								value = 1;
							}
						}
					}, 100, 100);
				}
			}
			
			public void stop() {
				if(timer != null) {
					timer.cancel();
				}
				timer = null;
				value = 1;
			}
			
			public int getMaxValue() {
				return (VALUE_MAX);
			}
			
			public int getValue() {
				return (value);
			}
			
			@Override
			protected void finalize() throws Throwable {
				stop();
				super.finalize();
			}		
		}
		/**
		 * Non-null exactly while the cell is ringing; the shared repainter reads this through
		 * isRingingAnimation.
		 */
		private LinearAnimation ringAnimation = null;
		
		private void startRingAnimation() {
			if(ringAnimation == null) {
				ringAnimation = new LinearAnimation();
			}
			ringAnimation.start();
			startRingRepainter();
		}
		
		/**
		 * Nulling the field lets the shared repainter find no ringing cell on its next tick and
		 * stop itself.
		 */
		private void stopRingAnimation() {
			if(ringAnimation != null) {
				ringAnimation.stop();
				ringAnimation = null;
			}
		}
		
		public boolean isRingingAnimation() {
			return (ringAnimation != null);
		}

		@Override
		protected void finalize() throws Throwable {
			stopRingAnimation();
			super.finalize();
		}
    }
    
	/**
	 * The press point is updated on DOWN and MOVE and the release point on UP; onClick treats a
	 * touch as a tap only when the two match exactly.
	 */
	public class PositionTouch {
		private float downX = 0;
		private float downY = 0;
		private float upX = 0;
		private float upY = 0;
		
		public void setPositionDown(float posX, float posY) {
			downX = posX;
			downY = posY;
		}
		
		public void setPositionUp(float posX, float posY) {
			upX = posX;
			upY = posY;
		}
		
		public boolean isDownAndUpEqual() {
			return (downX == upX) && (downY == upY);
		}
		
		/**
		 * The getters return the release point, which onClick uses to find the tapped cell.
		 */
		public float getX() {
			return (upX);
		}
		
		public float getY() {
			return (upY);
		}
	}

	@Override
	public void onCallClick(int calltype, String callTo) {
		if(calltype == 0) {
			if((LinphoneActivity.callTypeVOIP)) {
				LinphoneActivity.instance().newOutgoingCallINSD(LinphoneUtils.getUsernameFromAddress(callTo), callTo);
			} else {									
				LinphoneActivity.instance().gsmCall(LinphoneUtils.getUsernameFromAddress(callTo), callTo, null);
			}
		} else if(calltype == 1) {
			LinphoneActivity.instance().showChatDetail(callTo);
		} else if(calltype == 2) {
			LinphoneActivity.instance().setAddressGoToDialerAndCall("pickup*" + LinphoneUtils.getUsernameFromAddress(callTo), callTo, null);
		} else if(calltype == 3) {
			// The tones run on their own thread because of the sleeps. They are sent only while
			// the current call's streams are running. Each character plays a local tone for 200
			// ms, is sent in-band if a call is active, then pauses 200 ms, so "123" takes about
			// 1.2 s.
			Thread syncThread = new Thread( new Runnable() {
				@Override
				public void run() {
					try {
						LinphoneCore lc = LinphoneManager.getLc();
						LinphoneCall curCall = lc.getCurrentCall();
						if(curCall != null) {
							LinphoneCall.State state = curCall.getState();
							if(state ==  LinphoneCall.State.StreamsRunning) {
								for (int i = 0; i < callTo.length(); ++i) {
									LinphoneManager.getInstance().playDtmf(getContext().getContentResolver(), callTo.charAt(i));
									Thread.sleep(200);
									lc.stopDtmf();
									if(lc.isIncall()) {
										lc.sendDtmf(callTo.charAt(i));
									}					
									Thread.sleep(200);
								}
							}
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			syncThread.start();
		}
	}
	@Override
	public void onClickEvent(int calltype, int event) {
		
	}
}
