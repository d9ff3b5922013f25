/*
 * Logs in to a server over TCP, asks for its online devices and turns the reply into a list of
 * one-entry maps from vehicle ID to device ID, or, when mFlag is set, into GPS positions keyed by
 * device ID. runVDVR_GetDeviceList opens the socket, sends the 500-byte packet built by
 * InitRequest_VDVR_GetDeviceList, then runs a state machine: FIND_HEADER scans for an 8-byte tag
 * and version, FIND_DATA parses the records, and RECONNECT closes the socket. The socket and its
 * streams are shared fields; CloseConnection nulls them, so the next pass reconnects. Integers on
 * the wire are 4-byte little-endian.
 */
package com.jalviria.vehicle;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VEHICLE_List
{
	static final int APP_Start_VideoStream = 1;
	static final int APP_Client_QueryOnlineDeviceInfo = 0x82;
	static final int APP_Client_ControlDevice = 0x86;

	static final int APP_Server_ReplyResult = 0x8001;

	static final int APP_SMALL_TXTSIZ = 32;
	static final int APP_LARGE_TXTSIZ = 64;

	/**
	 * Sent as the third integer of the request, and in GPS mode the record size from which
	 * trailing bytes past offset 280 are read and skipped.
	 */
	static final int APP_DevInfoInte = 284;

	static final String APP_PACKET_TAG = "3GAP";

	static final String APP_PACKET_VERSION = "V104";

	static String relayHost = "";
	static int relayPort = 8900;

	/**
	 * Filled only in GPS mode, keyed by device ID; each value is {latitude, longitude, field 8,
	 * N/S, E/W}.
	 */
	private Map<String, String[]> vGpsMAp;
	private Map<String, String[]> vGetGPS = null;

	private boolean m_running = true;

	private Socket clientSocket = null;
	private InputStream is = null;
	private OutputStream os = null;
	private ArrayList<HashMap<String, String>> vDvrList = null;

	/**
	 * Holds FIND_HEADER, FIND_DATA or RECONNECT; any other value is handled like RECONNECT.
	 */
	int state = 0;
	final int FIND_HEADER = 201;
	final int RECONNECT = 100;
	final int FIND_DATA = 202;
	/**
	 * When true, records carry GPS data, the connect timeout is 5000 ms instead of 4000, and a
	 * finished query closes and reconnects instead of ending the loop.
	 */
	boolean mFlag = false;

	String ipaddress = "";
	String port = "";
	String account = "";
	String password = "";
	String DeviceID = "";
	String VehicleID = "";
	String Remote = "";

	/**
	 * Set on every way out of the loop, so another thread can poll isGetDeviceListEnd.
	 */
	boolean bGetDeviceListEnd = false;

	public VEHICLE_List(String ip, String portNumber, String accountName, String pass)
	{
		ipaddress = ip;
		port = portNumber;
		account = accountName;
		password = pass;
	}

	/**
	 * Returns null if the running flag is already false on entry, since the list is only created
	 * when the first pass connects.
	 */
	public ArrayList<HashMap<String, String>> runVDVR_GetDeviceList()
	{
		byte[] headerData = new byte[8];

		byte[] oneByte = new byte[1];

		byte[] fourBytes = new byte[16];

		byte[] tempBytes = new byte[200];

		int len = 0, packetType = 0, count = 0;

		vGpsMAp = new HashMap<String, String[]>();
		vGetGPS = new HashMap<String, String[]>();

		// Each pass runs one step of the state machine and FIND_HEADER reads one byte per step, so
		// ten passes also bound the header scan: at the earliest the eighth pass completes the
		// header and the ninth parses records.
		for (int retrycount = 0; retrycount < 10 && m_running; retrycount++)
		{
			try
			{
				if (clientSocket == null)
				{
					// A fresh list per connection, so a reconnect never keeps records from an
					// earlier reply.
					vDvrList = new ArrayList<HashMap<String, String>>();
					state = FIND_HEADER;
					clientSocket = new Socket();

					if (mFlag == true)
					{
						clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()), 5000);
					}
					else
						clientSocket.connect(new InetSocketAddress(ipaddress, Integer.valueOf(port).intValue()), 4000);

					is = clientSocket.getInputStream();
					os = clientSocket.getOutputStream();

					// Seconds since the epoch cut to their last 8 digits, e.g. 1234567890 becomes
					// "34567890", sent as "account-34567890".
					String timestamp = String.valueOf(System.currentTimeMillis() / 1000);

					if (timestamp.length() > 8)
					{
						timestamp = timestamp.substring(timestamp.length() - 8);
					}
					timestamp = account + "-" + timestamp;

					Thread.sleep(200);

					byte[] cmd = InitRequest_VDVR_GetDeviceList(account, password, timestamp);

					os.write(cmd);
					os.flush();
				}
				boolean bIsV104 = false;
				boolean bIsV105 = false;
				boolean bIsV103 = false;
				switch (state)
				{
				case FIND_HEADER:
					len = is.read(oneByte, 0, 1);

					if (len == 1)
					{
						// slide the header window by one byte
						for (int i = 0; i < headerData.length - 1; i++)
						{
							headerData[i] = headerData[i + 1];
						}
						headerData[headerData.length - 1] = oneByte[0];

						// The window starts as zeros, so a match needs at least 8 bytes read;
						// V104, V105 and V103 headers are all accepted and parsed alike.
						if (Arrays.equals(headerData, (APP_PACKET_TAG + APP_PACKET_VERSION).getBytes()))
							bIsV104 = true;
						else if (Arrays.equals(headerData, (APP_PACKET_TAG + "V105").getBytes()))
							bIsV105 = true;
						else if (Arrays.equals(headerData, (APP_PACKET_TAG + "V103").getBytes()))
							bIsV103 = true;

						if (bIsV104 || bIsV105 || bIsV103)
						{
							len = VEHICLE_Srv.readFully(is, tempBytes, 4); // ignore dw
															// Channel ID

							if (len < 4)
							{
								state = RECONNECT;

								break;
							}

							len = VEHICLE_Srv.readFully(is, fourBytes, 4);

							if (len < 4)
							{
								state = RECONNECT;
								break;
							}

							// The type must be APP_Server_ReplyResult; its bytes arrive as 01 80
							// 00 00.
							packetType = toInt2(fourBytes);

							if (packetType != APP_Server_ReplyResult)
							{
								state = RECONNECT;
								break;
							}

							len = VEHICLE_Srv.readFully(is, fourBytes, 4); // command size

							if (len < 4)
							{
								state = RECONNECT;
								break;
							}

							int dataLength = toInt2(fourBytes);

							if (dataLength < 8)
							{
								state = RECONNECT;

								break;
							}

							// Skips 100 header bytes before the device count.
							int readSize = 4 + APP_LARGE_TXTSIZ + APP_SMALL_TXTSIZ;

							len = VEHICLE_Srv.readFully(is, tempBytes, readSize);

							if (len < readSize)
							{
								state = RECONNECT;

								break;
							}

							len = VEHICLE_Srv.readFully(is, fourBytes, 4); // device count

							if (len < 4)
							{
								state = RECONNECT;

								break;
							}

							count = toInt2(fourBytes);

							state = FIND_DATA;
						}
					}
					else
					{
						// A read of 0 bytes keeps scanning; only end of stream (-1) gives up.
						if (len < 0)
						{
							state = RECONNECT;
						}
					}

					break;

				case FIND_DATA:

					Thread.sleep(200);
					vDvrList.clear();
					vGpsMAp.clear();
					int j = 0;

					System.out.println("<<count>>:" + count);
					for (int i = 0; i < count; i++)
					{
						DeviceID = "";
						VehicleID = "";
						Remote = "";

						Thread.sleep(90);

						// A reply that ends before its count of records ends the record loop.
						if (VEHICLE_Srv.readFully(is, fourBytes, 4) < 4)
						{
							state = RECONNECT;
							break;
						}

						int size = toInt2(fourBytes);

						// The NUL scan below runs over the whole 200-byte buffer, so clearing it
						// stops the scan at byte 64 at most instead of in stale data from the last
						// record.
						for (int x = 0; x < tempBytes.length; x++)
						{
							tempBytes[x] = 0;
						}

						len = VEHICLE_Srv.readFully(is, tempBytes, APP_LARGE_TXTSIZ);

						if (len < APP_LARGE_TXTSIZ)
						{
							state = RECONNECT;

							break;
						}

						j = 0;

						while (j < tempBytes.length && tempBytes[j] != 0)
							j++;

						DeviceID = new String(tempBytes, 0, j, "UTF-8");

						for (int x = 0; x < tempBytes.length; x++)
						{
							tempBytes[x] = 0;
						}

						len = VEHICLE_Srv.readFully(is, tempBytes, APP_SMALL_TXTSIZ);

						if (len < APP_SMALL_TXTSIZ)
						{
							state = RECONNECT;

							break;
						}

						j = 0;

						while (j < tempBytes.length && tempBytes[j] != 0)
							j++;

						VehicleID = new String(tempBytes, 0, j, "UTF-8");

						if (mFlag == false)
						{
							// The rest of the record past the size field and both IDs; e.g. size
							// 284 leaves 184 bytes to skip, and more than 200 does not fit the
							// buffer.
							int readSize = size - (4 + APP_LARGE_TXTSIZ + APP_SMALL_TXTSIZ);

							if (readSize < 0 || readSize > tempBytes.length)
							{
								state = RECONNECT;

								break;
							}

							len = VEHICLE_Srv.readFully(is, tempBytes, readSize);

							if (len < readSize)
							{
								state = RECONNECT;

								break;
							}
						}

						if (mFlag == true)
						{
							// In GPS mode the record is 4 size + 64 + 32 IDs + 40 + 12 skipped +
							// 128 GPS text = 280 bytes before any trailer.
							int preSize = 4 + 4 + 32;
							len = VEHICLE_Srv.readFully(is, tempBytes, preSize);

							if (len < preSize)
							{
								state = RECONNECT;

								break;
							}

							preSize = 4 + 4 + 4;
							len = VEHICLE_Srv.readFully(is, tempBytes, preSize);

							if (len < preSize)
							{
								state = RECONNECT;

								break;
							}

							for (int x = 0; x < tempBytes.length; x++)
							{
								tempBytes[x] = 0;
							}

							len = VEHICLE_Srv.readFully(is, tempBytes, 128);

							if (len < 128)
							{
								state = RECONNECT;

								break;
							}

							j = 0;

							while (j < tempBytes.length && tempBytes[j] != 0)
								j++;

							String GPSInfo = new String(tempBytes, 0, j, "UTF-8");

							// Only strings with at least nine comma-separated fields yield a
							// position; shorter ones store nothing for this device.
							String[] GPSInfoArray = GPSInfo.split(",");

							if (GPSInfoArray.length >= 9)
							{
								// latitude, longitude, field 8, N/S, E/W
								String[] GPSPos =
										{ GPSInfoArray[3], GPSInfoArray[5], GPSInfoArray[8], GPSInfoArray[4],
												GPSInfoArray[6] };

								// A dot at index 4 marks ddmm.mmmm, e.g. "2233.5000" gives 22 +
								// 33.5/60 = 22.5583, negated for S; other forms stay as received.
								int index = GPSPos[0].indexOf(".");

								// ddmm.mmmm to decimal degrees
								if (index == 4)
								{
									double latitude;
									if (GPSPos[3].equals("S"))
									{
										latitude =
												(Double.parseDouble(GPSPos[0].substring(0, 2)) + Double
														.parseDouble(GPSPos[0].substring(2)) / 60)
														* (-1);
									}
									else
									{
										latitude =
												Double.parseDouble(GPSPos[0].substring(0, 2))
														+ Double.parseDouble(GPSPos[0].substring(2)) / 60;
									}
									GPSPos[0] = String.valueOf(latitude);
								}

								// A dot at index 5 marks dddmm.mmmm, e.g. "11400.6000" gives 114 +
								// 0.6/60 = 114.01, negated for W.
								index = GPSPos[1].indexOf(".");

								// dddmm.mmmm to decimal degrees
								if (index == 5)
								{
									double longitude;
									if (GPSPos[4].equals("W"))
									{
										longitude =
												(Double.parseDouble(GPSPos[1].substring(0, 3)) + Double
														.parseDouble(GPSPos[1].substring(3)) / 60)
														* (-1);
									}
									else
									{
										longitude =
												Double.parseDouble(GPSPos[1].substring(0, 3))
														+ Double.parseDouble(GPSPos[1].substring(3)) / 60;
									}
									GPSPos[1] = String.valueOf(longitude);
								}

								// A later record with the same device ID replaces the earlier
								// position.
								vGpsMAp.put(DeviceID, GPSPos);
							}

							if (len < preSize)
							{
								state = RECONNECT;

								break;
							}
							if (size >= APP_DevInfoInte)
							{
								// E.g. size 284 leaves 4 trailing bytes; more than 16 would not
								// fit fourBytes.
								int extraSize = size - 280;

								if (extraSize > fourBytes.length)
								{
									state = RECONNECT;
									break;
								}

								len = VEHICLE_Srv.readFully(is, fourBytes, extraSize);

								if (len < extraSize)
								{
									state = RECONNECT;
									break;
								}

							}
						}
						else
						{
							// Each record gets its own map, so duplicate vehicle IDs stay as
							// separate list entries.
							HashMap<String, String> deviceIDMap = new HashMap<String, String>();
							deviceIDMap.put(VehicleID, DeviceID);
							vDvrList.add(deviceIDMap);
						}
					}
					// GPS mode closes and, while passes and the running flag remain, reconnects to
					// query again.
					if (mFlag) // gps query finish
					{
						state = RECONNECT;
						break;
					}

					System.out.println("<<001>>");
					// Reached even when a record read broke off early, so the list may hold fewer
					// than count entries.
					bGetDeviceListEnd = true;

					CloseConnection();

					m_running = false;

					break;

				case RECONNECT:
				default:
					try
					{
						// In GPS mode only the socket is closed and the pause taken; the loop goes
						// on to reconnect.
						if (mFlag)
						{
							CloseConnection();

							Thread.sleep(500);
							break;
						}
						CloseConnection();
						bGetDeviceListEnd = true;

						m_running = false;
						System.out.println("<<002>>");
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
			}
			catch (Exception ex)
			{
				// In GPS mode the loop keeps its remaining passes and reconnects; otherwise it
				// stops.
				bGetDeviceListEnd = true;
				ex.printStackTrace();
				CloseConnection();
				if (mFlag == false)
				{
					m_running = false;
					System.out.println("<<003>>");
				}
			}
		}
		bGetDeviceListEnd = true;
		CloseConnection();

		return vDvrList;
	}

	/**
	 * Checked only at the start of each pass, so a read already blocked is not cut short.
	 */
	public void setRunningFlag(boolean flag)
	{
		m_running = flag;
	}

	/**
	 * Little-endian: the top byte of the shifted value goes to the highest index first, so 0x82
	 * becomes {0x82, 0, 0, 0}.
	 */
	private byte[] toByteArray2(int x)
	{
		byte[] res = new byte[4];
		for (int i = 3; i >= 0; i--)
		{
			res[i] = Integer.valueOf(x >>> 24).byteValue();
			x <<= 8;
		}
		return res;
	}

	/**
	 * Layout: tag and version (8 bytes), then the integers 1, 0x82 and 284, then username,
	 * password and timestamp in 32-byte slots from offsets 20, 52 and 84, then a zero integer at
	 * 116; the rest of the 500 bytes stays zero.
	 */
	private byte[] InitRequest_VDVR_GetDeviceList(String s_username, String s_pwd, String timestamp)
	{
		int i, s;

		byte b[] = new byte[500];

		for (i = 0; i < 500; i++)
		{
			b[i] = 0;
		}

		i = 0;
		s = APP_PACKET_TAG.getBytes().length;
		System.arraycopy(APP_PACKET_TAG.getBytes(), 0, b, i, s);
		i += s;

		s = APP_PACKET_VERSION.getBytes().length;
		System.arraycopy(APP_PACKET_VERSION.getBytes(), 0, b, i, s);
		i += s;

		s = 4;
		System.arraycopy(toByteArray2(APP_Start_VideoStream), 0, b, i, s);
		i += s;

		s = 4;
		System.arraycopy(toByteArray2(APP_Client_QueryOnlineDeviceInfo), 0, b, i, s);
		i += s;

		s = 4;
		System.arraycopy(toByteArray2(APP_DevInfoInte), 0, b, i, s);
		i += s;

		s = s_username.getBytes().length;
		System.arraycopy(s_username.getBytes(), 0, b, i, s);
		// The offset moves by the fixed slot size whatever the text length, so shorter text is
		// zero-padded and longer text runs into the next slot.
		i += APP_SMALL_TXTSIZ;

		s = s_pwd.getBytes().length;
		System.arraycopy(s_pwd.getBytes(), 0, b, i, s);
		i += APP_SMALL_TXTSIZ;

		s = timestamp.getBytes().length;

		System.arraycopy(timestamp.getBytes(), 0, b, i, s);
		i += APP_SMALL_TXTSIZ;

		s = 4;

		System.arraycopy(toByteArray2(0), 0, b, i, s);

		return b;
	}

	/**
	 * Reads the first four bytes little-endian, e.g. {0x01, 0x80, 0, 0} gives 0x8001; longer
	 * buffers are allowed and the extra bytes are ignored.
	 */
	private int toInt2(byte[] x)
	{
		int res = 0;
		for (int i = 3; i >= 0; i--)
		{
			res <<= 8;
			res = res | (x[i] & 0xff);
		}
		return res;
	}

	/**
	 * Nulling each field is what makes the next pass of the loop open a new connection.
	 */
	private void CloseConnection()
	{
		try
		{

			if (is != null)
			{
				is.close();
				is = null;
			}

			if (os != null)
			{
				os.close();
				os = null;
			}

			if (clientSocket != null)
			{
				clientSocket.close();
				clientSocket = null;
			}

		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean isGetDeviceListEnd()
	{
		return bGetDeviceListEnd;
	}

	public String getrelayHost()
	{
		return relayHost;
	}

	public int getrelayPort()
	{
		return relayPort;
	}
}
