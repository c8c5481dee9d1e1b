/*
 * Estimates how congested the current network is and publishes the result as a network quality
 * level. Levels are 0 (good), 1 (medium), 2 (congested) and -1 (unknown or disabled).
 * evaluateCongestion first uses the average bit rate and RTT from AnaBitRateCalculator when both
 * are positive. Otherwise it runs TCP or HTTP probes, fits a line through the measured bit rates
 * and compares their average with per-generation thresholds. It also weighs the trend against a
 * per-cell history of bit rates. Results go through publishStatus into the single entry of
 * statusByKey, and a broadcast is sent when the level changes. startDetection runs this on a
 * background thread that the detecting flag guards, while detectCongestion runs it on the calling
 * thread.
 */
package com.akamai.android.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;

import com.akamai.android.sdk.Logger;
import com.akamai.android.sdk.net.AkaHttpUtils;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.client.ClientProtocolException;

class CongestionDetector {

	/**
	 * Outcome of one probe. A bit rate of -1 means the probe failed and 0 means it timed out.
	 * congestionLevel is 3 when the probe gave no verdict of its own, and any other value is taken
	 * as the level directly.
	 */
	private static final class ProbeResult {
		int congestionLevel = -1;
		long bitRate = -1L;
		long rtt = -1L;

		ProbeResult() {
		}

		ProbeResult(int congestionLevel, long bitRate, long rtt) {
			this.congestionLevel = congestionLevel;
			this.bitRate = bitRate;
			this.rtt = rtt;
		}
	}

	/**
	 * Least-squares line of bit rate against time, in seconds, fitted in the constructor. Callers
	 * must pass two non-empty lists of equal length, because compute divides by the sample count
	 * and indexes both lists by the same position.
	 */
	private class LinearRegression {
		private ArrayList<Long> times;
		private ArrayList<Long> values;
		private long sumValues;
		private long sumTimes;
		private long sumCross;
		private long sumTimeSquares;
		private int sampleCount;
		public long averageBitRate;
		public double slope;
		public double intercept;
		public double firstFit;
		public double lastFit;

		public LinearRegression(ArrayList<Long> values, ArrayList<Long> times) {
			this.values = values;
			this.times = times;
			compute();
		}

		/**
		 * Builds the four running sums of the normal equations in long arithmetic, then derives
		 * slope, intercept and the fitted values at the first and last timestamps. The order
		 * matters, because intercept and the fits read the slope field.
		 */
		private void compute() {
			sampleCount = values.size();
			long sum = 0;
			for (Long val : values)
				sum += val;

			averageBitRate = sum / sampleCount;
			sumValues = sum;

			sum = 0;
			for (Long val : times)
				sum += val;

			sumTimes = sum;
			sumTimeSquares = 0;
			sumCross = 0;

			for (int i = 0; i < sampleCount; i++) {
				sumCross += times.get(i) * values.get(i);
				sumTimeSquares += times.get(i) * times.get(i);
			}
			slope = computeSlope();
			intercept = computeIntercept();
			firstFit = computeFirstFit();
			lastFit = computeLastFit();

		}

		/**
		 * Uses the standard formula (n·Σxy − Σx·Σy) / (n·Σx² − (Σx)²). When the denominator is not
		 * positive, for example when all timestamps are equal, the slope field keeps its previous
		 * value of 0. Example: times 1, 2, 3 and rates 100, 200, 300 give (3·1400 − 6·600) / (3·14
		 * − 36) = 600 / 6 = 100.
		 */
		private double computeSlope() {
			try {
				double numerator = sampleCount * sumCross - sumTimes * sumValues;
				double denominator = sampleCount * sumTimeSquares - sumTimes * sumTimes;
				if (denominator > 0)
					slope = numerator / denominator;
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return slope;
		}

		/**
		 * Fitted bit rate at the first sample time; computeLastFit gives the same for the last
		 * sample.
		 */
		private double computeFirstFit() {
			return slope * times.get(0) + intercept;
		}

		private double computeLastFit() {
			return slope * times.get(sampleCount - 1) + intercept;
		}

		/**
		 * Mean value minus slope times mean time. With the example above this is (600 − 100·6) / 3
		 * = 0.
		 */
		private double computeIntercept() {
			return (sumValues - slope * sumTimes) / sampleCount;
		}

	}

	/**
	 * Process-wide holder of one reusable TCP socket and its streams for the TCP probe. A socket
	 * stays open across probes until closeConnection discards it.
	 */
	private static class ConnectionHandler {
		private static ConnectionHandler instance;
		private final String tag = "ConnectionHandler";
		private Socket socket = null;
		private DataOutputStream output = null;
		private BufferedReader input = null;

		private ConnectionHandler() {
		}

		public static synchronized ConnectionHandler getInstance() {
			if (instance == null)
				instance = new ConnectionHandler();
			return instance;
		}

		/**
		 * Returns true when a new socket must be created, either because none exists or because
		 * the existing one is not connected, in which case its streams and socket are closed
		 * first.
		 */
		private boolean resetIfDisconnected() throws IOException {
			boolean reset = false;

			if (socket != null) {
				if (!socket.isConnected()) {
					input.close();
					output.close();
					socket.close();
					reset = true;
				}
			} else {
				reset = true;
			}
			return reset;
		}

