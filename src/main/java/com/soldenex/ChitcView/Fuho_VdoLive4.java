/*
 * Shows four live video streams from one device in a two-by-two grid. Each tile is fed by its own
 * worker thread, which opens a vehicleDecode connection using the server, port and credentials
 * read from the launching Intent extras, then posts frames to the UI as bitmaps. onResume starts
 * the four workers and a status thread that sends the shared gShowStatus text through MyHandler to
 * tvState every 500 ms. The isRunning flags, set in onResume and cleared by onPause or the Close
 * dialog, end the frame loops. Tapping selects a tile, a double tap toggles grid and single view,
 * and a long horizontal swipe in single view moves to a neighbouring tile.
 */
package com.soldenex.ChitcView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalviria.vehicle.vehicleDecode;

import java.util.ArrayList;

/**
 * The Runnable side of this activity is only the double-tap reset: isDoubleClick posts this object
 * to clickHandler, so run() clears the tap counter 500 ms after a first tap.
 */
public class Fuho_VdoLive4 extends Activity implements   Runnable
{

	private ImageButton btnCircleAdd,btnCircleReduce;
	private ImageButton btnFar,btnNear;
	private ImageButton btnZoomIn,btnZoomOut;

	private ImageButton btnUp,btnDown,btnLeft,btnRight;




	private Button btnBack;
	private TextView tvTitle,tvInfo,tvState,tvVdoCarStatus;
		
	private ViewPager viewPager;  
	private ArrayList<View> views;  
	private ImageView[] imageViews;
	private ViewGroup indicatorView;


	
	private  final int SHOW_STATE = 0;
	private  final int SHOW_INFO = 1;

 	private MyHandler handler;
 	
	public ImageView[] mImageView = new ImageView[4]; 
    public static final byte MD_STOP			= 0;
 	public static final byte ACTION_ZOOMReduce    = 5;
	public static final byte ACTION_ZOOMADD       = 6;
	public static final byte ACTION_FOCUSADD      = 7;
	public static final byte ACTION_FOCUSReduce   = 8;
	public static final byte MD_UP					= 9;
    public static final byte MD_DOWN				= 10;
	public static final byte MD_LEFT			    = 11;
	public static final byte MD_RIGHT				= 12;
	public static final byte ACTION_Circle_Add    = 13;
	public static final byte ACTION_Circle_Reduce = 14;
 	public TextView[] tvRec = new TextView[4];
 	/**
 	 * Entry i of imgId, layoutId and recId all belong to tile i, and InitView binds them together
 	 * by that index.
 	 */
 	public int[] imgId = new int[]{R.id.imageview,R.id.imageview1,R.id.imageview2,R.id.imageview3};  
 	public int[] layoutId = new int[]{R.id.LinearLayout_Image0,R.id.LinearLayout_Image1,R.id.LinearLayout_Image2,R.id.LinearLayout_Image3};
	public int[] recId = { R.id.tvrec0, R.id.tvrec1, R.id.tvrec2, R.id.tvrec3 };
 	private int currentPlay = 0;
 	private FrameLayout ImageLinearLayout[] =new FrameLayout[4];
    private LinearLayout LinearLayout_Group[] =new LinearLayout[2]; 
	public AnimationDrawable[] rocketAnimation = new AnimationDrawable[4];

	public int[] Player_Chanel = new int[4];
	public String[] Player_Title = new String[4];
	
	int CurrentSelectPlayer = 0;
	


 	private boolean isPlay = false;
	private boolean isShowInfo = true;
	private boolean isShowCloudPanel = false;
	private boolean isShowControlPanel = false;
	private boolean isStopCloudCommand = false;
	/**
	 * True while a single tile fills the screen; fourToOne sets it and oneToFour clears it, and it
	 * changes how swipes and selection highlighting behave.
	 */
	private boolean isOnePlayer = false;

	/**
	 * Number of taps waiting to be paired into a double tap, either 0 or 1; firstClick and
	 * secondClick hold their times in milliseconds.
	 */
	private int count=0;  
	private long firstClick=0;  
	private long secondClick=0;  


	
 	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

