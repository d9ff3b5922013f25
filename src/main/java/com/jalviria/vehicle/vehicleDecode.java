/*
 * Wraps one video session for a vehicle channel. start() launches a GetVideoThread and waits for
 * it to report the frame size through a shared three-string array, and getVideoImage() asks that
 * thread for a frame and polls until setImageDataIsReady delivers it. bIsRunning, which stop()
 * sets false, ends both waits early.
 */
package com.jalviria.vehicle;

public class vehicleDecode {
    private String sVehicleID = "";
    private String sServerIP = "";
    private String sServerAccount = "";
    private String sServerPassword = "";
    private int iChannel = 0;
    private int iServerPort = 0;
    private GetVideoThread thread = null;
    /**
     * Written by setImageDataIsReady and read in polling loops; volatile makes each new value
     * visible to those loops.
     */
    private volatile boolean bImageDataIsReady = false;
    private volatile int[] iImageData = null;
    private volatile boolean bIsRunning = true;
    /**
     * Shared with the thread: [0] stays N until it reports, after which [1] and [2] hold width and
     * height as text.
     */
    private String[] start_WH_Flag = new String[3];
    public vehicleDecode(String sVehicleID_1, int iChannel_1, String sServerIP_1, int iServerPort_1, String sServerAccount_1, String sServerPassword_1){
    	sVehicleID = sVehicleID_1;
    	sServerIP = sServerIP_1;
    	sServerAccount = sServerAccount_1;
    	sServerPassword = sServerPassword_1;
    	iChannel = iChannel_1;
    	iServerPort = iServerPort_1;
    	start_WH_Flag[0] = "N";
    	start_WH_Flag[1] = "0";
    	start_WH_Flag[2] = "0";
    	iImageData = null;
    }
    public void setImageDataIsReady(int[] iData, boolean bStart){
    	iImageData = iData;
    	bImageDataIsReady = bStart;
    }
    public void stop(){
    	bIsRunning = false;
    	if(thread != null){
    		try {
    			thread.SetRunning(false);
				Thread.sleep(100);
			} catch (Exception e) {
			}
			thread.interrupt();
			thread = null;
    	}
    }
    public int[] start(){
    	int[] iRtnValue = null;
    	try {
    		bIsRunning = true;
    		// A missing vehicle ID or server IP returns null without starting anything.
    		if(sVehicleID == null || sVehicleID.equals("") || sServerIP == null || sServerIP.equals("")){
    			return iRtnValue;
    		}
    		if(thread != null){
        		try {
        			thread.SetRunning(false);
    				Thread.sleep(100);
    				thread.interrupt();
    				thread = null;
    			} catch (Exception e) {
    			}
        	}
    		// A new session reports anew; the last one's size does not count.
    		start_WH_Flag[0] = "N";
    		start_WH_Flag[1] = "0";
    		start_WH_Flag[2] = "0";
    		thread = new GetVideoThread(this, sVehicleID, iChannel, sServerIP, iServerPort, sServerAccount, sServerPassword, start_WH_Flag);
    		thread.start();
    		// Wait until the video thread reports width and height
    		while(start_WH_Flag[0].equals("N") && this.bIsRunning){
    			Thread.sleep(50);
    		}
    		// A size of 0 in either slot returns null; [1] 640 and [2] 480 return {640, 480}.
    		if(Integer.valueOf(start_WH_Flag[1]) > 0 && Integer.valueOf(start_WH_Flag[2]) > 0){
    			iRtnValue = new int[2];
    			iRtnValue[0] = Integer.valueOf(start_WH_Flag[1]);
    			iRtnValue[1] = Integer.valueOf(start_WH_Flag[2]);
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return iRtnValue;
    }
    public int[] getVideoImage(){
    	int iCount = 0;
    	if(thread != null){
    		// Cleared before asking, so a ready flag left from an earlier frame can't end this
    		// wait.
    		this.bImageDataIsReady = false;
    		thread.setbIsOutputImageData(true);
    		do {
    			if(!this.bIsRunning) {
    				// After stop() this returns whatever frame was last stored, possibly null.
    				return this.iImageData;
    			}
    			try {
    				Thread.sleep(10);
    				iCount++;
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    			if(this.bImageDataIsReady) {
    				break;
    			}
    		} while (iCount <= 2000);
    		if(iCount > 2000){
    			System.out.println("getVideoImage:iCount > 2000");
    			this.iImageData = null;
    		}
    	}
    	return this.iImageData;
    }

}