		/**
		 * Creates the socket and its line-oriented streams only when resetIfDisconnected asks for
		 * it, so repeated probes reuse one connection. The timeout passed here applies only to a
		 * newly created socket. Returns false, after logging, when connecting fails.
		 */
		public synchronized boolean openConnection(String host, int port, int timeout) {
			try {
				if (resetIfDisconnected()) {
					socket = new Socket(host, port);
					socket.setSoTimeout(timeout);
					output = new DataOutputStream(socket.getOutputStream());
					input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				}

			} catch (IOException ex) {
				Logger.e(tag + ": openConnection(): ", ex);
				return false;
			}
			return true;
		}

		/**
		 * Sends the request as a single line terminated by '\n'. The server is expected to answer
		 * with one line, which readResponse reads.
		 */
		public boolean sendRequest(String host, int port, String request, int timeout) throws IOException {
			if (!openConnection(host, port, timeout))
				return false;
			output.writeBytes(request + '\n');
			return true;
		}

		public String readResponse() throws IOException {
			return input.readLine();
		}

		/**
		 * Closes and nulls all three fields, so the next openConnection always builds a fresh
		 * socket.
		 */
		public synchronized void closeConnection() {
			try {
				if (socket != null) {
					input.close();
					output.close();
					socket.close();
				}
			} catch (IOException e) {
				Logger.e(tag + ": forceNewSocketCreation(): ", e);
			}
			input = null;
			output = null;
			socket = null;
		}

	}
	/**
	 * Random 40-digit string created once per class load and sent unchanged as the echo query
	 * parameter of every HTTP probe.
	 */
	private static String echoToken = randomDigits(40);
	@SuppressLint("StaticFieldLeak")
	private static CongestionDetector instance;
	private final int sampleCount = 5;
	private final String tag = "CngDtctr";
	private final String flagKey = "CongestionFlag";
	private Context context;

	/**
	 * Holds exactly one entry, under flagKey. The constructor seeds it, and publishStatus replaces
	 * it, so the get calls elsewhere in this class find a status.
	 */
	private Hashtable<String, AnaNetworkQualityStatus> statusByKey = new Hashtable<String, AnaNetworkQualityStatus>();


	private long lastRtt = -1;

	private long lastDuration = -1;
	private ConnectivityManager connectivityManager;
	private HostnameVerifier hostnameVerifier;
	// Key: CellId-NetworkSubtype, Value: LinkedList of bitrates
	private android.support.v4.util.LruCache<String, LinkedList<Long>> bitRateHistory = new android.support.v4.util.LruCache<>(10);

	/**
	 * Key of the current cell, formed as id-subtype, into bitRateHistory. buildRequestParams sets
	 * it, and it keeps its last value when no cell location is available.
	 */
	private String cellKey = "";

	/**
	 * Network type and subtype seen on the previous evaluation. A change in either clears the bit
	 * rate data in AnaBitRateCalculator.
	 */
	private int lastNetworkType = -1;
	private int lastSubtype = 0;

	/**
	 * Buffer sizes per network subtype, computed once per subtype and then reused for the life of
	 * this object.
	 */
	private Hashtable<String, Long[]> bufferSizeCache = new Hashtable<String, Long[]>();
	/**
	 * True while the background loop of startDetection runs. detectCongestion skips its work while
	 * this is set.
	 */
	private volatile boolean detecting = false;
	TodChecker monitor;

	/**
	 * Result of the last hostname check of an HTTPS probe. While it is false, probes use http.
	 */
	private boolean hostnameVerified = true;

	/**
	 * Keeps only the application context, so the singleton does not hold an Activity. Seeds the
	 * status entry so that getQualityLevel and publishStatus can read it before any evaluation.
	 */
	private CongestionDetector(Context ctx) {
		context = ctx.getApplicationContext();

		statusByKey.put(flagKey, new AnaNetworkQualityStatus());

		monitor = new TodChecker(context);
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Each character comes from Random.nextInt(9), so it lies in 0..8.
	 */
	static String randomDigits(int digits) {
		Random rnd = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digits; i++)
			sb.append(rnd.nextInt(9));
		return sb.toString();
	}

	/**
	 * Parses a comma-separated reply such as "Cellload=50,ServerTS=...". Returns 3 when there is
	 * no body or no positive Cellload value. A field without '=' or with a non-numeric value
	 * throws, and invokeTcpRequest does not catch that exception.
	 */
	private int parseCongestionLevel(String body) throws NumberFormatException {
		int congestion = 3, cellLoad = -1;
		long serverTs = Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis();
		if (body != null) {
			String[] fields = body.split(",");
			for (String field : fields) {
				if (field.startsWith("Cellload")) {
					String[] loadfield = field.split("=");
					cellLoad = Integer.parseInt(loadfield[1]);
					if (cellLoad > 0) {
						int congDetectHigh = AnaUtils.getCongestionControlHighThreshold(context);
						int congDetectLow = AnaUtils.getCongestionControlLowThreshold(context);
						// Example: with a high threshold of 80 and a low threshold of 30, a load
						// of 85 gives 2, a load of 20 gives 0 and a load of 50 gives 1.
						if (cellLoad >= congDetectHigh)
							congestion = 2;
						else if (cellLoad <= congDetectLow)
							congestion = 0;
						else if (cellLoad > congDetectLow && cellLoad < congDetectHigh)
							congestion = 1;
					}

				} else if (field.startsWith("ServerTS")) {
					String[] tsField = field.split("=");
					serverTs = Long.parseLong(tsField[1]);
				}
			}
		}
		return congestion;
	}

