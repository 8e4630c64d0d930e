/*
 * Downloads a URL to a local file asynchronously with OkHttp and reports the outcome through a
 * DownloadListener. downloadFile builds the request and records the start time, and
 * downloadWithRetry enqueues it. A 404 reply is retried once a second until a minute has passed
 * since that start, while any other error ends the download. Listener methods run on OkHttp's
 * callback thread, not the caller's.
 */
package com.brisavel.frameworkappsutils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {

	private static final int MAX_RETRY_TIME = 60000; // 1 minuto en milisegundos
	private static final int RETRY_DELAY = 1000; // 1 segundo en milisegundos

	public interface DownloadListener {
		void onDownloadCompleted(File file);
		void onDownloadFailed(String errorMessage);
	}

	public static void downloadFile(String url, String localFilePath, DownloadListener downloadListener)
			throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {

		OkHttpClient httpClient = new OkHttpClient();
		Request request = new Request.Builder()
				.url(url)
				.build();

		// Fixed once for the whole download, so the 60-second limit covers all retries together. A
		// file that returns 404 for 3 seconds and then 200 is fetched on roughly the fourth
		// attempt.
		long startTime = System.currentTimeMillis();
		int retryCount = 0;

		downloadWithRetry(httpClient, request, localFilePath, downloadListener, retryCount, startTime);
	}

	private static void downloadWithRetry(OkHttpClient httpClient, Request request, String localFilePath,
									  DownloadListener downloadListener, int retryCount, long startTime) {
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				// Network failures that bring no HTTP response are reported at once and are not
				// retried.
				downloadListener.onDownloadFailed(e.getMessage());
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				if (!response.isSuccessful()) {
					response.close();
					if (response.code() == 404 && (System.currentTimeMillis() - startTime) < MAX_RETRY_TIME) {
						// Esperar antes de intentar la descarga nuevamente
						try {
							// The sleep blocks the OkHttp callback thread for a second before the
							// next request is enqueued.
							Thread.sleep(RETRY_DELAY);
						} catch (InterruptedException e) {
							downloadListener.onDownloadFailed(e.getMessage());
							return;
						}

						// Reintentar la descarga
						downloadWithRetry(httpClient, request, localFilePath, downloadListener,
								retryCount + 1, startTime);
					} else {
						downloadListener.onDownloadFailed("Error en la respuesta del servidor");
					}
					return;
				}

				File file = new File(localFilePath);

				// The body is copied in 4096-byte chunks; an existing file at localFilePath is
				// overwritten.
				try (InputStream inputStream = response.body().byteStream();
					 FileOutputStream outputStream = new FileOutputStream(file)) {

					byte[] buffer = new byte[4096];
					int bytesRead;
					while ((bytesRead = inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, bytesRead);
					}
					// Close the file before notifying the listener
					outputStream.close();

					downloadListener.onDownloadCompleted(file);
				} catch (Exception e) {
					downloadListener.onDownloadFailed(e.getMessage());
				}
			}
		});
	}
}