 		// Portrait is locked at start; MyHandler switches to sensor orientation once the first
 		// status message arrives.
 		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.fuho_ac_live4);
 		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
		WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		// The extras must be read before InitView, which uses DeviceAlias, DeviceId and
		// ChannelNum.
		Bundle myBundle = this.getIntent().getExtras();
		ServerIP = myBundle.getString("ServerIP");
		Port = myBundle.getInt("Port");
		GroupNameCHT = myBundle.getString("GroupNameCHT");
		DeviceId = myBundle.getString("DeviceId");
		DeviceAlias = myBundle.getString("DeviceAlias");
		ChannelNum = myBundle.getInt("ChannelNum");
		UserId = myBundle.getString("UserId");
		Password = myBundle.getString("Password");

		InitView();
		// The handler is created here on the main thread, so ShowStateInfoThread, started later in
		// onResume, always finds it set and its messages run on the UI thread.
		handler = new MyHandler();

	}

	/**
	 * Sets the four run flags after the workers have been started; each worker first sleeps at
	 * least 400 ms and then checks its flag, so the flags are normally set by the time they are
	 * read.
	 */
	private void videoConnAll() {
		try {
			for (int i = 0; i < 4; i++) {
				isRunning[i] = true;
			}
		} catch (Exception e) {
			Toast.makeText(this, "fuho_vProcess錯誤 . . .\n" + e.toString(), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();	
 
		// A fresh set of workers starts on every resume, and each new worker stops and clears any
		// decoder still held in its slot before creating its own.
		for( int i=0 ; i < 4; i++)
		{
			vProcess[i] = new videoProcess(i);
			vProcess[i].start();
 		}
		gResumeCnt++;
		new ShowStateInfoThread().start();
		videoConnAll( );
 	}
 	
 
 
	public void InitView() 
	{
	    LinearLayout_Group[0] = (LinearLayout) findViewById(R.id.LinearLayout_Group0);
		LinearLayout_Group[1] = (LinearLayout) findViewById(R.id.LinearLayout_Group1);
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		if(	DeviceAlias.length() > 0){
			tvTitle.setText(DeviceAlias);
		}
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnHeadClick());
		
   	
		rlTitle = (RelativeLayout) findViewById(R.id.rlTitle);
		rlState = (RelativeLayout) findViewById(R.id.rlState);
		tvState = (TextView) findViewById(R.id.tvState);
		rlCloudPanel = (RelativeLayout) findViewById(R.id.rlCloudPanel);
		llControlPanel = (LinearLayout) findViewById(R.id.llControlPanel);
		btnFull = (ImageButton) findViewById(R.id.btnFull);
		
		 
        views = new ArrayList<View>();  
    
 
        for(int i=0; i<4; i++) {  
            mImageView[i] = (ImageView) findViewById(imgId[i]);  
            mImageView[i].setOnTouchListener(new OnTouch());  
            mImageView[i].setScaleType(ScaleType.FIT_XY);  
            ImageLinearLayout[i] = (FrameLayout)findViewById(layoutId[i]);
			tvRec[i] = (TextView)findViewById(recId[i]);
        } 
		
 		// With a device id, only channels below ChannelNum are marked 1 and the rest keep -1; for
 		// example ChannelNum 2 gives {1,1,-1,-1,-1,-1,-1,-1}. Without a device id, all eight are
 		// marked.
 		if (DeviceId.length() > 0 ){
			for(int i=0 ; i < 8 ; i++)
			{
  				if (ChannelNum > i){
					controlStatus[i] = 1;
				}
			}
		}
		else{
			for(int i=0 ; i < 8 ; i++){
				controlStatus[i] = 1;
			}
		}
			
	}
	

	/**
	 * Worker threads may not touch views, so the bitmap is handed to the UI thread; a failure
	 * there is shown as a toast rather than ending the worker.
	 */
	private void refreshImage(final Bitmap bitmap ,final int i)
	{
		runOnUiThread( new Runnable()
		{
			public void run() 
			{	
				try{	
 		 		 	mImageView[i].setImageBitmap(bitmap);
				}
				catch(Exception e)
				{
					Toast.makeText(Fuho_VdoLive4.this, "mImageView[" +i+"] 錯誤 . . .\n" + e.toString(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}

			}
		});
	}

	public void Play()
	{

		System.out.println("-------------播放-----------------");
	}
	
	public void Stop()
	{

		System.out.println("-------------停止-----------------");
	}

	 
	/**
	 * Packs the text into a pooled Message; MyHandler reads only obj, so status and t travel along
	 * without effect there.
	 */
	public void ShowStateInfo(String s,final int status,int t) 
	{
		Message msg = Message.obtain();
		msg.arg1 = status;
		msg.obj = s;
		msg.what = t;
		handler.sendMessage(msg);
	}
	
	
	/**
	 * Flips the cloud panel to the opposite of its current state.
	 */
	public void ToggleCloudPanelCtontrol()
	{ 
		if(isShowCloudPanel){
			HideCloudPanel();
		}
		else{
			ShowCloudPanel();
		}
	}
	
	/**
	 * Re-applies the current cloud-panel state without changing it.
	 */
	public void ShowHideCloudPanel()
	{ 
		if(isShowCloudPanel){
			ShowCloudPanel();
		}
		else{
			HideCloudPanel();
		}
	}
 	
 	
    public void HideCloudPanel(){  
	    
		rlCloudPanel.setVisibility(View.GONE);
		// The same layout params are set back, which asks the control panel to lay itself out
		// again.
		RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) llControlPanel.getLayoutParams();
		llControlPanel.setLayoutParams(p);
		btnFull.setBackgroundResource(R.drawable.live_show_selector);
		isShowCloudPanel = false;
    } 
    
    public void ShowCloudPanel(){
	}
 
    @Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);  
		// In landscape, the title, state bar and both panels are hidden so the tiles can take the
		// whole screen. On return to portrait they are shown again, and the cloud panel is hidden
		// again if its flag says it was closed.
		if(newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE){
			rlTitle.setVisibility(View.GONE);
			rlState.setVisibility(View.GONE);
			rlCloudPanel.setVisibility(View.GONE);
			llControlPanel.setVisibility(View.GONE);
			for(int i=0; i<4; i++){
				mImageView[i].setScaleType(ScaleType.FIT_XY);
			}
		}
		else{
			rlTitle.setVisibility(View.VISIBLE);
			rlState.setVisibility(View.VISIBLE);
			rlCloudPanel.setVisibility(View.VISIBLE);
			llControlPanel.setVisibility(View.VISIBLE);
			for(int i=0; i<4; i++) {
				mImageView[i].setScaleType(ScaleType.FIT_XY);
			}
			if(!isShowCloudPanel){
				HideCloudPanel();
			}
		}
	}
	
	public void InitCloudPanel( ){
		ShowCloudPanel();
		btnFull.setVisibility(View.VISIBLE);
	}

	public void SetControlPanelEnable(boolean isEnable){
		btnUp.setEnabled(isEnable);
		btnDown.setEnabled(isEnable);
		btnLeft.setEnabled(isEnable);
		btnRight.setEnabled(isEnable);
		btnZoomIn.setEnabled(isEnable);
		btnZoomOut.setEnabled(isEnable);
		btnNear.setEnabled(isEnable);
		btnFar.setEnabled(isEnable);
		btnCircleAdd.setEnabled(isEnable);
		btnCircleReduce.setEnabled(isEnable);
	}

	/*select  the view*/
	public   void selectView(int Num)
	{

		for(int i=0;i<4;i++)
		{
			if(i==Num)
			{
				if(isOnePlayer)
					ImageLinearLayout[i].setBackgroundColor(Color.BLACK);
				else
					ImageLinearLayout[i].setBackgroundResource(R.drawable.fourview_1);
			}
			else
			{
				ImageLinearLayout[i].setBackgroundResource(R.drawable.fourview_0);
			}
		}



	}

	/*
	 event: finger down  action= 0
	 event: finger up  action = 1
	 event: second finger up  action =6
	* */

	private Point point0 = new Point();
	private Point point1 = new Point();
	/**
	 * ACTION_DOWN runs the double-tap check and records the start point. ACTION_UP compares x
	 * positions, and in single view a move of more than 250 px switches tiles. For example, down
	 * at x=600 and up at x=300 on tile 1 moves to tile 2, while the same swipe on tile 3 stays on
	 * 3. The returned value is the double-tap result, false when a toggle happened.
	 */
	public  boolean setMovingEvent(MotionEvent event,int i)
	{
		boolean isclick = true;
		boolean isFound = false;
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN :
				// isDoubleClick must run before currentPlay is updated, because it only counts
				// taps on the tile that was already selected.
				isclick = isDoubleClick(i);
				currentPlay=i;
				point0.x = (int) event.getX();
				point0.y = (int) event.getY();
				Log.i("", "event.x0 =" + point0.x);
				break;
			case MotionEvent.ACTION_UP :
				point1.x = (int) event.getX();
				point1.y = (int) event.getY();
				Log.e("", "event.x1=" + point1.x);
				if(isOnePlayer) {

					int oldSelect = currentPlay;
					if (point1.x > point0.x && Math.abs(point1.x - point0.x) > 250)   //right
					{

						// Each of these loops runs at most once: it either steps one tile or
						// restores the old index at the edge.
						while(!isFound)
						{
							if(currentPlay<=0)
							{
								currentPlay=oldSelect;
								break;
							}
							else
							{
								currentPlay--;
								isFound = true;
							}

						}
						showOnePlayer(currentPlay);
						Log.e("", "event.~~~~~to left" + currentPlay);
						// Resetting the tap counter keeps the swipe's own down event from pairing
						// with a later tap into a double tap.
						count=0;
					}
					else if (point1.x < point0.x && Math.abs(point1.x - point0.x) > 250) //left
					{

						while(!isFound)
						{
							if(currentPlay>=3)
							{
								currentPlay=oldSelect;
								break;
							}
							else
							{
								currentPlay++;
								isFound = true;
							}

						}
						showOnePlayer(currentPlay);
						count=0;
						Log.e("", "event.~~~~~to right" + currentPlay);

					}
				}
				break;

			case  MotionEvent.ACTION_POINTER_UP :
				Log.e("","event.~~~~~to up" +currentPlay);

		}

		return isclick;


	}

	/**
	 * Tiles 0 and 1 sit in group 0 and tiles 2 and 3 in group 1, so the group holding the tile is
	 * shown and the other tiles are hidden.
	 */
	public  void showOnePlayer(int location)
	{

		if(location < 2)
		{
			LinearLayout_Group[0].setVisibility(LinearLayout.VISIBLE);
			LinearLayout_Group[1].setVisibility(LinearLayout.GONE);
		}
		else
		{
			LinearLayout_Group[0].setVisibility(LinearLayout.GONE);
			LinearLayout_Group[1].setVisibility(LinearLayout.VISIBLE);

		}

		for(int i=0;i<4;i++)
		{

				if(i!=location)
					ImageLinearLayout[i].setVisibility(FrameLayout.GONE);
				else
					ImageLinearLayout[i].setVisibility(FrameLayout.VISIBLE);

		}

	}

	/**
	 * A first tap on the selected tile sets count to 1 and schedules run() to reset it after 500
	 * ms. A second tap within 500 ms switches between grid and single view. Taps on a tile other
	 * than the selected one leave the counter alone.
	 */
	public  boolean isDoubleClick( int i)
	{
		boolean isclick = true;

		if(count==0 && currentPlay==i ){  
			count++;  
			firstClick = System.currentTimeMillis();  
			clickHandler.postDelayed(this, 500);  
		}else if(count==1 && currentPlay==i){  
			secondClick = System.currentTimeMillis();  
			if(secondClick - firstClick<500)  
			{  
				// double click switches between one view and four views
				isclick=false;

				if(isOnePlayer)
				{
					oneToFour();
				}
 				else
				{
 					fourToOne(currentPlay);
				}
  
				count = 0;  
				Log.i("count", "click~~~~~~!!! count is "+count);
 
			}  
		}

		return isclick;
	}

	/**
	 * The row is picked by integer division, for example tile 3 gives 3/2 = 1, which is group 1.
	 * The kept tile stays visible, since only the others are hidden.
	 */
	public  void fourToOne(int currentPlay)
	{
		Log.i("click", "click~~~16~~!! 4 to 1"  );
 		isOnePlayer=true;
		if(currentPlay/2 == 0)
		{
			LinearLayout_Group[0].setVisibility(LinearLayout.VISIBLE);
			LinearLayout_Group[1].setVisibility(LinearLayout.GONE);
 		}
		else if(currentPlay/2 ==1)
		{
			LinearLayout_Group[0].setVisibility(LinearLayout.GONE);
			LinearLayout_Group[1].setVisibility(LinearLayout.VISIBLE);
		}
 		for(int i=0;i<4;i++)
		{
			if(i!=currentPlay) ImageLinearLayout[i].setVisibility(FrameLayout.GONE);

		}

	}

	/**
	 * Shows both rows and all four tiles again, undoing both fourToOne and showOnePlayer.
	 */
	public  void oneToFour()
	{

		Log.i("click", "click~~~16~~!! 1 to 4"  );
		isOnePlayer=false;
 		LinearLayout_Group[0].setVisibility(LinearLayout.VISIBLE);
 		LinearLayout_Group[1].setVisibility(LinearLayout.VISIBLE);
		for(int i=0;i<4;i++)
		{

			ImageLinearLayout[i].setVisibility(FrameLayout.VISIBLE);

		}

	}
 	
	@Override
	protected void onPause() 
	{ 
		// Clearing isShowInfo ends the status thread after its current sleep, and clearing
		// isRunning makes each frame loop exit at its next check.
		isShowInfo = false; 
  		
		for(int i=0 ; i < 4 ; i++)
		{
			isRunning[i] = false;
		}  
		super.onPause();
	}
	
	
	@Override
	protected void onDestroy() 
	{  
		try{
			super.onDestroy();
 
			isShowInfo = false;
			// Leaving without the dialog stops the decoders here.
			for (int i = 0; i < 4; i++) {
				vehicleDecode decode = vdecode[i];
				if (decode != null) decode.stop();
			}
			Thread.sleep(200);
		}catch (Exception e) {				 
			e.printStackTrace();
		}	
	
	}
	
 
	 
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
 		boolean ret= false;
		// Back is routed to the confirmation dialog and reported as handled, so the default back
		// action does not close the activity by itself.
		if(keyCode == KeyEvent.KEYCODE_BACK ){
			Close();
 			ret = true;
		}else{
			ret = super.onKeyDown(keyCode, event);	
		}
		
		return ret;
	}
	
 
	/**
	 * On confirm, the decoders are stopped on a separate thread so the UI is not held up, and
	 * finish runs right away. isRunning is cleared before stop so each worker leaves its loop,
	 * while the worker keeps its own decoder reference.
	 */
	public void Close(){  
		new AlertDialog.Builder(this)
		.setTitle("範例科技監控系統")  
		.setMessage("是否離開影像視窗？")  
		.setPositiveButton("確定",	
				new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){	
 				isShowInfo = false;
					Thread  Threadplay = new Thread( new Runnable()
					{
						public synchronized void run()
						{

							for(int i=0 ; i < 4 ; i++)
							{
								// Each slot has its own try, so a failure on one slot, such as a
								// slot that has no decoder, still lets the remaining slots be
								// stopped.
								try{
 									isRunning[i] = false;
									vdecode[i].stop();
									vdecode[i]=null;
								}catch (Exception e) {
									e.printStackTrace();
								}
							}

						}
					});
					Threadplay.start();
					finish();
		        }
		    }
		)
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			 public void onClick(DialogInterface dialog, int id) {

		        dialog.cancel();
		     }
		 })
		.setCancelable(false)
		.show();
	}
 	
	public void openOptionsDialog(String title,String MessageTip){
		
		new AlertDialog.Builder(Fuho_VdoLive4.this)
		.setTitle(title)
		.setMessage( MessageTip)
		.setPositiveButton(getResources().getString(R.string.ok),
		new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) 
			{
			}
		 })
		.show();
	}
 
	/**
	 * Runs on the main thread that created it. Every status message rewrites tvState and sets
	 * sensor orientation again.
	 */
	class MyHandler extends Handler {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
  			tvState.setText(msg.obj.toString());
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
 		}
	}
 
	 
	
	public class OnHeadClick implements OnClickListener{
		@Override
		public void onClick(View v) {	
			switch (v.getId()) {
			case R.id.btnBack: 
				Close();
			break;
			} 
		}	 
	 
	}
	 
	
	
 
	
	/**
	 * Maps the touched image view to its tile index, passes the event on, then redraws the
	 * selection highlight for whichever tile is current after the event.
	 */
	public class OnTouch implements OnTouchListener{  
		@Override  
		public boolean onTouch(View v, MotionEvent event) {
			boolean isclick = false;
 				switch (v.getId()){
					case R.id.imageview:
						isclick = setMovingEvent(event,0);
						break;
					case R.id.imageview1:
						isclick = setMovingEvent(event,1);
						break;
					case R.id.imageview2:
						isclick = setMovingEvent(event,2);
						break;
					case R.id.imageview3:
						isclick = setMovingEvent(event,3);
						break;
 
				}
			selectView(currentPlay); 
			return  isclick;
		}       
	}  
	

	
	
	public class OnControlClick implements OnClickListener{
		@Override
		public void onClick(View v)
		{	
		}
	}	

	
	/**
	 * Posted 500 ms after a first tap; once it runs, the next tap counts as a new first tap.
	 */
	@Override
	public void run() 
	{
		   // resets the double click counter after the delay
		   count = 0;  
		
	}