	/**
	 * Integer mean of the list, or 0 for an empty list, which callers treat as no history.
	 */
	private long averageOf(LinkedList<Long> rates) {
		long avg = 0;
		if (rates.size() > 0) {
			for (Long br : rates)
				avg += br;
			avg /= rates.size();
		}
		return avg;
	}

	/**
	 * Lazily creates the single instance. The context passed on later calls is ignored.
	 */
	public static synchronized CongestionDetector getInstance(Context ctx) {
		if (instance == null)
			instance = new CongestionDetector(ctx);
		return instance;
	}

	/**
	 * Runs one full assessment with up to pingattempt probes and always ends in publishStatus.
	 * When notify is true, a change of level is broadcast. The interval between probes is read in
	 * seconds and converted to milliseconds.
	 */
	private void evaluateCongestion(int pingattempt, boolean notify) {
		// Read network quality configuration
		int pingInterval = AnaUtils.getNetworkQualityPingFrequency(context) * 1000;
		String method = AnaUtils.getNetworkQualityMethod(context);

		long intervalRtt = 0, bitRate = -1;

		long averageBitRate = -1, averageRtt = -1;
		int congestionLevel = -1;
		int netType = -1;

		ProbeResult probeResult = new ProbeResult();
		double trend = 0;
		boolean couldCompute = false;
		LinearRegression lreg = null;

		AnaBitRateCalculator brCalculator = AnaBitRateCalculator.getInstance();
		AnaNetworkQualityStatus qStatus = new AnaNetworkQualityStatus();
		if (AnaUtils.isWifiConnected(context))
			netType = ConnectivityManager.TYPE_WIFI;
		else if (AnaUtils.isCellularConnected(context))
			netType = ConnectivityManager.TYPE_MOBILE;
		qStatus.networkType = netType;

		int netSubtype = getNetworkSubtype();

		// This check must run before lastNetworkType and lastSubtype are overwritten on the next
		// lines.
		if (lastNetworkType != netType || lastSubtype != netSubtype) {
			// Reset proxy bit rate cache if network changed
			brCalculator.clear();
		}

		lastSubtype = netSubtype;
		lastNetworkType = netType;

		String netGen = "";

		// With congestion control off, -1 is stored here, and the final publishStatus stores -1
		// again with RTT -1. The same -1 result is published over WiFi when WiFi checking is
		// disabled.
		if (!isCongestionEnabled()) {
			congestionLevel = -1;
			qStatus.networkQuality = congestionLevel;
			statusByKey.put(flagKey, qStatus);
		}

		// Don't get congestion status over WiFi if it's disabled for WiFi
		else if (!(AnaUtils.isWifiConnected(context) && !AnaUtils.isCongestionControlEnabledWifi(context))) {
			// Get thresholds for congestion
			long congestionHighMinBitRate = getCongHighThreshold(lastSubtype) / 1000;
			long congestionLowMaxBitRate = getCongLowThreshold(lastSubtype) / 1000;

			netGen = AnaUtils.getNetworkGen(lastSubtype);

			// Get average bit rate/RTT available from proxy to see if we have
			// enough data to avoid probing
			averageBitRate = brCalculator.getAverageBitRate();
			averageRtt = brCalculator.getAverageRTT();
			// Probing runs only when the averages from AnaBitRateCalculator are missing. Otherwise
			// those averages go straight to the threshold comparison below.
			if (averageBitRate <= 0 || averageRtt <= 0) {
				// Measure available bit rate over X attempts
				ArrayList<Long> bitrates = new ArrayList<Long>(sampleCount);
				ArrayList<Long> timeStamps = new ArrayList<Long>(sampleCount);

				// numRttSuccesses starts at 1 and rises after each division, so intervalRtt is a
				// running mean. Example: RTTs of 100 and 300 give 100 / 1 and then 400 / 2 = 200.
				int totalRtt = 0, numRttSuccesses = 1;
				int probeLevel = 3;
				int index = 0;
				for (; index < pingattempt; index++)
					try {
						String msg = buildRequestParams();
						// Invoke TCP or HTTP GET request depending on the
						// configuration
						if (method.equalsIgnoreCase("tcp"))
							probeResult = invokeTcpRequest(msg);
						else
							probeResult = invokeHttpRequest();
						// Congestion value can change from TOD if TCP was
						// used and GOOD/BAD/MEDIUM thresholds were met
						probeLevel = probeResult.congestionLevel;
						bitRate = probeResult.bitRate;

						if (probeResult.rtt > 0) {
							totalRtt = (int) (totalRtt + probeResult.rtt);
							intervalRtt = totalRtt / numRttSuccesses;
							numRttSuccesses++;
						}

						// A zero bit rate (e.g. a timed out probe) is reported as congested right away
						if (bitRate == 0) {
							// A timed-out probe publishes level 2 at once, which can broadcast
							// before the loop ends. The final publishStatus may still replace that
							// level.
							publishStatus(qStatus, 2, -1, AnaUtils.getNetworkGen(lastSubtype), notify);
							congestionLevel = 2;
							continue;
						}
						// Skip failed probes and the first sample of a multi-probe run
						if (bitRate <= 0 || (index <= 0 && pingattempt != 1))
							continue;

						// A sample is timestamped in whole seconds, which are the x values of the
						// regression. It is appended to the cell history only when
						// buildRequestParams has created an entry for cellKey.
						bitrates.add(bitRate);
						timeStamps.add(System.currentTimeMillis() / 1000);
						if (bitRateHistory.get(cellKey) != null) {
							LinkedList<Long> history = bitRateHistory.get(cellKey);
							// The history keeps the 30 most recent rates per cell, dropping the
							// oldest first.
							if (history.size() == 30)
								history.removeFirst();
							history.addLast(bitRate);
						}

						// A verdict from the TCP server ends probing early. index then stays below
						// pingattempt, so no regression is computed.
						if (probeLevel != 3) {
							congestionLevel = probeLevel;
							break;
						}

						// There is no sleep after the final attempt.
						if (index + 1 < pingattempt)
							Thread.sleep(pingInterval);

					} catch (Exception e) {
						Logger.e(tag + ": hasCongestion(): ", e);
					}

				// Measurements complete, calculate the average bit rate
				if (probeLevel == 3 && index >= pingattempt && bitrates.size() > 0) {
					// The regression runs only when every attempt ran without a server verdict and
					// at least one rate was kept. For a run of 5 attempts, at most 4 samples are
					// kept, because the first is skipped.
					lreg = new LinearRegression(bitrates, timeStamps);
					averageBitRate = lreg.averageBitRate;

					// How much has the bit rate chnaged compared to last time
					if (bitRateHistory.get(cellKey) != null) {
						long currAvgBitRatePastWeek = averageOf(bitRateHistory.get(cellKey));

						if (currAvgBitRatePastWeek > 0) {
							// Trend is the percentage change from the cell's history mean.
							// Example: a current average of 400 against a history mean of 1000
							// gives −60.
							double cur = lreg.averageBitRate - currAvgBitRatePastWeek;
							trend = 100.0 * (cur / currAvgBitRatePastWeek);
						}
					}
				}
				averageRtt = intervalRtt;
				couldCompute = true;
			}

			// Thresholds were divided by 1000, which puts them on the scale of computeBitRate's
			// output. With the defaults of 1048576 and 524288 they become 1048 and 524, so
			// averages of 1048 or more mean 0 and averages of 524 or less mean 2.
			if (averageBitRate > 0) {
				if (averageBitRate >= congestionHighMinBitRate)
					congestionLevel = 0;
				else if (averageBitRate <= congestionLowMaxBitRate)
					congestionLevel = 2;
				else if (couldCompute) {
					int exponential = 1;
					// Between the thresholds, the level is chosen at random, weighted by how close
					// the average lies to the low threshold. Example: (1048 − 700)·100 / 524 = 66,
					// so level 2 follows when r is 20 or less, a 21 in 100 chance, and level 1
					// otherwise.
					long numerator = (congestionHighMinBitRate - averageBitRate) * 100;
					long denominator = congestionHighMinBitRate - congestionLowMaxBitRate;
					int r = new Random().nextInt(exponential * 100);

					long loadPercent = (numerator / denominator);
					if ((loadPercent >= 80 && r <= 40) || (loadPercent >= 60 && r <= 20) || (loadPercent >= 40 && r <= 5) || (loadPercent <= 20 && r == 0))
						congestionLevel = 2;
					else
						congestionLevel = 1;

					// Level 1 is raised to 2 in three cases: the previous level was 2 and the
					// trend is falling, the trend is below −30 with a slope below −50, or the
					// trend is below −60 with any falling slope.
					if (congestionLevel == 1)
						// If value was drastically low compared to the
						// previous measurements (half)
						if ((statusByKey.get(flagKey).networkQuality == 2 && trend < 0)
								|| (trend < -30 && lreg.slope < -50) || (trend < -60 && lreg.slope < 0))
							congestionLevel = 2;
				}

				else {
					congestionLevel = 1;
				}
			}
		}
		// averageRtt is either the RTT from AnaBitRateCalculator or the running mean from the
		// probes, and is truncated to int for the status.
		publishStatus(qStatus, congestionLevel, (int) averageRtt, netGen, notify);
	}

