/*
 * Talks to a vehicle server over TCP using fixed-layout little-endian packets that begin with the
 * 8-byte tag 3GAP plus a version. runVDVR_GetDeviceList and runVDVR_GetRelaySrvAddr each open a
 * socket, send a request built by the matching InitRequest method, then drive a small state
 * machine. FIND_HEADER scans byte by byte for a reply header, FIND_DATA parses the body, and any
 * other state closes the socket and then retries or returns. Both run methods share clientSocket,
 * the streams and state, and treat a null clientSocket as the cue to connect and resend, so one
 * instance must not run them at the same time. Results land in vDvrList, vGpsMAp and the static
 * relayHost and relayPort.
 */
package com.jalviria.vehicle;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VEHICLE_Srv {
    /**
     * Written as the first word after the tag and version in both requests.
     */
    static final int APP_Start_VideoStream = 0x0001;
    static final int APP_Client_QueryOnlineDeviceInfo = 0x0082;
    static final int APP_Client_ControlDevice = 0x0086;
    /**
     * Message type that every reply header must carry; any other type sends the parser to
     * RECONNECT.
     */
    static final int APP_Server_ReplyResult = 0x8001;
    /**
     * Fixed widths of the text slots in requests and replies; shorter strings are zero-padded to
     * these sizes.
     */
    static final int APP_LARGE_TXTSIZ = 64;
    static final int APP_SMALL_TXTSIZ = 32;
    static final String APP_PACKET_TAG = "3GAP";
    static final String APP_PACKET_VERSION = "V104";
    /**
     * Sent as the third header word of the device-list request, and also the record size from
     * which polling mode expects extra bytes beyond the 280 it parses.
     */
    static final int APP_DevInfoInte = 284;

    /**
     * Static, so every instance shares the last relay address found; runVDVR_GetRelaySrvAddr
     * resets both at the start of each reply body.
     */
    static String relayHost = "";
    static int relayPort = 8900;

    /**
     * Device ID mapped to two coordinates converted to decimal degrees plus field 8 as received;
     * filled only in polling mode and cleared at the start of each record list.
     */
    private Map<String, String[]> vGpsMAp = null;
    private Map<String, String[]> vGetGPS = null;


    /**
     * Loop condition of both run methods; while it stays true, polling mode never ends on its own.
     */
    private boolean m_running = true;
    /**
     * Null means not connected: the run loops connect and send a fresh request whenever they find
     * it null, and CloseConnection sets it back to null.
     */
    private Socket clientSocket = null;
    private InputStream is = null;
    private OutputStream os = null;
    /**
     * One single-entry map per record, vehicle ID to device ID, built only in one-shot mode;
     * replaced on each reconnect and cleared before each record list.
     */
    private List<Map<String, String>>vDvrList = null;

    /**
     * Current parser step; FIND_HEADER and FIND_DATA select the switch cases in both run methods,
     * and any other value, RECONNECT included, lands in the default branch.
     */
    int state = 0;
    final int FIND_HEADER = 201;
    final int RECONNECT = 100;
    final int FIND_DATA = 202;
    /**
     * False fetches the list once and returns; true keeps polling and parses the GPS text, and
     * also picks a 5 s connect timeout instead of 3 s.
     */
    boolean mFlag = false;

    String ipaddress = "";
    String port = "";
    String account = "";
    String password = "";
    /**
     * DeviceID and VehicleID are overwritten for every record, so after a run they hold the last
     * record parsed.
     */
    String DeviceID = "";
    String VehicleID = "";
    String Remote = "";
    /**
     * Turns true when runVDVR_GetDeviceList exits, and also on any exception in polling mode even
     * though that loop keeps going; nothing here sets it false again.
     */
    boolean bGetDeviceListEnd=false;

    /**
     * Only stores the settings; port stays a string and is parsed by Integer.valueOf on every
     * connect, so non-numeric text throws NumberFormatException inside the run loop's try.
     */
    public VEHICLE_Srv(String _ipaddress, String _port, String _account, String _password) {
        ipaddress = _ipaddress;
        port = _port;
        account = _account;
        password = _password;
    }
    // Reads and discards len bytes, using buf as scratch space; returns the number of bytes consumed
    private int readDiscard(InputStream in, byte[] buf, int len) throws IOException
    {
        // A negative length, such as a record size below 100 in one-shot mode, throws here and is
        // handled by the run loop's catch.
        if (len < 0) {
            throw new IOException("Invalid length: " + len);
        }
        int total = 0;
        while (total < len) {
            // Each read is capped at the buffer size, so skipping 500 bytes with the 200-byte BUF
            // takes at least three reads.
            int n = in.read(buf, 0, Math.min(buf.length, len - total));
            // End of stream stops early; callers compare the returned count with len to detect it.
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
    // Reads len bytes into buf from its start, waiting for pieces that come later; returns the number
    // of bytes read, fewer only at the end of the stream
    static int readFully(InputStream in, byte[] buf, int len) throws IOException
    {
        int total = 0;
        while (total < len) {
            // Each read fills from offset total onward, since a socket may deliver the bytes in
            // several pieces.
            int n = in.read(buf, total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }
    // Reads a 4-byte little-endian integer
    private int toInt2(byte[] buf)
    {
        int res = 0;
        for (int i = 3; i >= 0; i--) {
            // buf[3] goes in first and is shifted up, so buf[0] ends as the lowest byte: bytes 01
            // 80 00 00 give 0x8001.
            res = (res << 8) | (buf[i] & 0x00ff);
        }
        return res;
    }
    /**
     * Connects, sends the device-list query and parses the reply. With mFlag false it returns true
     * once every record is read and any failure returns false; with mFlag true it loops while
     * m_running, reconnecting about every 3 s to refresh vGpsMAp. bGetDeviceListEnd is set on
     * every exit.
     */
    public boolean runVDVR_GetDeviceList() {
        // HeaderData is a sliding window over the last 8 bytes received; the scratch buffers are
        // reused across passes and reconnects.
        byte[] HeaderData = new byte[8];
        byte[] ReadOneByte = new byte[1];
        byte[] Four_bytes = new byte[4];
        byte[] BUF = new byte[200];
        int count = 0;
        vGpsMAp = new HashMap<String, String[]>();
        vGetGPS = new HashMap<String, String[]>();
        // Each pass runs one step of the state machine, so the header scan reads one byte per
        // pass.
        while (m_running){
            try{
                // Only on a fresh connection: reset the list, connect, send the query and start
                // looking for the reply header.
                if (clientSocket == null) {

                    vDvrList = new ArrayList<Map<String, String>>();

                    state = FIND_HEADER;
                    clientSocket = new Socket();
                    if (mFlag) {
                        clientSocket.connect(new InetSocketAddress(ipaddress, Integer
                                .valueOf(port).intValue()), 5 * 1000);
                    } else {
                        clientSocket.connect(new InetSocketAddress(ipaddress, Integer
                                .valueOf(port).intValue()), 3 * 1000);
                    }

                    is = clientSocket.getInputStream();

                    os = clientSocket.getOutputStream();
                    // Timestamp is the account, a dash and the last 8 digits of the epoch seconds:
                    // 1234567890 seconds give account-34567890.
                    String timeNow = String.valueOf(System.currentTimeMillis() / 1000);
                    if (timeNow.length() > 8) {
                        timeNow = timeNow.substring(timeNow.length() - 8);
                    }
                    timeNow = account + "-" + timeNow;

                    Thread.sleep(200);

                    byte[] request = InitRequest_VDVR_GetDeviceList(account, password, timeNow);
                    // The whole 500-byte buffer is written, zero tail included, not only the
                    // filled fields.
                    os.write(request);
                    os.flush();

                }
                boolean bIsV104 = false, bIsV105 = false;
                int lenn = 0;
                int iDataSize = 0, iDataSize_Tmp, iStype, j, k;


                switch (state) {
                    case FIND_HEADER:

                        // The single-byte read blocks until data arrives; -1 means the server
                        // closed the stream.
                        lenn = is.read(ReadOneByte, 0, 1);

                        if (lenn == 1) {

                            // Slide the header window until a packet tag is found
                            for (int i = 0; i < HeaderData.length - 1; i++) {
                                HeaderData[i] = HeaderData[i + 1];
                            }
                            HeaderData[HeaderData.length - 1] = ReadOneByte[0];

                            // The version flags are recreated every pass, so only the window
                            // contents decide; V105 replies are parsed exactly like V104.
                            if (Arrays.equals(HeaderData, APP_PACKET_TAG.concat(APP_PACKET_VERSION).getBytes())) {
                                bIsV104 = true;
                            } else if (Arrays.equals(HeaderData, APP_PACKET_TAG.concat("V105").getBytes())) {
                                bIsV105 = true;
                            }

                            if (bIsV104 == false && bIsV105 == false) {
                                continue;
                            }

                            // After the tag come 4 skipped bytes, a 4-byte type that must be
                            // 0x8001 and a 4-byte size that must be at least 8.
                            lenn = readFully(is, BUF, 4);
                            if (lenn < 4) {
                                state = RECONNECT;
                                continue;
                            }
                            lenn = readFully(is, Four_bytes, 4);
                            if (lenn < 4) {
                                state = RECONNECT;
                                continue;
                            }

                            iStype = toInt2(Four_bytes);
                            if (iStype != APP_Server_ReplyResult) {
                                state = RECONNECT;
                                continue;
                            }

                            lenn = readFully(is, Four_bytes, 4);
                            if (lenn < 4) {
                                state = RECONNECT;
                                continue;
                            }

                            iDataSize = toInt2(Four_bytes);
                            if (iDataSize < 8) {
                                state = RECONNECT;
                                continue;
                            }


                            // Skips 100 bytes (4 plus three 32-byte slots), then reads the record
                            // count that FIND_DATA loops over.
                            int readSize = 4 + APP_SMALL_TXTSIZ + APP_SMALL_TXTSIZ + APP_SMALL_TXTSIZ;
                            lenn = readFully(is, BUF, readSize);
                            if (lenn < readSize) {
                                state = RECONNECT;
                                continue;
                            }

                            lenn = readFully(is, Four_bytes, 4);
                            if (lenn < 4) {
                                state = RECONNECT;
                                continue;
                            }
                            // A count of 0 or less leaves the record loop empty, so one-shot mode
                            // returns true with an empty list.
                            count = toInt2(Four_bytes);

                            state = FIND_DATA;

                        }
                        else if (lenn < 0) {
                            // A read of 0 bytes leaves state unchanged, and the next pass simply
                            // reads again.
                            state = RECONNECT;
                        }

                        break;

                    case FIND_DATA:

                        // The lists are emptied before parsing, so anyone reading them sees them
                        // empty or partly filled until the loop ends.
                        vDvrList.clear();
                        vGpsMAp.clear();
                        for (j = 0; j < count; j++) {

                            DeviceID = "";
                            VehicleID = "";
                            Remote = "";


                            // Pauses 30 ms before each record, so a list of 100 records takes at
                            // least 3 s.
                            Thread.sleep(30);

                            lenn = readFully(is, Four_bytes, 4);
                            // A reply that ends before its count of records ends the record loop.
                            if (lenn < 4) {
                                state = RECONNECT;
                                break;
                            }
                            // Record size; the skips below treat it as covering this 4-byte field
                            // as well.
                            iDataSize_Tmp = toInt2(Four_bytes);

                            // Zeroing BUF first leaves byte 64 at 0, so the scan below stops at
                            // the field end even when the ID fills all 64 bytes.
                            for (k = 0; k < BUF.length; k++) {
                                BUF[k] = 0;
                            }

                            lenn = readFully(is, BUF, APP_LARGE_TXTSIZ);
                            if (lenn < APP_LARGE_TXTSIZ) {
                                state = RECONNECT;
                                break;
                            }

                            int v = 0;
                            int RemoveNull = 0;
                            // Counts bytes up to the first zero: ID bytes 41 42 00 … yield a
                            // length of 2.
                            while (v < BUF.length) {
                                if (BUF[v] != 0)
                                    RemoveNull++;
                                else
                                    break;
                                v++;
                            }

                            DeviceID = new String(BUF, 0, RemoveNull, "UTF-8");

                            for (k = 0; k < BUF.length; k++) {
                                BUF[k] = 0;
                            }

                            lenn = readFully(is, BUF, APP_SMALL_TXTSIZ);
                            if (lenn < APP_SMALL_TXTSIZ) {
                                state = RECONNECT;
                                break;
                            }

                            v = 0;
                            RemoveNull = 0;
                            while (v < BUF.length) {
                                if (BUF[v] != 0)
                                    RemoveNull++;
                                else
                                    break;
                                v++;
                            }

                            VehicleID = new String(BUF, 0, RemoveNull, "UTF-8");

                            if (mFlag == false) {

                                // Skip the rest of the record after size, device id and vehicle id
                                lenn = readDiscard(is, BUF, iDataSize_Tmp - 100);
                                // A record size of 284 skips 184 bytes after the 100 already read.
                                if (lenn < iDataSize_Tmp - 100) {
                                    state = RECONNECT;
                                    break;
                                }

                            } else {

                                // Polling mode walks the fixed layout: 40 and then 12 bytes
                                // skipped, then 128 bytes of comma-separated GPS text.
                                lenn = readFully(is, BUF, 40);
                                if (lenn < 40) {
                                    state = RECONNECT;
                                    break;
                                }


                                lenn = readFully(is, BUF, 12);
                                if (lenn < 12) {
                                    state = RECONNECT;
                                    break;
                                }

                                for (k = 0; k < BUF.length; k++) {
                                    BUF[k] = 0;
                                }

                                lenn = readFully(is, BUF, 128);
                                if (lenn < 128) {
                                    state = RECONNECT;
                                    break;
                                }

                                v = 0;
                                RemoveNull = 0;
                                while (v < BUF.length) {
                                    if (BUF[v] != 0)
                                        RemoveNull++;
                                    else
                                        break;
                                    v++;
                                }
                                String GPSInfo = new String(BUF, 0, RemoveNull, "UTF-8");
                                // Fewer than 9 comma-separated fields leaves no map entry for this
                                // device.
                                String[] GPSInfoArray = GPSInfo.split(",");
                                if (GPSInfoArray.length >= 9) {
                                    // Keeps fields 3, 5 and 8; the first two are converted only
                                    // when the decimal point sits at index 4 or 5, and otherwise
                                    // they are stored as received.
                                    String[] GPSPos = new String[]{GPSInfoArray[3], GPSInfoArray[5], GPSInfoArray[8]};
                                    // Convert ddmm.mmmm / dddmm.mmmm to decimal degrees
                                    int index = GPSPos[0].indexOf(".");
                                    if (index == 4) {
                                        // 2234.5678 gives 22 + 34.5678/60 = 22.57613; non-numeric
                                        // text throws NumberFormatException, which the outer catch
                                        // turns into a reconnect after 2 s.
                                        GPSPos[0] = String.valueOf(Double.parseDouble(GPSPos[0].substring(0, 2))
                                                + Double.parseDouble(GPSPos[0].substring(2)) / 60);
                                    }
                                    index = GPSPos[1].indexOf(".");
                                    if (index == 5) {
                                        // 11403.0000 gives 114 + 3.0/60 = 114.05.
                                        GPSPos[1] = String.valueOf(Double.parseDouble(GPSPos[1].substring(0, 3))
                                                + Double.parseDouble(GPSPos[1].substring(3)) / 60);
                                    }
                                    vGpsMAp.put(DeviceID, GPSPos);
                                }


                                if (lenn < 12) {
                                    state = RECONNECT;
                                    break;
                                }

                                // Parsed so far are 4+64+32+40+12+128 = 280 bytes; a record size
                                // of 300 leaves 20 more bytes to skip.
                                if (iDataSize_Tmp >= APP_DevInfoInte) {
                                    int ext_info_size = iDataSize_Tmp - 280;

                                    lenn = readDiscard(is, BUF, ext_info_size);
                                    if (lenn < ext_info_size) {
                                        state = RECONNECT;
                                        break;
                                    }

                                }

                            }

                            // Only one-shot mode builds vDvrList, adding one single-entry map per
                            // record.
                            if (mFlag == false) {
                                Map<String, String> iDvrInfoMap = new HashMap<String, String>();
                                iDvrInfoMap.put(VehicleID, DeviceID);
                                vDvrList.add(iDvrInfoMap);
                            }
                        }
                        // One-shot mode returns here once every record is read; polling mode, and a
                        // list cut short, go through the default branch.
                        if (mFlag == false && state != RECONNECT) {
                            bGetDeviceListEnd = true;
                            CloseConnection();
                            return true;
                        }
                        // The next pass reaches the default branch, which closes the socket and,
                        // in polling mode, waits 2940 ms before the loop reconnects and resends
                        // the query.
                        state = RECONNECT;
                        break;

                    default:
                        try {

                            if (mFlag == true) {
                                CloseConnection();
                                Thread.sleep(2940);
                            } else {
                                CloseConnection();
                                bGetDeviceListEnd = true;
                                return false;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                }

            }catch(Exception e){
                // Connect failures, parse errors and negative skip lengths all end here: one-shot
                // mode returns false, while polling mode waits 2 s and reconnects because
                // CloseConnection nulled clientSocket.
                bGetDeviceListEnd = true;
                e.printStackTrace();
                CloseConnection();
                if (mFlag == true)
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ei) {
                        ei.printStackTrace();
                    }
                else
                    return false;
            }


        }
        // Reached only after m_running turns false.
        bGetDeviceListEnd = true;
        CloseConnection();
        return false;

    }
    /**
     * Returns the live list, which a later run replaces on reconnect and clears before parsing;
     * null until a run has connected.
     */
    public List<Map<String, String>> getvDvrList() {
        return vDvrList;
    }
    // Writes a 4-byte little-endian integer
    private byte[] toByteArray2(int iSource){
        byte[] res = new byte[4];
        for(int i = 3;i >= 0;i--){
            res[i] = Integer.valueOf(iSource >>>24).byteValue();
            iSource = (iSource << 8);
        }
        return res;
    }

    /**
     * Builds the device-list query: tag, version, the words 1, 0x82 and 284, then account,
     * password and timestamp in 32-byte slots and a closing 0 word, using 120 of the 500 bytes
     * sent.
     */
    private byte[] InitRequest_VDVR_GetDeviceList(String szUserName, String szPassword, String szTS) {
        byte[] InitBUF = new byte[500];
        for (int i = 0; i < 500; i++) {
            InitBUF[i] = 0;
        }
        int k = 0;

        System.arraycopy(APP_PACKET_TAG.getBytes(), 0, InitBUF, k, APP_PACKET_TAG.getBytes().length);
        k += APP_PACKET_TAG.getBytes().length;
        System.arraycopy(APP_PACKET_VERSION.getBytes(), 0, InitBUF, k, APP_PACKET_VERSION.getBytes().length);
        k += APP_PACKET_VERSION.getBytes().length;
        System.arraycopy(toByteArray2(APP_Start_VideoStream), 0, InitBUF, k, 4);
        k += 4;
        System.arraycopy(toByteArray2(APP_Client_QueryOnlineDeviceInfo), 0, InitBUF, k, 4);
        k += 4;
        System.arraycopy(toByteArray2(APP_DevInfoInte), 0, InitBUF, k, 4);
        k += 4;

        // Each string starts at its slot and k advances by a full slot, so shorter strings stay
        // zero-padded; each string's getBytes result must fit in 32 bytes or it spills into the
        // following slot.
        System.arraycopy(szUserName.getBytes(), 0, InitBUF, k, szUserName.getBytes().length);
        k += APP_SMALL_TXTSIZ;
        System.arraycopy(szPassword.getBytes(), 0, InitBUF, k, szPassword.getBytes().length);
        k += APP_SMALL_TXTSIZ;
        System.arraycopy(szTS.getBytes(), 0, InitBUF, k, szTS.getBytes().length);
        k += APP_SMALL_TXTSIZ;

        System.arraycopy(toByteArray2(0), 0, InitBUF, k, 4);

        return InitBUF;
    }

    /**
     * Closes the input stream and the socket and nulls both, which makes the run loops connect and
     * resend on their next pass; errors are only printed.
     */
    private void CloseConnection() {
        try {
            if (is != null) {
                is.close();

                is = null;
            }
            if (clientSocket != null) {
                if (!clientSocket.isClosed()) {
                    clientSocket.close();
                }
                clientSocket = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the flag that runVDVR_GetDeviceList sets when it exits.
     */
    public boolean isGetDeviceListEnd(){
        return bGetDeviceListEnd;
    }


    /**
     * Asks the server for the relay address of vehicle_ID on channel mCH and stores it in
     * relayHost and relayPort. Retries every 2 s after errors or bad replies, five attempts in all.
     */
    public boolean runVDVR_GetRelaySrvAddr(String vehicle_ID, int mCH) {
        // Same scratch buffers and sliding header window as the device-list method.
        byte[] HeaderData = new byte[8];
        byte[] ReadOneByte = new byte[1];
        byte[] Four_bytes = new byte[4];
        byte[] BUF = new byte[200];
        int iDataSize = 0;
        int runCount = 0;

        while (m_running)
        {
            try
            {
                // Fresh attempt: connect with a 3 s timeout and send the relay request.
                if (clientSocket == null) {

                    // Every attempt counts, failed connects too; the sixth returns false.
                    runCount ++;
                    if(runCount>5)
                    {
                        CloseConnection();
                        return false;
                    }

                    state = FIND_HEADER;
                    clientSocket = new Socket();

                    clientSocket.connect(new InetSocketAddress(ipaddress, Integer
                            .valueOf(port).intValue()), 3*1000);

                    is = clientSocket.getInputStream();

                    os = clientSocket.getOutputStream();
                    String timeNow = String.valueOf(System.currentTimeMillis() / 1000);
                    if (timeNow.length() > 8) {
                        timeNow = timeNow.substring(timeNow.length() - 8);
                    }
                    timeNow = account + "-" + timeNow;

                    byte[] request = InitRequest_VDVR_GetRelaySrvAddr(mCH, account, password, vehicle_ID,  timeNow);
                    os.write(request);
                }

                boolean bIsV104 = false, bIsV105 = false;
                int lenn = 0;
                int iStype;


                switch (state) {
                    case FIND_HEADER:

                        // Same byte-by-byte header scan and checks as in the device-list reply.
                        lenn = is.read(ReadOneByte, 0, 1);
                        if (lenn == 1)
                        {
                            for (int i = 0; i < HeaderData.length - 1; i++) {
                                HeaderData[i] = HeaderData[i + 1];
                            }
                            HeaderData[HeaderData.length - 1] = ReadOneByte[0];

                            if (Arrays.equals(HeaderData, APP_PACKET_TAG.concat(APP_PACKET_VERSION).getBytes())) {
                                bIsV104 = true;
                            } else if (Arrays.equals(HeaderData, APP_PACKET_TAG.concat("V105").getBytes())) {
                                bIsV105 = true;
                            }

                            if (bIsV104 == false && bIsV105 == false) {
                                continue;
                            }

                            lenn = readFully(is, BUF, 4);
                            if (lenn < 4) {
                                state = RECONNECT;
                                continue;
                            }


                            lenn = readFully(is, Four_bytes, 4);
                            if (lenn < 4) {
                                state = RECONNECT;
                                continue;
                            }

                            iStype = toInt2(Four_bytes);
                            if (iStype != APP_Server_ReplyResult) {
                                state = RECONNECT;
                                continue;
                            }

                            lenn = readFully(is, Four_bytes, 4);
                            if (lenn < 4) {
                                state = RECONNECT;
                                continue;
                            }

                            iDataSize = toInt2(Four_bytes);
                            if (iDataSize < 8) {
                                state = RECONNECT;
                                continue;
                            }

                            // Skips 104 bytes: 4, three 32-byte slots and 4 more, one word more
                            // than the fixed part of the list reply.
                            lenn = readFully(is, BUF, 4 + APP_SMALL_TXTSIZ + APP_SMALL_TXTSIZ + APP_SMALL_TXTSIZ + 4);
                            if (lenn < 4 + APP_SMALL_TXTSIZ + APP_SMALL_TXTSIZ + APP_SMALL_TXTSIZ + 4) {
                                state = RECONNECT;
                                continue;
                            }



                            state = FIND_DATA;
                        }
                        else if (lenn < 0)
                        {
                            state = RECONNECT;
                        }

                        break;

                    case FIND_DATA:

                        // Resetting first means an attempt that fails before the address is read
                        // leaves an empty host and port 8900.
                        relayHost = "";
                        relayPort = 8900;
                        // Skips size minus 8 bytes, so a size of 8 skips nothing before the 4
                        // address bytes; the header check already ensured the size is at least 8.
                        lenn = readDiscard(is, BUF, iDataSize - 8);
                        if (lenn < iDataSize - 8)
                        {
                            state = RECONNECT;
                            continue;
                        }

                        // Relay server IPv4 address, one byte per octet
                        int[] temp = new int[4];
                        boolean getip = true;
                        for(int x=0;x<4;x++)
                        {
                            lenn = is.read(ReadOneByte, 0, 1);
                            if (lenn < 1)
                            {
                                state = RECONNECT;
                                getip = false;
                                break;
                            }
                            // Masking with 0xff keeps octets above 127 positive: byte -64 gives
                            // 192.
                            temp[x] = ReadOneByte[0]&0xff;
                        }
                        if(getip == false)
                            continue;

                        relayHost = String.format("%d.%d.%d.%d",temp[0],temp[1],temp[2],temp[3]);

                        lenn = readFully(is, Four_bytes, 4);
                        if (lenn < 4)
                        {
                            state = RECONNECT;
                            continue;
                        }
                        else
                        {
                            // Bytes 90 22 00 00 give port 0x2290 = 8848.
                            relayPort = toInt2(Four_bytes);
                        }


                        // Success closes the connection before returning, so the next call starts
                        // a new one.
                        CloseConnection();
                        return true;

                // A bad header, short read or closed stream waits 2 s, and the null clientSocket
                // then makes the next pass retry.
                default:
                {
                    CloseConnection();
                    try
                    {
                        Thread.sleep(2000);
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }
                    continue;
                }
                }

            }
            catch (Exception e)
            {
                // Exceptions take the same path as the default branch and count toward the five
                // attempts.
                e.printStackTrace();
                CloseConnection();
                try
                {
                    Thread.sleep(2000);
                } catch (Exception ei)
                {
                    ei.printStackTrace();
                }
                continue;
            }

        }

        // Reached only when m_running is false.
        CloseConnection();

        return false;

    }
    /**
     * Static value shared by all instances; it reflects the last relay reply parsed by any of
     * them.
     */
    public String getrelayHost()
    {
        return relayHost;
    }
    public int getrelayPort()
    {
        return relayPort;
    }


    /**
     * Builds the relay request: tag, version, the words 1, 0x86 and 84, three 32-byte slots, the
     * words 1, 84 and 1, the vehicle ID in a 64-byte slot, the channel plus one and two zero
     * words, using 204 of the 500 bytes sent.
     */
    private byte[] InitRequest_VDVR_GetRelaySrvAddr(int ch, String szUserName, String szPassword, String device_id, String szTS) {
        byte[] InitBUF = new byte[500];
        for (int i = 0; i < 500; i++) {
            InitBUF[i] = 0;
        }
        int k = 0;

        System.arraycopy(APP_PACKET_TAG.getBytes(), 0, InitBUF, k, APP_PACKET_TAG.getBytes().length);
        k += APP_PACKET_TAG.getBytes().length;

        System.arraycopy(APP_PACKET_VERSION.getBytes(), 0, InitBUF, k, APP_PACKET_VERSION.getBytes().length);
        k += APP_PACKET_VERSION.getBytes().length;

        System.arraycopy(toByteArray2(APP_Start_VideoStream), 0, InitBUF, k, 4);
        k += 4;

        System.arraycopy(toByteArray2(APP_Client_ControlDevice), 0, InitBUF, k, 4);
        k += 4;

        System.arraycopy(toByteArray2(84), 0, InitBUF, k, 4);
        k += 4;

        System.arraycopy(szUserName.getBytes(), 0, InitBUF, k, szUserName.getBytes().length);
        k += APP_SMALL_TXTSIZ;
        System.arraycopy(szPassword.getBytes(), 0, InitBUF, k, szPassword.getBytes().length);
        k += APP_SMALL_TXTSIZ;
        System.arraycopy(szTS.getBytes(), 0, InitBUF, k, szTS.getBytes().length);
        k += APP_SMALL_TXTSIZ;


        System.arraycopy(toByteArray2(1), 0, InitBUF, k, 4);
        k += 4;

        System.arraycopy(toByteArray2(84), 0, InitBUF, k, 4);
        k += 4;

        System.arraycopy(toByteArray2(1), 0, InitBUF, k, 4);
        k += 4;
        System.arraycopy(device_id.getBytes(), 0, InitBUF, k, device_id.getBytes().length);
        k += APP_LARGE_TXTSIZ;
        // The channel is sent one-based: mCH 0 goes out as 1.
        System.arraycopy(toByteArray2(ch + 1), 0, InitBUF, k, 4);
        k += 4;
        System.arraycopy(toByteArray2(0), 0, InitBUF, k, 4);
        k += 4;
        System.arraycopy(toByteArray2(0), 0, InitBUF, k, 4);
        k += 4;

        return InitBUF;
    }

}