/*		page indicator*/
 	class GuidePageChangeListener implements OnPageChangeListener {  
		
		@Override  
		public void onPageScrollStateChanged(int arg0) {  
			
		}  
		
		@Override  
		public void onPageScrolled(int arg0, float arg1, int arg2) {  

		}  
	
		@Override  
		public void onPageSelected(int arg0) {  
			
			// Marks the selected page's dot as focused and resets every other dot.
			for (int i = 0; i < imageViews.length; i++) {  
 				imageViews[arg0].setBackgroundResource(R.drawable.page_indicator_focused);
  				if (arg0 != i) imageViews[i].setBackgroundResource(R.drawable.page_indicator);
			}	
		}
	}   

	
	
	public class OnChannelClick implements OnClickListener{
		@Override
		public void onClick(View v)
		{	
		}	
	}
	



	private Button[] btnChannel = new Button[8];
 	private int[] controlStatus = new int[]{-1,-1,-1,-1,-1,-1,-1,-1};
	
	private LinearLayout llControlPanel;

	private RelativeLayout rlState;
	private RelativeLayout rlTitle;
	private String ServerIP = "";
	private int Port = 0;
	private String GroupNameCHT = "";
	private String DeviceId = "";
	private String DeviceAlias = "";
	private int ChannelNum = 0;
	private String UserId = "";
	private String Password = "";
	
	
	private boolean[] isRunning = new boolean[4];
	private int[][] videoData = new int[4][];
	
	
	
	
	public  class OnGesture  implements GestureDetector.OnGestureListener {
		@Override
		public boolean onDown(MotionEvent arg0) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
				float arg3) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent arg0) {

		}

		public void PlayeInNewView(String Devid) 
		{
			Stop();
			System.out.println("新的播放地址：" + Devid);
			Play();
		}

		@Override
		public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
				float arg2, float arg3) {
			
			return false;
		}

		@Override
		public void onShowPress(MotionEvent arg0) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}


		/**
		 * When the animation ends, the current tile is blanked, the title is reset, playback is
		 * restarted for DeviceId and the cloud panel is set up again; any failure is only printed.
		 */
		class OnAnimation implements AnimationListener{
			
			@Override
			public void onAnimationEnd(Animation animation) {
				try{

		 			mImageView[currentPlay].setImageDrawable(new ColorDrawable(Color.BLACK));  
					tvTitle.setText(DeviceAlias);
					
					route = "";
					PlayeInNewView(DeviceId);
										
       				InitCloudPanel(); 

					 
				}catch (Exception e) {
					e.printStackTrace();
				}
								

			}
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
		}

	}  
	 
	
	/**
	 * One worker per tile. It clears the slot's old decoder, waits a staggered delay, connects,
	 * and then copies frames to the screen. Start delays are 400*(index+1)+index ms, so 400 ms for
	 * tile 0 and 1603 ms for tile 3.
	 */
	public class videoProcess extends Thread{ 
		
		private int index;
		
		videoProcess(int i){
			index = i;
		}
		public void run() { 
			try{
  				gConnCnt++; 
				if (vdecode[index] != null){					
					vdecode[index].stop();
					vdecode[index] = null;
				}
 				Thread.sleep(400 * (index + 1 ) + index);
				// Paused meanwhile: no decoder is made for a screen that is not shown.
				if (!isRunning[index]) return;
				
 				gShowStatus = "影像來源[" + (index + 1) + "] 連線中.....";  

				// The loop keeps its own reference, since Close may clear vdecode[index] meanwhile.
				vehicleDecode decode = new vehicleDecode(DeviceId, index, ServerIP, Port, UserId, Password);
				vdecode[index] = decode;
				int[] wh = decode.start();
				
				if(wh != null){
					// A started stream marks the slot 0 and a failed start marks it 1.
					controlStatus[index] = 0;
				}
				else{
				 	controlStatus[index] = 1; 
				}
				
				// The loop runs until isRunning for this slot is cleared by onPause or Close, or
				// no frame comes. A failed start never enters it.
				while (wh != null && isRunning[index]){
					videoData[index] = decode.getVideoImage(); 
					// None when the decoder was stopped before its first frame, or none came for 20 s.
					if (videoData[index] == null) break;
 					// The frame uses wh[0] as both width and row stride and wh[1] as height, so
 					// the pixel array must hold at least wh[0]*wh[1] values.
 					Bitmap bitmap = Bitmap.createBitmap( videoData[index] , 0, wh[0], wh[0], wh[1], Config.ARGB_8888);
 					refreshImage( bitmap, index );
					
		 			// The pause between frames grows with the tile index: 100 ms for tile 0 up to
		 			// 403 ms for tile 3.
		 			Thread.sleep(100 * (index + 1 ) + index);
					
		 			// All workers write this one shared status string, so the status bar shows
		 			// whichever worker wrote last.
		 			gShowStatus = "影像來源[" + (index + 1) + "] 播放中.....";   
				}
				
			}catch (InterruptedException e) {				
				e.printStackTrace();
			}  			
		}
	}
		
	private String route;
	
	private ImageButton btnFull;
	private ImageButton btnRecord;
	private ImageButton btnPlay,btnSnap, btnTalk,btnStop;
  	private ImageButton btnFavorite,btnHelp;
	
	private RelativeLayout rlCloudPanel;

 
	private int gResumeCnt = 0;
	private int gConnCnt = 0;
 	private videoProcess[] vProcess = new videoProcess[4];
	private vehicleDecode[] vdecode = new vehicleDecode[4];
	
	private String gShowStatus = "";


	/**
	 * Publishes the shared status text every 500 ms until isShowInfo is cleared by onPause,
	 * onDestroy or the Close dialog.
	 */
	class ShowStateInfoThread extends Thread{
   		
	     public void run() 
	     {	    	 	  
	    	 isShowInfo = true;
	         while(isShowInfo)
	         {
	        	 try {
					Thread.sleep(500);
		        	 ShowStateInfo( gShowStatus,0, SHOW_STATE );
	        	 
				} catch (InterruptedException e) {
					e.printStackTrace();				
				} 
	         }
	     }
	} 
	

	/**
	 * Created with the activity on the main thread, so the double-tap reset in run() executes
	 * there too.
	 */
	public Handler clickHandler = new Handler();

}
