/*
 * Decides whether the device has established TCP connections by scanning the kernel table
 * /proc/net/tcp. For each row in state "01" it collects the remote address and counts every
 * address other than "0100007F". It then compares that count to a threshold. The threshold is 1,
 * or 2 when the PushService settings read through PsPushConfData have push on, interval "0" and
 * the current time inside the push window. getDate supplies the current time in the same "HH:mm"
 * pattern used to parse the window bounds.
 */
package com.lenovo.leos.push;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @Description：
 * 			读取netstat文件
 */
public class GetTcpNetstat {
	private static final String TAG = "RK_GetTcpNetstat";

	/**
	 * @Description:
	 * 				判断是否存在已建立的非本地TCP连接
	 * @return true:存在    false:不存在
	 */
	public static boolean getNetstat(Context context) {
		boolean bc = false;
		String path = "/proc/net/tcp";
		File file = new File(path);

		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			int line = 1;
			String tempString = null;

			StringBuffer sb = new StringBuffer();

			while ((tempString = reader.readLine()) != null) {
				// Rows are cut at fixed character columns, with 34 to 36 holding the hex state and
				// 20 to 28 the hex remote address; state 01 is ESTABLISHED in the kernel's
				// numbering.
				String st = tempString.substring(34, 36);
				String rem = tempString.substring(20, 28);
				// rem,remote_address
				// st,state
				if (st.equals("01")) {
					sb.append(rem);
					sb.append(",");
				}
				line++;
			}
			reader.close();

			// Three established rows, one of them with remote "0100007F", give aa = 2.
			if (!sb.toString().equals("")) {
				String[] stcount = sb.toString().split(",");
				int aa = 0;
				for (int i = 0; i < stcount.length; i++) {
					if (!stcount[i].equals("0100007F")) {
						aa++;
					}
				}

				try {
					String Onoff = PsPushConfData.getValue(context, "PushService", "PushOnoff");
					String PushStartTime = PsPushConfData.getValue(context, "PushService", "PushStartTime");
					String PushStopTime = PsPushConfData.getValue(context, "PushService", "PushStopTime");

					String storeDate = getDate();
					DateFormat df = new SimpleDateFormat("HH:mm");
					Calendar c1 = Calendar.getInstance();
					Calendar c2 = Calendar.getInstance();
					Calendar c3 = Calendar.getInstance();

					// All three times come from "HH:mm" and so share one date and compare by time
					// of day only. after and before are strict, so a time equal to the start or
					// stop is outside the window, and a window whose start is later than its stop
					// never matches.
					c1.setTime(df.parse(PushStartTime));
					c2.setTime(df.parse(PushStopTime));
					c3.setTime(df.parse(storeDate));

					String PushInternalTime = PsPushConfData.getValue(
							context, "PushService", "PushInternalTime");
					
					if (Onoff != null && Onoff.equals("1")
							&& c3.after(c1) && c3.before(c2)
							&& PushInternalTime != null
							&& PushInternalTime.equals("0")) {
						// Inside the window one counted connection is not enough (aa = 1 gives
						// false, aa = 2 gives true); outside it aa = 1 already gives true.
						if (aa - 1 > 0) {
							bc = true;
						} else {
							bc = false;
						}
					}	else {
						if (aa > 0) {
							bc = true;
						} else {
							bc = false;
						}
					}
				} catch (Exception e) {
					// A null or malformed time setting throws during parse, and bc then stays
					// false whatever the count.
					e.printStackTrace();
				}

			} else {
				bc = false;
			}
			return bc;
		} catch (IOException e) {
			e.printStackTrace();
			return bc;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Current local time of day as "HH:mm", the same pattern the window bounds are parsed with.
	 */
	public static String getDate() {
		String time = null;
		Date current = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		time = sdf.format(current);
		return time;
	}
}
