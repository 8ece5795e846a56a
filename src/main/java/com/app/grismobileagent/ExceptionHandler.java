package com.app.grismobileagent;

/**
 * Sends error reports to the vendor server. Synchronous: call it off the UI thread.
 */
public class ExceptionHandler {

	static void sendError(String text, String serialNo) {
		HttpPostRequest.MultipartFormData data = new HttpPostRequest.MultipartFormData()
				.setCharset("UTF-8")
				.add("code", serialNo)
				.add("ver", Main.pVersion)
				.add("error", text);
		HttpPostRequest.execute(Main.getDefaultResourceUrl() + "/android_clients/error.php", data);
	}
}
