/*
 * Streams H.264 video for one vehicle channel from a relay server and decodes it into ARGB pixel
 * arrays for a display component. run() asks VEHICLE_Srv for a relay address, then runVDVR()
 * connects, sends a fixed-layout login packet and reads frames with a small state machine: it
 * hunts for the 8-byte "3GTSV100" tag, reads a 28-byte frame header, then reads the payload. The
 * first SPS seen sets the decoder size and the start_WH_Flag array. Each frame is decoded only
 * when the consumer has set bIsOutputImageData; UpdateFrame() converts it to RGB24 through the
 * scaler and hands it to vehicleDecode.
 */
package com.jalviria.vehicle;

import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacpp.DoublePointer;
import com.googlecode.javacpp.PointerPointer;
import com.googlecode.javacv.cpp.avcodec;
import com.googlecode.javacv.cpp.avformat;
import com.googlecode.javacv.cpp.avutil;
import com.googlecode.javacv.cpp.swscale;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.codecs.h264.io.model.NALUnit;
import org.jcodec.codecs.h264.io.model.NALUnitType;
import org.jcodec.codecs.h264.io.model.SeqParameterSet;

public class GetVideoThread  extends Thread {
 
    private static final String TXSERVICE_TAG			= "3GTX";	//标识名称
    private static final String TXSERVICE_VERSION	= "V100";	//版本
 
    private static final int TXSERVICE_SMALL_TXTSIZ 	= 32;	//某些字段使用的小字符串长度
    private static final int TXSERVICE_LARGE_TXTSIZ 	= 64;	//某些字段使用的较大字符串长度
    
    private static final int TXService_Type_AppLogin = 2;
    private static final int TXVideo_H264_PVOP = 3;
    
    /**
     * Written by other threads through SetRunning(false); both run() and runVDVR() poll it, so
     * clearing it ends reconnects and frame waits.
     */
    private volatile boolean m_running = true;
    private swscale.SwsContext img_convert_ctx;
    private final int FIND_00dcH264_01dcH264 = 2;
    private final int RECONNECT = 100;
    private final int FIND_FRAME_LEN = 101;
    
    /**
     * Current step of the runVDVR() state machine; RECONNECT has no case of its own and is handled
     * by the default branch.
     */
    private int state = FIND_00dcH264_01dcH264;//开始的时候是找帧头
    
    private Socket clientSocket = null;
    
    private InputStream is = null;
    private OutputStream os = null;
    
    private avcodec.AVFrame avFrame = null;    
    private avcodec.AVCodecContext avCodecContext = null;
    private avcodec.AVPicture avPicture = null;
    
    private boolean initAV = false;
    
    private avformat.AVFormatContext avFormatContext = null;
    
    private int outputWidth =0;
    private int outputHeight=0;
    private int frameResolution = 0;  //当前帧的分辨率 1(176*144)  3(720*288)  4(720*576)  5(320*180)   
    private String sVehicleID = "";
    private String sServerIP = "";
	private String sServerAccount = "";
	private String sServerPassword = "";
	private int iChannel = 0;
	private int iServerPort = 0;
	/**
	 * Handshake with the consumer: it sets this to true to ask for one frame, and runVDVR() clears
	 * it only after delivering a non-null image.
	 */
	private volatile boolean bIsOutputImageData = false; // 当控件要绘制视频图像时就设true

	private vehicleDecode mainDecode = null;
	private boolean bIsStarted = false; //开始播放与否
	/**
	 * Array shared with the caller: index 0 holds "Y" or "N" for started, index 1 the width and
	 * index 2 the height, so it needs at least three elements.
	 */
	private String[] start_WH_Flag = null;

	public boolean isbIsOutputImageData() {
		return bIsOutputImageData;
	}
	
	public void setbIsOutputImageData(boolean bIsOutputImageData) {
		this.bIsOutputImageData = bIsOutputImageData;
	}

