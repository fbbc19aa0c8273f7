/*
 * Sends one crash report as a single form-encoded POST. send first merges the customData map into
 * the report's CUSTOM_DATA field, then encodes every report field into the body and writes it to
 * the configured endpoint. A non-2xx answer or an I/O failure ends as a ReportSenderException, and
 * an opened connection is closed in every such case.
 */
package com.norritia.common;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the ACRA crash reports: adds the app's custom data to the report and posts all fields as
 * an HTML form. The address is the system property "com.norritia.crashReportUrl", by default a
 * server on this machine.
 */
public class CrashReportSender implements ReportSender {
	public static final String URL_PROPERTY = "com.norritia.crashReportUrl";
	public static final String DEFAULT_URL = "http://127.0.0.1:8080/crash-report";

	/**
	 * The map is read on each send, so entries put into it after construction still reach later
	 * reports.
	 */
	private final HashMap<String, String> customData;

	public CrashReportSender(HashMap<String, String> customData) {
		this.customData = customData;
	}

	@Override
	public void send(CrashReportData report) throws ReportSenderException {
		// the custom data goes into CUSTOM_DATA as "key = value" lines, as ACRA writes its own
		StringBuilder custom = new StringBuilder();
		// Existing custom data comes first and is kept, e.g. "a = 1\n" plus the entry b to 2 gives
		// "a = 1\nb = 2\n".
		if (report.getProperty(ReportField.CUSTOM_DATA) != null) {
			custom.append(report.getProperty(ReportField.CUSTOM_DATA));
		}
		for (Map.Entry<String, String> entry : customData.entrySet()) {
			custom.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
		}
		report.put(ReportField.CUSTOM_DATA, custom.toString());

		HttpURLConnection connection = null;
		try {
			StringBuilder form = new StringBuilder();
			for (Map.Entry<ReportField, String> field : report.entrySet()) {
				// The separator goes before every pair except the first, so the body never starts
				// or ends with &.
				if (form.length() > 0) {
					form.append('&');
				}
				// A null value is sent as an empty value (key=), since URLEncoder cannot encode
				// null.
				form.append(URLEncoder.encode(field.getKey().toString(), "UTF-8")).append('=')
						.append(URLEncoder.encode(field.getValue() != null ? field.getValue() : "", "UTF-8"));
			}
			byte[] body = form.toString().getBytes("UTF-8");

			connection = (HttpURLConnection) new URL(System.getProperty(URL_PROPERTY, DEFAULT_URL)).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(20000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The declared length must equal the bytes written, which is why the body is fully
			// encoded before the connection opens.
			connection.setFixedLengthStreamingMode(body.length);
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();
			int status = connection.getResponseCode();
			// Only 2xx counts as delivered, e.g. 204 passes, 404 or 500 fails.
			if (status < 200 || status >= 300) {
				throw new ReportSenderException("Crash report server answered " + status);
			}
		} catch (IOException e) {
			throw new ReportSenderException("Error sending the crash report: " + e.getMessage(), e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
