package com.torlelin.cloudagent.api;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class CloudNvApi {

	private static final int NV_SERVER_SOCKET_CONN_TIMEOUT_IN_MILLIS = 10000;
	private static final int NV_SERVER_SOCKET_TIMEOUT_IN_MILLIS = 30000;
	/**
	 * Converts bytes per millisecond to kilobits per second: 1 B/ms is 8000 bit/s, and 8000/1024 =
	 * 7.8125.
	 */
	static final double BytesPerMS_TO_KBitsPerSecond = 7.8125;

	/**
	 * Stores active profiles for devices. The <String> represents the device's
	 * serial number.
	 */
	private static Map<String, CloudNvProfile> devicesActiveProfile = new HashMap<>();

	private static Logger log = Logger.getLogger(CloudNvApi.class);

	/**
	 * Constants.
	 */
	public static final String TEMPLATE_GET_STATS = "{\"command\":\"getstatistics\", \"data\":{\"id\":\"%s\"}}";
	public static final String TEMPLATE_CANCEL_PROFILE_APPLY = "{\"command\":\"removeipconfig\", \"data\":{\"id\":\"%s\"}}";
	/**
	 * Profile values are inserted unquoted, so each getter must return text that is valid as a
	 * JSON number.
	 */
	public static final String TEMPLATE_APPLY_PROFILE = "{\"command\":\"setipconfig\", \"data\":{ \"ip\":\"%s\",\"id\":\"%s\", \"inlatency\":%s," + 
																" \"inbandwidth\":%s, \"inlostpackets\":%s, \"outlatency\":%s," + 
																" \"outbandwidth\":%s, \"outlostpackets\":%s }}";

	/**
	 * Response code from the calls to nv server.
	 */
	public class ResponseCode {
		public int errorcode;
	}

	/**
	 * Response from get stats from nv server.
	 */
	public class ResponseGetStats {
		public ResponseCode result;
		public CloudNvStats data;
	}

	/**
	 * Error codes from the nv server.
	 */
	public enum ErrorCode {
		NO_ERROR(0), 
		INVALID_FORMAT(1), 
		UNKNOWN_COMMAND_DESCRIPTION(2), 
		CAN_NOT_CONFIG_IP_DESCRIPTION(3), 
		CAN_NOT_GET_STATISTICS_DESCRIPTION(4), 
		CAN_NOT_REMOVE_IP_DESCRIPTION(5);

		private final int value;

		private ErrorCode(int newValue) {
			value = newValue;
		}

		public int getValue() {
			return value;
		}

		private static String[] errorCodeMessages = { "NV server response: Success",
				"NV server response: Invalid request format",
				"NV server response: Unknown command code",
				"NV server response: Can not configure ip address",
				"NV server response: Can not get statistics",
				"NV server response: Can not remove ip address" };

		public static String getMessage(int errorCode) {
			// Codes outside 0..5 have no message; the array order must match the enum values.
			if (errorCode < 0 || errorCode >= errorCodeMessages.length) {
				return "Unknown error from NV server";
			}

			return errorCodeMessages[errorCode];
		}
	}

	/**
	 *  Send a raw request to the nv server. Just pass the json as a string.
	 */
	public static String sendReceive(String nvServerHostOrIp, String nvServerPort, String request) {
		if (request == null) {
			log.error("Failed to send request to nv server, request is empty");
			throw new RuntimeException("Failed to send request to nv server, request is null");
		}
		// The port is parsed before any socket is created so a non-numeric port fails without
		// network traffic.
		int port = -1;
		try {
			port = Integer.parseInt(nvServerPort);
		} catch (Exception e) {
			log.error("Failed to send request to nv server, port is not a number", e);
			throw new RuntimeException("Failed to send request to nv server, port is not numeric");
		}

		try (Socket socket = new Socket();){

			try{
				socket.connect(new InetSocketAddress(nvServerHostOrIp, port), NV_SERVER_SOCKET_CONN_TIMEOUT_IN_MILLIS);
				// Each read waits up to 30 seconds, so a server that never closes the connection
				// makes the call fail after that time.
				socket.setSoTimeout(NV_SERVER_SOCKET_TIMEOUT_IN_MILLIS);
			}catch(Exception e){
				String msg = String.format("Failed to open communication to nv server at host=%s port=%s", nvServerHostOrIp,nvServerPort);
				log.error(msg, e);
				throw new RuntimeException(msg);
			}
			// The writer is not closed here, closing it would close the socket before the response is read
			try {
				PrintWriter writer = new PrintWriter(socket.getOutputStream());
				writer.write(request);
				writer.flush();
			}catch(Exception e){
				String msg = String.format("Failed to send request=%s to nv server [host=%s, port=%s]",request, nvServerHostOrIp, nvServerPort);
				log.error(msg, e);
				throw new RuntimeException(msg);
			}
			StringBuilder builder = new StringBuilder();
			// Closing the reader closes the socket input, which is acceptable because the socket
			// is closed anyway at the end of the try.
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))){
				String input;
				// Reads until the server closes the stream; line breaks are dropped, so a
				// multi-line reply arrives joined as one string.
				while ((input = reader.readLine()) != null){
					builder.append(input);
				}
			}catch (Exception e){
				String msg = String.format("Failed to receive response from nv server [host=%s, port=%s] after request=%s was sent",nvServerHostOrIp,nvServerPort,request);
				log.error(msg, e);
				throw new RuntimeException(msg);
			}
			return builder.toString();
		} catch (IOException e) {
			log.error("Socket issue", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Apply a given profile for a device identified by the IP.
	 * 
	 * @param nvServerHostOrIp 
	 * 		The host or ip address of the nv server
	 * @param nvServerPort
	 * 		The port of the nv server
	 * @param deviceSerialNumber
	 * 		The device serial
	 * @param deviceIP
	 * 		The device ip
	 * @param profile
	 * 		The network virtualization profile to apply.
	 */
	public static void applyProfile(String nvServerHostOrIp, String nvServerPort, String deviceSerialNumber,
			String deviceIP, CloudNvProfile profile) {
		if (nvServerHostOrIp == null || nvServerPort == null || deviceSerialNumber == null || deviceIP == null
				|| profile == null) {
			throw new IllegalArgumentException();
		}

		String command = String.format(TEMPLATE_APPLY_PROFILE, deviceIP, deviceSerialNumber, profile.getInLatency(),
				profile.getInBandwidth(), profile.getInPacketLoss(), profile.getOutLatency(),
				profile.getOutBandwidth(), profile.getOutPacketLoss());
		String resultJson = sendReceive(nvServerHostOrIp, nvServerPort, command);

		ResponseCode rc = new Gson().fromJson(resultJson, ResponseCode.class);
		// Gson returns null for an empty reply, which is reported as an unknown error through code
		// -1.
		if (rc == null || rc.errorcode != ErrorCode.NO_ERROR.getValue()) {
			// Index -1 falls outside the message table and yields the generic unknown-error text.
			throw new RuntimeException(ErrorCode.getMessage(rc == null ? -1 : rc.errorcode));
		}

		// The local map is updated only after the server reports success, so a failed apply keeps
		// the previous profile.
		setActiveProfileForDevice(deviceSerialNumber, profile);
	}

	/**
	 * Cancels the currently active profile for a given device.
	 * 
	 * @param nvServerHostOrIp 
	 * 		The host or ip address of the nv server
	 * @param nvServerPort
	 * 		The port of the nv server
	 * @param deviceSerialNumber
	 * 		The device serial
	 */
	public static void cancelProfileApply(String nvServerHostOrIp, String nvServerPort, String deviceSerialNumber) {

		if (nvServerHostOrIp == null || nvServerPort == null || deviceSerialNumber == null) {
			throw new IllegalArgumentException();
		}

		String command = String.format(TEMPLATE_CANCEL_PROFILE_APPLY, deviceSerialNumber);
		String resultJson = sendReceive(nvServerHostOrIp, nvServerPort, command);

		ResponseCode rc = new Gson().fromJson(resultJson, ResponseCode.class);
		if (rc == null || rc.errorcode != ErrorCode.NO_ERROR.getValue()) {
			throw new RuntimeException(ErrorCode.getMessage(rc == null ? -1 : rc.errorcode));
		}

		// Cleared only on success, so a failed cancel leaves the profile recorded and still
		// capping stats.
		clearActiveProfileForDevice(deviceSerialNumber);
	}

	/**
	 * When profile has positive bandwidth limitations - reported bandwidth stats may exceed these upper limits.
	 * This function corrects these stats according to the profile download (in-bandwidth) and upload (out-bandwidth) limits.
	 */
	private static void fixNvStatsIfOverProfileBandwidthLimit(CloudNvStats stats, CloudNvProfile profile) {
		// A zero or negative timeframe would make the capped totals meaningless, so stats are left
		// as reported; no active profile also means no cap.
		if (profile == null || stats.timeframe <= 0) {
			return;
		}
		// Stays at -1 when the bandwidth is not numeric, so the check below skips the download
		// cap.
		Double profileDownloadBandwidth = -1.0;
		try {
			profileDownloadBandwidth = Double.parseDouble(profile.getInBandwidth());
		} catch (NumberFormatException nfe) {
			log.debug("Error during fix nv stats. Could not convert in-bandwidth to double");
		}
		// Only positive limits are enforced; zero or negative bandwidth leaves the download total
		// untouched.
		if (profileDownloadBandwidth > 0 && stats.getDownloadRate() > profileDownloadBandwidth) {
			// Caps the byte total at what the profile rate allows over the timeframe, the inverse
			// of the rate conversion. Example: a 1000 limit over 2000 ms gives 1000*2000/7.8125 =
			// 256000 bytes.
			stats.incomingtotal = (long)(profileDownloadBandwidth * stats.timeframe / BytesPerMS_TO_KBitsPerSecond);
		}
		Double profileUploadBandwidth = -1.0;
		try {
			profileUploadBandwidth = Double.parseDouble(profile.getOutBandwidth());
		} catch (NumberFormatException nfe) {
			log.debug("Error during fix nv stats. Could not convert out-bandwidth to double");
		}
		// Same rule as download, applied separately so one direction can be capped without the
		// other.
		if (profileUploadBandwidth > 0 && stats.getUploadRate() > profileUploadBandwidth) {
			stats.outgoingtotal = (long)(profileUploadBandwidth * stats.timeframe / BytesPerMS_TO_KBitsPerSecond);
		}
	}

	/**
	 * Retrieves the tracked statistics for a device given its serial number.
	 * 
	 * @param nvServerHostOrIp 
	 * 		The host or ip address of the nv server
	 * @param nvServerPort
	 * 		The port of the nv server
	 * @param deviceSerialNumber
	 * 		The device serial
	 * @return
	 * 		A CloudNvStats object extracted from a JSON result obtained from nv server.
	 *  
	 */
	public static CloudNvStats getStats(String nvServerHostOrIp, String nvServerPort, String deviceSerialNumber) {
		log.trace(String.format("get stats of device=%s from nv server [host=%s port=%s]",deviceSerialNumber,nvServerHostOrIp,nvServerPort));
		if (deviceSerialNumber == null) {
			throw new IllegalArgumentException();
		}

		String command = String.format(TEMPLATE_GET_STATS, deviceSerialNumber);
		String resultJson = sendReceive(nvServerHostOrIp, nvServerPort, command);

		ResponseGetStats resp = new Gson().fromJson(resultJson, ResponseGetStats.class);
		// A missing result block counts as failure even when data is present.
		if (resp == null || resp.result == null || resp.result.errorcode != ErrorCode.NO_ERROR.getValue()) {
			throw new RuntimeException(
					ErrorCode.getMessage(resp == null || resp.result == null ? -1 : resp.result.errorcode));
		}
		String str = String.format("successfully got stats of device=%s from nv server [host=%s port=%s]",deviceSerialNumber,nvServerHostOrIp,nvServerPort);
		str+=", "+resp.data;
		log.trace(str);
		// The cap uses the locally recorded profile, so a profile applied without
		// setActiveProfileForDevice is not considered.
		fixNvStatsIfOverProfileBandwidthLimit(resp.data, devicesActiveProfile.get(deviceSerialNumber));
		return resp.data;
	}

	/**
	 * Manually map a device to a profile. NV Server will not be notified during this 
	 * operation, so use it only if you know what you are doing.
	 * 
	 * @param deviceSerialNumber
	 * @param profile 
	 */
	public static void setActiveProfileForDevice(String deviceSerialNumber, CloudNvProfile profile) {
		// A null serial is ignored rather than stored as a key.
		if (deviceSerialNumber != null) {
			devicesActiveProfile.put(deviceSerialNumber, profile);
		}
	}

	/**
	 * Removes the existing profile for a device. NV Server will not be notified during this operation.
	 * @param deviceSerialNumber 
	 */
	public static void clearActiveProfileForDevice(String deviceSerialNumber) {
		if (deviceSerialNumber != null) {
			devicesActiveProfile.remove(deviceSerialNumber);
		}
	}
	
	/**
	 * Return the active profile associated to a device.
	 * 
	 * @param deviceSerialNumber 
	 * @return the active profile for a device. Null is no active profile.
	 */
	public static CloudNvProfile getActiveProfileForDevice(String deviceSerialNumber) {
		return (deviceSerialNumber == null) ? null : devicesActiveProfile.get(deviceSerialNumber);
	}
	
	/**
	 * Checks if the server is connected.
	 *
	 */
	public static boolean isServerConnected(String nvServerHostOrIp, String nvServerPort) {
		if (nvServerHostOrIp == null || nvServerPort == null) {
			throw new IllegalArgumentException();
		}

		// A stats request for a made-up serial is used as a probe; any non-empty reply, even an
		// error code, counts as connected.
		String command = String.format(TEMPLATE_GET_STATS, "BogusSerialNumber");
		try{
			String resultJson = sendReceive(nvServerHostOrIp, nvServerPort, command);
			return (resultJson != null && !resultJson.isEmpty());
		}catch(RuntimeException rte){
			return false;
		}
	}
}