	/**
	 * Fills in qStatus and makes it the stored status. The comparison with the previous level must
	 * happen before the put, so a broadcast goes out only on an actual change and only when notify
	 * is set.
	 */
	private void publishStatus(AnaNetworkQualityStatus qStatus, int congestionLevel, int averageRtt, String netGen, boolean notify) {

		if (congestionLevel != statusByKey.get(flagKey).networkQuality) {
			if (notify) {
				Intent intent = AnaStatusHelper.createCongestionStatusIntent(context, congestionLevel);
				context.sendBroadcast(intent);
			}
		}

		qStatus.networkQuality = congestionLevel;
		qStatus.rtt = averageRtt;
		qStatus.networkSubType = lastSubtype;
		qStatus.networkGen = netGen;
		qStatus.timeStamp = System.currentTimeMillis();
		statusByKey.put(flagKey, qStatus);
		Logger.dd("NetworkQualityStatus: " + qStatus.toString());
	}

	private synchronized void setDetecting(boolean flag) {
		detecting = flag;
	}

	/**
	 * Read timeout for a probe, chosen by generation label. Subtype 0 uses the 4G timeout, and
	 * labels that match no branch keep 600.
	 */
	private int getTestTimeout(int subType) {
		String networkGen = AnaUtils.getNetworkGen(subType);
		int testTimeout = 600;
		if (subType == 0)
			return AnaUtils.get4GTestTimeout(context);

		if (networkGen.toLowerCase().contains("2g"))
			testTimeout = AnaUtils.get2GTestTimeout(context);
		else if (networkGen.toLowerCase().contains("3g"))
			testTimeout = AnaUtils.get3GTestTimeout(context);
		else if (networkGen.toLowerCase().contains("3.5g"))
			testTimeout = AnaUtils.get3_5GTestTimeout(context);
		else if (networkGen.toLowerCase().contains("4g"))
			testTimeout = AnaUtils.get4GTestTimeout(context);

		return testTimeout;
	}

