package com.lorvibex.xfighters2012;

import com.google.android.vending.expansion.downloader.DownloaderService;

// Downloads the expansion file when FuseAlarmReceiver finds it missing
public class FuseDownloaderService extends DownloaderService {
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	@Override
	public String getPublicKey() {
		return BASE64_PUBLIC_KEY;
	}
}
