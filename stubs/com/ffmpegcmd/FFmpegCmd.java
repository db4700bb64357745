package com.ffmpegcmd;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the FFmpegCmd JNI wrapper of the bundled ffmpeg library: it hands the same argument
 * list on to the system's ffmpeg (/usr/bin/ffmpeg) as a process. One job at a time.
 */
public class FFmpegCmd {
	private static final String TAG = "FFmpegCmd";
	private static Process sProcess;
	private static volatile int sCurrTime;

	/**
	 * Blocks until ffmpeg ends. Answers 100 on success and 1 on failure or cancel.
	 */
	public static int run(String[] argv) {
		List<String> cmd = new ArrayList<>();
		// Never asks on stdin, overwrites outputs, and reports progress as key=value lines on stdout.
		cmd.add("/usr/bin/ffmpeg");
		cmd.add("-nostdin");
		cmd.add("-y");
		cmd.add("-hide_banner");
		cmd.add("-nostats");
		cmd.add("-loglevel");
		cmd.add("error");
		cmd.add("-progress");
		cmd.add("pipe:1");
		for (int i = 1; i < argv.length; i++) {
			// h264_mediacodec is the device's hardware decoder; here ffmpeg decodes with its own, so
			// the "-vcodec h264_mediacodec" (or "-c:v") pair is dropped.
			if ((argv[i].equals("-vcodec") || argv[i].equals("-c:v")) && i + 1 < argv.length
					&& argv[i + 1].equals("h264_mediacodec")) {
				i++;
				continue;
			}
			cmd.add(argv[i]);
		}
		try {
			Process process;
			synchronized (FFmpegCmd.class) {
				sCurrTime = 0;
				process = sProcess = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.matches("out_time_us=\\d+")) {
					sCurrTime = (int) (Long.parseLong(line.substring(12)) / 1000);
				} else if (!line.matches("\\w+=.*")) {
					// Not a progress line: an error message.
					Log.w(TAG, line);
				}
			}
			return process.waitFor() == 0 ? 100 : 1;
		} catch (Exception e) {
			// Also the way out of a stopped job: destroying the process closes its output pipe.
			Log.w(TAG, "ffmpeg stopped or not started: " + e);
			return 1;
		}
	}

	/** The output time reached so far by the running job, in ms. */
	public static int nativeGetCurrTime() {
		return sCurrTime;
	}

	/** Stops the running job; its run then answers 1. */
	public static synchronized void nativeStopSave() {
		if (sProcess != null) {
			sProcess.destroy();
		}
	}
}