	public GetVideoThread(vehicleDecode vd, String vehicleId, int channel,
			String serverIP, int serverPort, String serverAccount,
			String serverPassword, String[] swh) {
		super();
		
		sVehicleID = vehicleId;
		sServerIP = serverIP;
		sServerAccount = serverAccount;
		sServerPassword = serverPassword;
		iChannel = channel;
		iServerPort = serverPort;
		
		mainDecode = vd;
		
		start_WH_Flag = swh;
		
		initAV = initAV();
	}
    
    /**
     * Returns true only when the H.264 decoder is found and the context and frame are allocated
     * and opened. Any failed step leaves later fields null.
     */
    private boolean initAV() {
    	boolean result = false;
		avformat.av_register_all();
		avcodec.AVCodec avCodec=avcodec.avcodec_find_decoder(avcodec.CODEC_ID_H264);
		if(avCodec!=null){
			avCodecContext=avcodec.avcodec_alloc_context2(0);
			if(avCodecContext!=null ){
				avFrame=avcodec.avcodec_alloc_frame();
				
				// The size is set after the codec is opened, so the CIF size only seeds the scaler
				// until an SPS supplies the real size; output size always equals the decoder size.
				if(avFrame!=null && avcodec.avcodec_open(avCodecContext,avCodec)>=0){
					// 默认统一按CIF标准分辨率
					avCodecContext.width(352);
					avCodecContext.height(288);
					avCodecContext.pix_fmt(avcodec.PIX_FMT_YUV420P);
					outputWidth=avCodecContext.width();
					outputHeight=avCodecContext.height();
					avPicture=new avcodec.AVPicture();
					result = true;
				}
			}
		}
		return result;
    }
    
	public void SetRunning(boolean running) {
		this.m_running = running;
	}
	