	/**
	 * Sends the request line over the shared socket and times the round trip, with a floor of 1
	 * ms. The bit rate counts the reply size in both directions. Even so, computeBitRate derives
	 * its result only from the buffer size and the RTT.
	 */
	private ProbeResult invokeTcpRequest(String requestParam) {
		int congestionLevel = 0;
		String responseBody = null;

		long bitRate = 0;
		long rtt = 0;
		int subType = getNetworkSubtype();
		// Determine which server to connect to
		String server = AnaUtils.getCongestionControlServer(context);
		int port = AnaUtils.getCongestionControlPort(context);

		int retryInterval = (int) AnaUtils.getCongestionControlRetryInterval(context);
		int timeout = getTestTimeout(getNetworkSubtype());

		ConnectionHandler conHandler = ConnectionHandler.getInstance();
		long startTime = System.currentTimeMillis();
		try {
			conHandler.sendRequest(server, port, requestParam, timeout);

			responseBody = conHandler.readResponse();

			long now = System.currentTimeMillis();

			// Just make sure we don't end up in a divide by 0 exception
			rtt = (now - startTime > 0) ? now - startTime : 1;
			// Yields 3 unless the reply carries a positive Cellload, in which case
			// evaluateCongestion uses the returned level directly.
			congestionLevel = parseCongestionLevel(responseBody);

			// Bit rate is based on the response size in bits, counted for both directions
			bitRate = computeBitRate("tcp", responseBody.getBytes().length * 8 * 2, rtt, subType);

		} catch (IOException e) {
			Logger.e(tag + ": invokeTcpRequest(): ", e);
			// A timeout reports a bit rate of 0, which evaluateCongestion treats as congested.
			// Other I/O failures report -1, which is skipped. The socket is discarded either way,
			// so the next probe reconnects.
			if (e instanceof SocketTimeoutException)
				bitRate = 0;
			else
				bitRate = -1;
			conHandler.closeConnection();
		}
		return new ProbeResult(congestionLevel, bitRate, rtt);
	}

	/**
	 * Bit rate above which the link counts as uncongested for the current generation, defaulting
	 * to 1024·1024 when the label matches no branch. getCongLowThreshold below works the same way,
	 * with a default of 1024·512.
	 */
	private long getCongHighThreshold(int subType) {
		long congestionHighMinBitRate = 1024 * 1024;
		String networkGen = AnaUtils.getNetworkGen(subType);

		if (networkGen.toLowerCase().contains("2g"))
			congestionHighMinBitRate = AnaUtils.getEDGECongHighThreshold(context);
		else if (networkGen.toLowerCase().contains("3g"))
			congestionHighMinBitRate = AnaUtils.get3GCongHighThreshold(context);
		else if (networkGen.toLowerCase().contains("3.5g"))
			congestionHighMinBitRate = AnaUtils.getHSPACongHighThreshold(context);
		else if (networkGen.toLowerCase().contains("4g"))
			congestionHighMinBitRate = AnaUtils.getLTECongHighThreshold(context);
		return congestionHighMinBitRate;
	}

	private long getCongLowThreshold(int subType) {
		long congestionLowMaxBitRate = 1024 * 512;
		String networkGen = AnaUtils.getNetworkGen(subType);

		if (networkGen.toLowerCase().contains("2g"))
			congestionLowMaxBitRate = AnaUtils.getEDGECongLowThreshold(context);
		else if (networkGen.toLowerCase().contains("3g"))
			congestionLowMaxBitRate = AnaUtils.get3GCongLowThreshold(context);
		else if (networkGen.toLowerCase().contains("3.5g"))
			congestionLowMaxBitRate = AnaUtils.getHSPACongLowThreshold(context);
		else if (networkGen.toLowerCase().contains("4g"))
			congestionLowMaxBitRate = AnaUtils.getLTECongLowThreshold(context);
		return congestionLowMaxBitRate;
	}

	/**
	 * Fallback buffer size, chosen by the generation of the current subtype. Tracing the checks:
	 * 4G gives 511104, 3.5G gives 255552, 3G gives 127776, and 2G and any other label give 63888.
	 * Subtype 0 gives 511104 on WiFi and 63888 otherwise.
	 */
	private long getDefaultBufferSize(int subtype) {
		long size = 511104L;

		if (subtype != 0) {
			String networkGen = AnaUtils.getNetworkGen(getNetworkSubtype());
			if (!networkGen.equalsIgnoreCase("4g"))
				size = 63888L;
			if (networkGen.equalsIgnoreCase("3.5g"))
				size = 255552L;
			if (networkGen.equalsIgnoreCase("3g"))
				size = 127776L;
			if (!networkGen.equalsIgnoreCase("2g"))
				return size;
		} else if (AnaUtils.isWifiConnected(context)) {
			return size;
		}
		size = 63888L;
		return size;
	}

