import com.torlelin.cloudagent.api.CloudNvApi;
import com.torlelin.cloudagent.api.CloudNvProfile;

/**
 * Applies a profile that limits a device to 1000 KBit/s each way, prints its stats, and cancels it.
 * Arguments: nv server host, nv server port, device serial number, device ip.
 */
public class CloudNvExample {

	public static void main(String[] args) {
		String host = args[0], port = args[1], serial = args[2], ip = args[3];
		System.out.println("server connected: " + CloudNvApi.isServerConnected(host, port));
		// in-latency, in-bandwidth, in-packet-loss, out-latency, out-bandwidth, out-packet-loss
		CloudNvApi.applyProfile(host, port, serial, ip, new CloudNvProfile("10", "1000", "0", "10", "1000", "0"));
		System.out.println("stats under the profile: " + CloudNvApi.getStats(host, port, serial));
		CloudNvApi.cancelProfileApply(host, port, serial);
		// After cancel the server no longer holds the device's config, so getStats is expected to
		// throw, and the message printed is the server's error text.
		try {
			CloudNvApi.getStats(host, port, serial);
		} catch (RuntimeException e) {
			System.out.println("stats after cancel: " + e.getMessage());
		}
	}
}