	@Override
	public void run() {
		int iCount = 0;
		// Each pass fetches a fresh relay address. runVDVR() returns only after m_running is
		// cleared, so a second pass happens only after lookup failures.
		while(m_running){
			bIsStarted = false;
			VEHICLE_Srv VEHICLE_Srv1 = new VEHICLE_Srv(sServerIP,
					String.valueOf(iServerPort), sServerAccount,
					sServerPassword);

			boolean bResult = VEHICLE_Srv1.runVDVR_GetRelaySrvAddr(sVehicleID,
					iChannel); // 向服务器获取中继地址
			// 得到中继或者直连发送链接的ip和端口
			if (bResult == false) {
				iCount++;
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				}
				
			} else {
				String Host = VEHICLE_Srv1.getrelayHost();
				int Port = VEHICLE_Srv1.getrelayPort();
				iCount = 0;
				
				runVDVR(Host, Port, iChannel, sVehicleID);
			}
			// After 21 lookup failures in a row, about 10.5 seconds at 500 ms each, the caller is
			// told "N",0,0 and the native resources are freed.
			if (iCount > 20) {
				start_WH_Flag[0] = "N";
				start_WH_Flag[1] = "0";
				start_WH_Flag[2] = "0";

				FreeAV();
				break;
			}
		}
	}
 
	/**
	 * Writes the int little-endian: the top byte goes to index 3 and the low byte to index 0, so
	 * 164 becomes {0xA4,0,0,0}.
	 */
	private byte[] toByteArray2(int x) // int to byte array
	{
		byte[] res = new byte[4];
		for (int i = 3; i >= 0; i--) {
			res[i] = Integer.valueOf(x >>> 24).byteValue();
			x <<= 8;
		}
		return res;
	}
 
	/**
	 * Reads the four bytes little-endian as x[3]<<24 | x[2]<<16 | x[1]<<8 | x[0], the inverse of
	 * toByteArray2.
	 */
	private int toInt2(byte[] x) // byte array to int
	{
		int res = 0;
		for (int i = 3; i >= 0; i--) {
			res = res << 8 | (x[i] & 0xFF);
		}
		return res;
	}
    
	
	/**
	 * Builds a 500-byte login packet: a 16-byte header (tag, version, type 2, body length 164) and
	 * then a 164-byte body of 32+32+32+64 byte string slots and 4 single bytes. The rest of the
	 * array stays zero.
	 */
	private byte[] InitRequest_VDVR(int channel,String username,String pwd,String device_id,String timestamp)
	{
		byte[] data = new byte[500];
		for (int i = 0; i < 500; i++)
			data[i] = 0;

		int pos = 0;
		System.arraycopy(TXSERVICE_TAG.getBytes(), 0, data, pos,
				TXSERVICE_TAG.getBytes().length);
		pos = pos + TXSERVICE_TAG.getBytes().length;

		System.arraycopy(TXSERVICE_VERSION.getBytes(), 0, data, pos,
				TXSERVICE_VERSION.getBytes().length);
		pos = pos + TXSERVICE_VERSION.getBytes().length;

		System.arraycopy(toByteArray2(TXService_Type_AppLogin), 0, data, pos, 4); // 包类型
		pos = pos + 4;

		System.arraycopy(toByteArray2(164), 0,
				data, pos, 4); // 长度
		pos = pos + 4;

		System.arraycopy(username.getBytes(), 0, data, pos,
				username.getBytes().length); // username
		// Each string is copied at the start of its fixed slot and must fit in it; the unused
		// bytes stay zero and pad the field.
		pos = pos + TXSERVICE_SMALL_TXTSIZ;

		System.arraycopy(pwd.getBytes(), 0, data, pos, pwd.getBytes().length); // passwd
		pos = pos + TXSERVICE_SMALL_TXTSIZ;

		System.arraycopy(timestamp.getBytes(), 0, data, pos,
				timestamp.getBytes().length);
		pos = pos + TXSERVICE_SMALL_TXTSIZ;

		System.arraycopy(device_id.getBytes(), 0, data, pos,
				device_id.getBytes().length);
		pos = pos + TXSERVICE_LARGE_TXTSIZ;

		// The final four body bytes are 2, 1, channel+1 and 0. Zero-based channel 0 is sent as 1.
		System.arraycopy(ByteBuffer.allocate(1).put((byte) 2).array(), 0, data,
				pos, 1);
		pos += 1;
		System.arraycopy(ByteBuffer.allocate(1).put((byte) 1).array(), 0, data,
				pos, 1);
		pos += 1;
		System.arraycopy(
				ByteBuffer.allocate(1).put((byte) (channel+1)).array(), 0, data,
				pos, 1);
		pos += 1;
		System.arraycopy(ByteBuffer.allocate(1).put((byte) 0).array(), 0, data,
				pos, 1);
		pos += 1;
		
		return data;

	}
    
    
	private void runVDVR(String relayHost, int relayPort, int mCH, String m_vehicleId) { /** 状态机  **/
		// 2<<16 is 131072 bytes, the largest frame payload accepted below; longer frames are
		// skipped.
		int videoDataLen = 2<<16;		//128k缓冲区
		byte[] videoData = new byte[videoDataLen];  //一桢的数据
		
		byte[] headerData = new byte[8];
		byte[] oneByte = new byte[1];
		byte[] fourBytes = new byte[4];
		byte[] tempBytes = new byte[50];
		int lastSerialNo = 0;  // 上一桢的序号
		int w = 0;
		int h = 0;
		
		while (m_running) {
			try {
				if (clientSocket == null) { 
					setupScaler();
					
					// Every new connection restarts the tag search, because a fresh stream cannot
					// be assumed to begin at a frame boundary.
					state = FIND_00dcH264_01dcH264; //找帧头
					
					clientSocket = new Socket(relayHost, relayPort);
					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();			
					
					// 发送请求 
					String timestamp = String.valueOf(System.currentTimeMillis()/1000);
					// Keeps only the last 8 digits of the epoch seconds, e.g. "1234567890" becomes
					// "34567890", and sends it as "<account>-34567890". The account plus 9
					// characters must fit the 32-byte slot.
					if(timestamp.length()>8)
						timestamp = timestamp.substring(timestamp.length()-8);
					timestamp=sServerAccount+"-"+timestamp;
					byte[] cmd = InitRequest_VDVR(mCH,sServerAccount,sServerPassword,m_vehicleId,timestamp);
					os.write(cmd);	     
				}
			
				int len; //读到的数据长度
			
				switch (state) {
				case FIND_00dcH264_01dcH264: //逐字节读取，找帧头
					len = is.read(oneByte, 0, 1);
					if (len == 1) {
						// Shifts the 8-byte window left by one and appends the new byte, so the
						// tag is found at any byte alignment.
						System.arraycopy(headerData, 1, headerData, 0, headerData.length -1);//覆盖
						headerData[headerData.length-1] = oneByte[0];
						if (Arrays.equals(headerData, "3GTSV100".getBytes())) {
							state = FIND_FRAME_LEN;
						}
					}else if (len <0){
						state = RECONNECT;
					}
					break;
				case FIND_FRAME_LEN:	// 读到了标志再去读长度
					if (VEHICLE_Srv.readFully(is, fourBytes, fourBytes.length) < fourBytes.length){
						state = RECONNECT;
						break;
					}
					int serialNo = toInt2(fourBytes); //帧序号
					if (VEHICLE_Srv.readFully(is, tempBytes, 4) < 4){
						state = RECONNECT;
						break;
					}

					if (VEHICLE_Srv.readFully(is, fourBytes, 4) < 4){  // 数据大小
						state = RECONNECT;
						break;
					}
					int dataLength = toInt2(fourBytes);
					// tempBytes is reused: these 16 bytes overwrite the 4 skipped earlier, and
					// index 13 of this block is the frame type.
					len =VEHICLE_Srv.readFully(is, tempBytes, 16);		//剩下的信息 略过
					if (len <16) {
						state = RECONNECT;
						break;
					}

					// A length outside 1..131072 only drops back to the tag search; it does not
					// reconnect.
					if (dataLength <= 0 || dataLength > videoData.length) {
						state = FIND_00dcH264_01dcH264;
						break;
					}

					int frameType = tempBytes[13]; 
					// lastSerialNo is not updated when a P-frame is dropped. So with last 10,
					// P-frames 12 and 13 are both discarded until a non-P frame resets the
					// sequence.
					if ((frameType==TXVideo_H264_PVOP) && (serialNo!=lastSerialNo+1)) {
						state = FIND_00dcH264_01dcH264; // 丢包了，重新找帧头
						break;
					}

					lastSerialNo = serialNo;
					
					//读数据 如果读数据够数据长度，那就是一桢，播放了，否则就重来
					int left = dataLength;
					int read = 0;
					// Loops because read() may return fewer bytes than asked; -1 ends the loop and
					// leads to RECONNECT.
					while(left>0 && len>=0) {
						len = is.read(videoData, read, left);
						left -= len;
						read +=len;
					}
					
					if (len <0){
						state = RECONNECT;
						break;
					}

					if(read<=0 || read!=dataLength){
						state=FIND_00dcH264_01dcH264;
						break;
					}

					//从SPS中解析宽高
					if(!bIsStarted) {
						ByteBuffer buf = ByteBuffer.wrap(videoData);
						ByteBuffer buf01 = H264Utils.nextNALUnit(buf);
						if(buf01!=null) {
							NALUnitType nalType = NALUnit.read(buf01).type;
							// NAL type 7 is the SPS; only the first NAL of the payload is checked,
							// so a frame not starting with one leaves w and h unchanged for the
							// next attempt.
							if(nalType.getValue()==7) {
								SeqParameterSet sps = SeqParameterSet.read(buf01);
								// Sizes are in 16-pixel macroblocks: width minus1 21 gives
								// 22*16=352, and height minus1 17 with frame_mbs_only gives
								// 18*16=288, or 576 when interlaced. Cropping is not applied.
								w = ((sps.pic_width_in_mbs_minus1 +1)<<4);
								h = ((sps.pic_height_in_map_units_minus1 + 1) * (sps.frame_mbs_only_flag ? 1 : 2))<<4;
							}
						}
						if(w>0 && h>0) {
							setAvCodecContextWH(w, h);
							
							start_WH_Flag[0] = "Y";
							start_WH_Flag[1] = String.valueOf(w);
							start_WH_Flag[2] = String.valueOf(h);
							
							bIsStarted = true;
							Thread.sleep(100);
						}
					}

					// Reading from the socket pauses here until the consumer asks for a frame, so
					// the frame is held while it polls every 20 ms.
					while(m_running) {
						if(bIsOutputImageData) {
							//已经读完一桢数据了，就开始播放了
							// A packet without a picture leaves the request to the next one.
							int[] image = UpdateFrame(videoData, read);
							if (image != null) {
								mainDecode.setImageDataIsReady(image,true);  //开始播放，绘图
								bIsOutputImageData = false;
							}
							break;
						}else {
							Thread.sleep(20);
						}
					}

					state = FIND_00dcH264_01dcH264;
					break;
				// Handles RECONNECT: closing sets clientSocket to null, so after a 2-second pause
				// the next pass reconnects, rebuilds the scaler and logs in again.
				default:
					CloseConnection();
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
						e.printStackTrace(); // 抛出了中止的异常堆栈信息
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				CloseConnection();
				try {
					Thread.sleep(2000);
				} catch (Exception e2) {
					e2.printStackTrace(); // 抛出了中止的异常堆栈信息
				}
			}		
		}
		
		CloseConnection();
		
		FreeAV();
	}
	
	/**
	 * Nulling each handle after closing it is what makes runVDVR() reconnect on its next pass.
	 */
	private void CloseConnection(){
		try {
			if (is != null) {
				is.close();
				is = null;
			}
			if (os != null) {
				os.close();
				os = null;
			}
			if (clientSocket != null) {
				clientSocket.close();
				clientSocket = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Called once when the thread ends, either after relay lookups fail or when runVDVR() returns.
	 */
	private void FreeAV(){
		//free the scaler SwsContext
		swscale.sws_freeContext(img_convert_ctx);
		// Free the RGB picture
		if (avPicture!=null) avcodec.avpicture_free(avPicture);
		if (avFrame!=null) avutil.av_free(avFrame);
		// Close the codec
		if (avCodecContext!=null) avcodec.avcodec_close(avCodecContext);
		// Close the video file
		if (avFormatContext!=null) avformat.av_close_input_file(avFormatContext);
	}
	
	/**
	 * Rebuilds the RGB24 picture and scaler from the current decoder size; because the output size
	 * matches, it converts only the pixel format from YUV420P without resizing.
	 */
	private void setupScaler() {
		avcodec.avpicture_free(avPicture);
		if (img_convert_ctx != null) swscale.sws_freeContext(img_convert_ctx);
		// Allocate RGB24 picture
		avcodec.avpicture_alloc(avPicture, avcodec.PIX_FMT_RGB24, outputWidth, outputHeight);
		// Setup scaler
		img_convert_ctx = swscale.sws_getContext(avCodecContext.width(),
				avCodecContext.height(), avCodecContext.pix_fmt(), outputWidth,
				outputHeight, avcodec.PIX_FMT_RGB24, swscale.SWS_FAST_BILINEAR, null, null,
				(DoublePointer) null);
	}

	
	/**
	 * Feeds the whole payload to the decoder, advancing the pointer by the bytes each call
	 * consumed, and returns null when no picture came out.
	 */
	private int[] UpdateFrame(byte[] source,int len) { //数据 长度
		int[] bImageData = null;
		
		BytePointer bytePointer = new BytePointer(source);
		avcodec.AVPacket packet=new avcodec.AVPacket();
		avcodec.av_init_packet(packet);
		packet.data(bytePointer);
		packet.size(len);

		// Decode video frame
		int[] frameFinished = new int[] {0};
		int index = 0;
		
		int n = 0;
		// Stops when all bytes are consumed or the decoder reports an error or no progress (n <=
		// 0).
		while (packet.size() > 0) {
			n = avcodec.avcodec_decode_video2(avCodecContext, avFrame, frameFinished, packet);
			if (n <= 0) {
				break;
			}
			index += n;
			packet.size(packet.size() - n);
			packet.data(bytePointer.position(index));
		}
		if (frameFinished[0] == 0) {
			return null; // no picture in this packet
		}
		
		try {
			
			int height=avCodecContext.height();

			//计算好格式和宽高后，和源数据一起扔进去转换就好了
			swscale.sws_scale(img_convert_ctx,
					new PointerPointer(avFrame),
					avFrame.linesize(), 0, height,
					new PointerPointer(avPicture),
					avPicture.linesize());
			
			// Copies linesize(0)*height bytes; for 352x288 with no row padding that is 1056*288 =
			// 304128 bytes, or 101376 pixels.
			int len1=avPicture.linesize(0)*height;
			
			byte[] buffer = new byte[len1];
			avPicture.data(0).get(buffer,0,len1);

			bImageData = convertByteToColor(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		

		return bImageData;
	}

	/**
	 * Packs each RGB triple as 0xAARRGGBB with full alpha. Empty input gives null.
	 */
	private int[] convertByteToColor(byte[] data) {
		int size = data.length;
		if (size == 0) {
			return null;
		}

		boolean arg = false;
		if (size % 3 != 0) {
			arg = true;
		}
		// A length that is not a multiple of 3 gets one extra pixel: 10 bytes give 4 ints, the
		// last being opaque black 0xff000000.
		int[] color = new int[(size / 3) + (arg ? 1 : 0)];

		if (arg) {
			for (int i = 0; i < color.length - 1; i++) {
				int red = convertByteToInt(data[i * 3]);
				int green = convertByteToInt(data[i * 3 + 1]);
				int blue = convertByteToInt(data[i * 3 + 2]);
				color[i] = (red << 16) | //红色x << 16
						(green << 8) | //绿色x << 8
						blue | //蓝色 
						0xff000000; //透明度 0xff << 24
			}

			// 最后一个像素点
			color[color.length - 1] = 0xff000000;
		} else {
			for (int i = 0; i < color.length; i++) {
				int red = convertByteToInt(data[i * 3]);
				int green = convertByteToInt(data[i * 3 + 1]);
				int blue = convertByteToInt(data[i * 3 + 2]);
				color[i] = (red << 16) |//红色x << 16
						(green << 8) | //绿色x << 8 
						blue | //蓝色
						0xff000000; //透明度 0xff << 24
			}
		}
		
		return color;
	}

	private int convertByteToInt(byte data) {
		return data & 0xFF;
	}

	// maps a VDVR resolution code to the decoder width and height
	private void setAvCodecContextWHForVDVR(int val){
		try {
			switch(val){
			case 1:
			{
				//QCIF 176*144
				setAvCodecContextWH(176,144) ;
			}break;
			case 3:
			{
				//720*288
				setAvCodecContextWH(720,288) ;
			}break;
			case 4:
			{
				//D1 720*576
				setAvCodecContextWH(720,576) ;
			}break;
			case 5:
			{
				//320*180
				setAvCodecContextWH(320,180) ;
			}break;
			case 32:
			{
				//QVGA 320*240
				setAvCodecContextWH(320,240) ;
			}break;
			case 33:
			{
				//VGA 640*480
				setAvCodecContextWH(640,480) ;
			}break;
			case 34:
			{
				//XVGA 1024*768
				setAvCodecContextWH(1024,768) ;
			}break;
			case 35:
			{
				//SXGA 1280*1024
				setAvCodecContextWH(1280,1024) ;
			}break;
			// Any code not listed, including 2, falls back to CIF 352x288.
			default:
			{
				//CIF 352	*288
				setAvCodecContextWH(352,288) ;
			}break;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}		
	}

	/**
	 * The scaler is rebuilt right away so the next sws_scale call matches the new frame size.
	 */
	private void setAvCodecContextWH(int width, int height) {
		avCodecContext.width(width);
		avCodecContext.height(height);
		outputWidth = avCodecContext.width();
		outputHeight = avCodecContext.height();
		setupScaler();
	}
}