	private synchronized boolean isDetecting() {
		return this.detecting;
	}

	private boolean isCongestionEnabled() {
		return AnaUtils.isCongestionControlEnabled();
	}

	/**
	 * Builds the probe message as comma-separated key=value pairs, starting with the message type
	 * and Vocid. Cell and IP fields are appended only when they are known. As a side effect it
	 * updates cellKey and lastSubtype and creates an empty history list for a newly seen cell.
	 */
	@SuppressLint("MissingPermission")
	private String buildRequestParams() {

		// Construct the parameters for the GET request
		StringBuilder param = new StringBuilder();
		param.append("Message=AVCQ,Vocid=" + AnaUtils.getVocId(context));

		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation location = null;
			if (tm != null)
				location = tm.getCellLocation();

			String ip = getLocalIp();

			if (location != null) {
				if (location instanceof GsmCellLocation) {
					int cellId = ((GsmCellLocation) location).getCid();
					if (cellId > -1) {
						param.append(",Cellid=");
						param.append(cellId);
					}

					int lac = ((GsmCellLocation) location).getLac();
					if (lac > -1) {
						param.append(",Lac=");
						param.append(lac);
					}

					lastSubtype = getNetworkSubtype();
					// GSM cells are keyed by cell id and subtype, for example "1234-13".
					cellKey = cellId + "-" + lastSubtype;

					if (bitRateHistory.get(cellKey) == null)
						bitRateHistory.put(cellKey, new LinkedList<Long>());
				} else if (location instanceof CdmaCellLocation) {
					int baseId = ((CdmaCellLocation) location).getBaseStationId();
					int baseLat = ((CdmaCellLocation) location).getBaseStationLatitude();
					int baseLong = ((CdmaCellLocation) location).getBaseStationLongitude();

					if (baseId > -1) {
						param.append(",BaseId=");
						param.append(baseId);
					}

					if (baseLat > -1) {
						param.append(",BaseLat=");
						param.append(baseLat);
					}

					if (baseLong > -1) {
						param.append(",BaseLong=");
						param.append(baseLong);
					}

					lastSubtype = getNetworkSubtype();
					// CDMA cells are keyed by the base station longitude value and the subtype.
					cellKey = baseLong + "-" + lastSubtype;

					if (bitRateHistory.get(cellKey) == null)
						bitRateHistory.put(cellKey, new LinkedList<Long>());
				}
			}

			if (ip.length() > 0) {
				param.append(",Ip=");
				param.append(ip);
			}
		} catch (Exception e) {
			// Cell and IP details are optional; send what was collected
		}

		return param.toString();
	}

	/**
	 * Returns 0 when there is no active network, and the callers treat 0 as the WiFi or 4G case.
	 */
	private int getNetworkSubtype() {
		int subType = 0;

		NetworkInfo anInfo = connectivityManager.getActiveNetworkInfo();
		if (anInfo != null)
			subType = anInfo.getSubtype();

		return subType;
	}

