/*
 * Shows live video from a networked device as a grid of channel tiles, with a single-tile zoom
 * mode and audio for some channels. onCreate reads the connection settings from the intent.
 * InitView builds the rows of tiles, and InitVideo opens the device through DvrNet and starts one
 * AVStream per channel. Decoded frames come back through mRealPlayInterface, and SimpleDraw paints
 * each one into the SurfaceView at the same index. Touches pass through OnTouch, setMovingEvent
 * and isDoubleClick, which share currentPlay, count and isOnePlayer to switch between grid and
 * single view and to step channels by swiping; Close and onDestroy release the device handle and
 * the audio track.
 */
package com.soldenex.ChitcView;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dvr.avstream.AVStream;
import com.dvr.avstream.AudioTrackInterface;
import com.dvr.avstream.RealPlayInterface;
import com.dvr.net.DvrNet;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Implementing Runnable lets the activity post itself through clickHandler as the 500 ms timeout
 * that ends a pending double tap in isDoubleClick.
 */
public class VdoMultiLive extends Activity implements Runnable{

    private static final String TAG = "D系列";
    private LinearLayout Linear_multiView;
    private MyHandler handler;
    public ArrayList myList = new ArrayList();
    /**
     * View-side arrays are indexed by view id 0 to 7, so ChannelNum must stay at most 8; the
     * stream-side arrays further down have 32 slots, matching MAX_CHANNEL_COUNT.
     */
    public SurfaceView[] mSurfaceView = new SurfaceView[8];
    public SurfaceHolder[] mSurfaceHolder = new SurfaceHolder[8];
    /**
     * Holds the channel last pressed. isDoubleClick compares against it before setMovingEvent
     * updates it, and swipes in single view move it one step at a time.
     */
    private int currentPlay = 0; //current click view
    private FrameLayout[] ImageLinearLayout = new FrameLayout[8];
    /**
     * With two tiles per row, four rows cover the eight tile slots.
     */
    private LinearLayout[] LinearLayout_Group = new LinearLayout[4];
    public AnimationDrawable[] rocketAnimation = new AnimationDrawable[8];
    public int[] Player_Chanel = new int[8];
    public String[] Player_Title = new String[8];
    int CurrentSelectPlayer = 0;
    private Button btnBack;
    private TextView tvTitle;
    /**
     * True while only one tile is shown. It chooses the highlight style in selectView, the
     * direction a double tap toggles, and whether swipes are handled.
     */
    private boolean isOnePlayer = false;
    /**
     * Number of taps pending in the double-tap window, either 0 or 1. run() resets it when the
     * posted timeout fires.
     */
    private int count = 0;
    private long fTime = 0;
    private long sTime = 0;
    public Handler clickHandler = new Handler();
    /**
     * Touch-down and touch-up positions within the tile, compared on ACTION_UP to detect a
     * horizontal swipe.
     */
    private Point point0 = new Point();
    private Point point1 = new Point();
    private RelativeLayout rlTitle;
    /**
     * Size of the most recent frame from any channel. It is shared by all channels, and SimpleDraw
     * sizes each channel's bitmap from it.
     */
    private int mWidth = 0;
    private int mHeight = 0;
    public DvrNet mDvrNet = new DvrNet();
    public AVStream[] mAVStream = new AVStream[32];
    public Bitmap[] VideoBlt = new Bitmap[32];
    /**
     * Per-channel RGB_565 pixel store. bytebuffer wraps the same array, so writes into mPixel are
     * what the bitmap copy reads.
     */
    public byte[][] mPixel = new byte[32][];
    public ByteBuffer[] bytebuffer = new ByteBuffer[32];
    private String ServerIP = "";
    private int Port = 0;
    private String GroupNameCHT = "";
    private String DeviceId = "";
    private String DeviceAlias  = "";
    private String route;
    private int ChannelNum = 0;	
    private String UserId = "";
    private String Password = "";
    private static final int MAX_CHANNEL_COUNT = 32;
    /**
     * Device kind passed to GetDeviceHandle; InitVideo replaces it for the listed servers.
     */
    private int kind = 124;
    private static final int sampleRateInHz = 8000;
    private static final int channelConfig  = AudioFormat.CHANNEL_OUT_MONO;
    private static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Computed once when the class loads, as the smallest stream buffer AudioTrack accepts for
     * 8000 Hz mono 16-bit PCM.
     */
    private static final int bufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat);
    private AudioTrack trackPlayer;
    /**
     * Layout order used only when ChannelNum is 5: the first slot, which sits alone in the top
     * row, holds view 4, followed by views 0 to 3.
     */
    private int[] arrViewId = {4,0,1,2,3};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed here until MyHandler handles its first message and switches to sensor
        // orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.cam_ac_multilive);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); //螢幕一直亮

        // All connection settings arrive as intent extras. DeviceAlias is later read with
        // length(), so it is expected to be present.
        Bundle bundle = this.getIntent().getExtras();
        ServerIP = bundle.getString("ServerIP");
        Port = bundle.getInt("Port");
        GroupNameCHT = bundle.getString("GroupNameCHT");
        DeviceId = bundle.getString("DeviceId");
        DeviceAlias = bundle.getString("DeviceAlias");
        ChannelNum = bundle.getInt("ChannelNum");
        UserId = bundle.getString("UserId");
        Password = bundle.getString("Password");
        // Tiles must exist before InitVideo starts streams, because frame callbacks draw into
        // mSurfaceView by channel index.
        InitView();
        InitVideo();
        handler = new MyHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void InitView()
    {
        Linear_multiView = (LinearLayout)findViewById(R.id.Linear_multiView);
        // Tiles are placed two per row, with an odd count adding one row. For example, 5 channels
        // gives intMod 1 and intGroup 3: one row of 1 and two rows of 2.
        int intMod = ChannelNum % 2;
        int intGroup = (ChannelNum / 2) + intMod;
        int SetViewId = 0;

        // One LayoutParams instance with weight 1 is shared by every row and every SurfaceView, so
        // rows split the height evenly and tiles fill their frame.
        LayoutParams Lparam = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT, 1.0f);

        LayoutParams Imgparam = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.FILL_PARENT, 1.0f);
        Imgparam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;

        for(int i = 0 ; i < intGroup ; i++ ){
            LinearLayout_Group[i] = new LinearLayout(this);
            LinearLayout_Group[i].setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout_Group[i].setLayoutParams(Lparam);
            Linear_multiView.addView(LinearLayout_Group[i]);
            // For an odd count only the first row gets a single tile; every other row gets two.
            int intIndex = (intMod == 1 && i == 0 ? 1 : 2);
            for(int j = 0 ; j < intIndex ; j++) {
                int ViewId = SetViewId;


                if(ChannelNum == 5) {
                    // For 5 channels, layout slot 0 becomes view 4 and slots 1 to 4 become views 0
                    // to 3, so channel 4 fills the top row on its own.
                    ViewId = arrViewId[SetViewId];
                }
                ImageLinearLayout[ViewId] = new FrameLayout(this);
                ImageLinearLayout[ViewId].setLayoutParams(Imgparam);
                ImageLinearLayout[ViewId].setBackgroundResource(R.drawable.fourview_0);
                ImageLinearLayout[ViewId].setPadding(5, 5, 5, 5);
                mSurfaceView[ViewId] = new SurfaceView(this);
                mSurfaceView[ViewId].setLayoutParams(Lparam);



                // Each SurfaceView gets a fixed resource id matching its view index, which is what
                // OnTouch uses to map a touched view back to a channel number.
                switch (ViewId){
                    case 0:
                        mSurfaceView[ViewId].setId(R.id.s_imgview_1);
                        break;
                    case 1:
                        mSurfaceView[ViewId].setId(R.id.s_imgview_2);
                        break;
                    case 2:
                        mSurfaceView[ViewId].setId(R.id.s_imgview_3);
                        break;
                    case 3:
                        mSurfaceView[ViewId].setId(R.id.s_imgview_4);
                        break;
                    case 4:
                        mSurfaceView[ViewId].setId(R.id.s_imgview_5);
                        break;
                    case 5:
                        mSurfaceView[ViewId].setId(R.id.s_imgview_6);
                        break;
                    case 6:
                        mSurfaceView[ViewId].setId(R.id.s_imgview_7);
                        break;
                    case 7:
                        mSurfaceView[ViewId].setId(R.id.s_imgview_8);
                        break;
                }



                ImageLinearLayout[ViewId].addView(mSurfaceView[ViewId]);
                LinearLayout_Group[i].addView(ImageLinearLayout[ViewId]);
                // The holder is stored, but SimpleDraw fetches the holder from the view itself on
                // each frame.
                mSurfaceHolder[ViewId] =  mSurfaceView[ViewId].getHolder();

                // Every tile shares the same touch logic; the channel is worked out from the view
                // id inside OnTouch.
                mSurfaceView[ViewId].setOnTouchListener(new OnTouch());
                SetViewId++;
            }
        }
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        // The title keeps its layout text when the alias is empty.
        if(DeviceAlias.length()>0)
        {
            tvTitle.setText(DeviceAlias);
        }
        btnBack=(Button)findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnHeadClick());
        rlTitle =(RelativeLayout)findViewById(R.id.rlTitle);

    }

    public void InitVideo()
    {
        // these servers use device kind 121
        if(ServerIP.equals("203.0.113.10") || ServerIP.equals("203.0.113.11") || ServerIP.equals("203.0.113.12") || ServerIP.equals("203.0.113.13"))
            kind=121;

        // Every call opens a device handle and starts one AVStream per channel. isDoubleClick
        // closes the handle and calls this again after returning to the grid, which replaces the
        // existing AVStream objects.
        mDvrNet.GetDeviceHandle(ServerIP, 5556, ServerIP, Port,kind,DeviceId, UserId, Password);
        mDvrNet.SetACCUpload(true);
        mDvrNet.SetSensorUpload(true);
        // Channel i gets AVStream i, and that stream's video frames come back to
        // mRealPlayInterface, which uses nChannel to pick the tile.
        for(int i =0;i< ChannelNum ;i++)
        {
            mAVStream[i] = null;
            if(mAVStream[i] == null) {
                mAVStream[i] = new AVStream();
                mAVStream[i].GetHandle(i);	//equal to channel
                //set the interface of the player
                mAVStream[i].SetVideoInterface(mRealPlayInterface);
                mAVStream[i].StartPlay();
            }
            // The stream is registered with the device by index before live delivery is started
            // for that channel.
            mDvrNet.SetAVStream(i, mAVStream[i]);
            mDvrNet.StartRealAv(i,0);

        }
    }

    /**
     * Frame callback shared by every channel. It copies each RGB_565 frame into that channel's
     * pixel array, then draws it.
     */
    public RealPlayInterface mRealPlayInterface = new RealPlayInterface() {

        @Override
        public void RealPlayRGBFrame(int nChannel, byte[] data, int nWidth,
                                     int nHeight) {
            if(data != null && nWidth != 0 && nHeight != 0) {
                // RGB_565 uses 2 bytes per pixel, so a 352x288 frame needs 2*352*288 = 202752
                // bytes.
                int nArraySize = 2 * nWidth * nHeight;
                if (mPixel[nChannel] == null) {
                    mPixel[nChannel] = new byte[nArraySize];
                    bytebuffer[nChannel] = ByteBuffer.wrap(mPixel[nChannel]);
                } else if (mPixel[nChannel].length < nArraySize) {
                    mPixel[nChannel] = new byte[nArraySize];
                    bytebuffer[nChannel] = ByteBuffer.wrap(mPixel[nChannel]);
                }
                // Any channel's frame size overwrites the shared mWidth and mHeight that
                // SimpleDraw uses to size the bitmap.
                if (mWidth != nWidth || mHeight != nHeight) {
                    mWidth = nWidth;
                    mHeight = nHeight;
                }

                if(data.length!=0){
                    try
                    {
                        // Copies exactly nArraySize bytes. If data is shorter, the exception is
                        // logged and the array keeps whatever it held before.
                        System.arraycopy(data, 0, mPixel[nChannel], 0, nArraySize);
                    }
                    catch(IndexOutOfBoundsException e)
                    {
                        Log.v(TAG, "nWidth = "+nWidth+"nHeight ="+nHeight );
                        Log.v(TAG, "data.length = "+data.length+"mPixel.length = "+mPixel.length);
                    }


                    // The channel number doubles as the tile index, so channel 4 with five
                    // channels lands in the top row, as laid out by arrViewId.
                    SimpleDraw(mSurfaceView[nChannel], nChannel ,nWidth ,nHeight ,mPixel[nChannel]);
                }
            }else
            {
                Log.v(TAG, "nWidth = "+nWidth+"nHeight ="+nHeight );
            }
        }
    };

    /**
     * Keeps one RGB_565 bitmap per channel at the shared frame size, loads the channel's pixel
     * buffer into it, and paints it stretched to fill the SurfaceView.
     */
    private void SimpleDraw(SurfaceView surfaceView,int nChannel,int nWidth ,int nHeight, byte[] data ) {


        Log.v(TAG, "[SimpleDraw]nWidth = "+nWidth+"nHeight ="+nHeight );
        // A new bitmap is created on the first frame or when the shared size changes; otherwise
        // the existing one is reused.
        if (VideoBlt[nChannel] == null) {
            VideoBlt[nChannel] = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
        } else if (VideoBlt[nChannel].getWidth() != mWidth ||VideoBlt[nChannel].getHeight() != mHeight) {
            VideoBlt[nChannel] = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
        }

        if(bytebuffer == null)
            bytebuffer[nChannel] = ByteBuffer.wrap(data);
        if (VideoBlt != null)  {
            ((Buffer) bytebuffer[nChannel]).rewind();
            VideoBlt[nChannel].copyPixelsFromBuffer(bytebuffer[nChannel]);
        }
        Matrix matrix = new Matrix();
        // Width and height are scaled separately, so the picture is stretched to the tile rather
        // than letterboxed. For example, 352x288 into a 540x400 view scales by about 1.534 and
        // 1.389.
        float scaleWidht = (float)surfaceView.getWidth() / (float)mWidth;
        float scaleHeight = (float)surfaceView.getHeight() / (float)mHeight;
        matrix.postScale(scaleWidht,scaleHeight);
        Canvas canvas = surfaceView.getHolder().lockCanvas();

        // Black is drawn first so any part the scaled bitmap leaves uncovered does not keep stale
        // pixels.
        if (VideoBlt != null  && canvas != null) {
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(VideoBlt[nChannel], matrix, null);

        }
        // lockCanvas returns null while the surface is not available
        if (canvas != null) {
            surfaceView.getHolder().unlockCanvasAndPost(canvas);
        }

    }

    /**
     * Packs state, text and command into a Message for the UI-thread handler. handler is created
     * at the end of onCreate, so calls must come after that.
     */
    public void ShowStateInfo(String info, int state, int cmd) {
        Message msg = Message.obtain();
        msg.arg1 = state;
        msg.obj = info;
        msg.what = cmd;
        handler.sendMessage(msg);
    }




    /**
     * Created in onCreate, so it runs on the main thread. Whatever message it dispatches, it then
     * unlocks rotation by switching to sensor orientation.
     */
    class MyHandler extends Handler{
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            VdoMultiLive.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public class OnHeadClick implements OnClickListener{

        @Override
        public void onClick(View v) {

            // Only btnBack is wired to this listener; it asks for confirmation before leaving.
            switch (v.getId()){
                case R.id.btnBack:
                    Close();
                    break;
            }

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // In landscape the title bar is hidden so the video gets the full height; any other
        // orientation shows it again.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
            rlTitle.setVisibility(View.GONE);
        }else{
            rlTitle.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Every callback returns false, so a GestureDetector using this listener would consume no
     * gesture.
     */
    public class OnGesture implements GestureDetector.OnGestureListener{

        @Override
        public boolean onDown(MotionEvent e) {

            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {


        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float velocityX,
                                float velocityY) {

            return false;
        }
        @Override
        public void onShowPress(MotionEvent e) {


        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return false;
        }


        public void PlayeInNewView(final String devId) {

        }

        /**
         * When an animation ends, it restores the title from DeviceAlias, clears route and calls
         * PlayeInNewView, which does nothing. Any exception is printed rather than thrown.
         */
        class OnAnimation implements AnimationListener{

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    tvTitle.setText(DeviceAlias);
                    route = "";
                    PlayeInNewView(DeviceId);

                } catch (Exception e) {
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
     * Highlights the selected tile: black in single view, the fourview_1 drawable in the grid.
     * Every other tile is reset to fourview_0.
     */
    public void selectView(int selected){
        for(int i=0;i<ChannelNum;i++){
            if(i == selected){
                if(isOnePlayer){
                    ImageLinearLayout[i].setBackgroundColor(Color.BLACK);
                }else{
                    ImageLinearLayout[i].setBackgroundResource(R.drawable.fourview_1);
                }
            }else{
                ImageLinearLayout[i].setBackgroundResource(R.drawable.fourview_0);
            }
        }

    }



    public boolean setMovingEvent(MotionEvent event,int channel)
    {

        // Masking strips the pointer index, so multi-touch events match the plain action
        // constants.
        int actionCode = event.getAction() & MotionEvent.ACTION_MASK;
        boolean result = true;
        switch( actionCode )
        {
            case MotionEvent.ACTION_DOWN:
                // The double-tap check runs before currentPlay is updated, so it compares the
                // touched channel with the one touched before.
                result = isDoubleClick(channel);
                currentPlay = channel;
                point0.x = (int)event.getX();
                point0.y = (int)event.getY();
                Log.i("", "event.x0 =" + point0.x);
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_MOVE:

                break;

            case MotionEvent.ACTION_UP:
                point1.x = (int)event.getX();
                point1.y = (int)event.getY();
                Log.e("",  "event.x1=" + point1.x );
                // Swipes only change channel in single view. A swipe needs more than 250 px of
                // horizontal travel; vertical movement is ignored.
                if(isOnePlayer) {
                    // A rightward swipe goes to the previous channel. For example, currentPlay 2
                    // with x moving from 100 to 400 gives a travel of 300 and channel 1. At
                    // channel 0 it stays at 0 and redraws.
                    if (point1.x > point0.x && Math.abs(point1.x - point0.x) > 250) {
                        int oldSelect = currentPlay;
                        boolean isFound = false;
                        // The loop body runs at most once: it either steps and sets isFound or
                        // restores the old value and breaks.
                        while (!isFound) {
                            if (currentPlay > 0) {
                                currentPlay--;
                                isFound = true;

                            } else {
                                currentPlay = oldSelect;
                                break;
                            }
                        }
                        showOnePlayer(currentPlay);
                        Log.e("",  "event.~~~~~to left"+currentPlay );
                        count = 0;

                    } else if (point1.x < point0.x && Math.abs(point1.x - point0.x) > 250) {
                        int oldSelect = currentPlay;
                        boolean isFound = false;
                        while (!isFound) {
                            if (currentPlay < ChannelNum - 1) {
                                currentPlay++;
                                isFound = true;

                            } else {
                                currentPlay = oldSelect;
                                break;
                            }
                        }
                        showOnePlayer(currentPlay);
                        // count is cleared so a swipe's touch-down cannot pair with a later tap as
                        // a double tap.
                        count=0;
                        Log.e("",  "event.~~~~~to right"+currentPlay );
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:
                Log.e("",  "event.~~~~~to up"+currentPlay );
                break;
            default:
                break;

        }

        // The value is false only for the touch-down that completes a double tap; OnTouch returns
        // it as the consumed flag.
        return result;

    }

    public void showOnePlayer(int location) {
        fourToOne(location);
    }

    /**
     * Two-step tap counter. Tapping the current channel starts a 500 ms window, and a second tap
     * on it within that time toggles between grid and single view. Tapping a different channel
     * only selects it.
     */
    public boolean isDoubleClick(int channel){
        boolean result = false;
        // For example, with currentPlay 0, tapping view 2 selects it, the next tap on 2 at t=0
        // sets count 1, and a tap at t=300 toggles. A tap at t=600 finds count already reset by
        // run() and starts a new window.
        if(count==0 && currentPlay == channel ) {
            count++;
            fTime = System.currentTimeMillis();
            // run() clears count after 500 ms, which ends the window even if no second tap comes.
            clickHandler.postDelayed(this, 500);

        }else if(count==1 && currentPlay == channel) {
            sTime = System.currentTimeMillis();
            if( (sTime - fTime) < 500 ) {
                if(isOnePlayer){
                    // Going back to the grid closes the device handle and calls InitVideo, which
                    // reopens it and restarts every channel's stream.
                    oneToFour();
                    mDvrNet.CloseDeviceHandle();
                    InitVideo();
                }else {
                    fourToOne(currentPlay);
                    // Audio starts only when zooming into channel 0 or 4, after fourToOne has
                    // closed any earlier track.
                    if(currentPlay == 0 || currentPlay == 4){
                        openVoice();
                    }
                }
                count = 0;
                Log.i("count", "click~~~~~~!!! count is " + count);
                return result;
            }
        }
        // Every path except a completed double tap returns true.
        return true;
    }

    /**
     * Builds a streaming AudioTrack for 8 kHz mono 16-bit PCM and feeds it from stream 4's audio
     * callback.
     */
    public void openVoice(){
        if(trackPlayer!=null){
            closeVoice();
        }
        // A previous track is stopped, flushed and released before a new one replaces it.
        trackPlayer =new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,audioFormat,
                bufferSize, AudioTrack.MODE_STREAM);
        // Playback starts only if stream 4 exists; otherwise the track is created but stays
        // stopped.
        if(mAVStream[4] != null)
        {
            mAVStream[4].SetAudioInterface(mAudioTrackInterface);
            trackPlayer.play();
        }
    }

    public void closeVoice(){
        if(trackPlayer!=null) {
            trackPlayer.stop();
            trackPlayer.flush();
            trackPlayer.release();
            trackPlayer = null;
        }
    }

    public AudioTrackInterface mAudioTrackInterface = new AudioTrackInterface() {

        // The channel argument is not checked; every call writes into the current track.
        @Override
        public void InputAudioData(int channel, byte[] bytes, int len) {
            if(bytes != null && len != 0) {
                // The field is read once into a local, so the null check, state check and write
                // all act on the same track even if closeVoice clears the field meanwhile.
                AudioTrack track = trackPlayer;
                if(track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
                    track.write(bytes, 0, len);
                }
            }
        }
    };

    /**
     * Switches to single view: stops audio, sets isOnePlayer, shows only the row that holds the
     * channel, then hides every tile except that one.
     */
    public void fourToOne(int channel){
        if(trackPlayer!=null) {
            closeVoice();
        }
        isOnePlayer = true;
        int intN = channel;

        if(ChannelNum == 5) {
            // For 5 channels, the view id is mapped back to its layout slot, for example channel 4
            // to slot 0 and channel 0 to slot 1.
            intN = arrindexOf(channel,arrViewId);
        }
        int intMod = ChannelNum % 2;
        int intGroup = (ChannelNum / 2) + intMod;
        for(int i=0 ; i < intGroup ; i++){
            // Odd counts use rounding because row 0 holds one slot: slots 0,1,2,3,4 map to rows
            // 0,1,1,2,2, since Math.round(0.5) is 1 and Math.round(1.5) is 2. Even counts use
            // plain division: slots 2 and 3 map to row 1.
            int index = (intMod == 1 ? ((int)Math.round(intN / 2.0)) : intN / 2);
            if( i == index ){
                LinearLayout_Group[i].setVisibility(View.VISIBLE);
            }else{
                LinearLayout_Group[i].setVisibility(View.GONE);
            }
        }
        Log.i("click", Integer.toString(intN));
        // Tiles are matched by view id, not layout slot, so the raw channel is compared here.
        for(int j = 0 ; j < ChannelNum; j++){
            if( j != channel){
                ImageLinearLayout[j].setVisibility(View.GONE);
                mSurfaceView[j].setVisibility(View.GONE);
            }else{
                ImageLinearLayout[j].setVisibility(View.VISIBLE);
                mSurfaceView[j].setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Linear search that returns the first index holding value, or -1 if none does.
     */
    public int arrindexOf(int value,int[] arr){
        for(int i=0;i<arr.length;i++){
            if(arr[i] == value){
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes every row and tile visible again and clears isOnePlayer. The audio track is left as it
     * is.
     */
    public void oneToFour(){
        isOnePlayer = false;
        int intMod = ChannelNum % 2;
        int intGroup = (ChannelNum / 2) + intMod;
        for(int i=0 ; i < intGroup ; i++){
            LinearLayout_Group[i].setVisibility(View.VISIBLE);
        }
        for(int j = 0 ; j < ChannelNum; j++){
            ImageLinearLayout[j].setVisibility(View.VISIBLE);
            mSurfaceView[j].setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();
    }
    @Override
    protected void onDestroy() {
        // mDvrNet is cleared after closing, so the null check skips a second close when Close()
        // has already released the handle.
        super.onDestroy();
        if(mDvrNet != null){
            mDvrNet.CloseDeviceHandle();
            mDvrNet =  null;
        }
        closeVoice();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back shows the leave-confirmation dialog instead of finishing at once; returning true
        // stops the default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) 	{
            Close();
            result = true;
        }
        else	{
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    public class OnTouch implements OnTouchListener   {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Each touch event is routed to setMovingEvent with the channel matching the view's
            // resource id; ids not in the list leave isclick false.
            boolean isclick = false;
            //判斷點哪個鈕
            switch (v.getId()){
                case R.id.s_imgview_1:
                    isclick = setMovingEvent(event,0);
                    break;
                case R.id.s_imgview_2:
                    isclick = setMovingEvent(event,1);
                    break;
                case R.id.s_imgview_3:
                    isclick = setMovingEvent(event,2);
                    break;
                case R.id.s_imgview_4:
                    isclick = setMovingEvent(event,3);
                    break;
                case R.id.s_imgview_5:
                    isclick = setMovingEvent(event,4);
                    break;
                case R.id.s_imgview_6:
                    isclick = setMovingEvent(event,5);
                    break;
                case R.id.s_imgview_7:
                    isclick = setMovingEvent(event,6);
                    break;
                case R.id.s_imgview_8:
                    isclick = setMovingEvent(event,7);
                    break;
            }
            // The highlight is refreshed on every touch event, including moves and ups, using
            // whatever currentPlay is after handling.
            selectView(currentPlay);
            return isclick;
        }
    }

    @Override
    public void run() {
        count = 0;
    }

    /**
     * Non-cancelable confirmation dialog. Confirming closes the device handle, stops audio and
     * finishes; the negative button only dismisses the dialog.
     */
    public void Close(){
        new AlertDialog.Builder(this)
                .setTitle("Demo車隊監控")
                .setMessage("是否離開影像視窗？")
                .setPositiveButton("確定", new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int id)
                    {
                        // Nulling mDvrNet lets onDestroy skip closing the handle a second time.
                        if(mDvrNet != null){
                            mDvrNet.CloseDeviceHandle();
                            mDvrNet = null;
                        }
                        closeVoice();
                        finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Shows a dialog with the given title and message. The OK handler is empty, so the button only
     * dismisses it.
     */
    public void openOptionsDialog(String title,String MessageTip){
        new AlertDialog.Builder(VdoMultiLive.this)
                .setTitle( title )
                .setMessage( MessageTip )
                .setPositiveButton(getResources().getString(R.string.ok),
                        new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog, int which)
                            {

                            }
                        }).show();
    }
}