	/**
	 * Downloads the configured test URL and takes the RTT from the platform's send and receive
	 * timestamps. Timeouts report a bit rate of 0, other failures -1, and the level is always 3,
	 * so only the bit rate drives evaluateCongestion.
	 */
	private ProbeResult invokeHttpRequest() {
		int congestionLevel = 3;
		long bitRate = -1;
		long rtt = -1;

		long readTime = 0;

		int subType = getNetworkSubtype();
		String networkGen = AnaUtils.getNetworkGen(getNetworkSubtype());

		int timeout = getTestTimeout(subType);

		BufferedInputStream is = null;
		HttpURLConnection urlConnection = null;
		try {
			String testProtocol = AnaUtils.getNetworkQualityMethod(context);
			String protocol = "https://";
			// The scheme is https unless the configured method is "http" or the last hostname
			// check failed.
			if (!hostnameVerified || testProtocol.equals("http"))
				protocol = "http://";

			Uri.Builder builder = new Uri.Builder().encodedPath(protocol + AnaUtils.getNetworkQualityUri(context));
			builder.appendQueryParameter("echo", echoToken);
			URL url = new URL(builder.toString());
			TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);
			urlConnection = (HttpURLConnection) url.openConnection();

			int bytesDownloaded = 0;
			String amcStr = AkaHttpUtils.getAMCHeaderString(false);
			if (!TextUtils.isEmpty(amcStr))
				urlConnection.setRequestProperty("Akamai-Mobile-Connectivity", amcStr);

			if (!TextUtils.isEmpty(VocAccelerator.sPackageName))
				urlConnection.setRequestProperty("Akamai-Referrer", VocAccelerator.sPackageName);

			urlConnection.setRequestProperty("x-akamai-log", "false");
			urlConnection.setRequestProperty("x-user-type", "sdk");
			if (urlConnection instanceof HttpsURLConnection) {
				if (!TextUtils.isEmpty(cellKey)) {
					String carrier = AnaUtils.getCarrier(context);
					String cellInfo = (TextUtils.isEmpty(carrier)) ? cellKey : carrier + "/" + cellKey;
					urlConnection.setRequestProperty("Akamai-Cell-Info", cellInfo);
				}

				if (hostnameVerifier == null) {
					// Created once and reused. It accepts the host if the default verifier accepts
					// either the actual host name or one fixed alternate host name, and records
					// the outcome in hostnameVerified.
					hostnameVerifier = new HostnameVerifier() {
						@Override
						public boolean verify(String hostname, SSLSession session) {
							hostnameVerified = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
									|| HttpsURLConnection.getDefaultHostnameVerifier().verify("a248.e.akamai.net", session);
							return hostnameVerified;
						}
					};
				}

				((HttpsURLConnection) urlConnection).setHostnameVerifier(hostnameVerifier);
			}

			urlConnection.setReadTimeout(timeout);
			urlConnection.setUseCaches(false);
			// getResponseCode performs the request. Only 200 and 204 lead to reading the body and
			// measuring.
			int statusCode = urlConnection.getResponseCode();

			SharedPreferences.Editor editor = AnaUtils.getSDKSharedPreferences(context).edit();
			if (statusCode == 200 || statusCode == 204) {
				// read the data now and calculate bit rate
				is = new BufferedInputStream(urlConnection.getInputStream());
				long timeDiff = -1;
				try {
					byte[] buf = new byte[8192];
					int counts;
					while ((counts = is.read(buf)) != -1)
						bytesDownloaded += counts;

					System.nanoTime();

					// These headers are added by the platform's HttpURLConnection. If either is
					// missing, parseLong throws, the generic catch swallows the exception and the
					// bit rate stays -1.
					long sentTimeStamp = Long.parseLong(urlConnection.getHeaderField("X-Android-Sent-Millis"));
					long receivedTimeStamp = Long.parseLong(urlConnection.getHeaderField("X-Android-Received-Millis"));

					TrafficStats.getUidRxBytes(context.getApplicationInfo().uid);

					timeDiff = receivedTimeStamp - sentTimeStamp;
					readTime = timeDiff;

					bitRate = computeBitRate("htp", bytesDownloaded, readTime, subType);
					rtt = readTime;

					// A successful probe clears the record of the last failure that the else
					// branch writes for non-success status codes.
					editor.remove("last_ping_fail_ec");
					editor.remove("last_ping_fail_ts");
					editor.apply();

				} catch (ClientProtocolException cpe) {
					// Probe failed; no bit rate available
				} catch (IOException ioe) {
					if (ioe instanceof SocketTimeoutException)
						bitRate = 0;
					else
						bitRate = -1;
				} catch (Exception ex) {
					// Probe failed; no bit rate available
				}
			} else {
				bitRate = -1;
				editor.putInt("last_ping_fail_ec", statusCode);
				editor.putLong("last_ping_fail_ts", System.currentTimeMillis());
				editor.apply();
			}

		} catch (ClientProtocolException cpe) {
			// Probe failed; no bit rate available
		} catch (IOException ioe) {
			// A failure while connecting or reading headers is classified like a body-read
			// failure: a timeout gives 0 and anything else gives -1.
			bitRate = (ioe instanceof SocketTimeoutException) ? 0 : -1;
		} catch (Exception ex) {
			// Probe failed; no bit rate available
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException ioe) { /* close quietly */ }
		}
		return new ProbeResult(congestionLevel, bitRate, rtt);
	}

	/**
	 * Returns three sizes for the active network, in bits, with entries that cannot be read
	 * falling back to getDefaultBufferSize. The array is cached per subtype and returned as the
	 * same array on later calls.
	 */
	private Long[] getTcpBufferSizes() {
		int subType = getNetworkSubtype();
		String cacheKey = Integer.toString(subType);
		String property = null;

		// Check if the sizes have already been checked
		if (bufferSizeCache.containsKey(cacheKey))
			return bufferSizeCache.get(cacheKey);

		long defaultSize = getDefaultBufferSize(subType);

		Long[] bufferSizes = new Long[] {
				defaultSize, defaultSize, defaultSize
		};

		@SuppressLint("ObsoleteSdkInt") int sdkCode = Build.VERSION.SDK_INT;
		// On API 21 and later, the sizes come from the LinkProperties of the connected network
		// whose type matches the active one. Only the first match is used.
		if (sdkCode >= 21) {
			NetworkInfo activeNet = connectivityManager.getActiveNetworkInfo();

			if (activeNet != null && activeNet.isConnected())
				for (Network network : connectivityManager.getAllNetworks()) {
					NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);

					// Finding the current/primary active network
					if (networkInfo != null && networkInfo.getType() == activeNet.getType() && networkInfo.isConnected()) {
						LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
						try {
							// The accessor is called by reflection. Any failure, including a
							// string with fewer than three parts, is logged and leaves the
							// remaining entries at their defaults.
							Method getTcpBufferSizesMethod = linkProperties.getClass().getMethod("getTcpBufferSizes");
							String sizesStr = (String) getTcpBufferSizesMethod.invoke(linkProperties);
							if (!TextUtils.isEmpty(sizesStr)) {
								// We absolutely need only first 3 numbers
								// (in bytes) of the six
								String[] parts = sizesStr.split(",");
								if (parts.length > 0) {
									// The listed values are byte counts and are multiplied by 8 to
									// give bits. Example: 524288 becomes 4194304.
									bufferSizes[0] = 8 * Long.parseLong(parts[0]);
									bufferSizes[1] = 8 * Long.parseLong(parts[1]);
									bufferSizes[2] = 8 * Long.parseLong(parts[2]);
								}
							}
						} catch (Exception ex) {
							Logger.d(tag + ": getTcpBufferSize(): " + ex);
						}
						break;
					}
				}

		} else if (sdkCode >= 15) {

			// Before API 21, the sizes come from a system property, using the WiFi property or the
			// cellular one for the subtype.
			if (AnaUtils.isWifiConnected(context))
				property = "net.tcp.buffersize.wifi";
			else if (AnaUtils.isCellularConnected(context))
				property = AnaUtils.getTcpBufferProperty(subType);

			if (!TextUtils.isEmpty(property)) {
				try {
					String sizes = AnaUtils.getProperty(property);
					if (!TextUtils.isEmpty(sizes)) {
						// We absolutely need only first 3 numbers (in bytes)
						// of the four
						String[] parts = sizes.split(",");
						if (parts.length > 0) {
							bufferSizes[0] = 8 * Long.parseLong(parts[0]);
							bufferSizes[1] = 8 * Long.parseLong(parts[1]);
							bufferSizes[2] = 8 * Long.parseLong(parts[2]);
						}
					}
				} catch (Exception ex) {
					Logger.d(tag + ": getTcpBufferSize(): " + ex);
				}
			}

		}

		// Cache the calculated default sizes
		bufferSizeCache.put(cacheKey, bufferSizes);
		// Failed lookups are cached as well, so each subtype is read only once.
		return bufferSizes;
	}

	// Either tcp end to end rtt or http rtt is passed in as the 3rd argument
	public long computeBitRate(String method, long responseSize, long rtt, int subtype) {
		// The bit rate is the smaller of the default and the first reported buffer size, divided
		// by the RTT in milliseconds. The method and response size are not used. Example: 511104 /
		// 200 = 2555. An RTT of 0 throws ArithmeticException.
		long bufferSize = getDefaultBufferSize(getNetworkSubtype());
		Long[] sizes = getTcpBufferSizes();
		if (sizes.length > 0 && sizes[0] < bufferSize)
			bufferSize = sizes[0];

		return bufferSize / rtt;
	}

	/**
	 * Starts the background loop at most once at a time. The detecting flag is set under this
	 * object's lock before the thread starts, so concurrent calls cannot start two loops.
	 */
	public synchronized void startDetection() {
		if (!AnaUtils.isCongestionControlEnabled()) {
			return;
		}

		if (!detecting) {
			detecting = true;

			// A quick single-probe evaluation publishes a first level. The thread then repeats
			// full evaluations at the configured frequency, in seconds, while congestion control
			// stays on and the app is in the foreground. The finally block clears detecting so
			// that a later call can restart the loop.
			new Thread(new Runnable() {

				@Override
				public void run() {

					try {
						// Run a single probe first
						evaluateCongestion(1, true);
						int sampleCount = AnaUtils.getNetworkQualityPingCount(context);
						int interval = AnaUtils.getNetworkQualityFrequency(context);
						while (AnaUtils.isCongestionControlEnabled() && VocAccelerator.getInstance().isAppInForeground()) {
							evaluateCongestion(sampleCount, true);
							Thread.sleep(interval * 1000);
						}

					} catch (Exception e) {
						Logger.e(tag + ": startDetection", e);
					} finally {
						setDetecting(false);
					}

				}
			}).start();
		}

	}

	/**
	 * Returns the stored status object itself, not a copy.
	 */
	public AnaNetworkQualityStatus getNetworkQuality() {
		AnaNetworkQualityStatus quality = statusByKey.get(flagKey);
		long currTimeStamp = System.currentTimeMillis();
		long timediff = currTimeStamp - quality.timeStamp;
		// A status older than 60 seconds has its level set to -1 in place and triggers an
		// asynchronous restart of detection. The caller gets -1 until a new evaluation publishes a
		// fresh status.
		if ((timediff) > 60 * 1000) {
			quality.networkQuality = -1;
			// Asynchronously update the status of the congestion
			VocAccelerator.getInstance().submitTask(new Runnable() {
				@Override
				public void run() {
					startDetection();
				}
			});

		}
		return quality;
	}

	/**
	 * Level from the last published status, without the staleness check of getNetworkQuality.
	 */
	public int getQualityLevel() {
		return statusByKey.get(flagKey).networkQuality;
	}

	/**
	 * Runs one five-probe evaluation on the calling thread with broadcasts suppressed. It is
	 * skipped while the background loop runs, so the two never probe at the same time through this
	 * path.
	 */
	public void detectCongestion() {
		try {

			if (!isDetecting())
				evaluateCongestion(sampleCount, false);
		} catch (Exception ex) {
			Logger.e(tag + ": detectCongestion", ex);
		}
	}

	/**
	 * Formats lastRtt, lastDuration and the current level as one line of text.
	 */
	public String describe() {

		return lastRtt + "ms," + lastDuration + " ms, cong:" + getQualityLevel();
	}

	/**
	 * Scans every interface and returns the last non-loopback address found, which may be IPv6.
	 * Returns an empty string when none is found or the scan fails, and buildRequestParams then
	 * omits the Ip field.
	 */
	public String getLocalIp() {
		String ip = "";
		try {
			Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = en.nextElement();
				Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ip = inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			Logger.e(tag + ": " + ex.toString());
		}

		return ip;
	}

}
